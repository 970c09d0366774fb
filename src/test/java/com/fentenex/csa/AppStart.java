package com.fentenex.csa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's start command: Robolectric as the app's host. It starts the API stand-in, creates the
 * manifest's Application, launches the MAIN/LAUNCHER activity as Android would, follows the screens the
 * app itself opens, prints what the last one shows, and stops. Not part of the test suite (run by name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = AppTest.start();
        System.out.println("API stand-in at " + AppTest.server().baseUrl());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = launch(intent);
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            screen = launch(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppTest.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Starting " + intent.getComponent().getShortClassName());
            return AppTest.launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
