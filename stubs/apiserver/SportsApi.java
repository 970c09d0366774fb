package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static apiserver.ApiServer.AUTH;
import static apiserver.ApiServer.MEMBER;
import static apiserver.Json.obj;

/**
 * Part of the API server stand-in: matches, scoreboards, ball-by-ball, standings and team stats
 * computed from the seeded balls; events; live streams; games and the leaderboard share.
 */
final class SportsApi {

    private SportsApi() {
    }

    /** One innings computed from its ball tokens: runs off the bat, W, wdN, nbN, lbN, bN. */
    static final class Innings {
        String team;
        int runs, wickets, legal, extras, maxWickets;
        boolean complete;
        final Map<String, int[]> bat = new LinkedHashMap<>();   // runs, balls, fours, sixes
        final Map<String, String> out = new LinkedHashMap<>();
        final Map<String, int[]> bowl = new LinkedHashMap<>();  // balls, runs, wickets, maidens
        final List<Map<String, Object>> balls = new ArrayList<>();
    }

    /** A seeded match with its innings played out. */
    static final class Match {
        Map<String, Object> seed;
        String key;
        final List<Innings> innings = new ArrayList<>();
        int status;
        String result, winner;
    }

    @SuppressWarnings("unchecked")
    static List<Match> matches(Store st) {
        int overs = ((Number) ((Map<?, ?>) st.seed.get("config")).get("overs_per_innings")).intValue();
        List<Match> out = new ArrayList<>();
        for (Map<String, Object> m : st.seedList("matches")) {
            Match x = new Match();
            x.seed = m;
            x.key = Store.str(m, "key");
            List<Map<String, Object>> inns = m.get("innings") == null ? new ArrayList<>() : (List<Map<String, Object>>) m.get("innings");
            for (Map<String, Object> in : inns)
                x.innings.add(play(st, in, overs, x.innings.isEmpty() ? -1 : x.innings.get(0).runs + 1));
            boolean done = x.innings.size() == 2 && x.innings.get(1).complete;
            x.status = x.innings.isEmpty() ? 0 : done ? 2 : 1;
            if (done) {
                Innings a = x.innings.get(0), b = x.innings.get(1);
                x.winner = b.runs > a.runs ? b.team : a.runs > b.runs ? a.team : null;
                String name = x.winner == null ? null : st.user(x.winner).nick;
                x.result = x.winner == null ? "Match tied" : b.runs > a.runs
                        ? name + " won by " + (b.maxWickets - b.wickets) + " wickets" : name + " won by " + (a.runs - b.runs) + " runs";
            }
            out.add(x);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Innings play(Store st, Map<String, Object> in, int maxOvers, int target) {
        Innings r = new Innings();
        r.team = Store.str(in, "team");
        List<String> order = (List<String>) in.get("order"), bowlers = (List<String>) in.get("bowlers"), overs = (List<String>) in.get("overs");
        r.maxWickets = order.size() - 1;
        String striker = pid(order.get(0)), other = pid(order.get(1));
        int next = 2;
        r.bat.put(striker, new int[4]);
        r.bat.put(other, new int[4]);
        play:
        for (int o = 0; o < overs.size(); o++) {
            String bowler = pid(bowlers.get(o % bowlers.size()));
            int[] b = r.bowl.computeIfAbsent(bowler, k -> new int[4]);
            int inOver = 0, conceded = 0;
            for (String t : overs.get(o).trim().split("\\s+")) {
                int batRuns = 0, extra = 0;
                boolean legal = true, wicket = t.equals("W"), wide = t.startsWith("wd");
                if (wide || t.startsWith("nb")) {
                    legal = false;
                    extra = 1;
                    int n = t.length() > 2 ? Integer.parseInt(t.substring(2)) : 0;
                    if (wide) extra += n;
                    else batRuns = n;
                } else if (t.startsWith("lb") || t.startsWith("b")) {
                    extra = Integer.parseInt(t.replaceAll("\\D", ""));
                } else if (!wicket) {
                    batRuns = Integer.parseInt(t);
                }
                r.runs += batRuns + extra;
                r.extras += extra;
                int charged = batRuns + (legal ? 0 : extra);
                conceded += charged;
                b[1] += charged;
                int[] s = r.bat.get(striker);
                s[0] += batRuns;
                if (!wide) s[1]++;
                if (batRuns == 4) s[2]++;
                if (batRuns == 6) s[3]++;
                if (legal) {
                    b[0]++;
                    r.legal++;
                    inOver++;
                }
                r.balls.add(obj("over", o + "." + inOver, "batsman", striker, "bowler", bowler, "runs", batRuns, "extras", extra,
                        "wicket", wicket, "total", r.runs + "/" + (r.wickets + (wicket ? 1 : 0))));
                if (wicket) {
                    b[2]++;
                    r.wickets++;
                    r.out.put(striker, "b " + st.user(bowler).nick);
                    if (next >= order.size()) {
                        r.complete = true;
                        break play;
                    }
                    striker = pid(order.get(next++));
                    r.bat.put(striker, new int[4]);
                }
                if ((batRuns + (wide ? extra - 1 : legal ? extra : 0)) % 2 == 1) {
                    String t2 = striker;
                    striker = other;
                    other = t2;
                }
                if (target > 0 && r.runs >= target) {
                    r.complete = true;
                    break play;
                }
            }
            if (inOver == 6) {
                if (conceded == 0) b[3]++;
                String t2 = striker;
                striker = other;
                other = t2;
            }
            if (o + 1 == maxOvers && inOver == 6) r.complete = true;
        }
        return r;
    }

    /** The user id of a seeded player (ids in seed.json are short keys). */
    static String pid(String key) {
        return java.util.UUID.nameUUIDFromBytes(("player:" + key).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }

    static String overs(int legal) {
        return legal / 6 + "." + legal % 6;
    }

    static Match match(Call c, String key) {
        for (Match m : matches(c.st)) if (m.key.equals(key)) return m;
        return null;
    }

    /** The live match, else the next one to play, else the last one played. */
    private static Match current(Call c) {
        List<Match> all = matches(c.st);
        for (int status : new int[]{1, 0})
            for (Match m : all) if (m.status == status) return m;
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    static Object currentMatch(Call c) {
        Match m = current(c);
        return m == null ? null : matchJson(c, m);
    }

    static List<Object> matchList(Call c) {
        List<Object> out = new ArrayList<>();
        for (Match m : matches(c.st)) if (m.status != 2) out.add(matchJson(c, m));
        return out;
    }

    /** Match with its two Team entries. */
    private static Map<String, Object> matchJson(Call c, Match m) {
        Innings now = m.status == 1 ? m.innings.get(m.innings.size() - 1) : null;
        return obj("key", m.key, "status", m.status, "is_break", m.status == 1 && now.complete && m.innings.size() == 1,
                "is_superover", false, "team_a", team(c, m, Store.str(m.seed, "team_a"), true), "team_b", team(c, m, Store.str(m.seed, "team_b"), false),
                "time", c.st.seedTime(m.seed), "label", m.seed.get("venue"), "title", m.seed.get("title"),
                "over", now == null ? null : overs(now.legal), "live_score_url", c.srv.baseUrl() + "/pages/scorecard?key=" + m.key);
    }

    private static Map<String, Object> team(Call c, Match m, String key, boolean home) {
        Store.User t = c.st.user(key);
        Innings in = null;
        for (Innings i : m.innings) if (i.team.equals(key)) in = i;
        return obj("key", key, "name", t.nick, "short_name", key, "result", m.result, "runs", in == null ? null : String.valueOf(in.runs),
                "wickets", in == null ? null : String.valueOf(in.wickets), "overs", in == null ? null : overs(in.legal),
                "crr", in == null || in.legal == 0 ? null : String.format(Locale.ROOT, "%.2f", in.runs * 6.0 / in.legal),
                "is_home_team", home, "is_winner", key.equals(m.winner), "is_batting", m.status == 1 && in == m.innings.get(m.innings.size() - 1),
                "display_order", !m.innings.isEmpty() && m.innings.get(0).team.equals(key));
    }

    /** Scoreboard: both innings with batting and bowling cards. */
    private static Map<String, Object> scoreboard(Call c, Match m) {
        List<Object> innings = new ArrayList<>();
        for (Innings in : m.innings) {
            List<Object> bat = new ArrayList<>(), bowl = new ArrayList<>();
            for (Map.Entry<String, int[]> e : in.bat.entrySet()) {
                int[] s = e.getValue();
                bat.add(obj("user_id", e.getKey(), "name", c.st.user(e.getKey()).nick, "runs", s[0], "balls", s[1], "fours", s[2], "sixes", s[3],
                        "strike_rate", s[1] == 0 ? 0 : Math.round(s[0] * 10000.0 / s[1]) / 100.0, "strike_reason", in.out.getOrDefault(e.getKey(), "not out")));
            }
            for (Map.Entry<String, int[]> e : in.bowl.entrySet()) {
                int[] b = e.getValue();
                bowl.add(obj("user_id", e.getKey(), "name", c.st.user(e.getKey()).nick, "overs", overs(b[0]), "maiden_overs", b[3], "runs", b[1],
                        "wickets", b[2], "economy", b[0] == 0 ? 0 : Math.round(b[1] * 600.0 / b[0]) / 100.0));
            }
            innings.add(obj("title", c.st.user(in.team).nick + " " + in.runs + "/" + in.wickets + " (" + overs(in.legal) + ")",
                    "batsmen", bat, "bowlers", bowl));
        }
        return obj("status", m.status, "innings", innings);
    }

    static void register(ApiServer s) {
        s.on("api/Matches/GetMatchScoreBoard", AUTH, c -> {
            Match m = c.s("key") == null ? current(c) : match(c, c.s("key"));
            if (m == null) throw new ApiServer.Fail(4);
            return scoreboard(c, m);
        });
        s.on("api/Matches/GetMatchBallByBall", AUTH, c -> {
            Match m = current(c);
            if (m == null) throw new ApiServer.Fail(4);
            List<Object> balls = new ArrayList<>();
            for (int i = 0; i < m.innings.size(); i++)
                for (Map<String, Object> b : m.innings.get(i).balls) {
                    Map<String, Object> x = new LinkedHashMap<>(b);
                    x.put("innings", i + 1);
                    x.put("batsman_name", c.st.user((String) b.get("batsman")).nick);
                    x.put("bowler_name", c.st.user((String) b.get("bowler")).nick);
                    balls.add(0, x);
                }
            return obj("key", m.key, "balls", balls);
        });
        s.on("api/Matches/GetSeasonSchedule", AUTH, c -> {
            List<Object> all = new ArrayList<>();
            for (Match m : matches(c.st)) all.add(matchJson(c, m));
            return obj("matches", all);
        });
        s.on("api/Matches/GetStandings", AUTH, c -> standings(c));
        s.on("api/Matches/GetTeamStats", AUTH, c -> {
            String team = c.me.team;
            if (c.st.user(team) == null)
                for (Store.User u : c.st.users.values()) if (team == null && "team".equals(u.kind)) team = u.id;
            return teamStats(c, team);
        });

        s.on("API/Events/GetEventsAroundMe", AUTH, c -> {
            double[] g = c.gps();
            List<Map<String, Object>> seeded = new ArrayList<>(c.st.seedList("events"));
            seeded.sort(Comparator.comparingDouble(e -> distance(e, g)));
            List<Object> events = new ArrayList<>();
            for (Map<String, Object> e : Store.page(seeded, c.i("page_number", 0), 20)) events.add(event(e));
            return obj("events", events);
        });
        s.on("API/Events/GetEvent", AUTH, c -> {
            Map<String, Object> e = seedEvent(c, c.req("event_id"));
            c.st.eventViewers.computeIfAbsent(Store.str(e, "id"), k -> new LinkedHashMap<>()).put(c.me.id, System.currentTimeMillis());
            return event(e);
        });
        s.on("API/Events/GetEventViewers", AUTH, c -> {
            Map<String, Object> e = seedEvent(c, c.req("event_id"));
            long before = c.time("timestamp", Long.MAX_VALUE);
            List<Store.User> l = new ArrayList<>();
            for (Map.Entry<String, Long> v : c.st.eventViewers.getOrDefault(Store.str(e, "id"), new LinkedHashMap<>()).entrySet())
                if (v.getValue() < before && c.st.user(v.getKey()) != null && !c.st.blocked(c.me, v.getKey())) l.add(0, c.st.user(v.getKey()));
            return obj("profiles", ProfileApi.items(c, l), "timestamp", Shapes.time(System.currentTimeMillis()));
        });
        s.on("API/Events/AddEventSuggestion", MEMBER, c -> {
            c.st.reports.add(obj("kind", "event-suggestion", "user", c.me.id, "name", c.req("name"), "link", c.s("link"),
                    "location", c.s("location"), "date", c.s("date")));
            return true;
        });

        s.on("api/Live/StartStream", MEMBER, c -> {
            if (c.b("is_paid") && !c.me.verified) throw new ApiServer.Fail(2);
            Store.Stream st = new Store.Stream();
            st.channel = c.st.id();
            st.host = c.me.id;
            st.desc = c.s("description", "");
            st.premium = c.b("is_premium");
            st.paid = c.b("is_paid");
            st.cohostEnabled = c.b("is_cohost_enabled");
            if (st.cohostEnabled) for (String id : c.list("cohost_id_list")) if (c.st.user(id) != null && !id.equals(c.me.id)) st.cohosts.add(id);
            st.anyCohost = st.cohostEnabled && c.list("cohost_id_list").isEmpty();
            st.agoraIds.put(c.me.id, c.l("user_agora_id", 0));
            Store.Post p = c.st.newPost(c.me, 24);
            p.desc = st.desc;
            p.channelId = st.channel;
            p.premium = st.premium;
            st.feedId = p.id;
            c.st.streams.put(st.channel, st);
            // 84 invites the co-hosts; 83 tells the host's followers the stream is live.
            for (String id : st.cohosts) {
                Store.Note n = c.st.note(id, 84, c.me);
                if (n != null) {
                    n.postId = p.id;
                    n.text = c.me.nick + " invited you to co-host a live stream";
                }
            }
            for (Store.User f : c.st.followers(c.me.id)) {
                Store.Note n = st.cohosts.contains(f.id) ? null : c.st.note(f.id, 83, c.me);
                if (n != null) {
                    n.postId = p.id;
                    n.text = c.me.nick + " is live";
                }
            }
            return Shapes.stream(c.st, st, c.me);
        });
        s.on("api/Live/ViewStream", AUTH, c -> {
            Store.Stream st = stream(c);
            if (!st.host.equals(c.me.id)) st.viewers.put(c.me.id, System.currentTimeMillis());
            return Shapes.stream(c.st, st, c.me);
        });
        s.on("api/Live/JoinStream", MEMBER, c -> {
            Store.Stream st = stream(c);
            if (st.state != 1 || !st.cohost(c.me.id)) throw new ApiServer.Fail(2);
            if (!st.cohosts.contains(c.me.id)) st.cohosts.add(c.me.id);
            st.agoraIds.put(c.me.id, c.l("user_stream_id", 0));
            return Shapes.stream(c.st, st, c.me);
        });
        s.on("api/Live/EndStream", MEMBER, c -> {
            Store.Stream st = stream(c);
            if (st.host.equals(c.me.id)) {
                st.state = 5;
                c.st.posts.get(st.feedId).streamState = 5;
            } else if (!st.cohosts.remove(c.me.id)) {
                throw new ApiServer.Fail(2);
            }
            return Shapes.stream(c.st, st, c.me);
        });
        s.on("api/Live/GetStreamViewers", AUTH, c -> {
            Store.Stream st = stream(c);
            if (!st.host.equals(c.me.id) && st.viewers.containsKey(c.me.id)) st.viewers.put(c.me.id, System.currentTimeMillis());
            int n = 0;
            for (long t : st.viewers.values()) if (System.currentTimeMillis() - t < 30_000L) n++;
            return n;
        });

        s.on("API/Games/GetGames", AUTH, c -> {
            List<Object> games = new ArrayList<>();
            for (Map<String, Object> g : c.st.seedList("games")) {
                Map<String, Object> game = new LinkedHashMap<>(g);
                game.remove("scores");
                games.add(game);
            }
            return obj("games", Store.page(games, c.i("page_number", 0), 20));
        });
        s.on("API/leaderboard/getsharemediaid", MEMBER, c -> {
            game(c);
            String media = c.st.id();
            c.st.files.put("leaderboard/" + media, (c.req("game_code") + "|" + c.s("leaderboardid")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return media;
        });
        s.on("API/leaderboard/share", MEMBER, c -> {
            Map<String, Object> g = game(c);
            if (!c.st.files.containsKey("leaderboard/" + c.req("media_id"))) throw new ApiServer.Fail(4);
            Store.Post p = c.st.newPost(c.me, 26);
            p.mediaId = c.s("media_id");
            p.desc = c.s("description", "");
            p.url = c.srv.baseUrl() + "/api/gamezop/leaderboard?game_code=" + g.get("code") + "&leaderboardid=" + c.s("leaderboardid");
            FeedApi.tag(c, p, p.desc);
            return p.id;
        });
    }

    private static Map<String, Object> game(Call c) {
        for (Map<String, Object> g : c.st.seedList("games")) if (c.req("game_code").equals(g.get("code"))) return g;
        throw new ApiServer.Fail(4);
    }

    private static Store.Stream stream(Call c) {
        Store.Stream st = c.st.streams.get(c.s("channel_id"));
        if (st == null) for (Store.Stream o : c.st.streams.values()) if (o.feedId.equals(c.s("feed_id"))) st = o;
        if (st == null || c.st.blocked(c.me, st.host)) throw new ApiServer.Fail(4);
        return st;
    }

    private static Map<String, Object> seedEvent(Call c, String id) {
        for (Map<String, Object> e : c.st.seedList("events")) if (id.equals(Store.str(e, "id"))) return e;
        throw new ApiServer.Fail(4);
    }

    /** Event: what the screens read of it, its id and name. */
    private static Map<String, Object> event(Map<String, Object> e) {
        return obj("id", e.get("id"), "name", e.get("name"));
    }

    /** The distance in km from the caller to a seeded event, or MAX_VALUE when either position is unknown. */
    private static double distance(Map<String, Object> e, double[] g) {
        double km = g == null ? -1 : Store.km(g[0], g[1], ((Number) e.get("latitude")).doubleValue(), ((Number) e.get("longitude")).doubleValue());
        return km < 0 ? Double.MAX_VALUE : km;
    }

    /** Standings: played, won, lost, points (2 a win, 1 a tie) and net run rate over ended matches. */
    private static Map<String, Object> standings(Call c) {
        int quota = ((Number) ((Map<?, ?>) c.st.seed.get("config")).get("overs_per_innings")).intValue() * 6;
        Map<String, double[]> t = new LinkedHashMap<>(); // played, won, lost, points, runsFor, ballsFor, runsAgainst, ballsAgainst
        for (Store.User u : c.st.users.values()) if ("team".equals(u.kind)) t.put(u.id, new double[8]);
        for (Match m : matches(c.st)) {
            if (m.status != 2) continue;
            for (int i = 0; i < 2; i++) {
                Innings mine = m.innings.get(i), theirs = m.innings.get(1 - i);
                double[] r = t.get(mine.team);
                r[0]++;
                if (mine.team.equals(m.winner)) r[1]++;
                else if (m.winner != null) r[2]++;
                r[3] += mine.team.equals(m.winner) ? 2 : m.winner == null ? 1 : 0;
                r[4] += mine.runs;
                r[5] += mine.wickets == mine.maxWickets ? quota : mine.legal;
                r[6] += theirs.runs;
                r[7] += theirs.wickets == theirs.maxWickets ? quota : theirs.legal;
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> e : t.entrySet()) {
            double[] r = e.getValue();
            double nrr = (r[5] == 0 ? 0 : r[4] * 6 / r[5]) - (r[7] == 0 ? 0 : r[6] * 6 / r[7]);
            rows.add(obj("team", obj("key", e.getKey(), "name", c.st.user(e.getKey()).nick, "short_name", e.getKey()),
                    "played", (int) r[0], "wins", (int) r[1], "loses", (int) r[2], "points", (int) r[3],
                    "net_run_rate", Math.round(nrr * 1000) / 1000.0));
        }
        rows.sort(Comparator.comparingInt((Map<String, Object> r) -> -(Integer) r.get("points"))
                .thenComparingDouble(r -> -(Double) r.get("net_run_rate")));
        return obj("name", ((Map<?, ?>) c.st.seed.get("config")).get("season"), "standings", rows);
    }

    /** TeamStats of one team over the matches held. */
    private static Map<String, Object> teamStats(Call c, String team) {
        int played = 0, won = 0, lost = 0, runs = 0, fours = 0, sixes = 0, balls = 0, conceded = 0, wickets = 0;
        Map<String, Object> high = null, low = null;
        int highRuns = -1, lowRuns = Integer.MAX_VALUE;
        Map<String, Integer> top = new LinkedHashMap<>();
        for (Match m : matches(c.st)) {
            for (Innings in : m.innings) {
                if (in.team.equals(team)) {
                    runs += in.runs;
                    for (Map.Entry<String, int[]> e : in.bat.entrySet()) {
                        fours += e.getValue()[2];
                        sixes += e.getValue()[3];
                        top.merge(e.getKey(), e.getValue()[0], Integer::sum);
                    }
                    Map<String, Object> inning = obj("match_name", m.seed.get("title"), "result", in.runs + "/" + in.wickets + " (" + overs(in.legal) + ")");
                    if (in.complete && in.runs > highRuns) { highRuns = in.runs; high = inning; }
                    if (in.complete && in.runs < lowRuns) { lowRuns = in.runs; low = inning; }
                } else if (m.seed.get("team_a").equals(team) || m.seed.get("team_b").equals(team)) {
                    for (int[] b : in.bowl.values()) { balls += b[0]; conceded += b[1]; wickets += b[2]; }
                }
            }
            if (m.status == 2 && (m.seed.get("team_a").equals(team) || m.seed.get("team_b").equals(team))) {
                played++;
                if (team.equals(m.winner)) won++;
                else if (m.winner != null) lost++;
            }
        }
        List<String> names = new ArrayList<>();
        top.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(3).forEach(e -> names.add(c.st.user(e.getKey()).nick));
        return obj("overall", obj("matches", played, "wons", won, "losts", lost, "highest_inning", high, "lowest_inning", low),
                "batting", obj("total", runs, "fours", fours, "sixes", sixes), "bowling", obj("total", balls / 6, "runs", conceded, "wickets", wickets),
                "top_players", names);
    }
}
