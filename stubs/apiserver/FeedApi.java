package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static apiserver.ApiServer.AUTH;
import static apiserver.ApiServer.MEMBER;
import static apiserver.Json.obj;

/**
 * Part of the API server stand-in: feeds (home from followed users and teams, discover,
 * featured, premium, hashtag, user, around me), posts, shares, edits, comments, likes, quizzes,
 * hashtags and notifications.
 */
final class FeedApi {

    private static final int PAGE = 20;
    /** The post types the featured carousel draws. */
    private static final List<Integer> CAROUSEL_TYPES = List.of(1, 2, 5, 23, 24, 30);
    /** A share's media type for each shareable type (FeedItem.MEDIATYPE_*). */
    private static final Map<Integer, Integer> SHARED = new LinkedHashMap<>();

    static {
        int[][] pairs = {{1, 11}, {2, 12}, {3, 13}, {4, 14}, {5, 15}, {8, 22}, {9, 12}, {10, 12}, {17, 18}, {20, 21}, {30, 31}};
        for (int[] p : pairs) SHARED.put(p[0], p[1]);
    }

    private FeedApi() {
    }

    static void register(ApiServer s) {
        s.on("API/feed/GetFeed", AUTH, c -> home(c));
        s.on("API/feed/GetSocialHomeWithAroundMe", AUTH, c -> home(c));
        s.on("API/feed/GetPremiumFeed", AUTH, c -> feed(c, list(c, p -> p.premium), c.s("pin_post_id"), false, false));
        s.on("API/feed/GetFeaturedFeed", AUTH, c -> feed(c, list(c, p -> c.st.user(p.uid).verified || c.st.user(p.uid).influencer), null, false, false));
        s.on("API/feed/GetDiscover", AUTH, c -> {
            List<Store.Post> l = list(c, p -> !p.premium && (p.mediaId != null || p.url != null || p.quiz != null));
            l.sort(Comparator.comparingDouble((Store.Post p) -> -score(c, p)));
            return feed(c, l, null, true, true);
        });
        s.on("API/feed/GetMoment", AUTH, c -> {
            String tag = c.s("hashtag") == null ? null : c.s("hashtag").replace("#", "").toLowerCase(Locale.ROOT);
            List<Store.Post> l = list(c, p -> tag == null || p.hashtags.contains(tag));
            if (c.i("filter", 0) % 2 == 0) l.sort(Comparator.comparingDouble((Store.Post p) -> -score(c, p)));
            Map<String, Object> d = feed(c, l, c.s("pin_post_id"), c.i("filter", 0) % 2 == 0, false);
            if (tag != null) d.put("owner", hashtag(c, tag, 0));
            return d;
        });
        s.on("API/Feed/GetUserFeed", AUTH, c -> {
            Store.User u = c.st.need(c.req("other_user_id"));
            if (c.st.blocked(c.me, u.id)) throw new ApiServer.Fail(2);
            return feed(c, list(c, p -> p.uid.equals(u.id)), null, false, false);
        });
        s.on("API/Feed/GetAroundMeFeed", AUTH, c -> {
            double[] g = c.gps();
            if (g != null) {
                c.me.lat = g[0];
                c.me.lng = g[1];
            }
            List<Store.Post> l = list(c, p -> Store.km(c.me.lat, c.me.lng, p.lat, p.lng) >= 0);
            l.sort(Comparator.comparingDouble((Store.Post p) -> Store.km(c.me.lat, c.me.lng, p.lat, p.lng)));
            return feed(c, l, null, true, false);
        });
        s.on("API/feed/GetFeedItem", AUTH, c -> {
            Store.Post p = post(c, c.req("id"));
            p.views++;
            return Shapes.feedItem(c.st, p, c.me);
        });
        s.on("API/feed/GetMediaMetaData", AUTH, c -> {
            Store.Post p = post(c, c.req("feeditem_id"));
            return obj("is_liked", p.likes.contains(c.me.id), "likes_counter", p.likes.size(), "comments_counter", p.comments.size());
        });
        s.on("API/Feed/ClickThumbnail", AUTH, c -> post(c, c.req("feeditem_id")).views++);
        s.on("API/Feed/CreateFeedItem", MEMBER, c -> Shapes.feedItem(c.st, c.s("feeditem_id") != null ? share(c) : create(c), c.me));
        s.on("API/Feed/EditFeedItem", MEMBER, c -> {
            Store.Post p = own(c, post(c, c.req("feeditem_id")));
            p.desc = c.s("text", "");
            tag(c, p, p.desc);
            if (c.b("remove_media")) {
                p.mediaId = null;
                p.type = 1;
            }
            if (c.s("url") != null) p.url = c.s("url");
            p.edited = System.currentTimeMillis();
            return Shapes.feedItem(c.st, p, c.me);
        });
        s.on("API/Feed/RemoveFeedItem", MEMBER, c -> own(c, post(c, c.req("feed_id"))).removed = true);
        s.on("API/feed/LoveFeedItem", MEMBER, c -> {
            Store.Post p = post(c, c.req("feeditem_id"));
            if (p.likes.add(c.me.id)) note(c, p.uid, p.mediaId != null ? 10 : 1, p, null);
            return null;
        });
        s.on("API/feed/UnLikeFeedItem", MEMBER, c -> post(c, c.req("feeditem_id")).likes.remove(c.me.id));
        s.on("API/feed/LoveComment", MEMBER, c -> {
            Store.Comment cm = comment(c, c.req("comment_id"));
            if (!cm.likes.remove(c.me.id)) {
                cm.likes.add(c.me.id);
                Store.Note n = note(c, cm.uid, 33, c.st.posts.get(cm.postId), cm);
                if (n != null) n.text = "liked your comment";
            }
            return null;
        });
        s.on("API/feed/CreateComment", MEMBER, c -> {
            Store.Post p = post(c, c.req("feeditem_id"));
            Map<String, Object> media = c.map("media_data");
            if (c.s("description") == null && media.isEmpty()) throw new ApiServer.Fail(4);
            Store.Comment cm = new Store.Comment();
            cm.id = c.st.id();
            cm.postId = p.id;
            cm.uid = c.me.id;
            cm.text = c.s("description", "");
            cm.type = c.i("type", 0);
            if (!media.isEmpty()) {
                cm.mediaId = String.valueOf(media.get("id"));
                cm.w = ((Number) media.getOrDefault("width", 0L)).intValue();
                cm.h = ((Number) media.getOrDefault("height", 0L)).intValue();
            }
            Store.Comment parent = c.st.comments.get(c.s("parent_comment_id"));
            if (parent != null && parent.postId.equals(p.id)) {
                cm.parentId = parent.id;
                parent.replies.add(cm.id);
            } else {
                p.comments.add(cm.id);
            }
            c.st.comments.put(cm.id, cm);
            note(c, p.uid, p.mediaId != null ? 11 : 2, p, cm);
            List<String> others = new ArrayList<>();
            for (String id : p.comments) {
                String other = c.st.comments.get(id).uid;
                if (!other.equals(p.uid) && !others.contains(other)) others.add(other);
            }
            for (String other : others) note(c, other, 9, p, cm);
            for (String uid : c.st.mentions(cm.text)) {
                cm.tags.add(uid);
                note(c, uid, 13, p, cm);
            }
            return obj("id", cm.id);
        });
        s.on("API/feed/DeleteComment", MEMBER, c -> {
            Store.Comment cm = comment(c, c.req("comment_id"));
            Store.Post p = c.st.posts.get(cm.postId);
            if (!cm.uid.equals(c.me.id) && !p.uid.equals(c.me.id)) throw new ApiServer.Fail(2);
            p.comments.remove(cm.id);
            Store.Comment parent = c.st.comments.get(cm.parentId);
            if (parent != null) parent.replies.remove(cm.id);
            c.st.comments.remove(cm.id);
            return null;
        });
        s.on("API/Feed/GetFeedItemLikes", AUTH, c -> likers(c, post(c, c.req("id")).likes));
        s.on("API/Feed/GetCommentLikes", AUTH, c -> likers(c, comment(c, c.req("id")).likes));
        s.on("API/Feed/GetFeedItemShares", AUTH, c -> {
            String id = post(c, c.req("id")).id;
            List<String> sharers = new ArrayList<>();
            for (Store.Post p : c.st.posts.values()) if (id.equals(p.sharedId) && !p.removed && !sharers.contains(p.uid)) sharers.add(p.uid);
            return likers(c, sharers);
        });
        s.on("API/Quizzes/Vote", MEMBER, c -> {
            Store.Post p = post(c, c.req("feeditem_id"));
            int answer = c.i("answer", -1);
            if (p.quiz == null || !p.quiz.id.equals(c.s("quiz_id")) || answer < 0 || answer >= p.quiz.answers.size()) throw new ApiServer.Fail(4);
            if (System.currentTimeMillis() > p.quiz.expires || p.quiz.votes.containsKey(c.me.id)) throw new ApiServer.Fail(2);
            p.quiz.votes.put(c.me.id, answer);
            return Shapes.quiz(p.quiz, c.me);
        });
        s.on("API/feed/Translate", AUTH, c -> {
            // No translation service is rebuilt: the text comes back as it was sent.
            return obj("id", c.s("feeditem_id"), "text", c.req("txt"));
        });
        s.on("API/Feed/GetUrlMetaData", AUTH, c -> {
            java.net.URI uri = java.net.URI.create(c.req("url").trim());
            return obj("url", uri.toString(), "title", uri.getHost(), "description", "", "image", null, "site_name", uri.getHost());
        });
        s.on("API/Core/RemoveUserTag", MEMBER, c -> {
            String id = c.req("content_id");
            List<String> tags = c.i("content_type", 1) == 9 ? comment(c, id).tags : post(c, id).tags;
            if (!tags.remove(c.me.id)) throw new ApiServer.Fail(4);
            return id;
        });
        s.on("API/Hashtag/SearchHashtags", AUTH, c -> {
            String prefix = c.s("prefix", "").replace("#", "").toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            for (String t : tagCounts(c, 0).keySet()) if (t.startsWith(prefix)) out.add(hashtag(c, t, out.size()));
            return Store.page(out, c.i("page_number", 0), Math.max(1, c.i("page_size", PAGE)));
        });
        s.on("api/Search/SearchMoments", AUTH, c -> {
            String q = c.req("search_text").replace("#", "").toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            for (String t : tagCounts(c, 0).keySet()) if (t.contains(q)) out.add(hashtag(c, t, out.size()));
            return Store.page(out, c.i("page_number", 0), PAGE);
        });
        s.on("API/Hashtag/GetHashtagsList", AUTH, c -> {
            List<Object> trending = new ArrayList<>(), suggested = new ArrayList<>();
            for (String t : tagCounts(c, System.currentTimeMillis() - 7 * 86_400_000L).keySet())
                if (trending.size() < 10) trending.add(hashtag(c, t, trending.size()));
            for (String t : tagCounts(c, 0).keySet()) if (suggested.size() < 10) suggested.add(hashtag(c, t, suggested.size()));
            return obj("suggested_hashtags", suggested, "trending_hashtags", trending);
        });
        s.on("API/Hashtag/GetHashtagDetails", AUTH, c -> {
            String t = c.req("hashtag").replace("#", "").toLowerCase(Locale.ROOT);
            if (!tagCounts(c, 0).containsKey(t)) throw new ApiServer.Fail(4);
            return hashtag(c, t, 0);
        });
        s.on("API/Notifications/GetNotifications", AUTH, c -> {
            long before = c.time("timestamp", Long.MAX_VALUE);
            List<Object> notes = new ArrayList<>();
            for (int i = c.st.notes.size() - 1; i >= 0 && notes.size() < PAGE; i--) {
                Store.Note n = c.st.notes.get(i);
                if (n.to.equals(c.me.id) && n.time < before && (n.from == null || !c.st.blocked(c.me, n.from)))
                    notes.add(Shapes.notification(c.st, n, c.me));
            }
            List<Store.User> viewers = new ArrayList<>();
            for (String id : c.me.viewers.keySet()) if (c.st.user(id) != null) viewers.add(0, c.st.user(id));
            return obj("notifications", notes, "profile_viewers", ProfileApi.items(c, Store.page(viewers, 0, 10)), "total_profile_views", viewers.size());
        });
        s.on("API/Notifications/MarkNotificationAsRead", AUTH, c -> {
            // Notification times go out to the second: a date read back covers its whole second.
            long date = c.time("date", System.currentTimeMillis());
            return c.me.notesReadUntil = Math.max(c.me.notesReadUntil, date % 1000 == 0 ? date + 999 : date);
        });
    }

