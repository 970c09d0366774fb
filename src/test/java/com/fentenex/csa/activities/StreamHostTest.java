package com.fentenex.csa.activities;

import static com.fentenex.csa.activities.StreamSteps.FAN;
import static com.fentenex.csa.activities.StreamSteps.HOST;
import static com.fentenex.csa.activities.StreamSteps.background;
import static com.fentenex.csa.activities.StreamSteps.goLive;
import static com.fentenex.csa.activities.StreamSteps.setup;
import static com.fentenex.csa.activities.StreamSteps.showsVideo;
import static com.fentenex.csa.activities.StreamSteps.watchFromTheFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.StreamItem;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.LiveSteps;
import com.fentenex.csa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import apiserver.StoreAccess;

/**
 * The host's side of StreamActivity, set up from the post screen: going live and quitting, a
 * co-host chosen in the setup joining from the invitation push, any member joining a stream open
 * to all co-hosts, and a start the server refuses. The Agora stand-in's callbacks reach the
 * screens through WorkerThread and MyEngineEventHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamHostTest {

    @Before
    public void setUp() {
        AppTest.start();
        LiveSteps.grantStreamPermissions();
    }

    @After
    public void tearDown() {
        LiveSteps.closeAll();
    }

    @Test
    public void hostGoesLiveAndQuits() {
        LiveSteps.signIn(HOST, "Hosty");
        StreamActivity live = goLive("Nets at dawn");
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
    public void cohostGoesLiveBesideTheHost() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        String cohost = LiveSteps.signIn(FAN, "Cohosty");
        LiveSteps.awaitEvent(30, () -> LiveSteps.data().requestProfileFollow(host, 0));
        LiveSteps.signIn(HOST, "Hosty");

        // The host picks the co-host among the followers.
        StreamSetupActivity setup = setup();
        setup.<EditText>findViewById(R.id.streamsetup_title).setText("Two at the nets");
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
        setup.findViewById(R.id.streamsetup_next).performClick();
        StreamActivity live = goLive(LiveSteps.follow(setup, StreamActivity.class).get());
        assertEquals(cohost, live.mStream.getBroadcasters().get(0).getUserId());
        background(live);

        // The co-host taps the invitation push (FcmService's intent for type 14).
        LiveSteps.signIn(FAN, "Cohosty");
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
        assertEquals(guest.getString(R.string.quit), ((Button) goLive).getText().toString());
        AppTest.waitFor("the co-host on the host's screen", () -> live.mUsers.size() == 1);
        assertEquals(guest.config().mUid, live.mUsers.get(0).mUid);

        // Quitting takes the co-host back to the audience; the stream goes on.
        goLive.performClick();
        LiveSteps.clickInDialog(R.id.dialog_general_positive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(showsVideo(guest, R.id.live_cohost_lo));
        assertEquals(guest.getString(R.string.go_live), ((Button) goLive).getText().toString());
        AppTest.waitFor("the co-host gone from the host's screen", () -> live.mUsers.isEmpty());
        assertTrue(showsVideo(guest, R.id.live_container));
    }

    @Test
    public void anyMemberCohostsAStreamOpenToAll() {
        LiveSteps.signIn(FAN, "Fanny");
        LiveSteps.signIn(HOST, "Hosty");
        StreamSetupActivity setup = setup();
        setup.<EditText>findViewById(R.id.streamsetup_title).setText("Open nets");
        setup.<SwitchCompat>findViewById(R.id.streamsetup_cohosts_switch).setChecked(true);
        setup.<SwitchCompat>findViewById(R.id.streamsetup_cohosts_all_switch).setChecked(true);
        setup.findViewById(R.id.streamsetup_next).performClick();
        StreamActivity live = goLive(LiveSteps.follow(setup, StreamActivity.class).get());
        background(live);

        // A member who was not named opens the stream from the feed and goes live beside the host.
        LiveSteps.signIn(FAN, "Fanny");
        StreamActivity guest = watchFromTheFeed("Open nets");
        View goLive = guest.findViewById(R.id.live_golive);
        AppTest.waitFor("the offer to co-host", () -> showsVideo(guest, R.id.live_container) && goLive.getVisibility() == View.VISIBLE);
        goLive.performClick();
        AppTest.waitFor("the co-host's own video", () -> showsVideo(guest, R.id.live_cohost_lo));
        AppTest.waitFor("the co-host on the host's screen", () -> live.mUsers.size() == 1);
    }

    @Test
    public void goLiveRefusedByTheServerLeavesTheHostOffAir() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        StoreAccess.verify(AppTest.server(), host, true);
        LiveSteps.signIn(HOST, "Hosty");
        StreamSetupActivity setup = setup();
        setup.<SwitchCompat>findViewById(R.id.streamsetup_paidcontent_switch).setChecked(true);
        // The host's verification, which paid streams need, is withdrawn during the setup.
        StoreAccess.verify(AppTest.server(), host, false);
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
}
