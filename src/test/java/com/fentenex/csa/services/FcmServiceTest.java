package com.fentenex.csa.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ServicesSteps;
import com.fentenex.csa.activities.ExtendedFeedItemActivity;
import com.fentenex.csa.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import apiserver.ServerView;

/** Pushes as Firebase delivers them: what the user sees, which pushes are dropped, and where a tap leads. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    private static final String POST = "6f1c2a7e-3b4d-4e5f-8a9b-0c1d2e3f4a5b";

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        mApp = AppTest.start();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Map<String, String> push(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> comment(String sender, String text) {
        return push("type", "sys_cmt", "content_id", POST, "comment_id", sender + "-c", "sender_nickname", sender,
                "aTitle", sender + " commented on your post", "alert", text, "post_text", "Match day!");
    }

    @Test
    public void followPushShowsANotificationThatOpensTheApp() {
        ServicesSteps.deliverPush(push("type", "sys_flw", "aTitle", "New follower", "alert", "Thandi started following you"));

        Notification n = shadowOf(mNotifications).getNotification(FcmService.NOTIFICATION_FOLLOW_ID);
        assertEquals("New follower", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Thandi started following you", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("the channel it is posted on exists", mNotifications.getNotificationChannel(n.getChannelId()));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(FcmService.TYPE_FOLLOWING_YOU, tap.getIntExtra("Type", 0));
    }

    @Test
    public void commentsOnAPostGatherInOneNotificationUntilItIsOpened() {
        ServicesSteps.signInMember("+27820000001", "Owner", null);
        ServicesSteps.deliverPush(comment("Sipho", "What a catch"));
        ServicesSteps.deliverPush(comment("Lerato", "Unreal"));

        List<Notification> shown = shadowOf(mNotifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals(2, n.number);
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(Arrays.asList("Lerato  Unreal", "Sipho  What a catch"), Arrays.asList(lines[0].toString(), lines[1].toString()));

        // The tap opens the post; after the user leaves, the next comment starts a new notification.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ExtendedFeedItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(POST, ((FeedItem) opened.getSerializableExtra("FeedItem")).getId());
        main.pause().stop();
        mNotifications.cancelAll();
        ServicesSteps.deliverPush(comment("Anele", "Again!"));
        n = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals(0, n.number);
        assertEquals("Again!", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushesTheUserSwitchedOffOrMeantForAnotherDeviceAreDropped() {
        PreferenceManager prefs = PreferenceManager.getInstance(mApp);
        prefs.setString("uuid", "a1b2c3d4-0000-4000-8000-00000000abcd");
        prefs.setBoolean("notifications_comments", false);
        ServicesSteps.deliverPush(comment("Sipho", "Switched off"));
        ServicesSteps.deliverPush(push("type", "sys_flw", "aTitle", "Other phone", "alert", "x", "device_id", "ffff0000-0000-4000-8000-000000000000"));
        ServicesSteps.deliverPush(push("aTitle", "No type", "alert", "x"));
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());

        ServicesSteps.deliverPush(push("type", "sys_flw", "aTitle", "This phone", "alert", "x", "device_id", "A1B2C3D4-0000-4000-8000-00000000ABCD"));
        assertEquals("This phone", shadowOf(mNotifications).getNotification(FcmService.NOTIFICATION_FOLLOW_ID).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void badgeIsSetOrAddedTo() {
        ServicesSteps.deliverPush(push("type", "sys_flw", "aTitle", "a", "alert", "b", "badge", "5"));
        ServicesSteps.deliverPush(push("type", "sys_flw", "aTitle", "a", "alert", "b", "increment_badge", "2"));
        assertEquals(7, PreferenceManager.getInstance(mApp).getInt("LAUNCHER_BADGE_NUM", 0));
    }

    @Test
    public void inTheForegroundPushesBecomeShuttersInsteadOfNotifications() {
        MainActivity main = ServicesSteps.enterAsGuest();
        ServicesSteps.onTop(main);
        ServicesSteps.deliverPush(comment("Sipho", "What a catch"));
        AppTest.waitFor("the shutter", () -> AppTest.visibleTexts(main.getWindow().getDecorView()).contains("What a catch"));
        assertTrue(AppTest.visibleTexts(main.getWindow().getDecorView()).contains("Sipho commented on your post"));
        ServicesSteps.deliverPush(push("type", "sys_shr", "content_id", POST, "aTitle", "Lerato shared your post", "alert", "Look at this one"));
        AppTest.waitFor("the share shutter", () -> AppTest.visibleTexts(main.getWindow().getDecorView()).contains("Look at this one"));
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aMessageShowsMentionsAsNicknamesAndTheSendersPicture() throws Exception {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        File picture = new File(mApp.getCacheDir(), "me.png");
        Files.write(picture.toPath(), png.toByteArray());
        ServicesSteps.signInMember("+27820000004", "Sipho", picture);
        PreferenceManager prefs = PreferenceManager.getInstance(mApp);

        ServicesSteps.deliverPush(push("type", "ms", "from_id", prefs.getString("uid", ""), "pic", prefs.getString("picture_id", ""),
                "sender_nickname", "Sipho", "aTitle", "Sipho", "alert", "Hi \u20371\u2063u-2\u2063@Lerato\u2034, see you at the game",
                "conv_counter", "1", "group_conv_counter", "0"));
        Notification n = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals("Hi @Lerato, see you at the game", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("the sender's picture, loaded from the server", n.getLargeIcon());
        assertEquals(FcmService.TYPE_CHAT_MESSAGE, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("Type", 0));
    }

    @Test
    public void upcomingEventNotificationLastsUntilTheEventEnds() {
        String end = TimeFormats.FORMATTER.format(new Date(System.currentTimeMillis() + 2 * 3600_000L));
        ServicesSteps.deliverPush(push("type", "upcoming_event", "event_id", "e-1", "aTitle", "Derby tonight", "alert", "Gates open at 6", "end_date", end));
        Notification n = shadowOf(mNotifications).getNotification(FcmService.NOTIFICATION_UPCOMMING_EVENT_ID);
        long timeout = n.getTimeoutAfter();
        assertTrue(String.valueOf(timeout), timeout > 2 * 3600_000L - 60_000L && timeout <= 2 * 3600_000L);
    }

    @Test
    public void pingAnswersTheServerAndShowsNothing() {
        ServicesSteps.enterAsGuest();
        ServicesSteps.deliverPush(push("type", "sys_ping", "analytics_id", "campaign-7"));
        AppTest.waitFor("the ping-back", () -> ServerView.pings(AppTest.server()).contains("campaign-7"));
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewPushTokenIsRegisteredForThisDevice() {
        ServicesSteps.enterAsGuest();
        String uid = PreferenceManager.getInstance(mApp).getString("uid", "");
        // what Firebase hands the service when the device's token changes
        Robolectric.setupService(FcmService.class).handleIntent(
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-2"));
        AppTest.waitFor("the registration", () -> "fcm-token-2".equals(ServerView.pushId(AppTest.server(), uid)));
    }
}
