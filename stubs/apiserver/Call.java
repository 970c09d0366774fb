package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Part of the API server stand-in: one REST call, its body fields read the lenient way the app
 * sends them (numbers as strings and back, org.json dropping null keys), and the caller's user.
 */
final class Call {

    final ApiServer srv;
    final Store st;
    final Map<String, Object> body;
    /** The session's user after the token check (null on OPEN paths). */
    Store.User me;
    private ChatServer mChat;
    private boolean mChatAsked;

    Call(ApiServer srv, Map<String, Object> body) {
        this.srv = srv;
        this.st = srv.mStore;
        this.body = body;
    }

    /** A field as text; null when absent, JSON null, empty or the text "null". */
    String s(String key) {
        Object v = body.get(key);
        if (v == null) return null;
        String t = v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : v.toString();
        t = t.trim();
        return t.isEmpty() || t.equalsIgnoreCase("null") ? null : t;
    }

    /** A field as text, or def when it is missing. */
    String s(String key, String def) {
        String v = s(key);
        return v == null ? def : v;
    }

    /** A required field: fails the call with code 4 when it is missing. */
    String req(String key) {
        String v = s(key);
        if (v == null) throw new ApiServer.Fail(4);
        return v;
    }

    int i(String key, int def) {
        return (int) l(key, def);
    }

    long l(String key, long def) {
        String v = s(key);
        if (v == null) return def;
        if (v.equalsIgnoreCase("true")) return 1;
        if (v.equalsIgnoreCase("false")) return 0;
        try {
            return (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean b(String key) {
        String v = s(key);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    /** A time field (ISO text or epoch millis) as epoch millis, or def. */
    long time(String key, long def) {
        String v = s(key);
        return v == null ? def : Shapes.parseTime(v, def);
    }

    /** The caller's position from gps_location, or the flat latitude/longitude fields; null if none. */
    double[] gps() {
        Object g = body.get("gps_location");
        Map<?, ?> m = g instanceof Map ? (Map<?, ?>) g : body;
        Double lat = num(m.get("latitude")), lng = num(m.get("longitude"));
        if (lat == null) lat = num(body.get("location_lat"));
        if (lng == null) lng = num(body.get("location_long"));
        return lat == null || lng == null ? null : new double[]{lat, lng};
    }

    private static Double num(Object o) {
        try {
            return o == null || o.toString().isEmpty() ? null : Double.valueOf(o.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A list field of ids (a JSON array; anything else is no list). */
    List<String> list(String key) {
        Object v = body.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) if (o != null) out.add(o.toString());
        }
        return out;
    }

    /** A nested object field, or an empty map. */
    @SuppressWarnings("unchecked")
    Map<String, Object> map(String key) {
        Object v = body.get(key);
        return v instanceof Map ? (Map<String, Object>) v : Collections.emptyMap();
    }

    /** An uploaded file part of a multipart call, or null. */
    byte[] file(String name) {
        return ((Map<?, ?>) body.get("files")).get(name) instanceof byte[] b ? b : null;
    }

    /** The chat server when it answers (asked once per call), else null. */
    ChatServer chat() {
        if (!mChatAsked) {
            mChatAsked = true;
            ChatServer chat = ChatServer.get();
            mChat = chat.available() ? chat : null;
        }
        return mChat;
    }

    /** The caller, refusing guests with code 9 (for OPEN/PRE paths that need a member). */
    Store.User member() {
        if (me == null) throw new ApiServer.Fail(1);
        if (me.guest) throw new ApiServer.Fail(9);
        return me;
    }
}
