package apiserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the API server stand-in: the in-memory state (accounts, sessions, content, groups,
 * streams, notifications) and the seed data read from seed.json. Callers hold its monitor.
 */
final class Store {

    /** An account: a person (guest or member), or a team or player profile from the seed. */
    static final class User {
        String id, kind = "user", nick, first, last, email, phone, fbId, googleId, fbToken, about, country, state, city,
                team, birthdate, picture, position, color, deviceId, pushId, password, externalKey;
        boolean guest, emailVerified, verified, influencer, frozen;
        int gender, jersey, height, loginCount;
        long registered = System.currentTimeMillis(), lastSeen;
        double lat = Double.NaN, lng = Double.NaN;
        final Map<String, Object> settings = new LinkedHashMap<>();
        final Map<String, Object> privacy = new LinkedHashMap<>();
        final Set<String> following = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(),
                hiddenSuggestions = new HashSet<>(), acceptedChats = new HashSet<>(), mutedGroups = new HashSet<>();
        final Map<String, Long> viewers = new LinkedHashMap<>(), deletedChats = new HashMap<>(), readChats = new HashMap<>();
        final Map<String, Boolean> hearts = new HashMap<>();
        long notesReadUntil;
    }

    /** A feed item: a post, a share, a quiz, a group invitation or a live stream. */
    static final class Post {
        String id, uid, desc = "", url, mediaId, country, classification = "feed", sharedId, groupId, teamId, channelId;
        int type, w, h, duration = -1, streamState, views;
        boolean premium, removed;
        long time = System.currentTimeMillis(), edited;
        double lat = Double.NaN, lng = Double.NaN;
        final Set<String> likes = new LinkedHashSet<>();
        final List<String> comments = new ArrayList<>(), tags = new ArrayList<>(), hashtags = new ArrayList<>();
        Quiz quiz;
    }

    static final class Quiz {
        String id, question;
        List<String> answers = new ArrayList<>();
        final Map<String, Integer> votes = new LinkedHashMap<>();
        long expires;
    }

    static final class Comment {
        String id, postId, uid, text = "", parentId, mediaId;
        int type, w, h;
        long time = System.currentTimeMillis();
        final Set<String> likes = new LinkedHashSet<>();
        final List<String> replies = new ArrayList<>(), tags = new ArrayList<>();
    }

    static final class Story {
        String id, uid, fileId;
        int type, w, h;
        double duration;
        boolean saved;
        long time = System.currentTimeMillis();
        final Map<String, Long> viewers = new LinkedHashMap<>();
        final Map<String, Integer> likes = new LinkedHashMap<>();
    }

    static final class Group {
        String id, name, desc = "", admin, mediaId, eventId;
        boolean priv, closed;
        long created = System.currentTimeMillis();
        final Set<String> members = new LinkedHashSet<>(), invited = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
        final List<String> medias = new ArrayList<>();
    }

    static final class Stream {
        String channel, feedId, host, desc = "";
        // anyCohost: co-hosts on with nobody named, so any member may join as one.
        boolean premium, paid, cohostEnabled, anyCohost;
        int state = 1;
        final List<String> cohosts = new ArrayList<>();
        final Map<String, Long> viewers = new LinkedHashMap<>(), agoraIds = new HashMap<>();

        boolean cohost(String uid) {
            return cohosts.contains(uid) || anyCohost && !uid.equals(host);
        }
    }

    /** A chat message: from the chat server's traffic, or sent through the REST API. */
    static final class Msg {
        String id, from, to, body, xml;
        long time;

        static Msg of(ChatServer.Message m) {
            Msg x = new Msg();
            x.id = m.id;
            x.from = m.fromUid;
            x.to = m.toUid;
            x.body = m.body;
            x.xml = m.xml;
            x.time = m.timeMillis;
            return x;
        }
    }

    /** A notification raised by an action, for one recipient. */
    static final class Note {
        String id, to, from, postId, commentId, storyId, groupId, text;
        int type;
        long time = System.currentTimeMillis();
    }

