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

/**
 * Shows a single feed item with its likes and comments. It also handles @-mention suggestions
 * through the Spyglass interfaces, smart replies, and image or video attachments for a new
 * comment.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {
    public static final int MODE_NONE = 3;

    private static final String TAG = ExtendedFeedItemActivity.class.getSimpleName();

    private boolean canPlayVideo;
    private boolean isVideoCompleted = false;

    private String timeString;
    private View textLo;
    private View header;
    private ViewGroup headerLo;
    private TextView headerTitle;
    private ViewGroup topLo;
    private ViewGroup bottomLo;
    private LinearLayout centerLo;

    private RelativeLayout likeLo;
    private GridView likeGrid;

    private TextView likeEmpty, likeOverflow;

    private ViewGroup sharedTopLo, sharedHeaderLo, sharedTextLo;
    private LinearLayout sharedCenterLo;
    private TextView sharedTitleText;

    private LinearLayoutManagerFixed mCommentLayoutManager;

    private SmartReplyGenerator smartReply;

    private LickAdapter mLickAdapter;
    private CommentAdapter mCommentAdapter;

    private RecyclerView mSmartReplyRecycler;
    private List<TextMessage> messageList = new ArrayList<>();
    private List<String> mSmartReplyMessagesList = new ArrayList<>();
    private SmartReplyAdapter mSmartReplyAdapter;
    private RecyclerView mUserRecycler;
    private PersonMentionAdapter mUserAdapter;

    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    private Toolbar mToolbar;
    private TextView mToolbarText;

    private LinearLayout mReplyLo;
    private TextView mReply;
    private ImageButton mReplyCancel;
    private Comment mMyComment;

    private ConstraintLayout mAttachmentPreviewLo;
    private ImageView mAttachmentPreview, mAttachmentPreviewOverlay;
    private TextView mAttachmentPreviewEdit;
    private ImageButton mAttachmentPreviewCancel;
    private ProgressBar mAttachmentProgressBar;
    private ImageButton mAttachment;
    private MentionsEditText mCommentEditText;
    private String mCommentConvertedText;
    private ImageButton mCommentSend;
    private RecyclerView mCommentRecycler;
    private String mMyUid;

    private File mThumbFile;
    private List<UserLink> mLinks;

    private int mPreviousCommentLength;
    private QueryToken mCurrentQueryToken;
    private UserLink.PersonLoader people;
    private int mCommentMode;
    private String mCommentId;

    private File mFile;

    private String mPickerPath;
    private VideoPicker mVideoPicker;
    private CameraVideoPicker mVideoCameraPicker;
    private ImagePicker mImagePicker;
    private CameraImagePicker mImageCameraPicker;
    private int mProgress = 0;

    private int mGender;
    private FeedItem mFeedItem;
    private boolean mIsMine;
    private UserLink mUserLink;
    private int mScreenOrigin;
    private int mTimeJump = 0, videoDuration = 0;

    public static final int MODE_SCROLL = 1;
    public static final int MODE_COMMENT = 2;
    private Runnable currentPositionTracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empty when no uid has been stored.
        mMyUid = mPreferenceManager.getString("uid", "");

        handleIntent();

        setContentView(R.layout.activity_extended_feed);

        canPlayVideo = mGeneralManager.canPlayVideo();
        initUI();
        initButtons();

        mLinks = new ArrayList<>();

        // This is the user's draft comment. It is stamped with the current UTC time and holds the
        // shared mLinks list for mentions.
        mMyComment = new Comment("", mPreferenceManager.getString("user_nickname", ""), mMyUid, mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("country_code", ""), TimeFormats.FORMATTERUTC.format(new Date()), null, 0, false, mLinks);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/ExtendedPost");
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // A pending mention query is dropped first, so it cannot run after the views are gone.
        mQueryHandler.removeCallbacks(mQueryRunnable);

        //send back data
        finishWithResult(false);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The picker path is kept across recreation, because a camera or gallery pick can return
        // to a new instance of this activity.
        outState.putString("picker_path", mPickerPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Without the key, mPickerPath keeps whatever value it already had.
            if (savedInstanceState.containsKey("picker_path")) {
                mPickerPath = savedInstanceState.getString("picker_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // This runs every time the menu is prepared. Without clearing, each inflate would add a
        // second copy of every item.
        menu.clear();

        if (mIsMine) {
            getMenuInflater().inflate(R.menu.menu_post_extended_mine, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_post_extended, menu);
        }

        if (mFeedItem != null && mFeedItem.isTagged()) {
            menu.findItem(R.id.menu_remove_tag).setVisible(true);
        }

        // Repost is offered only for non-premium items of the listed media types. Type 2 qualifies
        // only when its relevance is not 1.
        menu.findItem(R.id.menu_repost).setVisible(mFeedItem != null && (!mFeedItem.isPremium() && (mFeedItem.getMediaType() == 1 || mFeedItem.getMediaType() == 11 || mFeedItem.getMediaType() == 5 || mFeedItem.getMediaType() == 15 ||
                mFeedItem.getMediaType() == 3 || mFeedItem.getMediaType() == 13 || mFeedItem.getMediaType() == 12 || (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() != 1) || mFeedItem.getMediaType() == 4 || mFeedItem.getMediaType() == 14 || mFeedItem.getMediaType() == 17 || mFeedItem.getMediaType() == 18
                || mFeedItem.getMediaType() == 8 || mFeedItem.getMediaType() == 22 || mFeedItem.getMediaType() == 20 || mFeedItem.getMediaType() == 21)));

        // Edit is hidden on the user's own posts of these media types, and on type 2 only when
        // relevance is 1.
        if (mFeedItem != null && mIsMine && (mFeedItem.getMediaType() == 9 || mFeedItem.getMediaType() == 10 ||
                mFeedItem.getMediaType() == 8 || mFeedItem.getMediaType() == 19 || (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() == 1))) {
            menu.findItem(R.id.menu_edit).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Guests get the sign-in dialog for every menu action except the Up button, which still
        // navigates back.
        if (GeneralManager.isGuest && item.getItemId() != android.R.id.home) {
            showGuestDialog();
            return true;
        }

        switch (item.getItemId()) {

            case R.id.menu_abuse:

                showAbuseDialog(mFeedItem.getUserId(), mFeedItem.getId(), 1, null);
                return true;

            case R.id.menu_delete:
                googleAnalyticsSendEvent("Feed", "DeletePost", null);
                // The delete request is sent and the screen closes straight away with a true
                // result, without waiting for the server's reply.
                mDataManager.requestFeedItemDelete(mFeedItem.getId());

                finishWithResult(true);

                return true;

            case R.id.menu_edit:
                googleAnalyticsSendEvent("Feed", "EditPost", null);

                Intent mPostIntent = (mFeedItem != null && mFeedItem.getMediaType() == 15 || mFeedItem.getMediaType() == 11 || mFeedItem.getMediaType() == 12 || mFeedItem.getMediaType() == 13 || mFeedItem.getMediaType() == 14) ?
                        new Intent(this, PostShareActivity.class).putExtra("FeedItem", mFeedItem).putExtra("isEditMode", true) :
                        new Intent(this, PostActivity.class).putExtra("FeedItem", mFeedItem).putExtra("isEditMode", true);

                // The edit screen scales up from the toolbar's edit item. The request code lets
                // the result be matched when it returns.
                View animatedView = findViewById(R.id.menu_edit);
                ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, mPostIntent, 9305, ActivityOptionsCompat.makeScaleUpAnimation(animatedView, animatedView.getLeft(),
                        animatedView.getTop(), animatedView.getWidth(), animatedView.getHeight()).toBundle());
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_remove_tag:

                googleAnalyticsSendEvent("Feed", "RemoveTag", null);

                mDataManager.requestRemoveMyTag(mFeedItem.getId(), 0, 1);

                return true;

            case R.id.menu_repost:

                googleAnalyticsSendEvent("Feed", "Share", null);
                // When this post is itself a share, the underlying shared item is passed on
                // instead of the wrapper.
                ShareFragment.newInstance((mFeedItem.getSharedFeedItem() != null) ? mFeedItem.getSharedFeedItem() : mFeedItem, mScreenOrigin).show(getSupportFragmentManager(), "share_dialog_fragment");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private ImagePickerCallback imageChooserListener = new ImagePickerCallback() {

        @Override
        public void onImagesChosen(List<ChosenImage> list) {
            // Only the first chosen image is used. A null list or a null first entry hides the
            // preview and re-enables the attach button so another pick can be made.
            if (list == null || list.get(0) == null) {
                showShutterMessage(null, getString(R.string.image_format_error_msg), 0, 0, null, null, null);

                mAttachmentPreviewLo.setVisibility(View.GONE);
                mAttachment.setEnabled(true);
            } else {
                final ChosenImage image = list.get(0);
                final File file = new File(image.getOriginalPath());
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());

                // Only PNG and JPEG files become attachments. Any other extension shows the format
                // error and changes no state.
                if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                    mFile = file;
                    //rename file to jpg if not jpg
                    if (!extension.equalsIgnoreCase("jpg")) {
                        mFile = mGeneralManager.renameFileExtensionToJpg(mFile, extension);
                    }

                    mPickerPath = mFile.getPath();
                    mMyComment.setType(1);

                    // Integer division truncates the size, so 2,560,000 bytes logs as 2500Kb.
                    Log.w(TAG, "incoming File size = " + file.length() / 1024 + "Kb, W= " + image.getWidth() + " H= " + image.getHeight());
                    // An image is rejected only when both sides are under 600: 599x599 is refused,
                    // while 800x400 and 400x800 are accepted.
                    if (image.getWidth() < 600 && image.getHeight() < 600) {
                        showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);

                        return;
                    }

                    //and rotate the image if needed
                    int rotate_degree;
                    // Orientation codes 3, 6 and 8 map to 180, 90 and 270 degrees. Any other
                    // value, including an unknown one, leaves the file as it is.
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

                    if (rotate_degree > 0) {
                        try {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotate_degree);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap bitmap_original = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                            // Decodes the whole file, rotates it and writes it back over the same
                            // path at JPEG quality 100, so the stored file is upright and
                            // JPEG-encoded whatever its orientation was.
                            Bitmap bitmap_rotated = Bitmap.createBitmap(bitmap_original, 0, 0, bitmap_original.getWidth(), bitmap_original.getHeight(), matrix, true);
                            bitmap_rotated.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(mFile));

                            // A 90 or 270 degree turn swaps the sides, for example 4000x3000
                            // becomes 3000x4000, so the picked image's size is refreshed from the
                            // rotated bitmap.
                            image.setWidth(bitmap_rotated.getWidth());
                            image.setHeight(bitmap_rotated.getHeight());

                            // Both bitmaps hold full-resolution pixels, so they are released at
                            // once instead of waiting for garbage collection.
                            bitmap_original.recycle();
                            bitmap_rotated.recycle();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Set after any rotation so the comment's dimensions match the file that is
                    // actually sent.
                    mMyComment.setWidth(image.getWidth());
                    mMyComment.setHeight(image.getHeight());

                    mAttachmentPreview.setImageURI(Uri.parse(mFile.getPath()));
                    mAttachmentPreviewOverlay.setVisibility(View.GONE);
                    mAttachmentPreviewEdit.setVisibility(View.VISIBLE);

                    Log.e(TAG, "ImageChooserListener finished");
                } else {
                    showShutterMessage(null, getString(R.string.image_format_error_msg), 0, 0, null, null, null);
                }
            }
        }

        @Override
        public void onError(final String secondaryText) {
            Log.e(TAG, TextUtils.isEmpty(secondaryText) ? "secondaryText null" : secondaryText);
            mAttachmentPreviewLo.setVisibility(View.GONE);
            mAttachment.setEnabled(true);

            showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
        }


    };

    private VideoPickerCallback videoChooserListener = new VideoPickerCallback() {

        @Override
        public void onVideosChosen(List<ChosenVideo> chosenVideos) {
            // Only the first chosen video is used. A null list or a null first entry changes
            // nothing.
            if (chosenVideos != null && chosenVideos.get(0) != null) {
                ChosenVideo chosenVideo = chosenVideos.get(0);

                if (chosenVideo != null) {
                    mAttachment.setEnabled(true);
                    if (chosenVideo != null) {
                        mPickerPath = chosenVideo.getOriginalPath();
                        mFile = new File(mPickerPath);

                        // A video comment is type 2 and an image comment is type 1. The thumbnail
                        // stands in as the preview.
                        mMyComment.setType(2);
                        mThumbFile = new File(chosenVideo.getPreviewThumbnail());
                        mAttachmentPreviewLo.setVisibility(View.VISIBLE);
                        mAttachmentPreview.setImageURI(Uri.fromFile(mThumbFile));
                        // The overlay marks the preview as a video. The edit action is offered
                        // only for images.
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

        @Override
        public void onError(String errorMessage) {
            mAttachmentPreviewLo.setVisibility(View.GONE);
            showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
            mAttachment.setEnabled(true);
        }
    };

    /**
     * Logs media source events only. Load errors print their stack trace and are not rethrown.
     */
    private MediaSourceEventListener adsListener = new MediaSourceEventListener() {

        @Override
        public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.i(TAG, "onMediaPeriodCreated");
        }

        @Override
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

        @Override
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
}
