package com.fentenex.csa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.csa.managers.ChatConnectionManager;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.managers.LocationManager;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * What the tests share: the app as Robolectric hosts it, pointed at a fresh API stand-in through its own
 * server setting (RestDataManager.changeBaseUrl), with the process-wide singletons of the previous test
 * dropped, and a wait that lets the main looper deliver what the network threads post.
 */
public final class AppTest {

    private static ApiServer server;
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    private AppTest() {
    }

    /** A fresh API stand-in, the app's singletons dropped, and the app pointed at the stand-in. */
    public static Application start() {
        if (server != null) server.stop();
        server = ApiServer.start(0);
        reset();
        Application app = RuntimeEnvironment.getApplication();
        // What Android's FirebaseInitProvider does before the app starts; Robolectric starts no providers.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        // What the Facebook SDK's FacebookInitProvider does at the same point.
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(app);
        // Every device has an ANDROID_ID; Robolectric's is unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f3a9c0d2b4e68");
        RestDataManager.getInstance(app).changeBaseUrl(server.baseUrl());
        return app;
    }

    public static ApiServer server() {
        return server;
    }

    /** Runs the main looper until the condition holds (the app's network replies arrive there). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the intent names, resumed and visible, as Android would from that intent. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // Android takes an activity that finishes in onCreate straight to onDestroy.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** An intent with SINGLE_TOP for the screen on top: Android pauses it, hands it the intent, resumes it. */
    public static void deliver(Activity top, Intent intent) {
        controllers.get(top).pause().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen after the device is turned: Android builds it anew from its saved state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rotate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity the app started last from the given one, launched for real. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return launch(expected, next);
    }

    /** The texts a user sees in the view tree, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Drops the singletons a previous test left in this class loader. */
    private static void reset() {
        try {
            if (RestDataManager.mInstance != null) RestDataManager.mInstance.killManager();
        } catch (RuntimeException ignored) {
            // a queue whose context is gone already
        }
        if (ChatConnectionManager.instance != null) {
            try {
                ChatConnectionManager.instance.disconnectXMPP(true);
            } catch (RuntimeException ignored) {
                // not connected
            }
        }
        clear(RestDataManager.class, "mInstance");
        clear(DataManager.class, "mInstance");
        clear(PreferenceManager.class, "instance");
        clear(GeneralManager.class, "mInstance");
        clear(LocationManager.class, "mInstance");
        clear(ChatConnectionManager.class, "instance");
        clear(EventBus.class, "defaultInstance");
        GeneralManager.isImageChanged = false;
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
