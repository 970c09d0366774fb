package com.fentenex.csa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;

import java.time.Duration;

/** Steps of the account area's tests: sign-ins made the way the app makes them, and the passing of time. */
public final class AccountSteps {

    /**
     * The device id the sign-ins of these steps send. GeneralManager, which computes the real one, is left for
     * the first screen to create, as in the app (it keeps the first context it gets for life).
     */
    private static final String DEVICE = "0f6e9d2c-test-device";

    private AccountSteps() {
    }

    /** Lets the given time pass on the main looper (the app's delayed posts run). */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static PreferenceManager prefs() {
        return PreferenceManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Signs in as a guest through DataManager, as RegisterActivity does, and waits for the session. */
    public static void guest() {
        prefs().setString("session_token", null);
        DataManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).requestGuestLogin(DEVICE, null);
        AppTest.waitFor("the guest session", () -> !TextUtils.isEmpty(prefs().getString("session_token", null)));
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Signs up (or in) a member by phone, or by e-mail when the id holds an "@", as RegisterActivity,
     * RegisterValidateActivity and UserDetailsActivity do: code sent, code verified, then the login with the form's
     * fields. Returns the user id.
     */
    public static String member(String phoneOrEmail, String nickname) {
        DataManager dm = DataManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        boolean email = phoneOrEmail.contains("@");
        prefs().setString("session_token", null);
        if (email) dm.requestSendVerificationEmail(phoneOrEmail, DEVICE);
        else dm.requestSendAuthSMS(phoneOrEmail);
        AppTest.waitFor("the code", () -> AppTest.server().lastCode(phoneOrEmail) != null);
        String code = AppTest.server().lastCode(phoneOrEmail);
        if (email) dm.requestValidateEmailCode(phoneOrEmail, code, DEVICE);
        else dm.requestSendVerifySMS(phoneOrEmail, code);
        AppTest.waitFor("the code check", () -> AppTest.server().lastCode(phoneOrEmail) == null);
        java.util.Calendar born = java.util.Calendar.getInstance();
        born.add(java.util.Calendar.YEAR, -30);
        if (email) dm.requestEmailLogin(phoneOrEmail, nickname, "First", "Last", born.getTime(), null, null, null, "", 1, null, DEVICE, null);
        else dm.requestPhoneLogin(phoneOrEmail, nickname, "First", "Last", born.getTime(), null, null, null, "", "", 1, null, DEVICE, null);
        AppTest.waitFor("the member session", () -> !TextUtils.isEmpty(prefs().getString("session_token", null)));
        // No screen was there to take the sign-in's events.
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
        return prefs().getString("uid", null);
    }

    /** Runs the handshake MainActivity runs at start, and waits until its settings are stored. */
    public static void handshake() {
        prefs().setString("s3_asset_url", null);
        DataManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).requestUpdateLogin(true, DEVICE, null);
        AppTest.waitFor("the handshake", () -> prefs().getString("s3_asset_url", null) != null);
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
    }

    /** Forgets the session on this device, as backToInitialScreen does. */
    public static void signOut() {
        prefs().setBoolean("first_handshake", false);
        prefs().setString("session_token", null);
    }

    /** The texts of the dialog shown last, or an empty list when none shows. */
    public static java.util.List<String> dialogTexts() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new java.util.ArrayList<>() : AppTest.visibleTexts(d.getWindow().getDecorView());
    }

    /** Clicks the view of the dialog shown last. */
    public static void clickInDialog(int id) {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
        pass(0);
    }

    /**
     * Where the app ends its process (System.exit), the host would end it; here the exit is refused and counted,
     * so the test goes on. Undo with {@link #allowExit()}.
     */
    @SuppressWarnings("removal")
    public static int[] refuseExit() {
        int[] exits = {0};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits[0]++;
                throw new SecurityException("exit " + status);
            }
        });
        return exits;
    }

    @SuppressWarnings("removal")
    public static void allowExit() {
        System.setSecurityManager(null);
    }

    /**
     * Makes a request and waits for the first object of the given type that the app posts on the event bus and
     * the test accepts.
     */
    public static <T> T answer(Class<T> type, java.util.function.Predicate<T> accept, Runnable request) {
        Catcher<T> catcher = new Catcher<>(type, accept);
        org.greenrobot.eventbus.EventBus.getDefault().register(catcher);
        try {
            request.run();
            AppTest.waitFor("a " + type.getSimpleName(), () -> catcher.caught != null);
            return catcher.caught;
        } finally {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(catcher);
        }
    }

    /** Keeps the first posted object of a type that passes a test. */
    public static final class Catcher<T> {
        private final Class<T> mType;
        private final java.util.function.Predicate<T> mAccept;
        volatile T caught;

        Catcher(Class<T> type, java.util.function.Predicate<T> accept) {
            mType = type;
            mAccept = accept;
        }

        @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.POSTING)
        public void on(Object event) {
            if (caught == null && mType.isInstance(event) && mAccept.test(mType.cast(event))) caught = mType.cast(event);
        }
    }

    /** Pauses a screen, as Android does with the one a new screen covers. */
    public static void pause(Activity screen) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
    }

    /** The intent the app started last from the activity, or null. */
    public static Intent started(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }
}
