package com.fentenex.csa.activities;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.ChatConnectionManager;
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
import com.otaliastudios.cameraview.CameraView;
import im.ene.toro.widget.Container;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;

/**
 * Chat screen. It also acts as the mention source for the text field, receiving query tokens and
 * controlling the visibility of the suggestion list.
 */
public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {

    static final String CONVERSATION = "conversation";
    static final String CONVERSATION_MESSAGES = "conversation_messages";

    private String mLastSentText;

    static final int QUICK_VIDEO = 3;
    static final int QUICK_AUDIO = 4;

    private static final String TAG = "ChatActivity";

    /**
     * Request codes for startActivityForResult. They must stay distinct so each result can be told
     * apart.
     */
    private static final int PLACE_PICKER_REQUEST = 59;

    static final int NORMAL = 0;
    private static final int PREVIEW_REQUEST = 60;

    private File mFile;
    private File mThumbFile;
    private int mAttachmentWidth;
    private int mAttachmentHeight;
    private CameraImagePicker mImageCameraPicker;
    private ImagePicker mImagePicker;
    private VideoPicker mVideoPicker;
    private CameraVideoPicker mVideoCameraPicker;

    private String mPickerPath;
    private ProgressBar mProgressBar;
    private LinearLayout mChatTrashLO;
    private TextView mTrashText;
    private ImageButton mTrash;
    private TextView mTrashTime;
    private LinearLayout mTrashTextLO;

    private boolean isVideoCanceled;
    private int CANCEL_THRASHOLD;
    private ImageButton mQuickAudio;
    private ImageButton mQuickVideo;

    private boolean recording = false;

    private RecyclerView mEmojiKB;

    /**
     * Set while a media picker is in progress. The picker callbacks below clear it.
     */
    private boolean mGettingMediaLock;
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;

    private List<TextMessage> messageList = new ArrayList<>();
    private List<String> mSmartReplyMessagesList = new ArrayList<>();
    private ChatAdapter mChatAdapter;

    private AudioManager audio;
    private boolean isLoadingMore;
    private Button mAccept;
    private ImageButton mAttachment;
    private File mAudioFile;
    private FrameLayout mCameraLO;
    private TextView mCameraTimer;
    private ImageView mCameraTimerIcon;
    private CameraView mCameraView;
    private LinearLayout mChatActionsBar;
    private FrameLayout mChatActionsBarLO;
    private ChatConnectionManager mChatConnectionManager;
    private LinearLayoutManagerFixed mChatLayoutManager;
    private Container mChatRecycler;
    private LinearLayout mChatRequestOverlayLo;
    private ImageButton mChatScroll;
    private boolean mChatSwapped;
    private LinearLayout mChatTextBar;
    private ConversationItem mConversation;
    private ConversationMessages mConversationMessages;
    private QueryToken mCurrentQueryToken;
    private Button mDecline;
    private boolean mDontDisconnectOnPause;
    private EmojiAdapter mEmojiAdapter;
    private ImageButton mEmoticon;
    private long mFileLength;
    private String mFilterType;
    private SimpleDateFormat mFormatMinSec;
    private SimpleDateFormat mFormatShort;
    private Handler mHandler;
    private boolean mIsRecordingAudio;
    private boolean mIsRequest;
    private List<UserLink> mLinks;
    private ImageButton mLocation;
    private Menu mMenu;
    private IncomingChatMessageListener mMessageListener;
    private TextView mPresence;
    private LinearLayout mPresenceBar;
    private MediaRecorder mRecorder;
    private Button mSend;
    private BroadcastReceiver mServiceReceiver;
    private SmartReplyAdapter mSmartReplyAdapter;
    private RecyclerView mSmartReplyRecycler;
    private FentenexEditText mText;
    private Toolbar mToolbar;
    private ImageView mToolbarImage;
    private TextView mToolbarText;
    private TextView mToolbarTitle;
    private Handler mTypingHandler;
    private PersonMentionAdapter mUserAdapter;
    private RecyclerView mUserRecycler;
    private File mVideoFile;
    private String mSendingMessageType = "image";
    private int mAttachmentType = 0;

    private ImagePickerCallback imageChooserListener = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> list) {
            // The spinner and the media lock are cleared before any check, so every return below
            // leaves them reset.
            mProgressBar.setVisibility(View.GONE);
            mGettingMediaLock = false;

            // Only the first chosen image is used, even when the picker returns several.
            if (list != null && list.get(0) != null) {
                // Handle image rotation.
                ChosenImage image = list.get(0);
                File tempFile = new File(image.getOriginalPath());

                String  rr =MimeTypeMap.getFileExtensionFromUrl(tempFile.getPath());

                // Only png, jpg and jpeg extensions pass. equalsIgnoreCase lets upper-case
                // extensions such as "JPG" through.
                if (rr.equalsIgnoreCase("png") || rr.equalsIgnoreCase("jpg") || rr.equalsIgnoreCase("jpeg") ){

                }
                else{
                    showShutterMessage(null,getString(R.string.image_format_error_msg), 0, 0, null, null, null);
                    mProgressBar.setVisibility(View.GONE);
                    // Action buttons are released only on the format error and in onError. The
                    // too-small return leaves them as they are.
                    releaseActionButtons();
                    return;
                }

                mFile = tempFile;
                // Rename File extensions to .jpg.
                if (rr.equalsIgnoreCase("jpg")) {
                } else {
                    mFile = FentenexBaseActivity.mGeneralManager.renameFileExtensionToJpg(mFile, rr);
                }

                Log.w(TAG, "incoming File size = " + tempFile.length() / 1024 + "Kb, W= " + image.getWidth() + " H= " + image.getHeight());
                // An image is rejected only when both sides are under 600 pixels. A 500x800 image
                // still passes.
                if (image.getWidth() < 600 && image.getHeight() < 600) {
                    showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
                    return;
                }

                int degrees = 0;

                switch (image.getOrientation()) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        degrees = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                }

                // Only an EXIF rotation is undone here. Flipped, transposed or undefined
                // orientations leave degrees at 0, so the file is passed on unchanged.
                if (degrees > 0 ) { //Rotate image
                    try {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                        Bitmap rotatedBitmap =  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // The rotated bitmap is written as JPEG at quality 100 over the same file
                        // it was decoded from, so the preview and upload see the upright image.
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(mFile));
                        //set correct dimensions for upload.
                        image.setWidth(rotatedBitmap.getWidth());
                        image.setHeight(rotatedBitmap.getHeight());
                        bitmap.recycle();
                        rotatedBitmap.recycle();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // These are the dimensions recorded for upload, taken after any rotation.
                mAttachmentWidth = image.getWidth();
                mAttachmentHeight = image.getHeight();
                // The result of the preview screen returns under PREVIEW_REQUEST, with the path of
                // the possibly renamed and rotated file.
                startActivityForResult(new Intent(ChatActivity.this, ChatAttachmentPreviewActivity.class).putExtra("typeIcon", "image").putExtra("filePath", mFile.getPath()), PREVIEW_REQUEST);

                Log.e(TAG, "ImageChooserListener finished");
            } else {
                showShutterMessage(null,getString(R.string.image_format_error_msg), 0, 0, null, null, null);
            }
        }
        @Override
        public void onError(String s) {
            // An empty or null picker message is replaced so the log line is never blank.
            String test = TextUtils.isEmpty(s) ? "secondaryText null" : s;
            Log.e(TAG, test);
            mGettingMediaLock = false;
            mProgressBar.setVisibility(View.GONE);
            releaseActionButtons();
            showShutterMessage(getString(R.string.unable_to_select_image),"", 0, 0, null, null, null);
        }
    };

    private VideoPickerCallback videoChooserListener = new VideoPickerCallback() {
        @Override
        public void onVideosChosen(List<ChosenVideo> list) {
            if (list != null && list.get(0) != null) {
                // Only the first chosen video is used.
                ChosenVideo video = list.get(0);
                if (video != null) {
                    mFile = new File(video.getOriginalPath());
                    // The preview thumbnail produced by the picker is kept next to the video file.
                    mThumbFile = new File(video.getPreviewThumbnail());
                    // The message type changes to "video" only here. It starts as "image".
                    mSendingMessageType = "video";
                    startActivityForResult(new Intent(ChatActivity.this, ChatAttachmentPreviewActivity.class).putExtra("typeIcon", "video").putExtra("filePath", mFile.getPath()), PREVIEW_REQUEST);

                } else {
                    showGeneralErrorDialog("Video load", "We could not load this Video", 0);
                }
                // The spinner and lock are cleared here only when the list has a first entry.
                mProgressBar.setVisibility(View.GONE);
                mGettingMediaLock = false;
            }
        }

        @Override
        public void onError(String s) {
            mGettingMediaLock = false;
            releaseActionButtons();
            mProgressBar.setVisibility(View.GONE);
            showShutterMessage(getString(R.string.unable_to_select_image),"", 0, 0, null, null, null);
        }
    };

    private UserLink.PersonLoader people;
    private SmartReplyGenerator smartReply;
}
