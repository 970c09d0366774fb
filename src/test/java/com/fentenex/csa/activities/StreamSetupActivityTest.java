package com.fentenex.csa.activities;

import static com.fentenex.csa.activities.StreamSteps.FAN;
import static com.fentenex.csa.activities.StreamSteps.HOST;
import static com.fentenex.csa.activities.StreamSteps.draft;
import static com.fentenex.csa.activities.StreamSteps.goLive;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import java.util.Collections;

/**
 * Configuring a live broadcast: what StreamSetupActivity and its co-host picker hand to the
 * stream the host then starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSetupActivityTest {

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
    public void setupHandsTheChosenCohostToTheStream() {
        String host = LiveSteps.signIn(HOST, "Hosty");
        String cohost = LiveSteps.signIn(FAN, "Cohosty");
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
}
