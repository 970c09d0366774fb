package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Part of the API server stand-in: the object store that api/Upload/GetUploadMetadata points
 * uploads at, in place of Amazon S3, which cannot be had. It takes path-style PUTs
 * (/bucket/key) over HTTPS, as the AWS SDK sends them, from holders of the credentials the
 * metadata gave: the access key "local-" + user id with that user's live session token. The
 * stored object goes into the server's files (images also under their key without extension,
 * where the pages serve pictures from). The answer carries the MD5 of the content as ETag, which
 * the SDK checks. Its certificate is made once per run with the JDK's keytool.
 */
final class S3Api {

    private static KeyStore sKeys;

    private S3Api() {
    }

    /** Starts the HTTPS listener on a free port of 127.0.0.1. */
    static HttpsServer start(ApiServer srv) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys(), "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        https.createContext("/", ex -> serve(srv, ex));
        https.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "s3server");
            t.setDaemon(true);
            return t;
        }));
        https.start();
        return https;
    }

    /** The certificate the listener presents (for 127.0.0.1), for a client to trust. */
    static Certificate certificate() throws IOException {
        try {
            return keys().getCertificate("s3");
        } catch (java.security.KeyStoreException e) {
            throw new IOException(e);
        }
    }

    private static synchronized KeyStore keys() throws IOException {
        if (sKeys == null) {
            File dir = Files.createTempDirectory("s3-standin").toFile();
            File file = new File(dir, "s3.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            try {
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "s3", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                        .redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                if (p.waitFor() != 0) throw new IOException("keytool failed");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    ks.load(in, "changeit".toCharArray());
                }
                sKeys = ks;
            } catch (InterruptedException | java.security.GeneralSecurityException e) {
                throw new IOException(e);
            } finally {
                file.delete();
                dir.delete();
            }
        }
        return sKeys;
    }

    private static void serve(ApiServer srv, HttpExchange ex) throws IOException {
        try {
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            if (!"PUT".equals(ex.getRequestMethod()) || slash < 0) {
                send(ex, 405, "MethodNotAllowed");
                return;
            }
            String bucket = path.substring(1, slash), key = path.substring(slash + 1);
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String keyId = auth.replaceAll("(?s).*Credential=([^/]+)/.*", "$1");
            String session = ex.getRequestHeaders().getFirst("x-amz-security-token");
            byte[] content = "aws-chunked".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    || String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING-")
                    ? unchunk(raw) : raw;
            synchronized (srv.mStore) {
                Store st = srv.mStore;
                String uid = session == null ? null : st.tokens.get(session);
                if (uid == null || !keyId.equals("local-" + uid)) {
                    send(ex, 403, "InvalidAccessKeyId");
                    return;
                }
                if (!bucket.equals(((Map<?, ?>) st.seed.get("config")).get("upload_bucket"))) {
                    send(ex, 404, "NoSuchBucket");
                    return;
                }
                st.files.put(key, content);
                if (key.matches(".*\\.(jpe?g|png)$")) st.files.put(key.replaceAll("\\.[^./]*$", ""), content);
            }
            System.out.println("[s3] PUT " + bucket + "/" + key + " (" + content.length + " bytes)");
            ex.getResponseHeaders().set("ETag", "\"" + md5(content) + "\"");
            ex.sendResponseHeaders(200, -1);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "InternalError");
        } finally {
            ex.close();
        }
    }

    /** The payload of an aws-chunked body: hex-size;chunk-signature=...\r\n data \r\n ..., ending with a 0 chunk. */
    private static byte[] unchunk(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < raw.length) {
            int eol = i;
            while (eol + 1 < raw.length && !(raw[eol] == '\r' && raw[eol + 1] == '\n')) eol++;
            String head = new String(raw, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(raw, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String code) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
