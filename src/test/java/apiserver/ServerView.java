package apiserver;

/** Test support: reads what the API stand-in now holds (its state is package-private), for the tests to check. */
public final class ServerView {

    private ServerView() {
    }

    /** The push registration id the account's device sent, or null. */
    public static String pushId(ApiServer server, String uid) {
        synchronized (server.mStore) {
            return server.mStore.users.get(uid).pushId;
        }
    }

    /** The account's last reported position {lat, lng} (NaN when none). */
    public static double[] position(ApiServer server, String uid) {
        synchronized (server.mStore) {
            Store.User u = server.mStore.users.get(uid);
            return new double[]{u.lat, u.lng};
        }
    }

    /** The account's profile picture id, or null. */
    public static String picture(ApiServer server, String uid) {
        synchronized (server.mStore) {
            return server.mStore.users.get(uid).picture;
        }
    }

    /** A stored file by its key (uid/rel/id), or null. */
    public static byte[] file(ApiServer server, String key) {
        synchronized (server.mStore) {
            return server.mStore.files.get(key);
        }
    }

    /** Whether the phone number or e-mail address has passed its code check. */
    public static boolean verified(ApiServer server, String phoneOrEmail) {
        synchronized (server.mStore) {
            return server.mStore.verifiedIds.contains(phoneOrEmail.trim().toLowerCase(java.util.Locale.ROOT));
        }
    }

    /** The analytics ids of the pushes answered with a ping-back. */
    public static java.util.List<String> pings(ApiServer server) {
        synchronized (server.mStore) {
            return new java.util.ArrayList<>(server.mStore.pings);
        }
    }

    /** How often an ad was reported shown. */
    public static int adImpressions(ApiServer server, String adId) {
        synchronized (server.mStore) {
            return server.mStore.adImpressions.getOrDefault(adId, 0);
        }
    }

    /** How often an ad was reported clicked. */
    public static int adClicks(ApiServer server, String adId) {
        synchronized (server.mStore) {
            return server.mStore.adClicks.getOrDefault(adId, 0);
        }
    }
}
