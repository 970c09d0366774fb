/*
 * Drives the expanded screen for one feed post, whose header card and comment rows share one
 * RecyclerView. The post arrives as an intent extra and a fresh copy is requested at once.
 * EventBus handlers then replace mFeedItem, rebuild the header through updateHeaderView and
 * refresh CommentAdapter, whose row 0 is the header view. The comment box fills the draft
 * mMyComment: typed @ and # tokens go through onQueryReceived to the suggestion adapters, and
 * picked mentions are tracked in mLinks and rewritten on send. Picked images or videos pass
 * through the picker callbacks and upload events to handleUploadedComment, which resets the box.
 * ML Kit smart replies come from the recent comments, and finishWithResult hands the possibly
 * changed post back to the caller.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import android.app.Activity;
import android.view.KeyEvent;
import com.google.gson.Gson;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.KeyboardUtils;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import java.util.Arrays;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.mlkit.nl.smartreply.SmartReply;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
import com.fentenex.csa.services.FileUploadService;
import com.fentenex.csa.utility.AppRegex;
import com.fentenex.imageedit.EditImageActivity;
import androidx.core.content.ContextCompat;
import android.text.format.DateUtils;
import android.widget.Toast;
import java.util.TimeZone;
import android.animation.Animator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import com.airbnb.lottie.LottieAnimationView;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.utility.ILinkifyHashListener;
import android.content.res.Resources;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import android.widget.FrameLayout;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.fentenex.core.model.StreamItem;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import android.widget.Button;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.fentenex.core.model.ConversationItem;
import java.text.ParseException;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.animation.BounceInterpolator;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.GroupItem;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.smartreply.SmartReplySuggestion;
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult;
import android.os.Build;
import android.widget.Space;
import androidx.annotation.NonNull;
import com.fentenex.core.model.HashtagItem;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

/**
 * Shows a single feed item with its likes and comments. It also handles @-mention suggestions
 * through the Spyglass interfaces, smart replies, and image or video attachments for a new
 * comment.
 *
 * Shows one post with its comments and a comment box. The Spyglass interfaces drive @ and #
 * suggestions, which appear in mUserRecycler above the box.
 *
 * Detail screen for one feed item. It builds the header of the item and, for a share, the header
 * of the shared post. It implements the Spyglass mention interfaces for query tokens and
 * suggestions.
 *
 * Shows one feed post in full, with its description text and the like, comment and share bar.
 *
 * Expanded view of one feed item; a shared item is rendered into sharedCenterLo while taps on
 * centerLo act on it.
 *
 * Screen showing one feed item expanded. The item's own card goes into centerLo, and a shared
 * item's card goes into sharedCenterLo.
 *
 * Shows a single feed item in expanded form, building a card for each content kind into the center
 * containers.
 *
 * Shows one feed item with its likes and comments. The mention interfaces serve the comment box,
 * which also offers on-device smart reply suggestions.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {
    /**
     * Matches the literal case 3 of the comment-mode switch in onMessageEvent(FeedItem), which
     * hides the keyboard. handleIntent also uses 3 as the default when the intent carries no
     * "CommentMode" extra, so this is what a plain open of the screen does.
     */
    public static final int MODE_NONE = 3;

    private static final String TAG = ExtendedFeedItemActivity.class.getSimpleName();

    /**
     * Read once in onCreate before initUI, because updateHeaderView may already call buildVideo or
     * buildSharedVideo. They use it to choose between a muted inline ExoPlayer preview and a still
     * Glide image with a play overlay. A rebuild after an edit reuses the same value.
     */
    private boolean canPlayVideo;
    /**
     * Set when a preview player reaches its end outside the looping stream case. Because it
     * outlives the views, a later header rebuild reads it so the new video card still shows the
     * "watch more" label.
     */
    private boolean isVideoCompleted = false;

    /**
     * Scratch value shared by buildTop, buildSharedTop, buildWelcome and buildSharedWelcome. Each
     * of them writes it right before reading it, so nothing carries over from one builder to the
     * next.
     */
    private String timeString;
    /**
     * The header views below are looked up in createHeaderView inside the one header view that
     * CommentAdapter shows as row 0. The build* methods only fill them, so createHeaderView has to
     * run before any builder.
     */
    private View textLo;
    private View header;
    private ViewGroup headerLo;
    private TextView headerTitle;
    private ViewGroup topLo;
    private ViewGroup bottomLo;
    /**
     * Content area of the header card, emptied by updateHeaderView on every rebuild. A repost's
     * frame is inflated into it by createSharedLo, and the video and link builders set its click
     * listener, so a tap anywhere in it acts on that content.
     */
    private LinearLayout centerLo;

    /**
     * Like strip under the post: likeGrid shows up to six liker avatars from LickAdapter,
     * likeEmpty invites the first like, and likeOverflow shows how many more likers there are.
     */
    private RelativeLayout likeLo;
    private GridView likeGrid;

    private TextView likeEmpty, likeOverflow;

    /**
     * Views of a repost's frame, null until createSharedLo runs. The buildShared* helpers read
     * them without checks, so updateHeaderView calls createSharedLo before any of them.
     */
    private ViewGroup sharedTopLo, sharedHeaderLo, sharedTextLo;
    /**
     * Content area inside the repost frame. updateHeaderView clears it when it exists; the frame
     * itself goes away with centerLo's children.
     */
    private LinearLayout sharedCenterLo;
    private TextView sharedTitleText;

    /**
     * Kept as a field because handleUploadedComment asks it for the first and last visible rows
     * when it decides how to scroll to a new comment.
     */
    private LinearLayoutManagerFixed mCommentLayoutManager;

    /**
     * ML Kit smart reply client taken in initUI; generateSmartReply hands it messageList.
     */
    private SmartReplyGenerator smartReply;

    /**
     * Recreated on each header rebuild and on each like tap, so the grid recomputes its first six
     * likers from mFeedItem.
     */
    private LickAdapter mLickAdapter;
    private CommentAdapter mCommentAdapter;

    private RecyclerView mSmartReplyRecycler;
    /**
     * Conversation handed to smart reply. It is rebuilt from the recent comments whenever a fresh
     * FeedItem arrives, and extended by one local message for each comment this user gets back
     * from an upload.
     */
    private List<TextMessage> messageList = new ArrayList<>();
    /**
     * Replaced by a new list on each successful suggestion result. SmartReplyAdapter reads this
     * field on every call, so swapping the list and notifying the adapter is enough to show the
     * new chips.
     */
    private List<String> mSmartReplyMessagesList = new ArrayList<>();
    private SmartReplyAdapter mSmartReplyAdapter;
    /**
     * Suggestion list shared by @ people and # hashtags. Its adapter is swapped between
     * PersonMentionAdapter and HashtagAdapter, and its visibility is what isDisplayingSuggestions
     * reports.
     */
    private RecyclerView mUserRecycler;
    private PersonMentionAdapter mUserAdapter;

    /**
     * Delays suggestion requests while the user types. onDestroy removes mQueryRunnable from it so
     * that runnable sends no request after the screen is gone.
     */
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    private Toolbar mToolbar;
    private TextView mToolbarText;

    /**
     * Reply bar: a comment's reply button shows it with the target's name; mReplyCancel, a text
     * send and handleUploadedComment hide it again.
     */
    private LinearLayout mReplyLo;
    private TextView mReply;
    private ImageButton mReplyCancel;
    /**
     * Comment being composed. It is built in onCreate from the stored profile values, filled on
     * send, and replaced by a fresh one in handleUploadedComment, each time sharing the mLinks
     * list.
     */
    private Comment mMyComment;

    /**
     * Attachment preview area: the thumbnail, a play overlay for videos, an edit button for
     * images, a cancel button, and the progress bar shown while an upload runs.
     */
    private ConstraintLayout mAttachmentPreviewLo;
    private ImageView mAttachmentPreview, mAttachmentPreviewOverlay;
    private TextView mAttachmentPreviewEdit;
    private ImageButton mAttachmentPreviewCancel;
    private ProgressBar mAttachmentProgressBar;
    private ImageButton mAttachment;
    private MentionsEditText mCommentEditText;
    /**
     * Text actually sent: the raw box content, with tracked mentions and any reply target turned
     * into their link patterns by changeTagToPattern.
     */
    private String mCommentConvertedText;
    private ImageButton mCommentSend;
    private RecyclerView mCommentRecycler;
    private String mMyUid;

    /**
     * Thumbnail of a picked video, set by videoChooserListener and handed to the upload service
     * next to mFile. The cancel button and handleUploadedComment clear it.
     */
    private File mThumbFile;
    /**
     * Mentions picked from PersonMentionAdapter for this draft, each with start and end offsets
     * into the box. The TextWatcher shifts or drops them as the text changes, and the send handler
     * converts and clears them.
     */
    private List<UserLink> mLinks;

    /**
     * Text length captured in beforeTextChanged, so afterTextChanged can tell how many characters
     * a single edit removed.
     */
    private int mPreviousCommentLength;
    /**
     * Current @ or # query without its first character. The delayed request runnables and the
     * people-suggestion event read it when they run, so they use the latest typed text rather than
     * the text at scheduling time.
     */
    private QueryToken mCurrentQueryToken;
    /**
     * Replaced when people suggestions arrive as system event 45; it filters that JSON list
     * against mCurrentQueryToken before the result is shown.
     */
    private UserLink.PersonLoader people;
    /**
     * Read from the intent in handleIntent. When the fresh FeedItem arrives, 2 focuses the box and
     * opens the keyboard, 3 hides the keyboard, and other values do nothing.
     */
    private int mCommentMode;
    /**
     * Public id of a comment to scroll to, from the "CommentId" extra. When set, it takes the
     * place of the comment-mode handling.
     */
    private String mCommentId;

    /**
     * File uploaded with the comment: the picked image (possibly renamed to .jpg and rotated), the
     * picked video, or the edited image.
     */
    private File mFile;

    /**
     * Non-null means an attachment is pending: the send handler then uploads instead of posting
     * text, and onBackPressed asks before leaving. It is saved across recreation so camera pickers
     * can be reinitialized with it.
     */
    private String mPickerPath;
    /**
     * Pickers are created when the user picks a source, and recreated in onActivityResult if the
     * activity was rebuilt while the picker app was open.
     */
    private VideoPicker mVideoPicker;
    private CameraVideoPicker mVideoCameraPicker;
    private ImagePicker mImagePicker;
    private CameraImagePicker mImageCameraPicker;
    /**
     * Last playback position in ms seen by a progress tracker.
     */
    private int mProgress = 0;

    /**
     * Author's gender code from xData, used to pick the like invitation text. 1, 2 and 3 map to
     * the male, female and non-binary strings; other values leave the text unchanged.
     */
    private int mGender;
    /**
     * Post shown here. It is replaced by each matching FeedItem event and by the edit result, and
     * finishWithResult returns it to the caller.
     */
    private FeedItem mFeedItem;
    /**
     * True when the post's author is the current user. It hides like and translate actions,
     * switches the option menus and controls the likes strip.
     */
    private boolean mIsMine;
    /**
     * Author of the comment being replied to; set only when replying to someone else's reply. On
     * send its nickname is prefixed to the text as a mention.
     */
    private UserLink mUserLink;
    /**
     * Screen the user came from, passed on to analytics post events and to ShareFragment.
     */
    private int mScreenOrigin;
    /**
     * Millisecond mark of the next 10 s progress event, always kept on a multiple of 10000.
     *
     * Milliseconds; taken from the feed item first, then replaced by the player's own duration
     * once it is ready.
     */
    private int mTimeJump = 0, videoDuration = 0;

    /**
     * Has no case in the comment-mode switch, so this mode neither focuses the box nor hides the
     * keyboard.
     */
    public static final int MODE_SCROLL = 1;
    /**
     * Matches case 2 of the comment-mode switch, which focuses the comment box and shows the
     * keyboard 300 ms after the fresh post arrives.
     */
    public static final int MODE_COMMENT = 2;
    // Video Progress Time Analytics Event
    private Runnable currentPositionTracker = null;

    /**
     * Order matters here. The uid is read before handleIntent compares it with the author, and
     * canPlayVideo is set before initUI builds the header. mMyComment is built last so it shares
     * the mLinks list created just before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first because handleIntent compares it with the post's author to set mIsMine.
        mMyUid = mPreferenceManager.getString("uid", "");

        // When the intent has no usable post, this calls finish(); onCreate still goes on to set
        // up the views after it returns.
        handleIntent();

        setContentView(R.layout.activity_extended_feed);

        // Fixed for this screen's lifetime; the rebuild after an edit reuses the same value.
        canPlayVideo = mGeneralManager.canPlayVideo();
        initUI();
        initButtons();

        mLinks = new ArrayList<>();

        // Draft built from the stored nickname, uid, picture id and country code and the current
        // UTC time. mLinks is passed in, so mentions picked later belong to it.
        mMyComment = new Comment("", mPreferenceManager.getString("user_nickname", ""), mMyUid, mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("country_code", ""), TimeFormats.FORMATTERUTC.format(new Date()), null, 0, false, mLinks);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen under this path each time the activity comes to the front.
        googleAnalyticsSendScreen("/m/ExtendedPost");
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Cancels a suggestion request that is still waiting in the handler.
        mQueryHandler.removeCallbacks(mQueryRunnable);

        //send back data
        finishWithResult(false);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the picker path is kept. A camera picker writes to a path chosen before the camera
        // app opens, and onActivityResult needs that path to reinitialize the picker if this
        // activity was recreated.
        outState.putString("picker_path", mPickerPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // When no path was saved, the key is absent and mPickerPath keeps its current value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("picker_path")) {
                mPickerPath = savedInstanceState.getString("picker_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Cleared and inflated on every call because onCreateOptionsMenu adds nothing.
        // invalidateOptionsMenu, called after a fresh FeedItem, reruns this with the updated
        // ownership.
        menu.clear();

        // Owners get the menu variant for their own posts; everyone else gets the general one.
        if (mIsMine) {
            getMenuInflater().inflate(R.menu.menu_post_extended_mine, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_post_extended, menu);
        }

        // The remove-tag item is made visible only when the user is tagged in this post; otherwise
        // it keeps the visibility the menu resource gives it.
        if (mFeedItem != null && mFeedItem.isTagged()) {
            menu.findItem(R.id.menu_remove_tag).setVisible(true);
        }

        // Repost is offered for non-premium posts of the listed media types; type 2 qualifies only
        // when its relevance is not 1. The share button in buildBottom uses the same list plus
        // types 30 and 31, and it also excludes paid content.
        menu.findItem(R.id.menu_repost).setVisible(mFeedItem != null && (!mFeedItem.isPremium() && (mFeedItem.getMediaType() == 1 || mFeedItem.getMediaType() == 11 || mFeedItem.getMediaType() == 5 || mFeedItem.getMediaType() == 15 ||
                mFeedItem.getMediaType() == 3 || mFeedItem.getMediaType() == 13 || mFeedItem.getMediaType() == 12 || (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() != 1) || mFeedItem.getMediaType() == 4 || mFeedItem.getMediaType() == 14 || mFeedItem.getMediaType() == 17 || mFeedItem.getMediaType() == 18
                || mFeedItem.getMediaType() == 8 || mFeedItem.getMediaType() == 22 || mFeedItem.getMediaType() == 20 || mFeedItem.getMediaType() == 21)));

        // Owners cannot edit posts of types 9, 10, 8 and 19, or of type 2 with relevance 1; for
        // those the edit item is hidden.
        if (mFeedItem != null && mIsMine && (mFeedItem.getMediaType() == 9 || mFeedItem.getMediaType() == 10 ||
                mFeedItem.getMediaType() == 8 || mFeedItem.getMediaType() == 19 || (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() == 1))) {
            menu.findItem(R.id.menu_edit).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Guests get the guest dialog for every item except the home arrow, which still leads
        // back.
        if (GeneralManager.isGuest && item.getItemId() != android.R.id.home) {
            showGuestDialog();
            return true;
        }

        switch (item.getItemId()) {

            case R.id.menu_abuse:

                // Reports the post with its author and id; 1 is the kind passed for posts here,
                // while the comment popup passes 9.
                showAbuseDialog(mFeedItem.getUserId(), mFeedItem.getId(), 1, null);
                return true;

            case R.id.menu_delete:
                googleAnalyticsSendEvent("Feed", "DeletePost", null);
                // The delete request is sent and the screen closes right away with Deleted set to
                // true, so the caller can drop the post from its own list.
                mDataManager.requestFeedItemDelete(mFeedItem.getId());

                finishWithResult(true);

                return true;

            case R.id.menu_edit:
                googleAnalyticsSendEvent("Feed", "EditPost", null);

                // Posts of types 11 to 15 open PostShareActivity and all others open PostActivity,
                // both in edit mode. The result comes back under 9305, where onActivityResult
                // rebuilds the screen with the edited item.
                Intent mPostIntent = (mFeedItem != null && mFeedItem.getMediaType() == 15 || mFeedItem.getMediaType() == 11 || mFeedItem.getMediaType() == 12 || mFeedItem.getMediaType() == 13 || mFeedItem.getMediaType() == 14) ?
                        new Intent(this, PostShareActivity.class).putExtra("FeedItem", mFeedItem).putExtra("isEditMode", true) :
                        new Intent(this, PostActivity.class).putExtra("FeedItem", mFeedItem).putExtra("isEditMode", true);

                // The scale-up transition starts from the toolbar's edit item view.
                View animatedView = findViewById(R.id.menu_edit);
                ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, mPostIntent, 9305, ActivityOptionsCompat.makeScaleUpAnimation(animatedView, 0, 0, animatedView.getWidth(), animatedView.getHeight()).toBundle());
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_remove_tag:

                googleAnalyticsSendEvent("Feed", "RemoveTag", null);

                // Asks to remove the user's tag from the post text. The TagRemove handler treats
                // type 1 as the post's new description; comment tags use the same request with
                // their list index and 2.
                mDataManager.requestRemoveMyTag(mFeedItem.getId(), 0, 1);

                return true;

            case R.id.menu_repost:

                googleAnalyticsSendEvent("Feed", "Share", null);
                // Shares the inner post when this item is a repost, so sharing a share points at
                // the post it carries.
                ShareFragment.newInstance((mFeedItem.getSharedFeedItem() != null) ? mFeedItem.getSharedFeedItem() : mFeedItem, mScreenOrigin).show(getSupportFragmentManager(), "share_dialog_fragment");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Receives results from both the gallery and the camera image picker. Only the first image is
     * used: its type and size are checked, its orientation straightened, and mMyComment and the
     * preview filled.
     */
    private ImagePickerCallback imageChooserListener = new ImagePickerCallback() {

        @Override
        public void onImagesChosen(List<ChosenImage> list) {
            // A null list or a null first entry counts as a failed pick: the preview is hidden and
            // the attachment button enabled again so the user can retry.
            if (list == null || list.get(0) == null) {
                showShutterMessage(null, getString(R.string.image_format_error_msg), 0, 0, null, null, null);

                mAttachmentPreviewLo.setVisibility(View.GONE);
                mAttachment.setEnabled(true);
            } else {
                final ChosenImage image = list.get(0);
                final File file = new File(image.getOriginalPath());
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());

                // Only png, jpg and jpeg extensions pass, in any letter case. Anything else, for
                // example a .gif path, gets the format error message.
                if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                    mFile = file;
                    //rename file to jpg if not jpg
                    if (!extension.equalsIgnoreCase("jpg")) {
                        // png and jpeg files are renamed to .jpg through GeneralManager, and mFile
                        // then points at the renamed file.
                        mFile = mGeneralManager.renameFileExtensionToJpg(mFile, extension);
                    }

                    // The path marks the attachment as pending, and type 1 makes it an image
                    // comment, which the send handler uploads through requestUploadMetadata rather
                    // than the video service.
                    mPickerPath = mFile.getPath();
                    mMyComment.setType(1);

                    // Logs the size in KB, for example a 2,560,000-byte file shows 2500Kb, next to
                    // the picker's width and height.
                    Log.w(TAG, "incoming File size = " + file.length() / 1024 + "Kb, W= " + image.getWidth() + " H= " + image.getHeight());
                    // An image is refused only when both sides are under 600 px: 500 x 800 passes
                    // because its height reaches 600, while 599 x 599 is refused and the pending
                    // path cleared.
                    if (image.getWidth() < 600 && image.getHeight() < 600) {
                        showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);

                        mPickerPath = null;
                        return;
                    }

                    //and rotate the image if needed
                    int rotate_degree;
                    // Maps the picker's orientation value to a clockwise rotation: 3 gives 180, 6
                    // gives 90 and 8 gives 270 degrees. Any other value, including 1, leaves the
                    // image as it is.
                    switch (image.getOrientation()) {
                        case 3:
                            rotate_degree = 180;
                            break;
                        case 6:
                            rotate_degree = 90;
                            break;
                        case 8:
                            rotate_degree = 270;
                            break;
                        default:
                            rotate_degree = 0;
                    }

                    // When a turn is needed, the file is decoded, rotated and written back in
                    // place as JPEG at quality 100, so both the uploaded file and the preview are
                    // upright.
                    if (rotate_degree > 0) {
                        try {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotate_degree);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap bitmap_original = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                            // createBitmap with the matrix gives the turned image. A 90 or 270
                            // degree turn swaps the sides, for example 1080 x 810 becomes 810 x
                            // 1080.
                            Bitmap bitmap_rotated = Bitmap.createBitmap(bitmap_original, 0, 0, bitmap_original.getWidth(), bitmap_original.getHeight(), matrix, true);
                            // Overwrites mFile itself. The stream is closed in the finally block
                            // even if compressing throws.
                            FileOutputStream out = new FileOutputStream(mFile);
                            try {
                                bitmap_rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } finally {
                                out.close();
                            }

                            // Dimensions are read back from the rotated bitmap, so mMyComment gets
                            // the upright width and height instead of the picker's.
                            image.setWidth(bitmap_rotated.getWidth());
                            image.setHeight(bitmap_rotated.getHeight());

                            // Both bitmaps are released once the file is written, since full-size
                            // decodes hold a lot of memory.
                            bitmap_original.recycle();
                            bitmap_rotated.recycle();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The upright dimensions go onto the draft comment next to its type.
                    mMyComment.setWidth(image.getWidth());
                    mMyComment.setHeight(image.getHeight());

                    // The preview is set straight from the file path. The play overlay is hidden
                    // and the edit button shown, because EditImageActivity only handles images.
                    mAttachmentPreview.setImageURI(Uri.parse(mFile.getPath()));
                    mAttachmentPreviewOverlay.setVisibility(View.GONE);
                    mAttachmentPreviewEdit.setVisibility(View.VISIBLE);

                    Log.e(TAG, "ImageChooserListener finished");
                } else {
                    showShutterMessage(null, getString(R.string.image_format_error_msg), 0, 0, null, null, null);
                }
            }
        }

        // Picker failure: logs the message, or a placeholder when it is empty, hides the preview,
        // enables the button again and tells the user.
        @Override
        public void onError(final String secondaryText) {
            Log.e(TAG, TextUtils.isEmpty(secondaryText) ? "secondaryText null" : secondaryText);
            mAttachmentPreviewLo.setVisibility(View.GONE);
            mAttachment.setEnabled(true);

            showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
        }


    };

    /**
     * Receives videos from the gallery and camera video pickers, keeping the first one as the
     * pending attachment together with its preview thumbnail.
     */
    private VideoPickerCallback videoChooserListener = new VideoPickerCallback() {

        @Override
        public void onVideosChosen(List<ChosenVideo> chosenVideos) {
            // A null list or a null first entry is ignored.
            if (chosenVideos != null && chosenVideos.get(0) != null) {
                ChosenVideo chosenVideo = chosenVideos.get(0);

                if (chosenVideo != null) {
                    mAttachment.setEnabled(true);
                    if (chosenVideo != null) {
                        // The picker's path becomes both the pending-attachment marker and the
                        // file to upload.
                        mPickerPath = chosenVideo.getOriginalPath();
                        mFile = new File(mPickerPath);

                        // Type 2 sends the upload through FileUploadService and gives the comment
                        // row a play overlay.
                        mMyComment.setType(2);
                        // The thumbnail comes from the preview images turned on in pickVideo and
                        // takeVideo; it is shown here and uploaded with the video.
                        mThumbFile = new File(chosenVideo.getPreviewThumbnail());
                        // Video previews show the play overlay and hide the edit button, because
                        // EditImageActivity only handles images.
                        mAttachmentPreviewLo.setVisibility(View.VISIBLE);
                        mAttachmentPreview.setImageURI(Uri.fromFile(mThumbFile));
                        mAttachmentPreviewOverlay.setVisibility(View.VISIBLE);
                        mAttachmentPreviewEdit.setVisibility(View.GONE);
                    } else {
                        showGeneralErrorDialog("Video load", "We could not load this Video", 0);

                        mAttachmentPreviewLo.setVisibility(View.GONE);
                        mAttachment.setEnabled(true);
                    }
                }
            }
        }

        // Hides the preview, shows the same message as image failures and enables the attachment
        // button again.
        @Override
        public void onError(String errorMessage) {
            mAttachmentPreviewLo.setVisibility(View.GONE);
            showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
            mAttachment.setEnabled(true);
        }
    };

    private MediaSourceEventListener adsListener = new MediaSourceEventListener() {

        public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.i(TAG, "onMediaPeriodCreated");
        }

        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.i(TAG, "onMediaPeriodReleased");
        }

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onLoadStarted");
        }

        @Override
        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onLoadCompleted");
        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onLoadCanceled");
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            error.printStackTrace();
            Log.e(TAG, "onLoadError " + error.toString());
        }

        public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.i(TAG, "onReadingStarted");
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onUpstreamDiscarded");
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onDownstreamFormatChanged");
        }
    };


    /**
     * The first back press closes an open suggestion list and returns false; only when no list is
     * shown does it go to onBackPressed and consume the key. Repeated key events fall through to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (isDisplayingSuggestions()) {
                mUserRecycler.setVisibility(View.GONE);
                return false;
            } else {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reads as guest OR (box empty AND no pending attachment). In that case the screen closes with
     * its result; otherwise a dialog asks first, and only its "yes, leave" action closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (GeneralManager.isGuest || (mCommentEditText == null || TextUtils.isEmpty(mCommentEditText.getText())) && mPickerPath == null) {
            finishWithResult(false);
        } else {
            showGeneralDialog(getString(R.string.dialog_comment_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
                @Override
                public void run() {
                    finishWithResult(false);
                }
            }, false);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from request 6444 posts system event 331 whatever the result code, so it fires
        // even when the user cancelled.
        if (requestCode == 6444) {
            EventBus.getDefault().post(new SystemEvent((short) 331, "Extended"));
        }
        // Edit result: the returned item replaces the current one and its comments are flattened.
        // The layout is set again and initUI and initButtons rerun, because the header and the
        // adapters belong to the old views.
        if ((requestCode == 9305) && resultCode == Activity.RESULT_OK) {
            FeedItem feedItem = (FeedItem) data.getSerializableExtra("FeedItem");
            if (feedItem != null) {
                mDataManager.convertToReadable(feedItem);
                mFeedItem = feedItem;
                mFeedItem.flattenComments();
                setContentView(R.layout.activity_extended_feed);
                initUI();
                initButtons();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 3111) {
            // Picker results: if the activity was recreated while the picker was open, the picker
            // field is null. It is then rebuilt and given the callback before submit delivers the
            // result to it.
            if (mImagePicker == null) {
                mImagePicker = new ImagePicker(this);
                mImagePicker.setImagePickerCallback(imageChooserListener);
            }
            mImagePicker.submit(data);
            Log.w(TAG, "onActivityResult : got the Image");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 4222) {
            if (mImageCameraPicker == null) {
                mImageCameraPicker = new CameraImagePicker(this);
                mImageCameraPicker.setImagePickerCallback(imageChooserListener);
                // reinitialize hands the rebuilt camera picker the output path saved in
                // onSaveInstanceState.
                mImageCameraPicker.reinitialize(mPickerPath);
            }
            mImageCameraPicker.submit(data);
            Log.w(TAG, "onActivityResult : got the Image");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 5333) {
            if (mVideoPicker == null) {
                mVideoPicker = new VideoPicker(this);
                mVideoPicker.setVideoPickerCallback(videoChooserListener);
            }
            mVideoPicker.submit(data);
            Log.w(TAG, "onActivityResult : got the Video");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 6444) {
            if (mVideoCameraPicker == null) {
                // The rebuilt camera video picker receives the saved output path through its
                // constructor.
                mVideoCameraPicker = new CameraVideoPicker(this, mPickerPath);
                mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
            }
            mVideoCameraPicker.submit(data);
            Log.w(TAG, "onActivityResult : got the Video");
        } else if (requestCode == 9307 && resultCode == Activity.RESULT_OK) {
            // Result of the post image viewer started by buildImage. The picture with this post's
            // id carries its like count and liked flag back to mFeedItem, and the header is
            // rebuilt to show them.
            Album album = (Album) data.getSerializableExtra("Album");

            if (album != null && album.getPictures() != null && album.getPictures().size() > 0) {
                for (Picture picture : album.getPictures()) {
                    if (picture.getFeedItemId().equals(mFeedItem.getId())) {
                        mFeedItem.setLicksNumber(picture.getLicksNum());
                        mFeedItem.setLiked(picture.isLiked());
                        updateHeaderView();
                        break;
                    }
                }
            }


        } else if (requestCode == 9308 && resultCode == Activity.RESULT_OK) {
            // Result of a comment image viewer. Each returned picture is matched to a comment by
            // id, its likes and liked flag are copied, and the list is refreshed once after the
            // loop.
            Album album = (Album) data.getSerializableExtra("Album");

            if (album != null && album.getPictures() != null && album.getPictures().size() > 0) {
                for (Picture picture : album.getPictures()) {
                    Comment comment = mFeedItem.getCommentByIds(picture.getFeedItemId());
                    if (comment != null) {
                        int id = mFeedItem.getComments().indexOf(comment);
                        comment.setLikesNum(picture.getLicksNum());
                        comment.setLiked(picture.isLiked());
                        mFeedItem.getComments().set(id, comment);


                    }
                }
                mCommentAdapter.notifyDataSetChanged();
            }


        } else if (resultCode == Activity.RESULT_OK && requestCode == 9310) {
            // Result of EditImageActivity: the edited file becomes the pending attachment and the
            // preview shows it.
            if (data != null && data.hasExtra("AttachmentFile")) {
                mPickerPath = data.getStringExtra("AttachmentFile");
                mFile = new File(mPickerPath);
                mAttachmentPreview.setImageURI(Uri.parse(mPickerPath));
            }
        }
        // Passed on last, so the base class sees each result after this screen has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answer to requestUploadMetadata for an image comment. The file id becomes the draft's media
     * id, then GeneralManager uploads mFile with the metadata, the post and the draft.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata uploadMetadata) {
        if (uploadMetadata != null) {
            mMyComment.setMediaId(uploadMetadata.getFile_id());
            mGeneralManager.uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, new MediaMetadata(uploadMetadata, mMyComment), mFeedItem, mMyComment, null);
        }
    }

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent systemEvent) {
        // Sticky handler keyed by event number; numbers not handled here go to the base activity.
        switch (systemEvent.getEvent()) {
            case 73:
                // Event 73 only redraws the comment rows.
                mCommentAdapter.notifyDataSetChanged();
                break;
            case 56:
                // Event 56 carries an uploaded comment as JSON in its extra data, handled exactly
                // like a Comment event.
                handleUploadedComment(new Gson().fromJson(systemEvent.getExtraData(), Comment.class));
                break;
            case 51:
                // Events 51 and 191 both end a failed upload: send is enabled again and the
                // progress bar hidden.
                handleUploadError(null);
                break;
            case 72:
                // Event 72 shows the post-removed dialog, whose OK action finishes the activity.
                showGeneralDialog(getString(R.string.post_has_been_removed), null, getString(R.string.ok), null, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, null, true);
                break;
            case 191:
                handleUploadError(null);
                break;
            case 45:
                try {
                    // Event 45 carries people suggestions as a JSON array. They are filtered
                    // against the current token and published as the "user_link" bucket, which
                    // replaces the list's adapter; malformed JSON is only printed.
                    people = new UserLink.PersonLoader(new JSONArray(systemEvent.getExtraData()));
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, suggestions), "user_link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                super.onMessageEvent(systemEvent);
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscriptionsState event) {
        Log.w(TAG, "onMessageEvent SubscriptionsState" + event + " IS_CONTENTFREE = " + GeneralManager.IS_CONTENTFREE + " IS_ADSFREE = " + GeneralManager.IS_ADSFREE);
        // The header is rebuilt only when content is free, so paid videos switch from the lock
        // icon to the unlocked badge.
        if (GeneralManager.IS_CONTENTFREE && mFeedItem != null) {
            updateHeaderView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagRemove tagRemove) {
        // Type 1 carries the post's new description; type 2 carries a comment's new text for the
        // list position sent by the comment menu, which is its row minus the header.
        if (tagRemove != null && tagRemove.getText() != null) {
            if (tagRemove.getType() == 1) {
                mFeedItem.setDescription(tagRemove.getText());
                // The new text is passed through convertToReadable again after it is stored.
                mDataManager.convertToReadable(mFeedItem);
            } else if (tagRemove.getType() == 2) {

                Comment comment = mFeedItem.getComments().get(tagRemove.getPosition());
                if (comment != null) {
                    comment.setDescription(tagRemove.getText());
                    mDataManager.convertToReadable(comment);
                    mFeedItem.getComments().set(tagRemove.getPosition(), comment);
                    mCommentAdapter.notifyDataSetChanged();
                }
            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments tags) {
        // An empty or absent hashtag list leaves the current suggestions as they are; otherwise a
        // HashtagAdapter replaces the adapter and the list is shown.
        if (tags != null && tags.getMoments() != null && tags.getMoments().size() > 0) {
            mUserRecycler.setAdapter(new HashtagAdapter(tags.getMoments()));
            displaySuggestions(true);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Comment comment) {
        // Uploaded comments arrive either as this event or wrapped in system event 56; both paths
        // end in handleUploadedComment.
        handleUploadedComment(comment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedItem feedItem) {
        // Events for other post ids are ignored.
        if (feedItem != null && feedItem.getId().equals(mFeedItem.getId())) {

            // Each matching arrival is logged as one detailed post view.
            googleAnalyticsSendPostEvent("Post_View", feedItem.getId(), "Detailed", feedItem.getMediaType(), mScreenOrigin, null);

            // The classification and pinned flag of the copy already held are carried over, so a
            // fresh copy without them still shows the trending header and the follow button.
            if (mFeedItem != null && !TextUtils.isEmpty(mFeedItem.getClassification())) {
                feedItem.setClassification(mFeedItem.getClassification());
            }

            if (mFeedItem != null && mFeedItem.isPinned()) {
                feedItem.setPinned(true);
            }


            mFeedItem = feedItem;


            // Ownership is recomputed from the fresh copy and the menu rebuilt through
            // onPrepareOptionsMenu.
            mIsMine = feedItem.getUserId().equals(mMyUid);

            invalidateOptionsMenu();

            // When xData has a gender, mGender first becomes 1 and is then overwritten by the
            // parsed value; an unparsable value keeps 1.
            if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
                mGender = 1;
                try {
                    mGender = Integer.parseInt(mFeedItem.getxData().get("gender"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // The header and the comment rows are redrawn from the fresh copy.
            updateHeaderView();
            mCommentAdapter.notifyDataSetChanged();
            // A new list is started on each arrival, so messages from an earlier copy do not pile
            // up.
            messageList = new ArrayList<>();
            // Feed the most recent comments (at most 11) to the smart reply conversation
            if (mFeedItem != null && mFeedItem.getComments() != null && mFeedItem.getComments().size() > 0) {
                // Walks from index min(size - 1, 10) down to 0: 25 comments give indices 10 to 0,
                // and 4 comments give 3 to 0. Index 0, where handleUploadedComment inserts new
                // top-level comments, is added last.
                int maxIndex = Math.min((mFeedItem.getComments().size() - 1), 10);
                for (int i = maxIndex; i >= 0; i--) {
                    Comment comment = mFeedItem.getComments().get(i);
                    if (comment != null) {
                        // Comments by this uid count as local messages and all others as remote
                        // messages keyed by author id; each time comes from parsing the comment's
                        // time string.
                        if (mMyUid.equals(comment.getUserId())) {
                            messageList.add(TextMessage.createForLocalUser(comment.getDescription(), TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime()));
                        } else {
                            messageList.add(TextMessage.createForRemoteUser(comment.getDescription(), TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime(), comment.getUserId()));
                        }
                    }
                }
            }

            // Smart reply is asked only when at least one comment was collected.
            if (messageList.size() > 0) {
                generateSmartReply();
            }
            // A target comment id wins over the comment mode. The 500 ms delay lets the list lay
            // out before scrolling. The target is two rows past the match, capped at the last
            // row, e.g. a match at 5 scrolls to 7.
            if (!TextUtils.isEmpty(mCommentId) && mFeedItem.getComments() != null) {
                for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                    if (mCommentId.equals(mFeedItem.getComments().get(i).getPublicId())) {
                        final int position = i;
                        mCommentRecycler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // getItemCount includes the header row, so the cap is the last
                                // comment row.
                                mCommentRecycler.smoothScrollToPosition(Math.min(position + 2, mCommentAdapter.getItemCount() - 1));

                            }
                        }, 500);
                        break;
                    }
                }
            } else {
                // Runs only when no target comment id was given.
                switch (mCommentMode){
                    case 2:
                        mCommentEditText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCommentEditText.requestFocus();
                                KeyboardUtils.showKeyboard(ExtendedFeedItemActivity.this, mCommentEditText);
                            }
                        }, 300);
                        break;
                    case 3:
                        KeyboardUtils.hideKeyboard(this);
                        break;
                }

            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation feedItem) {

        // The translation's id decides its target. The repost's inner post is checked first; then
        // any id other than this post's is looked up among the comments; this post's own id
        // updates the post.
        if (mFeedItem.getSharedFeedItem() != null && mFeedItem.getSharedFeedItem().getId() != null && mFeedItem.getSharedFeedItem().getId().equals(feedItem.getId())) {
            mFeedItem.getSharedFeedItem().setTranslatedDescription(feedItem.getText());
            mFeedItem.getSharedFeedItem().setTranslated(true);
            updateHeaderView();
        } else if (!mFeedItem.getId().equals(feedItem.getId())) {
            // Stops at the first comment whose public id matches; when none matches, nothing
            // changes.
            for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                Comment comment = mFeedItem.getComments().get(i);
                if (comment.getPublicId().equals(feedItem.getId())) {
                    comment.setTranslatedDescription(feedItem.getText());
                    comment.setTranslated(true);
                    mCommentAdapter.notifyDataSetChanged();
                    break;
                }
            }


        } else {
            // Marks the post translated and rebuilds the header, so buildText shows the translated
            // text and the see-original label.
            mFeedItem.setTranslatedDescription(feedItem.getText());
            mFeedItem.setTranslated(true);
            updateHeaderView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupJoinAnswer groupJoinAnswer) {
        Log.w(TAG, "onMessageEvent " + groupJoinAnswer);
        // The post's own group and the reposted post's group are checked separately, so an answer
        // for a group that both carry updates both.
        if (mFeedItem != null && mFeedItem.getGroupInfo() != null && mFeedItem.getGroupInfo().getGroupId() != null && mFeedItem.getGroupInfo().getGroupId().equals(groupJoinAnswer.getGroupId())) {
            // Status 1 moves the join state to 2. Statuses 0 and 2 reset it to 0 and show the
            // general or the group-full failure message.
            switch (groupJoinAnswer.getStatus()) {
                case 1:
                    mFeedItem.getGroupInfo().setJoinState(2);
                    break;
                case 0:
                    mFeedItem.getGroupInfo().setJoinState(0);
                    showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group), 0, 0, null, null, null);
                    break;
                case 2:
                    mFeedItem.getGroupInfo().setJoinState(0);
                    showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group_full), 0, 0, null, null, null);
                    break;
            }

        }
        if (mFeedItem != null && mFeedItem.getSharedFeedItem() != null && mFeedItem.getSharedFeedItem().getGroupInfo() != null && mFeedItem.getSharedFeedItem().getGroupInfo().getGroupId() != null && mFeedItem.getSharedFeedItem().getGroupInfo().getGroupId().equals(groupJoinAnswer.getGroupId())) {
            switch (groupJoinAnswer.getStatus()) {
                case 1:
                    mFeedItem.getSharedFeedItem().getGroupInfo().setJoinState(2);
                    break;
                case 0:
                    mFeedItem.getSharedFeedItem().getGroupInfo().setJoinState(0);
                    showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group), 0, 0, null, null, null);
                    break;
                case 2:
                    mFeedItem.getSharedFeedItem().getGroupInfo().setJoinState(0);
                    showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group_full), 0, 0, null, null, null);
                    break;
            }

        }
    }


    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        result.getSuggestions();
        // The bucket is not examined; any result replaces the people adapter with these
        // suggestions.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserRecycler.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // Only the people bucket is returned to Spyglass, whatever the token's prefix.
        List<String> buckets = Arrays.asList("user_link");
        // An @ token queries profile tags for this post and a # token the hashtag search; in both
        // cases the token is stored without its prefix.
        if (queryToken.getTokenString().startsWith("@")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs after the delay and reads mCurrentQueryToken only then, so text typed
                    // in between is reflected in the request.
                    mDataManager.requestProfileTagSuggestions(mFeedItem.getId(), mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };


        } else if (queryToken.getTokenString().startsWith("#")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };

        }

        // Debounce: drop any pending query before scheduling the new one
        mQueryHandler.removeCallbacks(mQueryRunnable);
        // The delay comes from the "autosuggestions_delay" preference, 300 ms by default.
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
        // The list is shown right away; it keeps its previous rows until the answering event swaps
        // the adapter.
        displaySuggestions(true);
        return buckets;


    }

    @Override
    public void displaySuggestions(boolean display) {
        // Called by Spyglass and by this screen's adapters. It toggles VISIBLE and GONE rather
        // than INVISIBLE, so a hidden list takes no space.
        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        } else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // Visibility is the only record of whether suggestions are showing; onKeyDown uses it to
        // decide what back does.
        return mUserRecycler.getVisibility() == View.VISIBLE;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
        // A missing item or one with an empty id ends the activity, since there is no id to
        // request.
        if (mFeedItem == null || (mFeedItem != null && TextUtils.isEmpty(mFeedItem.getId()))) {
            finish();
            return;
        }

        // Asks the data manager for the post by id; onMessageEvent(FeedItem) accepts copies with
        // this id.
        mDataManager.requestFeedItem(mFeedItem.getId());
        mScreenOrigin = intent.getIntExtra("ScreenOrigin", 0);
        // Defaults to 3, the MODE_NONE value, which hides the keyboard once the post arrives.
        mCommentMode = intent.getIntExtra("CommentMode", 3);
        mCommentId = intent.getStringExtra("CommentId");

        mIsMine = mMyUid.equals(mFeedItem.getUserId());

    }

    /**
     * Runs in onCreate and again after an edit result has set the layout anew. Each run looks up
     * every view, builds the header and sets fresh adapters.
     */
    private void initUI() {
        // A new handler on each run; onDestroy removes mQueryRunnable from the current one.
        mQueryHandler = new Handler();

        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mCommentRecycler = findViewById(R.id.extendedfeeditem_comment_recycler);
        mSmartReplyRecycler = findViewById(R.id.extendedfeeditem_smart_reply_rv);
        mCommentEditText = findViewById(R.id.extendedfeeditem_comment);
        mCommentSend = findViewById(R.id.extendedfeeditem_comment_send);
        mAttachment = findViewById(R.id.extendedfeeditem_comment_attachment);
        mReplyCancel = findViewById(R.id.extendedfeeditem_comment_reply_cancel);
        mAttachmentPreviewCancel = findViewById(R.id.extendedfeeditem_comment_attachment_preview_cancel);
        mAttachmentPreviewEdit = findViewById(R.id.extendedfeeditem_comment_attachment_preview_edit);
        mReplyLo = findViewById(R.id.extendedfeeditem_comment_reply_lo);
        mAttachmentPreviewLo = findViewById(R.id.extendedfeeditem_comment_attachment_preview_lo);
        mReply = findViewById(R.id.extendedfeeditem_comment_reply_text);
        mAttachmentPreview = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb);
        mAttachmentPreviewOverlay = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb_overlay);
        mAttachmentProgressBar = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb_progressbar);
        mUserRecycler = findViewById(R.id.extendedfeeditem_comment_userlist);

        smartReply = SmartReply.getClient();

        // Set up twice here; the reversed layout manager and the empty adapter set further down
        // are the ones that stay.
        mUserRecycler.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<UserLink>());
        mUserRecycler.setAdapter(mUserAdapter);
        // Starts with a loader built from resources until suggestion JSON replaces it.
        people = new UserLink.PersonLoader(getResources());

        FentenexTokenizerConfig.Builder tokenizerConfigBuilder = new FentenexTokenizerConfig.Builder();
        // Token thresholds come from preferences: 2 for people and 4 for hashtags by default.
        tokenizerConfigBuilder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        tokenizerConfigBuilder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mCommentEditText.setTokenizer(new FentenexTokenizer(tokenizerConfigBuilder.build()));
        // Routes the box's tokens to onQueryReceived and its show and hide calls to
        // displaySuggestions.
        mCommentEditText.setQueryTokenReceiver(this);
        mCommentEditText.setSuggestionsVisibilityManager(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reversed, so the first suggestion sits at the bottom edge of the list.
        linearLayoutManager.setReverseLayout(true);
        mUserRecycler.setLayoutManager(linearLayoutManager);
        mUserAdapter = new PersonMentionAdapter(new ArrayList<UserLink>());
        mUserRecycler.setAdapter(mUserAdapter);

        // Only overwritten when xData has a gender; otherwise the value from an earlier run, or 0,
        // stays.
        if (mFeedItem != null && mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
            mGender = 1;

            try {
                mGender = Integer.parseInt(mFeedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // createHeaderView has to come first, because updateHeaderView and its builders write into
        // the views it finds.
        createHeaderView();
        updateHeaderView();

        // Comments run vertically with a divider decoration; the adapter counts one header row
        // plus the comments.
        mCommentLayoutManager = new LinearLayoutManagerFixed(this, LinearLayoutManager.VERTICAL, false);
        mCommentRecycler.setLayoutManager(mCommentLayoutManager);
        mCommentRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 3));
        mCommentAdapter = new CommentAdapter();
        mCommentRecycler.setAdapter(mCommentAdapter);

        // Horizontal row of smart reply chips; its data is mSmartReplyMessagesList.
        mSmartReplyRecycler.setLayoutManager(new LinearLayoutManagerFixed(this, LinearLayoutManager.HORIZONTAL, true));
        mSmartReplyRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.HORIZONTAL, 8));
        mSmartReplyAdapter = new SmartReplyAdapter();
        mSmartReplyRecycler.setAdapter(mSmartReplyAdapter);

        // The toolbar becomes the action bar with an up arrow and no title; onOptionsItemSelected
        // maps the arrow to onBackPressed.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {
        mCommentSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raw text of the box, read at tap time.
                mCommentConvertedText = mCommentEditText.getText().toString();

                // Sending needs non-blank text or a pending attachment: "   " alone does nothing,
                // while an image with empty text is sent.
                if (!TextUtils.isEmpty(mCommentConvertedText.trim()) || mPickerPath != null) {
                    if (mFeedItem != null && mFeedItem.getComments() != null) {
                        // Mention conversion runs when mentions are tracked or a reply target is
                        // set; otherwise the text is sent as typed.
                        if (mLinks != null && mLinks.size() > 0 || mUserLink != null) {
                            String convertedString = mCommentConvertedText;
                            StringBuilder stringBuilder = new StringBuilder(convertedString);

                            // Sorted by start so the backward loop goes from the last mention in
                            // the text to the first.
                            UserLink.sortByStart(mLinks);
                            // The loop runs from the link nearest the end of the text back to the
                            // first, so replacing a later tag with its pattern leaves the
                            // indices of earlier links unchanged. Links whose "@nickname" no
                            // longer appears in the text are skipped, so deleted mentions are not
                            // converted.
                            for (int index = mLinks.size() - 1; index >= 0; index--) {
                                // Matches by the "@nickname" string anywhere in the text, not by
                                // the stored offsets, so a mention whose text was edited away is
                                // left out.
                                if (mCommentConvertedText.contains("@" + mLinks.get(index).getNickname())) {
                                    changeTagToPattern(mLinks.get(index), stringBuilder);
                                }
                            }

                            // The reply target is prefixed as a mention: for nickname "ann" the
                            // text gains "@ann " at the front and the link spans 0 to 4, covering
                            // "@ann". It is converted after the other links, whose offsets would
                            // otherwise be off by the prefix length.
                            if (mUserLink != null) {
                                mUserLink.setStartIndex(0);
                                mUserLink.setEndIndex(mUserLink.getNickname().length() + 1);
                                stringBuilder.insert(0, "@" + mUserLink.getNickname() + " ");

                                changeTagToPattern(mUserLink, stringBuilder);
                            }

                            // The converted text is kept for the draft, and the mentions and the
                            // reply target are cleared for the next comment.
                            mCommentConvertedText = stringBuilder.toString();
                            mLinks.clear();
                            mUserLink = null;
                        }

                        // Set both before and after convertToReadable, so whatever else that call
                        // changes, the description sent is the converted text.
                        mMyComment.setDescription(mCommentConvertedText);
                        // The send time is taken now, in UTC, rather than when the draft was
                        // created.
                        mMyComment.setTime(TimeFormats.FORMATTERUTC.format(new Date()));
                        mDataManager.convertToReadable(mMyComment);
                        // Verified and influencer flags come from stored profile values, so the
                        // new row shows the right badge.
                        mMyComment.setVerified(mPreferenceManager.getBoolean("verified", false));
                        mMyComment.setIsInfluencer(mPreferenceManager.getBoolean("influencer", false));
                        mMyComment.setDescription(mCommentConvertedText);
                    }

                    // Text-only path: type 0, the request goes out at once, and the box, keyboard
                    // and reply bar are cleared. The draft itself is replaced when the uploaded
                    // comment comes back to handleUploadedComment.
                    if (mPickerPath == null) {
                        mMyComment.setType(0);
                        mDataManager.requestComment(mFeedItem, mMyComment, null);
                        mCommentEditText.setText("");
                        KeyboardUtils.hideKeyboard(ExtendedFeedItemActivity.this);
                        mReplyLo.setVisibility(View.GONE);
                        mGeneralManager.playSound(11, 1);

                    } else {
                        // Send stays disabled until handleUploadedComment or handleUploadError
                        // enables it again, so one attachment is not sent twice.
                        mAttachmentProgressBar.setVisibility(View.VISIBLE);
                        mCommentSend.setEnabled(false);

                        // Video attachments are uploaded in the background service
                        if (mMyComment.getType() == 2) {
                            // The service receives the post, the draft, both files and the size
                            // limit from the "max_file_size" preference, 32 by default; the
                            // shutter message carries the same intent.
                            Intent uploadIntent = new Intent(ExtendedFeedItemActivity.this, FileUploadService.class);
                            uploadIntent.putExtra("UploadType", 2);
                            uploadIntent.putExtra("FeedItem", mFeedItem);
                            uploadIntent.putExtra("Comment", mMyComment);
                            uploadIntent.putExtra("File", mFile);
                            uploadIntent.putExtra("ThumbFile", mThumbFile);
                            uploadIntent.putExtra("MaxFileSize", mPreferenceManager.getInt("max_file_size", 32));
                            FileUploadService.enqueueWork(ExtendedFeedItemActivity.this, uploadIntent);
                            showShutterMessage(getString(R.string.uploading), getString(R.string.file_upload), R.drawable.ic_uploading_s, 13, null, null, uploadIntent);

                        } else {
                            // Images first ask for upload metadata; the answer arrives in
                            // onMessageEvent(UploadMetadata), which starts the transfer.
                            mDataManager.requestUploadMetadata((short) 4);
                        }
                    }
                }
            }
        });

        mAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkCameraPermission returns false, no menu is shown.
                if (checkCameraPermission()) {
                    PopupMenu popup = new PopupMenu(ExtendedFeedItemActivity.this, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Any menu choice shows the preview area and disables the button
                            // before the picker opens. The picker callbacks or the cancel button
                            // enable it again.
                            mAttachmentPreviewLo.setVisibility(View.VISIBLE);
                            mAttachment.setEnabled(false);

                            switch (item.getItemId()) {
                                case R.id.popup_gallery_photo:
                                    pickImage();
                                    return true;
                                case R.id.popup_gallery_video:
                                    pickVideo();
                                    return true;
                                case R.id.popup_camera_photo:
                                    takeImage();
                                    return true;
                                case R.id.popup_camera_video:
                                    takeVideo();
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });

                    popup.inflate(R.menu.popupmenu_comment_attachment);
                    popup.show();
                }
            }
        });

        mAttachmentPreviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pending attachment: path, thumbnail and preview go, and send and
                // attach are enabled, so the next send is text-only.
                mAttachmentPreviewLo.setVisibility(View.GONE);
                mPickerPath = null;
                mThumbFile = null;
                mCommentSend.setEnabled(true);
                mAttachmentPreview.setImageDrawable(null);
                mAttachmentPreviewOverlay.setVisibility(View.GONE);
                mAttachmentPreviewEdit.setVisibility(View.GONE);
                mAttachmentProgressBar.setVisibility(View.GONE);
                mAttachment.setEnabled(true);
            }
        });

        mAttachmentPreviewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the image editor on the pending file; its result under 9310 replaces the
                // path and the preview.
                Intent intent = new Intent(ExtendedFeedItemActivity.this, EditImageActivity.class);
                intent.putExtra("filePath", mPickerPath);
                startActivityForResult(intent, 9310);
            }
        });

        mReplyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves reply mode: the draft loses its parent and co-comment flag, and the hint
                // returns to the plain comment text.
                mReplyLo.setVisibility(View.GONE);
                mCommentEditText.setHint(R.string.add_comment);
                mMyComment.setIsCoComment(false);
                mMyComment.setParentComment(null);
            }
        });

        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the edit, compared with the length after it in afterTextChanged.
                mPreviousCommentLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the stored offsets of mentions after the edited range in step with the text.
                UserLink.shiftAfterEdit(mLinks, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When one edit removed more than one character, such as deleting a whole "@ann"
                // at once, each link whose start equals the cursor is dropped. The loop runs
                // backwards so removals do not shift the indices still to be visited.
                if (mLinks != null && mLinks.size() > 0) {
                    if (mPreviousCommentLength - s.length() > 1) {
                        for (int index = mLinks.size() - 1; index >= 0; index--) {
                            if (mLinks.get(index).getStartIndex() == mCommentEditText.getSelectionStart()) {
                                mLinks.remove(index);
                            }
                        }
                    }
                }

                // Web links, hashtags and the app's own scheme are linkified on each change, so
                // they look like links while the user types.
                Linkify.addLinks(s, Linkify.WEB_URLS);

                LinkifyHash.addLinks(s, GeneralManager.mTagMatcher, null);
                LinkifyHash.addLinks(s, AppRegex.SCHEME_PATTEN, "csa://");
            }
        });

        // Registered last, so for guests each of these views opens the guest prompt instead of
        // acting.
        if (GeneralManager.isGuest) {
            mCommentSend.setOnClickListener(onGuestClickListener);
            mAttachment.setOnClickListener(onGuestClickListener);
            mAttachmentPreviewCancel.setOnClickListener(onGuestClickListener);
            mAttachmentPreviewEdit.setOnClickListener(onGuestClickListener);
            mReplyCancel.setOnClickListener(onGuestClickListener);
            mCommentEditText.setOnClickListener(onGuestClickListener);
        }
    }

    /**
     * Puts the current post and the deleted flag into the result, which is set on the parent when
     * this activity is embedded in one. finish() runs in the finally block, so the screen closes
     * even if building the result throws.
     */
    private void finishWithResult(boolean isDeleted) {
        try {
            KeyboardUtils.hideKeyboard(this);
            Bundle conData = new Bundle();
            conData.putSerializable("FeedItem", mFeedItem);
            conData.putBoolean("Deleted", isDeleted);
            Intent intent = new Intent();
            intent.putExtras(conData);

            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "couldn't return answer on finishWithResult " + e.getMessage());
        } finally {
            finish();
        }
    }
    private void handleUploadedComment(Comment comment) {
        Log.e(TAG, "uploadComment end");

        // Author fields come from stored profile values, so the new row shows the current user's
        // name, picture, country and badges.
        comment.setUserId(mMyUid);
        comment.setUserName(mPreferenceManager.getString("user_nickname", ""));
        comment.setPictureId(mPreferenceManager.getString("picture_id", ""));
        comment.setCountryCode(mPreferenceManager.getString("country_code", ""));
        comment.setVerified(mPreferenceManager.getBoolean("verified", false));
        comment.setIsInfluencer(mPreferenceManager.getBoolean("influencer", false));

        mDataManager.convertToReadable(comment);

        // A reply is appended to its parent's replies and the flat list rebuilt by
        // flattenComments; if no comment in the list has the parent id, the reply is not added. A
        // top-level comment goes to index 0.
        if (comment.getParentComment() != null && comment.getParentId() != null) {
            for (Comment c : mFeedItem.getComments()) {
                if (comment.getParentId().equals(c.getPublicId())) {
                    c.getCoComments().add(comment);
                    mFeedItem.flattenComments();
                    break;
                }
            }
        } else {
            mFeedItem.getComments().add(0, comment);
        }
        // Adds the new comment as a local message, so the next smart reply suggestions take it
        // into account.
        messageList.add(TextMessage.createForLocalUser(comment.getDescription(), TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime()));
        if (messageList.size() > 0) generateSmartReply();
        // The count goes up by one, and buildBottom redraws only the bottom bar, not the whole
        // header.
        mFeedItem.setCommentNumber(mFeedItem.getCommentNumber() + 1);

        buildBottom();

        mCommentEditText.setText("");
        KeyboardUtils.hideKeyboard(this);
        mGeneralManager.playSound(11, 1);
        googleAnalyticsSendPostEvent("Post_Comment",
                mFeedItem.getId(), "Detailed",
                mFeedItem.getMediaType(), mScreenOrigin, null);
        // Attachment state, preview, reply bar and hint are reset so the box is ready for another
        // comment.
        mPickerPath = null;
        mThumbFile = null;
        mCommentSend.setEnabled(true);
        mAttachmentPreview.setImageDrawable(null);
        mAttachmentPreviewOverlay.setVisibility(View.GONE);
        mAttachmentPreviewLo.setVisibility(View.GONE);
        mAttachmentProgressBar.setVisibility(View.GONE);
        mAttachment.setEnabled(true);
        mReplyLo.setVisibility(View.GONE);
        mCommentEditText.setHint(R.string.add_comment);
        mCommentAdapter.notifyDataSetChanged();

        // When the first visible row is past 20 it jumps, otherwise it scrolls smoothly. Top-level
        // comments go to row 0; replies go to the row after the last fully visible one, capped at
        // the last row, so last visible 7 out of 30 rows gives 8.
        if (mCommentLayoutManager.findFirstVisibleItemPosition() > 20) {
            mCommentLayoutManager.scrollToPosition(mMyComment != null && mMyComment.getParentComment() != null ? Math.min(mCommentAdapter.getItemCount() - 1, mCommentLayoutManager.findLastCompletelyVisibleItemPosition() + 1) : 0);
        } else {
            mCommentLayoutManager.smoothScrollToPosition(mCommentRecycler, new RecyclerView.State(), mMyComment != null && mMyComment.getParentComment() != null ? Math.min(mCommentAdapter.getItemCount() - 1, mCommentLayoutManager.findLastCompletelyVisibleItemPosition() + 1) : 0);
        }

        // A fresh draft replaces the sent one, again sharing mLinks.
        mMyComment = new Comment("", mPreferenceManager.getString("user_nickname", ""), mMyUid, mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("country_code", ""), TimeFormats.FORMATTERUTC.format(new Date()), null, 0, false, mLinks);
    }
    private void createHeaderView() {
        // Inflated without a parent; CommentAdapter shows this single view as row 0 through
        // HeaderViewHolder.
        header = getLayoutInflater().inflate(R.layout.item_extendedfeed_base, null);
        headerLo = header.findViewById(R.id.feed_header);
        topLo = header.findViewById(R.id.feed_top);
        textLo = header.findViewById(R.id.feed_text);
        centerLo = header.findViewById(R.id.feed_center);
        bottomLo = header.findViewById(R.id.feed_bottom);
        sharedTitleText = header.findViewById(R.id.feed_shared_text);
        headerTitle = headerLo.findViewById(R.id.feeditem_header_title);
        likeLo = header.findViewById(R.id.extendedfeeditem_bottom_actions_lo);
        likeOverflow = header.findViewById(R.id.extendedfeeditem_lick_extend);
        likeGrid = header.findViewById(R.id.extendedfeeditem_lick_grid);
        likeEmpty = header.findViewById(R.id.extendedfeeditem_lick_empty);
    }
    private void createSharedLo() {
        // Inflated into centerLo, so the repost frame goes away with centerLo's children on the
        // next rebuild, and the shared fields then point at the new frame.
        View shared = getLayoutInflater().inflate(R.layout.item_feed_share_base, centerLo);
        sharedHeaderLo = shared.findViewById(R.id.feed_repost_header);
        sharedTopLo = shared.findViewById(R.id.feed_repost_top);
        sharedTextLo = shared.findViewById(R.id.feed_repost_text);
        sharedCenterLo = shared.findViewById(R.id.feed_repost_center);
    }

    private void updateHeaderView() {
        // Called from initUI, from events and from the translation toggles; it rebuilds the whole
        // card for the current mFeedItem.
        if (mFeedItem == null) return;

        short type = mFeedItem.getMediaType();

        // Old content is removed first, so repeated rebuilds do not stack cards.
        if (centerLo != null) {
            centerLo.removeAllViews();
        }
        if (sharedCenterLo != null) {
            sharedCenterLo.removeAllViews();
        }

        // Each media type picks its builders. A type with no case gets no content, but the pinned
        // header and the likes strip below still update.
        switch (type) {
            case 1:
                buildTop();
                buildBottom();
                buildText();
                break;
            case 2:
                buildTop();
                buildBottom();
                buildText();

                // The image is inflated only when both author id and media name exist, since both
                // are part of its URL.
                if (!TextUtils.isEmpty(mFeedItem.getUserId())
                        && !TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
                    View im = View.inflate(this, R.layout.item_feed_image, centerLo);
                    ImageView image = im.findViewById(R.id.feeditem_image);
                    buildImage(image, mFeedItem);
                }
                break;
            case 3:
            case 4:
                buildTop();
                buildBottom();
                buildText();
                buildUrl();
                break;
            case 5:
            case 24:
                buildTop();
                buildBottom();
                buildText();
                buildVideo();
                break;
            case 8:
                // These types hide the author row and the text block and show a full card instead.
                topLo.setVisibility(View.GONE);
                textLo.setVisibility(View.GONE);
                buildBottom();
                buildWelcome();
                break;
            case 9:
            case 10:
                buildTop();
                buildBottom();
                textLo.setVisibility(View.GONE);

                // Profile picture posts: the image goes into a layout with its own caption, which
                // depends on type and gender.
                View im = View.inflate(this, R.layout.item_feed_user_newimage, centerLo);
                TextView ttext = im.findViewById(R.id.feeditem_text);
                ImageView timage = im.findViewById(R.id.feeditem_image);
                buildImage(timage, mFeedItem);

                // Defaults to 1 and keeps 1 when the value does not parse; a value outside 1 to 3
                // leaves the caption as the layout has it.
                int gender = 1;
                if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
                    try {
                        gender = Integer.parseInt(mFeedItem.getxData().get("gender"));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
                if (type == 9) {
                    switch (gender) {
                        case 1:
                            ttext.setText(getString(R.string.changed_his_profile_picture));
                            break;
                        case 2:
                            ttext.setText(getString(R.string.changed_her_profile_picture));
                            break;
                        case 3:
                            ttext.setText(getString(R.string.changed_their_profile_picture));
                            break;
                    }
                } else if (type == 10) {
                    switch (gender) {
                        case 1:
                            ttext.setText(getString(R.string.added_new_image_to_his_profile));
                            break;
                        case 2:
                            ttext.setText(getString(R.string.added_new_image_to_her_profile));
                            break;
                        case 3:
                            ttext.setText(getString(R.string.added_new_image_to_their_profile));
                            break;
                    }
                }
                break;
            case 22:
                buildTop();
                buildBottom();
                buildText();

                // Repost cases build the outer author row and text, then the inner post's parts
                // inside the frame from createSharedLo; with no inner post, no frame is added.
                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();
                    // The inner welcome card shows its own name and time, so the frame's author
                    // row and text are hidden.
                    sharedTopLo.setVisibility(View.GONE);
                    sharedTextLo.setVisibility(View.GONE);
                    buildSharedWelcome(mFeedItem.getSharedFeedItem());
                }
                break;
            case 20:
                topLo.setVisibility(View.GONE);
                textLo.setVisibility(View.GONE);
                buildBottom();
                buildBirthday();
                break;
            case 21:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();
                    sharedTopLo.setVisibility(View.GONE);
                    sharedTextLo.setVisibility(View.GONE);
                    buildSharedBirthday(mFeedItem.getSharedFeedItem());
                }
                break;
            case 13:
            case 14:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    // isMine is true when the shared item's author is the current user. The text
                    // builder offers translation only for another author's text.
                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);
                    buildSharedUrl(mFeedItem.getSharedFeedItem());
                }
                break;
            case 15:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);

                    // Like images, the inner video needs both author id and media name for its
                    // URLs.
                    if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId())
                            && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
                        buildSharedVideo(mFeedItem.getSharedFeedItem());
                    }

                }
                break;
            case 12:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);

                    if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId())
                            && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
                        View sim = View.inflate(this, R.layout.item_feed_image, sharedCenterLo);
                        ImageView simage = sim.findViewById(R.id.feeditem_image);
                        buildImage(simage, mFeedItem.getSharedFeedItem());
                    }
                }
                break;
            case 11:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);
                }
                break;
            case 17:
                buildTop();
                buildBottom();
                buildText();
                buildGroupInvite();
                break;
            case 18:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);
                    buildSharedGroupInvite(mFeedItem.getSharedFeedItem(), isMine);
                }
                break;
            case 23:
                topLo.setVisibility(View.GONE);
                textLo.setVisibility(View.GONE);
                buildBottom();
                buildRSS(mFeedItem);
                break;
            case 19:
                buildTop();
                buildBottom();
                buildText();

                // The quiz card is built only when the post has quiz data.
                if (mFeedItem.getQuizXtraData() != null) {
                    buildQuiz();
                }

                // The quiz post's sections get the primary100 background colour.
                headerLo.setBackgroundColor(ContextCompat.getColor(this, R.color.primary100));
                topLo.setBackgroundColor(ContextCompat.getColor(this, R.color.primary100));
                textLo.setBackgroundColor(ContextCompat.getColor(this, R.color.primary100));
                centerLo.setBackgroundColor(ContextCompat.getColor(this, R.color.primary100));
                break;
            case 30:
                topLo.setVisibility(View.GONE);
                textLo.setVisibility(View.GONE);
                buildCustomRSS(mFeedItem);
                buildBottom();
                break;
            case 31:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();
                    sharedTopLo.setVisibility(View.GONE);
                    sharedTextLo.setVisibility(View.GONE);
                    buildCustomRSS(mFeedItem.getSharedFeedItem());
                }
                break;
        }

        // Media types that show a shared (reposted) feed item
        boolean shared = type == 11
                || type == 12
                || type == 15
                || type == 14
                || type == 13
                || type == 18
                || type == 21
                || type == 22
                || type == 31;

        // The repost caption shows only for the repost types listed above.
        sharedTitleText.setVisibility(shared ? View.VISIBLE : View.GONE);

        // Pinned posts show the header with the trending label; others hide it.
        headerLo.setVisibility(mFeedItem.isPinned() ? View.VISIBLE : View.GONE);
        if (mFeedItem.isPinned()) {
            headerTitle.setText(getString(R.string.trending));
        }

        mLickAdapter = new LickAdapter();
        // The owner sees no likes strip while the post has no likes; everyone else sees it, with
        // the invitation text when the count is 0.
        if (mIsMine && mFeedItem.getLicksNumber() <= 0) {
            likeLo.setVisibility(View.GONE);
        } else {
            likeLo.setVisibility(View.VISIBLE);
            likeGrid.setAdapter(mLickAdapter);

            likeEmpty.setVisibility(mFeedItem.getLicksNumber() <= 0 && !mIsMine ? View.VISIBLE : View.GONE);
            switch (mGender) {
                case 1:
                    likeEmpty.setText(R.string.be_the_first_one_male);
                    break;
                case 2:
                    likeEmpty.setText(R.string.be_the_first_one_female);
                    break;
                case 3:
                    likeEmpty.setText(R.string.be_the_first_one_non_binary);
                    break;
            }

            // The overflow label appears above six likes and shows the rest: 10 likes give "+4"
            // next to six avatars.
            likeOverflow.setVisibility(mFeedItem.getLicksNumber() > 6 ? View.VISIBLE : View.GONE);
            likeOverflow.setText("+" + getNumberString(mFeedItem.getLicksNumber() - 6));
            // Opens the likers list with state 4, the full count and the post id.
            likeOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                    i.putExtra("State", 4);
                    i.putExtra("Count", mFeedItem.getLicksNumber());
                    i.putExtra("Id", mFeedItem.getId());
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(likeOverflow, 0, 0, likeOverflow.getWidth(), likeOverflow.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                }
            });
        }
    }

    private void buildTop() {

        // Fills the post's author row: name, time, edited mark, icon or badges, follow button and
        // profile image.
        TextView name = topLo.findViewById(R.id.feeditem_name);
        ImageView userImage = topLo.findViewById(R.id.feeditem_user_image);
        ImageView flag = topLo.findViewById(R.id.feeditem_flag);
        final TextView following = topLo.findViewById(R.id.feeditem_follow);
        ImageButton menu = topLo.findViewById(R.id.feeditem_menu);
        TextView edited = topLo.findViewById(R.id.feeditem_edited);
        TextView time = topLo.findViewById(R.id.feeditem_time);
        ImageView verified = topLo.findViewById(R.id.feeditem_name_icon);
        final ImageView badge1 = topLo.findViewById(R.id.feeditem_badge1);
        final ImageView badge2 = topLo.findViewById(R.id.feeditem_badge2);
        final ImageView badge3 = topLo.findViewById(R.id.feeditem_badge3);
        final ImageView badge4 = topLo.findViewById(R.id.feeditem_badge4);

        // The row's own menu is hidden; post actions live in the toolbar.
        menu.setVisibility(View.GONE);

        // details
        name.setText(mFeedItem.getUserName());

        // An edited post shows its edit time; others show their creation time.
        if (mFeedItem.isEdited()) {
            timeString = mFeedItem.getTimeEdited();
        } else {
            timeString = mFeedItem.getTimeCreated();
        }
        if (!TextUtils.isEmpty(timeString)) {
            // The parsed time is shifted by the default zone's offset at that instant, e.g.
            // 7,200,000 ms for UTC+2, and compared with now. More than a minute apart gives a
            // relative string; otherwise the "now" text.
            long t1 = TimeFormats.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            long t = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            long offsetFromUtc = tz.getOffset(t1);
            if ((t - (t1 + offsetFromUtc)) > (60000)) {
                CharSequence ago =
                        DateUtils.getRelativeTimeSpanString(t1 + TimeZone.getDefault().getOffset(t1));
                time.setText(ago);
            } else {
                time.setText(getString(R.string.now));
            }
        }
        edited.setVisibility((mFeedItem.isEdited()) ? View.VISIBLE : View.GONE);


        // One icon at most: influencer wins over verified, and badges are laid out only when
        // neither applies.
        if (mFeedItem.isInfluencer()) {
            verified.setImageResource(R.drawable.ic_influencer_s);
        } else if (mFeedItem.isVerified()) {
            verified.setImageResource(R.drawable.ic_verified_s);
        } else {
            verified.setImageDrawable(null);
            if (mFeedItem.getBadges() != null && mFeedItem.getBadges().length > 0) {
                badge1.setVisibility(View.GONE);
                badge2.setVisibility(View.GONE);
                badge3.setVisibility(View.GONE);
                badge4.setVisibility(View.GONE);
                // Up to four badges fill the four slots in order; a fifth or later badge has no
                // slot and is skipped.
                for (int i = 0; i < mFeedItem.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            badge1.setVisibility(View.VISIBLE);
                            badge1.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
                            break;
                        case 1:
                            badge2.setVisibility(View.VISIBLE);
                            badge2.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
                            break;
                        case 2:
                            badge3.setVisibility(View.VISIBLE);
                            badge3.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
                            break;
                        case 3:
                            badge4.setVisibility(View.VISIBLE);
                            badge4.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
                            break;
                    }
                }
                badge1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        googleAnalyticsSendEvent("Feed", "Badges", null);
                        Intent i = new Intent(ExtendedFeedItemActivity.this, BadgeActivity.class);
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                    }
                });
                // Badges 2 to 4 forward their taps to badge 1, which opens the badge screen.
                badge2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        badge1.performClick();
                    }
                });
                badge3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        badge1.performClick();
                    }
                });
                badge4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        badge1.performClick();
                    }
                });
            }
        }



        // The dialog follows the same influencer-over-verified order as the icon.
        verified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if (mFeedItem.isInfluencer()) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                } else if (mFeedItem.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });

        // Follow is offered only on pinned posts by someone else. A tap disables the button, shows
        // the following label and sends the follow request; this screen offers no way back.
        if (mFeedItem.isPinned() && !mIsMine) {
            following.setVisibility(View.VISIBLE);
            following.setEnabled(!mFeedItem.isFavorite());
            following.setText(getString(following.isEnabled() ? R.string.follow : R.string.following));
            following.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Follow", "post");
                    mFeedItem.setFavorite(true);
                    following.setEnabled(!mFeedItem.isFavorite());
                    following.setText(getString(following.isEnabled() ? R.string.follow : R.string.following));
                    mDataManager.requestProfileFollow(mFeedItem.getUserId(), 0, mFeedItem.getClassification());
                    mGeneralManager.playSound(9, 1);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.started_following), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            following.setVisibility(View.GONE);
            following.setOnClickListener(null);
        }

        // Tapping the name clicks the image, whose listener addProfileImage sets below;
        // performClick uses the listener present at tap time.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userImage.performClick();
            }
        });

        addProfileImage(userImage, flag, mFeedItem, "_r80.png");

        // Set after the other listeners, so guests get the prompt on each of these views.
        if (GeneralManager.isGuest) {
            badge1.setOnClickListener(onGuestClickListener);
            badge2.setOnClickListener(onGuestClickListener);
            badge3.setOnClickListener(onGuestClickListener);
            badge4.setOnClickListener(onGuestClickListener);
            verified.setOnClickListener(onGuestClickListener);
            following.setOnClickListener(onGuestClickListener);
            name.setOnClickListener(onGuestClickListener);
        }
    }

    /**
     * This Method is for the top toolbar of the post that was shared.
     */
    private void buildSharedTop(final FeedItem feedItemOfSharedMessage, boolean isItemMine) {

        // Same layout as buildTop, filled from the inner post inside the repost frame.
        TextView name = sharedTopLo.findViewById(R.id.feeditem_name);
        final ImageView userImage = sharedTopLo.findViewById(R.id.feeditem_user_image);
        ImageView flag = sharedTopLo.findViewById(R.id.feeditem_flag);
        final TextView following = sharedTopLo.findViewById(R.id.feeditem_follow);
        ImageButton menu = sharedTopLo.findViewById(R.id.feeditem_menu);
        TextView edited = sharedTopLo.findViewById(R.id.feeditem_edited);
        TextView time = sharedTopLo.findViewById(R.id.feeditem_time);
        ImageView verified = sharedTopLo.findViewById(R.id.feeditem_name_icon);
        final ImageView badge1 = sharedTopLo.findViewById(R.id.feeditem_badge1);
        final ImageView badge2 = sharedTopLo.findViewById(R.id.feeditem_badge2);
        final ImageView badge3 = sharedTopLo.findViewById(R.id.feeditem_badge3);
        final ImageView badge4 = sharedTopLo.findViewById(R.id.feeditem_badge4);

        menu.setVisibility(View.GONE);

        // details
        name.setText(feedItemOfSharedMessage.getUserName());

        // Edit time for an edited inner post, creation time otherwise; the same one-minute rule as
        // buildTop follows.
        if (feedItemOfSharedMessage.isEdited()) {
            timeString = feedItemOfSharedMessage.getTimeEdited();
        } else {
            timeString = feedItemOfSharedMessage.getTimeCreated();
        }
        if (!TextUtils.isEmpty(timeString)) {
            long t1 = TimeFormats.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            long t = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            long offsetFromUtc = tz.getOffset(t1);
            if ((t - (t1 + offsetFromUtc)) > (60000)) {
                CharSequence ago =
                        DateUtils.getRelativeTimeSpanString(t1 + TimeZone.getDefault().getOffset(t1));
                time.setText(ago);
            } else {
                time.setText(getString(R.string.now));
            }
        }
        edited.setVisibility((feedItemOfSharedMessage.isEdited()) ? View.VISIBLE : View.GONE);


        // Unlike buildTop, the icon view is hidden when neither flag is set, rather than just
        // cleared.
        if (feedItemOfSharedMessage.isInfluencer()) {
            verified.setVisibility(View.VISIBLE);
            verified.setImageResource(R.drawable.ic_influencer_s);
        } else if (feedItemOfSharedMessage.isVerified()) {
            verified.setVisibility(View.VISIBLE);
            verified.setImageResource(R.drawable.ic_verified_s);
        } else {
            verified.setVisibility(View.GONE);
            // Any non-null badge array is laid out, and an empty one leaves all four slots hidden.
            // The badge listeners are set whether or not a badge is shown.
            if (feedItemOfSharedMessage.getBadges() != null) {
                badge1.setVisibility(View.GONE);
                badge2.setVisibility(View.GONE);
                badge3.setVisibility(View.GONE);
                badge4.setVisibility(View.GONE);
                for (int i = 0; i < feedItemOfSharedMessage.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            badge1.setVisibility(View.VISIBLE);
                            badge1.setImageResource(getFeedBadgeRes(feedItemOfSharedMessage.getBadges()[i]));
                            break;
                        case 1:
                            badge2.setVisibility(View.VISIBLE);
                            badge2.setImageResource(getFeedBadgeRes(feedItemOfSharedMessage.getBadges()[i]));
                            break;
                        case 2:
                            badge3.setVisibility(View.VISIBLE);
                            badge3.setImageResource(getFeedBadgeRes(feedItemOfSharedMessage.getBadges()[i]));
                            break;
                        case 3:
                            badge4.setVisibility(View.VISIBLE);
                            badge4.setImageResource(getFeedBadgeRes(feedItemOfSharedMessage.getBadges()[i]));
                            break;
                    }
                }
            }
            badge1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleAnalyticsSendEvent("Feed", "Badges", null);
                    Intent i = new Intent(ExtendedFeedItemActivity.this, BadgeActivity.class);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                }
            });
            badge2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    badge1.performClick();
                }
            });
            badge3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    badge1.performClick();
                }
            });
            badge4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    badge1.performClick();
                }
            });

        }


        verified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if (feedItemOfSharedMessage.isInfluencer()) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                } else if (feedItemOfSharedMessage.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });


        // Follow depends on the inner post being pinned and on isItemMine, which the caller
        // computes from the inner post's author.
        if (feedItemOfSharedMessage.isPinned() && !isItemMine) {
            following.setVisibility(View.VISIBLE);
            following.setEnabled(!feedItemOfSharedMessage.isFavorite());
            following.setText(getString(following.isEnabled() ? R.string.follow : R.string.following));
            following.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Follow", "post");
                    feedItemOfSharedMessage.setFavorite(true);
                    following.setEnabled(!feedItemOfSharedMessage.isFavorite());
                    following.setText(getString(following.isEnabled() ? R.string.follow : R.string.following));
                    mDataManager.requestProfileFollow(feedItemOfSharedMessage.getUserId(), 0, feedItemOfSharedMessage.getClassification());
                    mGeneralManager.playSound(9, 1);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.started_following), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            following.setVisibility(View.GONE);
            following.setOnClickListener(null);
        }

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userImage.performClick();
            }
        });

        // addProfileImage makes the image open the inner author's profile.
        addProfileImage(userImage, flag, feedItemOfSharedMessage, "_r80.png");

        if (GeneralManager.isGuest) {
            badge1.setOnClickListener(onGuestClickListener);
            badge2.setOnClickListener(onGuestClickListener);
            badge3.setOnClickListener(onGuestClickListener);
            badge4.setOnClickListener(onGuestClickListener);
            verified.setOnClickListener(onGuestClickListener);
            following.setOnClickListener(onGuestClickListener);
            name.setOnClickListener(onGuestClickListener);
        }
    }

    private void buildBottom() {
        // Redraws the like, comment and share counters and their actions from mFeedItem;
        // handleUploadedComment calls it on its own to update the comment count.
        final LottieAnimationView like = bottomLo.findViewById(R.id.feeditem_like);
        final ImageButton commentButton = bottomLo.findViewById(R.id.feeditem_commentbottom_icon);
        final ImageButton repostButton = bottomLo.findViewById(R.id.feeditem_repostbottom_icon);
        final TextView likeNum = bottomLo.findViewById(R.id.feeditem_like_text);
        final TextView commentText = bottomLo.findViewById(R.id.feeditem_comment_text);
        final TextView shareNum = bottomLo.findViewById(R.id.feeditem_repost_text);

        View dv = bottomLo.findViewById(R.id.feeditem_repost_divider);
        // The divider before the share area is shown on every build.
        dv.setVisibility(View.VISIBLE);

        // Each counter shows only when above zero, formatted by getNumberString.
        if (mFeedItem.getLicksNumber() > 0) {
            likeNum.setText(getNumberString(mFeedItem.getLicksNumber()));
            likeNum.setVisibility(View.VISIBLE);
        } else {
            likeNum.setVisibility(View.GONE);
        }

        if (mFeedItem.getCommentNumber() > 0) {
            commentText.setText(getNumberString(mFeedItem.getCommentNumber()));
            commentText.setVisibility(View.VISIBLE);
        } else {
            commentText.setVisibility(View.GONE);
        }

        if (mFeedItem.getSharesNumber() > 0) {
            shareNum.setText(getNumberString(mFeedItem.getSharesNumber()));
            shareNum.setVisibility(View.VISIBLE);
        } else {
            shareNum.setVisibility(View.GONE);
        }

        // Own posts get a disabled like with the disabled icon.
        if (mIsMine) {
            like.setEnabled(false);
            like.setClickable(false);
            like.setImageResource(R.drawable.ic_like_m_disabled);
        } else {
            like.setImageResource(mFeedItem.isLicked() ? R.drawable.ic_like_m_clicked : R.drawable.ic_like_m);
            // When the like animation ends, the icon is set to its clicked state.
            like.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    like.setImageResource(R.drawable.ic_like_m_clicked);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A post already liked ignores the tap.
                    if (mFeedItem.isLicked()) {
                        return;
                    }
                    // Past that check the post is not liked, so the count goes up by one, the like
                    // request is sent and the animation plays.
                    mFeedItem.setLicksNumber(mFeedItem.getLicksNumber() + (mFeedItem.isLicked() ? -1 : 1));
                    googleAnalyticsSendPostEvent("Post_Like", mFeedItem.getId(), "Feed", mFeedItem.getMediaType(), mScreenOrigin, null);
                    if (mFeedItem.isLicked()) {
                        mDataManager.requestUnLike(mFeedItem);
                        like.setImageResource(R.drawable.ic_like_m);
                    } else {
                        mDataManager.requestLike(mFeedItem);
                        mGeneralManager.playSound(10, 1);
                        like.setAnimation("anim_like.json");
                        like.playAnimation();
                    }
                    likeNum.setText(FentenexBaseActivity.getNumberString(mFeedItem.getLicksNumber()));

                    // The likes list is created when absent, so the current user can be added as a
                    // liker.
                    if (mFeedItem.getLikes() == null) {
                        mFeedItem.setLikes(new ArrayList<>());
                    }

                    if (mFeedItem.isLicked()) {
                        mFeedItem.getLikes().remove(
                                new ProfileItem(mPreferenceManager.getString("user_nickname", ""),
                                        mPreferenceManager.getString("uid", ""),
                                        mPreferenceManager.getString("picture_id", ""),
                                        mPreferenceManager.getString("country_code", ""),
                                        null));
                    } else {
                        // The current user, built from stored profile values, is added to the
                        // likes so the grid shows their avatar.
                        mFeedItem.getLikes().add(
                                new ProfileItem(mPreferenceManager.getString("user_nickname", ""),
                                        mPreferenceManager.getString("uid", ""),
                                        mPreferenceManager.getString("picture_id", ""),
                                        mPreferenceManager.getString("country_code", ""),
                                        null));
                    }
                    // The likes strip is redrawn as in updateHeaderView, then the liked flag is
                    // flipped last, so the early check blocks a second tap.
                    mLickAdapter = new LickAdapter();
                    if (mIsMine && mFeedItem.getLicksNumber() <= 0) {
                        likeLo.setVisibility(View.GONE);
                    } else {
                        likeLo.setVisibility(View.VISIBLE);
                        likeGrid.setAdapter(mLickAdapter);
                        likeEmpty.setVisibility(mFeedItem.getLicksNumber() <= 0 && !mIsMine ? View.VISIBLE : View.GONE);
                        switch (mGender) {
                            case 1:
                                likeEmpty.setText(R.string.be_the_first_one_male);
                                break;
                            case 2:
                                likeEmpty.setText(R.string.be_the_first_one_female);
                                break;
                            case 3:
                                likeEmpty.setText(R.string.be_the_first_one_non_binary);
                                break;
                        }
                        likeOverflow.setVisibility(mFeedItem.getLicksNumber() > 6 ? View.VISIBLE : View.GONE);
                        likeOverflow.setText("+" + getNumberString(mFeedItem.getLicksNumber() - 6));
                        likeOverflow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent likersIntent = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                                likersIntent.putExtra("State", 4);
                                likersIntent.putExtra("Count", mFeedItem.getLicksNumber());
                                likersIntent.putExtra("Id", mFeedItem.getId());
                                ActivityOptionsCompat options = ActivityOptionsCompat.
                                        makeScaleUpAnimation(likeOverflow, 0, 0,
                                                likeOverflow.getWidth(), likeOverflow.getHeight());
                                ActivityCompat.startActivity(ExtendedFeedItemActivity.this, likersIntent, options.toBundle());
                                googleAnalyticsSendEvent("Feed", "LikePopup", null);
                            }
                        });
                        mFeedItem.setLiked(!mFeedItem.isLicked());
                    }
                }
            });
        }

        // Share is enabled for posts that are neither paid nor premium and whose type is in the
        // list, with type 2 only when relevance is not 1; the icon follows the enabled state.
        repostButton.setEnabled(!mFeedItem.isPaidContent() && !mFeedItem.isPremium() &&
                (mFeedItem.getMediaType() == 1 || mFeedItem.getMediaType() == 11 || mFeedItem.getMediaType() == 5
                        || mFeedItem.getMediaType() == 15 ||
                        mFeedItem.getMediaType() == 3 || mFeedItem.getMediaType() == 13 ||
                        mFeedItem.getMediaType() == 12 || (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() != 1) ||
                        mFeedItem.getMediaType() == 4 || mFeedItem.getMediaType() == 14 ||
                        mFeedItem.getMediaType() == 17 || mFeedItem.getMediaType() == 18 ||
                        mFeedItem.getMediaType() == 8 || mFeedItem.getMediaType() == 22 ||
                        mFeedItem.getMediaType() == 20 || mFeedItem.getMediaType() == 21 ||
                        mFeedItem.getMediaType() == 30 || mFeedItem.getMediaType() == 31
                ));
        repostButton.setImageResource(repostButton.isEnabled() ? R.drawable.ic_share_m : R.drawable.ic_share_m_disabled);

        likeNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The likers list opens only when there is at least one like.
                if (mFeedItem.getLicksNumber() > 0) {
                    Intent i = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                    i.putExtra("State", 4);
                    i.putExtra("Count", mFeedItem.getLicksNumber());
                    i.putExtra("Id", mFeedItem.getId());
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(likeNum, 0, 0,
                                    likeNum.getWidth(), likeNum.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                    googleAnalyticsSendEvent("Feed", "LikePopup", null);
                }
            }
        });
        commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the inner post of a repost, like the toolbar repost item does.
                FeedItem feedItem = mFeedItem.getSharedFeedItem() != null ? mFeedItem.getSharedFeedItem() : mFeedItem;
                ShareFragment.newInstance(feedItem, mScreenOrigin)
                        .show(getSupportFragmentManager(), "share_dialog_fragment");
                googleAnalyticsSendEvent("Feed", "Share", null);
            }
        });
        shareNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                // State 6 is passed for the sharers list, where likers use 4.
                i.putExtra("State", 6);
                i.putExtra("Count", mFeedItem.getSharesNumber());
                i.putExtra("Id", mFeedItem.getId());
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(shareNum, 0, 0,
                                shareNum.getWidth(), shareNum.getHeight());
                ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                googleAnalyticsSendEvent("Feed", "SharePopup", null);
            }
        });

        if (GeneralManager.isGuest) {
            like.setOnClickListener(onGuestClickListener);
            likeOverflow.setOnClickListener(onGuestClickListener);
            likeNum.setOnClickListener(onGuestClickListener);
            commentText.setOnClickListener(onGuestClickListener);
            commentButton.setOnClickListener(onGuestClickListener);
            repostButton.setOnClickListener(onGuestClickListener);
            shareNum.setOnClickListener(onGuestClickListener);
        }
    }

    private void buildText() {
        // Fills the post's text block; an empty description hides it. Mentions, links and hashtags
        // become clickable, and a long press copies the shown text.
        TextView text = textLo.findViewById(R.id.feeditem_text);
        TextView translateText = textLo.findViewById(R.id.feeditem_translate_text);

        if (TextUtils.isEmpty(mFeedItem.getDescription())) {
            textLo.setVisibility(View.GONE);
            return;
        } else {
            textLo.setVisibility(View.VISIBLE);
            // Shows the translated text while the translated flag is set; the selected state
            // mirrors the flag for styling.
            text.setText(mFeedItem.isTranslated() ? mFeedItem.getTranslatedDescription()
                    : mFeedItem.getDescription());
            text.setSelected(mFeedItem.isTranslated());
            // The translate link is hidden on the user's own post.
            translateText.setVisibility(mIsMine || TextUtils.isEmpty(mFeedItem.getDescription()) ? View.GONE : View.VISIBLE);
            translateText.setText(getString(mFeedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
            translateText.setSelected(mFeedItem.isTranslated());
            // Turning translation off rebuilds at once. Turning it on uses a cached translation or
            // requests one, and the Translation event then sets the flag and rebuilds.
            translateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Translate", "extended post");
                    if (TextUtils.isEmpty(mFeedItem.getDescription())) {
                        return;
                    }
                    if (mFeedItem.isTranslated()) {
                        mFeedItem.setTranslated(false);
                        updateHeaderView();
                    } else {
                        if (TextUtils.isEmpty(mFeedItem.getTranslatedDescription())) {
                            mDataManager.requestFeedTranslation(mFeedItem.getDescription(), mFeedItem.getId());
                        } else {
                            mFeedItem.setTranslated(true);
                            updateHeaderView();
                        }
                    }
                }
            });

            if (mFeedItem.getUserLinks() != null && mFeedItem.getUserLinks().size() > 0) {
                // Spans are searched in the text as displayed, so on a translated text a nickname
                // that changed gets no link.
                String stg = text.getText().toString();
                final SpannableString ss = new SpannableString(stg);
                // make each mentioned user's nickname in the description clickable
                int start = 0, nextStart = 0;
                // Each nickname is searched from where the previous mention ended, so repeated
                // names map to successive occurrences. With "hi @ann and @ann" and two links for
                // "@ann", the spans cover 3..7 and then 12..16. A nickname not found from
                // nextStart gets no span; the end is clamped to the string length.
                for (final UserLink link : mFeedItem.getUserLinks()) {
                    String nickname = link.getNickname();
                    if (stg.indexOf(nickname, nextStart) >= 0) {
                        start = stg.indexOf(nickname, nextStart);
                    } else {
                        continue;
                    }
                    if (start + nickname.length() <= stg.length()) {
                        nextStart = start + nickname.length();
                    } else {
                        nextStart = stg.length();
                    }
                    ss.setSpan(new ClickableSpan() {
                        public void onClick(View tv) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            Intent i = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                            i.putExtra("Profile", new ProfileItem(link.getUserId(),
                                    link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0,
                                    null, link.getCountryCode(), false, false, false, false, false,
                                    null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(i);
                        }
                    }, start, nextStart, 0);
                }
                text.setText(ss);
                text.setMovementMethod(new LinkMovementMethod()); // without LinkMovementMethod, link can not click
            }
            // Linkify runs after the mention spans are set and adds URL, hashtag and app-scheme
            // links to the same text.
            Linkify.addLinks(text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(text, AppRegex.SCHEME_PATTEN, "csa://");
            // The hashtag listener is set through LinkifyHash itself, not per view, so the one set
            // last among this screen's builders is in effect; each of them opens HashtagActivity.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                public void onHashClicked(String hashTag) {
                    googleAnalyticsSendEvent("Feed", "hashtag", null);
                    Intent i = new Intent(ExtendedFeedItemActivity.this, HashtagActivity.class);
                    i.putExtra("HashTag", hashTag);
                    startActivity(i);
                }
            });
            // A long press copies the shown text, translated or not, and confirms with a toast.
            text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", text.getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        // Guests get the prompt instead of a translation.
        if (GeneralManager.isGuest) {
            translateText.setOnClickListener(onGuestClickListener);
        }
    }

    private void buildSharedText(final FeedItem sharedFeedItem, boolean translationEnabled) {
        // Text block of the inner post; translationEnabled is false when the inner post is the
        // user's own.
        final TextView sharedText = sharedTextLo.findViewById(R.id.feeditem_text);
        final TextView translateView = sharedTextLo.findViewById(R.id.feeditem_translate_text);

        if (TextUtils.isEmpty(sharedFeedItem.getDescription())) {
            sharedTextLo.setVisibility(View.GONE);
        } else {
            sharedTextLo.setVisibility(View.VISIBLE);

            sharedText.setText(sharedFeedItem.isTranslated() ? sharedFeedItem.getTranslatedDescription() : sharedFeedItem.getDescription());
            sharedText.setSelected(sharedFeedItem.isTranslated());
            // The link shows only when translation is allowed and there is text.
            translateView.setVisibility(translationEnabled && !TextUtils.isEmpty(sharedFeedItem.getDescription()) ? View.VISIBLE : View.GONE);
            translateView.setText(getString(sharedFeedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
            translateView.setSelected(sharedFeedItem.isTranslated());

            translateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Translate", "extended post");

                    if (TextUtils.isEmpty(sharedFeedItem.getDescription())) {
                        return;
                    }

                    // Turning translation off clears the flag and rebuilds the header. Turning it
                    // on uses the cached translation, or asks for one when none exists yet.
                    if (sharedFeedItem.isTranslated()) {
                        sharedFeedItem.setTranslated(false);
                        updateHeaderView();
                    } else {
                        if (TextUtils.isEmpty(sharedFeedItem.getTranslatedDescription())) {
                            mDataManager.requestFeedTranslation(sharedFeedItem.getDescription(), sharedFeedItem.getId());

                        } else {
                            sharedFeedItem.setTranslated(true);
                            updateHeaderView();
                        }
                    }
                }
            });

            if (sharedFeedItem.getUserLinks() != null && sharedFeedItem.getUserLinks().size() > 0) {
                String htmlString = sharedText.getText().toString();
                SpannableString spannableString = new SpannableString(htmlString);

                // endIndex starts at 0 and becomes each found mention's end, so repeated nicknames
                // map to successive occurrences, as in buildText.
                int startIndex = 0;
                int endIndex = 0;

                // Each mention is searched after the end of the previous one
                for (final UserLink link : sharedFeedItem.getUserLinks()) {
                    String searchFor = link.getNickname();

                    // If the nickname is not found after the previous mention, no span is set.
                    startIndex = htmlString.indexOf(searchFor, endIndex);
                    if (startIndex < 0) continue;
                    endIndex = (startIndex + searchFor.length()) <= htmlString.length() ? (startIndex + searchFor.length()) : htmlString.length();

                    spannableString.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(intent);
                        }
                    }, startIndex, endIndex, 0);
                }

                sharedText.setText(spannableString);
                sharedText.setMovementMethod(new LinkMovementMethod());
            }

            // URL, hashtag and app-scheme links are added after the mention spans.
            Linkify.addLinks(sharedText, Linkify.WEB_URLS);
            LinkifyHash.addLinks(sharedText, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(sharedText, AppRegex.SCHEME_PATTEN, "csa://");

            // Replaces the LinkifyHash listener set by buildText; both open HashtagActivity.
            LinkifyHash.setListener(new ILinkifyHashListener() {

                @Override
                public void onHashClicked(String hash) {
                    googleAnalyticsSendEvent("Feed", "hashtag", null);
                    startActivity(new Intent(ExtendedFeedItemActivity.this, HashtagActivity.class).putExtra("HashTag", hash));
                }
            });

            // Copies the inner post's shown text.
            sharedText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Copied Text", sharedText.getText());
                    clipboardManager.setPrimaryClip(clipData);

                    Toast.makeText(ExtendedFeedItemActivity.this, "Text Copied", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            if (GeneralManager.isGuest) {
                translateView.setOnClickListener(onGuestClickListener);
            }
        }
    }

    private void buildImage(final ImageView imageView, final FeedItem feedItem) {
        // Full screen width, with the height scaled by the media's aspect ratio: on a 1080 px
        // screen an 800 x 600 image gets 1080 x 810. A width of 0 is divided as 1 so the division
        // cannot fail.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels, (Resources.getSystem().getDisplayMetrics().widthPixels * feedItem.getMediaHeight()) / (feedItem.getMediaWidth() == 0 ? 1 : feedItem.getMediaWidth()));
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.bg_placeholder_loading);

        // The URL joins the "s3_user_url" preference, author id, relevance part, media name and
        // the ending for the media type.
        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_missing_img)
                .placeholder(R.drawable.bg_placeholder_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + getURLEnding(feedItem.getMediaType(), true))
                .into(imageView);

        // Opens the picture viewer with a one-picture album for this item; the result under 9307
        // copies like changes back.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "ImageClicked", null);
                Intent intent = new Intent(ExtendedFeedItemActivity.this, PicturesDisplayActivity.class);
                List<Picture> gallery = new ArrayList<>();
                gallery.add(new Picture("0", feedItem.getMediaUrl(), feedItem.getId(), feedItem.getDescription(), 1, feedItem.getCommentNumber(), feedItem.getLicksNumber(), true, feedItem.isLicked(), feedItem.getTimeCreated(), feedItem.getClassification()));
                intent.putExtra("Album", new Album("Post", feedItem.getTimeCreated(), 1, gallery));
                intent.putExtra("UID", feedItem.getUserId());
                intent.putExtra("Rel", "post");
                if (mGeneralManager.isIntentValid(intent)) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, intent, 9307, options.toBundle());
                }
            }
        });
    }

    /*
     * Builds the video area of the feed item: picks the preview and full media URLs and the
     * layout size, starts the muted preview player or shows the preview image, and sets up
     * the click handling.
     */
    private void buildVideo() {



        // Inflated into centerLo, which updateHeaderView has just cleared.
        View view = View.inflate(this, R.layout.item_feed_video_extended, centerLo);
        final ImageView imageView = view.findViewById(R.id.feeditem_image);
        final TextView liveText=view.findViewById(R.id.feeditem_liveText);
        final ImageView playPauseButton=view.findViewById(R.id.feeditem_image_overlay);
        final ImageView unLocked = view.findViewById(R.id.feeditem_unlocked);
        final PlayerView playerView = view.findViewById(R.id.feeditem_video);
        final TextView videoPosition=view.findViewById(R.id.feeditem_video_position);
        final TextView watchMore=view.findViewById(R.id.feeditem_watchmore);
        final DateFormat videoPositionFormatter=new SimpleDateFormat("mm:ss");
        final Handler handler = new Handler();

        // The live label starts hidden and is shown only for stream URLs below; watch more
        // reappears if a preview already ended before this rebuild.
        liveText.setVisibility(GONE);
        watchMore.setVisibility(isVideoCompleted ? VISIBLE : GONE);

        Uri uri;
        Uri finalMovieUrl=null;

        FrameLayout.LayoutParams params;
        // Type 24: the stream state picks the source. State 3 plays a bundled clip when isLive is
        // set, otherwise the stream's .m3u8 with the live label; state 5 plays the ended clip;
        // state 4 plays the .m3u8 with the live label; any other state plays the bundled clip.
        if(mFeedItem.getMediaType()== 24){
            switch(mFeedItem.getStreamState()){
                case 3:{
                    if(mFeedItem.isLive()){
                        uri=Uri.parse("asset:///feed_live.mp4");
                        finalMovieUrl=uri;
                    }else{
                        uri= Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+".m3u8");
                        liveText.setVisibility(VISIBLE);
                    }
                    break;
                }
                case 5:{
                    uri=Uri.parse("asset:///feed_live_ended.mp4");
                    finalMovieUrl=uri;
                    break;
                }
                case 4:{
                    uri= Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+".m3u8");
                    liveText.setVisibility(VISIBLE);
                    finalMovieUrl=uri;
                    break;
                }
                default:{
                    uri=Uri.parse("asset:///feed_live.mp4");
                    finalMovieUrl=uri;
                }
            }
            // Stream cards are 0.75 of the screen width tall, e.g. 810 px on a 1080 px screen.
            params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)((double)Resources.getSystem().getDisplayMetrics().widthPixels*0.75));

        }else{
            // Other types: the preview URL ends in _preview.mp4, or _preview.m3u8 for stream
            // states 3 and 4; the full URL used on tap is the same without _preview.
            uri= Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+(mFeedItem.getStreamState()!=3 && mFeedItem.getStreamState()!=4 ? "_preview.mp4" : "_preview.m3u8"));
            finalMovieUrl= Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+(mFeedItem.getStreamState()!=3 && mFeedItem.getStreamState()!=4 ? ".mp4" : ".m3u8"));
            int ratio=calcRatio(mFeedItem.getMediaWidth(), mFeedItem.getMediaHeight());



            // The ratio picks the frame: 1 gives width by 1.3 width (1080 x 1404), cropped; 3
            // gives 0.75 width (810 px tall), fitted; other values give a square, cropped.
            switch (ratio) {
                case 1:{
                    params=new FrameLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels, (int)((double)Resources.getSystem().getDisplayMetrics().widthPixels*1.3));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                }
                case 3:{
                    params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)((double)Resources.getSystem().getDisplayMetrics().widthPixels*0.75));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                }
                default:{
                    params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().widthPixels);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }


            }

        }
        // Paid content shows a lock unless content is free; when it is free, the unlocked badge
        // shows instead.
        playPauseButton.setImageResource(mFeedItem.isPaidContent() && !GeneralManager.IS_CONTENTFREE ? R.drawable.ic_lock_on_video : R.drawable.ic_play_on_video);
        unLocked.setVisibility(mFeedItem.isPaidContent() && GeneralManager.IS_CONTENTFREE ? VISIBLE : View.GONE);

        // With playback allowed, the preview plays inline; otherwise a still image with the play
        // or lock overlay takes its place.
        if(canPlayVideo){
            playerView.setVisibility(VISIBLE);;
            imageView.setVisibility(GONE);
            // During inline play, the overlay shows only for locked paid content.
            playPauseButton.setVisibility(mFeedItem.isPaidContent() && !GeneralManager.IS_CONTENTFREE ? VISIBLE : GONE);
            playerView.setLayoutParams(params);
            imageView.setLayoutParams(params);
            BaseMediaSource videoSource;
            // States 3 and 4 play as HLS and other states as progressive files; both use the
            // preview URI and the app name as user agent.
            if(mFeedItem != null && (mFeedItem.getStreamState() == 3 || mFeedItem.getStreamState() == 4)) {
                String userAgent = getString(R.string.app_name);
                DefaultDataSourceFactory dataSourceFactory =
                        new DefaultDataSourceFactory(this, userAgent);
                videoSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            } else
            {
                String userAgent = getString(R.string.app_name);
                DefaultDataSourceFactory dataSourceFactory =
                        new DefaultDataSourceFactory(this, userAgent);
                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            }

            SimpleExoPlayer mPlayer=getExoPlayerForMediaSource(this,videoSource);

            // The inline preview plays muted, once, starting as soon as it is ready.
            mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            mPlayer.setVolume(0f);
            mPlayer.setPlayWhenReady(true);
            playerView.requestFocus();
            playerView.setPlayer(mPlayer);
            playerView.setControllerHideDuringAds(true);

            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.i(TAG, "onPlayerStateChanged playbackState="+playbackState);
                    switch(playbackState) {
                        case Player.STATE_BUFFERING:
                            break;
                        case Player.STATE_ENDED:
                            // For type 24 in states 5, 2 or 1 the preview is sought back to the
                            // start; other videos end, set isVideoCompleted and show watch more
                            // and the overlay.
                            if(mFeedItem.getMediaType()== 24 &&(mFeedItem.getStreamState() == 5 || mFeedItem.getStreamState() == 2 || mFeedItem.getStreamState() == 1)){
                                // restart the preview from the beginning
                                mPlayer.seekTo(0);

                            }else {
                                isVideoCompleted=true;
                                watchMore.setVisibility(VISIBLE);
                                playPauseButton.setVisibility(VISIBLE);
                            }
                            break;
                        case Player.STATE_IDLE:
                            break;
                        case Player.STATE_READY:
                            // When ready, the duration comes from the post data, is shown, and the
                            // position tracker is posted to the handler.
                            videoDuration=mFeedItem.getVideoDuration();
                            videoPosition.setText(videoPositionFormatter.format(videoDuration));
                            handler.post(currentPositionTracker);
                            break;
                        default:
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });

            // The duration is shown from the post data when known; with 0 the position label is
            // hidden.
            if(mFeedItem.getVideoDuration()>0){
                videoDuration=mFeedItem.getVideoDuration();
                videoPosition.setVisibility(VISIBLE);
                videoPosition.setText(videoPositionFormatter.format(videoDuration));
            }else{
                videoPosition.setVisibility(GONE);
            }

            // updates the remaining time every second and reports progress every 10 seconds
            currentPositionTracker = new Runnable() {
                @Override
                public void run() {
                        if (playerView != null && playerView.getPlayer() != null) {
                        // Negative positions count as 0.
                        long currentPosition = Math.max(0,playerView.getPlayer().getCurrentPosition());

                            // Trace: at 10,500 ms the mark becomes 10,000, is within a second,
                            // fires the event and moves to 20,000; at 20,300 it fires again and
                            // moves to 30,000. After a seek to 47,000 the mark becomes 40,000
                            // without an event, and the next one fires at 50,100.
                            if(currentPosition> (10* DateUtils.SECOND_IN_MILLIS)+mTimeJump) {
                                mTimeJump=(int)(currentPosition/(10* DateUtils.SECOND_IN_MILLIS))*10*(int) DateUtils.SECOND_IN_MILLIS;
                            }
                            mProgress = (int) currentPosition;
                            if(Math.abs(currentPosition - mTimeJump)<DateUtils.SECOND_IN_MILLIS){
                                googleAnalyticsSendVideoEvent("Video_Progress_Time","Post",mFeedItem.getId(),mFeedItem.getMediaUrl(),mFeedItem.isLive()?"Live":"Recorded", "Auto_Play",videoDuration,mTimeJump);
                                mTimeJump+=(10* DateUtils.SECOND_IN_MILLIS);
                            }

                            // Shows the remaining time as minutes and seconds, e.g. 95,000 ms left
                            // shows 01:35.
                            videoPosition.setText(videoPositionFormatter.format(videoDuration-currentPosition));

                            // Reschedules itself every second while the view still has a player.
                            handler.postDelayed(currentPositionTracker, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                };

        }else{
            // Still path: the preview image is loaded with the same size rules and the overlay
            // invites a tap.
            playerView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            playPauseButton.setVisibility(VISIBLE);
            imageView.setLayoutParams(params);
            imageView.setImageResource(R.drawable.bg_placeholder_loading);
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+ FentenexBaseActivity.getURLEnding(mFeedItem.getMediaType(),true))
                    .into(imageView);
        }

        // Copied into a final local so the click listener can use it.
        final Uri finalMovieUrl1 = finalMovieUrl;
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                googleAnalyticsSendEvent("Feed","VideoClicked",null);
                // Chat posts and type 24 in state 4 open VideoChatActivity with the full URL.
                if (mFeedItem.isChat() || (mFeedItem.getMediaType()==24 && mFeedItem.getStreamState()==4)) {

                    Intent i = new Intent(ExtendedFeedItemActivity.this, VideoChatActivity.class);
                    i.putExtra("VideoUrl",finalMovieUrl1.toString());
                    i.putExtra("FeedItem",mFeedItem);
                    i.putExtra("MediaId", mFeedItem.getMediaUrl());
                    i.putExtra("FeedItemId", mFeedItem.getId());
                    startActivity(i);

                } else {
                    //you cannot watch stream if you are in guest mode
                    if(mFeedItem.getMediaType()== 24 && !GeneralManager.isGuest){
                        // Other type 24 posts open StreamActivity in role 2 for signed-in users;
                        // guests fall through to the video player below.
                        Intent i = new Intent(ExtendedFeedItemActivity.this, StreamActivity.class);
                        StreamItem streamItem = new StreamItem(mFeedItem);
                        i.putExtra("StreamItem", streamItem);
                        i.putExtra("FeedItem", mFeedItem);
                        i.putExtra("role", 2);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());

                    }else {
                        // The view count goes up locally before VideoAdsActivity opens with the
                        // full URL, the stream state and "Post" as origin.
                        mFeedItem.setViewsNumber(mFeedItem.getViewsNumber() + 1);
                        Intent i = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                        i.putExtra("FeedItem", mFeedItem);
                        i.putExtra("VideoUrl",finalMovieUrl1.toString());
                        i.putExtra("MediaId", mFeedItem.getMediaUrl());
                        i.putExtra("FeedItemId", mFeedItem.getId());
                        i.putExtra("FeedItem", mFeedItem);
                        i.putExtra("Type",1);
                        i.putExtra("SteamState",mFeedItem.getStreamState());
                        i.putExtra("Origin", "Post");

                        startActivity(i);
                    }
                }
            }
        });


        //guest user
        if(GeneralManager.isGuest && mFeedItem.isPaidContent()){
            // Guests on paid content get the prompt instead of any player.
            centerLo.setOnClickListener(onGuestClickListener);
        }

    }

    private void buildSharedVideo(final FeedItem sharedFeedItem) {
        // Video card of the inner post inside the repost frame; it follows buildVideo but uses the
        // inner post's preview URL and a full URL that ends in .mp4.
        View videoView = View.inflate(this, R.layout.item_feed_video_extended, sharedCenterLo);
        final ImageView image = videoView.findViewById(R.id.feeditem_image);
        final ImageView imageOverlay = videoView.findViewById(R.id.feeditem_image_overlay);
        ImageView unlockedVideo = videoView.findViewById(R.id.feeditem_unlocked);
        final PlayerView playerView = videoView.findViewById(R.id.feeditem_video);
        final TextView videoPosition = videoView.findViewById(R.id.feeditem_video_position);
        final TextView watchMore = videoView.findViewById(R.id.feeditem_watchmore);
        watchMore.setVisibility((isVideoCompleted) ? View.VISIBLE : View.GONE);

        final DateFormat dateFormat = new SimpleDateFormat("mm:ss");
        final Handler handler = new Handler();

        final Uri movieurl = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId()
                + getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + ".mp4");

        // Streams in state 3 or 4 have an HLS preview
        final Uri movieurlPreview = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId()
                + getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl()
                + (sharedFeedItem.getStreamState() != 3 && sharedFeedItem.getStreamState() != 4 ? "_preview.mp4" : "_preview.m3u8"));

        FrameLayout.LayoutParams layoutParams = null;
        // Same frame sizes as buildVideo: 3 gives 0.75 width, fitted; 1 gives width by 1.3 width,
        // cropped; other values a square, cropped.
        switch (calcRatio(sharedFeedItem.getMediaWidth(), sharedFeedItem.getMediaHeight())) {
            case 3:
                int widthMatchParent = Resources.getSystem().getDisplayMetrics().widthPixels;
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (0.75 * widthMatchParent));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case 1:
                int heightPort = Resources.getSystem().getDisplayMetrics().widthPixels;
                int widthPort = Resources.getSystem().getDisplayMetrics().widthPixels;
                layoutParams = new FrameLayout.LayoutParams(widthPort, (int) (1.3 * heightPort));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            default:
                int widthDefault = Resources.getSystem().getDisplayMetrics().widthPixels;
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, widthDefault);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        unlockedVideo.setVisibility(sharedFeedItem.isPaidContent() && GeneralManager.IS_CONTENTFREE
                ? View.VISIBLE : View.GONE);

        // Inline preview: the image and overlay are hidden and the player is built straight from
        // the preview URI.
        if (canPlayVideo) {
            playerView.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            imageOverlay.setVisibility(View.GONE);
            playerView.setLayoutParams(layoutParams);
            //Exoplayer
            final SimpleExoPlayer mPlayer;

            mPlayer = getExoPlayerForUri(this, movieurlPreview);
            mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            mPlayer.setVolume(0f);
            mPlayer.setPlayWhenReady(true);
            playerView.requestFocus();
            playerView.setPlayer(mPlayer);
            playerView.setControllerHideDuringAds(true);

            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.i(TAG, "onPlayerStateChanged playbackState=" + playbackState);
                    switch (playbackState) {
                        case Player.STATE_ENDED:
                            // End handling checks the outer post's type and stream state, not the
                            // inner post's.
                            if (mFeedItem.getMediaType() == 24) {
                                if (mFeedItem.getStreamState() == 5 ||
                                        mFeedItem.getStreamState() == 2 ||
                                        mFeedItem.getStreamState() == 1) {
                                    mPlayer.seekTo(0);
                                } else {
                                    isVideoCompleted = true;
                                    watchMore.setVisibility(View.VISIBLE);
                                    imageOverlay.setVisibility(View.VISIBLE);
                                }
                            } else {
                                isVideoCompleted = true;
                                watchMore.setVisibility(View.VISIBLE);
                                imageOverlay.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Player.STATE_IDLE:
                            break;
                        case Player.STATE_BUFFERING:
                            break;
                        case Player.STATE_READY:
                            // Here the duration comes from the player itself once it is ready.
                            videoDuration = (int) playerView.getPlayer().getDuration();
                            videoPosition.setText(dateFormat.format(videoDuration));

                            handler.post(currentPositionTracker);
                            break;
                    }
                }
            });

            // Until the player is ready, the outer post's duration is shown when known.
            if (mFeedItem.getVideoDuration() > 0) {
                videoDuration = mFeedItem.getVideoDuration();
                videoPosition.setVisibility(View.VISIBLE);
                videoPosition.setText(dateFormat.format(videoDuration));
            } else {
                videoPosition.setVisibility(View.GONE);
            }

            // Video Progress Time Analytics Event
            currentPositionTracker = new Runnable() {
                @Override
                public void run() {
                    if (playerView != null && playerView.getPlayer() != null) {
                        // Replaces the tracker field that buildVideo also uses; the arithmetic is
                        // the same, with the constants written as 10000 and 1000 ms.
                        long position = playerView.getPlayer().getCurrentPosition();

                        long progress = Math.max(0, position);

                        if (progress > (mTimeJump + 10000))
                            mTimeJump = (int) (progress / 10000) * 10000;

                        mProgress = (int) progress;

                        if (Math.abs(progress - mTimeJump) < 1000) {
                            googleAnalyticsSendVideoEvent("Video_Progress_Time", "Post", mFeedItem.getId(), mFeedItem.getMediaUrl(), mFeedItem.isLive() ? "Live" : "Recorded",
                                    "Auto_Play", videoDuration, mTimeJump);

                            mTimeJump = mTimeJump + 10000;
                        }

                        // Remaining time is the duration minus the clamped position.
                        long remain = videoDuration - progress;
                        videoPosition.setText(dateFormat.format(remain));

                        handler.postDelayed(currentPositionTracker, 1000);
                    }
                }
            };
        } else {
            // Still path with the play or lock overlay, sized by the same frame rules.
            playerView.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            imageOverlay.setVisibility(View.VISIBLE);
            imageOverlay.setImageResource((sharedFeedItem.isPaidContent() && !GeneralManager.IS_CONTENTFREE) ?
                    R.drawable.ic_lock_on_video : R.drawable.ic_play_on_video);
            image.setLayoutParams(layoutParams);

            image.setImageResource(R.drawable.bg_placeholder_loading);
            GlideApp.with(this).asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId() + getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + getURLEnding(sharedFeedItem.getMediaType(), true)).into(image);
        }

        // The tap lands anywhere on the outer centerLo. It raises the inner post's view count and
        // opens the player with the outer post and its id, but the inner media id, URL and live
        // flag.
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google Analytics Event
                googleAnalyticsSendEvent("Feed", "VideoClicked", null);

                // Increase View Counter
                sharedFeedItem.setViewsNumber(sharedFeedItem.getViewsNumber() + 1);

                // Start Video Ad Activity
                Intent intent = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                intent.putExtra("FeedItem", mFeedItem);
                intent.putExtra("VideoUrl", movieurl.toString());
                intent.putExtra("MediaId", sharedFeedItem.getMediaUrl());
                intent.putExtra("FeedItemId", mFeedItem.getId());
                intent.putExtra("IsLive", sharedFeedItem.isLive());
                intent.putExtra("Type", 1);
                intent.putExtra("Origin", "Post");
                startActivity(intent);
            }
        });

        if (GeneralManager.isGuest && sharedFeedItem.isPaidContent()) {
            centerLo.setOnClickListener(onGuestClickListener);
        }
    }

    private void buildUrl() {
        // Link card inflated into centerLo: preview image, link or video icon, title and base URL;
        // a tap opens the link.
        View view = View.inflate(this, R.layout.item_feed_url, centerLo);

        // Center view
        final ImageView image = view.findViewById(R.id.feeditem_image);
        final ImageView overlay = view.findViewById(R.id.feeditem_image_overlay);
        ImageView icon = view.findViewById(R.id.feeditem_image_url_icon);
        TextView text = view.findViewById(R.id.feeditem_text);
        TextView textUrl = view.findViewById(R.id.feeditem_text_url);

        // Url image
        if (TextUtils.isEmpty(mFeedItem.getUserId()) || TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
            image.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            final String urlMedia = mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getUserId()
                    + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() + getURLEnding(mFeedItem.getMediaType(), true);

            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(urlMedia)
                    .into(image);
            // Type 3 gets the play overlay and the video logo icon; other link posts get the link
            // icon.
            overlay.setVisibility(mFeedItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
        }

        // url icon
        icon.setImageResource((mFeedItem.getMediaType() == 3 ?
                R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link));

        // Text
        text.setText(mFeedItem.getMediaTitle());

        // Text Url
        textUrl.setText(mGeneralManager.getBaseUrl(mFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

        // On click
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 3 opens YoutubeVideoActivity with the URL, others a view intent; when
                // isIntentValid returns false, nothing opens.
                if (mFeedItem.getMediaType() == 3) {
                    // Google Analytics Event
                    googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);

                    Intent intent = new Intent(ExtendedFeedItemActivity.this, YoutubeVideoActivity.class);
                    intent.putExtra("Url", mFeedItem.getUrl());
                    if (mGeneralManager.isIntentValid(intent))
                        startActivity(intent);
                } else {
                    // Google Analytics Event
                    googleAnalyticsSendEvent("Feed", "LinkClicked", null);

                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(mFeedItem.getUrl()));
                    if (mGeneralManager.isIntentValid(webIntent))
                        startActivity(webIntent);
                }
            }
        });
    }

    private void buildSharedUrl(final FeedItem sharedFeedItem) {
        // Link card of the inner post. It follows the same rules, but its click listener is set on
        // the outer centerLo.
        View view = View.inflate(this, R.layout.item_feed_url, sharedCenterLo);

        // Center view
        final ImageView image = view.findViewById(R.id.feeditem_image);
        final ImageView overlay = view.findViewById(R.id.feeditem_image_overlay);
        ImageView icon = view.findViewById(R.id.feeditem_image_url_icon);
        TextView text = view.findViewById(R.id.feeditem_text);
        TextView textUrl = view.findViewById(R.id.feeditem_text_url);

        // Url image
        if (TextUtils.isEmpty(sharedFeedItem.getUserId()) || TextUtils.isEmpty(sharedFeedItem.getMediaUrl())) {
            image.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            final String urlMedia = mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId()
                    + getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + getURLEnding(sharedFeedItem.getMediaType(), true);

            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(urlMedia)
                    .into(image);
            overlay.setVisibility(sharedFeedItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
        }

        // url icon
        icon.setImageResource((sharedFeedItem.getMediaType() == 3 ?
                R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link));

        // Text
        text.setText(sharedFeedItem.getMediaTitle());

        // Text Url
        textUrl.setText(mGeneralManager.getBaseUrl(sharedFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

        // On click
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedFeedItem.getMediaType() == 3) {
                    // Google Analytics Event
                    googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);

                    Intent intent = new Intent(ExtendedFeedItemActivity.this, YoutubeVideoActivity.class);
                    intent.putExtra("Url", sharedFeedItem.getUrl());
                    if (mGeneralManager.isIntentValid(intent))
                        startActivity(intent);
                } else {
                    // Google Analytics Event
                    googleAnalyticsSendEvent("Feed", "LinkClicked", null);

                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(sharedFeedItem.getUrl()));
                    if (mGeneralManager.isIntentValid(webIntent))
                        startActivity(webIntent);
                }
            }
        });
    }


    private void buildWelcome(){

        // Welcome card with the author's profile, time, a chat button for other users and a follow
        // button on pinned posts.
        View view = View.inflate(this, R.layout.item_feed_welcome, centerLo);
        final TextView name = (TextView) view.findViewById(R.id.feeditem_name);
        final ImageView nameIcon = (ImageView) view.findViewById(R.id.feeditem_name_icon);
        TextView theText = (TextView) view.findViewById(R.id.feeditem_text);
        TextView secondLine = (TextView) view.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) view.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) view.findViewById(R.id.feeditem_distance);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.feeditem_user_image);
        final ImageView flag = (ImageView) view.findViewById(R.id.feeditem_flag);
        final TextView follow = (TextView) view.findViewById(R.id.feeditem_follow);
        Button chat = (Button) view.findViewById(R.id.feeditem_chat);
        ImageButton menu = (ImageButton) view.findViewById(R.id.feeditem_menu);

        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // The card's menu is hidden but keeps its space; distance is hidden completely.
        menu.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.GONE);

        name.setText(mFeedItem.getUserName());

        if ( mFeedItem.isInfluencer() ){
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.ic_influencer_s);
        }
        else if ( mFeedItem.isVerified() ){
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.ic_verified_s);
        }
        else {
            nameIcon.setVisibility(View.GONE);
        }

        nameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if ( mFeedItem.isInfluencer() ) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                }
                else if ( mFeedItem.isVerified() ) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });

        // Same one-minute rule for the time label as buildTop.
        timeString = mFeedItem.isEdited() ? mFeedItem.getTimeEdited() : mFeedItem.getTimeCreated();
        if ( ! TextUtils.isEmpty( timeString ) ) {
            long mills = TimeFormats.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            if ( (System.currentTimeMillis() - (mills + TimeZone.getDefault().getOffset(mills))) > 60000L ){
                time.setText(DateUtils.getRelativeTimeSpanString(mills + TimeZone.getDefault().getOffset(mills)));
            }
            else {
                time.setText(getString(R.string.now));
            }
        }

        // Chat stays in the layout but is invisible on the user's own welcome card.
        chat.setVisibility(mIsMine ? View.INVISIBLE :View.VISIBLE);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View chat) {
                Intent chatIntent = new Intent(ExtendedFeedItemActivity.this, ChatActivity.class);
                // The conversation item carries only the author's id, picture, name and country
                // for ChatActivity.
                ConversationItem ci = new ConversationItem(null, null, null, mFeedItem.getUserId(), mFeedItem.getPictureId() , mFeedItem.getUserName(), mFeedItem.getCountryCode(), 0, false, null, null);
                chatIntent.putExtra("ConversationItem", ci );
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                        chat, 0, 0,
                        chat.getWidth(), chat.getHeight()
                );
                ActivityCompat.startActivity(ExtendedFeedItemActivity.this, chatIntent, options.toBundle());
            }
        });

        // Unlike buildTop, following here does not change the button text or show a toast; it only
        // disables the button.
        if ( mFeedItem.isPinned() && !mIsMine ){
            follow.setVisibility(View.VISIBLE);
            follow.setEnabled(!mFeedItem.isFavorite());
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleAnalyticsSendEvent("Feed", "Follow", "post");
                    mFeedItem.setFavorite(true);
                    follow.setEnabled(!mFeedItem.isFavorite());
                    mDataManager.requestProfileFollow(mFeedItem.getUserId(), 0, mFeedItem.getClassification());
                    mGeneralManager.playSound(9,1);
                }
            });
        }
        else {
            follow.setVisibility(View.GONE);
            follow.setOnClickListener(null);
        }

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileImage.performClick();
            }
        });

        // _r160.png is appended to the picture id here, where the author row uses _r80.png.
        addProfileImage(profileImage, flag, mFeedItem, "_r160.png");

        if ( GeneralManager.isGuest ){
            nameIcon.setOnClickListener(onGuestClickListener);
            chat.setOnClickListener(onGuestClickListener);
            follow.setOnClickListener(onGuestClickListener);
            name.setOnClickListener(onGuestClickListener);
        }
    }


    private void buildSharedWelcome(final FeedItem feedItem){

        // Inner welcome card of a repost; chat and follow are hidden.
        View view = View.inflate(this, R.layout.item_feed_welcome, sharedCenterLo);
        final TextView name = (TextView) view.findViewById(R.id.feeditem_name);
        final ImageView nameIcon = (ImageView) view.findViewById(R.id.feeditem_name_icon);
        TextView theText = (TextView) view.findViewById(R.id.feeditem_text);
        TextView secondLine = (TextView) view.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) view.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) view.findViewById(R.id.feeditem_distance);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.feeditem_user_image);
        final ImageView flag = (ImageView) view.findViewById(R.id.feeditem_flag);
        final TextView follow = (TextView) view.findViewById(R.id.feeditem_follow);
        Button chat = (Button) view.findViewById(R.id.feeditem_chat);
        ImageButton menu = (ImageButton) view.findViewById(R.id.feeditem_menu);

        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        menu.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.GONE);

        name.setText(feedItem.getUserName());

        if ( feedItem.isInfluencer() ){
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.ic_influencer_s);
        }
        else if ( feedItem.isVerified() ){
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.ic_verified_s);
        }
        else {
            nameIcon.setVisibility(View.GONE);
        }

        nameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if ( feedItem.isInfluencer() ) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                }
                else if ( feedItem.isVerified() ) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });


        timeString = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();
        if ( ! TextUtils.isEmpty( timeString ) ) {
            long mills = TimeFormats.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            if ( (System.currentTimeMillis() - (mills + TimeZone.getDefault().getOffset(mills))) > 60000L ){
                time.setText(DateUtils.getRelativeTimeSpanString(mills + TimeZone.getDefault().getOffset(mills)));
            }
            else {
                time.setText(getString(R.string.now));
            }
        }

        chat.setVisibility(View.GONE);
        follow.setVisibility(View.GONE);

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileImage.performClick();
            }
        });

        addProfileImage(profileImage, flag, feedItem, "_r160.png");

        if ( GeneralManager.isGuest ){
            nameIcon.setOnClickListener(onGuestClickListener);
            name.setOnClickListener(onGuestClickListener);
        }
    }


    private void buildBirthday(){

        // Birthday card: author image, a formatted birthday line, a wish line by gender and the
        // date as month and day.
        View view = View.inflate(this, R.layout.item_feed_birthday, centerLo);
        TextView theText = (TextView) view.findViewById(R.id.feeditem_text);
        TextView secondLine = (TextView) view.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) view.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) view.findViewById(R.id.feeditem_distance);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.feeditem_user_image);
        final ImageView flag = (ImageView) view.findViewById(R.id.feeditem_flag);
        ImageView birthdayGif = (ImageView) view.findViewById(R.id.feeditem_birthday_gif);

        distance.setVisibility(View.GONE);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));


        addProfileImage(profileImage, flag, mFeedItem, "_r160.png");

        // The user name fills the format string.
        theText.setText(String.format(getString(R.string.its_username_birthday), mFeedItem.getUserName()));

        int gender = 1;
        if ( mFeedItem.getxData()!= null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender")!=null ) {
            try {
                gender = Integer.parseInt(mFeedItem.getxData().get("gender"));
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }
        }

        // Gender 1, 2 or 3 picks the wish text; other values leave the layout's text.
        switch (gender){
            case 1:
                secondLine.setText(getString(R.string.wish_him));
                break;
            case 2:
                secondLine.setText(getString(R.string.wish_her));
                break;
            case 3:
                secondLine.setText(getString(R.string.wish_them));
                break;
        }

        // Parsed with TimeFormats.FORMATTER and shown as abbreviated month and two-digit day, e.g.
        // "Mar 07"; a parse error keeps the layout's text.
        if ( ! TextUtils.isEmpty( mFeedItem.getBirthdate() ) ) {
            try {
                Date date = TimeFormats.FORMATTER.parse(mFeedItem.getBirthdate());
                time.setText(new SimpleDateFormat("MMM dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void buildSharedBirthday(FeedItem feedItem){

        // Inner birthday card; the same steps, except that the birthdate is parsed with
        // FORMATTERUTC.
        View view = View.inflate(this, R.layout.item_feed_birthday, sharedCenterLo);
        TextView theText = (TextView) view.findViewById(R.id.feeditem_text);
        TextView secondLine = (TextView) view.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) view.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) view.findViewById(R.id.feeditem_distance);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.feeditem_user_image);
        final ImageView flag = (ImageView) view.findViewById(R.id.feeditem_flag);
        ImageView birthdayGif = (ImageView) view.findViewById(R.id.feeditem_birthday_gif);

        distance.setVisibility(View.GONE);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));


        addProfileImage(profileImage, flag, feedItem, "_r160.png");

        theText.setText(String.format(getString(R.string.its_username_birthday), feedItem.getUserName()));

        int gender = 1;
        if ( feedItem.getxData()!= null && feedItem.getxData().containsKey("gender") && feedItem.getxData().get("gender")!=null ) {
            try {
                gender = Integer.parseInt(feedItem.getxData().get("gender"));
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }
        }

        switch (gender){
            case 1:
                secondLine.setText(getString(R.string.wish_him));
                break;
            case 2:
                secondLine.setText(getString(R.string.wish_her));
                break;
            case 3:
                secondLine.setText(getString(R.string.wish_them));
                break;
        }

        if ( ! TextUtils.isEmpty( feedItem.getBirthdate() ) ) {
            try {
                Date date = TimeFormats.FORMATTERUTC.parse(feedItem.getBirthdate());
                time.setText(new SimpleDateFormat("MMM dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void buildQuiz(){

        // Quiz card: answer grid, optional image and a thanks line that depends on votes and
        // expiry.
        View view = View.inflate(this, R.layout.item_feed_quiz, centerLo);
        ImageView image = (ImageView) view.findViewById(R.id.feeditem_image);
        RecyclerView answers = (RecyclerView) view.findViewById(R.id.feeditem_quiz_recyclerview);
        TextView thanks = (TextView) view.findViewById(R.id.feeditem_quiz_text);

        // A tap votes only while not yet voted; the flag is set locally right after the request,
        // so a second tap is ignored.
        QuizAnswerAdapter adapter = new QuizAnswerAdapter(mFeedItem.getQuizXtraData(), mFeedItem.getUserId(), new QuizAnswerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                if ( !mFeedItem.getQuizXtraData().isVoted() ) {
                    googleAnalyticsSendEvent("Quiz", mFeedItem.getId(), getNumberString(index));
                    mDataManager.requestQuizVote(mFeedItem, index);
                    mFeedItem.getQuizXtraData().setVoted(true);
                }
            }
        });


        // Exactly three answers use three columns; any other count uses two, e.g. four answers in
        // two rows of two.
        int span = 2;
        if ( mFeedItem.getQuizXtraData()!= null && mFeedItem.getQuizXtraData().getAnswers() != null && mFeedItem.getQuizXtraData().getAnswers().length == 3 ) {
            span = 3;
        }

        StaggeredGridLayoutManager sgLayoutManager = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);
        answers.setLayoutManager(sgLayoutManager);

        answers.setAdapter(adapter);

        if ( TextUtils.isEmpty(mFeedItem.getUserId()) || TextUtils.isEmpty(mFeedItem.getMediaUrl()) ){
            image.setVisibility(View.GONE);
        }
        else {
            image.setVisibility(View.VISIBLE);

            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "")+mFeedItem.getUserId()+getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+getURLEnding(mFeedItem.getMediaType(), true))
                    .into(image);
        }


        // Above 99 total votes the text is formatted with the total minus one, e.g. 150 shows 149;
        // expired quizzes use the voting-over strings.
        thanks.setText(mFeedItem.getQuizXtraData().getTotalVotes() > 99 ? String.format( mFeedItem.getQuizXtraData().isExpired() ? getString(R.string.the_voting_is_over) : getString(R.string.you_and_x_have_voted), mFeedItem.getQuizXtraData().getTotalVotes() - 1) : (getString(mFeedItem.getQuizXtraData().isExpired() ? R.string.the_voting_is_over_thank_to_all : R.string.thanks_for_voting)));
        // The line shows after voting or once the quiz has expired.
        thanks.setVisibility( mFeedItem.getQuizXtraData().isVoted() || mFeedItem.getQuizXtraData().isExpired() ? View.VISIBLE : View.GONE);

    }

    private void buildGroupInvite() {
        // Group card: name, image, and a button that joins or opens the group chat depending on
        // ownership and join state.
        View v = View.inflate(ExtendedFeedItemActivity.this, R.layout.item_feed_group_expose, centerLo);
        TextView feeditem_text = v.findViewById(R.id.feeditem_text);
        ImageView feeditem_image = v.findViewById(R.id.feeditem_image);
        TextView feeditem_image_overlay = v.findViewById(R.id.feeditem_image_overlay);
        Button feeditem_join = v.findViewById(R.id.feeditem_join);
        if (null != mFeedItem.getGroupInfo()) {
            feeditem_text.setText(mFeedItem.getGroupInfo().getGroupName());
            // The group image URL uses the relevance part for 4, the group id and the image name;
            // without both, the default group image is used.
            if (!TextUtils.isEmpty(mFeedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(mFeedItem.getGroupInfo().getImageUrl())) {
                GlideApp.with(ExtendedFeedItemActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mFeedItem.getGroupInfo().getGroupId() + "/" + mFeedItem.getGroupInfo().getImageUrl() + ".jpg")
                        .into(feeditem_image);
            } else {
                feeditem_image.setImageResource(R.drawable.bg_info_group);
            }

            // The owner gets the chat label and no overlay.
            if (mIsMine) {
                feeditem_join.setText(getString(R.string.chat_with_group));
                feeditem_join.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_with_group, 0, 0, 0);
                feeditem_image_overlay.setVisibility(View.GONE);
            } else {

                // States 0 and 1 show join. State 2 shows chat and animates the overlay in from
                // 0.2 scale and 0.1 alpha to full with a bounce over 800 ms.
                switch (mFeedItem.getGroupInfo().getJoinState()) {
                    case 0:
                        feeditem_image_overlay.setVisibility(View.GONE);
                        feeditem_join.setText(getString(R.string.join_group));
                        break;
                    case 1:
                        feeditem_image_overlay.setVisibility(View.GONE);
                        feeditem_join.setText(getString(R.string.join_group));
                        break;
                    case 2:
                        feeditem_join.setText(getString(R.string.chat_with_group));
                        feeditem_join.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_with_group, 0, 0, 0);
                        feeditem_image_overlay.setVisibility(View.VISIBLE);
                        feeditem_image_overlay.animate().scaleY(1.0F).scaleX(1.0F).alpha(1.0f).setInterpolator(new BounceInterpolator()).setDuration(800L).withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                feeditem_image_overlay.setScaleX(0.2F);
                                feeditem_image_overlay.setScaleY(0.2F);
                                feeditem_image_overlay.setAlpha(0.1F);
                            }
                        }).start();
                        break;
                    default:
                        break;
                }
            }
            feeditem_join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State 2 or ownership opens GroupChatActivity as single top with a group
                    // conversation; state 0 sends a join request; state 1 does nothing.
                    // GroupJoinAnswer events update the state for this group id.
                    if (mFeedItem.getGroupInfo().getJoinState() == 2 || mIsMine) {
                        Intent i = new Intent(ExtendedFeedItemActivity.this, GroupChatActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        GroupItem group = new GroupItem(mFeedItem.getGroupInfo().getGroupId(), mFeedItem.getGroupInfo().getUserId(), mFeedItem.getGroupInfo().getGroupAdminId(), 0, 0, mFeedItem.getGroupInfo().getImageUrl(), mFeedItem.getGroupInfo().getGroupName(), "", null, null, false, null, null, null, null);
                        ConversationItem conv = new ConversationItem(mFeedItem.getGroupInfo().getGroupId(), null, null, null, null, null, null, 0, false, null, null);
                        i.putExtra("GroupConversation", new ChatConversationItem(2, group, conv, null));
                        i.putExtra("LoadGroup", true);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                                v, 0, 0, v.getWidth(),
                                v.getHeight());
                        ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                    } else if (mFeedItem.getGroupInfo().getJoinState() == 0) {
                        mDataManager.requestGroupJoin(mFeedItem.getGroupInfo().getGroupId());
                    }
                }
            });
        }
        if (GeneralManager.isGuest) {
            feeditem_join.setOnClickListener(onGuestClickListener);
        }
    }

    private void buildSharedGroupInvite(final FeedItem sharedFeedItem, boolean mIsMine) {
        // Inner group card; the mIsMine parameter hides the field and comes from the inner post's
        // author.
        if (null != sharedFeedItem.getGroupInfo()) {

            View v = View.inflate(ExtendedFeedItemActivity.this, R.layout.item_feed_group_expose, sharedCenterLo);
            TextView feeditem_text = v.findViewById(R.id.feeditem_text);
            ImageView feeditem_image = v.findViewById(R.id.feeditem_image);
            TextView feeditem_image_overlay = v.findViewById(R.id.feeditem_image_overlay);
            Button feeditem_join = v.findViewById(R.id.feeditem_join);
            if (null != sharedFeedItem.getGroupInfo()) {
                feeditem_text.setText(sharedFeedItem.getGroupInfo().getGroupName());
                if (!TextUtils.isEmpty(sharedFeedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(sharedFeedItem.getGroupInfo().getImageUrl())) {
                    GlideApp.with(ExtendedFeedItemActivity.this)
                            .asDrawable()
                            .error(R.drawable.ic_profileimage_feed)
                            .placeholder(R.drawable.ic_profileimage_feed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                            .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + sharedFeedItem.getGroupInfo().getGroupId() + "/" + sharedFeedItem.getGroupInfo().getImageUrl() + ".jpg")
                            .into(feeditem_image);
                } else {
                    feeditem_image.setImageResource(R.drawable.bg_info_group);
                }

                if (mIsMine) {
                    feeditem_join.setText(getString(R.string.chat_with_group));
                    feeditem_join.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_with_group, 0, 0, 0);
                    feeditem_image_overlay.setVisibility(View.GONE);
                } else {

                    switch (sharedFeedItem.getGroupInfo().getJoinState()) {
                        case 0:
                            feeditem_image_overlay.setVisibility(View.GONE);
                            feeditem_join.setText(getString(R.string.join_group));
                            break;
                        case 1:
                            feeditem_image_overlay.setVisibility(View.GONE);
                            feeditem_join.setText(getString(R.string.join_group));
                            break;
                        case 2:
                            feeditem_join.setText(getString(R.string.chat_with_group));
                            feeditem_join.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_with_group, 0, 0, 0);
                            feeditem_image_overlay.setVisibility(View.VISIBLE);
                            feeditem_image_overlay.animate().scaleY(1.0F).scaleX(1.0F).alpha(1.0f).setInterpolator(new BounceInterpolator()).setDuration(800L).withStartAction(new Runnable() {
                                @Override
                                public void run() {
                                    feeditem_image_overlay.setScaleX(0.2F);
                                    feeditem_image_overlay.setScaleY(0.2F);
                                    feeditem_image_overlay.setAlpha(0.1F);
                                }
                            }).start();
                            break;
                        default:
                            break;
                    }
                }
                feeditem_join.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here only state 2 opens the chat, whatever the ownership; state 0 sends
                        // a join request.
                        if (sharedFeedItem.getGroupInfo().getJoinState() == 2) {
                            Intent i = new Intent(ExtendedFeedItemActivity.this, GroupChatActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            GroupItem group = new GroupItem(sharedFeedItem.getGroupInfo().getGroupId(), sharedFeedItem.getGroupInfo().getUserId(), sharedFeedItem.getGroupInfo().getGroupAdminId(), 0, 0, sharedFeedItem.getGroupInfo().getImageUrl(), sharedFeedItem.getGroupInfo().getGroupName(), "", null, null, false, null, null, null, null);
                            ConversationItem conv = new ConversationItem(sharedFeedItem.getGroupInfo().getGroupId(), null, null, null, null, null, null, 0, false, null, null);
                            i.putExtra("GroupConversation", new ChatConversationItem(2, group, conv, null));
                            i.putExtra("LoadGroup", true);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                                    v, 0, 0, v.getWidth(),
                                    v.getHeight());
                            ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                        } else if (sharedFeedItem.getGroupInfo().getJoinState() == 0) {
                            mDataManager.requestGroupJoin(sharedFeedItem.getGroupInfo().getGroupId());
                        }
                    }
                });
            }
            if (GeneralManager.isGuest) {
                feeditem_join.setOnClickListener(onGuestClickListener);
            }
        }
    }

    private void buildRSS(final FeedItem feedItem) {
        // News card: title, source, time, a shortened description with a read-more tail, and
        // source and article images; a tap opens RSSActivity.
        View v = View.inflate(ExtendedFeedItemActivity.this, R.layout.item_feed_rss, centerLo);
        ImageView feeditem_rss_source_image = v.findViewById(R.id.feeditem_rss_source_image);
        ImageView feeditem_rss_image = v.findViewById(R.id.feeditem_rss_image);
        TextView feeditem_rss_title = v.findViewById(R.id.feeditem_rss_title);
        TextView feeditem_rss_subtitle = v.findViewById(R.id.feeditem_rss_subtitle);
        TextView feeditem_rss_time = v.findViewById(R.id.feeditem_rss_time);
        TextView feeditem_rss_text = v.findViewById(R.id.feeditem_rss_text);
        String read_more = getString(R.string.read_more);

        feeditem_rss_title.setText(feedItem.getRssTitle());
        feeditem_rss_subtitle.setText(feedItem.getRssSource());

        if (!TextUtils.isEmpty(feedItem.getTimeCreated())) {
            long timeCreatedLong = TimeFormats.FORMATTERX.parseLocalDateTime(feedItem.getTimeCreated()).toDate().getTime();
            if ((System.currentTimeMillis() - (timeCreatedLong + TimeZone.getDefault().getOffset(timeCreatedLong))) > 60000L) {
                feeditem_rss_time.setText(DateUtils.getRelativeTimeSpanString(timeCreatedLong + TimeZone.getDefault().getOffset(timeCreatedLong)));
            } else {
                feeditem_rss_time.setText(getString(R.string.now));
            }
        }

        // The description is cut to its first 86 characters before read_more is appended, so a
        // 200-character text keeps 86 and a 50-character text keeps all 50.
        Spannable spannable = new SpannableString((feedItem.getDescription().substring(0, Math.min(feedItem.getDescription().length(), 86))) + read_more);
        // The colour span covers the last read_more.length() - 3 characters, so the first three
        // characters of the appended text keep the normal colour.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ExtendedFeedItemActivity.this, R.color.secondary)), spannable.length() - (read_more.length() - 3), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        feeditem_rss_text.setText(spannable);

        // The author's profile image is the source image unless the picture id is empty or the
        // string "null".
        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null")) {
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_system_story_owner)
                    .placeholder(R.drawable.ic_system_story_owner)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() +  "_r80.png")
                    .into(feeditem_rss_source_image);
        } else {
            feeditem_rss_source_image.setImageResource(R.drawable.ic_system_story_owner);
        }

        // A feed logo, when present, is loaded into the same view and replaces the profile image.
        if (!TextUtils.isEmpty(feedItem.getRssLogo())) {
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(feedItem.getRssLogo())
                    .into(feeditem_rss_source_image);
        }

        if (!TextUtils.isEmpty(feedItem.getRssImage())) {
            feeditem_rss_image.setVisibility(View.VISIBLE);
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(feedItem.getRssImage())
                    .into(feeditem_rss_image);
        } else {
            feeditem_rss_image.setVisibility(View.GONE);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExtendedFeedItemActivity.this, RSSActivity.class);
                i.putExtra("FeedItem", feedItem);
                startActivity(i);
            }
        });
    }

    private void buildCustomRSS(final FeedItem feedItem) {
        // Custom news card: the description as title, the time, the author image and the post's
        // own media as article image.
        View v = View.inflate(ExtendedFeedItemActivity.this, R.layout.item_feed_custom_rss, centerLo);
        ImageView feeditem_rss_source_image = (ImageView) v.findViewById(R.id.feeditem_rss_source_image);
        ImageView feeditem_rss_image = (ImageView) v.findViewById(R.id.feeditem_rss_image);
        TextView feeditem_rss_title = (TextView) v.findViewById(R.id.feeditem_rss_title);
        TextView feeditem_rss_time = (TextView) v.findViewById(R.id.feeditem_rss_time);
        String read_more = getString(R.string.read_more);

        feeditem_rss_title.setText(feedItem.getDescription());

        if (!TextUtils.isEmpty(feedItem.getTimeCreated())) {
            long timeCreatedLong = TimeFormats.FORMATTERX.parseLocalDateTime(feedItem.getTimeCreated()).toDate().getTime();
            if ((System.currentTimeMillis() - (timeCreatedLong + TimeZone.getDefault().getOffset(timeCreatedLong))) > 60000L) {
                feeditem_rss_time.setText(DateUtils.getRelativeTimeSpanString(timeCreatedLong + TimeZone.getDefault().getOffset(timeCreatedLong)));
            } else {
                feeditem_rss_time.setText(getString(R.string.now));
            }
        }

        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null")) {
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_system_story_owner)
                    .placeholder(R.drawable.ic_system_story_owner)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() +  "_r80.png")
                    .into(feeditem_rss_source_image);
        } else {
            feeditem_rss_source_image.setImageResource(R.drawable.ic_system_story_owner);
        }

        // The article image comes from the post's media URL, with a white placeholder and a grey
        // error colour.
        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getMediaUrl())) {
            feeditem_rss_image.setVisibility(View.VISIBLE);
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.color.grey1)
                    .placeholder(R.color.white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + getURLEnding(feedItem.getMediaType(), true))
                    .into(feeditem_rss_image);
        } else {
            feeditem_rss_image.setVisibility(View.GONE);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExtendedFeedItemActivity.this, RSSActivity.class);
                i.putExtra("FeedItem", feedItem);
                startActivity(i);
            }
        });
    }


	/**
	 * Adds a profile image (with the possibility of a team image on top) to the passed ImageView.
	 *
	 * @param profileImage the view of which to set the profileImage
	 * @param teamImage    the view of which to set the team image
	 * @param feedItem      user and team information
	 * @param pictureSuffix appended to the picture id in the image url
	 */
	private void addProfileImage(ImageView profileImage, ImageView teamImage, final FeedItem feedItem,
								 String pictureSuffix) {

		//set team image
		if (!TextUtils.isEmpty(feedItem.getTeamId()) && !feedItem.getTeamId().equalsIgnoreCase("null")) {
			// The team image loads when a team id is set and is not the string "null"; otherwise
			// the view is invisible, so the layout keeps its space.
			teamImage.setVisibility(View.VISIBLE);
			GlideApp.with(this)
					.asDrawable()
					.error(com.fentenex.csa.R.color.grey3)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.centerInside()
					.transition(DrawableTransitionOptions.withCrossFade())
					.load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" +
							feedItem.getTeamId() + "/image_t_xxs.png")
					.into(teamImage);
		} else {
			teamImage.setVisibility(View.INVISIBLE);
		}

		//set image
		if (TextUtils.isEmpty(feedItem.getUserId()) ||
				TextUtils.isEmpty(feedItem.getPictureId()) ||
				feedItem.getPictureId().equalsIgnoreCase("null")) {
			// Without author id or picture id the default profile drawable is set and no request
			// is made.
			profileImage.setImageResource(com.fentenex.csa.R.drawable.ic_profileimage_feed);
		} else {
			GlideApp.with(this)
					.asDrawable()
					.error(com.fentenex.csa.R.drawable.ic_profileimage_feed)
					.placeholder(com.fentenex.csa.R.drawable.ic_profileimage_feed)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.circleCrop()
					.transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
					.load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" +
							feedItem.getPictureId() + pictureSuffix)
					.into(profileImage);
		}

		// A tap opens the user's own profile screen or another user's; any exception, for example
		// from a null author id, is only printed.
		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent(ExtendedFeedItemActivity.this,
							feedItem.getUserId().equals(mMyUid) ? ProfileMyActivity.class : ProfileActivity.class);
					i.putExtra("FeedItem", feedItem);

					//Scale animation for transition to profile
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
							0, 0,
							v.getWidth(),
							v.getHeight());

					ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		//Only for guests
		if (GeneralManager.isGuest) {
			// Guests get the prompt instead of a profile.
			profileImage.setOnClickListener(onGuestClickListener);
		}
	}

	private void pickImage() {
		// Gallery image picker capped at 1080 x 1080 with metadata on; the callback reads width,
		// height and orientation from the chosen image.
		mImagePicker = new ImagePicker(this);
		mImagePicker.setDebugglable(true);
		mImagePicker.setRequestId(1234);
		mImagePicker.ensureMaxSize(1080, 1080);
		mImagePicker.shouldGenerateMetadata(true);
		mImagePicker.shouldGenerateThumbnails(false);
		mImagePicker.setImagePickerCallback(imageChooserListener);
		mImagePicker.setCacheLocation(400);
		mImagePicker.pickImage();
	}

	private void takeImage() {
		// Camera image picker with the same settings; pickImage returns the output path, stored at
		// once so onSaveInstanceState keeps it.
		mImageCameraPicker = new CameraImagePicker(this);
		mImageCameraPicker.setDebugglable(true);
		mImageCameraPicker.ensureMaxSize(1080, 1080);
		mImageCameraPicker.shouldGenerateMetadata(true);
		mImageCameraPicker.shouldGenerateThumbnails(false);
		mImageCameraPicker.setImagePickerCallback(imageChooserListener);
		mImageCameraPicker.setCacheLocation(400);
		mPickerPath = mImageCameraPicker.pickImage();
	}

	private void pickVideo() {
		// Gallery video picker with metadata and preview images on, which gives the thumbnail
		// videoChooserListener shows.
		mVideoPicker = new VideoPicker(this);
		mVideoPicker.shouldGenerateMetadata(true);
		mVideoPicker.shouldGeneratePreviewImages(true);
		mVideoPicker.setCacheLocation(400);
		mVideoPicker.setVideoPickerCallback(videoChooserListener);
		mVideoPicker.pickVideo();
	}

	private void takeVideo() {
		mVideoCameraPicker = new CameraVideoPicker(this);
		mVideoCameraPicker.shouldGenerateMetadata(true);
		mVideoCameraPicker.setCacheLocation(400);
		mVideoCameraPicker.shouldGeneratePreviewImages(true);
		Bundle bundle = new Bundle();
		// MediaStore.EXTRA_VIDEO_QUALITY 0 asks the camera app for low-quality video.
		bundle.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		mVideoCameraPicker.setExtras(bundle);
		mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
		// The output path is stored right away, as in takeImage.
		mPickerPath = mVideoCameraPicker.pickVideo();
	}

	private void handleUploadError(String errorMessage) {
		// Shows the error with the given detail, then enables send and hides the progress bar; the
		// attachment stays so the user can try again.
		showShutterMessage(getString(com.fentenex.csa.R.string.an_error_occurred),
				errorMessage,
				0,
				0,
				null,
				null,
				null);
		this.mCommentSend.setEnabled(true);
		this.mAttachmentProgressBar.setVisibility(View.GONE);
	}

	//---functions for smart reply---
	private void generateSmartReply() {
		// Runs asynchronously. An unsupported language is only logged and keeps the old chips;
		// success replaces the chips and shows the row only when there is at least one; other
		// statuses and failures change nothing.
		smartReply.suggestReplies(messageList)
				.addOnSuccessListener(new OnSuccessListener() {
					@Override
					public void onSuccess(Object o) {
						SmartReplySuggestionResult result = (SmartReplySuggestionResult) o;
						if (result.getStatus() == SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE) {
							// This conversation's language isn't supported by the model.
							Log.e(TAG, "suggestion STATUS_NOT_SUPPORTED_LANGUAGE");
						} else if (result.getStatus() == SmartReplySuggestionResult.STATUS_SUCCESS) {
							mSmartReplyMessagesList = new ArrayList<>();
							for (SmartReplySuggestion suggestion : result.getSuggestions()) {
								mSmartReplyMessagesList.add(suggestion.getText());
								Log.e(TAG, "suggestion added " + suggestion.getText());
							}
							mSmartReplyRecycler.setVisibility(mSmartReplyMessagesList.size() > 0 ? View.VISIBLE : View.GONE);
							mSmartReplyAdapter.notifyDataSetChanged();
						}
					}
				})
				.addOnFailureListener(
						new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								Log.e(TAG, "suggestion exception " + e);
							}
						});
	}

	/**
	 * Row 0 is the header view and rows 1 to n are the flattened comments at index position minus
	 * 1; with no comment list it still reports the header row.
	 */
	private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int VIEW_HEADER = 0;
		private static final int VIEW_COMMENT = 1;
		private static final int VIEW_COCOMMENT = 2;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == VIEW_HEADER) {
				// Hands out the single header view; only position 0 has this type, so it is not
				// bound to a second holder.
				return new HeaderViewHolder(header);
			}

			View v;
			RecyclerView.ViewHolder vh;

			v = LayoutInflater.from(parent.getContext()).inflate(com.fentenex.csa.R.layout.item_comment, parent, false);
			vh = new CommentViewHolder(v);

			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The header is filled by updateHeaderView, not here.
			if (getItemViewType(position) != VIEW_COMMENT) {
				return;
			}

			// position 0 is the header
			Comment comment = mFeedItem.getComments().get(position - 1);

			// Logs whether the row is a reply, which is decided by the presence of a parent id.
			Log.d(TAG, "position = " + position + " type=" + ((comment.getParentId() != null) ? "CoComment" : "Comment"));

			buildComment((CommentViewHolder) holder, comment, position);
		}


		@Override
		public int getItemCount() {
			//add header to the item count
			return (mFeedItem != null && mFeedItem.getComments() != null) ? mFeedItem.getComments().size() + 1 : 1;
		}


		public void removeItem(Comment comment) {
			// Takes the comment out of its parent's replies, removes its own replies from the flat
			// list, then itself, and redraws.
			if (comment.getParentComment() != null) {
				comment.getParentComment().getCoComments().remove(comment);
			}
			if (comment.getCoComments() != null) {
				for (Comment cocomment : comment.getCoComments()) {
					mFeedItem.getComments().remove(cocomment);
				}
			}
			mFeedItem.getComments().remove(comment);

			notifyDataSetChanged();
		}



        // Binds one comment row: layout, text with mentions and links, media, badges and all actions.
        private void buildComment(final CommentViewHolder holder, final Comment comment, final int position) {

            // Comment ownership and post ownership pick the popup menu, and they disable liking
            // your own comment.
            final boolean isCommentMine = comment.getUserId().equals(mMyUid);
            final boolean isPostMine = mFeedItem.getUserId().equals(mMyUid);

            // Replies get an indent space, a smaller profile image and a thinner, inset divider.
            if (comment.getParentId() != null) {
                holder.space.setVisibility(View.VISIBLE);
            } else {
                holder.space.setVisibility(View.GONE);

            }

            holder.userImage.getLayoutParams().height = (int) getResources().getDimension((comment.getParentId() != null) ? R.dimen.cocomment_profile_image : R.dimen.comment_profile_image);
            holder.userImage.getLayoutParams().width = (int) getResources().getDimension((comment.getParentId() == null) ? R.dimen.comment_profile_image : R.dimen.cocomment_profile_image);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.divider.getLayoutParams();
            layoutParams.setMargins(0, 0, (comment.getParentId() != null) ? (int) getResources().getDimension(R.dimen.feed_divider_height) : 0, 0);
            layoutParams.height = (int) getResources().getDimension((comment.getParentId() != null) ? R.dimen.feed_cocomment_divider_height : R.dimen.feed_comment_divider_height);

            holder.divider.setLayoutParams(layoutParams);


            holder.name.setText(comment.getUserName());

            // Empty descriptions hide the text; the translated text shows while the comment's
            // translated flag is set.
            holder.text.setVisibility(TextUtils.isEmpty(comment.getDescription()) ? View.GONE : View.VISIBLE);
            holder.text.setText(comment.isTranslated() ? comment.getTranslatedDescription() : comment.getDescription());
            holder.text.setSelected(comment.isTranslated());

            // Type 2 shows the image with a play overlay and type 1 the image alone; both load a
            // .jpg still from the author's feed folder.
            holder.imageOverlay.setVisibility((comment.getType() == 2) ? View.VISIBLE : View.GONE);
            holder.image.setVisibility((comment.getType() == 1 || comment.getType() == 2) ? View.VISIBLE : View.GONE);

            if (comment.getType() == 1 || comment.getType() == 2) {

                // Without author id or media id, bg_missing_img is shown instead.
                if (TextUtils.isEmpty(comment.getUserId()) || TextUtils.isEmpty(comment.getMediaId())) {
                    holder.image.setImageResource(R.drawable.bg_missing_img);
                }
                else {
                    GlideApp.with(ExtendedFeedItemActivity.this).asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".jpg")
                        .into(holder.image);
                }


                holder.image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Video comments open VideoAdsActivity with the .mp4 URL and count a view
                        // on the post; image comments open the viewer, whose result under 9308
                        // brings like changes back.
                        if (comment.getType() == 2) {
                            final Uri uri = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".mp4");

                            mFeedItem.setViewsNumber(mFeedItem.getViewsNumber() + 1);

                            Intent oIntent = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                            oIntent.putExtra("FeedItem", mFeedItem);
                            oIntent.putExtra("VideoUrl", uri.toString());
                            oIntent.putExtra("MediaId", comment.getMediaId());
                            oIntent.putExtra("FeedItemId", comment.getPublicId());
                            oIntent.putExtra("IsLive", false);
                            oIntent.putExtra("Type", 1);
                            oIntent.putExtra("Origin", "Comment");
                            startActivity(oIntent);
                        }
                        else {
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, PicturesDisplayActivity.class);
                            final List<Picture> oList = new ArrayList<>();
                            // The viewer gets a one-picture album; its comment count is the number
                            // of replies, or 0 when there are none.
                            oList.add(new Picture("0", comment.getMediaId(), comment.getPublicId(), comment.getDescription(), 1, (comment.getCoComments()!=null) ? comment.getCoComments().size() : 0, comment.getLikesNum(), true, comment.isLiked(), comment.getTime(), "Comment"));
                            intent.putExtra("Album", new Album("Post", comment.getTime(),1, oList));
                            intent.putExtra("UID", comment.getUserId());
                            intent.putExtra("Rel", "comment");
                            // The post id is stored on the comment before it is passed along.
                            comment.setFeedItemId(mFeedItem.getId());
                            intent.putExtra("Comment", comment);
                            if (mGeneralManager.isIntentValid(intent)) {
                                ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, intent, 9308, compat.toBundle());
                            }
                        }
                    }
                });
            }

            // Only a null link list skips this block; an empty one still turns the text into a
            // plain SpannableString.
            if (comment.getUserLinks() != null) {
                final String textView = holder.text.getText().toString();
                final SpannableString spannableString = new SpannableString(textView);
                int startIndex = 0;
                int endIndex;

                for (final UserLink link : comment.getUserLinks()) {

                    // Each search starts where the previous mention ended, so the same nickname
                    // mentioned twice links its two occurrences in turn. This relies on the links
                    // being listed in text order. A nickname that is not found gets no span.
                    int startNameIndex = textView.indexOf(link.getNickname(), startIndex);
                    if (startNameIndex < 0) continue;
                    // The end is clamped to the text length.
                    if ((startNameIndex + link.getNickname().length()) <= textView.length()) {
                        endIndex = startNameIndex + link.getNickname().length();
                    } else {
                        endIndex = textView.length();
                    }

                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(),
                                    (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false,
                                    false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(intent);
                        }
                    }, startNameIndex, endIndex, 0);

                    startIndex = endIndex;
                }

                holder.text.setText(spannableString);
                holder.text.setMovementMethod(new LinkMovementMethod());
            }

            Linkify.addLinks(holder.text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(holder.text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(holder.text, AppRegex.SCHEME_PATTEN, "csa://");
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    googleAnalyticsSendEvent("ExtendedFeed", "hashtag", null);
                    Intent intent = new Intent(ExtendedFeedItemActivity.this, HashtagActivity.class);
                    intent.putExtra("HashTag", hash);
                    startActivity(intent);
                }
            });

            // Shows a compact age: past 60 s, the largest whole unit, with 30-day months, so 3,180
            // minutes (2 days 5 hours) shows "2d"; within a minute, the now text.
            long milliseconds = TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime();
            long timeOffset = TimeZone.getDefault().getOffset(milliseconds);
            milliseconds = (milliseconds + timeOffset);
            long elapsed = System.currentTimeMillis() - milliseconds;
            long minutes = elapsed / 60000;
            // a month is counted as 30 days
            long months = minutes / 43200;
            long days = minutes / 1440;
            long hours = minutes / 60;

            if (elapsed > 60000) {
                if (months >= 1) {
                    holder.time.setText(months + "M");
                } else if (days >= 1) {
                    holder.time.setText(days + "d");
                } else if (hours >= 1) {
                    holder.time.setText(hours + "h");
                } else if (minutes >= 1) {
                    holder.time.setText(minutes + "m");
                }
            } else {
                holder.time.setText(getString(R.string.now));
            }




            // The influencer dialog shows only for influencers who are not verified, matching the
            // icon choice below, which puts verified first.
            holder.verified.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "verified", null);
                    if (comment.isInfluencer() && !comment.isVerified())
                        showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                    else if (comment.isVerified())
                        showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            });

            if (comment.isVerified()) {
                holder.verified.setVisibility(View.VISIBLE);
                holder.verified.setImageResource(R.drawable.ic_verified_s);
            } else if (comment.isInfluencer()) {
                holder.verified.setVisibility(View.VISIBLE);
                holder.verified.setImageResource(R.drawable.ic_influencer_s);
            } else {
                holder.verified.setVisibility(View.GONE);
            }

            // The team flag uses image_t_s.png with a transparent error colour.
            if (TextUtils.isEmpty(comment.getTeamId()) || comment.getTeamId().equalsIgnoreCase("null")) {
                holder.userImageFlag.setVisibility(View.INVISIBLE);
            } else {
                holder.userImageFlag.setVisibility(View.VISIBLE);
                GlideApp.with(ExtendedFeedItemActivity.this).asDrawable()
                    .error(R.color.transparent)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_asset_url","") + "teams/" + comment.getTeamId() + "/image_t_s.png")
                    .into(holder.userImageFlag);
            }







            if (TextUtils.isEmpty(comment.getUserId()) || TextUtils.isEmpty(comment.getPictureId())) {
                // Clearing first cancels a load still running for the recycled row, so an earlier
                // picture does not land on this one.
                GlideApp.with(ExtendedFeedItemActivity.this).clear(holder.userImage);
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                // Loads through the application context, so the request is not tied to this
                // activity's lifecycle.
                GlideApp.with(ExtendedFeedItemActivity.this.getApplicationContext()).asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/profile/" + comment.getPictureId() + "_r80.png").into(holder.userImage);
            }

            // The translate link and its divider show only for other users' non-empty comments.
            holder.translate.setVisibility(!isCommentMine && !TextUtils.isEmpty(comment.getDescription()) ? View.VISIBLE : View.GONE);
            holder.translateDiv.setVisibility(!isCommentMine && !TextUtils.isEmpty(comment.getDescription()) ? View.VISIBLE : View.GONE);
            holder.translate.setSelected(comment.isTranslated());
            holder.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TextUtils.isEmpty(comment.getDescription()))
                        return;
                    // Toggles back, or uses a cached translation; without one, a request is sent
                    // and the Translation event fills it in. The rows are redrawn either way.
                    if (comment.isTranslated())
                        comment.setTranslated(false);
                    else {
                        if (TextUtils.isEmpty(comment.getTranslatedDescription()))
                            mDataManager.requestFeedTranslation(comment.getDescription(), comment.getPublicId());
                        else
                            comment.setTranslated(true);
                    }
                    notifyDataSetChanged();
                    googleAnalyticsSendEvent("Feed", "Translate", "comment");
                }
            });

            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Below Honeycomb the older text clipboard is used; both copy the untranslated
                    // description. Returning false lets the long press go on to other handlers.
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk < Build.VERSION_CODES.HONEYCOMB)
                        ((android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(comment.getDescription());
                    else
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("App chat", comment.getDescription()));
                    mGeneralManager.playSound(-1, 1);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PopupMenu popupMenu = new PopupMenu(ExtendedFeedItemActivity.this, view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem aoMenuItem) {
                            // Report, delete and tag removal. Delete removes the comment and its
                            // replies locally and sets the count to the flat list size, which
                            // includes replies.
                            switch (aoMenuItem.getItemId()) {
                                case R.id.popup_abuse:
                                    googleAnalyticsSendEvent("Feed", "ReportAbuse", null);
                                    showAbuseDialog(comment.getUserId(), comment.getPublicId(), 9, null);
                                    return true;
                                case R.id.popup_delete:
                                    googleAnalyticsSendEvent("Feed", "DeleteComment", null);
                                    mDataManager.requestFeedItemCommentDelete(mFeedItem.getId(), comment.getPublicId());
                                    removeItem(comment);
                                    mFeedItem.setCommentNumber(mFeedItem.getComments().size());
                                    return true;
                                case R.id.popup_remove_tag:
                                    googleAnalyticsSendEvent("Feed", "RemoveTagComment", null);
                                    // The list index is the bound position minus the header row.
                                    mDataManager.requestRemoveMyTag(comment.getPublicId(), position - 1, 2);
                                    return true;
                            }
                            return false;
                        }
                    });
                    // The menu variant depends on who wrote the comment, then on who owns the
                    // post; remove tag is visible only when the user is tagged in the comment.
                    popupMenu.inflate(isCommentMine ? R.menu.popupmenu_commentmine : isPostMine ? R.menu.popupmenu_comment_postmine : R.menu.popupmenu_comment);
                    popupMenu.getMenu().findItem(R.id.popup_remove_tag).setVisible(comment.isTagged());
                    popupMenu.show();
                }
            });

            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the own profile screen for the user's comments and the other-profile
                    // screen for the rest.
                    Intent oIntent = new Intent(ExtendedFeedItemActivity.this, isCommentMine ? ProfileMyActivity.class : ProfileActivity.class);
                    oIntent.putExtra("Profile", new ProfileItem(comment));
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, oIntent, compat.toBundle());
                }
            });

            // The like count shows only when positive, and only then opens the list of likers with
            // state 5.
            holder.likeText.setText((comment.getLikesNum() > 0) ? getNumberString(comment.getLikesNum()) : "");
            holder.likeText.setVisibility((comment.getLikesNum() > 0) ? View.VISIBLE : View.GONE);
            holder.likeText.setSelected(comment.isLiked());
            holder.likeText.setOnClickListener((comment.getLikesNum() < 1) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                    intent.putExtra("State", 5);
                    intent.putExtra("Count", comment.getLikesNum());
                    intent.putExtra("Id", comment.getPublicId());
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(holder.likeText,
                            0, 0, holder.likeText.getWidth(), holder.likeText.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, intent, compat.toBundle());
                }
            });

            // Own comments get a disabled, unselected like button.
            if (isCommentMine) {
                holder.like.setEnabled(false);
                holder.like.setClickable(false);
                holder.like.setSelected(false);
            } else {
                holder.like.setEnabled(true);
                holder.like.setSelected(comment.isLiked());

                holder.like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles at once: 3 likes, not liked, becomes 4 and liked with a like
                        // request sent; the reverse sends an unlike. Only this row is redrawn.
                        comment.setLikesNum(comment.getLikesNum() + (comment.isLiked() ? -1 : 1));
                        googleAnalyticsSendEvent("Feed", "LikeBtn", "comment");
                        if (comment.isLiked()) {
                            mDataManager.requestUnLike(comment, comment.getParentId(), mFeedItem.getClassification());
                        } else {
                            mDataManager.requestLike(comment, comment.getParentId(), mFeedItem.getClassification());
                            mGeneralManager.playSound(10, 1);
                        }

                        comment.setLiked(!comment.isLiked());
                        notifyItemChanged(position);
                    }
                });
            }

            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A reply to a reply attaches to the same top-level parent, so threads stay
                    // one level deep.
                    mMyComment.setIsCoComment(comment.getParentComment() != null);
                    mMyComment.setParentComment((comment.getParentComment() != null) ? comment.getParentComment() : comment);
                    mReplyLo.setVisibility(View.VISIBLE);
                    // The last name-length characters are coloured grey2, e.g. the last three for
                    // the name "ann".
                    final String str = String.format(getString(R.string.replying_to_username), comment.getUserName());
                    final SpannableString spannableString = new SpannableString(str);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ExtendedFeedItemActivity.this, R.color.grey2)),
                            str.length() - comment.getUserName().length(),
                            str.length(),
                            0);
                    mReply.setText(spannableString);
                    mCommentEditText.setHint(R.string.add_reply);

                    // Replying to someone else's reply stores them as mUserLink, so the send
                    // handler prefixes an @ mention of them.
                    if (comment.getParentComment() != null && !mMyUid.equals(comment.getUserId()))
                        mUserLink = new UserLink(comment.getUserId(), comment.getUserName(), comment.getPictureId(), comment.getCountryCode(), "", 0, 1);
                    KeyboardUtils.showKeyboard(ExtendedFeedItemActivity.this, mCommentEditText);
                }
            });


            //GUEST
            if(GeneralManager.isGuest){
                holder.translate.setOnClickListener(onGuestClickListener);
                holder.menu.setOnClickListener(onGuestClickListener);
                holder.userImage.setOnClickListener(onGuestClickListener);
                holder.likeText.setOnClickListener(onGuestClickListener);
                holder.like.setOnClickListener(onGuestClickListener);
                holder.reply.setOnClickListener(onGuestClickListener);
            }
        }


        @Override
        public long getItemId(int position) {
            // Ids are positions.
            return position;
        }


        // The first row is the header, every other row is a comment
        @Override
        public int getItemViewType(int position) {
            // Returns 0 for the header row and 1 for comment rows.
            if (position == 0) return 0;
            else return 1;
        }

	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Grid source for the likes strip: at most the first six likers.
	 */
	private class LickAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mFeedItem != null && mFeedItem.getLikes() != null) {
				// Six or more likes are cut to the first six: 9 likes give 6 cells, and 4 give 4.
				List<ProfileItem> likes = (mFeedItem.getLikes().size() >= 6) ?
						mFeedItem.getLikes().subList(0, 6) :
						mFeedItem.getLikes();
				return likes.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int i) {
			List<ProfileItem> likes = (mFeedItem.getLikes().size() >= 6) ?
					mFeedItem.getLikes().subList(0, 6) :
					mFeedItem.getLikes();
			return likes.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ProfileItem like = (ProfileItem) getItem(position);

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ExtendedFeedItemActivity.this);
				convertView = inflater.inflate(com.fentenex.csa.R.layout.item_lick_image, parent, false);
			}

			ImageView likeImage = convertView.findViewById(com.fentenex.csa.R.id.item_lick_image);

			//set image
			if (TextUtils.isEmpty(like.getUserId()) ||
					TextUtils.isEmpty(like.getPictureId())) {
				likeImage.setImageResource(com.fentenex.csa.R.drawable.ic_profileimage_feed);
			} else {
				// Likers load the _t.jpg thumbnail in a circle; without ids, the default profile
				// drawable is shown.
				GlideApp.with(ExtendedFeedItemActivity.this)
						.asDrawable()
						.error(com.fentenex.csa.R.drawable.ic_profileimage_feed)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.circleCrop()
						.transition(DrawableTransitionOptions.withCrossFade())
						.load(mPreferenceManager.getString("s3_user_url", "") + like.getUserId() + "/profile/" +
								like.getPictureId() + "_t.jpg")
						.into(likeImage);
			}

			// A tap opens the liker's profile, or the user's own profile screen for their own
			// like.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ExtendedFeedItemActivity.this,
							like.getUserId().equals(mMyUid) ? ProfileMyActivity.class : ProfileActivity.class);
					i.putExtra("Profile", like);

					//Scale animation for transition to profile
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
							0, 0,
							v.getWidth(),
							v.getHeight());

					ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
				}
			});
			//Only for guests
			if (GeneralManager.isGuest) {
				convertView.setOnClickListener(onGuestClickListener);
			}

			return convertView;
		}
	}

	/**
	 * Chips for smart reply suggestions; the data is read from mSmartReplyMessagesList on each
	 * call.
	 */
	private class SmartReplyAdapter extends RecyclerView.Adapter<SmartReplyAdapter.MessageViewHolder> {

		@Override
		public SmartReplyAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(com.fentenex.csa.R.layout.item_smart_reply, parent, false);
			return new MessageViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SmartReplyAdapter.MessageViewHolder holder, int position) {
			holder.bind(mSmartReplyMessagesList.get(position));
		}

		@Override
		public int getItemCount() {
			return mSmartReplyMessagesList.size();
		}

		class MessageViewHolder extends RecyclerView.ViewHolder {
			private final TextView text;

			MessageViewHolder(View itemView) {
				super(itemView);
				this.text = itemView.findViewById(com.fentenex.csa.R.id.item_smart_reply);
			}

			private void bind(String str) {
				this.text.setText(str);
				this.text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tapping a chip replaces the box's text with the suggestion.
						mCommentEditText.setText(str);
					}
				});
			}
		}
	}

	//---End of Smart Reply---

	private void StartPostActivity(final View v, FeedItem feedItem, boolean value) {
		Intent i = new Intent(this, PostActivity.class)
				.putExtra("FeedItem", feedItem)
				.putExtra("isEditMode", value);

		//Scale animation for transition to the post screen
		ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
				0, 0,
				v.getWidth(),
				v.getHeight());

		ActivityCompat.startActivityForResult(this, i, 9305, options.toBundle());
	}

	private void StartSharePostActivity(final View v, FeedItem feedItem, boolean value) {
		Intent i = new Intent(this, PostShareActivity.class)
				.putExtra("FeedItem", feedItem)
				.putExtra("isEditMode", value);

		//Scale animation for transition to the share screen
		ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
				0, 0,
				v.getWidth(),
				v.getHeight());

		ActivityCompat.startActivityForResult(this, i, 9305, options.toBundle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating; the items come from onPrepareOptionsMenu.
		return true;
	}

    /**
     * Holds the views of one comment row, so buildComment can fill them without lookups.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView text;
        TextView time;
        TextView likeText;
        TextView like;
        ImageView userImage;
        ImageView userImageFlag;
        ImageView verified;
        TextView translate;
        View translateDiv;
        ImageButton menu;
        ImageView image;
        ImageView imageOverlay;
        TextView reply;
        Space space;
        View divider;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.comment_name);
            text = itemView.findViewById(R.id.comment_text);
            time = itemView.findViewById(R.id.comment_time);
            likeText = itemView.findViewById(R.id.comment_likes_text);
            like = itemView.findViewById(R.id.comment_like);
            userImage = itemView.findViewById(R.id.comment_user_image);
            userImageFlag = itemView.findViewById(R.id.comment_user_image_flag);
            verified = itemView.findViewById(R.id.comment_icon);
            translate = itemView.findViewById(R.id.comment_translate);
            translateDiv = itemView.findViewById(R.id.comment_divider1);
            menu = itemView.findViewById(R.id.comment_menu);
            image = itemView.findViewById(R.id.comment_image);
            imageOverlay = itemView.findViewById(R.id.comment_image_overlay);
            reply = itemView.findViewById(R.id.comment_reply);
            space = itemView.findViewById(R.id.comment_space);
            divider = itemView.findViewById(R.id.comment_top_divider);
        }
    }

    /**
     * Views of one people-suggestion row.
     */
    private static class PersonViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;


        public PersonViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.user_link_name);
            location = itemView.findViewById(R.id.user_link_location);
            userImage = itemView.findViewById(R.id.user_link_image);
            flag = itemView.findViewById(R.id.user_link_flag);
        }
    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {
        TextView hashtag;

        public HashtagViewHolder(@NonNull View itemView) {
            super(itemView);
            hashtag = itemView.findViewById(R.id.item_hashtag_text);
        }
    }

    /**
     * Adapter for hashtag suggestions; entries that are not HashtagItem are left unbound.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public HashtagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.item_hashtag, parent, false);

            return new HashtagViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull HashtagViewHolder holder, int position) {
            Suggestible suggestible = suggestions.get(position);
            if (!(suggestible instanceof HashtagItem)) return;
            HashtagItem hashtag = (HashtagItem) suggestible;
            holder.hashtag.setText(hashtag.getHashtag());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inserting the hashtag ends the query: the adapter is removed and the list
                    // hidden.
                    mCommentEditText.insertMention(hashtag);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);

                    mCommentEditText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }


    /**
     * Adapter for people suggestions; entries that are not UserLink are left unbound.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.item_user_link, parent, false);

            return new PersonViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PersonViewHolder holder, int position) {
            Suggestible suggestible = suggestions.get(position);
            if (!(suggestible instanceof UserLink)) return;
            UserLink link = (UserLink) suggestible;
            holder.name.setText(link.getNickname());
            // The location line reads as the country name, a comma and the city.
            holder.location.setText(mGeneralManager.getCountryName(link.getCountryCode()) + ", " + link.getCity());
            if (!TextUtils.isEmpty(link.getTeamId()) && !link.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(ExtendedFeedItemActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + link.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else holder.flag.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(link.getUserId()) && !TextUtils.isEmpty(link.getPictureId()) && !link.getPictureId().equalsIgnoreCase("null")) {
                GlideApp.with(ExtendedFeedItemActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + link.getUserId() + "/profile/" + link.getPictureId() + "_r120.png")
                        .into(holder.userImage);
            } else {
                GlideApp.with(ExtendedFeedItemActivity.this).clear(holder.userImage);
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCommentEditText.insertMention(link);
                    // Remember where the mention sits in the text (the leading "@" included)
                    link.setStartIndex(mCommentEditText.getSelectionStart() - 1 - link.getNickname().length());
                    link.setEndIndex(mCommentEditText.getSelectionStart());
                    mCommentEditText.getText().insert(mCommentEditText.getSelectionStart(), " ");
                    // Added to mLinks unless mLinks already contains it, so the send handler can
                    // convert it.
                    if (!mLinks.contains(link))
                        mLinks.add(link);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);

                    mCommentEditText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }
}
