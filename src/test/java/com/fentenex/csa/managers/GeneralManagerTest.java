package com.fentenex.csa.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;

import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;
import com.fentenex.csa.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The app-wide services GeneralManager runs: sound effects with vibration, and foreground tracking. */
@RunWith(RobolectricTestRunner.class)
public class GeneralManagerTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = AppTest.start();
    }

    @Test
    public void soundEffectsFollowTheUsersSwitchAndVibrationDoesNot() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        GeneralManager manager = GeneralManager.getInstance(screen.get());
        Field pool = GeneralManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(manager));
        // Android reports the first sample decoded
        sounds.notifyResourceLoaded(R.raw.like, true);
        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);

        PreferenceManager.getInstance(mApp).setBoolean("soundfx_enabled", true);
        manager.playSound(GeneralManager.SOUNDFX_LIKE, GeneralManager.VIBRATE_MEDIUM);
        assertTrue(sounds.wasResourcePlayed(R.raw.like));
        assertArrayEquals(new long[]{0, 300, 500, 300}, shadowOf(vibrator).getPattern());

        sounds.clearPlayed();
        PreferenceManager.getInstance(mApp).setBoolean("soundfx_enabled", false);
        manager.playSound(GeneralManager.SOUNDFX_TRASH, GeneralManager.VIBRATE_LONG);
        assertFalse(sounds.wasResourcePlayed(R.raw.trash));
        assertArrayEquals(new long[]{0, 100, 200, 200, 200, 100, 300, 200, 400}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void aReturnWithinFiveMinutesKeepsTheAppAndAnAbsenceIsNoted() {
        com.fentenex.csa.FeedSteps.signInMember(mApp, "Thandi");
        PreferenceManager prefs = PreferenceManager.getInstance(mApp);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        assertTrue(prefs.getBoolean("app_foreground", false));

        screen.pause().stop();
        assertFalse(prefs.getBoolean("app_foreground", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        screen.start().resume();
        // the shutdown due a minute later was called off (it would end this process)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(prefs.getBoolean("app_foreground", false));

        screen.pause().stop();
        long left = prefs.getLong("app_background_time", 0);
        AppTest.waitFor("two seconds away", () -> System.currentTimeMillis() - left > 2100);
        screen.start().resume();
        assertTrue(prefs.getBoolean("app_was_background", false));
    }

    @Test
    public void anAbsenceOfOverFiveMinutesEndsTheProcess() {
        com.fentenex.csa.FeedSteps.signInMember(mApp, "Thandi");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen.pause().stop();
        int[] exits = com.fentenex.csa.AccountSteps.refuseExit();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        } catch (SecurityException refused) {
            // the exit, refused here so the test goes on
        } finally {
            com.fentenex.csa.AccountSteps.allowExit();
        }
        assertEquals(1, exits[0]);
    }

    @Test
    public void recentHashtagsKeepTheLatestTwentyOnceEach() {
        GeneralManager manager = GeneralManager.getInstance(mApp);
        for (int i = 1; i <= 22; i++) manager.addLastHashtag("#tag" + i);
        manager.addLastHashtag("#tag10");
        List<String> recent = manager.generateLastHashtags();
        assertEquals(20, recent.size());
        assertEquals("#tag3", recent.get(0));
        assertEquals("#tag22", recent.get(19));
    }

    @Test
    public void videoLinksGiveTheirYoutubeId() {
        GeneralManager manager = GeneralManager.getInstance(mApp);
        assertEquals("dQw4w9WgXcQ", manager.getYoutubeVideoID("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42"));
        assertEquals("dQw4w9WgXcQ", manager.getYoutubeVideoID("https://youtu.be/dQw4w9WgXcQ"));
        assertNull(manager.getYoutubeVideoID("https://example.org/watch?v=dQw4w9WgXcQ"));
        assertNull(manager.getYoutubeVideoID("https://youtu.be/short"));
    }
}
