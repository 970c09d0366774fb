package com.fentenex.csa;

import android.app.Application;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.managers.ChatConnectionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the chat and group tests share: the chat server, started when it is not running yet;
 * members signed in as the app signs them in (SMS code, verification, phone sign-up through
 * DataManager); switching the app's session between two of them; and a second member's own
 * chat connection, a ChatConnectionManager of their session as the screens build one.
 */
public final class ChatSteps {

    /** A signed-in member: what the app keeps of the session in its settings. */
    public static final class Session {
        public final String uid;
        public final String token;
        public final String nickname;

        Session(String uid, String token, String nickname) {
            this.uid = uid;
            this.token = token;
            this.nickname = nickname;
        }
    }

    private static int sPhone = 5550100;

    private ChatSteps() {
    }

    /** Starts the project's chat server (stubs/chat-server/start.sh) unless 127.0.0.1:5222 answers. */
    public static void chatServer() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 5222), 1000);
            return;
        } catch (IOException closed) {
            // not running: start it below
        }
        try {
            Process start = new ProcessBuilder("bash", "stubs/chat-server/start.sh").inheritIO().start();
            if (start.waitFor() != 0) throw new AssertionError("the chat server did not start");
        } catch (IOException | InterruptedException e) {
            throw new AssertionError("the chat server did not start", e);
        }
    }

    /** Signs a new member in with a phone number, as the sign-in and registration screens do. */
    public static Session signIn(String nickname) {
        Application app = RuntimeEnvironment.getApplication();
        DataManager data = DataManager.getInstance(app);
        PreferenceManager prefs = PreferenceManager.getInstance(app);
        String phone = "+1" + (sPhone++);
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            data.requestSendAuthSMS(phone);
            AppTest.waitFor("the SMS code", () -> AppTest.server().lastCode(phone) != null);
            data.requestSendVerifySMS(phone, AppTest.server().lastCode(phone));
            AppTest.waitFor("the verified code", () -> events.has(306));
            String before = prefs.getString("session_token", "");
            data.requestPhoneLogin(phone, nickname, nickname, "Fan", null, "US", null, null, "", null, 0, null,
                    "device-" + phone, null);
            AppTest.waitFor("the session", () -> !before.equals(prefs.getString("session_token", "")) && events.has(1));
        } finally {
            EventBus.getDefault().unregister(events);
        }
        return new Session(prefs.getString("uid", ""), prefs.getString("session_token", ""), nickname);
    }

    /** Makes the session the app's own again, as a sign-in stores it. */
    public static void use(Session session) {
        PreferenceManager prefs = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setString("uid", session.uid);
        prefs.setString("session_token", session.token);
        prefs.setString("user_nickname", session.nickname);
    }

    /**
     * A chat connection of the session, besides the app's own (ChatConnectionManager.instance),
     * once it is logged in to the chat server. The app's session is this one afterwards.
     */
    public static ChatConnectionManager connect(Session session) {
        use(session);
        ChatConnectionManager manager = new ChatConnectionManager(RuntimeEnvironment.getApplication());
        AppTest.waitFor("the chat login of " + session.nickname, manager::isAuthenticated);
        return manager;
    }

    /** Collects the messages a chat listener receives. */
    public static final class Inbox extends CopyOnWriteArrayList<Message> {
        private static final long serialVersionUID = 1L;

        public Message waitFor(String what, java.util.function.Predicate<Message> test) {
            AppTest.waitFor(what, () -> stream().anyMatch(test));
            return stream().filter(test).findFirst().get();
        }
    }

    /** The SystemEvents the app posts while a step runs. */
    public static final class Events {
        private final List<Short> mSeen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(SystemEvent event) {
            mSeen.add(event.getEvent());
        }

        public boolean has(int code) {
            return mSeen.contains((short) code);
        }
    }
}