    /** Posts shown to the caller: not removed, not across a block, matching the test, newest first. */
    static List<Store.Post> list(Call c, Predicate<Store.Post> test) {
        List<Store.Post> out = new ArrayList<>();
        for (Store.Post p : c.st.posts.values())
            if (!p.removed && c.st.user(p.uid) != null && !c.st.blocked(c.me, p.uid) && test.test(p)) out.add(0, p);
        return out;
    }

    /** Home: the caller's posts and those of everyone and every team they follow (all posts for someone following nobody). */
    @SuppressWarnings("unchecked")
    private static Object home(Call c) {
        boolean none = c.me.following.isEmpty();
        Map<String, Object> d = feed(c, list(c, p -> !p.premium && (none || p.uid.equals(c.me.id) || c.me.following.contains(p.uid))), c.s("pin_post_id"), false, true);
        if (c.time("timestamp", -1) <= 0 && c.i("page_number", 0) == 0) carousels(c, (List<Object>) d.get("feeds"));
        return d;
    }

    /**
     * The first home page's carousels (list_items): the stories of the user and of those they
     * follow on top, featured posts after the second row, suggested profiles after the fifth.
     */
    private static void carousels(Call c, List<Object> feeds) {
        List<Object> stories = new ArrayList<>(), featured = new ArrayList<>(), people = new ArrayList<>();
        for (Store.Story st : ProfileApi.live(c, null, false))
            if (st.uid.equals(c.me.id) || c.me.following.contains(st.uid)) stories.add(Shapes.story(c.st, st, c.me));
        if (!stories.isEmpty()) feeds.add(0, obj("id", "stories", "media_type", 29, "list_items", stories));
        for (Store.Post p : list(c, p -> !p.premium && CAROUSEL_TYPES.contains(p.type) && (c.st.user(p.uid).verified || c.st.user(p.uid).influencer)))
            if (featured.size() < 10) featured.add(Shapes.feedItem(c.st, p, c.me));
        if (!featured.isEmpty()) feeds.add(Math.min(2, feeds.size()), obj("id", "featured", "media_type", 28, "list_items", featured));
        for (Store.User u : Store.page(ProfileApi.suggestions(c), 0, 10)) {
            Map<String, Object> m = Shapes.profileItem(c.st, u, c.me);
            m.put("reason_type", 1);
            people.add(m);
        }
        if (!people.isEmpty()) feeds.add(Math.min(5, feeds.size()), obj("id", "suggested", "media_type", 34, "list_items", people));
    }

