package com.fentenex.csa;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.managers.ChatConnectionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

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
    private static final AtomicInteger sInFlight = new AtomicInteger();

    private ChatSteps() {
    }

    /**
     * AppTest.start, with the chat server running and the app's REST requests counted, so that
     * {@link #settle} can wait for those that post nothing.
     */
    public static Application start() {
        Application app = AppTest.start();
        chatServer();
        sInFlight.set(0);
        RestDataManager.getInstance(app).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sInFlight.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) sInFlight.decrementAndGet();
        });
        return app;
    }

    /** Waits until the app's REST requests are answered and their answers handled. */
    public static void settle() {
        AppTest.waitFor("the app's requests", () -> sInFlight.get() == 0);
    }

    /** The row of a list that shows the text. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTest.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in " + AppTest.visibleTexts(list));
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

    /** Signs in as a guest, as the sign-in screen's guest button does. */
    public static void signInAsGuest() {
        Application app = RuntimeEnvironment.getApplication();
        event(() -> DataManager.getInstance(app).requestGuestLogin("guest-device", null), 601);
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

    /** Runs a DataManager request and gives the first event of the type that the app posts for it. */
    public static <T> T call(Runnable request, Class<T> answer) {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            request.run();
            AppTest.waitFor("a " + answer.getSimpleName(), () -> events.first(answer) != null);
            return events.first(answer);
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    /** Runs a DataManager request and waits for the SystemEvent code that the app posts for it. */
    public static void event(Runnable request, int code) {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            request.run();
            AppTest.waitFor("event " + code, () -> events.has(code));
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    /** A 1:1 message from one member to another through the REST API; the app's session is the receiver's afterwards. */
    public static void message(Session from, Session to, String text) {
        use(from);
        event(() -> DataManager.getInstance(RuntimeEnvironment.getApplication()).requestSendMessage(to.uid, text), 20);
        use(to);
    }

    /** The session's member follows the other member (the app's session is the follower's afterwards). */
    public static void follow(Session who, Session whom) {
        use(who);
        event(() -> DataManager.getInstance(RuntimeEnvironment.getApplication()).requestProfileFollow(whom.uid, 0), 30);
    }

    /** Sends messages 0 to 64 in three bursts a second apart: an older page is asked for by the second of the oldest message shown. */
    public static void sendInThreeBursts(IntConsumer send) throws InterruptedException {
        for (int i = 0; i < 65; i++) {
            if (i == 5 || i == 35) Thread.sleep(1100);
            send.accept(i);
        }
    }

    /**
     * Scrolls a chat's list to its oldest row, and again to the new oldest row whenever an older page
     * has arrived, until it shows what is waited for. The first older page may be asked for by the
     * list itself when few rows fit on screen; the next ones only after a page has come back.
     */
    public static void scrollBackUntil(RecyclerView list, String what, BooleanSupplier shown) {
        AppTest.waitFor(what, () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return shown.getAsBoolean();
        });
    }

    /** A group the member creates through the API (0 open, 1 by request only), with the members invited; its id. */
    public static String group(Session admin, String name, int creationType, String... invited) {
        use(admin);
        return call(() -> DataManager.getInstance(RuntimeEnvironment.getApplication()).requestGroupCreate(name, "For the fans", new HashSet<>(Arrays.asList(invited)),
                null, creationType), GroupItem.class).getGroupId();
    }

    /** Answers the app's last general dialog with its positive button. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
    }

    /** The events the app posts while a step runs. */
    public static final class Events {
        private final List<Object> mSeen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(Object event) {
            mSeen.add(event);
        }

        public boolean has(int code) {
            return mSeen.stream().anyMatch(e -> e instanceof SystemEvent && ((SystemEvent) e).getEvent() == code);
        }

        public <T> T first(Class<T> type) {
            return mSeen.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
        }
    }
}