    final ApiServer srv;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Set<String> verifiedIds = new HashSet<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new HashMap<>();
    final Map<String, Story> stories = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Stream> streams = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final List<Msg> restMessages = new ArrayList<>();
    final Map<String, String> captchas = new HashMap<>();
    final Map<String, Map<String, Long>> eventViewers = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Integer> adImpressions = new HashMap<>(), adClicks = new HashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>(), purchaseEvents = new ArrayList<>();
    /** The analytics ids of the pushes the devices answered (PingBack). */
    final List<String> pings = new ArrayList<>();
    final Map<String, Object> seed;
    /** Seeded times ("starts_in_hours") count from the server's start. */
    final long started = System.currentTimeMillis();
    private final SecureRandom mRandom = new SecureRandom();
    private int mSeq = 1000;

    @SuppressWarnings("unchecked")
    Store(ApiServer srv) {
        this.srv = srv;
        seed = (Map<String, Object>) Json.parse(readSeed());
        for (Map<String, Object> t : seedList("teams")) {
            User u = add(new User(), str(t, "key"));
            u.kind = "team";
            u.team = u.id;
            u.nick = str(t, "name");
            u.color = str(t, "color");
            u.externalKey = u.id;
            u.verified = true;
        }
        for (Map<String, Object> p : seedList("players")) {
            User u = add(new User(), UUID.nameUUIDFromBytes(("player:" + str(p, "id")).getBytes(StandardCharsets.UTF_8)).toString());
            u.kind = "player";
            u.nick = str(p, "name");
            u.team = str(p, "team");
            u.position = str(p, "position");
            u.jersey = ((Number) p.get("jersey")).intValue();
            u.externalKey = str(p, "id");
        }
        for (Map<String, Object> q : seedList("quizzes")) {
            Post post = newPost(users.get(str(q, "team")), 19);
            post.desc = str(q, "question");
            post.quiz = new Quiz();
            post.quiz.id = id();
            post.quiz.question = post.desc;
            post.quiz.answers.addAll((List<String>) q.get("answers"));
            post.quiz.expires = post.time + ((Number) q.get("open_days")).longValue() * 86_400_000L;
            post.hashtags.addAll(hashtags(post.desc));
        }
        for (Map<String, Object> e : seedList("events")) {
            Group g = new Group();
            g.id = "event-" + str(e, "id");
            g.name = str(e, "name");
            g.eventId = str(e, "id");
            groups.put(g.id, g);
        }
    }