    /**
     * One page of a feed. On a newest-first feed "timestamp" is the cursor (fetch 1: newer items,
     * else older ones) and the page number is not applied again; ranked feeds page by number.
     */
    private static Map<String, Object> feed(Call c, List<Store.Post> all, String pinId, boolean ranked, boolean suggest) {
        long ts = ranked ? -1 : c.time("timestamp", -1);
        if (ts > 0) all.removeIf(p -> c.i("fetch", 2) == 1 ? p.time <= ts : p.time >= ts);
        int page = ts > 0 ? 0 : c.i("page_number", 0);
        List<Object> feeds = new ArrayList<>();
        Store.Post pin = pinId == null ? null : c.st.posts.get(pinId);
        if (pin != null && !pin.removed && page == 0) {
            all.remove(pin);
            Map<String, Object> m = Shapes.feedItem(c.st, pin, c.me);
            m.put("is_pin_post", true);
            feeds.add(m);
        }
        for (Store.Post p : Store.page(all, page, PAGE)) feeds.add(Shapes.feedItem(c.st, p, c.me));
        String trending = tagCounts(c, System.currentTimeMillis() - 7 * 86_400_000L).keySet().stream().findFirst().orElse("");
        // Home and discover hold a row of suggested groups at the top while there are groups to join.
        int suggestions = suggest && page == 0 && !ChatApi.suggestions(c, null).isEmpty() ? 0 : -1;
        return obj("feeds", feeds, "total_pages", Store.pages(all.size(), PAGE), "group_suggestions_index", suggestions, "trending_key", trending);
    }

