package com.fentenex.csa.activities;

import static com.fentenex.csa.activities.StreamSteps.FAN;
import static com.fentenex.csa.activities.StreamSteps.HOST;
import static com.fentenex.csa.activities.StreamSteps.background;
import static com.fentenex.csa.activities.StreamSteps.chatTexts;
import static com.fentenex.csa.activities.StreamSteps.goLive;
import static com.fentenex.csa.activities.StreamSteps.sendChat;
import static com.fentenex.csa.activities.StreamSteps.setup;
import static com.fentenex.csa.activities.StreamSteps.showsVideo;
import static com.fentenex.csa.activities.StreamSteps.watchFromTheFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ChatSteps;
import com.fentenex.csa.LiveSteps;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.StoreAccess;

/**
 * The viewer's side of StreamActivity, opened from the home feed while the host's phone streams:
 * the host's video and the viewer count, a paid stream, and the stream's chat through the chat
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamViewerTest {

    @Before
    public void setUp() {
        AppTest.start();
        LiveSteps.grantStreamPermissions();
    }

    @After
    public void tearDown() {
        LiveSteps.closeAll();
        GeneralManager.IS_CONTENTFREE = false;
    }

    @Test
    public void viewerWatchesTheHost() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        StreamActivity hostScreen = goLive("Nets at dawn");
        background(hostScreen);

        LiveSteps.signIn(FAN, "Watchy");
        StreamActivity viewer = watchFromTheFeed("Nets at dawn");
        AppTest.waitFor("the host's video", () -> showsVideo(viewer, R.id.live_container));
        assertEquals(host, viewer.mPrimeData.profileItem.getUserId());
        assertTrue(AppTest.visibleTexts(viewer.getWindow().getDecorView()).contains("Hosty"));
        AppTest.waitFor("the viewer count", () -> "1".equals(viewer.<TextView>findViewById(R.id.live_count).getText().toString()));
        assertEquals(View.GONE, viewer.findViewById(R.id.live_golive).getVisibility());
    }

    @Test
    public void paidStreamStaysLockedUntilBillingSaysPaid() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        StoreAccess.verify(AppTest.server(), host, true);
        LiveSteps.signIn(HOST, "Hosty");
        StreamSetupActivity setup = setup();
        SwitchCompat paid = setup.findViewById(R.id.streamsetup_paidcontent_switch);
        assertTrue(paid.isEnabled());
        paid.setChecked(true);
        setup.<EditText>findViewById(R.id.streamsetup_title).setText("Locked nets");
        setup.findViewById(R.id.streamsetup_next).performClick();
        StreamActivity live = goLive(LiveSteps.follow(setup, StreamActivity.class).get());
        assertTrue(live.mStream.isPaidContent());
        background(live);

        LiveSteps.signIn(FAN, "Watchy");
        StreamActivity viewer = watchFromTheFeed("Locked nets");
        AppTest.waitFor("the offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_subscribe_list) != null);
        assertFalse(showsVideo(viewer, R.id.live_container));

        // Billing says paid: the app's state once the store's PaidContent purchase is verified.
        GeneralManager.IS_CONTENTFREE = true;
        EventBus.getDefault().postSticky(new SubscriptionsState(true, false));
        AppTest.waitFor("the host's video", () -> showsVideo(viewer, R.id.live_container));
    }

    @Test
    public void hostAndViewerChatDuringTheStream() {
        ChatSteps.chatServer();
        LiveSteps.signIn(HOST, "Hosty");
        StreamActivity live = goLive("Nets at dawn");
        String welcome = "Welcome to the nets " + System.nanoTime();
        sendChat(live, welcome);
        AppTest.waitFor("the host's message in the chat", () -> chatTexts(live).contains(welcome));
        background(live);

        LiveSteps.signIn(FAN, "Watchy");
        StreamActivity viewer = watchFromTheFeed("Nets at dawn");
        AppTest.waitFor("the chat's history", () -> chatTexts(viewer).contains(welcome));
        String reply = "Great shot " + System.nanoTime();
        sendChat(viewer, reply);
        AppTest.waitFor("the viewer's message in the chat", () -> chatTexts(viewer).contains(reply));
    }
    @Test
    public void scrollingBackInTheChatBringsTwoOlderPages() throws InterruptedException {
        ChatSteps.chatServer();
        LiveSteps.signIn(HOST, "Hosty");
        StreamActivity live = goLive("Nets at dawn");
        String run = " " + System.nanoTime();
        ChatSteps.sendInThreeBursts(i -> sendChat(live, "Shot " + i + run));
        AppTest.waitFor("the host's messages in the chat", () -> chatTexts(live).contains("Shot 64" + run));
        background(live);

        LiveSteps.signIn(FAN, "Watchy");
        StreamActivity viewer = watchFromTheFeed("Nets at dawn");
        AppTest.waitFor("the latest page", () -> chatTexts(viewer).contains("Shot 64" + run));
        ChatSteps.scrollBackUntil(viewer.findViewById(R.id.live_chatrecycler), "the first message", () -> chatTexts(viewer).contains("Shot 0" + run));
    }
}
