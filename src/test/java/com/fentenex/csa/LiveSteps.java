package com.fentenex.csa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.SystemEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps the live-stream, match and games tests share: a member's sign-in the way the phone
 * registration screens make it (SMS code, verification, phone login), the app's events, and
 * screens kept under their controller, so that one user's screen goes to the background when
 * another user's comes up, as on two phones, and every screen is closed at the end.
 */
public final class LiveSteps {

    private static final List<ActivityController<?>> sOpen = new ArrayList<>();

    private LiveSteps() {
    }

    /**
     * Types the text into a chat field and taps send until the app takes it (it clears the field
     * once the chat connection and room are up).
     */
    public static void send(Activity screen, int field, String text, int button) {
        EditText input = screen.findViewById(field);
        AppTest.waitFor("the chat to take " + text, () -> {
            input.setText(text);
            screen.findViewById(button).performClick();
            return input.getText().length() == 0;
        });
    }

    /** The app's DataManager, as the screens reach it. */
    public static DataManager data() {
        return DataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Signs in (and on first use registers) the member with this phone number and nickname. */
    public static String signIn(String phone, String nick) {
        DataManager dm = data();
        PreferenceManager prefs = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        dm.requestSendAuthSMS(phone);
        AppTest.waitFor("the SMS code", () -> AppTest.server().lastCode(phone) != null);
        dm.requestSendVerifySMS(phone, AppTest.server().lastCode(phone));
        AppTest.waitFor("the code verified", () -> AppTest.server().lastCode(phone) == null);
        String before = prefs.getString("session_token", "");
        dm.requestPhoneLogin(phone, nick, nick, null, null, "IN", null, null, null, null, 0, null,
                "device-" + phone, null);
        AppTest.waitFor("the session of " + nick, () -> !prefs.getString("session_token", "").equals(before));
        return prefs.getString("uid", "");
    }

    /** Signs in as a guest, as the sign-in screen's guest button does. */
    public static void signInAsGuest() {
        PreferenceManager prefs = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        String before = prefs.getString("session_token", "");
        data().requestGuestLogin("guest-device", null);
        AppTest.waitFor("the guest session", () -> !prefs.getString("session_token", "").equals(before));
    }

    /** What the user grants when a live screen asks for the microphone, camera and phone state. */
    public static void grantStreamPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the activity as AppTest.launch does, keeping its controller until closeAll. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        sOpen.add(controller);
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The activity the app started last from the given one, opened as by open(). */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return open(expected, next);
    }

    /** The controller open() keeps for this screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controllerOf(T screen) {
        for (ActivityController<?> c : sOpen) if (c.get() == screen) return (ActivityController<T>) c;
        throw new AssertionError(screen + " was not opened by LiveSteps.open");
    }

    /** Destroys the screens open() started, newest first. */
    public static void closeAll() {
        for (int i = sOpen.size() - 1; i >= 0; i--) {
            ActivityController<?> c = sOpen.get(i);
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that finished half way
            }
        }
        sOpen.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button with this id in the dialog shown last. */
    public static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog is showing");
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row of the list that shows the text, bound by the list's own adapter as the list binds
     * it on screen (the test screen is too small to lay every list out), or null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static View find(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (AppTest.visibleTexts(row.itemView).contains(text)) return row.itemView;
        }
        return null;
    }

    /** As find(), failing when no row shows the text. */
    public static View row(RecyclerView list, String text) {
        View row = find(list, text);
        if (row == null) throw new AssertionError("no row of the list shows " + text);
        return row;
    }

    /** Opens the feed post that shows the text, as a tap on its centre does. */
    public static void openFeedPost(RecyclerView feed, String text) {
        ((ViewGroup) row(feed, text).findViewById(R.id.feed_center)).getChildAt(0).performClick();
    }

    /** Runs the action and waits until the app posts the SystemEvent with this id. */
    public static void awaitEvent(int id, Runnable action) {
        EventLog log = new EventLog();
        EventBus.getDefault().register(log);
        try {
            action.run();
            AppTest.waitFor("event " + id, () -> log.has((short) id));
        } finally {
            EventBus.getDefault().unregister(log);
        }
    }

    /** The SystemEvents the app posts while it is registered. */
    public static final class EventLog {
        private final List<Short> mEvents = new ArrayList<>();

        @Subscribe
        public synchronized void on(SystemEvent event) {
            mEvents.add(event.getEvent());
        }

        synchronized boolean has(short id) {
            return mEvents.contains(id);
        }
    }
}
