package apiserver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Part of the API server stand-in: the GET pages the app opens in web views (fixtures with the
 * match chat switch, scorecards, the games leaderboard, captcha images, the static pages of the
 * asset host: about, Q&A, advertising, terms, privacy, shop), the
 * pictures uploaded with a login and the radio's live HLS stream.
 */
final class Pages {

    private Pages() {
    }

    /** Returns {content type, bytes}, or null for an unknown path. */
    @SuppressWarnings("unchecked")
    static Object[] get(ApiServer srv, String path, Map<String, String> q) {
        Store st = srv.mStore;
        if (path.startsWith("files/")) {
            String key = path.substring(6).replaceAll("^(.*/[^/_.]+)[_.][^/]*$", "$1");
            byte[] b = st.files.get(key);
            return b == null ? null : new Object[]{"image/jpeg", b};
        }
        if (path.equals("radio/live.m3u8")) {
            // A live window of three ten-second segments that moves on with the clock.
            long seq = System.currentTimeMillis() / 10000;
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
            for (long i = seq; i < seq + 3; i++) m.append("#EXTINF:10.0,\n").append(i).append(".aac\n");
            return new Object[]{"application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8)};
        }
        if (path.matches("radio/\\d+\\.aac")) {
            // Ten seconds of silence: ADTS frames (AAC LC, 44.1 kHz, mono), each a 7-byte header and a silent frame.
            byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, (byte) 0xBF, (byte) 0xFC, 0x00, (byte) 0xC8, 0x00, (byte) 0x80, 0x23, (byte) 0x80};
            byte[] b = new byte[431 * frame.length];
            for (int i = 0; i < b.length; i++) b[i] = frame[i % frame.length];
            return new Object[]{"audio/aac", b};
        }
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width'></head><body>");
        if (path.matches("assets/static/\\w+\\.html")) {
            List<?> page = (List<?>) ((Map<?, ?>) st.seed.get("static_pages")).get(path.substring(14, path.length() - 5));
            if (page == null) return null;
            h.append("<h2>").append(esc(page.get(0))).append("</h2><p>").append(esc(page.get(1))).append("</p>");
            return new Object[]{"text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8)};
        }
        switch (path.toLowerCase()) {
            case "pages/fixtures": {
                String guid = q.get("guid");
                for (SportsApi.Match m : SportsApi.matches(st)) {
                    if (guid != null && !guid.equals(m.key)) continue;
                    h.append("<h3><a href='?guid=").append(m.key).append("&chat_active=true'>").append(esc(m.seed.get("title")))
                            .append("</a></h3><p>").append(esc(st.seedTime(m.seed))).append(" · ").append(esc(m.seed.get("venue"))).append("</p>");
                    card(st, m, h);
                }
                break;
            }
            case "pages/scorecard": {
                for (SportsApi.Match m : SportsApi.matches(st)) if (m.key.equals(q.get("key"))) card(st, m, h);
                break;
            }
            case "api/gamezop/leaderboard": {
                String filter = q.getOrDefault("game_filter", "").toLowerCase(), code = q.get("game_code");
                String uid = q.getOrDefault("public_user_id", "");
                for (Map<String, Object> g : st.seedList("games")) {
                    if (!String.valueOf(g.get("name")).toLowerCase().contains(filter)) continue;
                    h.append("<h3><a href='?public_user_id=").append(esc(uid)).append("&game_filter=").append(esc(filter)).append("&game_code=")
                            .append(esc(g.get("code"))).append("&leaderboardid=").append(esc(g.get("code"))).append("-all'>")
                            .append(esc(g.get("name"))).append("</a></h3>");
                    if (!g.get("code").equals(code)) continue;
                    h.append("<ol>");
                    ((List<Map<String, Object>>) g.get("scores")).stream()
                            .sorted((a, b) -> ((Number) b.get("score")).intValue() - ((Number) a.get("score")).intValue())
                            .forEach(s -> h.append("<li>").append(esc(s.get("name"))).append(" (").append(esc(s.get("country"))).append(") ")
                                    .append(s.get("score")).append("</li>"));
                    h.append("</ol>");
                }
                break;
            }
            case "pages/captcha": {
                String text = st.captchas.get(q.get("secret"));
                if (text == null) return null;
                String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='160' height='60'><rect width='160' height='60' fill='#eeeeee'/>"
                        + "<text x='20' y='40' font-size='30' font-family='monospace' fill='#333333'>" + text + "</text></svg>";
                return new Object[]{"image/svg+xml", svg.getBytes(StandardCharsets.UTF_8)};
            }
            default:
                return null;
        }
        return new Object[]{"text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8)};
    }

    /** A match's result line and innings cards, with player and team links the app opens (csa://player, csa://flag). */
    private static void card(Store st, SportsApi.Match m, StringBuilder h) {
        for (String side : new String[]{"team_a", "team_b"}) {
            String key = String.valueOf(m.seed.get(side));
            h.append("<a href='csa://flag?").append(key).append("'>").append(esc(st.user(key).nick)).append("</a> ");
        }
        if (m.result != null) h.append("<p><b>").append(esc(m.result)).append("</b></p>");
        for (SportsApi.Innings in : m.innings) {
            h.append("<h4>").append(esc(st.user(in.team).nick)).append(' ').append(in.runs).append('/').append(in.wickets)
                    .append(" (").append(SportsApi.overs(in.legal)).append(")</h4><table>");
            for (Map.Entry<String, int[]> e : in.bat.entrySet())
                h.append("<tr><td><a href='csa://player?").append(e.getKey()).append("'>").append(esc(st.user(e.getKey()).nick)).append("</a></td><td>")
                        .append(esc(in.out.getOrDefault(e.getKey(), "not out"))).append("</td><td>").append(e.getValue()[0]).append(" (")
                        .append(e.getValue()[1]).append(")</td></tr>");
            h.append("</table>");
        }
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
