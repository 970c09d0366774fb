package com.fentenex.csa.activities;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Profiles: the user's own, a team's, and someone else's, each opened from where the user taps. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = AppTest.start();
    }

    private static List<String> texts(android.app.Activity activity) {
        return AppTest.visibleTexts(activity.getWindow().getDecorView());
    }

    private static void waitForRows(android.app.Activity activity, int rows) {
        RecyclerView list = activity.findViewById(R.id.feed_recycler);
        AppTest.waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows);
    }

    @Test
    public void myProfileOpensFromTheToolbarWithMyPosts() {
        FeedSteps.signInMember(mApp, "Thandi");
        FeedSteps.me(mApp).post("Match day at last");
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        main.findViewById(R.id.ab_profile).performClick();
        ProfileMyActivity mine = AppTest.follow(main, ProfileMyActivity.class);
        waitForRows(mine, 2);
        AppTest.waitFor("the profile header", () -> texts(mine).contains("About Thandi"));
        List<String> rows = FeedSteps.rowTexts(mine.findViewById(R.id.feed_recycler));
        assertTrue(rows.toString(), rows.contains("Match day at last"));
    }

    @Test
    public void teamPageShowsTheTeamAndItsPosts() {
        FeedSteps.signInMember(mApp, "Thandi");
        ProfileTeamActivity team = AppTest.launch(ProfileTeamActivity.class, new Intent(mApp, ProfileTeamActivity.class).putExtra("TeamKey", "LIO"));
        waitForRows(team, 2);
        AppTest.waitFor("the team", () -> texts(team).contains("Lions"));
        List<String> rows = FeedSteps.rowTexts(team.findViewById(R.id.feed_recycler));
        assertTrue(rows.toString(), rows.stream().anyMatch(t -> t.contains("Who will top the table")));
    }

    @Test
    public void anotherProfileOpensFromTheirPostAndCanBeFollowed() {
        FeedSteps.Person sipho = FeedSteps.person("Sipho");
        sipho.post("Great catch!");
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        RecyclerView feed = FeedSteps.tabList(main, FeedFragment.class, R.id.feed_recycler);
        AppTest.waitFor("Sipho's post", () -> FeedSteps.rowTexts(feed).contains("Great catch!"));
        FeedSteps.row(feed, FeedSteps.rowWith(feed, "Great catch!")).findViewById(R.id.feeditem_name).performClick();
        ProfileActivity profile = AppTest.follow(main, ProfileActivity.class);
        AppTest.waitFor("Sipho's profile", () -> FeedSteps.rowTexts(profile.findViewById(R.id.profile_recycler)).contains("Great catch!"));
        profile.findViewById(R.id.profile_top_follow).performClick();
        FeedSteps.Person me = FeedSteps.me(mApp);
        AppTest.waitFor("the follow", () -> ((org.json.JSONObject) me.call("API/profiles/GetFullDetails", "public_user_id", sipho.uid)).optBoolean("is_favorite"));
    }

    @Test
    public void profileViewsListWhoLookedAtMyProfile() {
        String uid = FeedSteps.signInMember(mApp, "Thandi");
        FeedSteps.person("Sipho").call("API/profiles/GetFullDetails", "public_user_id", uid);
        ProfileMyActivity mine = AppTest.launch(ProfileMyActivity.class, new Intent(mApp, ProfileMyActivity.class));

        org.robolectric.Shadows.shadowOf(mine).clickMenuItem(R.id.menu_profile_views);
        ProfileViewsActivity views = AppTest.follow(mine, ProfileViewsActivity.class);
        AppTest.waitFor("the viewer", () -> FeedSteps.rowTexts(views.findViewById(R.id.groupsuggestion_recyclerview)).contains("Sipho"));
    }

    @Test
    public void eventViewersAreListed() {
        FeedSteps.signInMember(mApp, "Thandi");
        FeedSteps.person("Sipho").call("API/Events/GetEvent", "event_id", "1");
        // No screen in the app starts this one yet: it is given the event as the Events API sends it.
        com.fentenex.core.model.Event event = new com.google.gson.Gson().fromJson("{\"id\":\"1\",\"name\":\"Fan day at the stadium\"}", com.fentenex.core.model.Event.class);
        EventProfileViewsActivity viewers = AppTest.launch(EventProfileViewsActivity.class, new Intent(mApp, EventProfileViewsActivity.class).putExtra("Event", event));
        AppTest.waitFor("the viewer", () -> FeedSteps.rowTexts(viewers.findViewById(R.id.groupsuggestion_recyclerview)).contains("Sipho"));
    }
}
