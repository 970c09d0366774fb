package apiserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static apiserver.Json.obj;

/**
 * Part of the API server stand-in: the JSON shape of every object the app reads, one method per
 * shape, with the keys of the app's model classes (their @SerializedName names).
 */
final class Shapes {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    private Shapes() {
    }

    /** Every time the server sends: UTC, "yyyy-MM-dd'T'HH:mm:ss". */
    static String time(long millis) {
        return millis <= 0 ? null : TIME.format(Instant.ofEpochMilli(millis));
    }

    /** A date sent by the app (a birthdate), kept in the server's time format; null when unreadable. */
    static String date(String v) {
        return v == null ? null : time(parseTime(v, -1));
    }

    /** Reads epoch millis, or ISO date/time text with or without zone; def when unreadable. */
    static long parseTime(String v, long def) {
        try {
            if (v.matches("\\d{9,}")) return Long.parseLong(v);
            String t = v.trim().replace(' ', 'T');
            if (t.length() == 10) return LocalDate.parse(t).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
            if (t.endsWith("Z") || t.matches(".*[+-]\\d\\d:?\\d\\d$")) return java.time.OffsetDateTime.parse(t.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant().toEpochMilli();
            return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The keys ProfileItem and ProfileExtended share: the user, their counts and the viewer's relation to them. */
    private static Map<String, Object> person(Store st, Store.User u, Store.User viewer) {
        int posts = 0;
        for (Store.Post p : st.posts.values()) if (p.uid.equals(u.id) && !p.removed) posts++;
        int age = Store.age(u.birthdate);
        // The "@" suggestions read picture_id, country and city with getString: they are always sent.
        return obj("user_id", u.id, "nick_name", u.nick, "picture_id", orEmpty(u.picture), "country", orEmpty(u.country),
                "city", orEmpty(st.cityName(u.city)), "team_id", u.team, "gender", shown(u, viewer, "gender_prefs", u.gender),
                "age", age < 0 ? null : shown(u, viewer, "dob_prefs", age), "user_type", type(u),
                "is_verified", u.verified, "is_influencer", u.influencer,
                "is_favorite", viewer != null && viewer.following.contains(u.id),
                "is_blocked", viewer != null && viewer.blocked.contains(u.id),
                "online_status", online(u) ? 1 : 0, "mobile_status", online(u) ? 1 : 0,
                "followers_count", st.followers(u.id).size(), "followings_count", u.following.size(), "posts_count", posts,
                "badges", new ArrayList<>());
    }

    /** ProfileItem: a user in a list; last_profile_view is when they last viewed the viewer's profile. */
    static Map<String, Object> profileItem(Store st, Store.User u, Store.User viewer) {
        Map<String, Object> m = person(st, u, viewer);
        double km = viewer == null ? -1 : Store.km(viewer.lat, viewer.lng, u.lat, u.lng);
        m.put("distance", km < 0 ? null : String.valueOf(Math.round(km)));
        m.put("last_profile_view", viewer == null ? null : time(viewer.viewers.getOrDefault(u.id, 0L)));
        return m;
    }

    /** ProfileExtended: a full profile (also teams and players), with its two albums. */
    static Map<String, Object> profileExtended(Store st, Store.User u, Store.User viewer) {
        Map<String, Object> m = person(st, u, viewer);
        boolean self = viewer != null && viewer.id.equals(u.id);
        m.putAll(obj("first_name", shown(u, viewer, "first_name_prefs", u.first), "last_name", shown(u, viewer, "last_name_prefs", u.last),
                "email", self ? u.email : null, "about", u.about == null ? "" : u.about, "state", u.state, "city_id", u.city,
                "image_url", u.picture == null ? null : st.srv.baseUrl() + "/files/" + u.id + "/profile/" + u.picture + ".jpg",
                "team_color", u.color != null ? u.color : teamColor(st, u.team),
                "birthdate", shown(u, viewer, "dob_prefs", u.birthdate), "height", u.height == 0 ? null : u.height,
                "joined_date", shown(u, viewer, "joined_prefs", time(u.registered)), "last_seen", time(u.lastSeen),
                "jersey", u.jersey == 0 ? null : String.valueOf(u.jersey), "position", u.position, "external_key", u.externalKey,
                "relevance_reason_type", "player".equals(u.kind) ? 10 : "team".equals(u.kind) ? 15 : u.verified ? 13 : u.influencer ? 12 : 14,
                "albums", obj("profile_album", album(st, u, viewer, true), "feed_album", album(st, u, viewer, false))));
        return m;
    }

    /** Album: a user's profile pictures, or the pictures they posted, newest first. */
    static Map<String, Object> album(Store st, Store.User u, Store.User viewer, boolean profile) {
        List<Object> pictures = new ArrayList<>();
        for (Store.Post p : st.posts.values())
            if (p.uid.equals(u.id) && !p.removed && p.mediaId != null && (profile ? p.type == 9 : p.type == 2 || p.type == 10))
                pictures.add(0, obj("id", p.id, "image_id", p.mediaId, "feed_item_id", p.id, "description", p.desc, "type", p.type,
                        "total_comments", p.comments.size(), "loves", p.likes.size(), "has_feed_item", true,
                        "is_liked", viewer != null && p.likes.contains(viewer.id), "date", time(p.time), "feed_classification", p.classification));
        return obj("name", profile ? "profile" : "feed", "date", pictures.isEmpty() ? null : ((Map<?, ?>) pictures.get(0)).get("date"),
                "count", pictures.size(), "pictures", pictures);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * A detail the viewer may see: their own, or one the owner shows to everyone (level 2) or to
     * the people they follow (level 1); privacy settings hold one level per detail.
     */
    private static Object shown(Store.User u, Store.User viewer, String pref, Object value) {
        Object level = u.privacy.get(pref);
        boolean self = viewer != null && viewer.id.equals(u.id);
        boolean followed = viewer != null && u.following.contains(viewer.id);
        return self || Integer.valueOf(2).equals(level) || Integer.valueOf(1).equals(level) && followed ? value : null;
    }

    /** Profile types the screens branch on: 4 team, 1 player, 0 a person. */
    static int type(Store.User u) {
        return "team".equals(u.kind) ? 4 : "player".equals(u.kind) ? 1 : 0;
    }

    static boolean online(Store.User u) {
        return System.currentTimeMillis() - u.lastSeen < 5 * 60_000L;
    }

    static String teamColor(Store st, String team) {
        Store.User t = st.user(team);
        return t == null ? "#000000" : t.color;
    }

    /**
     * FeedItem; media_url is the file id under the author's folder named by rel (1 profile, 0 feed);
     * has_chat marks a premium video or a stream's recording, which play with their chat (VideoChatActivity).
     */
    static Map<String, Object> feedItem(Store st, Store.Post p, Store.User viewer) {
        return feedItem(st, p, viewer, true);
    }

    /** related: with "related_data", the last comments and shares a feed row previews. */
    private static Map<String, Object> feedItem(Store st, Store.Post p, Store.User viewer, boolean related) {
        Store.User a = st.user(p.uid);
        int shares = 0;
        for (Store.Post o : st.posts.values()) if (p.id.equals(o.sharedId) && !o.removed) shares++;
        List<Object> comments = new ArrayList<>(), likes = new ArrayList<>(), tagged = new ArrayList<>();
        for (String cid : p.comments.subList(Math.max(0, p.comments.size() - 3), p.comments.size()))
            comments.add(comment(st, st.comments.get(cid), viewer));
        for (String uid : p.likes) if (likes.size() < 5) likes.add(profileItem(st, st.user(uid), viewer));
        for (String uid : p.tags) tagged.add(profileItem(st, st.user(uid), viewer));
        Store.Post shared = st.posts.get(p.sharedId);
        Store.Stream stream = st.streams.get(p.channelId);
        Store.Group group = st.groups.get(p.groupId);
        double km = viewer == null ? -1 : Store.km(viewer.lat, viewer.lng, p.lat, p.lng);
        Map<String, Object> m = obj("id", p.id, "user_id", p.uid, "group_id", p.groupId, "username", a.nick, "picture_id", a.picture,
                "country_code", p.country, "description", p.desc == null ? "" : p.desc, "url", p.url, "media_id", p.mediaId,
                "media_url", p.mediaId, "rel", p.type == 9 ? 1 : 0,
                "media_type", p.type, "status", p.removed ? 1 : 0, "media_width", p.w, "media_height", p.h,
                "loves", p.likes.size(), "total_comments", p.comments.size(), "total_shares", shares, "total_views", p.views,
                "score", (float) (p.likes.size() + 2 * p.comments.size() + 3 * shares), "time", time(p.time), "date", time(p.time),
                "time_edited", time(p.edited), "birthdate", a.birthdate, "distance", km < 0 ? null : String.valueOf(Math.round(km)),
                "comments", comments, "licks", likes, "self_loved", viewer != null && p.likes.contains(viewer.id),
                "is_favorite", viewer != null && viewer.following.contains(p.uid), "is_verified", a.verified, "is_influencer", a.influencer,
                "is_tagged", viewer != null && p.tags.contains(viewer.id), "is_edited", p.edited > 0, "is_pin_post", false,
                "has_chat", p.premium && p.mediaId != null || stream != null && (stream.state == 3 || stream.state == 4), "is_premium", p.premium, "is_live", stream != null && stream.state == 1,
                "is_adfree", false, "badges", new ArrayList<>(), "extra_data", new LinkedHashMap<>(),
                "feed_classification", p.classification, "user_type", type(a), "tagged_profiles", tagged, "team_id", p.teamId,
                "channel_id", p.channelId, "stream_state", stream == null ? p.streamState : stream.state,
                "is_cohost", stream != null && viewer != null && stream.cohost(viewer.id),
                "is_paid_content", stream != null && stream.paid, "video_duration", p.duration);
        if (p.quiz != null) m.put("quiz_info", quiz(p.quiz, viewer));
        if (group != null) {
            Map<String, Object> g = groupItem(st, group, viewer);
            g.put("user_id", p.uid);
            m.put("group_info", g);
        }
        if (shared != null) m.put("shared_feed", feedItem(st, shared, viewer, false));
        if (related) {
            List<Object> sharing = new ArrayList<>();
            for (Store.Post o : st.posts.values()) if (p.id.equals(o.sharedId) && !o.removed) sharing.add(0, feedItem(st, o, viewer, false));
            m.put("related_data", obj("related_comments", comments, "related_shares", sharing.subList(0, Math.min(3, sharing.size())),
                    "related_profiles", new ArrayList<>(), "has_more", p.comments.size() > 3 || sharing.size() > 3));
        }
        return m;
    }

    /** QuizXtraData: the answers with their share of the votes, and the viewer's state. */
    static Map<String, Object> quiz(Store.Quiz q, Store.User viewer) {
        List<Object> answers = new ArrayList<>();
        int total = q.votes.size();
        for (int i = 0; i < q.answers.size(); i++) {
            int n = 0;
            for (int v : q.votes.values()) if (v == i) n++;
            answers.add(obj("text", q.answers.get(i), "percentage", total == 0 ? 0 : Math.round(100f * n / total)));
        }
        return obj("quiz_id", q.id, "answers", answers, "total_votes", total,
                "is_voted", viewer != null && q.votes.containsKey(viewer.id), "is_expired", System.currentTimeMillis() > q.expires);
    }

    /** Comment, with its replies. */
    static Map<String, Object> comment(Store st, Store.Comment c, Store.User viewer) {
        Store.User a = st.user(c.uid);
        List<Object> replies = new ArrayList<>(), tagged = new ArrayList<>();
        for (String r : c.replies) replies.add(comment(st, st.comments.get(r), viewer));
        for (String uid : c.tags) tagged.add(profileItem(st, st.user(uid), viewer));
        return obj("public_id", c.id, "description", c.text == null ? "" : c.text, "username", a.nick, "user_team_id", a.team,
                "user_id", a.id, "picture_id", a.picture, "country_code", a.country, "date", time(c.time), "feed_item_id", c.postId,
                "is_verified", a.verified, "is_influencer", a.influencer,
                "is_liked", viewer != null && c.likes.contains(viewer.id), "is_tagged", viewer != null && c.tags.contains(viewer.id),
                "total_likes", c.likes.size(), "tagged_profiles", tagged, "comments", replies, "type", c.type,
                "media_width", c.w, "media_height", c.h, "media_id", c.mediaId);
    }

    /** Story: its owner, kisses and (for the owner) viewers. */
    static Map<String, Object> story(Store st, Store.Story s, Store.User viewer) {
        int likes = 0;
        for (int n : s.likes.values()) likes += n;
        List<Object> viewers = new ArrayList<>();
        if (viewer != null && viewer.id.equals(s.uid))
            for (String uid : s.viewers.keySet()) if (st.user(uid) != null) viewers.add(profileItem(st, st.user(uid), viewer));
        return obj("id", s.id, "owner", profileItem(st, st.user(s.uid), viewer), "media_id", s.fileId, "media_type", s.type,
                "media_width", s.w, "media_height", s.h, "duration", s.duration, "date", time(s.time), "is_saved", s.saved,
                "is_system", false, "is_viewed", viewer != null && s.viewers.containsKey(viewer.id),
                "viewers_counter", s.viewers.size(), "likes_counter", likes, "viewers", viewers);
    }

    /** GroupItem: the group, its admin and the viewer's join state (0 none, 1 member, 2 request sent). */
    static Map<String, Object> groupItem(Store st, Store.Group g, Store.User viewer) {
        Store.User admin = st.user(g.admin);
        int join = viewer == null ? 0 : g.members.contains(viewer.id) ? 1 : g.requests.contains(viewer.id) ? 2 : 0;
        return obj("group_id", g.id, "name", g.name, "description", g.desc, "image_id", g.mediaId, "admin_id", g.admin,
                "admin", admin == null ? null : profileItem(st, admin, viewer), "members_count", g.members.size(),
                "created", time(g.created), "is_closed", g.closed, "join_state", join);
    }

    static int maxMembers(Store st) {
        return ((Number) ((Map<?, ?>) st.seed.get("config")).get("group_max_users")).intValue();
    }

    /** 0 may join, 1 member, 2 full, 3 request pending (GroupJoinActivity.updateUi). */
    static int userState(Store st, Store.Group g, Store.User u) {
        if (u == null) return 0;
        if (g.members.contains(u.id)) return 1;
        if (g.requests.contains(u.id)) return 3;
        return g.members.size() >= maxMembers(st) ? 2 : 0;
    }

    /** GroupSuggestion. */
    static Map<String, Object> groupSuggestion(Store st, Store.Group g, Store.User viewer) {
        return obj("group", groupItem(st, g, viewer), "my_user_state", userState(st, g, viewer));
    }

    /** ConversationItem: one 1:1 conversation seen by `me`. */
    static Map<String, Object> conversationItem(Store st, Store.User me, Store.User peer, Store.Msg last, int unread) {
        return obj("id", peer.id, "from_user_id", peer.id, "from_user_nickname", peer.nick, "from_user_picture_id", peer.picture,
                "country_code", peer.country, "team_id", peer.team, "last_message", last == null ? "" : text(last),
                "last_updated", last == null ? null : time(last.time), "unread_messages", unread,
                "is_favorite", me.following.contains(peer.id), "heart_type", heartType(me, peer));
    }

    /** Heart state of a conversation: 0 none, 1 one side sent a heart, 2 both did. */
    static int heartType(Store.User me, Store.User peer) {
        return (Boolean.TRUE.equals(me.hearts.get(peer.id)) ? 1 : 0) + (Boolean.TRUE.equals(peer.hearts.get(me.id)) ? 1 : 0);
    }

    /**
     * ConversationMessage: one chat message as the history screens read it, as the chat screens
     * build it from a live message: an attachment's text is its file id (source), an emoji's its
     * code, a location's its address (with its position); a voice message carries its length.
     */
    static Map<String, Object> message(Store st, Store.Msg m, Store.User viewer) {
        Store.User from = st.user(m.from);
        Map<String, String> x = extension(m);
        Map<String, Object> out = obj("id", m.id, "type", messageType(m), "text", text(m), "created", time(m.time), "user_id", m.from,
                "nick_name", from == null ? null : from.nick, "picture_id", from == null ? null : from.picture,
                "is_mine", viewer != null && viewer.id.equals(m.from));
        if (x != null && x.containsKey("length")) out.put("fileLength", Long.valueOf(x.get("length")));
        if (x != null && x.containsKey("latitude")) {
            out.put("latitude", Double.valueOf(x.get("latitude")));
            out.put("longitude", Double.valueOf(x.get("longitude")));
            out.put("address", x.get("address"));
        }
        return out;
    }

    private static final String[] EXTENSIONS = {"one_time_image", "one_time_video", "fast_voice", "fast_video", "emoji", "location",
            "image", "video", "attachment"};

    /** The message's chat extension element: its attributes, with its name under "", or null for plain text. */
    static Map<String, String> extension(Store.Msg m) {
        String xml = m.xml == null ? "" : m.xml;
        for (String name : EXTENSIONS) {
            java.util.regex.Matcher el = java.util.regex.Pattern.compile("<" + name + "(\\s[^>]*)?/?>").matcher(xml);
            if (!el.find()) continue;
            Map<String, String> attrs = new LinkedHashMap<>();
            attrs.put("", name);
            java.util.regex.Matcher a = java.util.regex.Pattern.compile("([a-z_]+)=['\"]([^'\"]*)['\"]").matcher(el.group(1) == null ? "" : el.group(1));
            while (a.find()) attrs.put(a.group(1), a.group(2));
            return attrs;
        }
        return null;
    }

    /** The message type: its extension (an attachment's own type attribute), else "chat"/"groupchat" for plain text. */
    static String messageType(Store.Msg m) {
        Map<String, String> x = extension(m);
        if (x != null) return "attachment".equals(x.get("")) ? x.getOrDefault("type", "attachment") : x.get("");
        String xml = m.xml == null ? "" : m.xml;
        return xml.contains("type='groupchat'") || xml.contains("type=\"groupchat\"") ? "groupchat" : "chat";
    }

    static String text(Store.Msg m) {
        Map<String, String> x = extension(m);
        String t = x == null ? null : "emoji".equals(x.get("")) ? x.get("code") : "location".equals(x.get("")) ? x.get("address") : x.get("source");
        return t != null ? t : m.body != null ? m.body : "";
    }

    /**
     * NotificationItem; the content's picture is the file named by content_pic_id in the owner's
     * folder rel ("feed" or "profile"); a story's (type 38) is its file, content_id, with the
     * kisses it got in counter.
     */
    static Map<String, Object> notification(Store st, Store.Note n, Store.User viewer) {
        Store.User a = st.user(n.from);
        Store.Post p = st.posts.get(n.postId);
        Store.Group g = st.groups.get(n.groupId);
        Store.Comment c = st.comments.get(n.commentId);
        Store.Stream s = p == null ? null : st.streams.get(p.channelId);
        Store.Story story = st.stories.get(n.storyId);
        int kisses = 0;
        if (story != null) for (int k : story.likes.values()) kisses += k;
        Map<String, Object> x = obj("counter", story == null ? null : kisses, "group_id", n.groupId, "group_name", g == null ? null : g.name, "group_image", g == null ? null : g.mediaId,
                "content_pic_id", p == null ? null : p.mediaId, "rel", p != null && p.type == 9 ? "profile" : "feed",
                "postfix", p != null && (p.type == 5 || p.type == 15) ? "png" : "jpg", "feed_item_type", p == null ? 0 : p.type,
                "parent_owner", p == null ? null : p.uid, "channel_id", p == null ? null : p.channelId, "sub_text", n.text);
        return obj("type", n.type, "user_id", n.from, "username", a == null ? null : a.nick,
                "picture_id", a == null ? null : a.picture, "country_code", a == null ? null : a.country, "team_id", a == null ? null : a.team,
                "owner_id", p == null ? null : p.uid, "owner_username", p == null ? null : st.user(p.uid).nick,
                "content_id", story != null ? story.fileId : n.postId, "comment_id", n.commentId, "story_id", n.storyId, "title", n.text,
                "content", c != null ? c.text : p != null ? p.desc : null, "date", time(n.time),
                "is_unread", n.time > viewer.notesReadUntil, "is_favorite", a != null && viewer.following.contains(a.id),
                "is_cohost", s != null && s.cohost(viewer.id), "is_paid_content", s != null && s.paid, "extra_data", x);
    }

    /** StreamItem: the host and co-hosts carry their stream (agora) ids. */
    static Map<String, Object> stream(Store st, Store.Stream s, Store.User viewer) {
        List<Object> cohosts = new ArrayList<>();
        for (String uid : s.cohosts) {
            Map<String, Object> m = profileItem(st, st.user(uid), viewer);
            m.put("agora_id", s.agoraIds.get(uid));
            cohosts.add(m);
        }
        Map<String, Object> host = profileItem(st, st.user(s.host), viewer);
        host.put("agora_id", s.agoraIds.get(s.host));
        Store.Post p = st.posts.get(s.feedId);
        return obj("channel_id", s.channel, "feed_id", s.feedId, "media_id", p == null ? null : p.mediaId, "stream_state", s.state,
                "is_live", s.state == 1, "is_cohost", viewer != null && s.cohost(viewer.id), "is_paid_content", s.paid,
                "host", host, "channel_description", s.desc, "co_hosts", cohosts);
    }

    /** Subscriptions: the store products, and the active (paid and verified) ones: none here. */
    static Map<String, Object> subscriptions(Store st) {
        List<Object> products = new ArrayList<>();
        for (Map<String, Object> p : st.seedList("products")) {
            Map<String, Object> m = new LinkedHashMap<>(p);
            m.put("is_server_product", true);
            m.put("is_purchasable", true);
            m.put("is_purchased", false);
            products.add(m);
        }
        return obj("products", products, "subscriptions", new LinkedHashMap<>());
    }
}
