/*
 * Lets the user write a post that shares another feed item, or edit the text of a post that
 * already shares one, with @-mention and #-hashtag autocomplete in the editor. handleIntent reads
 * the items from the launching intent, then initUI builds a read-only preview of the shared item
 * (header, text with clickable mentions and links, and a media attachment picked by media type)
 * and wires the MentionsEditText to the tokenizer and to this activity. Typing a token makes
 * onQueryReceived schedule a delayed server query; answers arrive as event-bus events that refill
 * the suggestion list, and picking a person records a UserLink in mLinks. The text watcher keeps
 * mLinks in step with edits, and sharePost rewrites the recorded mentions before sending the text
 * as an edit or a new share.
 */
package com.fentenex.csa.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as its own query receiver, suggestion-result listener and suggestion visibility manager
 * for the MentionsEditText, so the visibility of mUserRecycler is the one state that decides
 * whether suggestions are showing.
 */
public class PostShareActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private final static String TAG = PostShareActivity.class.getSimpleName();

    private NestedScrollView mScrollLo;
    private Toolbar mToolbar;
    private TextView mToolbarText;
    private TextView mToolbarPost;
    private MentionsEditText mPostText;
    private RecyclerView mUserRecycler;
    private PersonMentionAdapter mUserAdapter;
    private ProgressBar mProgressBar;
    /**
     * Current autocomplete query with its leading @ or # removed; the delayed request and both
     * result handlers read it, so a newer token changes what a pending request asks for.
     */
    private QueryToken mCurrentQueryToken;
    /**
     * Handler on the main thread that delays each suggestion request; it is created in initUI, so
     * it stays null when onCreate returns early.
     */
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    /**
     * The user's own post being edited; set only in edit mode, where mSharedFeedItem is taken from
     * it.
     */
    private FeedItem mFeedItem;
    /**
     * Item shown in the preview; for a new share it is also the object sent to the server,
     * carrying the new text and a remapped media type.
     */
    private FeedItem mSharedFeedItem;
    /**
     * Description of the edited post; when set, initUI pre-fills the editor with it.
     */
    private String mInitialText;
    private boolean mIsEditMode;
    /**
     * True from the start of sharePost until an upload error resets it; the post action ignores
     * taps while it is set.
     */
    private boolean mIsSending;
    private LinearLayout mSharedPostAttachment;
    private ImageView sharedUserImage;
    private ImageView sharedUserImageFlag;
    private ImageView sharedUserNameIcon;
    private ImageView sharedBadge1;
    private ImageView sharedBadge2;
    private ImageView sharedBadge3;
    private ImageView sharedBadge4;
    private LinearLayout sharedBadgeLO;
    private ConstraintLayout sharedUserLo;
    private TextView sharedUserName;
    private TextView sharedTime;
    TextView sharedText;
    private TextView sharedEdited;

    /**
     * Mentions inserted into or loaded for the editor text, each holding start and end offsets
     * into that text.
     */
    private List<UserLink> mLinks;
    /**
     * Source of person suggestions; built from resources in initUI and replaced by each
     * user-suggestion event, then filtered against mCurrentQueryToken.
     */
    private UserLink.PersonLoader people;
    /**
     * Editor length captured just before each change, so afterTextChanged can tell a
     * multi-character deletion from a single keystroke.
     */
    private int previousLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent runs first because it may call finish; returning before setContentView
        // keeps initUI and initButtons from running without a shared item to display.
        handleIntent();

        if (mSharedFeedItem == null) {
            return;
        }

        setContentView(R.layout.activity_post_share);

        initUI();

        initButtons();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow hides the keyboard, then goes through the same confirmation
                // dialog as the Back key.
                KeyboardUtils.hideKeyboard(PostShareActivity.this);
                onBackPressed();
                return true;
            default:// If we got here, the user's action was not recognized
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name is reported to analytics on every resume, not only on first display.
        googleAnalyticsSendScreen("/m/NewPostShare");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the toolbar shows only the home arrow
        // and the custom post action view.
        return true;
    }

    @Override
    public void onDestroy() {
        // Drops a pending suggestion request so it cannot run after destruction; the null check
        // covers the early return in onCreate.
        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacks(mQueryRunnable);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            // With the suggestion list visible, the first Back press only hides the list and
            // returns false; a second press reaches onBackPressed.
            if (isDisplayingSuggestions()) {
                mUserRecycler.setVisibility(View.GONE);
                return false;
            }

            onBackPressed();
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving asks for confirmation; only the "yes, leave" choice runs the runnable that
        // finishes, while "no, stay" keeps the draft.
        showGeneralDialog(getString(R.string.dialog_post_back),
                null, getString(R.string.dialog_no_stay),
                getString(R.string.dialog_yes_leave), null, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, false);
    }

    /* ====== EVENT BUS ====== */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments queryResult) {
        // Hashtag search results: the suggestions matching the current token replace whatever
        // adapter the list held, and the list stays visible only when the result has at least one
        // moment.
        if ((queryResult != null) && (queryResult.getMoments() != null)) {
            List<HashtagItem> hashtagItems = queryResult.getSuggestions(mCurrentQueryToken);
            mUserRecycler.setAdapter(new HashtagAdapter(hashtagItems));
            mUserRecycler.setVisibility(((queryResult != null) && (queryResult.getMoments() != null) && (queryResult.getMoments().size() > 0)) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {
        // Runs on the thread that posted the event (POSTING mode), which is why the upload-error
        // branch hops to the UI thread.
        Log.i(TAG, "received SystemEvent " + event.getEvent() + " : " + event.getExtraData());

        switch (event.getEvent()) {
            case 45: // user suggestions received
                try {
                    // The event's extra data is a JSON array of users; the loader built from it
                    // replaces the resource-based one, and its hits for the current token go to
                    // onReceiveSuggestionsResult, which installs a new adapter.
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    mUserAdapter.notifyDataSetChanged();

                    List<UserLink> personHits = people.getSuggestions(mCurrentQueryToken);
                    SuggestionsResult result = new SuggestionsResult(mCurrentQueryToken, personHits);
                    onReceiveSuggestionsResult(result, "user_link");
                } catch (JSONException e) {
                    // A malformed array is only logged; the list keeps whatever suggestions it
                    // showed before.
                    e.printStackTrace();
                }
                break;
            case 51: // upload error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleUploadError(null);
                    }
                });
                break;
            default:
                super.onMessageEvent(event);
        }
    }

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        SuggestionsResult res = result;
        res.getSuggestions();
        // Each result replaces the adapter wholesale rather than updating the old list; the bucket
        // argument is not read.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserRecycler.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // Every query is reported under the single "user_link" bucket, whatever its prefix.
        List<String> buckets = Arrays.asList("user_link");

        if (queryToken.getTokenString().startsWith("@")) {
            // Example: token "@an" becomes "an", and the runnable asks for profile tag suggestions
            // for "an" with the arguments 0 and 100; a "#" token goes to the hashtag search with
            // the same arguments.
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1)); // remove "@"
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }
        else if (queryToken.getTokenString().startsWith("#")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1)); // remove "#"
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);

                }
            };
        }

        // The delay comes from the "autosuggestions_delay" preference, 300 ms when unset; a token
        // that starts with neither prefix reposts the runnable and query token already in place.
        mQueryHandler.removeCallbacks(mQueryRunnable);
        mQueryHandler.postDelayed(mQueryRunnable,
                mPreferenceManager.getInt("autosuggestions_delay", 300));

        // The list is shown at once, before results arrive, with whatever adapter it currently
        // holds.
        displaySuggestions(true);

        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        }
        else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // Visibility is the only state consulted, so hiding the view anywhere also ends
        // "displaying suggestions".
        return mUserRecycler.getVisibility() == View.VISIBLE;
    }

    private void finishEffect() {
        // Plays the sound, slides the editor layout off the bottom while narrowing it, counts the
        // post and closes the screen.
        mGeneralManager.playSound(7, 1);

        // Over 1000 ms with acceleration, the layout moves 2500 px down, shrinks to 0.3 of its
        // width and fades to 0.8 alpha.
        mScrollLo.animate().scaleX(0.3f).alpha(0.80f).translationYBy(+2500).setDuration(1000).setInterpolator(new AccelerateInterpolator()).start();

        // The "post_counter" preference reads 0 when unset, so the first post stores 1.
        int counter = mPreferenceManager.getInt("post_counter", 0) + 1;
        mPreferenceManager.setInt("post_counter", counter);

        // The 1000 ms delay matches the animation length, so the activity closes as the slide
        // ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // Edit mode is on only when the intent carries the flag and it is true.
        if (intent.hasExtra("isEditMode")) {
            mIsEditMode = intent.getBooleanExtra("isEditMode", false);
        }
        if (intent.hasExtra("FeedItem")) {
            // In edit mode the extra is the user's own post and the preview shows the item it
            // shares; otherwise the extra is itself the item to share.
            if (mIsEditMode) {
                mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
                mSharedFeedItem = mFeedItem.getSharedFeedItem();
            } else {
                mSharedFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
            }
        }
        // finish only schedules the close and returns here, so onCreate checks mSharedFeedItem
        // again before building any UI.
        if (mSharedFeedItem == null) {
            finish();
        }
        if (mIsEditMode && (mFeedItem != null)) {
            // Rebuilds the stored mentions with the first "@" removed from each nickname, while
            // the end offset is start plus the original length. Example: "@ann" at start 12
            // becomes nickname "ann" with range 12 to 16, so the range still covers the "@".
            if ((mFeedItem.getUserLinks() != null) && (mFeedItem.getUserLinks().size() > 0)) {
                List<UserLink> userLinks = new ArrayList<>();

                for (UserLink post : mFeedItem.getUserLinks()) {
                    userLinks.add(new UserLink(post.getUserId(),
                            post.getNickname().replaceFirst("@", ""),
                            post.getPictureId(),
                            post.getCountryCode(),
                            post.getCity(),
                            post.getStartIndex(),
                            post.getStartIndex() + post.getNickname().length()));
                }

                mFeedItem.setUserLinks(userLinks);
            }
            mInitialText = mFeedItem.getDescription();
        }
    }

    private void initUI() {
        mQueryHandler = new Handler();
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mToolbarPost = findViewById(R.id.toolbar_action);
        mPostText = findViewById(R.id.post_et);
        mUserRecycler = findViewById(R.id.post_userlist);
        mProgressBar = findViewById(R.id.post_pb);
        mScrollLo = findViewById(R.id.post_scroll_lo);
        mSharedPostAttachment = findViewById(R.id.post_attachment_lo);
        sharedUserLo = findViewById(R.id.feeditem_user_lo);
        sharedUserName = findViewById(R.id.feeditem_name);
        sharedUserImage = findViewById(R.id.feeditem_user_image);
        sharedUserImageFlag = findViewById(R.id.feeditem_flag);
        sharedEdited = findViewById(R.id.feeditem_edited);
        sharedTime = findViewById(R.id.feeditem_time);
        sharedUserNameIcon = findViewById(R.id.feeditem_name_icon);
        sharedBadgeLO = findViewById(R.id.feeditem_badges_lo);
        sharedBadge1 = findViewById(R.id.feeditem_badge1);
        sharedBadge2 = findViewById(R.id.feeditem_badge2);
        sharedBadge3 = findViewById(R.id.feeditem_badge3);
        sharedBadge4 = findViewById(R.id.feeditem_badge4);
        sharedText = findViewById(R.id.feeditem_text);

        // Pre-fills the editor with the edited text, places the cursor at its end and appends one
        // space.
        if (mInitialText != null) {
            mPostText.setText(mInitialText);
            mPostText.setSelection(mPostText.getText().length());
            mPostText.append(" ");
        }

        // Edit mode starts from the edited post's mentions, so their indexes must match
        // mInitialText. A new share, or a post without stored mentions, starts empty.
        mLinks = (mIsEditMode && (mFeedItem.getUserLinks() != null)) ? mFeedItem.getUserLinks() : new ArrayList<>();

        // The resource-based loader serves until the first user-suggestion event replaces it.
        people = new UserLink.PersonLoader(getResources());

        // The primary threshold comes from "autosuggestions_user_min_key" (2 when unset) and the
        // secondary one from "autosuggestions_hashtag_min_key" (4 when unset).
        FentenexTokenizerConfig.Builder config = new FentenexTokenizerConfig.Builder();
        config.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        config.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));

        mPostText.setTokenizer(new FentenexTokenizer(config.build()));
        mPostText.setQueryTokenReceiver(this);
        mPostText.setSuggestionsVisibilityManager(this);

        // An empty person adapter is installed so the list can be shown before any result arrives.
        mUserRecycler.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<>());
        mUserRecycler.setAdapter(mUserAdapter);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden; the custom toolbar text view shows the edit or share label
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarPost.setText(getString(R.string.post));
        mToolbarText.setText(getString(mIsEditMode ? R.string.edit_post : R.string.share_post));

        sharedUserName.setText(mSharedFeedItem.getUserName());

        // Edited items show their edit time instead of their creation time.
        String timeCreated = mSharedFeedItem.isEdited() ? mSharedFeedItem.getTimeEdited() : mSharedFeedItem.getTimeCreated();
        if (!TextUtils.isEmpty(timeCreated)) {
            // The timestamp is parsed as a local date-time and the default zone's offset is added
            // before comparing with now. Example: at UTC+1 (offset 3,600,000 ms) a parsed time T
            // is shown as T+3,600,000; if now is T+3,650,000, the gap is 50,000 ms, not over
            // 60,000, so "now" is shown.
            long time = TimeFormats.FORMATTERX.parseLocalDateTime(timeCreated).toDate().getTime();
            long now = System.currentTimeMillis();

            if ((now - (time + TimeZone.getDefault().getOffset(time))) > 60000) {
                sharedTime.setText(DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time)));
            }
            else {
                sharedTime.setText(getString(R.string.now));
            }
        }

        sharedEdited.setVisibility(mSharedFeedItem.isEdited() ? View.VISIBLE : View.GONE);

        // Influencer outranks verified, and the badge row is shown only when the author is
        // neither.
        if (mSharedFeedItem.isInfluencer()) {
            sharedUserNameIcon.setVisibility(View.VISIBLE);
            sharedBadgeLO.setVisibility(View.GONE);
            sharedUserNameIcon.setImageResource(R.drawable.ic_influencer_s);
        }
        else if (mSharedFeedItem.isVerified()) {
            sharedUserNameIcon.setVisibility(View.VISIBLE);
            sharedBadgeLO.setVisibility(View.GONE);
            sharedUserNameIcon.setImageResource(R.drawable.ic_verified_s);
        }
        else {
            sharedUserNameIcon.setVisibility(View.GONE);
            if ((mSharedFeedItem.getBadges() != null) && (mSharedFeedItem.getBadges().length > 0)) {
                sharedBadgeLO.setVisibility(View.VISIBLE);
                // All four badge views are hidden first, then one is revealed per badge in order;
                // badges past the fourth have no view and fall through the switch. Example: two
                // badges show badge1 and badge2 only.
                sharedBadge1.setVisibility(View.GONE);
                sharedBadge2.setVisibility(View.GONE);
                sharedBadge3.setVisibility(View.GONE);
                sharedBadge4.setVisibility(View.GONE);

                for (int i=0; i < mSharedFeedItem.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            sharedBadge1.setVisibility(View.VISIBLE);
                            sharedBadge1.setImageResource(getFeedBadgeRes(mSharedFeedItem.getBadges()[i]));
                            break;
                        case 1:
                            sharedBadge2.setVisibility(View.VISIBLE);
                            sharedBadge2.setImageResource(getFeedBadgeRes(mSharedFeedItem.getBadges()[i]));
                            break;
                        case 2:
                            sharedBadge3.setVisibility(View.VISIBLE);
                            sharedBadge3.setImageResource(getFeedBadgeRes(mSharedFeedItem.getBadges()[i]));
                            break;
                        case 3:
                            sharedBadge4.setVisibility(View.VISIBLE);
                            sharedBadge4.setImageResource(getFeedBadgeRes(mSharedFeedItem.getBadges()[i]));
                            break;
                    }
                }

                // A tap on the badge row opens BadgeActivity, scaling up from the row's bounds.
                sharedBadgeLO.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("Feed", "Badges", null);

                        Intent intent = new Intent(PostShareActivity.this, BadgeActivity.class);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        ActivityCompat.startActivity(PostShareActivity.this, intent, options.toBundle());
                    }
                });
            } else {
                sharedBadgeLO.setVisibility(View.GONE);
            }
        }

        // The listener is attached even when the icon is hidden; the dialog appears only for
        // influencer or verified authors.
        sharedUserNameIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "verified", null);

                if (mSharedFeedItem.isInfluencer()) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body),
                            "OK", null, null, null, false);
                } else if (mSharedFeedItem.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body),
                            "OK", null, null, null, false);
                }
            }
        });

        sharedUserName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap on the name is forwarded to the avatar, so both open the same profile.
                sharedUserImage.performClick();
            }
        });

        // The team flag is shown for a non-empty id other than the literal "null"; otherwise it is
        // made INVISIBLE, keeping its space in the layout.
        if (!TextUtils.isEmpty(mSharedFeedItem.getTeamId()) && !mSharedFeedItem.getTeamId().equalsIgnoreCase("null")) {
            sharedUserImageFlag.setVisibility(View.VISIBLE);

            GlideApp.with(this)
                    .asDrawable()
                    .error(R.color.grey3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + mSharedFeedItem.getTeamId() + "/image_t_xxs.png")
                    .into(sharedUserImageFlag);
        } else {
            sharedUserImageFlag.setVisibility(View.INVISIBLE);
        }

        // The default avatar is used when the user id or picture id is empty or the picture id is
        // the literal "null"; otherwise the URL is the user base, the user id, "/profile/", the
        // picture id and "_r80.png".
        if (TextUtils.isEmpty(mSharedFeedItem.getUserId()) || TextUtils.isEmpty(mSharedFeedItem.getPictureId()) || mSharedFeedItem.getPictureId().equalsIgnoreCase("null")) {
            sharedUserImage.setImageResource(R.drawable.ic_profileimage_feed);
        } else {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + mSharedFeedItem.getUserId() + "/profile/" + mSharedFeedItem.getPictureId() + "_r80.png")
                    .into(sharedUserImage);
        }

        sharedUserImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps do nothing without a user id; the user's own id (preference "uid") opens
                // ProfileMyActivity instead of ProfileActivity.
                if (TextUtils.isEmpty(mSharedFeedItem.getUserId())) return;
                Class toClass = mSharedFeedItem.getUserId().equals(mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class : ProfileActivity.class;
                Intent intent = new Intent(PostShareActivity.this, toClass);
                intent.putExtra("FeedItem", mSharedFeedItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(PostShareActivity.this, intent, options.toBundle());
            }
        });

        // Only the original description decides whether the text view is shown; when the item is
        // translated, the translation is displayed and the view's selected state marks it.
        if (TextUtils.isEmpty(mSharedFeedItem.getDescription())) {
            sharedText.setVisibility(View.GONE);
        } else {
            sharedText.setVisibility(View.VISIBLE);

            sharedText.setText(mSharedFeedItem.isTranslated() ? mSharedFeedItem.getTranslatedDescription() : mSharedFeedItem.getDescription());
            sharedText.setSelected(mSharedFeedItem.isTranslated());

            if ((mSharedFeedItem.getUserLinks() != null) && (mSharedFeedItem.getUserLinks().size() > 0)) {
                String str = sharedText.getText().toString();
                SpannableString ss = new SpannableString(str);
                // from and to carry over between links, so links are matched in list order.
                // Example: in "hi ann, ann" with two links named "ann", the first is found at 3
                // (to 6) and the second search starts at 6 and finds 8 (to 11).
                int from = 0;
                int to = 0;
                for (UserLink link : mSharedFeedItem.getUserLinks()) {
                    String mention = link.getNickname();
                    // each mention is searched after the end of the previous one
                    from = str.indexOf(mention, to);
                    // A mention not found in the text gets no span.
                    if (from < 0) continue;
                    // Clamps the span end to the text length.
                    to = (from + mention.length() <= str.length()) ? from + mention.length() : str.length();

                    // The span opens a profile built from the link's id, nickname, picture and
                    // country code, with the remaining ProfileItem fields left as zeros, false,
                    // null or an empty array.
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            googleAnalyticsSendEvent("Feed", "mention", null);

                            Class profileClass = mPreferenceManager.getString("uid", "").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class;
                            Intent intent = new Intent(PostShareActivity.this, profileClass);
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));

                            startActivity(intent);
                        }
                    }, from, to, 0);
                }

                sharedText.setText(ss);
                // ClickableSpan taps are delivered only while the view has a LinkMovementMethod.
                sharedText.setMovementMethod(new LinkMovementMethod());
            }

            Linkify.addLinks(sharedText, Linkify.WEB_URLS);
            LinkifyHash.addLinks(sharedText, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(sharedText, AppRegex.SCHEME_PATTEN, "csa://");
            // Hashtag taps from LinkifyHash links open HashtagActivity with the tapped tag.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                public void onHashClicked(String hashTag) {
                    googleAnalyticsSendEvent("Feed", "hashtag", null);
                    Intent intent = new Intent(PostShareActivity.this, HashtagActivity.class);
                    intent.putExtra("HashTag", hashTag);
                    startActivity(intent);
                }
            });

            sharedText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press copies the displayed text, translated or original, to the
                    // clipboard as plain text and confirms with a toast.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", sharedText.getText());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(PostShareActivity.this, "Text Copied", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        // The attachment is built last, under the preview header and text.
        buildAttachment();
    }

    private void initButtons() {

        mToolbarPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while a send is in progress is ignored.
                if (mIsSending) return;

                // The action is disabled and progress shown before sharePost locks the editor; the
                // keyboard is hidden only after sharePost returns.
                mToolbarPost.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);

                sharePost();

                KeyboardUtils.hideKeyboard(PostShareActivity.this);
                googleAnalyticsSendEvent("Feed", "NewPostShare", null);
            }
        });

        mPostText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Records the length before each change for the deletion check in
                // afterTextChanged.
                previousLength = charSequence.length();
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the stored offsets of mentions after the edited range in step with the text.
                UserLink.shiftAfterEdit(mLinks, i, i1, i2);
            }
            @Override
            public void afterTextChanged(Editable editable) {

                // When one change removes two or more characters, every mention whose stored start
                // equals the new cursor is dropped; walking backward keeps remove(i) from skipping
                // an element. Example: deleting a selected "@ann" at offset 5 takes the length
                // from 20 to 16, a drop of 4, and the link starting at 5 is removed; a single
                // backspace drops 1 and keeps all links.
                if ((mLinks != null) && (mLinks.size() > 0) && (previousLength - editable.length()) > 1) {
                    for (int i = mLinks.size() - 1; i >= 0; i--) {
                        if (mLinks.get(i).getStartIndex() == mPostText.getSelectionStart()) {
                            mLinks.remove(i);
                        }
                    }
                }

                // Links are re-applied to the live editable after every change, so newly typed
                // URLs, hashtags and scheme links become spans while typing.
                Linkify.addLinks(editable, Linkify.WEB_URLS);
                LinkifyHash.addLinks(editable, GeneralManager.mTagMatcher, null);
                LinkifyHash.addLinks(editable, AppRegex.SCHEME_PATTEN, "csa://");
            }
        });
    }

    private void sharePost() {
        Log.e(TAG, "sharePost begin :");
        // The editor is locked and mIsSending set before any work, so the text cannot change while
        // it is being rewritten.
        mPostText.setEnabled(false);
        mIsSending = true;

        String str = mPostText.getText().toString();
        // Each hashtag occurrence is passed to addLastHashtag in text order, one call per match,
        // repeats included.
        Matcher matcher = GeneralManager.mTagMatcher.matcher(str);
        while (matcher.find()) {
            String q = matcher.group();
            mGeneralManager.addLastHashtag(q);
        }

        // Links are sorted by start and walked from last to first, so any length change at one
        // mention lies after every mention still to be visited. Only mentions whose "@" plus
        // nickname still appears in the text are rewritten, and mLinks is emptied afterwards.
        if ((mLinks != null) && (mLinks.size() > 0)) {
            StringBuilder linksListToString = new StringBuilder(str);
            UserLink.sortByStart(mLinks);
            for (int i = mLinks.size() - 1; i >= 0; i--) {
                if (str.contains("@" + mLinks.get(i).getNickname())) {
                    changeTagToPattern(mLinks.get(i), linksListToString);
                }
            }
            str = linksListToString.toString();
            mLinks.clear();
        }

        if (mIsEditMode) {
            // The edited post gets the new text and the user's country code from preferences;
            // finishEffect starts right after the request call, without waiting for its result.
            mFeedItem.setDescription(str.toString());
            mFeedItem.setCountryCode(mPreferenceManager.getString("country_code", ""));

            mDataManager.requestEditPost(mFeedItem, false);

            finishEffect();
        }
        else {
            // map the original media type to its shared counterpart
            switch (mSharedFeedItem.getMediaType()) {
                // Example: an image type 2 is sent as 12 and type 20 as 21; types without a case,
                // such as 0 or 6, are sent unchanged.
                case 1: mSharedFeedItem.setMediaType((short) 11); break;
                case 2: mSharedFeedItem.setMediaType((short) 12); break;
                case 3: mSharedFeedItem.setMediaType((short) 13); break;
                case 4: mSharedFeedItem.setMediaType((short) 14); break;
                case 5: mSharedFeedItem.setMediaType((short) 15); break;
                case 8: mSharedFeedItem.setMediaType((short) 22); break;
                case 17: mSharedFeedItem.setMediaType((short) 18); break;
                case 20: mSharedFeedItem.setMediaType((short) 21); break;
            }

            // The shared item object itself is rewritten with the new text and country code and
            // sent as the share request.
            mSharedFeedItem.setDescription(str.toString());
            mSharedFeedItem.setCountryCode(mPreferenceManager.getString("country_code", ""));

            mDataManager.requestSharePost(mSharedFeedItem);

            finishEffect();
        }
    }

    private void handleUploadError(final String extraData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows an error message with extraData as detail (null for system event 51),
                // hides the progress bar and unlocks the editor so the user can send again.
                showShutterMessage(getString(R.string.an_error_occurred), extraData, 0, 0, null, null, null);

                mProgressBar.setVisibility(View.GONE);
                mIsSending = false;
                mPostText.setEnabled(true);
            }
        });
    }

    private void buildAttachment() {

        // The preview layout depends on the unmapped media type, since sharePost remaps it only at
        // send time; types without a case add no attachment.
        switch (mSharedFeedItem.getMediaType()) {
            case 2:
                // View.inflate with a non-null root attaches the layout and returns that root, so
                // the lookups below search the whole attachment container.
                View view = View.inflate(this, R.layout.item_feed_image, mSharedPostAttachment);
                ImageView feedImage = view.findViewById(R.id.feeditem_image);
                // calcRatio's result picks the image height in buildImage.
                buildImage(feedImage, mSharedFeedItem, calcRatio(mSharedFeedItem.getMediaWidth(), mSharedFeedItem.getMediaHeight()));

                break;
            case 3:
            case 4:
                // Types 3 and 4 share the link layout; type 3 differs only in its overlay, icon
                // and tap target.
                View view2 = View.inflate(this, R.layout.item_feed_url, mSharedPostAttachment);
                ImageView urlImage2 = view2.findViewById(R.id.feeditem_image);
                ImageView urlImageOverlay2 = view2.findViewById(R.id.feeditem_image_overlay);
                ImageView urlIcon2 = view2.findViewById(R.id.feeditem_image_url_icon);
                TextView urlText2 = view2.findViewById(R.id.feeditem_text);
                TextView urlUrl2 = view2.findViewById(R.id.feeditem_text_url);

                // The preview image and overlay are hidden when the user id or media URL is
                // missing.
                if (TextUtils.isEmpty(mSharedFeedItem.getUserId()) || TextUtils.isEmpty(mSharedFeedItem.getMediaUrl())) {
                    urlImage2.setVisibility(View.GONE);
                    urlImageOverlay2.setVisibility(View.GONE);
                } else {
                    urlImage2.setVisibility(View.VISIBLE);

                    // The image URL is the user base URL, the user id, the relevance path part,
                    // the media id and the type-specific ending.
                    String itemImageResource = mPreferenceManager.getString("s3_user_url", "") +
                            mSharedFeedItem.getUserId() + getURLRelParam(mSharedFeedItem.getRelevance()) +
                            mSharedFeedItem.getMediaUrl() + getURLEnding(mSharedFeedItem.getMediaType(), true);

                    GlideApp.with(this)
                            .asDrawable()
                            .error(R.drawable.bg_missing_img)
                            .placeholder(R.color.grey1)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                            .load(itemImageResource)
                            .into(urlImage2);

                    // The play overlay appears only for type 3.
                    urlImageOverlay2.setVisibility(mSharedFeedItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
                }

                urlIcon2.setImageResource(mSharedFeedItem.getMediaType() == 3 ? R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link);
                urlText2.setText(mSharedFeedItem.getMediaTitle());
                // Only the base of the link URL is shown, stored as spannable text.
                urlUrl2.setText(mGeneralManager.getBaseUrl(mSharedFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

                // The whole attachment container is the tap target: type 3 opens
                // YoutubeVideoActivity with the URL, other types send ACTION_VIEW for it, and each
                // opens only when isIntentValid accepts the intent.
                mSharedPostAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (mSharedFeedItem.getMediaType() == 3) {
                            // Videos
                            googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);

                            Intent intent = new Intent(PostShareActivity.this, YoutubeVideoActivity.class);
                            intent.putExtra("Url", mSharedFeedItem.getUrl());

                            if (mGeneralManager.isIntentValid(intent)) {
                                startActivity(intent);
                            }
                        }
                        else {
                            googleAnalyticsSendEvent("Feed", "LinkClicked", null);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(mSharedFeedItem.getUrl()));

                            if (mGeneralManager.isIntentValid(intent)) {
                                startActivity(intent);
                            }
                        }
                    }
                });

                break;
            case 5:
                View view3 = View.inflate(this, R.layout.item_feed_video_extended, mSharedPostAttachment);
                ImageView img3 = view3.findViewById(R.id.feeditem_image);
                ImageView overlay3 = view3.findViewById(R.id.feeditem_image_overlay);
                PlayerView videoView3 = view3.findViewById(R.id.feeditem_video);

                String videoPath3 = mPreferenceManager.getString("s3_user_url", "") + mSharedFeedItem.getUserId() +
                        getURLRelParam(mSharedFeedItem.getRelevance()) + mSharedFeedItem.getMediaUrl() + ".mp4";
                Uri myVideoUri3 = Uri.parse(videoPath3);

                // The player view stays hidden; a thumbnail with a play overlay stands in and
                // playback happens in VideoAdsActivity.
                videoView3.setVisibility(View.GONE);
                img3.setVisibility(View.VISIBLE);
                overlay3.setVisibility(View.VISIBLE);
                img3.setImageResource(R.drawable.bg_placeholder_loading);

                // The thumbnail uses the type-specific ending from getURLEnding, while the
                // playable file uses ".mp4" on the same base path.
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.drawable.bg_placeholder_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                mSharedFeedItem.getUserId() + getURLRelParam(mSharedFeedItem.getRelevance()) +
                                mSharedFeedItem.getMediaUrl() + getURLEnding(mSharedFeedItem.getMediaType(), true))
                        .into(img3);

                mSharedPostAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view3) {
                        googleAnalyticsSendEvent("Feed", "VideoClicked", null);

                        String videoPath = mPreferenceManager.getString("s3_user_url", "") +
                                mSharedFeedItem.getUserId() + getURLRelParam(mSharedFeedItem.getRelevance()) +
                                mSharedFeedItem.getMediaUrl() + ".mp4";

                        Uri myVideoUri = Uri.parse(videoPath);

                        // The view count is raised on the local item before it is serialized into
                        // the intent.
                        mSharedFeedItem.setViewsNumber(mSharedFeedItem.getViewsNumber() + 1);
                        Intent intent = new Intent(PostShareActivity.this, VideoAdsActivity.class);
                        intent.putExtra("FeedItem", mSharedFeedItem);
                        intent.putExtra("VideoUrl", myVideoUri.toString());
                        intent.putExtra("MediaId", mSharedFeedItem.getMediaUrl());
                        // FeedItemId is the edited post's id in edit mode, otherwise the shared
                        // item's id.
                        intent.putExtra("FeedItemId", mFeedItem != null ? mFeedItem.getId() : mSharedFeedItem.getId());
                        intent.putExtra("IsLive", mSharedFeedItem.isLive());
                        intent.putExtra("Type", 1);
                        startActivity(intent);
                    }
                });

                break;
            case 8:
                View view8 = View.inflate(this, R.layout.item_feed_welcome, mSharedPostAttachment);
                TextView feedName = view8.findViewById(R.id.feeditem_name);
                TextView feedText = view8.findViewById(R.id.feeditem_text);
                TextView feedTextSecondary = view8.findViewById(R.id.feeditem_text_secondary);
                TextView feedTime = view8.findViewById(R.id.feeditem_time);
                ImageView feedNameIcon = view8.findViewById(R.id.feeditem_name_icon);
                ImageView feedUserImage = view8.findViewById(R.id.feeditem_user_image);
                ImageView feedFlag = view8.findViewById(R.id.feeditem_flag);
                TextView feedFollow = view8.findViewById(R.id.feeditem_follow);
                Button feedChat = view8.findViewById(R.id.feeditem_chat);
                ImageButton feedMenu = view8.findViewById(R.id.feeditem_menu);

                // Chat, follow and menu controls are removed from the preview; chat and menu keep
                // their space, follow collapses.
                feedChat.setVisibility(View.INVISIBLE);
                feedFollow.setVisibility(View.GONE);
                feedMenu.setVisibility(View.INVISIBLE);

                feedName.setText(mSharedFeedItem.getUserName());

                if (mSharedFeedItem.isInfluencer()) {
                    feedNameIcon.setVisibility(View.VISIBLE);
                    feedNameIcon.setImageResource(R.drawable.ic_influencer_s);
                }
                else if (mSharedFeedItem.isVerified()) {
                    feedNameIcon.setVisibility(View.VISIBLE);
                    feedNameIcon.setImageResource(R.drawable.ic_verified_s);
                }
                else {
                    feedNameIcon.setVisibility(View.GONE);
                }

                // Same relative-time rule as the header: more than 60,000 ms after the
                // offset-adjusted time shows a relative span, otherwise "now".
                String timeCreated = mSharedFeedItem.isEdited() ? mSharedFeedItem.getTimeEdited() : mSharedFeedItem.getTimeCreated();
                if (!TextUtils.isEmpty(timeCreated)) {
                    long time = TimeFormats.FORMATTERX.parseLocalDateTime(timeCreated).toDate().getTime();
                    long now = System.currentTimeMillis();

                    if ((now - (time + TimeZone.getDefault().getOffset(time))) > 60000) {
                        feedTime.setText(DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time)));
                    }
                    else {
                        feedTime.setText(getString(R.string.now));
                    }
                }

                feedNameIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("Feed", "verified", null);

                        if (mSharedFeedItem.isInfluencer()) {
                            showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body),
                                    "OK", null, null, null, false);
                        } else if (mSharedFeedItem.isVerified()) {
                            showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body),
                                    "OK", null, null, null, false);
                        }
                    }
                });

                feedName.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        feedUserImage.performClick();
                    }
                });

                // Avatar and team flag are filled by addProfileImage with the "_r80.png" size
                // suffix.
                addProfileImage(feedUserImage, feedFlag, mSharedFeedItem, "_r80.png");

                break;
            case 20:
                View view12 = View.inflate(this, R.layout.item_feed_birthday, mSharedPostAttachment);
                ImageView userImage12 = view12.findViewById(R.id.feeditem_user_image);
                ImageView userFlag12 = view12.findViewById(R.id.feeditem_flag);
                TextView text12 = view12.findViewById(R.id.feeditem_text);
                TextView secondaryText12 = view12.findViewById(R.id.feeditem_text_secondary);
                TextView dateText12 = view12.findViewById(R.id.feeditem_time);
                ImageView giftImage12 = view12.findViewById(R.id.feeditem_birthday_gif);

                // The birthday card uses the larger "_r160.png" avatar.
                addProfileImage(userImage12, userFlag12, mSharedFeedItem, "_r160.png");

                text12.setText(String.format(getString(R.string.its_username_birthday), mSharedFeedItem.getUserName()));

                // The gender value from the extra data picks the greeting; it stays 1 when the key
                // is missing, its value is null or it is not a number.
                int s = 1; // default

                if ((mSharedFeedItem.getxData() != null) && mSharedFeedItem.getxData().containsKey("gender") && (mSharedFeedItem.getxData().get("gender") != null)) {
                    try {
                        s = Integer.parseInt(mSharedFeedItem.getxData().get("gender"));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }

                // Values other than 1, 2 and 3 leave the secondary text as the layout defines it.
                switch (s) {
                    case 1:
                        secondaryText12.setText(getString(R.string.wish_him));
                        break;
                    case 2:
                        secondaryText12.setText(getString(R.string.wish_her));
                        break;
                    case 3:
                        secondaryText12.setText(getString(R.string.wish_them));
                        break;
                }

                if (!TextUtils.isEmpty(mSharedFeedItem.getBirthdate())) {
                    try {
                        // The birthdate is parsed with FORMATTERUTC and shown as month and day,
                        // e.g. "Mar 05"; a parse failure leaves the date text unchanged.
                        SimpleDateFormat format = new SimpleDateFormat("MMM dd");
                        dateText12.setText(format.format(TimeFormats.FORMATTERUTC.parse(mSharedFeedItem.getBirthdate())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 17:
                View view13 = View.inflate(this, R.layout.item_feed_group_expose, mSharedPostAttachment);
                TextView text13 = view13.findViewById(R.id.feeditem_text);
                ImageView image13 = view13.findViewById(R.id.feeditem_image);
                TextView imageOverlay13 = view13.findViewById(R.id.feeditem_image_overlay);
                Button joinGroup13 = view13.findViewById(R.id.feeditem_join);

                // The join button is hidden in the preview even though it is configured below.
                joinGroup13.setVisibility(View.GONE);

                // Without group info the layout is left as inflated.
                if (mSharedFeedItem.getGroupInfo() != null) {
                    text13.setText(mSharedFeedItem.getGroupInfo().getGroupName());

                    // The stock group image is used when the group id or image name is empty;
                    // otherwise the URL is the user base, the relevance part for 4, the group id,
                    // "/", the image name and ".jpg".
                    if (TextUtils.isEmpty(mSharedFeedItem.getGroupInfo().getGroupId()) || TextUtils.isEmpty(mSharedFeedItem.getGroupInfo().getImageUrl())) {
                        image13.setImageResource(R.drawable.bg_info_group);
                    } else {
                        GlideApp.with(this)
                                .asDrawable()
                                .error(R.drawable.bg_default_missing_img_1)
                                .placeholder(R.color.grey1)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                                .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mSharedFeedItem.getGroupInfo().getGroupId() + "/" + mSharedFeedItem.getGroupInfo().getImageUrl() + ".jpg")
                                .into(image13);
                    }

                    // Resets tint, overlay and join label to their plain state.
                    image13.clearColorFilter();
                    imageOverlay13.setVisibility(View.GONE);
                    joinGroup13.setEnabled(true);
                    joinGroup13.setText(getString(R.string.join_group));
                }

                break;
        }
    }

    private void buildImage(ImageView imgView, final FeedItem feedItem, int ratio) {
        LinearLayout.LayoutParams lp;

        // Height follows the screen width from system display metrics. Example at 1080 px: ratio 1
        // gives 1404 (center crop), ratio 3 gives 810 (fit center) and any other value gives a
        // 1080 square (center crop).
        switch (ratio) {
            default:
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Resources.getSystem().getDisplayMetrics().widthPixels);
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                break;
            case 1:
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.3));
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                break;
            case 3:
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75));
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                break;
        }

        imgView.setLayoutParams(lp);
        // The loading placeholder is set before the request so the sized view is never blank.
        imgView.setImageResource(R.drawable.bg_placeholder_loading);

        String itemImageResource = mPreferenceManager.getString("s3_user_url", "") +
                feedItem.getUserId() + getURLRelParam(feedItem.getRelevance()) +
                feedItem.getMediaUrl() + getURLEnding(feedItem.getMediaType(), true);

        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_missing_img)
                .placeholder(R.drawable.bg_placeholder_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                .load(itemImageResource)
                .into(imgView);

        // A tap opens PicturesDisplayActivity with a one-picture "Post" album built from the item,
        // if isIntentValid accepts the intent.
        imgView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "ImageClicked", null);
                    Intent intent = new Intent(PostShareActivity.this, PicturesDisplayActivity.class);
                    List<Picture> feedItemImage = new ArrayList<>();
                    feedItemImage.add(new Picture("0", feedItem.getMediaUrl(), feedItem.getId(), feedItem.getDescription(),
                            1, feedItem.getCommentNumber(), feedItem.getLicksNumber(), true, feedItem.isLicked(),
                            feedItem.getTimeCreated(), feedItem.getClassification()));
                    intent.putExtra("Album", new Album("Post", feedItem.getTimeCreated(), 1, feedItemImage));
                    intent.putExtra("UID", feedItem.getUserId());
                    intent.putExtra("Rel", "post");

                    if (mGeneralManager.isIntentValid(intent)) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        ActivityCompat.startActivity(PostShareActivity.this, intent, options.toBundle());
                    }
                }
            });
    }

    /**
     * Fills an avatar and team flag for an item; pattern is the size suffix appended after the
     * picture id, such as "_r80.png".
     */
    private void addProfileImage(ImageView imgView, ImageView flagView, final FeedItem feedItem, String pattern) {

        // Same team flag rule as the header: shown for a non-empty id other than "null", otherwise
        // INVISIBLE.
        if (!TextUtils.isEmpty(feedItem.getTeamId()) && !feedItem.getTeamId().equalsIgnoreCase("null")) {
            flagView.setVisibility(View.VISIBLE);

            GlideApp.with(this)
                    .asDrawable()
                    .error(R.color.grey3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + feedItem.getTeamId() + "/image_t_xxs.png")
                    .into(flagView);
        } else {
            flagView.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(feedItem.getUserId()) || TextUtils.isEmpty(feedItem.getPictureId()) || feedItem.getPictureId().equalsIgnoreCase("null")) {
            imgView.setImageResource(R.drawable.ic_profileimage_feed);
        } else {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() + pattern)
                    .into(imgView);
        }

        imgView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored without a user id; the user's own id opens ProfileMyActivity.
                if (TextUtils.isEmpty(feedItem.getUserId())) return;
                Class toClass = feedItem.getUserId().equals(mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class : ProfileActivity.class;
                Intent intent = new Intent(PostShareActivity.this, toClass);
                intent.putExtra("FeedItem", feedItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(PostShareActivity.this, intent, options.toBundle());
            }
        });
    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {
        TextView hashtag;

        public HashtagViewHolder(View itemView) {
            super(itemView);

            hashtag = itemView.findViewById(R.id.item_hashtag_text);
        }
    }

    /**
     * Lists hashtag suggestions; tapping one inserts it into the editor without recording anything
     * in mLinks.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HashtagViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false));
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position) {
            final Suggestible suggestion = suggestions.get(position);
            // Rows whose suggestion is not a HashtagItem are left unbound.
            if (!(suggestion instanceof HashtagItem)) {
                return;
            }

            final HashtagItem hashtag = (HashtagItem) suggestion;
            holder.hashtag.setText(hashtag.getHashtag());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPostText.insertMention(hashtag);
                    // Clearing the adapter and hiding the list ends the current suggestion round;
                    // focus returns to the editor.
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mPostText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    private static class PersonViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;

        public PersonViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.user_link_name);
            location = itemView.findViewById(R.id.user_link_location);
            userImage = itemView.findViewById(R.id.user_link_image);
            flag = itemView.findViewById(R.id.user_link_flag);
        }
    }

    /**
     * Lists person suggestions; tapping one inserts the mention and records it in mLinks with its
     * offsets.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PersonViewHolder holder, int position) {
            final Suggestible suggestion = suggestions.get(position);
            if (!(suggestion instanceof UserLink)) {
                return;
            }

            final UserLink userLink = (UserLink) suggestion;

            holder.name.setText(userLink.getNickname());
            // Location shows as "country name, city" using the country name lookup.
            holder.location.setText(mGeneralManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());

            if (!TextUtils.isEmpty(userLink.getTeamId()) && !userLink.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);

                GlideApp.with(PostShareActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + userLink.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            }
            else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            // The default avatar is used when the user id or picture id is empty; otherwise the
            // "_r120.png" size is loaded.
            if (TextUtils.isEmpty(userLink.getUserId()) || TextUtils.isEmpty(userLink.getPictureId())) {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }
            else {
                GlideApp.with(PostShareActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(holder.userImage);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After insertMention the cursor sits just past the inserted text, and the
                    // offsets are derived from it.
                    mPostText.insertMention(userLink);

                    // Start is one character before the nickname's length from the cursor.
                    // Example: cursor 10 and nickname "ann" give start 6 and end 10, a
                    // four-character range, and the space is then inserted at 10, outside the
                    // range.
                    userLink.setStartIndex(mPostText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mPostText.getSelectionStart());

                    // trailing space after the mention
                    mPostText.getText().insert(mPostText.getSelectionStart(), " ");

                    // The stored object is the same UserLink the suggestion list holds, now
                    // carrying the offsets.
                    mLinks.add(userLink);

                    mUserRecycler.setAdapter(null);
                    // Clearing the adapter and hiding the list ends the current suggestion round;
                    // focus returns to the editor.
                    displaySuggestions(false);
                    mPostText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }
}
