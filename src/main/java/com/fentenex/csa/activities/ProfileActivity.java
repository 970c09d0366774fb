/*
 * Shows one user's or player's profile: a header with identity, counters, about text, details,
 * photo galleries and stories, placed above a paged list of that user's posts, with optional
 * native and banner ads. onCreate builds a first profile from the intent extras, draws the header
 * and asks mDataManager for the extended profile. The data comes back as EventBus events handled
 * by the onMessageEvent overloads, which rebuild the UI, choose the posts adapter and request
 * stories and posts. mProfile, mFeed and mStories are the shared state that the handlers update
 * and the adapters read, and updateUI redraws the header from mProfile. Scroll listeners page
 * posts and stories through one isLoadingMore flag, and child screens report edits back through
 * onActivityResult.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.clockbyte.admobadapter.AdmobRecyclerAdapterWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Stories;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.RequestParameters;

import im.ene.toro.widget.Container;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends FentenexBaseActivity {

    private final static String TAG = ProfileActivity.class.getSimpleName();
    /**
     * Set only from the PlayerKey extra and null for every other entry extra; it is passed along
     * with the user id when the extended profile is requested.
     */
    private String mKey;
    /**
     * Read once in onCreate from posts_mopub_enabled (default true). It decides whether MoPub
     * native ads may be chosen and whether onDestroy tears down the MoPub adapter.
     */
    private boolean mMopubEnabled;

    //Views
    private Toolbar mToolbar;
    /**
     * Title and value pairs for the detail rows; updateUI shows or hides each pair together,
     * depending on whether the value is present.
     */
    private TextView mToolbarText, mPhotosProfile, mPhotosFeed, mFirstNameTitle, mFirstName, mLastNameTitle, mLastName, mGenderTitle, mGender, mHeightTitle, mHeight, mWeightTitle, mWeight, mBirthdayTitle, mBirthday, mJoinedTitle, mJoined, mCountryTitle, mCountry,
            mCityTitle, mCity, mFacebookTitle, mFacebook, mInstagramTitle, mInstagram, mTwitterTitle, mTwitter, mWebsiteTitle, mWebsite, mPostsTitle;
    private AdView mProfileAdView;
    private MoPubView mProfileAdViewMopub;
    private ProgressBar mProgressBar;
    /**
     * mBadge1 to mBadge4 hold up to four badges in the order of the badge array; mFlag shows the
     * team image for non-players only.
     */
    private ImageView mProfileImage, mFlag, mBadge1, mBadge2, mBadge3, mBadge4;
    private TextView mName, mLocation, mLastSeen, mJersey, mVerified, mFollowersNum, mFollowersText,
            mFollowingNum, mFollowingText, mPostsNum, mPostsText, mAboutTitle, mAbout, mStoriesTitle, mStoriesPlayAll;
    private RecyclerView mStoriesRecycler, mImageRecycler;
    private Button mChat, mFollow, mBlocked, mStats;
    /**
     * Header view inflated in initUI from the player or the user layout and added as the first row
     * of the posts list; most views below are looked up inside it.
     */
    private View mHeader;
    private LinearLayout mBadgeLO;
    /**
     * Toro Container that shows the posts; its adapter is either the feed adapter itself or an ad
     * wrapper around it.
     */
    private Container mPostsRecycler;

    //Others
    private LinearLayoutManager mLinearLayoutManager, mImageLayoutManager, mStoriesLayoutManager;
    /**
     * First visible post position and its pixel offset. They are saved in onPause and applied at
     * the end of updateUI, so a redraw returns the list to where the user left it.
     */
    private int mLastListIndex = 0;
    private int mLastListTop = 0;
    private AdmobRecyclerAdapterWrapper mAdmobAdapter;
    private MoPubRecyclerAdapter mMoPubAdapter;
    /**
     * Refreshes AdMob native ads every 60 s while the AdMob wrapper is in use; cancelled in
     * onDestroy.
     */
    private Timer mUpdateAdsTimer;
    private PostsGeneralAdapter mFeedAdapter;
    private StoriesAdapter mStoriesAdapter;
    private ProfileImageGalleryAdapter mProfileImageAdapter;
    /**
     * Posts shown in the list. It is created empty in initUI, filled by Feed events and edited by
     * activity results and by translation, group and tag events; the feed adapter is built from
     * its item list and refreshed through updatePosts.
     */
    private Feed mFeed;
    /**
     * Current profile; it starts from the intent extras and is replaced by each ProfileExtended
     * event.
     */
    private ProfileExtended mProfile;
    /**
     * This user's stories; null until the first Stories event, and read directly by
     * StoriesAdapter.
     */
    private Stories mStories;
    /**
     * 1 while the profile-gallery tab is chosen, 0 for the feed-gallery tab. It is passed to the
     * gallery adapter to pick the image URL path and read by the picture click to choose the
     * album.
     */
    private int mImageGalleryRel = 1;
    private Menu mMenu;
    /**
     * Shared by the posts and stories scroll listeners so only one page request is outstanding at
     * a time. It is set when a request is sent and cleared in onResume, after a paged Feed that
     * added items, or after a non-empty Stories event.
     */
    private boolean isLoadingMore;
    /**
     * True for profile types 1 and 2. It picks the player header layout, hides chat and last seen,
     * and shows the player detail rows.
     */
    private boolean isPlayer;


    /**
     * The action-bar overlay feature is requested before super.onCreate and setContentView,
     * because window features cannot be requested once content exists. If handleIntent fails, it
     * has already called finish and this returns before any layout is set, so initUI and the
     * request are skipped. Otherwise the header is drawn at once from the partial profile, and the
     * full profile arrives later as a ProfileExtended event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        if (handleIntent()) {
            setContentView(R.layout.activity_profile);
            mMopubEnabled = mPreferenceManager.getBoolean("posts_mopub_enabled", true);
        } else {
            return;
        }

        initUI();

        // When opened with PlayerKey, mProfile is an empty ProfileExtended, so mKey is the only
        // identifier supplied by the caller; for the other extras mKey is null.
        mDataManager.requestProfileExtended(mProfile.getUserId(), mKey, mGeneralManager.getLocationManager().getLocation());
    }

    /**
     * Extras are checked in a fixed order (Profile, Player, FeedItem, PlayerKey) and the first one
     * present wins; for example, an intent holding both FeedItem and PlayerKey uses the FeedItem.
     * It returns false after finish() when no known extra is present or when the Player extra
     * deserializes to null, so the caller must stop its setup.
     */
    private boolean handleIntent() {
        Intent intent = getIntent();

        if (intent.hasExtra("Profile")) {
            ProfileItem item = (ProfileItem) intent.getSerializableExtra("Profile");
            mProfile = new ProfileExtended(item);
        } else if (intent.hasExtra("Player")) {
            mProfile = (ProfileExtended) intent.getSerializableExtra("Player");
        } else if (intent.hasExtra("FeedItem")) {
            FeedItem item = (FeedItem) intent.getSerializableExtra("FeedItem");
            mProfile = new ProfileExtended(item);
        } else if (intent.hasExtra("PlayerKey")) {
            mKey = intent.getStringExtra("PlayerKey");
            mProfile = new ProfileExtended();

        } else {
            finish();
            return false;
        }

        if (mProfile == null) {
            finish();
            return false;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * isLoadingMore is cleared on every resume, so paging held back by an unanswered request can
     * start again after the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Profile/View");
        isLoadingMore = false;
    }

    /**
     * Records the first visible row and its top relative to the list's top padding; for example, a
     * child top at 40 px with 16 px of padding stores 24. A missing child stores 0. updateUI
     * passes both values to scrollToPositionWithOffset.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mLinearLayoutManager != null) {
            mLastListIndex = mLinearLayoutManager.findFirstVisibleItemPosition();
            View v = mPostsRecycler.getChildAt(0);
            mLastListTop = (v == null) ? 0 : (v.getTop() - mPostsRecycler.getPaddingTop());
        }
    }

    /**
     * Ad views, ad adapters and the refresh timer are released before super.onDestroy. Each one is
     * null-checked because which ad path was set up depends on preferences and on whether a
     * profile event arrived. The MoPub adapter is destroyed only while it still has observers.
     */
    @Override
    public void onDestroy() {
        if (mMopubEnabled && mMoPubAdapter != null && mMoPubAdapter.hasObservers()) {
            mMoPubAdapter.destroy();
        }
        if (mProfileAdViewMopub != null) {
            mProfileAdViewMopub.destroy();
        }
        if (mProfileAdView != null) {
            mProfileAdView.destroy();
        }
        if (mAdmobAdapter != null) {
            mAdmobAdapter.destroyAds();
        }
        if (mUpdateAdsTimer != null) {
            mUpdateAdsTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Request 9306 returns an edited or deleted FeedItem. Request 9303 is the code this screen
     * uses to start StoryViewActivity, and it returns the updated Stories. Other codes and
     * cancelled results only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 9306 && resultCode == Activity.RESULT_OK) {
            FeedItem item = (FeedItem) data.getSerializableExtra("FeedItem");
            boolean isDeleted = data.getBooleanExtra("Deleted", false);

            // A deletion is matched by id, and the first match is removed from both mFeed and the
            // adapter. The loop breaks right after removing, so the for-each never continues over
            // the changed list.
            if (isDeleted) {
                String id = item.getId();
                if (id != null) {
                    for (FeedItem feedItem : mFeed.getFeedItems()) {
                        if (id.equals(feedItem.getId())) {
                            mFeed.getFeedItems().remove(feedItem);
                            mFeedAdapter.removeItem(feedItem);
                            break;
                        }
                    }
                }

            } else {
                // An existing post is found through contains and indexOf, so FeedItem.equals
                // decides the match. The returned item takes over relatedData and taggedProfiles
                // from the stored copy before it replaces that copy at the same index. A post that
                // is not found is inserted at the top.
                if (mFeed != null && mFeed.getFeedItems() != null && mFeed.getFeedItems().contains(item)) {
                    int index = mFeed.getFeedItems().indexOf(item);
                    item.setRelatedData(mFeed.getFeedItems().get(index).getRelatedData());
                    item.setTaggedProfiles(mFeed.getFeedItems().get(index).getTaggedProfiles());
                    mFeed.getFeedItems().set(index, item);
                } else {
                    mFeed.getFeedItems().add(0, item);
                }
                mFeedAdapter.updatePosts(mFeed.getFeedItems());
            }

        } else if (requestCode == 9303 && resultCode == Activity.RESULT_OK) {
            // Stories from the viewer are merged into mStories with updateStories; nothing happens
            // until the first Stories event has set mStories.
            Stories stories = (Stories) data.getSerializableExtra("Stories");
            if (stories != null && mStories != null) {
                mStories.updateStories(stories.getStories(), null);
                mStoriesAdapter.notifyDataSetChanged();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mMenu is kept so event handlers and updateUI can retitle the block item later, when no
        // menu parameter is at hand.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        menu.findItem(R.id.menu_block_user).setTitle(getString(mProfile.isBlocked() ? R.string.unblock : R.string.block_user));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Retitles the block item each time the menu is prepared, so the invalidateOptionsMenu
        // call after a new profile shows Block or Unblock to match mProfile.
        mMenu.findItem(R.id.menu_block_user).setTitle(getString(mProfile.isBlocked() ? R.string.unblock : R.string.block_user));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes with the activity transition, then runs the back handling
                // and finish.
                supportFinishAfterTransition();
                onBackPressed();
                finish();
                return true;
            // Only sends the request; mProfile and the menu title change when the answer arrives
            // as SystemEvent 34 to 37.
            case R.id.menu_block_user:
                if (mProfile.isBlocked()) {
                    mDataManager.requestProfileUnBlock(mProfile.getUserId());
                } else {
                    mDataManager.requestProfileBlock(mProfile.getUserId());
                }
                return true;
            case R.id.menu_report_user:
                showReportUserDialog(mProfile.getUserId(), 6);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Main handler for the full profile. It replaces mProfile, recomputes isPlayer, rebuilds
     * header and adapters through initUI, wires clicks through initButtons and picks an ad setup
     * for the posts list. It then requests stories and, when the post count is above zero, the
     * first page of posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtended profile) {
        if (profile != null) {

            // Restore the gallery scroll position after reload
            if (mImageLayoutManager != null) {
                // The gallery position and left offset are captured before initUI replaces the
                // header. The Runnable reads the mImageLayoutManager field when it runs 300 ms
                // later, so it scrolls the layout manager that initUI creates below.
                final int currentListLocation = mImageLayoutManager.findFirstVisibleItemPosition();
                View v = mImageRecycler.getChildAt(0);
                final int lastListLeft = (v == null) ? 0 : (v.getLeft() - mImageRecycler.getPaddingLeft());
                mImageRecycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mImageLayoutManager.scrollToPositionWithOffset(currentListLocation, lastListLeft);
                    }
                }, 300);
            }

            mProfile = profile;
            // Must be set before initUI, which inflates header_player or header_profile from it.
            // The first initUI in onCreate always used the user header, because isPlayer was still
            // false then.
            isPlayer = mProfile.getType() == 1 || mProfile.getType() == 2;

            initUI();
            initButtons();

            // Set Adapter
            if (!GeneralManager.IS_ADSFREE && mPreferenceManager.getBoolean("native_enabled", true) && mPreferenceManager.getBoolean("ad_network", true)) {
                mAdmobAdapter = getAdmobAdapter(this, mFeedAdapter, isPlayer ? "YOUR_ADMOB_NATIVE_PLAYER_UNIT_ID" : "YOUR_ADMOB_NATIVE_USER_UNIT_ID");
                mPostsRecycler.setAdapter(mAdmobAdapter);
                // The first refresh runs 60 s after scheduling and then every 60 s.
                mUpdateAdsTimer = new Timer();
                mUpdateAdsTimer.schedule(new UpdateAdsTimerTask(), 60000L, 60000L);
            } else if (!GeneralManager.IS_ADSFREE && mPreferenceManager.getBoolean("native_enabled", true) && mMopubEnabled) {
                mMoPubAdapter = getMopubAdapter(mFeedAdapter, isPlayer ? "YOUR_MOPUB_NATIVE_PLAYER_UNIT_ID" : "YOUR_MOPUB_NATIVE_USER_UNIT_ID", mGeneralManager.getRequestParameters("Profile", mProfile.getUserId(), null));
                mPostsRecycler.setAdapter(mMoPubAdapter);
            } else {
                mPostsRecycler.setAdapter(mFeedAdapter);
            }

            // The cache manager is always the inner feed adapter, whichever adapter is set on the
            // list.
            mPostsRecycler.setCacheManager(mFeedAdapter);

            if (!GeneralManager.IS_ADSFREE && mPreferenceManager.getBoolean("banner_enabled", true)) {
                showBanner();
            } else {
                hideBanner();
            }

            //Get Stories
            mDataManager.requestUserStories(mProfile.getUserId(), null, null, false, false, false);

            // Request posts if any
            if (mProfile.getPostCount() > 0) {
                mDataManager.requestUserFeed(mProfile.getUserId(), 0, false);
            } else {
                // With no posts no feed request is sent, so the spinner is hidden here instead of
                // by a Feed event.
                mProgressBar.setVisibility(View.GONE);
            }

            if (mStats != null) {
                // The Stats button appears only when the profile has a stats URL; initButtons
                // attaches its click handler for players only.
                mStats.setVisibility(TextUtils.isEmpty(mProfile.getStatsUrl()) ? View.GONE : View.VISIBLE);
            }

            // invalidateOptionsMenu leads to onPrepareOptionsMenu, which retitles the block item
            // for the new profile.
            setTeamStyle(profile.getTeamId(), profile.getTeamColor(), mToolbar);
            invalidateOptionsMenu();

        }

    }

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent data) {
        switch (data.getEvent()) {
            // On success the button switches to Unfollow and becomes clickable again. The follower
            // count is raised by one locally, for example from 41 to 42, without fetching it
            // again.
            case 30:
                // Followed
                mFollow.setText(getString(R.string.unfollow));
                mFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfollow_s, 0, 0, 0);
                mFollow.setClickable(true);
                mFollow.setSelected(true);
                mProfile.setFavorite(true);
                mProfile.setFollowersCount(mProfile.getFollowersCount() + 1);
                mFollowersNum.setText(getNumberString(mProfile.getFollowersCount()));
                break;

            case 31:
                // A failure only re-enables the button; its text and the favorite flag stay as
                // they were before the click.
                showGeneralErrorDialog(getString(R.string.follow_user_failed), null, 0);
                mFollow.setClickable(true);
                break;

            case 32:
                // Unfollowed
                mFollow.setText(getString(R.string.follow));
                mFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_s, 0, 0, 0);
                mFollow.setClickable(true);
                mFollow.setSelected(false);
                mProfile.setFavorite(false);
                // Mirrors the follow case, lowering the local follower count by one, for example
                // from 42 to 41.
                mProfile.setFollowersCount(mProfile.getFollowersCount() - 1);
                mFollowersNum.setText(getNumberString(mProfile.getFollowersCount()));
                break;

            case 33:
                showGeneralErrorDialog(getString(R.string.unfollow_user_failed), null, 0);
                mFollow.setClickable(true);
                break;

            case 34:
                // Blocked
                mProfile.setBlocked(true);
                mMenu.findItem(R.id.menu_block_user).setTitle(getString(R.string.unblock));
                updateUI(false, false);
                break;

            case 35:
                showGeneralErrorDialog(getString(R.string.block_user_failed), null, 0);
                break;

            case 36:
                // Unblocked
                mProfile.setBlocked(false);
                mProfile.setFavorite(false);
                mMenu.findItem(R.id.menu_block_user).setTitle(getString(R.string.block_user));
                updateUI(false, false);
                break;

            case 37:
                showGeneralErrorDialog(getString(R.string.unblock_user_failed), null, 0);
                break;


            default:
                break;
        }
        super.onMessageEvent(data);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscriptionsState subs) {
        Log.w(TAG, "onMessageEvent SubscriptionsState" + subs + " IS_CONTENTFREE = " + GeneralManager.IS_CONTENTFREE + " IS_ADSFREE = " + GeneralManager.IS_ADSFREE);

        if (GeneralManager.IS_CONTENTFREE && mFeedAdapter != null) {
            mFeedAdapter.notifyDataSetChanged();
        }

        if (GeneralManager.IS_ADSFREE) {
            // Remove Ads
            hideBanner();
            // Remove AD Native
            if (mFeedAdapter != null && mPostsRecycler != null) {
                // The first visible position is read before the swap and applied after it, so the
                // list stays near the same row once the ad wrapper is gone.
                int pos = mLinearLayoutManager.findFirstVisibleItemPosition();
                if (mPostsRecycler.getAdapter() != null && (mPostsRecycler.getAdapter() instanceof AdmobRecyclerAdapterWrapper || mPostsRecycler.getAdapter() instanceof MoPubRecyclerAdapter)) {
                    mPostsRecycler.swapAdapter(mFeedAdapter, false);
                }
                mLinearLayoutManager.scrollToPosition(pos);
            }

            // Remove Ads
            if (mAdmobAdapter != null) {
                mAdmobAdapter.destroyAds();
            }
            if (mMoPubAdapter != null && mMoPubAdapter.hasObservers()) {
                mMoPubAdapter.destroy();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed feed) {
        if (feed != null && feed.getFeedType() == 5) {
            Log.i(TAG, "received Event Feed");
            mProgressBar.setVisibility(View.GONE);

            if (feed != null && feed.getFeedItems() != null) {
                // A paged response is appended with false as the reset flag. isLoadingMore and the
                // page number are updated only when the item count actually grew, for example from
                // 20 to 30. A page that adds nothing leaves isLoadingMore true, so scrolling sends
                // no further requests until onResume; the page number is still set below.
                if (feed.isPaged()) {
                    if (feed.getFeedItems() != null && feed.getFeedItems().size() > 0) {
                        int counter = mFeed.getFeedItems().size();
                        mFeed.addFeedItems(feed.getFeedItems(), false, mProfile.getUserId());

                        if (mFeed.getFeedItems().size() - counter > 0) {
                            mFeed.setPageNum(feed.getPageNum());
                            isLoadingMore = false;
                        }
                    }
                } else {
                    // New Feed
                    mFeed.addFeedItems(feed.getFeedItems(), true, mProfile.getUserId());
                }

                // The total page count is taken only from responses not marked new.
                if (!feed.isNew()) {
                    mFeed.setPages(feed.getPages());
                }

                mFeed.setPageNum(feed.getPageNum());
                mFeedAdapter.updatePosts(mFeed.getFeedItems());
            }

            EventBus.getDefault().removeStickyEvent(feed);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Stories stories) {
        Log.i(TAG, "received Story Events");
        mProgressBar.setVisibility(View.GONE);
        if (stories == null || stories.getStories() == null || stories.getStories().size() == 0) {
            // No More
            stories.setStories(new ArrayList<>());
        } else {
            isLoadingMore = false;
            mStoriesPlayAll.setVisibility(View.VISIBLE);

        }

        if (stories.isPaged()) {
            mStories.addStories(stories.getStories(), false);
        } else {
            mStories = stories;
        }
        // Handle Empty
        if (TextUtils.isEmpty(mStories.getLastDate()) && mStories.getStories().size() == 0) {
            googleAnalyticsSendEvent("StoryConsole", "Empty List", null);
            mStoriesRecycler.setVisibility(View.GONE);
            mStoriesTitle.setVisibility(View.GONE);
            mStoriesPlayAll.setVisibility(View.GONE);
        }

        // Set Latest date
        if (mStories.getStories().size() > 0) {
            // The last story's time becomes the cursor for the next page; for example, stories
            // timed t1 to t10 set the last date to t10.
            Story story = mStories.getStories().get(mStories.getStories().size() - 1);
            mStories.setLastDate(story.getTime());
        }
        mStoriesAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation translation) {
        for (int i = 0; i < mFeed.getFeedItems().size(); i++) {
            FeedItem item = mFeed.getFeedItems().get(i);
            if (item.getId().equals(translation.getId())) {
                item.setTranslatedDescription(translation.getText());
                item.setTranslated(true);
                mFeedAdapter.updatePosts(mFeed.getFeedItems());
                break;
            } else if (item.getSharedFeedItem() != null && item.getSharedFeedItem().getId() != null && item.getSharedFeedItem().getId().equals(translation.getId())) {

                item.getSharedFeedItem().setTranslatedDescription(translation.getText());
                item.getSharedFeedItem().setTranslated(true);
                mFeedAdapter.updatePosts(mFeed.getFeedItems());
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupJoinAnswer groupJoinAnswer) {
        Log.w(TAG, "onMessageEvent " + groupJoinAnswer);

        // Update feed
        boolean hasUpdate = false;
        if (mFeed != null && mFeed.getFeedItems() != null && mFeed.getFeedItems().size() > 0) {
            for (int i = 0; i < mFeed.getFeedItems().size(); i++) {
                FeedItem item = mFeed.getFeedItems().get(i);

                if (item != null && item.getGroupInfo() != null && item.getGroupInfo().getGroupId() != null && item.getGroupInfo().getGroupId().equals(groupJoinAnswer.getGroupId())) {
                    switch (groupJoinAnswer.getStatus()) {
                        case 1:
                            // Join requested
                            item.getGroupInfo().setJoinState(2);
                            hasUpdate = true;
                            break;

                        case 0:
                            // Join failed
                            item.getGroupInfo().setJoinState(0);
                            showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group), 0, 0, null, null, null);
                            hasUpdate = true;
                            break;

                        case 2:
                            // Group full
                            item.getGroupInfo().setJoinState(0);
                            showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group_full), 0, 0, null, null, null);
                            hasUpdate = true;
                            break;
                    }
                }
                if (item != null && item.getSharedFeedItem() != null && item.getSharedFeedItem().getGroupInfo() != null && item.getSharedFeedItem().getGroupInfo().getGroupId() != null && item.getSharedFeedItem().getGroupInfo().getGroupId().equals(groupJoinAnswer.getGroupId())) {
                    switch (groupJoinAnswer.getStatus()) {
                        case 1:
                            item.getSharedFeedItem().getGroupInfo().setJoinState(2);
                            hasUpdate = true;
                            break;

                        case 0:
                            item.getSharedFeedItem().getGroupInfo().setJoinState(0);
                            showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group), 0, 0, null, null, null);
                            hasUpdate = true;
                            break;

                        case 2:
                            item.getSharedFeedItem().getGroupInfo().setJoinState(0);
                            showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group_full), 0, 0, null, null, null);
                            hasUpdate = true;
                            break;
                    }
                }
            }

            // The list is refreshed once, after the whole scan, and only if some item changed.
            if (hasUpdate) {
                mFeedAdapter.updatePosts(mFeed.getFeedItems());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagRemove tag) {
        // Only type 1 is handled. getPosition indexes mFeed's list directly, and the edited
        // description goes through convertToReadable before the whole list is rebound.
        if (tag != null && tag.getType() == 1) {
            mFeed.getFeedItems().get(tag.getPosition()).setDescription(tag.getText());
            mDataManager.convertToReadable(mFeed.getFeedItems().get(tag.getPosition()));
            mFeedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from onCreate with the intent profile and again for each ProfileExtended event. Each
     * call looks up the activity views, inflates a fresh header and builds new layout managers and
     * adapters, then draws the header through updateUI. mFeed survives between calls, so posts
     * already loaded are handed to the new feed adapter.
     */
    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mPostsRecycler = (Container) findViewById(R.id.profile_recycler);
        mProgressBar = (ProgressBar) findViewById(R.id.profile_progressbar);

        mProfileAdView = findViewById(R.id.profile_adview);
        mProfileAdViewMopub = findViewById(R.id.profile_adview_mopub);
        // Inflated without a parent; it joins the list as the feed adapter's header row.
        mHeader = getLayoutInflater().inflate(isPlayer ? R.layout.header_player : R.layout.header_profile, null);
        mImageRecycler = (RecyclerView) mHeader.findViewById(R.id.profile_photos_gallery);
        mStoriesRecycler = mHeader.findViewById(R.id.profile_stories_recycler);
        mProfileImage = mHeader.findViewById(R.id.profile_top_image);
        mFlag = mHeader.findViewById(R.id.profile_top_image_flag);
        mName = (TextView) mHeader.findViewById(R.id.profile_name);
        mLocation = (TextView) mHeader.findViewById(R.id.profile_location);
        mLastSeen = (TextView) mHeader.findViewById(R.id.profile_last_seen);
        mJersey = (TextView) mHeader.findViewById(R.id.profile_jersey);
        mVerified = (TextView) mHeader.findViewById(R.id.profile_verified);
        mFollowersNum = (TextView) mHeader.findViewById(R.id.profile_followers_num);
        mFollowersText = (TextView) mHeader.findViewById(R.id.profile_followers_text);
        mFollowingNum = (TextView) mHeader.findViewById(R.id.profile_following_num);
        mFollowingText = (TextView) mHeader.findViewById(R.id.profile_following_text);
        mPostsNum = (TextView) mHeader.findViewById(R.id.profile_posts_num);
        mPostsText = (TextView) mHeader.findViewById(R.id.profile_posts_text);
        mBlocked = mHeader.findViewById(R.id.profile_top_blocked);
        mStats = mHeader.findViewById(R.id.profile_stats_title);
        mAboutTitle = mHeader.findViewById(R.id.profile_about_title);
        mAbout = mHeader.findViewById(R.id.profile_about);
        mPhotosProfile = (TextView) mHeader.findViewById(R.id.profile_photos_profile);
        mPhotosFeed = (TextView) mHeader.findViewById(R.id.profile_photos_post);
        mStoriesTitle = mHeader.findViewById(R.id.profile_stories_title);
        mStoriesPlayAll = mHeader.findViewById(R.id.profile_stories_playall);
        mChat = (Button) mHeader.findViewById(R.id.profile_top_chat);
        mFollow = (Button) mHeader.findViewById(R.id.profile_top_follow);
        mFirstNameTitle = mHeader.findViewById(R.id.profile_firstname_title);
        mFirstName = mHeader.findViewById(R.id.profile_firstname_text);
        mLastNameTitle = mHeader.findViewById(R.id.profile_lastname_title);
        mLastName = mHeader.findViewById(R.id.profile_lastname_text);
        mGenderTitle = mHeader.findViewById(R.id.profile_gender_title);
        mGender = mHeader.findViewById(R.id.profile_gender_text);
        mHeightTitle = mHeader.findViewById(R.id.profile_height_title);
        mHeight = mHeader.findViewById(R.id.profile_height_text);
        mWeightTitle = mHeader.findViewById(R.id.profile_weight_title);
        mWeight = mHeader.findViewById(R.id.profile_weight_text);
        mBirthdayTitle = mHeader.findViewById(R.id.profile_birthday_title);
        mBirthday = mHeader.findViewById(R.id.profile_birthday_text);
        mJoinedTitle = mHeader.findViewById(R.id.profile_joined_title);
        mJoined = mHeader.findViewById(R.id.profile_joined_text);
        mCountryTitle = mHeader.findViewById(R.id.profile_country_title);
        mCountry = mHeader.findViewById(R.id.profile_country_text);
        mCityTitle = mHeader.findViewById(R.id.profile_city_title);
        mCity = mHeader.findViewById(R.id.profile_city_text);
        mFacebookTitle = mHeader.findViewById(R.id.profile_facebook_title);
        mFacebook = mHeader.findViewById(R.id.profile_facebook_text);
        mInstagramTitle = mHeader.findViewById(R.id.profile_instagram_title);
        mInstagram = mHeader.findViewById(R.id.profile_instagram_text);
        mTwitterTitle = mHeader.findViewById(R.id.profile_twitter_title);
        mTwitter = mHeader.findViewById(R.id.profile_twitter_text);
        mWebsiteTitle = mHeader.findViewById(R.id.profile_website_title);
        mWebsite = mHeader.findViewById(R.id.profile_website_text);
        mPostsTitle = mHeader.findViewById(R.id.profile_posts_title);
        mBadgeLO = mHeader.findViewById(R.id.profile_badges_lo);
        mBadge1 = mHeader.findViewById(R.id.profile_badge1);
        mBadge2 = mHeader.findViewById(R.id.profile_badge2);
        mBadge3 = mHeader.findViewById(R.id.profile_badge3);
        mBadge4 = mHeader.findViewById(R.id.profile_badge4);

        // The profile-gallery tab starts selected; updateUI may switch to the feed tab when only
        // that album has pictures.
        mPhotosProfile.setSelected(true);

        if (mFeed == null) {
            ArrayList<FeedItem> items = new ArrayList<>();
            mFeed = new Feed(items, false, 0, 0, 7L, false, false, 5, null, null);
        }

        // Shared Glide request for story thumbnails: a grey placeholder, a fallback image on
        // error, full disk caching, a center crop and a cross-fade. StoriesAdapter loads each URL
        // through it and also hands it to the preloader.
        GlideRequest<Drawable> requestBuilder = GlideApp.with(this).asDrawable()
                .error(R.drawable.bg_default_missing_hashtag_1)
                .placeholder(R.color.grey3)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()));
        // Takes its target size from the image view that StoriesAdapter passes while binding.
        ViewPreloadSizeProvider storiesPreloadSizeProvider = new ViewPreloadSizeProvider<FeedItem>();

        mStoriesLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mStoriesRecycler.setLayoutManager(mStoriesLayoutManager);
        mStoriesAdapter = new StoriesAdapter(requestBuilder, storiesPreloadSizeProvider);
        mStoriesRecycler.setAdapter(mStoriesAdapter);

        mImageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // The gallery belongs to the freshly inflated header, so adding the divider on every call
        // does not stack dividers on one view.
        mImageRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.HORIZONTAL, 6));
        mImageRecycler.setLayoutManager(mImageLayoutManager);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mPostsRecycler.setLayoutManager(mLinearLayoutManager);
        // The posts Container comes from the activity layout and survives repeated initUI calls,
        // so its divider is added only once. Position 0, the header, gets no divider.
        if (mPostsRecycler.getItemDecorationCount() == 0) {
            mPostsRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 1).setSkipDividerPosition(0));
        }

        mFeedAdapter = new PostsGeneralAdapter(this, mFeed.getFeedItems(), mFeed.getFeedType());
        // The header becomes the adapter's first row, so post rows start at position 1, as the
        // posts counter click relies on.
        mFeedAdapter.addHeaderView(mHeader);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Falls back to the literal "Profile" when no nickname is known yet, for example when the
        // screen was opened with only a PlayerKey.
        mToolbarText.setText(TextUtils.isEmpty(mProfile.getNickname()) ? "Profile" : mProfile.getNickname());

        updateUI(true, true);
    }

    /**
     * Redraws the header from mProfile. isPost controls whether the followers, following and posts
     * counters are rewritten, and isImage whether the profile picture is reloaded; block events
     * pass false for both. The rest is redrawn on every call, and the posts list is scrolled back
     * to the saved position at the end.
     */
    private void updateUI(boolean isPost, boolean isImage) {

        if (mProfile.isFavorite()) {
            mFollow.setText(getString(R.string.unfollow));
            mFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfollow_s, 0, 0, 0);
            mFollow.setSelected(true);
        } else {
            mFollow.setText(getString(R.string.follow));
            mFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_s, 0, 0, 0);
            mFollow.setSelected(false);
        }

        if (mProfile.isBlocked()) {
            mChat.setVisibility(View.INVISIBLE);
            mFollow.setVisibility(View.INVISIBLE);
            mBlocked.setVisibility(View.VISIBLE);
        } else {
            mChat.setVisibility(View.VISIBLE);
            mFollow.setVisibility(View.VISIBLE);
            mBlocked.setVisibility(View.GONE);
        }

        // Check Verified/Influencer
        if (mProfile.isInfluencer()) {
            mVerified.setVisibility(View.VISIBLE);
            mVerified.setBackgroundResource(R.drawable.bg_button_rounded_border_blue);
            mVerified.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_influencer_m, 0, 0, 0);
            mVerified.setText(getString(R.string.influencer));
            mVerified.setTextColor(ContextCompat.getColor(this, R.color.verified));
        } else if (mProfile.isVerified()) {
            mVerified.setVisibility(View.VISIBLE);
            mVerified.setBackgroundResource(R.drawable.bg_button_rounded_border_blue);
            mVerified.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_verified_m, 0, 0, 0);
            mVerified.setText(getString(R.string.verified_account));
            mVerified.setTextColor(ContextCompat.getColor(this, R.color.verified));
        } else {
            mVerified.setVisibility(View.GONE);
            if (mProfile.getBadges() != null && mProfile.getBadges().length > 0) {
                // Loop Badges IDs
                for (int i = 0; i < mProfile.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            mBadge1.setVisibility(View.VISIBLE);
                            mBadge1.setImageResource(getProfileBadgeRes(mProfile.getBadges()[i]));
                            break;
                        case 1:
                            mBadge2.setVisibility(View.VISIBLE);
                            mBadge2.setImageResource(getProfileBadgeRes(mProfile.getBadges()[i]));
                            break;
                        case 2:
                            mBadge3.setVisibility(View.VISIBLE);
                            mBadge3.setImageResource(getProfileBadgeRes(mProfile.getBadges()[i]));
                            break;
                        case 3:
                            mBadge4.setVisibility(View.VISIBLE);
                            mBadge4.setImageResource(getProfileBadgeRes(mProfile.getBadges()[i]));
                            break;
                    }
                }
            }
        }

        if (isPost) {
            // Update counters
            mFollowersNum.setText(getNumberString(mProfile.getFollowersCount()));
            mFollowingNum.setText(getNumberString(mProfile.getFollowingCount()));
            mPostsNum.setText(getNumberString(mProfile.getPostCount()));
            // Counters of zero are made non-clickable, so their list screens cannot be opened with
            // nothing to show.
            mFollowersNum.setClickable(mProfile.getFollowersCount() > 0);
            mFollowingNum.setClickable(mProfile.getFollowingCount() > 0);
            mPostsNum.setClickable(mProfile.getPostCount() > 0);
        }

        // Init About
        if (!TextUtils.isEmpty(mProfile.getAbout())) {
            mAbout.setVisibility(View.VISIBLE);
            mAbout.setText(TextUtils.isEmpty(mProfile.getAbout()) ? "" : mProfile.getAbout());
        } else {
            mAbout.setVisibility(View.GONE);
        }
        Linkify.addLinks(mAbout, Linkify.WEB_URLS);
        LinkifyHash.addLinks(mAbout, GeneralManager.mTagMatcher, null);
        LinkifyHash.addLinks(mAbout, AppRegex.SCHEME_PATTEN, "csa://");
        LinkifyHash.setListener(new ILinkifyHashListener() {
            @Override
            public void onHashClicked(String hashTag) {
                Intent intent = new Intent(ProfileActivity.this, HashtagActivity.class);
                intent.putExtra("HashTag", hashTag);
                startActivity(intent);
            }
        });

        // Update Gender & Birthday
        if (mProfile.getGender() > 0) {
            mGender.setVisibility(View.VISIBLE);
            mGenderTitle.setVisibility(View.VISIBLE);
            mGender.setText(getResources().getStringArray(R.array.gender_array)[mProfile.getGender() - 1]);
        } else {
            mGender.setVisibility(View.GONE);
            mGenderTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mProfile.getBirthdayDate())) {
            // The birthday is parsed as UTC and formatted in UTC, so the day shown does not shift
            // with the device time zone; a birthday at UTC midnight still shows that date on a
            // device west of UTC.
            long time = TimeFormats.FORMATTERXUTC.parseMillis(mProfile.getBirthdayDate());
            SimpleDateFormat sdf = new SimpleDateFormat("d , MMMM yyyy", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            mBirthday.setText(sdf.format(time));
            mBirthday.setVisibility(View.VISIBLE);
            mBirthdayTitle.setVisibility(View.VISIBLE);
        } else {
            mBirthday.setVisibility(View.GONE);
            mBirthdayTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mProfile.getJoinedDate())) {
            // Same pattern as the birthday, but formatted in the default time zone, so near UTC
            // midnight the shown day can differ from the UTC date.
            long time = TimeFormats.FORMATTERXUTC.parseMillis(mProfile.getJoinedDate());
            SimpleDateFormat sdf = new SimpleDateFormat("d , MMMM yyyy", Locale.getDefault());
            mJoined.setText(sdf.format(time));
            mJoined.setVisibility(View.VISIBLE);
            mJoinedTitle.setVisibility(View.VISIBLE);
        } else {
            mJoined.setVisibility(View.GONE);
            mJoinedTitle.setVisibility(View.GONE);
        }

        // Update list title
        mPostsTitle.setText(getString(R.string.posts_lower) + " (" + mProfile.getPostCount() + ")");

        // Update Name, Location & last seen
        mName.setText(mProfile.getNickname());
        // Location reads "City, Country", with each part left out when empty, for example "Lyon,
        // France" or just "France". Players overwrite it with their position further down.
        mLocation.setText((TextUtils.isEmpty(mProfile.getCityName()) ? "" : mProfile.getCityName() + ", ") + (TextUtils.isEmpty(mGeneralManager.getCountryName(mProfile.getCountryCode())) ? "" : mGeneralManager.getCountryName(mProfile.getCountryCode())));
        // The last-seen string is parsed as a local date-time. A missing value gives 0, which
        // hides the row, as it is always hidden for players.
        long mLastSeenTime = TextUtils.isEmpty(mProfile.getLastSeen()) ? 0 : TimeFormats.FORMATTERX.parseLocalDateTime(mProfile.getLastSeen()).toDate().getTime();
        if (mLastSeenTime > 0 && !isPlayer) {
            mLastSeen.setVisibility(View.VISIBLE);
            // Online on the web or on mobile shows the online text and icon; otherwise the age of
            // the last-seen time is put into a bucket.
            int icon = (mProfile.getOnlineStatus() == 1 || mProfile.getMobileStatus() == 1) ? R.drawable.ic_online_web : R.drawable.ic_last_seen;
            if (mProfile.getOnlineStatus() == 1 || mProfile.getMobileStatus() == 1) {
                mLastSeen.setText(getString(R.string.online));
            } else {
                // The parsed time is shifted by the default zone's offset at that instant before
                // being compared with now. The buckets are: under 1 min recently, under 1 h
                // minutes, under 1 day hours, under 7 days days, and otherwise a relative span
                // string. For example, 7,500,000 ms gives 7,500,000 / 3,600,000 = 2, so two hours
                // ago, with the fraction truncated.
                long timeDifference = System.currentTimeMillis() - (mLastSeenTime + TimeZone.getDefault().getOffset(mLastSeenTime));
                String dateString = "";
                if (timeDifference < 60000) {
                    // Recently
                    dateString = getString(R.string.recently);
                } else if (timeDifference < 3600000) {
                    // m ago
                    dateString = String.format(getString(R.string.m_ago), (int) (timeDifference / 60000));
                } else if (timeDifference < 86400000) {
                    // h ago
                    dateString = String.format(getString(R.string.h_ago), (int) (timeDifference / 3600000));
                } else if (timeDifference < 604800000) {
                    // d ago
                    dateString = String.format(getString(R.string.d_ago), (int) (timeDifference / 86400000));
                } else {
                    // Date
                    dateString = DateUtils.getRelativeTimeSpanString(mLastSeenTime + TimeZone.getDefault().getOffset(mLastSeenTime)).toString();
                }

                mLastSeen.setText(dateString);
            }

            mLastSeen.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);


        } else {
            mLastSeen.setVisibility(View.GONE);
        }

        // The gallery tab labels carry each album's picture count, or " (0)" when that album is
        // missing.
        mPhotosProfile.setText(getString(R.string.profile_gallery) + ((mProfile.getAlbums() != null && mProfile.getAlbums().getProfileAlbum() != null) ? " (" + mProfile.getAlbums().getProfileAlbum().getCount() + ")" : " (0)"));
        mPhotosFeed.setText(getString(R.string.feed_gallery) + ((mProfile.getAlbums() != null && mProfile.getAlbums().getFeedAlbum() != null) ? " (" + mProfile.getAlbums().getFeedAlbum().getCount() + ")" : " (0)"));

        // Update team flag
        if (!isPlayer && !TextUtils.isEmpty(mProfile.getTeamId()) && !mProfile.getTeamId().equalsIgnoreCase("null")) {
            mFlag.setVisibility(View.VISIBLE);
            // Load Picture
            GlideApp.with(this).asDrawable().error(R.color.transparent).
                    skipMemoryCache(true).centerInside().transition(DrawableTransitionOptions.withCrossFade()).load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + mProfile.getTeamId() + "/image_t_s.png").into(mFlag);

        } else {
            mFlag.setVisibility(View.INVISIBLE);
        }
        if (isImage) {
            // Players get a center-cropped picture with the large missing-image fallback, while
            // users get a circle crop with the default avatar. Both skip Glide's memory cache, so
            // every redraw loads from the disk cache or the network.
            if (mProfile != null && !TextUtils.isEmpty(mProfile.getUserId()) && !TextUtils.isEmpty(mProfile.getPictureId())) {
                if (isPlayer) {
                    // Load Picture
                    GlideApp.with(this).asDrawable().error(R.drawable.bg_missing_img_xl).
                            skipMemoryCache(true).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).load(mPreferenceManager.getString("s3_user_url", "") + mProfile.getUserId() + "/profile/" + mProfile.getPictureId() + ".jpg").into(mProfileImage);

                } else {
                    // Load Picture
                    GlideApp.with(this).asDrawable().error(R.drawable.ic_profileimage_profile).
                            skipMemoryCache(true).circleCrop().transition(DrawableTransitionOptions.withCrossFade()).load(mPreferenceManager.getString("s3_user_url", "") + mProfile.getUserId() + "/profile/" + mProfile.getPictureId() + ".jpg").into(mProfileImage);
                }
            } else {
                mProfileImage.setImageResource(R.drawable.ic_profileimage_profile);
            }
        }

        // The profile album wins when it has pictures; otherwise the feed album is used if it has
        // pictures, and mImageGalleryRel becomes 0. mPhotosFeed has just been deselected, so the
        // first branch always takes the profile album's pictures. When neither branch runs, the
        // adapter from an earlier call, or null, is set again.
        if (mProfile != null && mProfile.getAlbums() != null && mProfile.getAlbums().getProfileAlbum() != null && mProfile.getAlbums().getProfileAlbum().getCount() > 0) {
            mPhotosProfile.setSelected(true);
            mPhotosFeed.setSelected(false);
            mProfileImageAdapter = new ProfileImageGalleryAdapter((mPhotosFeed.isSelected() ? mProfile.getAlbums().getFeedAlbum().getPictures() : mProfile.getAlbums().getProfileAlbum().getPictures()), mImageGalleryRel);
        } else if (mProfile != null && mProfile.getAlbums() != null && mProfile.getAlbums().getFeedAlbum() != null && mProfile.getAlbums().getFeedAlbum().getCount() > 0 && mProfile.getAlbums().getFeedAlbum().getPictures() != null) {
            mPhotosFeed.setSelected(true);
            mPhotosProfile.setSelected(false);
            mImageGalleryRel = 0;
            mProfileImageAdapter = new ProfileImageGalleryAdapter(mProfile.getAlbums().getFeedAlbum().getPictures(), mImageGalleryRel);
        }
        mImageRecycler.setAdapter(mProfileImageAdapter);

        // The gallery and both tabs are hidden only when the albums object exists and both albums
        // are missing or empty; a null albums object keeps them visible.
        if (mProfile != null && mProfile.getAlbums() != null && (mProfile.getAlbums().getFeedAlbum() == null || mProfile.getAlbums().getFeedAlbum().getCount() == 0) && (mProfile.getAlbums().getProfileAlbum() == null || mProfile.getAlbums().getProfileAlbum().getCount() == 0)) {
            mImageRecycler.setVisibility(View.GONE);
            mPhotosFeed.setVisibility(View.GONE);
            mPhotosProfile.setVisibility(View.GONE);
        } else {
            mImageRecycler.setVisibility(View.VISIBLE);
            mPhotosFeed.setVisibility(View.VISIBLE);
            mPhotosProfile.setVisibility(View.VISIBLE);
        }

        // Hides the spinner when the feed adapter reports no rows at all.
        if (mFeedAdapter.getItemCount() == 0) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (mMenu != null) {
            mMenu.findItem(R.id.menu_block_user).setTitle(getString(mProfile.isBlocked() ? R.string.unblock : R.string.block_user));
        }

        // Show and hide player fields
        if (isPlayer) {
            mJersey.setVisibility(TextUtils.isEmpty(mProfile.getJersey()) ? View.GONE : View.VISIBLE);
            // The jersey text is formatted even when the row is hidden.
            mJersey.setText(String.format(getString(R.string.jersey_num), mProfile.getJersey()));
            mLocation.setText(mProfile.getPosition());
            mChat.setVisibility(View.GONE);

            if (mProfile.getHeight() > 0) {
                mHeight.setVisibility(View.VISIBLE);
                mHeightTitle.setVisibility(View.VISIBLE);
                // Values are shown with unit suffixes, for example a height of 185 becomes "185cm"
                // and a weight of 80 becomes "80Kg".
                mHeight.setText(mProfile.getHeight() + "cm");
            } else {
                mHeight.setVisibility(View.GONE);
                mHeightTitle.setVisibility(View.GONE);
            }

            if (mProfile.getWeight() > 0) {
                mWeight.setVisibility(View.VISIBLE);
                mWeightTitle.setVisibility(View.VISIBLE);
                mWeight.setText(mProfile.getWeight() + "Kg");
            } else {
                mWeight.setVisibility(View.GONE);
                mWeightTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mProfile.getCountryCode())) {
                mCountry.setVisibility(View.VISIBLE);
                mCountryTitle.setVisibility(View.VISIBLE);
                // The country name here is looked up with the lower-case code, while the location
                // line uses getCountryCode.
                mCountry.setText(mGeneralManager.getCountryName(mProfile.getCountryCodeLower()));
            } else {
                mCountry.setVisibility(View.GONE);
                mCountryTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mProfile.getCityName())) {
                mCity.setVisibility(View.VISIBLE);
                mCityTitle.setVisibility(View.VISIBLE);
                mCity.setText(mProfile.getCityName());
            } else {
                mCity.setVisibility(View.GONE);
                mCityTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mProfile.getFacebookAccount())) {
                mFacebook.setVisibility(View.VISIBLE);
                mFacebookTitle.setVisibility(View.VISIBLE);
                mFacebook.setText(mProfile.getFacebookAccount());
            } else {
                mFacebook.setVisibility(View.GONE);
                mFacebookTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mProfile.getInstagramAccount())) {
                mInstagram.setVisibility(View.VISIBLE);
                mInstagramTitle.setVisibility(View.VISIBLE);
                mInstagram.setText(mProfile.getInstagramAccount());
            } else {
                mInstagram.setVisibility(View.GONE);
                mInstagramTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mProfile.getTwitterAccount())) {
                mTwitter.setVisibility(View.VISIBLE);
                mTwitterTitle.setVisibility(View.VISIBLE);
                mTwitter.setText(mProfile.getTwitterAccount());
            } else {
                mTwitter.setVisibility(View.GONE);
                mTwitterTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mProfile.getWebsite())) {
                mWebsite.setVisibility(View.VISIBLE);
                mWebsiteTitle.setVisibility(View.VISIBLE);
                mWebsite.setText(mProfile.getWebsite());
            } else {
                mWebsite.setVisibility(View.GONE);
                mWebsiteTitle.setVisibility(View.GONE);
            }

        } else {
            // User profiles show first and last name rows instead of the player fields.
            if (!TextUtils.isEmpty(mProfile.getFirstName())) {
                mFirstName.setText(mProfile.getFirstName());
                mFirstName.setVisibility(View.VISIBLE);
                mFirstNameTitle.setVisibility(View.VISIBLE);
            } else {
                mFirstName.setVisibility(View.GONE);
                mFirstNameTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mProfile.getLastName())) {
                mLastName.setText(mProfile.getLastName());
                mLastName.setVisibility(View.VISIBLE);
                mLastNameTitle.setVisibility(View.VISIBLE);
            } else {
                mLastName.setVisibility(View.GONE);
                mLastNameTitle.setVisibility(View.GONE);
            }

        }
        // Applies the position saved in onPause; before any pause both values are 0, which scrolls
        // to the top.
        mLinearLayoutManager.scrollToPositionWithOffset(mLastListIndex, mLastListTop);
    }

    /**
     * Attaches listeners to the header views found by the latest initUI: paging for posts and
     * stories, gallery tab switching, Play All, chat, follow, unblock, stats for players, the
     * counter shortcuts, verified info and badges. It runs after initUI in the ProfileExtended
     * handler, because the header views it uses are replaced there.
     */
    private void initButtons() {
        // Posts Scroller ListView
        mPostsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                // Paging starts only once more than five posts are loaded. A page is requested
                // when the last row is visible; for example, first visible 8 plus 4 visible
                // children reaches a total of 12. The request asks for mFeed's page number plus
                // one and shows the spinner.
                if (mFeed != null && mFeed.getFeedItems() != null && mFeed.getFeedItems().size() > 0 && mFeed.getFeedItems().size() > 5) {

                    if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {
                        if (!isLoadingMore) {
                            mDataManager.requestUserFeed(mProfile.getUserId(), (mFeed.getPageNum() + 1), true);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // Switches the gallery to the profile album (rel 1). With pictures, the gallery gets the
        // profile_gallery_image_size height. Without pictures, it gets an empty adapter and stays
        // invisible while still taking up 50 dp, which is 150 px on a 3x-density screen.
        mPhotosProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "ImageClicked", "ProfileGallery");

                mPhotosProfile.setSelected(true);
                mPhotosFeed.setSelected(false);
                mImageGalleryRel = 1;
                if (mProfile != null && mProfile.getAlbums() != null && mProfile.getAlbums().getProfileAlbum() != null && mProfile.getAlbums().getProfileAlbum().getPictures() != null) {
                    mProfileImageAdapter = new ProfileImageGalleryAdapter(mProfile.getAlbums().getProfileAlbum().getPictures(), mImageGalleryRel);
                    mImageRecycler.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams params = mImageRecycler.getLayoutParams();
                    params.height = getResources().getDimensionPixelSize(R.dimen.profile_gallery_image_size);
                    mImageRecycler.setLayoutParams(params);

                } else {
                    mProfileImageAdapter = new ProfileImageGalleryAdapter(new ArrayList<Picture>(), mImageGalleryRel);
                    mImageRecycler.setVisibility(View.INVISIBLE);

                    ViewGroup.LayoutParams params = mImageRecycler.getLayoutParams();
                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                    mImageRecycler.setLayoutParams(params);
                }
                mImageRecycler.setAdapter(mProfileImageAdapter);
            }
        });

        // Same as the profile tab, but for the feed album with rel 0.
        mPhotosFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "ImageClicked", "FeedGallery");
                mPhotosFeed.setSelected(true);
                mPhotosProfile.setSelected(false);
                mImageGalleryRel = 0;
                if (mProfile != null && mProfile.getAlbums() != null && mProfile.getAlbums().getFeedAlbum() != null && mProfile.getAlbums().getFeedAlbum().getPictures() != null) {
                    mProfileImageAdapter = new ProfileImageGalleryAdapter(mProfile.getAlbums().getFeedAlbum().getPictures(), mImageGalleryRel);
                    mImageRecycler.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams params = mImageRecycler.getLayoutParams();
                    params.height = getResources().getDimensionPixelSize(R.dimen.profile_gallery_image_size);
                    mImageRecycler.setLayoutParams(params);

                } else {
                    mProfileImageAdapter = new ProfileImageGalleryAdapter(new ArrayList<Picture>(), mImageGalleryRel);
                    mImageRecycler.setVisibility(View.INVISIBLE);

                    ViewGroup.LayoutParams params = mImageRecycler.getLayoutParams();
                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                    mImageRecycler.setLayoutParams(params);
                }
                mImageRecycler.setAdapter(mProfileImageAdapter);
            }
        });

        // Stories Scroller ListView
        mStoriesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                visibleItemCount = mStoriesLayoutManager.getChildCount();
                totalItemCount = mStoriesLayoutManager.getItemCount();
                firstVisibleItemPosition = mStoriesLayoutManager.findFirstVisibleItemPosition();
                // Story paging mirrors post paging, but passes the last story's date as the
                // cursor. It shares isLoadingMore with the posts list, so a pending page in either
                // list blocks requests from the other.
                if (mStories != null && mStories.getStories() != null && mStories.getStories().size() > 0 && mStories.getStories().size() > 5) {

                    if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {
                        if (!isLoadingMore) {
                            mDataManager.requestUserStories(mProfile.getUserId(), mStories.getLastDate(), null, false, false, false);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // Opens the viewer at position 0 with a clone of mStories plus a CREATE_STORY entry added
        // to the clone. It is started for result 9303 so onActivityResult can merge changes back.
        // A failed clone only prints the stack trace.
        mStoriesPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("StoryConsole", "Play All", null);
                try {
                    Intent intent = new Intent(ProfileActivity.this, StoryViewActivity.class);
                    Stories stories = (Stories) mStories.clone();
                    stories.addStory(new Story("CREATE_STORY"), false, false);
                    intent.putExtra("Stories", stories);
                    intent.putExtra("Position", 0);
                    intent.putExtra("UserId", mProfile.getUserId());
                    intent.putExtra("isUserStories", true);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivityForResult(ProfileActivity.this, intent, 9303, options.toBundle());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        });

        mChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "Chat", null);
                // The ConversationItem carries this profile's id, picture id, nickname and
                // country, with the remaining fields empty, zero or false; the chat opens in the
                // inbox filter.
                ConversationItem item = new ConversationItem("", "", "", mProfile.getUserId(), mProfile.getPictureId(), mProfile.getNickname(), mProfile.getCountryCode(), 0, false, "", "");

                Intent intent = new Intent(ProfileActivity.this, ChatActivity.class);
                intent.putExtra("ConversationItem", item);
                intent.putExtra("FilterType", "inbox");
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(ProfileActivity.this, intent, options.toBundle());

            }
        });

        mFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follow / Unfollow
                if (mProfile.isFavorite()) {
                    mDataManager.requestProfileUnFollow(mProfile.getUserId());
                    googleAnalyticsSendEvent("Profile", "UnFollow", null);
                } else {
                    mGeneralManager.playSound(9, 1);
                    mDataManager.requestProfileFollow(mProfile.getUserId(), 0);
                    googleAnalyticsSendEvent("Profile", "Follow", null);
                }
                // Block further clicks until the request answers
                mFollow.setClickable(false);
            }
        });

        mBlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UnBlock
                if (mProfile.isBlocked()) {
                    mDataManager.requestProfileUnBlock(mProfile.getUserId());
                    googleAnalyticsSendEvent("Profile", "UnBlock", null);
                }
            }
        });

        // The stats click is wired only for players; the ProfileExtended handler sets the button's
        // visibility from the stats URL separately.
        if (isPlayer) {
            mStats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, StatsActivity.class);
                    intent.putExtra("StatsUrl", mProfile.getStatsUrl());
                    intent.putExtra("ExternalKey", mProfile.getExternalKey());
                    intent.putExtra("TeamColor", mProfile.getTeamColor());
                    intent.putExtra("StatsType", 1);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mStats, 0, 0, mStats.getWidth(), mStats.getHeight());
                    ActivityCompat.startActivity(ProfileActivity.this, intent, options.toBundle());
                }
            });
        }

        mFollowersNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "FollowersPopup", null);
                Intent intent = new Intent(ProfileActivity.this, UserListGeneralActivity.class);
                // State 1 opens the followers list with the user id and the current follower
                // count; the following counter uses State 0.
                intent.putExtra("State", 1);
                intent.putExtra("Id", mProfile.getUserId());
                intent.putExtra("Count", mProfile.getFollowersCount());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mFollowersNum, 0, 0, mFollowersNum.getWidth(), mFollowersNum.getHeight());
                ActivityCompat.startActivity(ProfileActivity.this, intent, options.toBundle());
            }
        });

        mFollowersText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label forwards its click, so its analytics event and screen launch are the
                // same as the number's.
                mFollowersNum.performClick();
            }
        });

        mFollowingNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "FollowingsPopup", null);
                Intent intent = new Intent(ProfileActivity.this, UserListGeneralActivity.class);
                intent.putExtra("State", 0);
                intent.putExtra("Id", mProfile.getUserId());
                intent.putExtra("Count", mProfile.getFollowingCount());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mFollowingNum, 0, 0, mFollowingNum.getWidth(), mFollowingNum.getHeight());
                ActivityCompat.startActivity(ProfileActivity.this, intent, options.toBundle());
            }
        });

        mFollowingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFollowingNum.performClick();
            }
        });

        mPostsNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "Posts", null);
                // Position 1 is the first post after the header row. The instant scroll 200 ms
                // later puts the list on that row, whatever position the smooth scroll has
                // reached.
                mPostsRecycler.smoothScrollToPosition(1);
                mPostsRecycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPostsRecycler.scrollToPosition(1);
                    }
                }, 200);
            }
        });

        mPostsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPostsNum.performClick();
            }
        });

        mVerified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "verified", null);
                // Influencer is checked first, as in updateUI, so the dialog matches the label
                // that was drawn.
                if (mProfile.isInfluencer()) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                } else if (mProfile.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });

        mBadgeLO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "Badges", null);
                // Opens BadgeActivity with no extras.
                Intent intent = new Intent(ProfileActivity.this, BadgeActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(ProfileActivity.this, intent, options.toBundle());
            }
        });
    }

    /**
     * Only hides the banner views; the ads themselves are released in onDestroy.
     */
    private void hideBanner() {
        // Admob Banner
        if (mProfileAdView != null) {
            mProfileAdView.setVisibility(View.GONE);
        }

        // Mopub Banner
        if (mProfileAdViewMopub != null) {
            mProfileAdViewMopub.setVisibility(View.GONE);
        }
    }

    private void showBanner() {
        // ad_network_banner (default true) picks AdMob; otherwise MoPub is used with the keywords
        // from the same request parameters. Only the chosen view is made visible.
        RequestParameters parameters = mGeneralManager.getRequestParameters("Profile", mProfile.getUserId(), null);
        if (mPreferenceManager.getBoolean("ad_network_banner", true)) {
            // Admob
            mProfileAdView.setVisibility(View.VISIBLE);
            mProfileAdViewMopub.setVisibility(View.GONE);

            mProfileAdView.loadAd(mGeneralManager.getAdRequest(parameters));
            mProfileAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.e(TAG, "onBannerLoaded");
                    mProfileAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int adError) {
                    // Code to be executed when an ad request fails.
                    Log.e(TAG, "onBannerFailed " + adError);
                    // A failed load hides the AdMob view, so no empty slot stays in the layout.
                    mProfileAdView.setVisibility(View.GONE);
                }
            });

        } else {
            // Mopub
            mProfileAdViewMopub.setVisibility(View.VISIBLE);
            mProfileAdView.setVisibility(View.GONE);

            mProfileAdViewMopub.setKeywords(parameters.getKeywords());
            mProfileAdViewMopub.setUserDataKeywords(parameters.getUserDataKeywords());
            mProfileAdViewMopub.setAdUnitId("YOUR_MOPUB_BANNER_UNIT_ID");
            mProfileAdViewMopub.loadAd(MoPubView.MoPubAdSize.HEIGHT_50);
            // The MoPub callbacks only log; the MoPub view stays visible whether or not an ad
            // loads.
            mProfileAdViewMopub.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    Log.e(TAG, "onBannerLoaded");

                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    Log.e(TAG, "onBannerFailed " + errorCode);
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                    Log.e(TAG, "onBannerClicked");
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                    Log.e(TAG, "onBannerExpanded");
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                    Log.e(TAG, "onBannerCollapsed");
                }
            });
        }
    }

    /**
     * Holds one story row's thumbnail, new-story icon and counter badge.
     */
    private class StoryViewHolders extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView icon;
        public TextView counter;

        public StoryViewHolders(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.item_story_image);
            icon = (ImageView) view.findViewById(R.id.item_story_icon);
            counter = (TextView) view.findViewById(R.id.item_story_counter);
        }
    }

    /**
     * Reads mStories directly instead of keeping its own list, so notifyDataSetChanged after
     * mStories changes is enough to refresh it. It also serves as Glide's preload model provider
     * for the stories row.
     */
    public class StoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ListPreloader.PreloadModelProvider<Story> {

        private static final int STORY = 0;
        private static final int SYSTEM_STORY = 1;
        private static final int CREATE_STORY = 2;
        private RequestBuilder<Drawable> requestBuilder;
        private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider;

        public StoriesAdapter(RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<FeedItem> preloadSizeProvider) {
            this.requestBuilder = requestBuilder;
            this.preloadSizeProvider = preloadSizeProvider;
        }

        @Override
        public int getItemCount() {
            // Zero until the first Stories event sets mStories.
            return mStories != null && mStories.getStories() != null ? mStories.getStories().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story_profile, parent, false);

            return new StoryViewHolders(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final Story story = mStories.getStories().get(position);
            if (story == null) {
                // A null entry returns early and leaves the recycled row showing what it was last
                // bound to.
                return;
            }

            StoryViewHolders holders = (StoryViewHolders) holder;

            // Image
            holders.image.setImageResource(R.color.primary_light);
            // System stories load from the asset URL by media id and get no icon, counter or click
            // listener. User stories load from the owner's folder.
            if (story.isSystem()) {
                // Session System Story
                requestBuilder.load(mPreferenceManager.getString("s3_asset_url", "") + "stories/" + story.getMediaId() + ".jpg").into(holders.image);
            } else if (story.getOwner() != null) {
                // Session User Story
                requestBuilder.load(mPreferenceManager.getString("s3_user_url", "") + story.getOwner().getUserId() + "/stories/" + story.getMediaId() + ".jpg").into(holders.image);
                // New icon
                holders.icon.setVisibility((System.currentTimeMillis() - TimeFormats.FORMATTERX.parseDateTime(story.getTime()).getMillis()) < (1440 * 60000) ? View.VISIBLE : View.GONE);
                // Counter
                holders.counter.setVisibility(story.getCounter() > 0 ? View.VISIBLE : View.GONE);
                holders.counter.setText(getNumberString(story.getCounter()));

                // Item click
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The holder's adapter position is read at tap time, so it stays correct
                        // after insertions. The same value is the Position given to the viewer.
                        googleAnalyticsSendEvent("StoryConsole", "Click a Story", (String.valueOf(holder.getAbsoluteAdapterPosition())));
                        Intent intent = new Intent(ProfileActivity.this, StoryViewActivity.class);
                        try {
                            Stories stories = (Stories) mStories.clone();
                            stories.addStory(new Story("CREATE_STORY"), false, false);
                            intent.putExtra("Stories", stories);
                            intent.putExtra("Position", holder.getAbsoluteAdapterPosition());
                            intent.putExtra("UserId", mProfile.getUserId());
                            intent.putExtra("isUserStories", true);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                            ActivityCompat.startActivityForResult(ProfileActivity.this, intent, 9303, options.toBundle());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Gives the size provider this image view, from which it takes the preload size.
            preloadSizeProvider.setView(holders.image);

        }

        @Override
        public List<Story> getPreloadItems(int position) {
            return mStories.getStories();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(Story item) {
            return requestBuilder;
        }
    }

    /**
     * Shows one album's pictures as rounded, center-cropped thumbnails. rel picks the URL path
     * part through getURLRelParam, while the click handler reads the activity's current tab state.
     */
    private class ProfileImageGalleryAdapter extends RecyclerView.Adapter<ProfileActivity.ImageViewHolder> {

        RequestOptions requestOptions;
        List<Picture> pictures;
        int rel;

        public ProfileImageGalleryAdapter(List<Picture> pictures, int rel) {
            this.pictures = pictures;
            this.rel = rel;

            // The transform is built once per adapter, with the corner radius taken from
            // corner_radius_7.
            requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.corner_radius_7)));
        }

        @Override
        public int getItemCount() {
            return pictures.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_image, viewGroup, false);

            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder viewHolder, int i) {

            final Picture picture = pictures.get(i);
            // Get Image
            if (TextUtils.isEmpty(mProfile.getUserId()) || TextUtils.isEmpty(picture.getImageId())) {
                viewHolder.image.setVisibility(View.GONE);
            } else {
                viewHolder.image.setVisibility(View.VISIBLE);
                GlideApp.with(ProfileActivity.this).asDrawable().
                        error(GeneralManager.generateMissingPic(i))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .apply(requestOptions)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + mProfile.getUserId() + getURLRelParam(rel) + picture.getImageId() + getURLEnding(2, true)).into(viewHolder.image);
            }

            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, PicturesDisplayActivity.class);
                    // The album and the Rel extra come from the tab state at click time, and
                    // Position from the holder's current adapter position.
                    if (mImageGalleryRel == 1) {
                        intent.putExtra("Album", mProfile.getAlbums().getProfileAlbum());
                    } else {
                        intent.putExtra("Album", mProfile.getAlbums().getFeedAlbum());
                    }
                    intent.putExtra("Rel", (mPhotosProfile.isSelected() ? "profile-gallery" : "post"));
                    intent.putExtra("Position", viewHolder.getAbsoluteAdapterPosition());
                    intent.putExtra("UID", mProfile.getUserId());

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v
                            , 0
                            , 0
                            , v.getWidth(), v.getHeight());
                    startActivity(intent, options.toBundle());
                }
            });
        }
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ImageViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.item_image);
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, so the refresh is posted through runOnUiThread
     * before it touches the AdMob wrapper.
     */
    class UpdateAdsTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdmobAdapter.requestUpdateAd();
                }
            });
        }
    }

}
