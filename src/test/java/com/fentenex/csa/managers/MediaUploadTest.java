package com.fentenex.csa.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ServicesSteps;
import com.fentenex.csa.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import apiserver.ServerView;

/** In-app uploads: the metadata the API gives, the file sent to the object store it names, then the server told. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = AppTest.start();
        ServicesSteps.hostObjectStore("us-east-1");
    }

    /** A picture file as the camera or picker leaves it. */
    private File picture(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i % 251);
        File file = new File(mApp.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The upload metadata the API gives for an upload type, as the screens ask for it. */
    private UploadMetadata requestMetadata(int type) {
        ServicesSteps.Events events = new ServicesSteps.Events();
        DataManager.getInstance(mApp).requestUploadMetadata((short) type);
        AppTest.waitFor("the upload metadata", () -> metadata(events) != null);
        return metadata(events);
    }

    private static UploadMetadata metadata(ServicesSteps.Events events) {
        for (Object o : events.seen) if (o instanceof UploadMetadata) return (UploadMetadata) o;
        return null;
    }

    /** Runs the main looper a task at a time until the upload error notification is up. */
    private static StatusBarNotification errorNotification(NotificationManager notifications) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (StatusBarNotification n : notifications.getActiveNotifications())
                if ("Click to try again".equals(n.getNotification().extras.getString(Notification.EXTRA_TEXT))) return n;
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError("timed out waiting for the error notification");
    }

    @Test
    public void aNewProfilePictureIsStoredAndBecomesTheAccountsPicture() throws Exception {
        GeneralManager general = GeneralManager.getInstance(ServicesSteps.signInMember("+27820000010", "Kagiso", null));
        PreferenceManager prefs = PreferenceManager.getInstance(mApp);
        String uid = prefs.getString("uid", "");
        File file = picture("picked.jpg", 3000);
        byte[] picture = Files.readAllBytes(file.toPath());

        // as the profile form does: ask for the metadata, then hand the file and it to the upload
        UploadMetadata meta = requestMetadata(6);
        general.uploadWithTransferUtility(file, meta, new MediaMetadata(file, meta.getFile_id(), meta.getType()));

        AppTest.waitFor("the new picture", () -> meta.getFile_id().equals(ServerView.picture(AppTest.server(), uid)));
        assertArrayEquals(picture, ServerView.file(AppTest.server(), uid + "/profile/" + meta.getFile_id() + ".jpg"));
        AppTest.waitFor("the picture id", () -> meta.getFile_id().equals(prefs.getString("picture_id", "")));
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aStoryIsUploadedThenCreated() throws Exception {
        GeneralManager general = GeneralManager.getInstance(ServicesSteps.signInMember("+27820000011", "Lerato", null));
        String uid = PreferenceManager.getInstance(mApp).getString("uid", "");
        ServicesSteps.Events events = new ServicesSteps.Events();
        // as the story camera does once a photo is taken
        Story story = new Story("TEMP", null, null, picture("StoryImage1.jpg", 2000), 1, 0, false, false, null, null, 0, false);
        UploadMetadata meta = requestMetadata(1);
        story.setMediaId(meta.getFile_id());
        general.uploadWithTransferUtility(story, meta);

        AppTest.waitFor("the story", () -> events.has(186));
        assertArrayEquals(Files.readAllBytes(story.getFile().toPath()),
                ServerView.file(AppTest.server(), uid + "/stories/" + meta.getFile_id() + ".jpg"));
    }

    @Test
    public void aRefusedStoryUploadOffersARetryThatRunsItAgain() throws Exception {
        ServicesSteps.signInMember("+27820000012", "Sipho", null);
        Story story = new Story("TEMP", null, null, picture("StoryImage2.jpg", 2000), 1, 0, false, false, null, null, 0, false);
        UploadMetadata meta = requestMetadata(1);
        story.setMediaId(meta.getFile_id());
        // the session the credentials belong to ends before the upload starts
        ServicesSteps.Events events = new ServicesSteps.Events();
        DataManager.getInstance(mApp).requestLogout();
        AppTest.waitFor("the sign-out", () -> PreferenceManager.getInstance(mApp).getString("session_token", "").isEmpty());
        GeneralManager general = GeneralManager.getInstance(ServicesSteps.signInMember("+27820000012", "Sipho", null));
        general.uploadWithTransferUtility(story, meta);

        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The SDK reports progress from its own thread: on this machine's instant network a late
        // progress report may follow the refusal, so the error notification is looked for as it is posted.
        StatusBarNotification error = errorNotification(notifications);
        Intent tap = shadowOf(error.getNotification().contentIntent).getSavedIntent();
        assertEquals(11, tap.getIntExtra("Type", 0));

        notifications.cancelAll();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // the first transfer's late progress may show again; the retry is a transfer of its own
        AppTest.waitFor("the retried upload's notification", () -> java.util.Arrays.stream(notifications.getActiveNotifications())
                .anyMatch(n -> n.getId() != error.getId()));
        assertFalse(events.has(186));
    }
}
