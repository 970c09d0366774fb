package com.fentenex.csa.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: no session sends the user to sign in; a guest sign-in lands on the tabs with the feed. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Before
    public void setUp() {
        AppTest.start();
    }

    @Test
    public void guestSignInLandsOnTheFeed() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity first = AppTest.launch(MainActivity.class, launch);
        RegisterActivity register = AppTest.follow(first, RegisterActivity.class);

        register.findViewById(R.id.register_guest).performClick();
        AppTest.waitFor("the guest session", () -> org.robolectric.Shadows.shadowOf(register).peekNextStartedActivity() != null);
        MainActivity main = AppTest.follow(register, MainActivity.class);

        RecyclerView feed = main.findViewById(R.id.feed_recycler);
        AppTest.waitFor("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        System.out.println(AppTest.visibleTexts(main.getWindow().getDecorView()));
        assertTrue(feed.getAdapter().getItemCount() > 0);
    }
}