    private static String readSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String file = System.getProperty("apiserver.seed", "stubs/apiserver/seed.json");
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not found (set -Dapiserver.seed=<file>)", e);
        }
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> seedList(String key) {
        Object v = seed.get(key);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }

    /** The time of a seeded match or event, from its "starts_in_hours". */
    String seedTime(Map<String, Object> m) {
        return Shapes.time(started + (long) (((Number) m.get("starts_in_hours")).doubleValue() * 3_600_000L));
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : v.toString();
    }

    String id() {
        return String.valueOf(++mSeq);
    }

    /** A random numeric code of the given length (SMS, e-mail). */
    String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(mRandom.nextInt(10));
        return sb.toString();
    }

    String token() {
        return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(mRandom.nextLong());
    }

    User add(User u, String id) {
        u.id = id;
        users.put(id, u);
        return u;
    }

    /** A new account for a person (user ids are UUIDs: chat screens parse them as such). */
    User newUser(boolean guest) {
        User u = add(new User(), UUID.randomUUID().toString());
        u.guest = guest;
        for (String k : new String[]{"notify_messages", "groups", "notify_messages_requests", "notify_system", "events", "birthday"})
            u.settings.put(k, 1);
        for (String k : new String[]{"notify_comments", "notify_followers", "notify_loves", "notify_tag_user", "notify_share"})
            u.settings.put(k, 3);
        u.settings.put("enable_sound", true);
        u.settings.put("auto_play", 0);
        u.settings.put("trace_status", 1);
        // Privacy levels: 2 everyone, 1 the people the user follows, 0 no one.
        for (String k : new String[]{"first_name_prefs", "last_name_prefs", "gender_prefs", "dob_prefs", "joined_prefs"})
            u.privacy.put(k, 2);
        return u;
    }

    Post newPost(User author, int type) {
        Post p = new Post();
        p.id = id();
        p.uid = author.id;
        p.type = type;
        p.teamId = author.team;
        p.country = author.country;
        p.lat = author.lat;
        p.lng = author.lng;
        posts.put(p.id, p);
        return p;
    }

    /** Deletes an account with its sessions, content, likes, tags and memberships. */
    void remove(User u) {
        String id = u.id;
        tokens.values().removeIf(id::equals);
        users.remove(id);
        for (User o : users.values()) o.following.remove(id);
        for (Post p : posts.values()) {
            if (p.uid.equals(id)) p.removed = true;
            p.likes.remove(id);
            p.tags.remove(id);
            p.comments.removeIf(cid -> comments.get(cid).uid.equals(id));
        }
        for (Comment cm : comments.values()) {
            cm.likes.remove(id);
            cm.tags.remove(id);
            cm.replies.removeIf(r -> comments.get(r).uid.equals(id));
        }
        comments.values().removeIf(cm -> cm.uid.equals(id));
        stories.values().removeIf(st -> st.uid.equals(id));
        for (Story st : stories.values()) st.viewers.remove(id);
        for (Group g : groups.values()) {
            g.members.remove(id);
            g.invited.remove(id);
            g.requests.remove(id);
        }
    }

    /** Checks the session for a route; returns the caller (null when the route needs no token). */
    User authenticate(Call c, int flags) {
        if (flags == ApiServer.OPEN) return null;
        String token = c.s("token");
        if (token == null && flags == ApiServer.PRE) return null;
        String uid = token == null ? null : tokens.get(token);
        User u = uid == null ? null : users.get(uid);
        if (u == null || !uid.equals(c.s("userid"))) throw new ApiServer.Fail(1);
        u.lastSeen = System.currentTimeMillis();
        if (flags == ApiServer.MEMBER && u.guest) throw new ApiServer.Fail(9);
        return u;
    }

    /** The name of a seeded city by its id; any other value is taken as a name already. */
    String cityName(String id) {
        for (Map<String, Object> c : seedList("cities")) if (c.get("id").equals(id)) return str(c, "name");
        return id;
    }

    User user(String id) {
        return id == null ? null : users.get(id);
    }

    /** The user with this id, or fail with code 4. */
    User need(String id) {
        User u = user(id);
        if (u == null) throw new ApiServer.Fail(4);
        return u;
    }

    boolean blocked(User a, String b) {
        User o = user(b);
        return a != null && (a.blocked.contains(b) || (o != null && o.blocked.contains(a.id)));
    }

    List<User> followers(String id) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (u.following.contains(id)) out.add(u);
        return out;
    }

    /** Raises a notification for `to`, unless it is the actor, blocked, or a seed profile. */
    Note note(String to, int type, User from) {
        User r = user(to);
        if (r == null || !"user".equals(r.kind) || r.guest || (from != null && (from.id.equals(to) || blocked(from, to)))) return null;
        Note n = new Note();
        n.id = id();
        n.to = to;
        n.type = type;
        n.from = from == null ? null : from.id;
        notes.add(n);
        return n;
    }

    /** Mentions in text: \u2037 x \u2063 uid \u2063 nickname \u2034 (DataManager.convertToReadable). */
    List<String> mentions(String text) {
        List<String> out = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\u2037(.*?)\u2034").matcher(text == null ? "" : text);
        while (m.find()) {
            String[] parts = m.group(1).split("\u2063");
            if (parts.length > 1 && users.containsKey(parts[1].trim())) out.add(parts[1].trim());
        }
        return out;
    }

    static List<String> hashtags(String text) {
        List<String> out = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("#([\\p{L}\\p{N}_]+)").matcher(text == null ? "" : text);
        while (m.find()) if (!out.contains(m.group(1).toLowerCase())) out.add(m.group(1).toLowerCase());
        return out;
    }

    /** Age in whole years from a birthdate text, or -1. */
    static int age(String birthdate) {
        long t = Shapes.parseTime(birthdate, -1);
        if (t < 0) return -1;
        return java.time.Period.between(java.time.Instant.ofEpochMilli(t).atZone(java.time.ZoneOffset.UTC).toLocalDate(),
                java.time.LocalDate.now(java.time.ZoneOffset.UTC)).getYears();
    }

    /** Great-circle distance in km, or -1 when either position is unknown. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        if (Double.isNaN(lat1) || Double.isNaN(lat2)) return -1;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** One page of a list: page numbers start at 0. */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, page) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static int pages(int count, int size) {
        return (count + size - 1) / size;
    }
}
