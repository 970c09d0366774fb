package com.fentenex.csa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;
import com.fentenex.csa.activities.MainActivity;
import com.fentenex.csa.activities.RegisterActivity;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.services.FcmService;

import com.amazonaws.regions.RegionUtils;
import com.android.volley.RequestQueue;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import apiserver.ServerView;

/** Steps the service, upload and push tests share: signing in as the app does, and delivering a push as Firebase does. */
public final class ServicesSteps {

    private static int sMessageId;

    private ServicesSteps() {
    }

    /** A guest session as the user starts it on the sign-in screen; returns that screen, still in front. */
    public static ActivityController<RegisterActivity> signInGuest() {
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)).setup();
        register.get().findViewById(R.id.register_guest).performClick();
        AppTest.waitFor("the guest session", () -> shadowOf(register.get()).peekNextStartedActivity() != null);
        return register;
    }

    /** A guest session, and the tabs screen the sign-in screen opens, in front. */
    public static MainActivity enterAsGuest() {
        ActivityController<RegisterActivity> register = signInGuest();
        register.pause().stop();
        return AppTest.follow(register.get(), MainActivity.class);
    }

    /** Counts the requests the app queues from now on, by the end of their URL. */
    public static List<String> watchRequests() {
        List<String> paths = new CopyOnWriteArrayList<>();
        RestDataManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) paths.add(request.getUrl().replaceAll("^https?://[^/]+/", ""));
        });
        return paths;
    }

    /**
     * A new member's session, as the sign-in and profile screens start it: an SMS code sent and checked, then a
     * phone login carrying the profile (and the picture file, when given) as a multipart request. The app is
     * left in the background; the sign-in screen is returned.
     */
    public static RegisterActivity signInMember(String phone, String nickname, File picture) {
        Application app = RuntimeEnvironment.getApplication();
        // the sign-in screen is where the session starts; it sets up the app's managers
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup();
        GeneralManager general = GeneralManager.getInstance(screen.get());
        PreferenceManager prefs = PreferenceManager.getInstance(app);
        DataManager data = DataManager.getInstance(app);
        data.requestSendAuthSMS(phone);
        AppTest.waitFor("the SMS code", () -> AppTest.server().lastCode(phone) != null);
        data.requestSendVerifySMS(phone, AppTest.server().lastCode(phone));
        AppTest.waitFor("the code check", () -> ServerView.verified(AppTest.server(), phone));
        data.requestPhoneLogin(phone, nickname, nickname, "Member", null, "ZA", null, null, null, null, 0,
                picture == null ? null : Uri.fromFile(picture), general.getDeviceId(), null);
        AppTest.waitFor("the member session", () -> !prefs.getString("session_token", "").isEmpty());
        screen.pause().stop();
        return screen.get();
    }

    /** Makes Android report the activity as the top of the app's task, as it does for the one in front. */
    public static void onTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /**
     * The device's network as the uploads need it: the AWS SDK's S3 endpoint for the region the upload metadata
     * names is the stand-in's object store (the SDK's own region-table setting, read at its first use), and the
     * store's certificate is trusted.
     */
    public static void hostObjectStore(String region) throws Exception {
        File table = File.createTempFile("regions", ".xml");
        table.deleteOnExit();
        Files.write(table.toPath(), ("<XML><Regions><Region><Name>" + region + "</Name><Domain>amazonaws.com</Domain>"
                + "<Endpoint><ServiceName>s3</ServiceName><Http>false</Http><Https>true</Https><Hostname>"
                + AppTest.server().s3Endpoint() + "</Hostname></Endpoint></Region></Regions></XML>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", table.getPath());
        Field regions = RegionUtils.class.getDeclaredField("regions");
        regions.setAccessible(true);
        regions.set(null, null);

        // the device's other trusted certificates stay trusted
        String store = System.getProperty("javax.net.ssl.trustStore");
        KeyStore trusted = KeyStore.getInstance(store != null ? System.getProperty("javax.net.ssl.trustStoreType", "PKCS12") : KeyStore.getDefaultType());
        try (InputStream in = store != null ? new FileInputStream(store) : null) {
            String password = System.getProperty("javax.net.ssl.trustStorePassword");
            trusted.load(in, password == null ? null : password.toCharArray());
        }
        trusted.setCertificateEntry("s3", AppTest.server().s3Certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Collects what the app posts on its default EventBus from now on. */
    public static final class Events {
        public final List<Object> seen = new CopyOnWriteArrayList<>();

        public Events() {
            EventBus.getDefault().register(this);
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onEvent(Object event) {
            seen.add(event);
        }

        /** Whether a SystemEvent with this code was posted. */
        public boolean has(int code) {
            for (Object o : seen) if (o instanceof SystemEvent && ((SystemEvent) o).getEvent() == code) return true;
            return false;
        }
    }

    /**
     * Hands a data message to the app as Google Play services does: the RECEIVE broadcast goes to Firebase's
     * receiver, which queues it and starts the manifest's messaging service; the service takes it from the
     * queue and handles it on its own worker thread. Returns once the service has stopped itself.
     */
    public static FcmService deliverPush(Map<String, String> data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : data.entrySet()) receive.putExtra(e.getKey(), e.getValue());
        receive.putExtra("from", "1234567890");
        receive.putExtra("google.message_id", "0:" + (++sMessageId));
        // a high-priority message: Play services sends it as a foreground broadcast, and Firebase starts its service
        receive.addFlags(Intent.FLAG_RECEIVER_FOREGROUND).setPackage(app.getPackageName());
        app.sendBroadcast(receive);
        Intent[] start = new Intent[1];
        AppTest.waitFor("the messaging service to be started", () -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && "com.google.firebase.MESSAGING_EVENT".equals(next.getAction())) start[0] = next;
            return start[0] != null;
        });
        ServiceController<FcmService> service = Robolectric.buildService(FcmService.class, start[0]).create().startCommand(0, 1);
        AppTest.waitFor("the push to be handled", () -> shadowOf(service.get()).isStoppedBySelf());
        return service.get();
    }
}
