package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The main screen's feed tabs (home and premium) and the post rows PostsGeneralAdapter draws. */
@RunWith(RobolectricTestRunner.class)
public class FeedTabsTest {

    private Application mApp;
    private FeedSteps.Person mSipho;

    @Before
    public void setUp() throws Exception {
        mApp = AppTest.start();
        mSipho = FeedSteps.person("Sipho");
    }

    private MainActivity openMain() {
        return AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static RecyclerView waitForRow(MainActivity main, Class<?> tab, String text) {
        RecyclerView list = FeedSteps.tabList(main, tab, R.id.feed_recycler);
        AppTest.waitFor(text, () -> FeedSteps.rowTexts(list).contains(text));
        return list;
    }

    @Test
    public void homeFeedShowsEachKindOfPost() throws Exception {
        String text = mSipho.post("Plain words");
        JSONObject media = new JSONObject().put("id", "m1").put("width", 640).put("height", 480);
        mSipho.call("API/Feed/CreateFeedItem", "media_type", 2, "description", "A photo", "media_data", media);
        mSipho.call("API/Feed/CreateFeedItem", "media_type", 4, "description", "Read this", "url", "https://example.org/story");
        mSipho.call("API/Feed/CreateFeedItem", "media_type", 5, "description", "A video", "media_data", media, "video_duration", 12);
        mSipho.call("API/Feed/CreateFeedItem", "feeditem_id", text, "description", "Sharing this");
        mSipho.call("api/GroupConversations/CreateGroup", "name", "Lions fans", "post_description", "Join us");
        FeedSteps.signInMember(mApp, "Thandi");

        MainActivity main = openMain();
        RecyclerView list = waitForRow(main, FeedFragment.class, "Join us");
        List<String> rows = FeedSteps.rowTexts(list);
        for (String shown : new String[]{"Plain words", "A photo", "Read this", "A video", "Sharing this", "Lions fans", "Lions"})
            assertTrue(shown + " in " + rows, rows.contains(shown));
        assertTrue(rows.toString(), rows.stream().anyMatch(t -> t.startsWith("Who will top the table")));

        // The shared post shows the post it shares inside it, and opens in detail.
        int shared = FeedSteps.rowWith(list, "Sharing this");
        assertTrue(AppTest.visibleTexts(FeedSteps.row(list, shared)).contains("Plain words"));
        FeedSteps.row(list, shared).performClick();
        ExtendedFeedItemActivity detail = AppTest.follow(main, ExtendedFeedItemActivity.class);
        AppTest.waitFor("the post in detail", () -> AppTest.visibleTexts(detail.getWindow().getDecorView()).contains("Sharing this"));
    }

    @Test
    public void homeFeedAppendsTheNextPageAtItsEnd() {
        for (int i = 1; i <= 27; i++) mSipho.post("Post " + i);
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        // Reading the rows brings the list to its last one.
        RecyclerView list = waitForRow(main, FeedFragment.class, "Post 27");
        AppTest.waitFor("the second page", () -> FeedSteps.rowTexts(list).contains("Post 1"));
    }

    @Test
    public void youtubePostPlaysInTheVideoScreen() {
        mSipho.call("API/Feed/CreateFeedItem", "media_type", 3, "description", "Watch this", "url", "https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        RecyclerView list = waitForRow(main, FeedFragment.class, "Watch this");

        ((android.view.ViewGroup) FeedSteps.row(list, FeedSteps.rowWith(list, "Watch this")).findViewById(R.id.feed_center)).getChildAt(0).performClick();
        YoutubeVideoActivity video = AppTest.follow(main, YoutubeVideoActivity.class);
        WebView web = video.findViewById(R.id.shop_webview);
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void premiumTabShowsPremiumPosts() {
        mSipho.call("api/Live/StartStream", "description", "Premium talk", "is_premium", true);
        mSipho.post("Free words");
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        waitForRow(main, FeedFragment.class, "Free words");

        main.findViewById(R.id.main_bottom_tabbar_icon2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView premium = waitForRow(main, PremiumFragment.class, "Premium talk");
        assertTrue(!FeedSteps.rowTexts(premium).contains("Free words"));
    }

    @Test
    public void postRowPreviewsItsCommentsAndShares() {
        String id = mSipho.post("Great catch!");
        mSipho.call("API/feed/CreateComment", "feeditem_id", id, "description", "Thanks all");
        FeedSteps.person("Lindi").call("API/Feed/CreateFeedItem", "feeditem_id", id, "description", "Wow");
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        RecyclerView list = waitForRow(main, FeedFragment.class, "Thanks all");

        android.view.View row = FeedSteps.row(list, FeedSteps.rowWith(list, "Thanks all"));
        assertTrue(AppTest.visibleTexts(row.findViewById(R.id.feed_post_shares)).contains("Wow"));
        RecyclerView comments = row.findViewById(R.id.feed_post_comments);
        FeedSteps.row(comments, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ExtendedFeedItemActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, ((com.fentenex.core.model.FeedItem) detail.getSerializableExtra("FeedItem")).getId());
        assertTrue(detail.hasExtra("CommentId"));
    }

    @Test
    public void suggestedGroupsLeadTheHomeFeed() {
        mSipho.call("api/GroupConversations/CreateGroup", "name", "Night owls");
        mSipho.post("Plain words");
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        RecyclerView list = waitForRow(main, FeedFragment.class, "Night owls");

        android.view.ViewGroup groups = (android.view.ViewGroup) ((android.view.ViewGroup) FeedSteps.row(list, 0)).getChildAt(0);
        groups.getChildAt(0).performClick();
        GroupJoinActivity join = AppTest.follow(main, GroupJoinActivity.class);
        assertTrue(AppTest.visibleTexts(join.getWindow().getDecorView()).contains("Night owls"));
    }

    @Test
    public void featuredPostsCarouselOpensAPost() {
        FeedSteps.verify(mSipho);
        String id = mSipho.post("Official news");
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        RecyclerView list = waitForRow(main, FeedFragment.class, "Official news");

        RecyclerView featured = FeedSteps.carousel(list, PostCarousellAdapter.class);
        FeedSteps.row(featured, FeedSteps.rowWith(featured, "Official news")).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ExtendedFeedItemActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, ((com.fentenex.core.model.FeedItem) detail.getSerializableExtra("FeedItem")).getId());
    }

    @Test
    public void suggestedProfilesCarouselFollowsAndDismisses() throws Exception {
        FeedSteps.Person lindi = FeedSteps.person("Lindi");
        mSipho.post("Plain words");
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        RecyclerView list = waitForRow(main, FeedFragment.class, "Plain words");
        RecyclerView people = FeedSteps.carousel(list, ProfileCarousellAdapter.class);
        FeedSteps.Person me = FeedSteps.me(mApp);

        // Each tile leaves the carousel as it is used, and the server keeps what was chosen.
        FeedSteps.row(people, FeedSteps.rowWith(people, "Sipho")).findViewById(R.id.item_userlist_follow).performClick();
        assertFalse(FeedSteps.rowTexts(people).contains("Sipho"));
        FeedSteps.row(people, FeedSteps.rowWith(people, "Lindi")).findViewById(R.id.profilesuggestion_thumb_cancel).performClick();
        assertFalse(FeedSteps.rowTexts(people).contains("Lindi"));
        AppTest.waitFor("Sipho followed", () -> ((JSONObject) me.call("API/profiles/GetFullDetails", "public_user_id", mSipho.uid)).optBoolean("is_favorite"));
        AppTest.waitFor("Lindi no longer suggested", () -> !me.call("API/profiles/GetSuggestedProfiles").toString().contains(lindi.uid));
        assertFalse(((JSONObject) me.call("API/profiles/GetFullDetails", "public_user_id", lindi.uid)).optBoolean("is_favorite"));
    }

    @Test
    public void suggestedProfilesNameOpensTheProfile() {
        mSipho.post("Plain words");
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        RecyclerView people = FeedSteps.carousel(waitForRow(main, FeedFragment.class, "Plain words"), ProfileCarousellAdapter.class);

        FeedSteps.row(people, FeedSteps.rowWith(people, "Sipho")).findViewById(R.id.item_userlist_name).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(mSipho.uid, ((com.fentenex.core.model.ProfileItem) profile.getSerializableExtra("Profile")).getUserId());
    }
}
