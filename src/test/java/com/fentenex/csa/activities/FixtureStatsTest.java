package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.fentenex.core.model.ProfileItem;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.LiveSteps;
import com.fentenex.csa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The match statistics pages: scoreboard, standings and team statistics, opened by the
 * csa://ballbyball link in the fixtures tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FixtureStatsTest {

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppTest.start();
        LiveSteps.signIn("+15550301", "Statsy");
        mMain = LiveSteps.open(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        // The user taps a csa://ballbyball link; Android hands it to the running main screen.
        LiveSteps.controllerOf(mMain).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("csa://ballbyball")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        LiveSteps.closeAll();
    }

    @Test
    public void scoreboardShowsTheLiveMatchAndOpensAPlayer() {
        RecyclerView innings = mMain.findViewById(R.id.scoreboard_recycler);
        AppTest.waitFor("the scoreboard", () -> innings.getAdapter() != null && innings.getAdapter().getItemCount() > 0);
        // The first innings opens by itself, with its batting header.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        LiveSteps.row(innings, "SR");

        // Row 2 is the innings' first batsman, under the innings and the header.
        View batsman = rowAt(innings, 2);
        assertNotEquals("", ((TextView) batsman.findViewById(R.id.item_scoreboard_playername)).getText().toString());
        batsman.findViewById(R.id.item_scoreboard_playername).performClick();
        Intent profile = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(((ProfileItem) profile.getSerializableExtra("Profile")).getUserId().length() > 0);
    }

    @Test
    public void standingsListTheTeamsUnderTheSeason() {
        swipeTo(1);
        RecyclerView table = mMain.findViewById(R.id.schedule_recycler);
        AppTest.waitFor("the standings", () -> table.getAdapter().getItemCount() == 5);
        LiveSteps.row(table, "Summer League");
        for (String team : new String[]{"LIO", "TIT", "DOL", "WAR"}) LiveSteps.row(table, team);
    }

    @Test
    public void teamStatisticsFillThePage() {
        swipeTo(2);
        TextView played = mMain.findViewById(R.id.teamstats_overall_played);
        AppTest.waitFor("the statistics", () -> played.getText().length() > 0);
        assertTrue(mMain.<TextView>findViewById(R.id.teamstats_total_runs).getText().length() > 0);
        assertTrue(mMain.<TextView>findViewById(R.id.teamstats_topplayers).getText().length() > 0);

        // Back leaves the statistics for the fixtures page, in the fixtures tab.
        mMain.onBackPressed();
        assertEquals(View.GONE, mMain.findViewById(R.id.fixtures_pager).getVisibility());
        assertEquals(3, mMain.<ViewPager2>findViewById(R.id.main_view_pager).getCurrentItem());
        assertTrue(mMain.findViewById(R.id.fixtures_webview).isShown());
    }

    /** Moves the statistics pages to this one, as a swipe does. */
    private void swipeTo(int page) {
        mMain.<ViewPager>findViewById(R.id.fixtures_pager).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View rowAt(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }
}
