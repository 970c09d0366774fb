/*
 * Part of the API server stand-in (package apiserver): its bridge to the project's chat server,
 * Debian's ejabberd as stubs/chat-server/start.sh runs it. Accounts go through ejabberd's admin
 * HTTP API; message history is read from ejabberd's message archive (MAM) in its sqlite file,
 * through the sqlite JDBC driver (org.xerial:sqlite-jdbc, found by name at run time).
 */
package apiserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The chat server as the API server stand-in sees it: where the app is to connect (host, port,
 * service name, resource, which the handshake hands out), accounts for the app's users (user name
 * = uid, password = session token), and the archived messages of 1:1 chats and group rooms.
 * Messages without a body (read markers, chat states, attachment-only messages) are not archived
 * by the server, so they are not in the history.
 */
public final class ChatServer {

    private final String mHost;
    private final int mPort;
    private final String mServiceName;
    private final String mResource;
    private final String mAdminUrl;
    private final String mArchivePath;

    private ChatServer(String host, int port, String serviceName, String resource, String adminUrl, String archivePath) {
        mHost = host;
        mPort = port;
        mServiceName = serviceName;
        mResource = resource;
        mAdminUrl = adminUrl;
        mArchivePath = archivePath;
    }

    /**
     * The chat server named by the system properties chat.host, chat.port, chat.service,
     * chat.resource, chat.admin (the admin API's base URL) and chat.archive (the sqlite file),
     * which default to what start.sh sets up.
     */
    public static ChatServer get() {
        return new ChatServer(System.getProperty("chat.host", "127.0.0.1"),
                Integer.getInteger("chat.port", 5222),
                System.getProperty("chat.service", "chat.local"),
                System.getProperty("chat.resource", "csa"),
                System.getProperty("chat.admin", "http://127.0.0.1:5280/api"),
                System.getProperty("chat.archive", "target/chat-server/archive.db"));
    }

    public String host() {
        return mHost;
    }

    public int port() {
        return mPort;
    }

    public String serviceName() {
        return mServiceName;
    }

    public String resource() {
        return mResource;
    }

    /**
     * True when the server's admin API answers.
     */
    public boolean available() {
        try {
            return post("status", "{}") == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the account uid@service with the password, or sets the password of the existing
     * one, so that the app can log in with it.
     *
     * @throws IllegalStateException when the server refuses or cannot be reached
     */
    public void register(String uid, String password) {
        try {
            int status = post("register", "{\"user\":" + quote(uid) + ",\"host\":" + quote(mServiceName)
                    + ",\"password\":" + quote(password) + "}");
            if (status == 409) {
                // 409: the account exists
                status = post("change_password", "{\"user\":" + quote(uid) + ",\"host\":" + quote(mServiceName)
                        + ",\"newpass\":" + quote(password) + "}");
            }
            if (status != 200) {
                throw new IllegalStateException("chat server refused the account " + uid + ": HTTP " + status);
            }
        } catch (IOException e) {
            throw new IllegalStateException("chat server not reached at " + mAdminUrl, e);
        }
    }

    /**
     * The 1:1 messages between uid and peerUid, both ways, newest first: at most max of them,
     * sent before beforeMillis (0 = now).
     */
    public List<Message> conversation(String uid, String peerUid, long beforeMillis, int max) {
        return query("SELECT timestamp, xml, txt, id, nick FROM archive WHERE username = ? AND bare_peer = ? AND kind = 'chat'"
                + " AND timestamp < ? ORDER BY timestamp DESC LIMIT ?", false, uid, peerUid + "@" + mServiceName, before(beforeMillis), max);
    }

    /**
     * The messages of the room groupId@conference.service, newest first: at most max of them,
     * sent before beforeMillis (0 = now).
     */
    public List<Message> room(String groupId, long beforeMillis, int max) {
        return query("SELECT timestamp, xml, txt, id, nick FROM archive WHERE username = ? AND kind = 'groupchat'"
                + " AND timestamp < ? ORDER BY timestamp DESC LIMIT ?", true, groupId + "@conference." + mServiceName, before(beforeMillis), max);
    }

    /**
     * For each peer that uid has exchanged 1:1 messages with, the last message, newest first.
     */
    public List<Message> lastMessages(String uid) {
        return query("SELECT timestamp, xml, txt, id, nick FROM archive a WHERE username = ? AND kind = 'chat' AND timestamp ="
                + " (SELECT MAX(timestamp) FROM archive b WHERE b.username = a.username AND b.bare_peer = a.bare_peer"
                + " AND b.kind = 'chat') ORDER BY timestamp DESC", false, uid);
    }

    /**
     * One archived message: the stanza id the sender gave it, sender and receiver uids (for a room
     * message the receiver is the group id), the body, the whole stanza as XML and the time the
     * server archived it.
     */
    public static final class Message {
        public final String id;
        public final String fromUid;
        public final String toUid;
        public final String body;
        public final String xml;
        public final long timeMillis;

        public Message(String id, String fromUid, String toUid, String body, String xml, long timeMillis) {
            this.id = id;
            this.fromUid = fromUid;
            this.toUid = toUid;
            this.body = body;
            this.xml = xml;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * POSTs the JSON body to the admin API command and gives the HTTP status.
     */
    private int post(String command, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mAdminUrl + "/" + command).openConnection();
        try {
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }

    /** The archive's timestamps are in microseconds. */
    private static long before(long beforeMillis) {
        return beforeMillis > 0 ? beforeMillis * 1000 : Long.MAX_VALUE;
    }

    /**
     * Runs the archive query with the given parameters. The archive file appears with the first
     * archived message; until then there is no message.
     */
    private List<Message> query(String sql, boolean room, Object... params) {
        List<Message> messages = new ArrayList<>();
        if (!new File(mArchivePath).isFile()) {
            return messages;
        }
        Properties properties = new Properties();
        properties.setProperty("open_mode", "1");   // read-only: never create or change the file
        properties.setProperty("busy_timeout", "5000");
        try {
            // Registers the driver as seen by this class's loader (a test sandbox has its own)
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("org.xerial:sqlite-jdbc is not on the class path", e);
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + mArchivePath, properties);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    messages.add(toMessage(rows.getString(2), rows.getString(3), rows.getLong(1) / 1000, rows.getLong(4), room ? rows.getString(5) : null));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("chat archive " + mArchivePath + " not read", e);
        }
        return messages;
    }

    /**
     * Builds a Message from an archived stanza. A room's archive keeps the stanza as the sender
     * sent it, to the room; the sender is the nickname it had in the room (the app joins rooms
     * with its uid as nickname) and the receiver is the room's name.
     */
    private static Message toMessage(String xml, String body, long timeMillis, long rowId, String roomNick) {
        Element stanza;
        try {
            stanza = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("unreadable archived stanza: " + xml, e);
        }
        String id = stanza.getAttribute("id");
        String fromUid = roomNick != null ? roomNick : localpart(stanza.getAttribute("from"));
        return new Message(id.isEmpty() ? String.valueOf(rowId) : id, fromUid, localpart(stanza.getAttribute("to")), body, xml, timeMillis);
    }

    private static String localpart(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    private static String quote(String value) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
