package com.fentenex.csa.activities;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Discover and People tabs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverAndPeopleTest {

    private Application mApp;
    private FeedSteps.Person mSipho, mMe;

    @Before
    public void setUp() throws Exception {
        mApp = AppTest.start();
        mSipho = FeedSteps.person("Sipho");
        mSipho.call("API/Feed/CreateFeedItem", "media_type", 2, "description", "Nets at six #training",
                "media_data", new JSONObject().put("id", "m1").put("width", 640).put("height", 480));
        FeedSteps.signInMember(mApp, "Thandi");
        mMe = FeedSteps.me(mApp);
    }

    private MainActivity openTab(int icon) {
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        main.findViewById(icon).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void discoverThumbnailOpensThePostInTheList() {
        MainActivity main = openTab(R.id.main_bottom_tabbar_icon1);
        RecyclerView grid = FeedSteps.tabList(main, DiscoverFragment.class, R.id.discover_thumb_grid);
        AppTest.waitFor("the thumbnails", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);

        FeedSteps.row(grid, 1).performClick();
        RecyclerView list = FeedSteps.tabList(main, DiscoverFragment.class, R.id.discover_recycler);
        AppTest.waitFor("the post list", () -> list.getVisibility() == View.VISIBLE && FeedSteps.rowTexts(list).contains("Nets at six #training"));
    }

    @Test
    public void trendingHashtagOpensItsPosts() {
        MainActivity main = openTab(R.id.main_bottom_tabbar_icon1);
        RecyclerView grid = FeedSteps.tabList(main, DiscoverFragment.class, R.id.discover_thumb_grid);
        AppTest.waitFor("the trending tags", () -> {
            RecyclerView tags = FeedSteps.row(grid, 0).findViewById(R.id.discover_hashtag_recycler);
            return tags != null && tags.getAdapter() != null && tags.getAdapter().getItemCount() > 0;
        });
        RecyclerView tags = FeedSteps.row(grid, 0).findViewById(R.id.discover_hashtag_recycler);

        FeedSteps.row(tags, 0).findViewById(R.id.hashtag_image).performClick();
        HashtagActivity hashtag = AppTest.follow(main, HashtagActivity.class);
        RecyclerView posts = hashtag.findViewById(R.id.feed_recycler);
        AppTest.waitFor("the tag's posts", () -> FeedSteps.rowTexts(posts).contains("Nets at six #training"));
    }

    @Test
    public void peopleTabOpensAProfileAndFollowsATeam() {
        MainActivity main = openTab(R.id.main_bottom_tabbar_icon4);
        RecyclerView people = FeedSteps.tabList(main, PeopleFragment.class, R.id.users_recycler);
        AppTest.waitFor("the suggestions", () -> FeedSteps.rowTexts(people).contains("Sipho"));
        RecyclerView teams = FeedSteps.row(people, 0).findViewById(R.id.aroundme_players);
        AppTest.waitFor("the teams", () -> FeedSteps.rowTexts(teams).contains("Lions"));

        FeedSteps.row(teams, FeedSteps.rowWith(teams, "Lions")).findViewById(R.id.item_team_follow).performClick();
        AppTest.waitFor("the team followed", () -> ((JSONObject) mMe.call("API/profiles/GetFullDetails", "public_user_id", "LIO")).optBoolean("is_favorite"));

        FeedSteps.row(people, FeedSteps.rowWith(people, "Sipho")).performClick();
        ProfileActivity profile = AppTest.follow(main, ProfileActivity.class);
        AppTest.waitFor("Sipho's profile", () -> FeedSteps.rowTexts(profile.findViewById(R.id.profile_recycler)).contains("Nets at six #training"));
    }
}
