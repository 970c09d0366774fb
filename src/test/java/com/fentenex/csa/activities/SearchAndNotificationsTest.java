package com.fentenex.csa.activities;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioButton;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search from the main toolbar (people, hashtags) and the notifications screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndNotificationsTest {

    private Application mApp;
    private FeedSteps.Person mSipho, mMe;

    @Before
    public void setUp() {
        mApp = AppTest.start();
        mSipho = FeedSteps.person("Sipho");
        FeedSteps.signInMember(mApp, "Thandi");
        mMe = FeedSteps.me(mApp);
    }

    private SearchActivity openSearch() {
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        main.findViewById(R.id.toolbar_search).performClick();
        return AppTest.follow(main, SearchActivity.class);
    }

    private static RecyclerView search(SearchActivity search, int tab, String query, String expected) {
        ((RadioButton) search.findViewById(tab)).setChecked(true);
        ((SearchView) search.findViewById(R.id.toolbar_search)).setQuery(query, true);
        RecyclerView results = search.findViewById(R.id.search_recycler);
        AppTest.waitFor(expected, () -> FeedSteps.rowTexts(results).contains(expected));
        return results;
    }

    @Test
    public void personIsFoundAndOpened() {
        SearchActivity search = openSearch();
        RecyclerView results = search(search, R.id.search_people, "Sip", "Sipho");

        FeedSteps.row(results, FeedSteps.rowWith(results, "Sipho")).performClick();
        ProfileActivity profile = AppTest.follow(search, ProfileActivity.class);
        AppTest.waitFor("Sipho's profile", () -> FeedSteps.rowTexts(profile.findViewById(R.id.profile_recycler)).contains("Sipho"));
    }

    @Test
    public void hashtagIsFoundAndItsPostsShown() {
        mSipho.post("Nets at six #training");
        SearchActivity search = openSearch();
        RecyclerView results = search(search, R.id.search_moments, "train", "training");

        FeedSteps.row(results, FeedSteps.rowWith(results, "training")).performClick();
        HashtagActivity hashtag = AppTest.follow(search, HashtagActivity.class);
        RecyclerView posts = hashtag.findViewById(R.id.feed_recycler);
        AppTest.waitFor("the tag's posts", () -> FeedSteps.rowTexts(posts).contains("Nets at six #training"));
    }

    @Test
    public void commentNotificationOpensThePost() throws Exception {
        String id = mMe.post("My post");
        mSipho.call("API/feed/CreateComment", "feeditem_id", id, "description", "Nice");
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        main.findViewById(R.id.ab_notification).performClick();
        NotificationsActivity notes = AppTest.follow(main, NotificationsActivity.class);
        RecyclerView list = notes.findViewById(R.id.notification_recycler);
        AppTest.waitFor("the notification", () -> FeedSteps.rowTexts(list).contains("Sipho"));

        FeedSteps.row(list, FeedSteps.rowWith(list, "Sipho")).performClick();
        ExtendedFeedItemActivity detail = AppTest.follow(notes, ExtendedFeedItemActivity.class);
        RecyclerView comments = detail.findViewById(R.id.extendedfeeditem_comment_recycler);
        AppTest.waitFor("the post and its comment", () -> FeedSteps.rowTexts(comments).containsAll(java.util.Arrays.asList("My post", "Nice")));
        AppTest.waitFor("the notification read", () -> ((JSONObject) mMe.call("API/Notifications/GetNotifications"))
                .optJSONArray("notifications").optJSONObject(0).optBoolean("is_unread", true) == false);
    }
}
