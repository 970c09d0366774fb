package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static apiserver.ApiServer.AUTH;
import static apiserver.ApiServer.MEMBER;
import static apiserver.ApiServer.PRE;
import static apiserver.Json.obj;

/**
 * Part of the API server stand-in: profiles and their edits, follow and block, people lists and
 * search, teams and players, and stories with their viewers.
 */
final class ProfileApi {

    private static final int PAGE = 20;

    private ProfileApi() {
    }

    static void register(ApiServer s) {
        s.on("API/profiles/GetFullDetails", AUTH, c -> {
            Store.User u = c.st.user(c.s("public_user_id"));
            if (u == null && c.s("external_key") != null)
                for (Store.User o : c.st.users.values())
                    if (c.s("external_key").equals(o.id) || c.s("external_key").equals(o.externalKey) || c.s("external_key").equals(o.team) && "team".equals(o.kind)) u = o;
            return viewProfile(c, u);
        });
        s.on("API/profiles/GetMiniProfile", AUTH, c -> viewProfile(c, c.st.user(c.req("public_user_id"))));
        s.on("API/profiles/UpdateProfile", MEMBER, c -> {
            Store.User u = c.me;
            u.nick = c.s("nick_name", u.nick);
            if (c.s("team_id") != null && c.st.user(c.s("team_id")) != null) u.team = c.s("team_id");
            if (c.s("email_text") != null && !c.s("email_text").equalsIgnoreCase(u.email)) {
                u.email = c.s("email_text").toLowerCase(Locale.ROOT);
                u.emailVerified = false;
            }
            u.country = c.s("country", u.country);
            u.state = c.s("state", u.state);
            u.city = c.s("city_id", u.city);
            if (c.s("birthdate") != null) u.birthdate = Shapes.date(c.s("birthdate"));
            u.about = c.s("about", u.about);
            u.first = c.s("first_name", u.first);
            u.last = c.s("last_name", u.last);
            u.height = c.i("height", u.height);
            u.gender = c.i("gender", u.gender);
            return null;
        });
        s.on("API/Profiles/UpdateProfileNickname", MEMBER, c -> c.me.nick = c.req("nick_name"));
        s.on("API/Profiles/DeleteProfileImage", MEMBER, c -> {
            c.st.files.remove(c.me.id + "/profile/" + c.me.picture);
            c.me.picture = null;
            return null;
        });
        s.on("API/Profiles/AddToFavorites", MEMBER, c -> {
            Store.User u = c.st.need(c.req("user_id_favorite"));
            if (u == c.me || c.st.blocked(c.me, u.id)) throw new ApiServer.Fail(2);
            if (c.me.following.add(u.id)) c.st.note(u.id, 4, c.me);
            return Shapes.profileExtended(c.st, u, c.me);
        });
        s.on("API/Profiles/RemoveFromFavorites", MEMBER, c -> c.me.following.remove(c.st.need(c.req("user_id_favorite")).id));
        s.on("API/Profiles/RemoveFromSuggestions", AUTH, c -> c.me.hiddenSuggestions.add(c.req("user_id_for_removal")));
        s.on("API/Profiles/RemoveSuggestedProfile", AUTH, c -> c.me.hiddenSuggestions.add(c.req("user_id")));
        s.on("API/profiles/BlockUser", MEMBER, c -> {
            Store.User u = c.st.need(c.req("public_user_id"));
            if (u == c.me) throw new ApiServer.Fail(2);
            c.me.blocked.add(u.id);
            c.me.following.remove(u.id);
            u.following.remove(c.me.id);
            return null;
        });
        s.on("API/Profiles/UnBlockUser", MEMBER, c -> c.me.blocked.remove(c.st.need(c.req("public_user_id")).id));
        s.on("API/Profiles/ToggleTraceStatus", AUTH, c -> c.me.settings.put("trace_status", c.i("status", 1)));
        s.on("API/profiles/GetFollowers", AUTH, c -> profilesPage(c, relation(c, 7, c.s("user_id")), c.i("page_number", 0)));
        s.on("API/profiles/GetFollowings", AUTH, c -> profilesPage(c, relation(c, 8, c.s("user_id")), c.i("page_number", 0)));
        s.on("API/profiles/GetBlockedProfiles", AUTH, c -> profilesPage(c, relation(c, 9, null), c.i("page_number", 0)));
        s.on("API/profiles/GetProfileList3", AUTH, c -> {
            int filter = c.i("filter", 0);
            String name = c.s("xdata_name");
            List<Store.User> l;
            if (filter >= 7 && filter <= 9) {
                l = relation(c, filter, c.s("xdata_public_user_id"));
            } else {
                int min = c.i("xdata_min_age", 0), max = c.i("xdata_max_age", 200);
                l = people(c, o -> o != c.me && ageIn(o, min, max)
                        && (c.s("country") == null || c.s("country").equalsIgnoreCase(o.country))
                        && (c.s("city_id") == null || c.s("city_id").equals(o.city)));
                if (filter == 3) l.sort(byDistance(c));
            }
            if (name != null) l.removeIf(o -> o.nick == null || !o.nick.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)));
            return profilesPage(c, l, c.i("page_number", 0), Math.max(1, c.i("page_size", PAGE)));
        });
        s.on("API/profiles/GetBestMatch", AUTH, c -> {
            int min = c.i("min_age", 0), max = c.i("max_age", 200);
            List<Store.User> l = people(c, o -> o != c.me && !c.me.following.contains(o.id) && ageIn(o, min, max)
                    && (c.s("country") == null || c.s("country").equalsIgnoreCase(o.country)));
            l.sort(Comparator.comparing((Store.User o) -> !java.util.Objects.equals(o.team, c.me.team)));
            return profilesPage(c, l, c.i("page_number", 0), Math.max(1, c.i("page_size", PAGE)));
        });
        s.on("API/profiles/GetProfilesAroundMe", AUTH, c -> {
            here(c);
            List<Store.User> l = people(c, o -> o != c.me && !Double.isNaN(o.lat));
            l.sort(byDistance(c));
            return profilesPage(c, l, c.i("page_number", 0));
        });
        s.on("API/profiles/GetSuggestedProfiles", AUTH, c -> {
            // Suggestions come most followed first: reason 1, "popular on the app".
            List<Object> out = new ArrayList<>();
            for (Store.User u : Store.page(suggestions(c), c.i("page_number", 0), PAGE)) {
                Map<String, Object> m = Shapes.profileItem(c.st, u, c.me);
                m.put("reason_type", 1);
                out.add(m);
            }
            return obj("profiles", out);
        });
        s.on("API/profiles/GetFirstTimeSuggestions", AUTH, c -> {
            // The screen puts the section labels in itself, from each profile's relevance type.
            List<Object> out = new ArrayList<>();
            if (c.i("page_number", 0) == 0)
                for (Store.User t : c.st.users.values()) if ("team".equals(t.kind)) out.add(Shapes.profileExtended(c.st, t, c.me));
            for (Store.User u : Store.page(suggestions(c), c.i("page_number", 0), PAGE)) out.add(Shapes.profileExtended(c.st, u, c.me));
            return obj("profiles", out);
        });
        s.on("API/Profiles/GetFacebookFriends", AUTH, c -> obj("profiles", items(c, people(c, o -> o != c.me && o.fbId != null))));
        s.on("API/Profiles/GetProfilesTagSuggestions", AUTH, c -> {
            String prefix = c.s("prefix", "").toLowerCase(Locale.ROOT);
            List<Store.User> l = people(c, o -> o != c.me && o.nick != null && o.nick.toLowerCase(Locale.ROOT).startsWith(prefix));
            l.sort(Comparator.comparing((Store.User o) -> !c.me.following.contains(o.id)));
            return obj("profiles", items(c, Store.page(l, c.i("page_number", 0), Math.max(1, c.i("page_size", PAGE)))));
        });
        s.on("API/Profiles/GetProfileViewers", AUTH, c -> {
            List<Store.User> l = new ArrayList<>();
            if (!Integer.valueOf(0).equals(c.me.settings.get("trace_status")))
                for (String id : c.me.viewers.keySet()) if (c.st.user(id) != null && !c.st.blocked(c.me, id)) l.add(0, c.st.user(id));
            return obj("profiles", items(c, l));
        });
        s.on("API/profiles/GetAlbumPictures", AUTH, c -> Shapes.album(c.st, c.st.need(c.req("user_id")), c.me, "profile".equals(c.s("album"))));
        s.on("api/Search/SearchProfiles", AUTH, c -> {
            String q = c.req("search_text").toLowerCase(Locale.ROOT);
            return items(c, Store.page(people(c, o -> o.nick != null && o.nick.toLowerCase(Locale.ROOT).contains(q)), c.i("page_number", 0), PAGE));
        });
        // The registration form lists the teams before the account exists.
        s.on("API/Team/GetTeams", PRE, c -> {
            List<Object> teams = new ArrayList<>();
            for (Store.User t : c.st.users.values()) if ("team".equals(t.kind)) teams.add(Shapes.profileExtended(c.st, t, c.me));
            return obj("itech_assets_url", c.srv.baseUrl() + "/assets/", "teams", teams);
        });
        s.on("API/Team/GetTeamMembers", AUTH, c -> {
            String team = c.req("team_id");
            List<Object> members = new ArrayList<>();
            for (Store.User p : c.st.users.values())
                if ("player".equals(p.kind) && team.equals(p.team)) members.add(Shapes.profileExtended(c.st, p, c.me));
            return obj("members", members);
        });
        s.on("API/Team/GetTeamFollow", MEMBER, c -> {
            String team = team(c);
            if (!c.me.following.remove(team)) c.me.following.add(team);
            return null;
        });
        s.on("API/Team/TeamFollowAll", MEMBER, c -> {
            String team = team(c);
            c.me.following.add(team);
            for (Store.User p : c.st.users.values()) if ("player".equals(p.kind) && team.equals(p.team)) c.me.following.add(p.id);
            return null;
        });
        s.on("API/Team/TeamUnFollowAll", MEMBER, c -> {
            String team = team(c);
            c.me.following.remove(team);
            for (Store.User p : c.st.users.values()) if ("player".equals(p.kind) && team.equals(p.team)) c.me.following.remove(p.id);
            return null;
        });

        // Stories: a day long unless saved to the profile.
        s.on("API/Stories/CreateStory", MEMBER, c -> {
            Store.Story st = new Store.Story();
            st.id = c.st.id();
            st.uid = c.me.id;
            st.fileId = c.req("file_id");
            st.type = c.i("type", 1);
            st.saved = c.b("save_to_profile");
            st.w = c.i("media_width", 0);
            st.h = c.i("media_height", 0);
            st.duration = Double.parseDouble(c.s("duration", "0"));
            c.st.stories.put(st.id, st);
            return true;
        });
        s.on("API/Stories/GetStories", AUTH, c -> {
            here(c);
            List<Object> out = new ArrayList<>();
            for (Store.Story st : live(c, null, false))
                if (st.uid.equals(c.me.id) || c.me.following.contains(st.uid)) out.add(Shapes.story(c.st, st, c.me));
            return obj("stories", out);
        });
        s.on("API/Stories/GetUserStories", AUTH, c -> {
            List<Object> out = new ArrayList<>();
            for (Store.Story st : live(c, c.st.need(c.req("user_id")).id, !c.b("only_recent"))) out.add(Shapes.story(c.st, st, c.me));
            return obj("stories", out);
        });
        s.on("API/Stories/GetStory", AUTH, c -> obj("story", Shapes.story(c.st, story(c, false), c.me)));
        s.on("API/Stories/GetStoryViewers", AUTH, c -> {
            Store.Story st = story(c, true);
            List<Store.User> l = new ArrayList<>();
            for (String id : st.viewers.keySet()) l.add(0, c.st.user(id));
            l.removeIf(java.util.Objects::isNull);
            return obj("timestamp", Shapes.time(System.currentTimeMillis()), "profiles", items(c, Store.page(l, c.i("page_number", 0), PAGE)));
        });
        s.on("API/Stories/DeleteStory", MEMBER, c -> c.st.stories.remove(story(c, true).id) != null);
        s.on("API/Stories/SaveStory", MEMBER, c -> story(c, true).saved = true);
        s.on("API/Stories/ViewStory", AUTH, c -> {
            Store.Story st = story(c, false);
            if (!st.uid.equals(c.me.id)) st.viewers.putIfAbsent(c.me.id, System.currentTimeMillis());
            return true;
        });
        s.on("API/Stories/LikeStory", MEMBER, c -> {
            Store.Story st = story(c, false);
            int n = c.i("likes_amount", 1);
            if (n < 1 || st.uid.equals(c.me.id)) throw new ApiServer.Fail(4);
            st.likes.merge(c.me.id, n, Integer::sum);
            Store.Note note = c.st.note(st.uid, 38, c.me);
            if (note != null) note.storyId = st.id;
            return true;
        });
    }

    /** A profile for viewing: refused (code 2) across a block; records the view for the owner. */
    private static Object viewProfile(Call c, Store.User u) {
        if (u == null) throw new ApiServer.Fail(4);
        if (c.st.blocked(c.me, u.id) && !c.me.blocked.contains(u.id)) throw new ApiServer.Fail(2);
        if (u != c.me && !c.me.guest && "user".equals(u.kind) && !Integer.valueOf(0).equals(c.me.settings.get("trace_status"))) {
            boolean first = !u.viewers.containsKey(c.me.id);
            u.viewers.remove(c.me.id);
            u.viewers.put(c.me.id, System.currentTimeMillis());
            if (first) c.st.note(u.id, 3, c.me);
        }
        return Shapes.profileExtended(c.st, u, c.me);
    }

    /** The people of a relation list: 7 followers, 8 followings (of uid, else the caller), 9 blocked by the caller. */
    private static List<Store.User> relation(Call c, int filter, String uid) {
        Store.User u = c.st.need(uid == null ? c.me.id : uid);
        if (filter == 7) return c.st.followers(u.id);
        List<Store.User> l = new ArrayList<>();
        for (String id : filter == 8 ? u.following : c.me.blocked) if (c.st.user(id) != null) l.add(c.st.user(id));
        return l;
    }

    private static String team(Call c) {
        Store.User t = c.st.need(c.req("team_id"));
        if (!"team".equals(t.kind)) throw new ApiServer.Fail(4);
        return t.id;
    }

    private static void here(Call c) {
        double[] g = c.gps();
        if (g != null) {
            c.me.lat = g[0];
            c.me.lng = g[1];
        }
    }

    /** People (members and guests excluded from lists: members only), without blocked ones. */
    private static List<Store.User> people(Call c, Predicate<Store.User> t) {
        List<Store.User> out = new ArrayList<>();
        for (Store.User u : c.st.users.values())
            if ("user".equals(u.kind) && !u.guest && !u.frozen && !c.st.blocked(c.me, u.id) && t.test(u)) out.add(u);
        if (c.me != null) out.removeIf(u -> c.me.blocked.contains(u.id));
        return out;
    }

    static List<Store.User> suggestions(Call c) {
        List<Store.User> l = people(c, o -> o != c.me && !c.me.following.contains(o.id) && !c.me.hiddenSuggestions.contains(o.id));
        l.sort(Comparator.comparing((Store.User o) -> -c.st.followers(o.id).size()));
        return l;
    }

    private static boolean ageIn(Store.User u, int min, int max) {
        int age = Store.age(u.birthdate);
        return age < 0 || age >= min && age <= max;
    }

    private static Comparator<Store.User> byDistance(Call c) {
        return Comparator.comparingDouble(o -> {
            double d = Store.km(c.me.lat, c.me.lng, o.lat, o.lng);
            return d < 0 ? Double.MAX_VALUE : d;
        });
    }

    static List<Object> items(Call c, List<Store.User> users) {
        List<Object> out = new ArrayList<>();
        for (Store.User u : users) out.add(Shapes.profileItem(c.st, u, c.me));
        return out;
    }

    static Map<String, Object> profilesPage(Call c, List<Store.User> all, int page) {
        return profilesPage(c, all, page, PAGE);
    }

    static Map<String, Object> profilesPage(Call c, List<Store.User> all, int page, int size) {
        all.removeIf(u -> c.st.blocked(c.me, u.id) && !c.me.blocked.contains(u.id));
        return obj("total_pages", Store.pages(all.size(), size), "total_results", all.size(), "profiles", items(c, Store.page(all, page, size)));
    }

    /** Stories of one user (or all when uid is null) still showing: under a day old, or saved. */
    static List<Store.Story> live(Call c, String uid, boolean includeSaved) {
        List<Store.Story> out = new ArrayList<>();
        long dayAgo = System.currentTimeMillis() - 86_400_000L;
        for (Store.Story st : c.st.stories.values())
            if ((uid == null || st.uid.equals(uid)) && (st.time > dayAgo || includeSaved && st.saved) && !c.st.blocked(c.me, st.uid)) out.add(st);
        return out;
    }

    /** The story named by story_id; `own` requires the caller to be its owner (else code 2). */
    private static Store.Story story(Call c, boolean own) {
        Store.Story st = c.st.stories.get(c.req("story_id"));
        if (st == null || c.st.blocked(c.me, st.uid)) throw new ApiServer.Fail(4);
        if (own && !st.uid.equals(c.me.id)) throw new ApiServer.Fail(2);
        return st;
    }
}
