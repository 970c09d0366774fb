package com.fentenex.csa.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;
import com.fentenex.csa.activities.MainActivity;
import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The radio: the main screen's radio button plays the club's stream in the foreground, until a second tap or the notification's Pause. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    private Application mApp;
    private MainActivity mMain;

    @Before
    public void setUp() {
        mApp = AppTest.start();
        FeedSteps.signInMember(mApp, "Listener");
        mMain = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Taps the radio button and runs the service it starts, as Android would. */
    private ServiceController<RadioService> tapToPlay() {
        assertTrue(mMain.findViewById(R.id.ab_radio).isShown());
        mMain.findViewById(R.id.ab_radio).performClick();
        return Robolectric.buildService(RadioService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Hands the pause the app sent on to the service, and checks that the radio stops. */
    private void stops(ServiceController<RadioService> radio) {
        Intent pause = shadowOf(mApp).getNextStartedService();
        assertEquals("action_pause", pause.getAction());
        radio.withIntent(pause).startCommand(0, 2);
        assertTrue(shadowOf(radio.get()).isStoppedBySelf());
        radio.destroy();
        assertFalse(PreferenceManager.getInstance(mApp).getBoolean("radio_is_on", true));
    }

    @Test
    public void radioButtonPlaysTheStreamUntilTappedAgain() {
        ServiceController<RadioService> radio = tapToPlay();
        assertTrue(PreferenceManager.getInstance(mApp).getBoolean("radio_is_on", false));
        Notification shown = shadowOf(radio.get()).getLastForegroundNotification();
        assertEquals("CSA Radio", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Match Day FM", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FcmService.NOTIFICATION_CHANNEL_SILENT_ID, shown.getChannelId());
        Player player = ReflectionHelpers.getField(radio.get(), "mPlayer");
        AppTest.waitFor("the stream to play", () -> {
            AccountSteps.pass(50);
            return player.isPlaying();
        });
        assertEquals(Uri.parse(AppTest.server().baseUrl() + "/radio/live.m3u8"), player.getCurrentMediaItem().playbackProperties.uri);

        mMain.findViewById(R.id.ab_radio).performClick();
        stops(radio);
    }

    @Test
    public void notificationPauseStopsTheRadio() throws Exception {
        ServiceController<RadioService> radio = tapToPlay();
        // The notification's broadcast reaches the app's receiver, which starts the service with the action
        shadowOf(radio.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        AppTest.waitFor("the broadcast", () -> true);
        stops(radio);
    }
}
