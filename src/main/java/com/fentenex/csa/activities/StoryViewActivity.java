/*
 * Shows stories full screen in a swipeable pager with one fragment per story, and hands the
 * possibly extended list, the ids of deleted stories and the last position back to the caller when
 * it closes. handleIntent reads the launch extras and then does one of three things: it requests a
 * single reward story, it closes the screen because there is nothing valid to show, or it trims
 * the list. The adapter is attached only inside the interstitial ad callback. From then on, page
 * callbacks start and pause playback in the current fragment and request more stories near the end
 * of the list. The results arrive as EventBus events that add to mStories and notify the adapter.
 * mStories and mPosition are shared by the activity, the adapter and the page callback.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fentenex.core.model.Stories;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoryViewActivity extends FentenexBaseActivity {

    private static final String TAG = StoryViewActivity.class.getSimpleName();

    private ViewPager2 mViewPager;

    private StoryPagerAdapter mPagerAdapter;

    /**
     * True while a request for more stories is pending, which stops onPageSelected from sending
     * another. A non-empty Stories event or a reward Story clears it; an empty response leaves it
     * set.
     */
    private boolean isLoadingMore;
    private boolean isUserStories;
    private boolean isRewardStory;
    private boolean isOnlyRecent;
    /**
     * Index of the shown story in mStories. onPageSelected compares it with the new page to tell
     * "next" from "back" before it updates it.
     */
    private int mPosition;

    private Stories mStories;

    private String mUserId;

    /**
     * Filled by deleteStory and returned under "DeletedStories".
     */
    private ArrayList<String> mDeletedStoryIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the adapter exists so that mStories and the flags are ready; if it calls
        // finishWithResult, the rest of onCreate still runs.
        handleIntent();
        setContentView(R.layout.activity_story);

        initUI();
        initButtons();

        // No page renders until this callback runs. The preference decides the ad flag and
        // defaults to true.
        mGeneralManager.showInterstitialAd(() -> {
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setCurrentItem(mPosition, false);

            // handleIntent lets the user's own recent stories through even with no list, so the
            // list is requested here.
            if (isUserStories && isOnlyRecent && TextUtils.isEmpty(mUserId)) {
                mDataManager.requestUserStories(null, null, null, false, true, isOnlyRecent);
            }
        }, mPreferenceManager.getBoolean("interstitial_story_enabled", true));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/StoryPlayer");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.w(TAG,"onDestroy");
        mPagerAdapter = null;
        mViewPager = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Bounds check before reading the current story for analytics. Media type 2 is reported as
        // "Video" and any other type as "Image".
        if (mStories != null &&
                mStories.getStories() != null &&
                mStories.getStories().size() > mPosition &&
                mStories.getStories().get(mPosition) != null
        ) {
            googleAnalyticsSendStoryEvent("Story_Navigation", mStories.getStories().get(mPosition).getId(),
                    mStories.getStories().get(mPosition).getMediaType() == 2 ? "Video" : "Image",
                    "Exit", null);
        }
        // The result must be set before super.onBackPressed finishes the activity.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        // Only event code 189 shows the dialog; every other SystemEvent is ignored here.
        if (event.getEvent() == 189) {
            showGeneralDialog(getString(R.string.the_story_does_not_exist), null,
                    getString(R.string.dialog_ok), null, null, null, true);
        }
    }

    /**
     * Sticky delivery means a Stories event posted before this activity registered still arrives.
     * Reward mode ignores list events because its content comes from onEvent(Story).
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Stories stories) {
        Log.i(TAG, "received Stories Events");
        if (isRewardStory) {
            return;
        }
        if (stories == null || stories.getStories() == null || stories.getStories().size() == 0) {
            stories.setStories(new ArrayList<>());
        } else {
            isLoadingMore = false;
        }
        mStories.addStories(stories.getStories(), stories.isMine());
        if(mStories.getStories().size() > 0)
        {
            // The time of the last story becomes the cursor passed with the next page request in
            // onPageSelected.
            mStories.setLastDate(mStories.getStories().get(mStories.getStories().size() - 1).getTime());
        }
        mPagerAdapter.notifyDataSetChanged();
        // Removed so the same batch is not delivered again to a later subscriber.
        EventBus.getDefault().removeStickyEvent(stories);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Story story) {
        Log.i(TAG, "received Story Event");
        // In reward mode the list becomes the fetched story followed by a "CREATE_STORY" entry.
        if (isRewardStory && story != null) {
            mStories.getStories().clear();
            mStories.addStory(story, true, true);
            mStories.addStory(new Story("CREATE_STORY"), false, false);
            isLoadingMore = false;
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    private void handleIntent() {
        Intent args = getIntent();
        mPosition = args.getIntExtra("Position", 0);
        isUserStories = args.getBooleanExtra("isUserStories", false);
        isRewardStory = args.getBooleanExtra("isRewardStory", false);
        isOnlyRecent = args.getBooleanExtra("isOnlyRecent", false);
        mStories = (Stories) args.getSerializableExtra("Stories");

        mUserId = args.getStringExtra("UserId");
        // Reward mode starts with an empty list and isLoadingMore set until onEvent(Story) fills
        // it.
        if (isRewardStory && args.hasExtra("StoryId")) {
            isLoadingMore = true;
            mDataManager.requestStory(args.getStringExtra("StoryId"), mGeneralManager.getLocationManager().getLocation());
            mStories = new Stories();

        } else if (!(isUserStories && isOnlyRecent && TextUtils.isEmpty(mUserId)) &&
                (mStories == null || mStories.getStories() == null ||mStories.getStories().size() <= 0 || mPosition < (isUserStories ? 0 : 1) || mPosition >= mStories.getStories().size())
        ) {
            // Except for the user's own recent stories, closes when the list is missing or empty
            // or the position is out of range. The lower bound is 1 for general lists, so the
            // position stays at 0 or above if the leading entry is dropped below. Example: with 3
            // stories, position 0 closes the screen, while position 2 is kept and becomes 1 after
            // the drop.
            finishWithResult();
        } else {
            // Only the own-recent-stories case reaches here without a list.
            if (mStories == null) {
                mStories = new Stories();
            }
            if (!isUserStories &&
                    (mStories.getStories().get(0) != null &&
                            ((mStories.getStories().get(0).getOwner() != null &&
                                    mPreferenceManager.getString("uid", "").equals(mStories.getStories().get(0).getOwner().getUserId())
                            ) ||
                                    mStories.getStories().get(0).getId().equals("CREATE_STORY")
                            )
                    )
            ) {//Drop a leading own story or create-story entry
                mStories.getStories().remove(0);
                // Keeps the position on the same story after the removal, for example 3 becomes 2.
                mPosition--;
            }
        }
    }

    private void initUI() {
        // Created here but attached to the pager only after the ad callback.
        mPagerAdapter = new StoryPagerAdapter(this);
        mViewPager = findViewById(R.id.pictures_view_pager);
        // Keeps one neighbouring page on each side alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setUserInputEnabled(true);

        getWindow().getDecorView().setSystemUiVisibility(
                // Hide the status bar
                View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initButtons() {
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Makes sure the first page's player is started once, on the first scroll callback
            // after attachment.
            boolean isFirst = true;
            Fragment fragment;

            @Override
            public void onPageSelected(int position) {
                // mPosition still holds the page being left, so the direction and the reported
                // story refer to it.
                googleAnalyticsSendEvent("Story", "Swipe", position > mPosition ? "next" : "back");
                if (mStories != null &&
                        mStories.getStories() != null &&
                        mStories.getStories().size() > mPosition &&
                        mStories.getStories().get(mPosition) != null
                ) {
                    googleAnalyticsSendStoryEvent("Story_Navigation", mStories.getStories().get(mPosition).getId(),
                            mStories.getStories().get(mPosition).getMediaType() == 2 ? "Video" : "Image",
                            position > mPosition ? "Next" : "Back", null);
                }

                if (position < 0) {
                    mViewPager.setCurrentItem(mPosition, false);
                } else if (position < mStories.getStories().size()) {
                    mPosition = position;
                    // Prefetch needs more than 5 stories and a position within the last 4.
                    // Example: with 10 stories, position 6 gives 10-6=4 and sends a request;
                    // position 5 gives 6 and does not.
                    if (mStories.getStories().size() > 5 && mStories.getStories().size() - position <= 4 && !isLoadingMore) {
                        isLoadingMore = true;
                        if (isUserStories) {
                            // User stories pass mUserId and whether it is set; both branches use
                            // lastDate as the cursor.
                            mDataManager.requestUserStories(mUserId, mStories.getLastDate(), null, false, mUserId != null, isOnlyRecent);
                        } else {
                            mDataManager.requestStories(mStories.getLastDate(), null, false);
                        }
                    }
                } else {
                    // Selecting a page past the end closes the viewer.
                    finishWithResult();
                }

                Log.d(TAG, "onPageSelected position" + position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "onPageScrolled position" + position);

                if (isFirst && (position >= 0 && mPosition >= 0)) {
                    isFirst = false;

                    // FragmentStateAdapter tags its fragments as "f" plus the item id, so the
                    // current fragment is found through getItemId.
                    fragment = getSupportFragmentManager().findFragmentByTag("f" + mPagerAdapter.getItemId(mPosition));
                    if (fragment != null) {
                        ((StoryViewFragment) fragment).startPlayer();
                    }
                }

                // Turns swiping back on after pageFwd turned it off for its animated move.
                mViewPager.setUserInputEnabled(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged State" + state);

                switch (state) {
                    case ViewPager2.SCROLL_STATE_IDLE:
                        // Idle starts the current story's player; dragging and settling pause it
                        // with different flags.
                        fragment = getSupportFragmentManager().findFragmentByTag("f" + mPagerAdapter.getItemId(mPosition));
                        if (fragment != null) {
                            ((StoryViewFragment) fragment).startPlayer();
                        }
                        break;

                    case ViewPager2.SCROLL_STATE_DRAGGING:
                        fragment = getSupportFragmentManager().findFragmentByTag("f" + mPagerAdapter.getItemId(mPosition));
                        if (fragment != null) {
                            ((StoryViewFragment) fragment).pausePlayer(true);
                        }
                        break;

                    case ViewPager2.SCROLL_STATE_SETTLING:
                        fragment = getSupportFragmentManager().findFragmentByTag("f" + mPagerAdapter.getItemId(mPosition));
                        if (fragment != null) {
                            ((StoryViewFragment) fragment).pausePlayer(false);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    public void finishWithResult() {
        Bundle b = new Bundle();
        b.putSerializable("Stories", mStories);
        b.putStringArrayList("DeletedStories", mDeletedStoryIds);
        // Own stories report -1 in place of a position.
        b.putInt("StoriesPosition", isMyStories() ? -1 : mPosition);

        Intent intent = new Intent();
        intent.putExtras(b);
        // When the activity is embedded in a parent activity, the result is set on the parent.
        if (this.getParent() == null) {
            this.setResult(Activity.RESULT_OK, intent);
        } else {
            this.getParent().setResult(Activity.RESULT_OK, intent);
        }
        this.finish();
    }

    public void pageFwd() {
        if (mPagerAdapter == null || mViewPager == null) {
            return;
        }

        // Moves on with animation and blocks touch until onPageScrolled allows it again. At the
        // last story, non-guests are sent to story creation, and every user closes the viewer.
        if (mPosition + 1 < mStories.getStories().size()) {
            try {
                mViewPager.setCurrentItem(mPosition + 1, true);
                mViewPager.setUserInputEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!GeneralManager.isGuest) {
                startActivity(new Intent(this, StoryCreateActivity.class).putExtra("CallToAction", false));
                finishWithResult();
            } else {
                finishWithResult();
            }
        }
    }

    public void deleteStory(Story story) {
        if (mPagerAdapter == null || mViewPager == null || mStories == null || mStories.getStories() == null) {
            return;
        }

        // The id is recorded before the removal, which matches the story by equals, and the pager
        // is then refreshed.
        mDeletedStoryIds.add(story.getId());
        mStories.getStories().remove(story);
        mPagerAdapter.notifyDataSetChanged();
    }

    public boolean isMyStories() {
        return isUserStories && TextUtils.isEmpty(mUserId);
    }

    public boolean isRewardStory() {
        return isRewardStory;
    }

    private class StoryPagerAdapter extends FragmentStateAdapter {
        public StoryPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return StoryViewFragment.newInstance(mStories.getStories().get(position));
        }

        @Override
        public long getItemId(int position) {
            // The item id is the story time in milliseconds, or derived from the story id when the time is missing.
            Story story = mStories != null && mStories.getStories() != null ? mStories.getStories().get(position) : null;
            if (story != null && story.getTime() != null) {
                return TimeFormats.FORMATTERX.parseDateTime(story.getTime()).getMillis();
            }
            // The mask turns the 32-bit hash into a non-negative long; for example, a hashCode of
            // -1 becomes 4294967295.
            return story != null && story.getId() != null ? (story.getId().hashCode() & 0xffffffffL) : 0;
        }

        @Override
        public boolean containsItem(long itemId) {
            if (mStories == null || mStories.getStories() == null) {
                return false;
            }
            for (int i = 0; i < mStories.getStories().size(); i++) {
                if (getItemId(i) == itemId) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the list is missing, so the pager shows nothing.
            return mStories != null && mStories.getStories() != null && mStories.getStories().size() > 0 ? mStories.getStories().size() : 0;
        }
    }
}
