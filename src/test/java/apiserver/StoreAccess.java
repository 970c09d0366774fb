package apiserver;

/**
 * What the service's staff would set on the API stand-in's accounts, for tests: a verified
 * account (the one the stand-in lets start paid streams), or a verification withdrawn; a file in
 * its object store, as the uploader's app leaves it there; a product on sale.
 */
public final class StoreAccess {

    private StoreAccess() {
    }

    public static void verify(ApiServer server, String uid, boolean verified) {
        synchronized (server.mStore) {
            server.mStore.user(uid).verified = verified;
        }
    }

    public static void addProduct(ApiServer server, java.util.Map<String, Object> product) {
        synchronized (server.mStore) {
            server.mStore.seedList("products").add(product);
        }
    }

    public static void putFile(ApiServer server, String key, byte[] content) {
        synchronized (server.mStore) {
            server.mStore.files.put(key, content);
        }
    }
}
