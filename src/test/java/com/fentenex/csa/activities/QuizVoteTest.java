package com.fentenex.csa.activities;

import static org.junit.Assert.assertNull;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.LiveSteps;
import com.fentenex.csa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voting in a quiz post opened from the home feed. */
@RunWith(RobolectricTestRunner.class)
public class QuizVoteTest {

    private static final String QUESTION = "Who will top the table this season? #SummerLeague";

    @Before
    public void setUp() {
        AppTest.start();
    }

    @After
    public void tearDown() {
        LiveSteps.closeAll();
    }

    @Test
    public void voteShowsTheShares() {
        LiveSteps.signIn("+15550501", "Voter");
        MainActivity main = LiveSteps.open(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        RecyclerView feed = main.findViewById(R.id.feed_recycler);
        AppTest.waitFor("the quiz in the feed", () -> LiveSteps.find(feed, QUESTION) != null);
        LiveSteps.row(feed, QUESTION).performClick();
        ExtendedFeedItemActivity post = LiveSteps.follow(main, ExtendedFeedItemActivity.class).get();

        RecyclerView answers = post.findViewById(R.id.feeditem_quiz_recyclerview);
        AppTest.waitFor("the answers", () -> LiveSteps.find(answers, "Titans") != null);
        assertNull(LiveSteps.find(answers, "0%"));
        LiveSteps.row(answers, "Titans").performClick();
        AppTest.waitFor("the shares of the vote", () -> {
            RecyclerView shown = post.findViewById(R.id.feeditem_quiz_recyclerview);
            return LiveSteps.find(shown, "100%") != null && LiveSteps.find(shown, "0%") != null;
        });
    }
}
