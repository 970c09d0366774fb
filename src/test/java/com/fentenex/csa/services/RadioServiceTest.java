package com.fentenex.csa.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.csa.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The radio: a started service playing the stream in the foreground, with a Pause that stops it. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    @Test
    public void radioPlaysInTheForegroundUntilPaused() throws Exception {
        Application app = AppTest.start();
        PreferenceManager prefs = PreferenceManager.getInstance(app);
        prefs.setString("radio_channel_name", "Match Day FM");
        prefs.setBoolean("radio_is_on", true);
        Intent play = new Intent(app, RadioService.class).putExtra("URL", AppTest.server().baseUrl() + "/radio/live.m3u8");
        ServiceController<RadioService> radio = Robolectric.buildService(RadioService.class, play).create().startCommand(0, 1);

        Notification shown = shadowOf(radio.get()).getLastForegroundNotification();
        assertEquals("CSA Radio", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Match Day FM", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FcmService.NOTIFICATION_CHANNEL_SILENT_ID, shown.getChannelId());

        // Pause: the notification's broadcast reaches the app's receiver, which starts the service with the action
        shown.actions[0].actionIntent.send();
        AppTest.waitFor("the broadcast", () -> true);
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals("action_pause", pause.getAction());
        radio.withIntent(pause).startCommand(0, 2);
        assertTrue(shadowOf(radio.get()).isStoppedBySelf());
        radio.destroy();
        assertFalse(prefs.getBoolean("radio_is_on", true));
    }
}
