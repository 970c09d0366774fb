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

    /** ProfileItem: a user in a list. */
    static Map<String, Object> profileItem(Store st, Store.User u, Store.User viewer) {
        return obj("user_id", u.id, "nick_name", u.nick, "picture_id", u.picture, "country_code", u.country,
                "city_name", u.city, "age", Store.age(u.birthdate), "gender", u.gender, "team_id", u.team,
                "description", u.about == null ? "" : u.about, "type", type(u),
                "is_verified", u.verified, "is_influencer", u.influencer,
                "is_favorite", viewer != null && viewer.following.contains(u.id),
                "is_blocked", viewer != null && viewer.blocked.contains(u.id),
                "online_status", online(u) ? 1 : 0, "mobile_status", online(u) ? 1 : 0,
                "distance", viewer == null ? -1 : Math.round(Store.km(viewer.lat, viewer.lng, u.lat, u.lng)),
                "last_profile_view", viewer == null ? null : time(u.viewers.getOrDefault(viewer.id, 0L)));
    }

    /** ProfileExtended: a full profile (also teams and players). */
    static Map<String, Object> profileExtended(Store st, Store.User u, Store.User viewer) {
        Map<String, Object> m = profileItem(st, u, viewer);
        int posts = 0;
        for (Store.Post p : st.posts.values()) if (p.uid.equals(u.id) && !p.removed) posts++;
        boolean self = viewer != null && viewer.id.equals(u.id);
        m.putAll(obj("first_name", shown(u, self, "first_name_prefs", u.first), "last_name", shown(u, self, "last_name_prefs", u.last),
                "email", self ? u.email : null, "about", u.about == null ? "" : u.about, "state", u.state, "city_id", u.city,
                "team_color", u.color != null ? u.color : teamColor(st, u.team),
                "birthdate", shown(u, self, "dob_prefs", u.birthdate), "height", u.height,
                "joined_date", shown(u, self, "joined_prefs", time(u.registered)), "last_seen", time(u.lastSeen),
                "jersey", u.jersey, "position", u.position,
                "followers_count", st.followers(u.id).size(), "following_count", u.following.size(), "post_count", posts,
                "relevance_reason_type", "player".equals(u.kind) ? 10 : "team".equals(u.kind) ? 15 : u.verified ? 13 : 7,
                "badges", new ArrayList<>()));
        if (!self && !Integer.valueOf(1).equals(u.privacy.get("gender_prefs"))) m.put("gender", 0);
        return m;
    }

    private static Object shown(Store.User u, boolean self, String pref, Object value) {
        return self || Integer.valueOf(1).equals(u.privacy.get(pref)) ? value : null;
    }

    /** Profile types the screens branch on: 4 team, 10 player, 1 person. */
    static int type(Store.User u) {
        return "team".equals(u.kind) ? 4 : "player".equals(u.kind) ? 10 : 1;
    }

    static boolean online(Store.User u) {
        return System.currentTimeMillis() - u.lastSeen < 5 * 60_000L;
    }

    static String teamColor(Store st, String team) {
        Store.User t = st.user(team);
        return t == null ? "#000000" : t.color;
    }

    /** A label row of the first-run and team lists (relevance 0, the section in "type"). */
    static Map<String, Object> label(int section) {
        return obj("user_id", "explanationId" + section, "relevance_reason_type", 0, "type", section);
    }

    /** UserLink: a member shown by name and picture. */
    static Map<String, Object> userLink(Store.User u) {
        return obj("user_id", u.id, "nick_name", u.nick, "picture_id", u.picture, "country", u.country, "city", u.city, "team_id", u.team);
    }

    /** FeedItem. */
    static Map<String, Object> feedItem(Store st, Store.Post p, Store.User viewer) {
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
        Map<String, Object> m = obj("id", p.id, "user_id", p.uid, "group_id", p.groupId, "username", a.nick, "picture_id", a.picture,
                "country_code", p.country, "description", p.desc == null ? "" : p.desc, "url", p.url, "media_id", p.mediaId,
                "media_type", p.type, "status", p.removed ? 1 : 0, "media_width", p.w, "media_height", p.h,
                "loves", p.likes.size(), "total_comments", p.comments.size(), "total_shares", shares, "total_views", p.views,
                "score", (float) (p.likes.size() + 2 * p.comments.size() + 3 * shares), "time", time(p.time), "date", time(p.time),
                "time_edited", time(p.edited), "birthdate", a.birthdate,
                "distance", viewer == null ? null : String.valueOf(Math.round(Store.km(viewer.lat, viewer.lng, p.lat, p.lng))),
                "comments", comments, "licks", likes, "self_loved", viewer != null && p.likes.contains(viewer.id),
                "is_favorite", viewer != null && viewer.following.contains(p.uid), "is_verified", a.verified, "is_influencer", a.influencer,
                "is_tagged", viewer != null && p.tags.contains(viewer.id), "is_edited", p.edited > 0, "is_pin_post", false,
                "has_chat", "user".equals(a.kind) && !a.guest, "is_premium", p.premium, "is_live", stream != null && stream.state == 1,
                "is_adfree", false, "badges", new ArrayList<>(), "extra_data", new LinkedHashMap<>(),
                "feed_classification", p.classification, "user_type", type(a), "tagged_profiles", tagged, "team_id", p.teamId,
                "channel_id", p.channelId, "stream_state", stream == null ? p.streamState : stream.state,
                "is_cohost", stream != null && viewer != null && stream.cohosts.contains(viewer.id),
                "is_paid_content", stream != null && stream.paid, "video_duration", p.duration);
        if (p.quiz != null) m.put("quiz_info", quiz(p.quiz, viewer));
        if (group != null) m.put("group_info", groupItem(st, group, viewer));
        if (shared != null) m.put("shared_feed", feedItem(st, shared, viewer));
        return m;
    }

    /** QuizXtraData: the question, answers with their votes, and the viewer's state. */
    static Map<String, Object> quiz(Store.Quiz q, Store.User viewer) {
        List<Object> answers = new ArrayList<>();
        int total = q.votes.size();
        for (int i = 0; i < q.answers.size(); i++) {
            int n = 0;
            for (int v : q.votes.values()) if (v == i) n++;
            answers.add(obj("index", i, "text", q.answers.get(i), "votes", n, "percent", total == 0 ? 0 : Math.round(100f * n / total)));
        }
        Integer mine = viewer == null ? null : q.votes.get(viewer.id);
        return obj("quiz_id", q.id, "question", q.question, "answers", answers, "total_votes", total,
                "is_voted", mine != null, "voted_answer", mine == null ? -1 : mine,
                "is_expired", System.currentTimeMillis() > q.expires, "expiration", time(q.expires));
    }

    /** Comment, with its replies. */
    static Map<String, Object> comment(Store st, Store.Comment c, Store.User viewer) {
        Store.User a = st.user(c.uid);
        List<Object> replies = new ArrayList<>(), tagged = new ArrayList<>();
        for (String r : c.replies) replies.add(comment(st, st.comments.get(r), viewer));
        for (String uid : c.tags) tagged.add(profileItem(st, st.user(uid), viewer));
        return obj("public_id", c.id, "description", c.text == null ? "" : c.text, "username", a.nick, "user_team_id", a.team,
                "user_id", a.id, "picture_id", a.picture, "country_code", a.country, "date", time(c.time), "feed_item_id", c.postId,
                "parent_comment_id", c.parentId, "is_verified", a.verified, "is_influencer", a.influencer,
                "is_liked", viewer != null && c.likes.contains(viewer.id), "is_tagged", viewer != null && c.tags.contains(viewer.id),
                "total_likes", c.likes.size(), "tagged_profiles", tagged, "comments", replies, "type", c.type,
                "media_width", c.w, "media_height", c.h, "media_id", c.mediaId);
    }

    /** Story. */
    static Map<String, Object> story(Store st, Store.Story s, Store.User viewer) {
        int likes = 0;
        for (int n : s.likes.values()) likes += n;
        List<Object> viewers = new ArrayList<>();
        if (viewer != null && viewer.id.equals(s.uid))
            for (String uid : s.viewers.keySet()) viewers.add(profileItem(st, st.user(uid), viewer));
        return obj("id", s.id, "owner", profileItem(st, st.user(s.uid), viewer), "media_id", s.fileId, "media_type", s.type,
                "media_width", s.w, "media_height", s.h, "duration", s.duration, "time", time(s.time), "is_saved", s.saved,
                "is_system", false, "is_viewed", viewer != null && s.viewers.containsKey(viewer.id),
                "viewers_counter", s.viewers.size(), "counter", likes, "viewers", viewers);
    }

    /** GroupItem. */
    static Map<String, Object> groupItem(Store st, Store.Group g, Store.User viewer) {
        List<Object> links = new ArrayList<>();
        for (String uid : g.members) links.add(userLink(st.user(uid)));
        return obj("group_id", g.id, "group_name", g.name, "group_description", g.desc, "image_url", g.mediaId, "file_id", g.mediaId,
                "admin_id", g.admin, "members_num", g.members.size(), "max_members", maxMembers(st), "type", g.priv ? 1 : 0,
                "created", time(g.created), "is_closed", g.closed, "event_id", g.eventId, "user_links", links,
                "my_user_state", userState(st, g, viewer), "is_muted", viewer != null && viewer.mutedGroups.contains(g.id));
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
                "last_updated", last == null ? null : time(last.time), "unread_message_num", unread,
                "is_favorite", me.following.contains(peer.id), "like_state", Boolean.TRUE.equals(me.hearts.get(peer.id)) ? 1 : 0,
                "content", last == null ? "" : text(last));
    }

    /** ConversationMessage: one chat message as the history screens read it. */
    static Map<String, Object> message(Store st, Store.Msg m) {
        Store.User from = st.user(m.from);
        Map<String, Object> m2 = obj("id", m.id, "stanza_id", m.id, "type", messageType(m), "text", text(m),
                "created", time(m.time), "user_id", m.from, "username", from == null ? null : from.nick,
                "user_image_id", from == null ? null : from.picture);
        String xml = m.xml == null ? "" : m.xml, attrs = "";
        for (String name : new String[]{(String) m2.get("type"), "attachment"}) {
            java.util.regex.Matcher el = java.util.regex.Pattern.compile("<" + name + "\\s([^>]*)>").matcher(xml);
            if (attrs.isEmpty() && el.find()) attrs = el.group(1);
        }
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("([a-z_]+)=['\"]([^'\"]*)['\"]").matcher(attrs);
        while (a.find()) {
            String k = a.group(1);
            if (k.equals("xmlns") || k.equals("type")) continue;
            m2.put(k.equals("source") || k.equals("id") ? "file" : k.equals("length") ? "file_length" : k, a.group(2));
        }
        return m2;
    }

    /** The message type from its extension element, else "chat"/"groupchat" for plain text. */
    static String messageType(Store.Msg m) {
        String xml = m.xml == null ? "" : m.xml;
        for (String t : new String[]{"one_time_image", "one_time_video", "fast_voice", "fast_video", "emoji", "location", "image", "video"})
            if (xml.contains("<" + t + " ") || xml.contains("<" + t + ">") || xml.contains("<" + t + "/")) return t;
        return xml.contains("type='groupchat'") || xml.contains("type=\"groupchat\"") ? "groupchat" : "chat";
    }

    static String text(Store.Msg m) {
        if (m.body != null) return m.body;
        java.util.regex.Matcher e = java.util.regex.Pattern.compile("<emoji[^>]*>([^<]*)</emoji>").matcher(m.xml == null ? "" : m.xml);
        return e.find() ? e.group(1) : "";
    }

    /** NotificationItem. */
    static Map<String, Object> notification(Store st, Store.Note n, Store.User viewer) {
        Store.User a = st.user(n.from);
        Store.Post p = st.posts.get(n.postId);
        Store.Group g = st.groups.get(n.groupId);
        Store.Comment c = st.comments.get(n.commentId);
        Map<String, Object> x = obj("group_id", n.groupId, "group_name", g == null ? null : g.name, "group_image", g == null ? null : g.mediaId,
                "content_pic_id", p == null ? null : p.mediaId, "feed_item_type", p == null ? 0 : p.type, "rel", "post",
                "parent_owner", p == null ? null : p.uid, "sub_text", n.text);
        return obj("id", n.id, "type", n.type, "user_id", n.from, "user_name", a == null ? null : a.nick,
                "picture_id", a == null ? null : a.picture, "country_code", a == null ? null : a.country, "team_id", a == null ? null : a.team,
                "owner_user_id", p == null ? null : p.uid, "owner_user_name", p == null ? null : st.user(p.uid).nick,
                "content_id", n.postId, "comment_id", n.commentId, "story_id", n.storyId, "media_id", p == null ? null : p.mediaId,
                "channel_id", p == null ? null : p.channelId, "title", n.text,
                "content", c != null ? c.text : p != null ? p.desc : n.text, "time", time(n.time),
                "is_unread", n.time > viewer.notesReadUntil, "is_favorite", a != null && viewer.following.contains(a.id),
                "is_aggregated", false, "extra_data", x);
    }

    /** StreamItem. */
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
                "is_live", s.state == 1, "is_cohost", viewer != null && s.cohosts.contains(viewer.id), "is_paid_content", s.paid,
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