    private static double score(Call c, Store.Post p) {
        int shares = 0;
        for (Store.Post o : c.st.posts.values()) if (p.id.equals(o.sharedId)) shares++;
        double hours = (System.currentTimeMillis() - p.time) / 3_600_000.0;
        return (1 + p.likes.size() + 2 * p.comments.size() + 3 * shares + p.views / 10.0) / Math.pow(hours + 2, 1.5);
    }

    /** The post named by id, visible to the caller; else code 4 with data "2" (item gone). */
    static Store.Post post(Call c, String id) {
        Store.Post p = c.st.posts.get(id);
        if (p == null || p.removed || c.st.blocked(c.me, p.uid)) throw new ApiServer.Fail(4, "2");
        return p;
    }

    private static Store.Comment comment(Call c, String id) {
        Store.Comment cm = c.st.comments.get(id);
        if (cm == null) throw new ApiServer.Fail(4);
        post(c, cm.postId);
        return cm;
    }

    private static Store.Post own(Call c, Store.Post p) {
        if (!p.uid.equals(c.me.id)) throw new ApiServer.Fail(2);
        return p;
    }

    private static Store.Post create(Call c) {
        int type = c.i("media_type", -1);
        Map<String, Object> media = c.map("media_data");
        if (type < 1 || (media.isEmpty() && (type == 2 || type == 5 || type == 9 || type == 10 || type == 27))) throw new ApiServer.Fail(4);
        if ((c.b("is_premium") || type == 27) && !c.me.verified) throw new ApiServer.Fail(2);
        if (c.s("description") == null && media.isEmpty() && c.s("url") == null) throw new ApiServer.Fail(4);
        Store.Post p = c.st.newPost(c.me, type);
        p.desc = c.s("description", "");
        p.url = c.s("url");
        p.country = c.s("country", c.me.country);
        p.premium = c.b("is_premium") || type == 27;
        p.duration = c.i("video_duration", -1);
        if (!media.isEmpty()) {
            p.mediaId = String.valueOf(media.get("id"));
            p.w = ((Number) media.getOrDefault("width", 0L)).intValue();
            p.h = ((Number) media.getOrDefault("height", 0L)).intValue();
        }
        if (type == 9) c.me.picture = p.mediaId;
        tag(c, p, p.desc);
        return p;
    }

