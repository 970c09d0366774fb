package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.LiveSteps;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import apiserver.StoreAccess;

/**
 * Live streams on two phones in one process: the host configures and goes live through
 * StreamSetupActivity and StreamActivity, viewers and co-hosts come from the feed or a push, and
 * the Agora stand-in's callbacks reach the screens through WorkerThread and MyEngineEventHandler.
 * The screen of the user not at the phone is paused, as Android does with a screen in the
 * background.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamLiveTest {

    private static final String HOST = "+15550101", GUEST = "+15550102";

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
    public void setupHandsTheChosenCohostToTheStream() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        String cohost = LiveSteps.signIn(GUEST, "Cohosty");
        LiveSteps.awaitEvent(30, () -> LiveSteps.data().requestProfileFollow(host, 0));
        LiveSteps.signIn(HOST, "Hosty");

        StreamSetupActivity setup = LiveSteps.open(StreamSetupActivity.class, draft(host)).get();
        setup.<EditText>findViewById(R.id.streamsetup_title).setText("Nets at dawn");
        setup.<SwitchCompat>findViewById(R.id.streamsetup_cohosts_switch).setChecked(true);
        setup.<SwitchCompat>findViewById(R.id.streamsetup_cohosts_all_switch).setChecked(false);
        setup.findViewById(R.id.streamsetup_cohosts_invite).performClick();
        Intent pick = shadowOf(setup).peekNextStartedActivityForResult().intent;
        StreamSetupCohostsActivity picker = LiveSteps.follow(setup, StreamSetupCohostsActivity.class).get();
        RecyclerView followers = picker.findViewById(R.id.groupcreateinvite_userlist);
        AppTest.waitFor("the followers", () -> followers.getAdapter().getItemCount() > 0);
        LiveSteps.row(followers, "Cohosty").performClick();
        picker.findViewById(R.id.toolbar_action).performClick();
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(1, setup.<RecyclerView>findViewById(R.id.streamsetup_cohosts_list).getAdapter().getItemCount());

        setup.findViewById(R.id.streamsetup_next).performClick();
        StreamItem sent = (StreamItem) shadowOf(setup).peekNextStartedActivity().getSerializableExtra("StreamItem");
        assertEquals(Collections.singletonList(cohost), sent.getBroadcastersIdList());
        StreamActivity live = goLive(LiveSteps.follow(setup, StreamActivity.class).get());
        assertEquals(cohost, live.mStream.getBroadcasters().get(0).getUserId());
    }

    @Test
    public void hostGoesLiveAndQuits() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        StreamActivity live = goLive(host, "Nets at dawn");
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_live).getVisibility());
        assertTrue(live.isRtcEngineAvailable());

        live.findViewById(R.id.live_golive).performClick();
        LiveSteps.clickInDialog(R.id.dialog_general_positive);
        AppTest.waitFor("the stream's end", live::isFinishing);

        // A viewer who comes later finds the stream over.
        StreamActivity viewer = watchFromTheFeed("Nets at dawn");
        AppTest.waitFor("the end", () -> viewer.findViewById(R.id.live_playerview).getVisibility() == View.VISIBLE
                && viewer.findViewById(R.id.live_live).getVisibility() == View.GONE
                && viewer.mStream.getStreamState() == StreamItem.STREAM_VOD_UNAVAILABLE);
    }

    @Test
    public void viewerWatchesTheHost() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        ActivityController<StreamActivity> hostScreen = controllerOf(goLive(host, "Nets at dawn"));
        hostScreen.pause().stop();

        LiveSteps.signIn(GUEST, "Watchy");
        StreamActivity viewer = watchFromTheFeed("Nets at dawn");
        AppTest.waitFor("the host's video", () -> showsVideo(viewer, R.id.live_container));
        assertEquals(host, viewer.mPrimeData.profileItem.getUserId());
        assertTrue(AppTest.visibleTexts(viewer.getWindow().getDecorView()).contains("Hosty"));
        AppTest.waitFor("the viewer count", () -> "1".equals(viewer.<android.widget.TextView>findViewById(R.id.live_count).getText().toString()));
        assertEquals(View.GONE, viewer.findViewById(R.id.live_golive).getVisibility());
    }

    @Test
    public void paidStreamStaysLockedUntilBillingSaysPaid() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        StoreAccess.verify(AppTest.server(), host);
        LiveSteps.signIn(HOST, "Hosty");
        StreamSetupActivity setup = LiveSteps.open(StreamSetupActivity.class, draft(host)).get();
        SwitchCompat paid = setup.findViewById(R.id.streamsetup_paidcontent_switch);
        assertTrue(paid.isEnabled());
        paid.setChecked(true);
        setup.<EditText>findViewById(R.id.streamsetup_title).setText("Locked nets");
        setup.findViewById(R.id.streamsetup_next).performClick();
        StreamActivity live = goLive(LiveSteps.follow(setup, StreamActivity.class).get());
        assertTrue(live.mStream.isPaidContent());
        controllerOf(live).pause().stop();

        LiveSteps.signIn(GUEST, "Watchy");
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
    public void cohostGoesLiveBesideTheHost() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        String cohost = LiveSteps.signIn(GUEST, "Cohosty");
        LiveSteps.signIn(HOST, "Hosty");
        Intent setupIntent = draft(host);
        StreamItem withCohost = (StreamItem) setupIntent.getSerializableExtra("StreamItem");
        withCohost.setCohostEnabled(true);
        withCohost.addBroadcaster(new ProfileItem(cohost, null, "Cohosty", null));
        withCohost.addBroadcasterId(cohost);
        setupIntent.putExtra("StreamItem", withCohost);
        StreamSetupActivity setup = LiveSteps.open(StreamSetupActivity.class, setupIntent).get();
        setup.<EditText>findViewById(R.id.streamsetup_title).setText("Two at the nets");
        setup.findViewById(R.id.streamsetup_next).performClick();
        StreamActivity live = goLive(LiveSteps.follow(setup, StreamActivity.class).get());
        controllerOf(live).pause().stop();

        // The co-host taps the invitation push (FcmService's intent for type 14).
        LiveSteps.signIn(GUEST, "Cohosty");
        Intent push = new Intent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("Type", 14).putExtra("ChannelId", live.mStream.getChannelId())
                .putExtra("FeedItemId", live.mStream.getFeedId()).putExtra("LiveText", "Hosty invited you")
                .putExtra("Host_Id", host).putExtra("Host_Name", "Hosty");
        MainActivity main = LiveSteps.open(MainActivity.class, push).get();
        StreamActivity guest = LiveSteps.follow(main, StreamActivity.class).get();
        View goLive = guest.findViewById(R.id.live_golive);
        AppTest.waitFor("the host's video", () -> showsVideo(guest, R.id.live_container)
                && goLive.getVisibility() == View.VISIBLE);

        goLive.performClick();
        AppTest.waitFor("the co-host's own video", () -> showsVideo(guest, R.id.live_cohost_lo));
        assertEquals(guest.getString(R.string.quit), ((android.widget.Button) goLive).getText().toString());
        AppTest.waitFor("the co-host on the host's screen", () -> live.mUsers.size() == 1);
        assertEquals(guest.config().mUid, live.mUsers.get(0).mUid);
    }

    @Test
    public void goLiveRefusedByTheServerLeavesTheHostOffAir() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        Intent unverifiedPaid = draft(host);
        ((StreamItem) unverifiedPaid.getSerializableExtra("StreamItem")).setPaidContent(true);
        unverifiedPaid.putExtra("StreamItem", unverifiedPaid.getSerializableExtra("StreamItem"));
        StreamSetupActivity setup = LiveSteps.open(StreamSetupActivity.class, unverifiedPaid).get();
        assertFalse(setup.findViewById(R.id.streamsetup_paidcontent_switch).isEnabled());
        setup.findViewById(R.id.streamsetup_next).performClick();
        StreamActivity screen = LiveSteps.follow(setup, StreamActivity.class).get();

        LiveSteps.awaitEvent(401, () -> {
            screen.findViewById(R.id.live_golive).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        });
        assertTrue(screen.findViewById(R.id.live_golive).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.live_live).getVisibility());
        assertEquals(null, screen.config().mChannel);
    }

    /** The setup screen's intent with the stream the host starts from. */
    private static Intent draft(String hostUid) {
        StreamItem draft = new StreamItem(null, null, null, null, 0, false, false, false, false,
                new ProfileItem(hostUid, null, "Hosty", null));
        return new Intent().putExtra("StreamItem", draft);
    }

    /** Configures a stream with this title and goes live with it. */
    private static StreamActivity goLive(String hostUid, String title) {
        StreamSetupActivity setup = LiveSteps.open(StreamSetupActivity.class, draft(hostUid)).get();
        setup.<EditText>findViewById(R.id.streamsetup_title).setText(title);
        setup.findViewById(R.id.streamsetup_next).performClick();
        return goLive(LiveSteps.follow(setup, StreamActivity.class).get());
    }

    /** Taps Go Live, lets the 5 s countdown run and waits until the stream is on air. */
    private static StreamActivity goLive(StreamActivity host) {
        host.findViewById(R.id.live_golive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppTest.waitFor("the stream on air", () -> host.config().mChannel != null
                && host.findViewById(R.id.live_live).getVisibility() == View.VISIBLE);
        return host;
    }

    /** The signed-in user opens the stream post with this text from the home feed. */
    private static StreamActivity watchFromTheFeed(String text) {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = LiveSteps.open(MainActivity.class, start).get();
        RecyclerView feed = main.findViewById(R.id.feed_recycler);
        AppTest.waitFor("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        LiveSteps.openFeedPost(feed, text);
        return LiveSteps.follow(main, StreamActivity.class).get();
    }

    /** Whether the frame shows a video view (the layout's own overlays aside). */
    private static boolean showsVideo(StreamActivity screen, int frame) {
        ViewGroup group = screen.findViewById(frame);
        for (int i = 0; i < group.getChildCount(); i++) if (group.getChildAt(i) instanceof SurfaceView) return true;
        return false;
    }

    private static ActivityController<StreamActivity> controllerOf(StreamActivity screen) {
        return LiveSteps.controllerOf(screen);
    }
}
