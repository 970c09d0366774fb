package com.fentenex.csa.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.inmobi.sdk.InMobiSdk;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.HashtagLists;
import com.fentenex.core.model.Match;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.Stories;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UpdateItem;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.ZoomOutPageTransformer2;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.services.RadioService;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab positions, the ticker and ad state live in instance fields that are shared by the lifecycle
 * callbacks, the event handlers and the two pager adapters at the end of the class.
 */
public class MainActivity extends FentenexBaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Link type codes read from the Branch "type" parameter in onStart; the notification link_type
     * switch in handleIntent uses the same numbers as literals. PROFILE (3) also serves as the
     * pager index of the fixtures tab, since PagerAdapter creates FixtureFragment at position 3.
     */
    public static final int HOME = 0;
    public static final int INVITE = 1;
    public static final int FEEDITEM = 2;
    public static final int PROFILE = 3;
    public static final int HASHTAG = 4;
    public static final int INVITESCREEN = 5;
    public static final int EDITPROFILE = 6;
    public static final int GROUPSUGGESTIONS = 7;
    public static final int TRACES = 8;
    public static final int STORY_REWARD = 9;
    public static final int SHOP = 10;
    public static final int PREMIUM = 11;
    public static final int FIXTURES = 12;
    public static final int DISCOVER = 13;
    public static final int LIVE = 14;
    public static final int PEOPLE = 15;
    /**
     * GAMES is 19 rather than 16, which matches the literal 19 in the notification link_type
     * switch.
     */
    public static final int GAMES = 19;
    /**
     * Last tab chosen through setBottomSelected or the back button. Tapping the tab whose index
     * equals this value scrolls that tab instead of switching, and initUI seeds it from the saved
     * pager position.
     */
    private int mPreviousPosition = 0;

    /**
     * Unread counts behind the action-bar badges. Each UpdateItem overwrites them, and onNewIntent
     * adds one to the notification count for notification types 2, 3 and 4.
     */
    private int mNotificationsNum, mConversationsNum;

    // Action Bar Controls
    private ConstraintLayout mABLo;
    private SearchView mABSearch;
    private ImageView mABProfile;
    private ImageButton mABNotifications, mABConversations, mABShop;
    private LottieAnimationView mABGames, mABRadio;
    private TextView mABNotificationsBadge, mABConversationsBadge, mABGamesBadge, mABShopBadge;

    private EditText mSearchEditText;

    // View Controls
    private Toolbar mToolbar;
    private ViewPager2 mViewPager, mMatchViewPager;
    private PagerAdapter mPagerAdapter;
    private MatchPagerAdapter mMatchPagerAdapter;
    private WormDotsIndicator mMatchIndicator;
    private ConstraintLayout mBottomBar;
    /**
     * mBottomBarShown records where the bottom bar was last animated to, so show and hide only
     * start an animation when the state changes. mMopubEnabledNative is true when the "ad_network"
     * preference is false.
     */
    private boolean mBottomBarShown = true, mMopubEnabledNative;
    /**
     * Set by the MoPub initialisation callback in initAds and never cleared here.
     */
    boolean mMopubInitialized;
    private ImageButton mBottomIcon0, mBottomIcon1, mBottomIcon2, mBottomIcon3, mBottomIcon4;

    /**
     * Created anew by initCyclicActions and set to null by terminateCyclicActions, so it exists
     * only between onResume and the next onPause, onStart or onStop.
     */
    public Handler mMainCyclicHandler;

    /**
     * Sends a single update request and does not post itself again. The next run is scheduled by
     * onMessageEvent(UpdateItem) when the response arrives, so the cycle keeps going only while
     * updates come back.
     */
    private Runnable cyclicRunner = new Runnable() {
        @Override
        public void run() {
            // Check Foreground
            if (mGeneralManager.isAppInForeground() && mGeneralManager.isOnline() && ISALIVE) {
                // The reply reaches this class later as an UpdateItem event, which reschedules
                // this runnable.
                mDataManager.requestUpdates();
            }
        }
    };

    /**
     * Static, so it is shared with anything that reads MainActivity.ISALIVE. It is true from
     * onCreate until onDestroy, and both refresh paths check it before requesting.
     */
    public static boolean ISALIVE;

    /**
     * Set when registration validation fails in onCreate. onStart then returns early, before
     * Branch link routing runs.
     */
    boolean isBackToInitialScreen;

    /**
     * Copied from the "suggested_type_profile" preference, and the opposite value is stored at
     * once, so the flag alternates between launches: a stored false gives false now and true on
     * the next onCreate.
     */
    public boolean isSuggestionProfile;

    /**
     * Static counters set back to 0 on every onCreate of this activity.
     */
    public static int INTERSTITIAL_COUNTER;
    public static int NATIVE_COUNTER;

    /**
     * Moves the ticker to the next match on a timer. It is cancelled in onPause and in pinTicker,
     * and showTicker cancels the old timer before it creates a new one.
     */
    private CountDownTimer mCountDownTimer;

    // Data
    public boolean isLoadedEvents;

    /**
     * Refreshed from the "radio_url" preference each time updateActionBar runs; the radio button
     * sends this value to RadioService.
     */
    private String mRadioUrl;

    /**
     * Package-private data created by initializeData. mMatchList holds the ticker's matches: it is
     * replaced by each UpdateItem and read by MatchPagerAdapter and showTicker.
     */
    Stories mStories;
    Profiles mProfilesAroundMe;
    List<Match> mMatchList;
    Match mMatch;
    HashtagLists mHashtagLists;
    ProfileExtendedList mTeams;

    /**
     * initializeData passes one list of three placeholder items to the nearby, main and plus
     * feeds, and gives the discover and thumb feeds new empty lists.
     */
    Feed mNearbyFeed;
    Feed mFeed;
    Feed mPlusFeed;
    Feed mDiscoverFeed;
    Feed mThumbFeed;
    /**
     * While true, showTicker leaves auto-advance off. pinTicker sets it.
     */
    private boolean mIsMatchPinned;


    /**
     * The order matters: the font scale is fixed before the layout is inflated, ads start loading
     * before the views exist, and setGuest runs after initButtons so that it can replace the
     * listeners initButtons installed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before anything can request updates, because the cyclic runner and initCyclicActions
        // both check it.
        ISALIVE = true;

        // Reset on every onCreate, including recreation after a configuration change.
        INTERSTITIAL_COUNTER = 0;
        NATIVE_COUNTER = 0;

        // Adjust Fonts
        adjustFontScale(getResources().getConfiguration());

        // Remove launcher badge counter
        ShortcutBadger.removeCount(getApplicationContext()); //for short badger
        // Clears the stored launcher badge count as well as the badge drawn on the launcher icon.
        mPreferenceManager.setInt("LAUNCHER_BADGE_NUM", 0);

        // Check registration validation
        if (!this.registrationValidation() && !mGeneralManager.isGuest) {
            // Didn't pass Validation
            Log.w(TAG, "Didn't pass Validation , return to LandingActivity");
            // The method returns before setContentView, so no views or adapters exist. onStart
            // checks this flag, and onResume's null check on mViewPager skips the tab handling.
            isBackToInitialScreen = true;
            backToInitialScreen();
            return;
        }

        // The first value passed is the negation of "first_login", which defaults to true: it is
        // false on the first launch and, once the next line stores false, true on every later
        // launch.
        mDataManager.requestUpdateLogin(!mPreferenceManager.getBoolean("first_login", true), mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
        mPreferenceManager.setBoolean("first_login", false);

        // Counts launches that pass validation; rejected launches return above and are not
        // counted.
        mPreferenceManager.setInt("login_count", mPreferenceManager.getInt("login_count", 0) + 1);
        isSuggestionProfile = mPreferenceManager.getBoolean("suggested_type_profile", false);
        // Stores the opposite of the value just read, so the next launch sees the other suggestion
        // type.
        mPreferenceManager.setBoolean("suggested_type_profile", !isSuggestionProfile);

        // Set Layout view
        setContentView(R.layout.activity_main);

        // Runs before the views are built so that the interstitial requests start as early as
        // possible. setBottomSelected checks the loaded ad for null, so a tab switch before the
        // load completes shows nothing.
        initAds();

        // Initialize UI controls
        this.initUI(savedInstanceState);

        // Initialize Buttons
        this.initButtons();

        // Hide Keyboard
        KeyboardUtils.hideKeyboard(this);

        // Cancel Notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, since opening the main screen covers
        // what they announced.
        notificationManager.cancelAll();

        // Guests get listeners that block the premium and fixtures tabs and the action-bar
        // profile, notifications, conversations and search controls; this must follow initButtons
        // or those listeners would overwrite the guest ones.
        if (mGeneralManager.isGuest) {
            setGuest();
        }

        // The intent is routed on a fresh start, or when the flags are exactly
        // FLAG_ACTIVITY_NEW_TASK. The test uses equality, not a bit mask, so NEW_TASK combined
        // with any other flag does not count. A recreated activity with other flags does not
        // replay its deep link.
        if(savedInstanceState == null || this.getIntent().getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK)
            this.handleIntent();

    }

    @Override
    protected void onStart() {
        // The refresh cycle is stopped here and restarted by onResume, so at most one cycle runs
        // while the activity is visible.
        super.onStart();

        // Remove pending cyclic actions
        this.terminateCyclicActions();

        // Validation failed in onCreate and the landing screen has been started, so no links are
        // routed.
        if (isBackToInitialScreen) return;

        // Check if home screen or another activity is shown

        Branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener() {

            // Runs once Branch has resolved the session, with the link's parameters as JSON. On
            // error, only the message is logged and nothing is routed.
            @Override

            public void onInitFinished(JSONObject referringParams,

                                       BranchError error) {

                if (error == null) {

                    Log.i(TAG, "Branch link : " + referringParams.toString());

                    try {

                        // Launcher starts (ACTION_MAIN) skip routing, so opening the app from its
                        // icon never reopens an earlier link's target.
                        String initialAction = getIntent().getAction();

                        if (initialAction == null || !initialAction.equals(Intent.ACTION_MAIN)) {

                            // A link without "type" maps to -1, which no case matches, so nothing
                            // happens.
                            int type = referringParams.has("type") ? referringParams.getInt("type") : -1;

                            // Any getString for a missing key throws JSONException. The catch
                            // below stops routing for the rest of the callback, after any tab
                            // switch a case has already made.
                            switch (type) {

                                case HOME:

                                    // No action needed, already on main screen

                                    break;

                                // Opening the shop from a link has no guest check; the profile,
                                // invite, fixtures, group suggestion and premium cases do.
                                case SHOP:

                                    startActivity(new Intent(MainActivity.this, ShopActivity.class));

                                    break;

                                // Only the item id is set on the new FeedItem;
                                // ExtendedFeedItemActivity receives nothing else about the post.
                                case FEEDITEM:

                                    if (referringParams.has("feeditem")) {

                                        Intent intent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                                        FeedItem feedItem = new FeedItem();

                                        feedItem.setId(referringParams.getString("feeditem"));

                                        intent.putExtra("FeedItem", feedItem);

                                        startActivity(intent);

                                    }

                                    break;

                                // Guests are not sent to profiles; for them the link does nothing.
                                case PROFILE:

                                    if (referringParams.has("profile") && !mGeneralManager.isGuest) {

                                        Intent intent = new Intent(MainActivity.this, ProfileActivity.class);

                                        ProfileItem profileItem = new ProfileItem();

                                        profileItem.setUserId(referringParams.getString("profile"));

                                        intent.putExtra("Profile", profileItem);

                                        startActivity(intent);

                                    }

                                    break;

                                // The invite id must be present and non-empty; isLogged tells
                                // FirstTimeInviteActivity that the user is already signed in.
                                case INVITE:

                                    if (referringParams.has("invite") && !mGeneralManager.isGuest) {

                                        String inviteID = referringParams.getString("invite");

                                        if (!TextUtils.isEmpty(inviteID)) {

                                            Intent intent = new Intent(MainActivity.this, FirstTimeInviteActivity.class);

                                            intent.putExtra("inviteID", inviteID);

                                            intent.putExtra("isLogged", true);

                                            startActivity(intent);

                                        }

                                    }

                                    break;

                                case HASHTAG:

                                    if (referringParams.has("hashtag")) {

                                        Intent intent = new Intent(MainActivity.this, HashtagActivity.class);

                                        intent.putExtra("HashTag", referringParams.getString("hashtag"));

                                        startActivity(intent);

                                    }

                                    break;

                                // Switches to the fixtures tab (index PROFILE = 3) and, when "url"
                                // is non-empty, asks the FixtureFragment to load it. A missing
                                // "url" throws after the switch, so the tab still changes.
                                case FIXTURES:

                                    // Both pager objects are created in initUI, so these checks
                                    // only fail when onCreate returned early.
                                    if (mViewPager != null && mPagerAdapter != null && !mGeneralManager.isGuest) {

                                        mViewPager.setCurrentItem(PROFILE);

                                        setBottomSelected(PROFILE, false);

                                        // Send Intent to Fixtures Fragment

                                        Fragment fragment = mPagerAdapter.getCurrentFragment();

                                        String url = referringParams.getString("url");

                                        // getCurrentFragment finds the fragment by the pager's
                                        // tag, so this succeeds only once the fixtures fragment
                                        // has been created and attached.
                                        if (fragment != null && fragment instanceof FixtureFragment && !TextUtils.isEmpty(url)) {

                                            ((FixtureFragment) fragment).loadUrl(url);

                                        }

                                    }

                                    break;

                                // Group suggestions have no parameters; guests get nothing.
                                case GROUPSUGGESTIONS:

                                    if (!mGeneralManager.isGuest) {

                                        Intent intent = new Intent(MainActivity.this, GroupSuggestionActivity.class);

                                        startActivity(intent);

                                    }

                                    break;

                                // "game_id" is read with getString, so a link without it throws
                                // and no screen opens.
                                case GAMES:

                                    String gameId = referringParams.getString("game_id");

                                    // This intent variable belongs to the whole switch block; the
                                    // premium cases below assign it without declaring their own.
                                    Intent intent = new Intent(MainActivity.this, GamesActivity.class).putExtra("GameId", gameId);

                                    startActivity(intent);

                                    break;

                                // Guests get nothing. With both "feed_id" and "action" present the
                                // action decides the target; otherwise the premium tab opens.
                                case PREMIUM:

                                    if (!mGeneralManager.isGuest) {

                                        // Send Intent to Premium Fragment
                                        if (referringParams.has("feed_id") && referringParams.has("action")) {

                                            String feedId = referringParams.getString("feed_id");

                                            // Link action codes map to internal values: "0" to 0,
                                            // "1" to 2, "2" to 3. Any other string keeps -1, which
                                            // the next switch handles as the default.
                                            int action = -1;

                                            switch (referringParams.getString("action")) {

                                                case "0":

                                                    action = 0;

                                                    break;

                                                case "1":

                                                    action = 2;

                                                    break;

                                                case "2":

                                                    action = 3;

                                                    break;

                                            }

                                            // 0 and unknown values open the premium tab (index 2).
                                            // 2 opens that tab and, if feedId is non-empty,
                                            // VideoChatActivity on top. 3 opens the feed item
                                            // directly and leaves the current tab as it is.
                                            switch (action) {

                                                case 0:

                                                default:

                                                    mViewPager.setCurrentItem(2);

                                                    setBottomSelected(2, false);

                                                    break;

                                                case 2:

                                                    mViewPager.setCurrentItem(2);

                                                    setBottomSelected(2, false);

                                                    if (!TextUtils.isEmpty(feedId)) {

                                                        // Assigns the intent variable declared under the
                                                        // GAMES case above.
                                                        intent = new Intent(MainActivity.this, VideoChatActivity.class);

                                                        intent.putExtra("FeedItemId", feedId);

                                                        startActivity(intent);

                                                    }

                                                    break;

                                                case 3:

                                                    // The feed item is opened even when feedId is empty;
                                                    // no check is made here.
                                                    intent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                                                    FeedItem feedItem = new FeedItem();

                                                    feedItem.setId(feedId);

                                                    intent.putExtra("FeedItem", feedItem);

                                                    startActivity(intent);

                                                    break;

                                            }

                                        } else {

                                            // Open Premium
                                            mViewPager.setCurrentItem(2);

                                            setBottomSelected(2, false);

                                        }

                                    }

                                    break;

                            }

                        }

                    } catch (JSONException e) {

                        // Only JSON errors are caught; the Branch callback swallows them after
                        // printing the stack trace.
                        e.printStackTrace();

                    }

                } else {

                    // Branch errors are logged only; the app stays on the main screen.
                    Log.i(TAG, "Branch Error : " + error.getMessage());


                }

            }

        }).withData(this.getIntent() != null ? this.getIntent().getData() : null).init();

    }

    /**
     * Syncs the bottom bar and the screen name with the current tab, then starts the refresh
     * cycle. Because byUser is false, setBottomSelected takes its switching branch, which also
     * shows or hides the ticker and may show an interstitial.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // mViewPager is null when onCreate returned before setContentView.
        if (mViewPager != null) {

            switch (mViewPager.getCurrentItem()) {

                case 0:

                    googleAnalyticsSendScreen("/m/Feed");

                    setBottomSelected(0, false);

                    break;

                case 1:

                    googleAnalyticsSendScreen("/m/Discover");

                    setBottomSelected(1, false);

                    break;

                case 2:

                    googleAnalyticsSendScreen("/m/Premium");

                    setBottomSelected(2, false);

                    break;

                case 3:

                    googleAnalyticsSendScreen("/m/MatchDay");

                    setBottomSelected(3, false);

                    break;

                case 4:

                    googleAnalyticsSendScreen("/m/People");

                    setBottomSelected(4, false);

                    break;

            }

        }

        // Creates a new Handler, schedules the first run and sends an immediate request; onPause,
        // onStart and onStop undo this.
        this.initCyclicActions();

        // GeneralManager.isImageChanged is a static flag; clearing it after the reload makes the
        // avatar download happen once per change.
        if (GeneralManager.isImageChanged) {

            this.updateProfileButton();

            GeneralManager.isImageChanged = false;

        }

        // Brings the bottom bar back in case it was hidden before another screen opened.
        this.showBottomTabBar();

        KeyboardUtils.hideKeyboard(this);

    }

    /**
     * Stops the refresh cycle and ticker auto-advance while the screen is not in front; the ticker
     * timer restarts only when showTicker runs again.
     */
    @Override
    protected void onPause() {
        // Remove all handlers if any
        this.terminateCyclicActions();

        // The timer is only created when the ticker has more than one match and is not pinned, so
        // it can be null here.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onPause();
    }

    /**
     * A second terminate after onPause finds the handler already null and does nothing.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Remove all handlers if any
        this.terminateCyclicActions();
    }

    /**
     * Clears the static alive flag, so a cyclic runner that still fires sends no request.
     */
    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy; other code that reads MainActivity.ISALIVE sees false
        // from here on.
        ISALIVE = false;
        super.onDestroy();
    }

    /**
     * Updates the badge for some notification types, then routes the new intent exactly as a fresh
     * launch would.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Logs the new intent, its action checks and its MIME type for debugging.
        Log.w(TAG, "onNewIntent " + "- intent = " + intent.toString());

        Log.w(TAG, "ACTION_SEND " + Intent.ACTION_SEND.equals(intent.getAction()));

        Log.w(TAG, "ACTION_VIEW " + Intent.ACTION_VIEW.equals(intent.getAction()));

        Log.w(TAG, "intent.getType() " + intent.getType());

        // Update Old Intent with New one
        this.setIntent(intent);

        // Replacing the stored intent first means handleIntent and the next Branch session in
        // onStart read this intent and not the launch one.
        if (intent.hasExtra("Type")) {

            // Types 2, 3 and 4 each add one to the notification badge and play a sound; 3 also
            // clears the preference keyed by the post guid. handleIntent below still routes the
            // same Type, so the tap both bumps the badge and opens the target.
            switch (intent.getIntExtra("Type", 0)) {

                case 2:

                    mNotificationsNum++;

                    this.updateActionBar();

                    this.mGeneralManager.playSound(3, -1);

                    break;

                case 3:

                    mNotificationsNum++;

                    this.updateActionBar();

                    // Uses the post guid as a preference key and stores an empty string under it;
                    // notification type 2 in handleIntent does the same.
                    this.mPreferenceManager.setString(intent.getStringExtra("PostGuid"), "");

                    this.mGeneralManager.playSound(4, -1);

                    break;

                case 4:

                    mNotificationsNum++;

                    this.updateActionBar();

                    this.mGeneralManager.playSound(3, -1);

                    break;

            }

        }

        // Runs for every new intent, with no saved-state or flag check like the one onCreate uses.
        this.handleIntent();

    }

    /**
     * Saves the current tab under "ViewPagerPosition"; initUI reads it back into
     * mPreviousPosition.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // mViewPager is null when onCreate stopped at validation.
        if(mViewPager != null){
            savedInstanceState.putInt("ViewPagerPosition", mViewPager.getCurrentItem());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The up arrow is consumed only on the Discover tab, where it asks DiscoverFragment to scroll
     * to the top or step back; on other tabs the base class handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                // If Discover Screen
                if (mViewPager.getCurrentItem() == 1) {

                    // The fragment is looked up by the pager's "f" + position tag, so on tab 1 it
                    // is the one PagerAdapter created there.
                    Fragment discover = mPagerAdapter.getCurrentFragment();

                    if (discover != null && discover instanceof DiscoverFragment) {

                        ((DiscoverFragment) discover).scrollToTopOrBack();

                    }

                    return true;

                }

                // Any other tab falls through to the base class below.
                break;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * On a tab other than Home, back first lets Discover leave list mode or lets Fixtures go back
     * inside itself; failing that it returns to Home. On Home it closes the activity.
     */
    @Override
    public void onBackPressed() {


        // Tab index 0 is Home; any higher index gets one of the in-tab back steps below.
        if(mViewPager.getCurrentItem() > 0){
            // The casts follow PagerAdapter's layout, where position 1 is DiscoverFragment and
            // position 3 is FixtureFragment.
            if(mViewPager.getCurrentItem() == 1 && ((DiscoverFragment)mPagerAdapter.getCurrentFragment()).mIsListMode){
                ((DiscoverFragment)mPagerAdapter.getCurrentFragment()).scrollToTopOrBack();
            }else if(mViewPager.getCurrentItem() == 3 && ((FixtureFragment)mPagerAdapter.getCurrentFragment()).back()){
                // The fixtures tab went back itself: from its statistics pages or in its web page.
            }else{
                // Resets the highlight and mPreviousPosition to Home, so the next tap on any other
                // tab counts as a switch, not a re-tap.
                mViewPager.setCurrentItem(0, true);
                setBottomSelected(HOME, false);
                mPreviousPosition = 0;
            }
        }else {
           // Back on the Home tab closes the activity.
           finish();

        }
    }

    /**
     * Activity results arrive here, including the story viewer started for a result in
     * handleIntent, and are passed to every fragment in the support FragmentManager. Each fragment
     * must check the request code itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Takes every attached fragment of the support FragmentManager, the main tabs and ticker
        // pages included.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null) {
            // Skips null entries in the fragment list before passing on the result.
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * A sticky main-thread subscription, so an event posted before this activity registered is
     * still delivered. The base class handles it after logging.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(SystemEvent systemEvent) {

        // Logs the event before the base class acts on it.
        Log.w(TAG, "onEvent " + systemEvent);

        super.onMessageEvent(systemEvent);

    }

    /**
     * Applies one update response: badge counts, profile permission and ticker matches. It then
     * plays the games-button animation and schedules the next cyclic request after
     * getNextInterval() seconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateItem updateItem) {

        // Inside this check the counts and matches are refreshed; the animation and rescheduling
        // below run after it.
        if (updateItem != null) {

            // Replaces the count, so a server value overrides any increments made in onNewIntent.
            mNotificationsNum = updateItem.getUnreadNotifications();

            // Badge total for conversations, e.g. 2 unread group messages + 3 direct messages show
            // as 5.
            mConversationsNum = updateItem.getUnreadGroupInbox() + updateItem.getUnreadInbox();

            this.updateActionBar();

            // A single match with no list becomes a one-element list, so the ticker code only has
            // to handle lists.
            if (updateItem.getMatch() != null && (updateItem.getMatchList() == null || updateItem.getMatchList().size() == 0) ) {

                ArrayList<Match> temp = new ArrayList<>();

                temp.add(updateItem.getMatch());

                updateItem.setMatchList(temp);

            }

            // Only a non-null permission replaces the one held by GeneralManager.
            if (updateItem.getProfilePermission() != null) {

                mGeneralManager.setProfilePermission(updateItem.getProfilePermission());

            }

            // The ticker adapter reads this field for its item count, so the list is replaced
            // before the ticker is shown.
            mMatchList = updateItem.getMatchList();

            // An empty or missing list hides the ticker on any tab.
            if (mMatchList != null && mMatchList.size() > 0) {

                // Order Teams
                for (Match match : mMatchList) {

                    // Null entries in the list are skipped; each other match has its teams ordered
                    // by orderTeamsCSA before display.
                    if (match != null) {

                        match.orderTeamsCSA();

                    }

                }

                // The ticker appears only on Feed, Discover and People; setBottomSelected hides it
                // on the Premium and Fixtures tabs.
                if (mViewPager.getCurrentItem() == 0 || mViewPager.getCurrentItem() == 1 || mViewPager.getCurrentItem() == 4) {

                    showTicker();

                }

            } else {

                // No matches: the ticker and the top padding it needs are removed.
                hideTicker();

            }
        }
        // Plays the games-button animation once per received update.
        mABGames.playAnimation();

        // Removes any pending run first so only one request is ever queued.
        this.mMainCyclicHandler.removeCallbacks(this.cyclicRunner);

        // The server sets the pace of the next run: an interval of 30 gives a delay of 30 * 1000 =
        // 30000 ms.
        this.mMainCyclicHandler.postDelayed(this.cyclicRunner, updateItem.getNextInterval() * 1000);

    }


    // Initialize Async Refresh Cycle
    private void initCyclicActions() {

        // The no-argument Handler is bound to the calling thread's looper; this is called from
        // onResume, so runs are on the main thread.
        this.mMainCyclicHandler = new Handler();

        // Initial check
        this.mMainCyclicHandler.postDelayed(this.cyclicRunner, mPreferenceManager.getInt("feed_refresh_interval", 60) * 1000);

        // Check Foreground
        if (mGeneralManager.isAppInForeground() && mGeneralManager.isOnline() && ISALIVE) {

            // Requests at once, as well as after the preference delay posted above; when the reply
            // arrives, the UpdateItem handler replaces that pending run with the server's
            // interval.
            mDataManager.requestUpdates();

        }

    }

    // Terminate Async Refresh Cycle
    private void terminateCyclicActions() {

        // Safe to call repeatedly; after the first call the handler is null and nothing happens.
        if (mMainCyclicHandler != null) {

            mMainCyclicHandler.removeCallbacks(this.cyclicRunner);
            mMainCyclicHandler = null;

        }

    }

    /**
     * Pins text to font scale 1 whatever the system setting is, so sp-sized text keeps the size
     * the layouts were designed for.
     */
    private void adjustFontScale(Configuration configuration) {

        // Nothing changes when the scale is already 1.0.
        if (configuration.fontScale != 1.0f) {

            Log.i(TAG, "fontScale=" + configuration.fontScale);

            // Edits the configuration in place; the next lines apply it.
            configuration.fontScale = 1.0f;

            // Fills the metrics from the current display so the recomputed density matches the
            // screen.
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

            wm.getDefaultDisplay().getMetrics(metrics);

            // With scale 1 the scaled density equals the density, e.g. density 2.75 and a system
            // scale of 1.3 give 2.75 instead of 3.575, so 1sp equals 1dp.
            metrics.scaledDensity = configuration.fontScale * metrics.density;

            // Applying the change to the base context's resources makes the layouts inflated later
            // use the fixed scale.
            getBaseContext().getResources().updateConfiguration(configuration, metrics);

        }

    }

    /**
     * Sets up guest mode. It must run after initButtons, because it replaces some of the listeners
     * set there.
     */
    private void setGuest() {

        // Replaces the tab listeners of the premium and fixtures icons only; Home, Discover and
        // People still switch tabs for guests.
        mBottomIcon2.setOnClickListener(onGuestClickListener);

        mBottomIcon3.setOnClickListener(onGuestClickListener);

        mABConversations.setOnClickListener(onGuestClickListener);

        mABNotifications.setOnClickListener(onGuestClickListener);

        mABProfile.setOnClickListener(onGuestClickListener);

        mABSearch.setOnClickListener(onGuestClickListener);

        // Asks the guest to register: the positive button leaves for the initial screen, the
        // negative one has no action, so the guest stays.
        this.showGeneralDialog(getString(R.string.dialog_guest_title), getString(R.string.dialog_guest_text), getString(R.string.register_now), getString(R.string.do_it_later),
                new Runnable() {

                    @Override
                    public void run() {

                        backToInitialScreen();

                    }

                },
                null, false);

    }

    private void handleIntent() {

        Log.w(TAG, "handleIntent " + this.getIntent().toString());

        Intent intent = getIntent();

        // Intents relaunched from the recent-apps list are ignored so that an old link or
        // notification does not open its target again.
        if (intent == null || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

            return;

        }

        // Action, MIME type and data URI are read once here and used by all three stages.
        String action = intent.getAction();

        String type = intent.getType();

        Uri intentData = intent.getData();

        // The extra keys are tried in order invite, feed item, profile, hashtag; the first one
        // present and non-empty wins.
        if (action != null && (action.equals(Intent.ACTION_MAIN) || action.equals(Intent.ACTION_VIEW))) {
            // Invite and profile extras are ignored for guests; feed item and hashtag extras are
            // not.
            if (intent.hasExtra("inviteID") && !TextUtils.isEmpty(intent.getStringExtra("inviteID")) && !mGeneralManager.isGuest) {

                String inviteID = intent.getStringExtra("inviteID");

                Intent inviteIntent = new Intent(MainActivity.this, FirstTimeInviteActivity.class);

                inviteIntent.putExtra("inviteID", inviteID);

                inviteIntent.putExtra("isLogged", true);

                startActivity(inviteIntent);

            } else if (intent.hasExtra("feeditemID") && !TextUtils.isEmpty(intent.getStringExtra("feeditemID"))) {

                Intent feedIntent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                FeedItem newFeedItem = new FeedItem();

                newFeedItem.setId(intent.getStringExtra("feeditemID"));

                feedIntent.putExtra("FeedItem", newFeedItem);

                startActivity(feedIntent);

            } else if (intent.hasExtra("profileID") && !TextUtils.isEmpty(intent.getStringExtra("profileID")) && !mGeneralManager.isGuest) {

                Intent profileIntent = new Intent(MainActivity.this, ProfileActivity.class);

                ProfileItem profileItem = new ProfileItem();

                profileItem.setUserId(intent.getStringExtra("profileID"));

                profileIntent.putExtra("Profile", profileItem);

                startActivity(profileIntent);

            } else if (intent.hasExtra("hashtag") && !TextUtils.isEmpty(intent.getStringExtra("hashtag"))) {

                Intent inviteIntent = new Intent(MainActivity.this, HashtagActivity.class);

                inviteIntent.putExtra("HashTag", intent.getStringExtra("hashtag"));

                startActivity(inviteIntent);

            }

            // A MAIN intent ends routing here, so URI and notification "Type" handling apply only
            // to other actions.
            if (action.equals(Intent.ACTION_MAIN)) return;

        }

        // Only VIEW intents with a data URI reach the scheme switch.
        if (action != null && intentData != null && Intent.ACTION_VIEW.equals(action)) {

            // Scheme csa://

            String scheme = intentData.getScheme();

            // The host chooses the target; the encoded query carries its argument.
            String host = intentData.getHost();

            String query = intentData.getEncodedQuery();

            String id;

            Intent profileIntent, hashtagIntent;

            if (scheme.equals("csa") && host != null) {

                // Query arguments are parsed by splitting on "=" and taking element 1, so "id=abc"
                // gives "abc", "id=" is skipped because it splits into one part, and "id=abc&x=1"
                // gives "abc&x".
                switch (host) {

                    // Opens the fixtures tab on its first statistics page; guests get nothing.
                    case "ballbyball":

                        if (!mGeneralManager.isGuest) {

                            // Both pager objects are set in initUI, so this only fails when
                            // onCreate stopped at validation.
                            if (mViewPager != null && mPagerAdapter != null) {

                                // Switched at once: the statistics pages take their data only while resumed,
                                // and a tab sliding into view is not resumed until it settles.
                                mViewPager.setCurrentItem(PROFILE, false);

                                setBottomSelected(PROFILE, false);

                                // Send Intent to Fixtures Fragment

                                Fragment fragment = mPagerAdapter.getCurrentFragment();

                                if (fragment != null && fragment instanceof FixtureFragment) {

                                    ((FixtureFragment) fragment).pageTo(0);

                                }

                            }

                        }

                        break;

                    // Opens a profile from the first query value; guests are excluded.
                    case "profile":

                        // The query must be non-empty and contain a value after "=".
                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length > 1 && !mGeneralManager.isGuest) {

                            // Only element 1 of the split is used; a longer query keeps everything
                            // up to the next "=".
                            id = query.split("=")[1];

                            profileIntent = new Intent(MainActivity.this, ProfileActivity.class);

                            ProfileItem profileItem = new ProfileItem();

                            profileItem.setUserId(id);

                            profileIntent.putExtra("Profile", profileItem);

                            startActivity(profileIntent);

                        }

                        break;

                    case "feeditem":

                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length > 1) {

                            Intent feedIntent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                            FeedItem newFeedItem = new FeedItem();

                            newFeedItem.setId(query.split("=")[1]);

                            feedIntent.putExtra("FeedItem", newFeedItem);

                            startActivity(feedIntent);

                        }

                        break;

                    // Opens the system share chooser with an invite text; no query is needed.
                    case "inviteScreen":

                        Intent sendIntent = new Intent();

                        sendIntent.setAction(Intent.ACTION_SEND);

                        sendIntent.setType("text/plain");

                        // The text is a download prompt, a newline, then an invite link built from
                        // the user's nickname, a formatted invitation and the avatar URL
                        // s3_user_url + uid + "/profile/" + picture_id + "_u.jpg".
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.click_to_download_app) + "\n" + mGeneralManager.getInviteBranchURL("Invite", mPreferenceManager.getString("user_nickname", ""), String.format(getString(R.string.has_invited_you_to_join), getString(R.string.app_name)), mPreferenceManager.getString("s3_user_url", "") + mPreferenceManager.getString("uid", "") + "/profile/" + mPreferenceManager.getString("picture_id", "") + "_u.jpg"));

                        startActivity(Intent.createChooser(sendIntent, "Invite"));

                        googleAnalyticsSendEvent("Main", "InviteFriends", "More");

                        break;

                    case "shop":

                        Intent shopIntent = new Intent(MainActivity.this, ShopActivity.class);

                        startActivity(shopIntent);

                        break;

                    case "hashtag":

                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length > 1) {

                            hashtagIntent = new Intent(MainActivity.this, HashtagActivity.class);

                            hashtagIntent.putExtra("HashTag", query.split("=")[1]);

                            startActivity(hashtagIntent);

                        }

                        break;

                    case "invite":

                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length > 1 && !mGeneralManager.isGuest) {

                            Intent inviteIntent = new Intent(MainActivity.this, FirstTimeInviteActivity.class);

                            inviteIntent.putExtra("inviteID", query.split("=")[1]);

                            inviteIntent.putExtra("isLogged", true);

                            startActivity(inviteIntent);

                        }

                        break;

                    case "games":

                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length > 1) {

                            Intent gameIntent = new Intent(MainActivity.this, GamesActivity.class).putExtra("GameId", query.split("=")[1]);

                            startActivity(gameIntent);

                        }

                        break;

                    // Premium links read named query parameters (feed_id, action) instead of the
                    // split-on-"=" parsing, and map the action just as the Branch handler in
                    // onStart does.
                    case "premium":

                        if (!mGeneralManager.isGuest) {

                            // Null when the URI has no feed_id; case 2 below checks for empty,
                            // case 3 does not.
                            String feedId = intentData.getQueryParameter("feed_id");

                            int premiumAction = -1;

                            // String.valueOf turns a missing parameter into "null", which matches
                            // no case, instead of the switch throwing on a null string.
                            switch (String.valueOf(intentData.getQueryParameter("action"))) {

                                case "0":

                                    premiumAction = 0;

                                    break;

                                case "1":

                                    premiumAction = 2;

                                    break;

                                case "2":

                                    premiumAction = 3;

                                    break;

                            }

                            Intent intentPremium;

                            FeedItem feedItem;

                            // 0 and unknown values open the premium tab. 2 opens the tab and
                            // VideoChatActivity when a feed id is present. 3 opens the feed item
                            // without changing tabs.
                            switch (premiumAction) {

                                case 0:

                                default:

                                    mViewPager.setCurrentItem(2);

                                    setBottomSelected(2, false);

                                    break;

                                case 2:

                                    mViewPager.setCurrentItem(2);

                                    setBottomSelected(2, false);

                                    if (!TextUtils.isEmpty(feedId)) {

                                        intentPremium = new Intent(MainActivity.this, VideoChatActivity.class);

                                        intentPremium.putExtra("FeedItemId", feedId);

                                        startActivity(intentPremium);

                                    }

                                    break;

                                // The feed item is opened with whatever feed_id holds, even null.
                                case 3:

                                    intentPremium = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                                    feedItem = new FeedItem();

                                    feedItem.setId(feedId);

                                    intentPremium.putExtra("FeedItem", feedItem);

                                    startActivity(intentPremium);

                                    break;

                            }

                        }

                        break;

                    case "discover":

                        mViewPager.setCurrentItem(1);

                        setBottomSelected(1, false);

                        break;

                    case "people":

                        mViewPager.setCurrentItem(4);

                        setBottomSelected(4, false);

                        break;

                    // Switches to the fixtures tab and, when the query carries a value, loads it
                    // as a URL in FixtureFragment.
                    case "fixtures":

                        if (!mGeneralManager.isGuest) {

                            mViewPager.setCurrentItem(PROFILE);

                            setBottomSelected(PROFILE, false);

                            // Send Intent to Fixtures Fragment
                            Fragment fragment = mPagerAdapter.getCurrentFragment();

                            // The fragment is looked up after the switch, so it is only found if
                            // the fixtures page has already been created.
                            if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length > 1 && fragment != null && fragment instanceof FixtureFragment) {

                                ((FixtureFragment) fragment).loadUrl(query.split("=")[1]);

                            }

                        }

                        break;

                    case "groupsuggestions":

                        if (!mGeneralManager.isGuest) {

                            Intent groupIntent = new Intent(MainActivity.this, GroupSuggestionActivity.class);

                            startActivity(groupIntent);

                        }

                        break;

                    // Starts an in-app purchase for the SKU named in the link, if subscriptions
                    // are enabled and their details have been fetched.
                    case "subscription":

                        // "subscription_enabled" defaults to true; a null subscription list from
                        // GeneralManager means nothing has been fetched, so the link is ignored.
                        if (mPreferenceManager.getBoolean("subscription_enabled", true) && mGeneralManager.getSubscriptions() != null) {

                            String sku = intentData.getQueryParameter("subscription_sku");

                            // Null when the SKU is not among the fetched details, which leads to
                            // the connection toast below.
                            SkuDetails skuDetails = mGeneralManager.getSkuDetailsForSKU(sku);

                            googleAnalyticsSendEvent("Subscription", "link_subscribe_for_sku", sku);

                            if (skuDetails != null) {

                                // The user's uid goes with the purchase as the account id, so the
                                // purchase can be matched to the account.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .setObfuscatedAccountId(mPreferenceManager.getString("uid", ""))
                                        .build();

                                int response = mGeneralManager.getBillingClient().launchBillingFlow(MainActivity.this, billingFlowParams).getResponseCode();

                                Log.e(TAG, "Billing response = " + response);

                                // Any response other than OK only shows a toast; the outcome of a
                                // launched flow is not handled here.
                                if (response != BillingClient.BillingResponseCode.OK) {

                                    Toast.makeText(MainActivity.this, "Couldn't Purchase", Toast.LENGTH_LONG).show();

                                }

                            } else {

                                Toast.makeText(MainActivity.this, "Couldn't Connect to Play Store", Toast.LENGTH_LONG).show();

                            }

                        }

                        break;

                }

            }

        }

        // Handle Notification
        if (intent.hasExtra("Type") && !mGeneralManager.isGuest) {

            // Notification taps carry an int "Type" extra and are ignored for guests. The
            // ACTION_SEND branch below runs only when there is no Type extra or the user is a
            // guest.
            Intent notificationIntent;

            // The Type values match those in onNewIntent: there types 2, 3 and 4 update the badge,
            // and here every type opens its screen.
            switch (intent.getIntExtra("Type", 0)) {

                // Chat message: opens ChatActivity on the inbox, with a ConversationItem built
                // from the sender fields in the extras.
                case 1:

                    notificationIntent = new Intent(MainActivity.this, ChatActivity.class);

                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    notificationIntent.putExtra("ConversationItem", new ConversationItem(
                            "",
                            "",
                            intent.getStringExtra("ChatMessageText"),
                            intent.getStringExtra("ChatFromUid"),
                            intent.getStringExtra("ChatFromPUid"),
                            intent.getStringExtra("ChatFromUserName"),
                            "", 0, false, "", ""));

                    notificationIntent.putExtra("FilterType", "inbox");

                    startActivity(notificationIntent);

                    break;

                // Types 2 and 4 open the post named by PostGuid and differ only in CommentMode (1
                // against 3). Both focus CommentGuid and clear the PostGuid preference.
                case 2:

                    notificationIntent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                    // Builds a minimal FeedItem from the post guid, the current user's uid and the
                    // current time; RebuildLayout tells the screen to lay itself out from it.
                    notificationIntent.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostGuid"),
                            mPreferenceManager.getString("uid", ""),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            (short) 2,
                            (short) 1, 0, 0, 0, 0, 0, 0.0f, 1,
                            TimeFormats.FORMATTER.format(new Date()),
                            new ArrayList<>(),
                            new ArrayList<>(),
                            false,
                            false,
                            false,
                            false,
                            new int[]{}
                    ));

                    notificationIntent.putExtra("FilterType", "inbox");

                    notificationIntent.putExtra("CommentMode", 1);

                    notificationIntent.putExtra("RebuildLayout", true);

                    notificationIntent.putExtra("CommentId", intent.getStringExtra("CommentGuid"));

                    // Stores an empty string under the post guid key, as onNewIntent does for type
                    // 3.
                    mPreferenceManager.setString(intent.getStringExtra("PostGuid"), "");

                    startActivity(notificationIntent);

                    break;

                // Opens the current user's list screen in State 1 with Count 0, using basic
                // activity options.
                case 3:

                    notificationIntent = new Intent(MainActivity.this, UserListGeneralActivity.class);

                    notificationIntent.putExtra("State", 1);

                    notificationIntent.putExtra("Id", mPreferenceManager.getString("uid", ""));

                    notificationIntent.putExtra("Count", 0);

                    ActivityCompat.startActivity(MainActivity.this, notificationIntent, ActivityOptionsCompat.makeBasic().toBundle());

                    break;

                // Same as type 2 except for CommentMode 3.
                case 4:

                    notificationIntent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                    notificationIntent.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostGuid"),
                            mPreferenceManager.getString("uid", ""),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            (short) 2,
                            (short) 1, 0, 0, 0, 0, 0, 0.0f, 1,
                            TimeFormats.FORMATTER.format(new Date()),
                            new ArrayList<>(),
                            new ArrayList<>(),
                            false,
                            false,
                            false,
                            false,
                            new int[]{}
                    ));

                    notificationIntent.putExtra("FilterType", "inbox");

                    notificationIntent.putExtra("CommentMode", 3);

                    notificationIntent.putExtra("RebuildLayout", true);

                    notificationIntent.putExtra("CommentId", intent.getStringExtra("CommentGuid"));

                    mPreferenceManager.setString(intent.getStringExtra("PostGuid"), "");

                    startActivity(notificationIntent);

                    break;

                // Announcement push. attachment_type defaults to 3, which routes on link_type;
                // other attachment types open AnnouncementActivity.
                case 5:

                    googleAnalyticsSendEvent("Push_Clicked", intent.getStringExtra("AnalyticsId"), intent.getStringExtra("from_id"), "sys_ancmt", "false");

                    // Both numeric extras arrive as strings and are parsed with Integer.parseInt.
                    int attachmentType = 3;

                    if (intent.hasExtra("attachment_type")) {

                        attachmentType = Integer.parseInt(intent.getStringExtra("attachment_type"));

                    }

                    // link_type stays 0 when absent, and 0 matches no case below, so nothing
                    // opens.
                    int link_type = 0;

                    String linkTypeStr = intent.getStringExtra("link_type");

                    if (linkTypeStr != null) {

                        link_type = Integer.parseInt(linkTypeStr);

                    }

                    String link_data = intent.getStringExtra("link_data");

                    // The link_type cases reuse the link type constants as literals, e.g. 2 =
                    // FEEDITEM, 12 = FIXTURES, 19 = GAMES; codes with no case, such as 5, 8 or 9,
                    // do nothing.
                    switch (attachmentType) {

                        case 3:

                            // Only invite (1) and live (14) check link_data for emptiness; the
                            // other cases pass it through as it is.
                            switch (link_type) {

                                case 1:

                                    if (!TextUtils.isEmpty(link_data)) {

                                        notificationIntent = new Intent(MainActivity.this, FirstTimeInviteActivity.class);

                                        notificationIntent.putExtra("inviteID", link_data);

                                        notificationIntent.putExtra("isLogged", true);

                                        startActivity(notificationIntent);

                                    }

                                    break;

                                case 2:

                                    // link_data refers to Feed id

                                    notificationIntent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                                    FeedItem feedItem = new FeedItem();

                                    feedItem.setId(link_data);

                                    notificationIntent.putExtra("FeedItem", feedItem);

                                    startActivity(notificationIntent);

                                    break;

                                case 3:

                                    notificationIntent = new Intent(MainActivity.this, ProfileActivity.class);

                                    ProfileItem profileItem = new ProfileItem();

                                    profileItem.setUserId(link_data);

                                    notificationIntent.putExtra("Profile", profileItem);

                                    startActivity(notificationIntent);

                                    break;

                                case 4:

                                    notificationIntent = new Intent(MainActivity.this, HashtagActivity.class);

                                    notificationIntent.putExtra("HashTag", link_data);

                                    startActivity(notificationIntent);

                                    break;

                                case 6:

                                    notificationIntent = new Intent(MainActivity.this, UserDetailsActivity.class);

                                    ProfileExtended profileExtended = new ProfileExtended();

                                    profileExtended.setUserId(mPreferenceManager.getString("uid", ""));

                                    notificationIntent.putExtra("ProfileExtended", profileExtended);

                                    startActivity(notificationIntent);

                                    break;

                                case 7:

                                    startActivity(new Intent(MainActivity.this, GroupSuggestionActivity.class));

                                    break;

                                case 19:

                                    notificationIntent = new Intent(MainActivity.this, GamesActivity.class);

                                    notificationIntent.putExtra("GameId", link_data);

                                    startActivity(notificationIntent);

                                    break;

                                case 10:

                                    startActivity(new Intent(MainActivity.this, ShopActivity.class));

                                    break;

                                case 11:

                                    mViewPager.setCurrentItem(2);

                                    setBottomSelected(2, false);

                                    break;

                                case 12:

                                    mViewPager.setCurrentItem(PROFILE);

                                    setBottomSelected(PROFILE, false);

                                    // Send Intent to Fixtures Fragment

                                    Fragment fragment = mPagerAdapter.getCurrentFragment();

                                    if (fragment != null && fragment instanceof FixtureFragment && !TextUtils.isEmpty(link_data)) {

                                        ((FixtureFragment) fragment).loadUrl(link_data);

                                    }

                                    break;

                                case 13:

                                    mViewPager.setCurrentItem(1);

                                    setBottomSelected(1, false);

                                    break;

                                case 14:

                                    if (!TextUtils.isEmpty(link_data)) {

                                        notificationIntent = new Intent(MainActivity.this, VideoChatActivity.class);

                                        notificationIntent.putExtra("FeedItemId", link_data);

                                        startActivity(notificationIntent);

                                    }

                                    break;

                                case 15:

                                    mViewPager.setCurrentItem(4);

                                    setBottomSelected(4, false);

                                    break;

                            }

                            break;

                        // Every attachment type other than 3 goes to AnnouncementActivity with the
                        // raw extras and the parsed numbers.
                        default:

                            // Other attachments are shown as an announcement
                            notificationIntent = new Intent(MainActivity.this, AnnouncementActivity.class);

                            notificationIntent.putExtra("data", intent.getStringExtra("data"));

                            notificationIntent.putExtra("attachment_type", attachmentType);

                            notificationIntent.putExtra("text", intent.getStringExtra("link_data"));

                            notificationIntent.putExtra("title", intent.getStringExtra("title"));

                            notificationIntent.putExtra("text", intent.getStringExtra("text"));

                            notificationIntent.putExtra("link_type", link_type);

                            notificationIntent.putExtra("link_data", link_data);

                            notificationIntent.putExtra("sender_nickname", intent.getStringExtra("sender_nickname"));

                            notificationIntent.putExtra("from_id", intent.getStringExtra("from_id"));

                            notificationIntent.putExtra("pic", intent.getStringExtra("pic"));

                            startActivity(notificationIntent);

                            break;

                    }

                    break;

                // Opens the post with CommentMode 3 like type 4, but with no CommentId and no
                // preference clearing.
                case 6:

                    notificationIntent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                    notificationIntent.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostGuid"),
                            mPreferenceManager.getString("uid", ""),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            (short) 2,
                            (short) 1, 0, 0, 0, 0, 0, 0.0f, 1,
                            TimeFormats.FORMATTER.format(new Date()),
                            new ArrayList<>(),
                            new ArrayList<>(),
                            false,
                            false,
                            false,
                            false,
                            new int[]{}
                    ));

                    notificationIntent.putExtra("FilterType", "inbox");

                    notificationIntent.putExtra("CommentMode", 3);

                    notificationIntent.putExtra("RebuildLayout", true);

                    startActivity(notificationIntent);

                    break;

                // Group events, chosen by the "SubType" string; nothing opens without it or for
                // unknown subtypes.
                case 7:

                    // Without a "SubType" extra the group notification opens nothing.
                    if (intent.hasExtra("SubType")) {

                        // "added", "accepted" and "msg" open the group chat; "invite" and "join"
                        // open the matching request lists.
                        switch (intent.getStringExtra("SubType")) {

                            case "added":

                            case "accepted":

                            case "msg":

                                notificationIntent = new Intent(MainActivity.this, GroupChatActivity.class);

                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                GroupItem group = new GroupItem(
                                        intent.getStringExtra("GroupId"),
                                        intent.getStringExtra("GroupMessageFromId"),
                                        null,
                                        intent.getIntExtra("GroupChatBadgeValue", 0),
                                        0,
                                        intent.getStringExtra("GroupImage"),
                                        intent.getStringExtra("GroupName"),
                                        "",
                                        null,
                                        null,
                                        false,
                                        null,
                                        null, null, null
                                );

                                ConversationItem conversation = new ConversationItem(
                                        intent.getStringExtra("GroupId"),
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null, 0, false, null, null
                                );

                                ConversationMessage convMessage = new ConversationMessage(
                                        intent.getStringExtra("GroupMessageId"),
                                        intent.getStringExtra("GroupMessageBody"),
                                        intent.getStringExtra("GroupMessageType"),
                                        null,
                                        null,
                                        0L,
                                        false, false
                                );

                                // Wraps the group, its conversation and the message in one item
                                // with kind 2; LoadGroup asks GroupChatActivity to load the group
                                // itself.
                                ChatConversationItem chatConvItem = new ChatConversationItem(
                                        2,
                                        group,
                                        conversation,
                                        convMessage
                                );

                                notificationIntent.putExtra("GroupConversation", chatConvItem);

                                notificationIntent.putExtra("LoadGroup", true);

                                startActivity(notificationIntent);

                                break;

                            // Group invitations go to the list of invite requests.
                            case "invite":

                                notificationIntent = new Intent(MainActivity.this, GroupInviteRequestsActivity.class);

                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                startActivity(notificationIntent);

                                break;

                            case "join":

                                notificationIntent = new Intent(MainActivity.this, GroupJoinRequestsActivity.class);

                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                startActivity(notificationIntent);

                                break;

                        }

                    }

                    break;

                // Opens a post built from PostId, UserId and PictureId with CommentMode 1, so the
                // owner can be another user.
                case 8:

                    notificationIntent = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);

                    notificationIntent.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostId"),
                            intent.getStringExtra("UserId"),
                            "",
                            intent.getStringExtra("PictureId"),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            (short) 2,
                            (short) 1, 0, 0, 0, 0, 0, 0.0f, 1,
                            TimeFormats.FORMATTER.format(new Date()),
                            new ArrayList<>(),
                            new ArrayList<>(),
                            false,
                            false,
                            false,
                            false,
                            new int[]{}
                    ));

                    notificationIntent.putExtra("FilterType", "inbox");

                    notificationIntent.putExtra("CommentMode", 1);

                    notificationIntent.putExtra("RebuildLayout", true);

                    startActivity(notificationIntent);

                    break;

                // Logs the analytics event, then opens the profile views screen.
                case 9:

                    googleAnalyticsSendEvent("SawMyProfile", "Open Saw My Profile pageFwd", "Push");

                    Intent notIntent = new Intent(MainActivity.this, ProfileViewsActivity.class);

                    startActivity(notIntent);

                    break;

                // Opens a reward story in the story viewer and waits for a result, which
                // onActivityResult passes on to the fragments.
                case 10:

                    notificationIntent = new Intent (MainActivity.this, StoryViewActivity.class);

                    notificationIntent.putExtra("StoryId", intent.getStringExtra("StoryId"));

                    notificationIntent.putExtra("isRewardStory", true);

                    // The request code comes back with the result and is what the receiving
                    // fragment checks.
                    startActivityForResult(notificationIntent, 9303);

                    break;

                // Story upload: when the inner "type" extra is 1 the Story and its Metadata are
                // handed to GeneralManager for upload; the snackbar is shown either way.
                case 11:

                    // Any other inner type skips the upload and only shows the snackbar.
                    if (intent.getIntExtra("type", 0) == 1) { // Upload

                        mGeneralManager.uploadWithTransferUtility((Story) intent.getSerializableExtra("Story"), (UploadMetadata) intent.getSerializableExtra("Metadata"));

                    }

                    // Anchored to the window's content view, so the snackbar appears whatever tab
                    // is showing.
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.uploading), Snackbar.LENGTH_LONG).show();

                    break;

                // Live stream push: logs the click and opens StreamActivity in role 2, with a
                // StreamItem built from the channel, feed item and host extras.
                case 13:

                    googleAnalyticsSendEvent("Push_Clicked", intent.getStringExtra("AnalyticsId"), intent.getStringExtra("Host_Id"), "live", intent.getStringExtra("Is_Paid_Content"));

                    notificationIntent = new Intent(MainActivity.this, StreamActivity.class);

                    // The seventh argument is false here and true in the co-host case below;
                    // otherwise the two items are built the same way.
                    StreamItem stream = new StreamItem(
                            intent.getStringExtra("ChannelId"),
                            intent.getStringExtra("FeedItemId"),
                            intent.getStringExtra("FeedItemMediaId"),
                            intent.getStringExtra("LiveText"),
                            1,
                            false,
                            false,
                            intent.getBooleanExtra("Is_Paid_Content", false),
                            false,
                            new ProfileItem(
                                    intent.getStringExtra("Host_Id"),
                                    intent.getStringExtra("Host_Pic_Id"),
                                    intent.getStringExtra("Host_Name"),
                                    intent.getStringExtra("Host_Team")
                            )
                    );

                    notificationIntent.putExtra("StreamItem", stream);

                    notificationIntent.putExtra("role", 2);

                    startActivity(notificationIntent);

                    break;

                // Co-host invitation: the same as type 13 except for the analytics label and that
                // seventh argument.
                case 14:

                    googleAnalyticsSendEvent("Push_Clicked", intent.getStringExtra("AnalyticsId"), intent.getStringExtra("Host_Id"), "cohost_invitation", intent.getStringExtra("Is_Paid_Content"));

                    notificationIntent = new Intent(MainActivity.this, StreamActivity.class);

                    // Built the same way as the stream item for type 13, with the seventh argument
                    // true.
                    StreamItem coHostStream = new StreamItem(
                            intent.getStringExtra("ChannelId"),
                            intent.getStringExtra("FeedItemId"),
                            intent.getStringExtra("FeedItemMediaId"),
                            intent.getStringExtra("LiveText"),
                            1,
                            false,
                            true,
                            intent.getBooleanExtra("Is_Paid_Content", false),
                            false,
                            new ProfileItem(
                                    intent.getStringExtra("Host_Id"),
                                    intent.getStringExtra("Host_Pic_Id"),
                                    intent.getStringExtra("Host_Name"),
                                    intent.getStringExtra("Host_Team")
                            )
                    );

                    notificationIntent.putExtra("StreamItem", coHostStream);

                    notificationIntent.putExtra("role", 2);

                    startActivity(notificationIntent);

                    break;

            }

        } else if (Intent.ACTION_SEND.equals(action) && type != null) {

            // Share from another app: text is passed as "text", images as type 2 and videos as
            // type 5 with the stream URI. PostActivity opens even for other MIME types, then with
            // no content extras.
            Intent sendIntent = new Intent(MainActivity.this, PostActivity.class);

            sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Plain text has no stream, so only EXTRA_TEXT is forwarded.
            if ("text/plain".equals(type)) {

                sendIntent.putExtra("text", intent.getStringExtra(Intent.EXTRA_TEXT));

            }

            // For media the shared content URI becomes the new intent's data instead of an extra.
            if (type.startsWith("image/")) {

                sendIntent.putExtra("type", (short) 2);

                sendIntent.setData((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));

            } else if (type.startsWith("video/")) {

                sendIntent.putExtra("type", (short) 5);

                sendIntent.setData((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));

            }

            startActivity(sendIntent);

        }

    }

    /**
     * Starts the ad SDKs unless the app is ad-free. The "ad_network*" preferences choose the
     * network: true (the default) means Google Mobile Ads, false means MoPub.
     */
    private void initAds() {

        // GeneralManager.IS_ADSFREE is static, so when it is set no SDK is started and no
        // interstitial is ever loaded here.
        if (!GeneralManager.IS_ADSFREE) {

            // Initialize Google Ads.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {

                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    Log.e(TAG, "onAdInitializationComplete");

                    // Both this and the MoPub callback post the same SystemEvent code, so
                    // subscribers learn that an ad SDK is ready whichever finishes.
                    EventBus.getDefault().post(new SystemEvent((short) 410));

                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

                    for (String adapterClass : statusMap.keySet()) {

                        AdapterStatus status = statusMap.get(adapterClass);

                        Log.e(TAG, String.format(
                                "Adapter name: %s, Description: %s, Latency: %d",
                                adapterClass, status.getDescription(), status.getLatency()));

                    }

                }

            });

            // Starts the Audience Network, IronSource and InMobi SDKs whenever ads are on,
            // whatever the network preferences say.
            AudienceNetworkAds.initialize(this);

            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY"); // App Key

            InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID", null);

            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);

            // Initialize Mopub
            mMopubEnabledNative = !mPreferenceManager.getBoolean("ad_network", true);

            // MoPub starts if any one ad kind is set to it; e.g. only "ad_network_banner" false
            // initialises MoPub, while interstitials still come from Google Mobile Ads.
            boolean mppubEnabledBanner = !mPreferenceManager.getBoolean("ad_network_banner", true);
            boolean mppubEnabledInterstitial = !mPreferenceManager.getBoolean("ad_network_interstitial", true);

            // When every kind uses Google Mobile Ads, MoPub is not initialised and
            // mMopubInitialized stays false.
            if (mMopubEnabledNative || mppubEnabledBanner || mppubEnabledInterstitial) {

                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID")
                        .withLogLevel(MoPubLog.LogLevel.INFO)
                        .withLegitimateInterestAllowed(false)
                        .build();

                // The interstitial can only be created once the SDK has finished initialising,
                // which is why it is set up inside this callback.
                MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {

                    @Override
                    public void onInitializationFinished() {

                        Log.e(TAG, "Mopub onInitializationFinished");

                        // Set from the SDK's callback; nothing in this class reads it.
                        mMopubInitialized = true;

                        EventBus.getDefault().post(new SystemEvent((short) 410));

                        // These are the same two checks as the Google Mobile Ads path below,
                        // negated, so at most one interstitial network is loaded.
                        if(mPreferenceManager.getBoolean("interstitial_enabled", true))
                        {
                            // Interstitial ads are globally enabled but set to MoPub, so its
                            // interstitial is created and loaded here.
                            if (!mPreferenceManager.getBoolean("ad_network_interstitial", true))
                            {
                                mGeneralManager.mInterstitialMopub = new MoPubInterstitial(MainActivity.this, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID");

                                mGeneralManager.mInterstitialMopub.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

                                    @Override
                                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                                        Log.e(TAG, "onAdLoaded");
                                    }

                                    @Override
                                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                                        Log.e(TAG, "onAdFailedToLoad " + errorCode.toString());
                                    }

                                    @Override
                                    public void onInterstitialShown(MoPubInterstitial interstitial) {

                                    }

                                    @Override
                                    public void onInterstitialClicked(MoPubInterstitial interstitial) {

                                    }

                                    @Override
                                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                                        Log.e(TAG, "onInterstitialDismissed main");
                                        // Reloads after each dismissal so that the next tab switch
                                        // can show a ready ad; setBottomSelected checks isReady
                                        // first.
                                        mGeneralManager.mInterstitialMopub.load(); // Prepare more ads
                                    }
                                });

                                mGeneralManager.mInterstitialMopub.load(); // Prepare ads
                            }
                        }
                    }

                });

            }

            // Initialize Ad
            if(mPreferenceManager.getBoolean("interstitial_enabled", true))
            {
                // The Google Mobile Ads interstitial is loaded only once in this file; after a
                // failure the field is null and setBottomSelected skips showing.
                if (mPreferenceManager.getBoolean("ad_network_interstitial", true))
                {
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // The loaded ad is stored in GeneralManager, so other screens can use the same
                    // instance.
                    InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", adRequest,
                            new InterstitialAdLoadCallback() {

                                @Override
                                public void onAdLoaded(InterstitialAd interstitialAd) {
                                    // The mInterstitialAd reference will be null until
                                    // an ad is loaded.
                                    mGeneralManager.mInterstitialAd = interstitialAd;
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // Handle the error

                                    Log.e(TAG, "onAdFailedToLoad " + loadAdError.getMessage());

                                    // Clearing the field makes setBottomSelected's null check skip
                                    // showing.
                                    mGeneralManager.mInterstitialAd = null;
                                }

                            });

                }
            }
        }

    }

    /**
     * Redraws the badges from the counts and sets the radio and games buttons' visibility from
     * preferences.
     */
    private void updateActionBar() {

        // Notifications
        if (mNotificationsNum > 0) {

            mABNotificationsBadge.setVisibility(View.VISIBLE);

            mABNotificationsBadge.setText(getNumberString(mNotificationsNum));

        } else {

            mABNotificationsBadge.setVisibility(View.GONE);

        }

        // Conversations
        if (mConversationsNum > 0) {

            mABConversationsBadge.setVisibility(View.VISIBLE);

            mABConversationsBadge.setText(getNumberString(mConversationsNum));

        } else {

            mABConversationsBadge.setVisibility(View.GONE);

        }

        // Read again on every call, so a changed radio URL reaches the button the next time an
        // update or notification arrives.
        mRadioUrl = mPreferenceManager.getString("radio_url", null);

        // Hidden when the URL is missing, empty, or the literal text "null" in any case.
        mABRadio.setVisibility(TextUtils.isEmpty(mRadioUrl) || mRadioUrl.equalsIgnoreCase("null") ? View.GONE : View.VISIBLE);

        // "gamehub_enabled" defaults to true, so the games button shows unless the preference
        // turns it off.
        mABGames.setVisibility(mPreferenceManager.getBoolean("gamehub_enabled", true) ? View.VISIBLE : View.GONE);

    }

    /**
     * Finds the views, styles the search field and sets up the toolbar. Then it creates the data,
     * both pager adapters and the ticker indicator, and finally draws the profile button, badges
     * and Home selection.
     */
    private void initUI(Bundle savedInstanceState) {

        mToolbar = findViewById(R.id.main_toolbar);

        mABProfile = findViewById(R.id.ab_profile);

        mABSearch = findViewById(R.id.toolbar_search);

        mABLo = findViewById(R.id.ab_inner_lo);

        mABNotifications = findViewById(R.id.ab_notification);

        mABConversations = findViewById(R.id.ab_conversations);

        mABShop = findViewById(R.id.ab_shop);

        mABGames = findViewById(R.id.ab_games);

        mABRadio = findViewById(R.id.ab_radio);

        mABGamesBadge = findViewById(R.id.ab_games_badge);

        mABConversationsBadge = findViewById(R.id.ab_conversations_badge);

        mABNotificationsBadge = findViewById(R.id.ab_notification_badge);

        mABShopBadge = findViewById(R.id.ab_shop_badge);

        mViewPager = findViewById(R.id.main_view_pager);

        mMatchViewPager = findViewById(R.id.main_match_view_pager);

        mMatchIndicator = findViewById(R.id.main_match_indicator);

        mBottomBar = findViewById(R.id.main_bottom_tabbar);

        mBottomIcon0 = findViewById(R.id.main_bottom_tabbar_icon0);

        mBottomIcon1 = findViewById(R.id.main_bottom_tabbar_icon1);

        mBottomIcon2 = findViewById(R.id.main_bottom_tabbar_icon2);

        mBottomIcon3 = findViewById(R.id.main_bottom_tabbar_icon3);

        mBottomIcon4 = findViewById(R.id.main_bottom_tabbar_icon4);

        // Reaches into the AppCompat SearchView by its internal ids to recolour the text field and
        // its underline.
        mSearchEditText = mABSearch.findViewById(androidx.appcompat.R.id.search_src_text);

        mSearchEditText.setTextColor(ContextCompat.getColor(this, R.color.white));

        mSearchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.hint3));

        mSearchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        // Tints the search underline with the hint colour.
        mABSearch.findViewById(androidx.appcompat.R.id.search_plate).getBackground().setColorFilter(ContextCompat.getColor(this, R.color.hint3), PorterDuff.Mode.MULTIPLY);

        // The toolbar becomes the support action bar, so getSupportActionBar below and the page
        // callback's show/hide act on it.
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.setPadding(0, 0, 0, 0);

        mToolbar.setContentInsetsAbsolute(0, 0);

        // Must run before the adapters are created, since they and the tab fragments may read
        // these fields.
        this.initializeData();

        // The FragmentManager argument is not used; both adapters bind to the activity itself.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mPagerAdapter);

        // With five tabs a limit of 4 keeps every created tab alive, so tag lookups by "f" +
        // position find tabs that are not showing.
        mViewPager.setOffscreenPageLimit(4);

        // Swiping between tabs is off; tabs change only through the bottom bar, back handling and
        // intent routing.
        mViewPager.setUserInputEnabled(false);

        // The ticker pager is swipeable unless pinTicker turns swiping off.
        mMatchPagerAdapter = new MatchPagerAdapter(getSupportFragmentManager());

        mMatchViewPager.setAdapter(mMatchPagerAdapter);

        mMatchViewPager.setOffscreenPageLimit(1);

        mMatchViewPager.setUserInputEnabled(true);

        // Ties the dots indicator to the ticker pager.
        mMatchIndicator.setViewPager2(mMatchViewPager);

        mMatchViewPager.setPageTransformer(new ZoomOutPageTransformer2());

        // Only a recreated activity has a saved position; a fresh one keeps 0.
        if (savedInstanceState != null) {

            mPreviousPosition = savedInstanceState.getInt("ViewPagerPosition", 0);

        }

        // Jumps without animation to the saved position, or 0.
        mViewPager.setCurrentItem(mPreviousPosition, false);

        this.updateProfileButton();

        this.updateActionBar();

        // Runs setBottomSelected's switching branch for Home, which moves the pager to tab 0 and
        // records 0 in mPreviousPosition.
        this.setBottomSelected(HOME, false);

    }

    /**
     * Gives each data holder its initial value before any tab reads it.
     */
    private void initializeData() {

        mStories = new Stories();

        // The arguments are passed to the Profiles constructor as they stand.
        mProfilesAroundMe = new Profiles(new ArrayList<>(), false, false, 1, 0, (short) 3);

        List<FeedItem> feedList = new ArrayList<>();

        // Three placeholder items, each with media type -2.
        feedList.add(new FeedItem("MEDIATYPE_INITIAL1", (short) -2));

        feedList.add(new FeedItem("MEDIATYPE_INITIAL2", (short) -2));

        feedList.add(new FeedItem("MEDIATYPE_INITIAL3", (short) -2));

        // The nearby, main and plus feeds all receive this same list object, with different
        // numeric settings.
        mNearbyFeed = new Feed(feedList, false, 0, 0, 7L, false, false, 4, null, null);

        mFeed = new Feed(feedList, false, 0, 1, 28L, false, true, 1, null, null);

        mPlusFeed = new Feed(feedList, false, 0, 1, 28L, false, true, 6, null, null);

        // Discover and thumb feeds start with their own empty lists.
        mDiscoverFeed = new Feed(new ArrayList<>(), false, 0, 1, 27L, false, true, 2, null, null);

        mThumbFeed = new Feed(new ArrayList<>(), false, 0, 1, 27L, false, true, 2, null, null);

        // Two empty lists for the hashtag data.
        mHashtagLists = new HashtagLists(new ArrayList<>(), new ArrayList<>());

    }

    /**
     * Wires the bottom-bar icons, the action-bar buttons, the search launcher and the tab-change
     * callback.
     */
    private void initButtons() {

        // Bottom icons pass byUser true, so tapping the tab already selected scrolls it instead of
        // switching.
        mBottomIcon0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setBottomSelected(0, true);

            }
        });

        mBottomIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setBottomSelected(1, true);

            }
        });

        mBottomIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setBottomSelected(2, true);

            }
        });

        mBottomIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setBottomSelected(3, true);

            }
        });

        mBottomIcon4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setBottomSelected(4, true);

            }
        });

        // Opens the user's own profile screen with a ProfileItem built from stored preferences
        // (uid, picture, city and country) and the label "Me".
        mABProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                googleAnalyticsSendEvent("MainMenu", "myprofile", null);

                // The remaining constructor arguments are fixed values for the user's own profile.
                ProfileItem profileItem = new ProfileItem(mPreferenceManager.getString("uid", ""), "Me",
                        mPreferenceManager.getString("picture_id", ""),
                        (short) 0,
                        (short) 0,
                        (short) 0,
                        20,
                        mPreferenceManager.getString("city_code", ""), mPreferenceManager.getString("country_code", ""),
                        false,
                        false,
                        false,
                        true,
                false,  null, 0, 0,
                        null,
                        0, 0, 0,
                        new int[]{}
                );

                startActivity(new Intent(MainActivity.this, ProfileMyActivity.class).putExtra("Profile", profileItem));

            }
        });

        mABNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                googleAnalyticsSendEvent("MainMenu", "notifications", null);

                startActivity(new Intent(MainActivity.this, NotificationsActivity.class));

            }
        });

        mABConversations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                googleAnalyticsSendEvent("MainMenu", "conversation", null);

                startActivity(new Intent(MainActivity.this, ConversationsActivity.class));

            }
        });

        mABGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                googleAnalyticsSendEvent("MainMenu", "games", null);

                startActivity(new Intent(MainActivity.this, GamesActivity.class));

            }
        });

        // Plays or pauses the radio, using the stored "radio_is_on" flag to decide.
        mABRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When on, sends the pause action to RadioService; otherwise starts it with
                // mRadioUrl and marks the radio as on.
                if (mPreferenceManager.getBoolean("radio_is_on", false)) {

                    startService(new Intent(MainActivity.this, RadioService.class).setAction("action_pause"));

                } else {

                    startService(new Intent(MainActivity.this, RadioService.class).putExtra("URL", mRadioUrl));

                    mPreferenceManager.setBoolean("radio_is_on", true);

                }

            }
        });

        mABShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                googleAnalyticsSendEvent("MainMenu", "shop", null);

                startActivity(new Intent(MainActivity.this, ShopActivity.class));

            }
        });

        // The SearchView only launches SearchActivity; it collapses and drops focus straight away
        // so no typing happens here.
        mABSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                googleAnalyticsSendEvent("MainMenu", "Search", null);

                Intent intent = new Intent(MainActivity.this, SearchActivity.class);

                startActivity(intent);

                // Collapses the search view again right after opening the search screen.
                mABSearch.setIconified(true);

                mABSearch.clearFocus();

            }

        });

        // Turns a press on the text field into a click on the SearchView, which opens the search
        // screen.
        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    mABSearch.performClick();

                }

                // Returning true consumes every touch, so the field never takes focus or opens the
                // keyboard.
                return true;

            }
        });

        // Click Listeners
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Logs analytics for each tab and shows the action bar, except on Fixtures (3), which
            // hides it and leaves the bottom bar as it is.
            @Override
            public void onPageSelected(int position) {

                switch (position) {

                    case 0:

                        googleAnalyticsSendEvent("MainMenu", "feed", null);

                        googleAnalyticsSendScreen("/m/Feed");

                        getSupportActionBar().show();

                        showBottomTabBar();

                        break;

                    case 1:

                        googleAnalyticsSendEvent("MainMenu", "discover", null);

                        googleAnalyticsSendScreen("/m/Discover");

                        getSupportActionBar().show();

                        showBottomTabBar();

                        break;

                    case 2:

                        googleAnalyticsSendEvent("MainMenu", "premium", null);

                        googleAnalyticsSendScreen("/m/Premium");

                        getSupportActionBar().show();

                        showBottomTabBar();

                        break;

                    case 3:

                        googleAnalyticsSendEvent("MainMenu", "matchday", null);

                        googleAnalyticsSendScreen("/m/MatchDay");

                        // Fixtures is the only tab shown without the action bar.
                        getSupportActionBar().hide();

                        break;

                    case 4:

                        googleAnalyticsSendEvent("MainMenu", "people", null);

                        googleAnalyticsSendScreen("/m/People");

                        getSupportActionBar().show();

                        showBottomTabBar();

                        break;

                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Slides the bar back to its resting place over 500 ms; the flag makes repeated calls do
     * nothing.
     */
    public void showBottomTabBar() {

        // Only an actual change in state starts an animation.
        if (!mBottomBarShown) {

            mBottomBar.animate().translationY(0).setDuration(500).start();

            mBottomBarShown = true;

        }

    }

    /**
     * Slides the bar down by the bottombar_translationY dimension over 500 ms; it does nothing if
     * already hidden.
     */
    public void hideBottomTabBar() {

        if (mBottomBarShown) {

            // The bar is moved by translation, not removed, so it keeps its place in the layout.
            mBottomBar.animate().translationY(getResources().getDimensionPixelSize(R.dimen.bottombar_translationY)).setDuration(500).start();

            mBottomBarShown = false;

        }

    }

    /**
     * Highlights a tab and handles a tap on it. A user re-tap on the selected tab scrolls that tab
     * to the top. Otherwise the pager switches, the ticker is shown (Feed, Discover, People) or
     * hidden (Premium, Fixtures), and an interstitial may be shown.
     */
    private void setBottomSelected(int position, boolean byUser) {

        // Every icon is reset to its plain look first, so only the chosen tab is highlighted
        // afterwards.
        mBottomIcon0.setImageResource(R.drawable.ic_home);

        mBottomIcon1.setImageResource(R.drawable.ic_discover);

        mBottomIcon2.setBackgroundResource(R.drawable.bg_round_white);

        mBottomIcon3.setImageResource(R.drawable.ic_matchday);

        mBottomIcon4.setImageResource(R.drawable.ic_people);

        hideUp();

        showBottomTabBar();

        setToolbarVisibility(position);

        // Read before any switch, so it is the fragment of the tab being left; it is only used in
        // the re-tap branch, where that tab is the chosen one.
        Fragment fragment = mPagerAdapter.getCurrentFragment();

        // Every branch ends by setting the chosen icon's highlight and bounce animation.
        switch (position) {

            case 0:

                // Calls with byUser false, e.g. from onResume, always take the switching branch.
                if (mPreviousPosition == 0 && byUser) {

                    if (fragment != null && fragment instanceof FeedFragment) {

                        ((FeedFragment) fragment).scrollToTop();

                    }

                } else {

                    // Switches with the pager's default animation; deep links to this tab use the
                    // same call.
                    mViewPager.setCurrentItem(0);

                    mPreviousPosition = 0;

                    // Shows the ticker only if there are matches; showTicker checks this itself.
                    showTicker();

                    // An interstitial is shown only when content is not free, interstitials are
                    // enabled, this tab's own preference is on, and the chosen network has an ad
                    // ready. Every preference defaults to true.
                    if(!GeneralManager.IS_CONTENTFREE)
                    {
                        if(mPreferenceManager.getBoolean("interstitial_enabled", true))
                        {
                            if(mPreferenceManager.getBoolean("interstitial_home_enabled", true))
                            {
                                // true means Google Mobile Ads, which only needs a loaded ad;
                                // false means MoPub, which also has to report isReady.
                                if(mPreferenceManager.getBoolean("ad_network_interstitial", true))
                                {
                                    if(mGeneralManager.mInterstitialAd != null)
                                    {
                                        mGeneralManager.mInterstitialAd.show(MainActivity.this);
                                    }
                                }
                                else
                                {
                                    // MoPub is used when "ad_network_interstitial" is false.
                                    if (mGeneralManager.mInterstitialMopub != null && mGeneralManager.mInterstitialMopub.isReady())
                                    {
                                        mGeneralManager.mInterstitialMopub.show();
                                    }
                                }
                            }
                        }
                    }
                }

                // The highlighted icon starts 20% larger and bounces back to normal size over 800
                // ms.
                mBottomIcon0.setImageResource(R.drawable.ic_home_clicked);

                // The bounce starts from 1.2x and settles at 1x.
                mBottomIcon0.setScaleX(1.2f);

                mBottomIcon0.setScaleY(1.2f);

                mBottomIcon0.animate().scaleX(1).scaleY(1).setInterpolator(new BounceInterpolator()).setDuration(800).start();

                break;

            case 1:

                if (mPreviousPosition == 1 && byUser) {

                    if (fragment != null && fragment instanceof DiscoverFragment) {

                        ((DiscoverFragment) fragment).scrollToTopOrBack();

                    }

                } else {

                    mViewPager.setCurrentItem(1);

                    mPreviousPosition = 1;

                    showTicker();

                    if(!GeneralManager.IS_CONTENTFREE)
                    {
                        if (mPreferenceManager.getBoolean("interstitial_enabled", true)) {


                            if (mPreferenceManager.getBoolean("interstitial_discover_enabled", true)) {

                                if (mPreferenceManager.getBoolean("ad_network_interstitial", true)) {

                                    if (mGeneralManager.mInterstitialAd != null) {
                                        mGeneralManager.mInterstitialAd.show(MainActivity.this);
                                    }
                                } else {
                                    if (mGeneralManager.mInterstitialMopub != null && mGeneralManager.mInterstitialMopub.isReady()) {
                                        mGeneralManager.mInterstitialMopub.show();
                                    }
                                }
                            }
                        }
                    }
                }

                mBottomIcon1.setImageResource(R.drawable.ic_discover_clicked);

                mBottomIcon1.setScaleX(1.2f);

                mBottomIcon1.setScaleY(1.2f);

                mBottomIcon1.animate().scaleX(1).scaleY(1).setInterpolator(new BounceInterpolator()).setDuration(800).start();

                break;

            case 2:

                if (mPreviousPosition == 2 && byUser) {

                    if (fragment != null && fragment instanceof PremiumFragment) {

                        ((PremiumFragment) fragment).scrollToTop();

                    }

                } else {

                    mViewPager.setCurrentItem(2);

                    mPreviousPosition = 2;

                    // The premium tab never shows the ticker.
                    hideTicker();

                    if(!GeneralManager.IS_CONTENTFREE)
                    {
                        if (mPreferenceManager.getBoolean("interstitial_enabled", true)) {

                            if (mPreferenceManager.getBoolean("interstitial_premium_enabled", true)) {

                                if (mPreferenceManager.getBoolean("ad_network_interstitial", true)) {

                                    if (mGeneralManager.mInterstitialAd != null) {
                                        mGeneralManager.mInterstitialAd.show(MainActivity.this);
                                    }
                                } else {
                                    if (mGeneralManager.mInterstitialMopub != null && mGeneralManager.mInterstitialMopub.isReady()) {
                                        mGeneralManager.mInterstitialMopub.show();
                                    }
                                }
                            }
                        }
                    }
                }

                // The premium button is highlighted by swapping its round background, not its
                // image, and it bounces up from 0.8x instead of down from 1.2x.
                mBottomIcon2.setBackgroundResource(R.drawable.bg_round_primary);

                // Starts smaller and grows to full size, unlike the other icons.
                mBottomIcon2.setScaleX(0.8f);

                mBottomIcon2.setScaleY(0.8f);

                mBottomIcon2.animate().scaleX(1).scaleY(1).setInterpolator(new BounceInterpolator()).setDuration(800).start();

                break;

            case 3:

                if (mPreviousPosition == 3 && byUser) {

                    if (fragment != null && fragment instanceof FixtureFragment) {

                        ((FixtureFragment) fragment).scrollToTop();

                    }

                } else {

                    mViewPager.setCurrentItem(3);

                    mPreviousPosition = 3;

                    // Fixtures has no ticker, and the page callback also hides the action bar on
                    // this tab.
                    hideTicker();

                    if(!GeneralManager.IS_CONTENTFREE)
                    {
                        if (mPreferenceManager.getBoolean("interstitial_enabled", true)) {

                            if (mPreferenceManager.getBoolean("interstitial_fixtures_enabled", true)) {

                                if (mPreferenceManager.getBoolean("ad_network_interstitial", true)) {

                                    if (mGeneralManager.mInterstitialAd != null) {
                                        mGeneralManager.mInterstitialAd.show(MainActivity.this);
                                    }
                                } else {
                                    if (mGeneralManager.mInterstitialMopub != null && mGeneralManager.mInterstitialMopub.isReady()) {
                                        mGeneralManager.mInterstitialMopub.show();
                                    }
                                }
                            }
                        }
                    }

                }

                mBottomIcon3.setImageResource(R.drawable.ic_matchday_clicked);

                mBottomIcon3.setScaleX(1.2f);

                mBottomIcon3.setScaleY(1.2f);

                mBottomIcon3.animate().scaleX(1).scaleY(1).setInterpolator(new BounceInterpolator()).setDuration(800).start();

                break;

            case 4:

                if (mPreviousPosition == 4 && byUser) {

                    // Scroll to top
                    if (fragment != null && fragment instanceof PeopleFragment) {

                        ((PeopleFragment) fragment).scrollToTop();

                    }

                } else {

                    mViewPager.setCurrentItem(4);

                    mPreviousPosition = 4;

                    // People is the third tab that shows the ticker, with Feed and Discover.
                    showTicker();

                    if(!GeneralManager.IS_CONTENTFREE)
                    {
                        if (mPreferenceManager.getBoolean("interstitial_enabled", true)) {

                            if (mPreferenceManager.getBoolean("interstitial_people_enabled", true)) {

                                if (mPreferenceManager.getBoolean("ad_network_interstitial", true)) {

                                    if (mGeneralManager.mInterstitialAd != null) {
                                        mGeneralManager.mInterstitialAd.show(MainActivity.this);
                                    }
                                } else {

                                    if (mGeneralManager.mInterstitialMopub != null && mGeneralManager.mInterstitialMopub.isReady()) {
                                        mGeneralManager.mInterstitialMopub.show();
                                    }
                                }
                            }
                        }
                    }

                }

                mBottomIcon4.setImageResource(R.drawable.ic_people_clicked);

                mBottomIcon4.setScaleX(1.2f);

                mBottomIcon4.setScaleY(1.2f);

                mBottomIcon4.animate().scaleX(1).scaleY(1).setInterpolator(new BounceInterpolator()).setDuration(800).start();

                break;

        }

    }

    /**
     * Discover replaces the action-bar row with the search field; every other tab shows the row
     * and hides the search.
     */
    private void setToolbarVisibility(int position) {

        // The row and the search field are always in opposite states.
        mABLo.setVisibility(position == 1 ? View.GONE : View.VISIBLE);

        mABSearch.setVisibility(position == 1 ? View.VISIBLE : View.GONE);

    }

    /**
     * Loads the user's avatar into the action-bar button, or shows the default image when uid or
     * picture id is missing.
     */
    private void updateProfileButton() {


        final String userId = mPreferenceManager.getString("uid", "");

        final String profileImagePath = mPreferenceManager.getString("picture_id", "");


        // Both values are needed to build the image URL.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(profileImagePath)) {

            // The URL is s3_user_url + uid + "/profile/" + picture_id + "_r120.png", e.g. uid "u1"
            // and picture "p9" give "<base>u1/profile/p9_r120.png". It is circle-cropped and faded
            // in, with the default image on error.
            GlideApp.with(MainActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + userId + "/profile/" + profileImagePath + "_r120.png")
                    .into(mABProfile);

        } else {

            // Without a uid or picture id the default image is shown and nothing is downloaded.
            mABProfile.setImageResource(R.drawable.ic_profileimage_feed);

        }

    }

    /**
     * Shows the match ticker, refreshes its pages with the current matches, pushes the tabs down
     * below it, and starts auto-advance when there are several matches and the ticker is not
     * pinned.
     */
    private void showTicker() {

        // With no matches nothing changes; hideTicker is what removes it.
        if (mMatchList != null && mMatchList.size() > 0) {

            mMatchViewPager.setVisibility(View.VISIBLE);

            // The dots only appear when there is more than one page to move between.
            mMatchIndicator.setVisibility(mMatchList.size() > 1 ? View.VISIBLE : View.GONE);

            // MatchPagerAdapter's count follows mMatchList, so this adds or drops pages when the
            // number of matches changes.
            mMatchPagerAdapter.notifyDataSetChanged();

            // Ticker fragments that already exist get the new match data pushed to them; new ones
            // are created from the list.
            for (int i = 0; i < mMatchPagerAdapter.getItemCount(); i++) {

                Fragment f = mMatchPagerAdapter.getFragment(i);

                if (f != null && f instanceof MatchTickerFragment) {

                    ((MatchTickerFragment) f).updateUI(mMatchList.get(i));

                }

            }

            // The tab pager gets top padding equal to the ticker's height so the tab content
            // starts below it.
            mViewPager.setPadding(0, getResources().getDimensionPixelSize(R.dimen.ticker_height_large), 0, 0);

            // Auto-advance only with two or more matches and when the user has not pinned a match.
            if (mMatchList.size() > 1 && !mIsMatchPinned) {

                if (mCountDownTimer != null) {

                    mCountDownTimer.cancel();

                }

                // Reads "multigame_scroll_sec" (default 5) and uses at least 3 seconds: 5 gives
                // 5000 ms, 2 is raised to 3000 ms.
                int frequency = Math.max(3000, mPreferenceManager.getInt("multigame_scroll_sec", 5) * 1000);

                // The timer runs for 100000 ms. At 5000 ms per tick that is about 19 page moves,
                // after which advancing stops until showTicker runs again.
                mCountDownTimer = new CountDownTimer(100000, frequency) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                        // The first tick fires as soon as the timer starts, with about 100000 ms
                        // left, so it is skipped and the first move waits one full interval.
                        if (millisUntilFinished < 100000 - frequency) {

                            // Wraps around: with three matches, page 2 moves to page 0.
                            int next = (mMatchViewPager.getCurrentItem() + 1) >= mMatchPagerAdapter.getItemCount() ? 0 : mMatchViewPager.getCurrentItem() + 1;

                            mMatchViewPager.setCurrentItem(next);

                        }

                    }

                    @Override
                    public void onFinish() {

                        // Cancels itself when the run ends; a later showTicker call creates a new
                        // timer.
                        this.cancel();

                    }

                }.start();

            }

        }

    }

    /**
     * Hides the ticker and its dots and removes the top padding, so the tabs use the full height.
     */
    private void hideTicker() {

        mMatchViewPager.setVisibility(View.GONE);

        mMatchIndicator.setVisibility(View.GONE);

        // Removes the space that showTicker made for the ticker.
        mViewPager.setPadding(0, 0, 0, 0);

    }

    /**
     * Pinning stops auto-advance and swiping, so the current match stays on screen; unpinning
     * calls showTicker, which starts a fresh timer when there are several matches.
     */
    void pinTicker(boolean isPinned) {

        mIsMatchPinned = isPinned;

        if (mCountDownTimer != null) {

            mCountDownTimer.cancel();

        }

        // Only unpinning calls showTicker; pinning leaves the timer cancelled.
        if (!isPinned) {

            showTicker();

        }

        // Swiping is turned off while a match is pinned.
        mMatchViewPager.setUserInputEnabled(!isPinned);

    }

    /**
     * One MatchTickerFragment per match in mMatchList. Item ids are positions plus 10, so its
     * fragment tags ("f10", "f11", and so on) do not clash with the tab pager's "f0" to "f4" in
     * the same FragmentManager.
     */
    private class MatchPagerAdapter extends FragmentStateAdapter {

        /**
         * The FragmentManager argument is ignored; the adapter is built from the activity.
         */
        public MatchPagerAdapter(FragmentManager fm) {

            // Binds to the activity, whose support FragmentManager getFragment searches by tag.
            super(MainActivity.this);

        }

        @Override
        public int getItemCount() {

            return mMatchList != null ? mMatchList.size() : 0;

        }

        /**
         * Treats every id from 10 to count + 9 as present, e.g. with 3 matches ids 10, 11 and 12.
         * notifyDataSetChanged therefore keeps fragments whose ids stay in range and drops the
         * others.
         */
        @Override
        public boolean containsItem(long itemId) {

            // The range matches the ids that getItemId gives out.
            return itemId >= 10 && itemId < getItemCount() + 10;

        }

        /**
         * The second argument tells the page whether there is more than one match.
         */
        @Override
        public Fragment createFragment(final int position) {

            // Each page gets its match and whether other matches exist.
            return MatchTickerFragment.newInstance(mMatchList.get(position), mMatchList.size() > 1);

        }

        public Fragment getCurrentFragment() {

            return getSupportFragmentManager().findFragmentByTag("f" + mMatchViewPager.getCurrentItem());

        }

        /**
         * Finds an existing ticker page by the tag FragmentStateAdapter gives it ("f" + item id,
         * e.g. "f12" for position 2); it returns null for a page not created yet.
         */
        public Fragment getFragment(int position) {

            // Uses the offset id, not the position, to match the fragment's tag.
            return getSupportFragmentManager().findFragmentByTag("f" + getItemId(position));

        }

        /**
         * Offsetting by 10 keeps these ids apart from the tab pager's ids 0 to 4.
         */
        @Override
        public long getItemId(int position) {

            return position + 10;

        }

    }

    /**
     * Creates the five tab fragments by position. Its default item ids equal positions, so each
     * tab's fragment carries the tag "f" + position.
     */
    private class PagerAdapter extends FragmentStateAdapter {

        public PagerAdapter(FragmentManager fm) {

            super(MainActivity.this);

        }

        /**
         * Position order fixes the tab indexes used all over the class: 0 feed, 1 discover, 2
         * premium, 3 fixtures, 4 people.
         */
        @Override
        public Fragment createFragment(int position) {

            switch (position) {

                case 0:

                    return new FeedFragment();

                case 1:

                    return new DiscoverFragment();

                case 2:

                    return new PremiumFragment();

                case 3:

                    return new FixtureFragment();

                case 4:

                    return new PeopleFragment();

            }

            // Positions outside 0 to 4 get a FeedFragment.
            return new FeedFragment();

        }

        /**
         * Fixed at five, matching the five bottom-bar icons.
         */
        @Override
        public int getItemCount() {

            return 5;

        }

        /**
         * Returns the fragment of the tab shown now, or null if it has not been created yet.
         */
        public Fragment getCurrentFragment() {

            // Relies on the default ids equalling positions, so tab 3's fragment has the tag "f3".
            return getSupportFragmentManager().findFragmentByTag("f" + mViewPager.getCurrentItem());

        }

    }

    /**
     * True when the "ad_network" preference was false at initAds time, meaning MoPub was picked
     * for native ads.
     */
    public boolean isMopubEnabled(){

        return mMopubEnabledNative;

    }

}