    private static Store.Post share(Call c) {
        Store.Post orig = post(c, c.req("feeditem_id"));
        while (orig.sharedId != null && c.st.posts.containsKey(orig.sharedId)) orig = c.st.posts.get(orig.sharedId);
        Integer type = SHARED.get(orig.type);
        if (type == null || orig.premium) throw new ApiServer.Fail(2);
        Store.Post p = c.st.newPost(c.me, type);
        p.sharedId = orig.id;
        p.desc = c.s("description", "");
        p.groupId = orig.groupId;
        if (c.s("feed_classification") != null) p.classification = c.s("feed_classification");
        note(c, orig.uid, 15, orig, null);
        tag(c, p, p.desc);
        return p;
    }

    /** Records hashtags and mentions of a post's text, notifying the people newly mentioned. */
    static void tag(Call c, Store.Post p, String text) {
        p.hashtags.clear();
        p.hashtags.addAll(Store.hashtags(text));
        for (String uid : c.st.mentions(text))
            if (!p.tags.contains(uid)) {
                p.tags.add(uid);
                note(c, uid, 12, p, null);
            }
    }

    private static Store.Note note(Call c, String to, int type, Store.Post p, Store.Comment cm) {
        Store.Note n = c.st.note(to, type, c.me);
        if (n == null) return null;
        n.postId = p == null ? null : p.id;
        n.commentId = cm == null ? null : cm.id;
        return n;
    }

    private static List<Object> likers(Call c, java.util.Collection<String> ids) {
        List<Store.User> l = new ArrayList<>();
        for (String id : ids) if (c.st.user(id) != null && !c.st.blocked(c.me, id)) l.add(0, c.st.user(id));
        return ProfileApi.items(c, Store.page(l, c.i("page_number", 0), Math.max(1, c.i("page_size", PAGE))));
    }

    /** Hashtags of visible posts since `since`, most used first. */
    private static Map<String, Integer> tagCounts(Call c, long since) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Post p : list(c, p -> p.time >= since)) for (String t : p.hashtags) counts.merge(t, 1, Integer::sum);
        Map<String, Integer> sorted = new LinkedHashMap<>();
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /** HashtagItem. */
    private static Map<String, Object> hashtag(Call c, String tag, int pos) {
        String poster = null;
        for (Store.Post p : list(c, p -> p.hashtags.contains(tag) && p.mediaId != null)) poster = poster == null ? p.mediaId : poster;
        return obj("pos", pos, "name", tag, "hashtag", "#" + tag, "feedtag", tag, "poster_image", poster,
                "ti", tagCounts(c, 0).getOrDefault(tag, 0), "show_text", true, "action_type", 0, "poster_type", 0, "campaign_type", 0);
    }
}
