package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.ProfileItem;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/** Watching someone's stories from their profile. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    private Application mApp;
    private FeedSteps.Person mSipho;

    @Before
    public void setUp() {
        mApp = AppTest.start();
        mSipho = FeedSteps.person("Sipho");
        mSipho.call("API/Stories/CreateStory", "file_id", "s1", "type", 1, "media_width", 720, "media_height", 1280, "duration", 5);
        FeedSteps.signInMember(mApp, "Thandi");
    }

    /** Sipho's profile, once it lists his stories, and its play-all button tapped. */
    private StoryViewActivity playAll(int stories) {
        ProfileActivity profile = AppTest.launch(ProfileActivity.class, new Intent(mApp, ProfileActivity.class).putExtra("Profile", new ProfileItem(mSipho.uid)));
        RecyclerView list = profile.findViewById(R.id.profile_recycler);
        AppTest.waitFor("the stories", () -> {
            RecyclerView row = FeedSteps.row(list, 0).findViewById(R.id.profile_stories_recycler);
            return row.getAdapter() != null && row.getAdapter().getItemCount() >= stories;
        });
        FeedSteps.row(list, 0).findViewById(R.id.profile_stories_playall).performClick();
        return AppTest.follow(profile, StoryViewActivity.class);
    }

    @Test
    public void playAllOnAProfileShowsTheStoriesAndCountsTheView() {
        StoryViewActivity viewer = playAll(1);
        assertFalse(viewer.isFinishing());
        assertTrue(viewer.findViewById(R.id.pictures_view_pager).isShown());

        // A story counts as seen when it is left after two seconds on screen: here its timer
        // moves on to the end of the list after five.
        long shown = System.currentTimeMillis();
        AppTest.waitFor("two seconds", () -> System.currentTimeMillis() - shown > 2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppTest.waitFor("the view counted", StoriesTest::firstStorySeen);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aVideoThatCannotLoadGivesWayToTheNextStory() throws Exception {
        Thread.sleep(1000);
        mSipho.call("API/Stories/CreateStory", "file_id", "never_uploaded", "type", 2, "media_width", 720, "media_height", 1280, "duration", 5);
        StoryViewActivity viewer = playAll(2);

        // The photo's five seconds and the video's failed loads, with the player's own waits
        // between tries, pass; the viewer gets past both.
        AppTest.waitFor("the end of the stories", () -> {
            AccountSteps.pass(250);
            return viewer.isFinishing();
        });
    }

    @Test
    public void homeStoriesCarouselPlaysTheStoriesInTurnAndOpensTheStoryCamera() throws Exception {
        // A second story, a second later (the viewer tells its pages apart by their time).
        Thread.sleep(1000);
        mSipho.call("API/Stories/CreateStory", "file_id", "s2", "type", 1, "media_width", 720, "media_height", 1280, "duration", 5);
        FeedSteps.me(mApp).call("API/Profiles/AddToFavorites", "user_id_favorite", mSipho.uid);
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        RecyclerView list = FeedSteps.tabList(main, FeedFragment.class, R.id.feed_recycler);
        AppTest.waitFor("the stories row", () -> {
            try {
                return FeedSteps.carousel(list, StoryCarousellAdapter.class) != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        RecyclerView stories = FeedSteps.carousel(list, StoryCarousellAdapter.class);
        FeedSteps.row(stories, FeedSteps.rowWith(stories, "Sipho")).performClick();
        StoryViewActivity viewer = AppTest.follow(main, StoryViewActivity.class);
        androidx.viewpager2.widget.ViewPager2 pager = viewer.findViewById(R.id.pictures_view_pager);

        // Holding the first story (a drag) stops its timer; letting go plays it again.
        AppTest.waitFor("the first story", () -> pager.getCurrentItem() == 0 && pager.getChildCount() > 0);
        pager.beginFakeDrag();
        pager.fakeDragBy(-10f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, pager.getCurrentItem());
        pager.endFakeDrag();
        for (int page = 0; page < 2; page++) {
            final int shownPage = page;
            AppTest.waitFor("story " + page, () -> pager.getCurrentItem() == shownPage);
            long shown = System.currentTimeMillis();
            AppTest.waitFor("two seconds", () -> System.currentTimeMillis() - shown > 2100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // Past the last story the viewer closes; the first, left after its five seconds, is seen.
        assertTrue(viewer.isFinishing());
        AppTest.waitFor("the view counted", StoriesTest::firstStorySeen);

        // The first tile makes a story: the camera screen first asks for the camera (Robolectric
        // has none to show).
        FeedSteps.row(stories, 0).performClick();
        StoryCreateActivity create = AppTest.follow(main, StoryCreateActivity.class);
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && AppTest.visibleTexts(ask.getWindow().getDecorView()).contains(create.getString(R.string.use_camera_let_see_pictures_video)));
    }

    /** Whether the first story on the API stand-in has a viewer. */
    @SuppressWarnings("unchecked")
    private static boolean firstStorySeen() {
        Object story = ((Map<String, Object>) FeedSteps.stored("stories")).values().iterator().next();
        try {
            java.lang.reflect.Field viewers = story.getClass().getDeclaredField("viewers");
            viewers.setAccessible(true);
            return !((Map<?, ?>) viewers.get(story)).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
