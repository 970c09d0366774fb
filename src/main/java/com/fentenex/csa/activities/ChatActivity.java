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
import android.content.Context;
import android.os.Bundle;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.xmpp.ChatAttachmentExtension;
import com.fentenex.core.utility.xmpp.ChatConsumeExtension;
import com.fentenex.core.utility.xmpp.ChatDataExtension;
import com.fentenex.core.utility.xmpp.ChatEmojiExtension;
import com.fentenex.core.utility.xmpp.ChatFastVideoExtension;
import com.fentenex.core.utility.xmpp.ChatFastVoiceExtension;
import com.fentenex.core.utility.xmpp.ChatImageExtension;
import com.fentenex.core.utility.xmpp.ChatLocationExtension;
import com.fentenex.core.utility.xmpp.ChatOneTimeImageExtension;
import com.fentenex.core.utility.xmpp.ChatOneTimeVideoExtension;
import com.fentenex.core.utility.xmpp.ChatVideoExtension;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.EntityBareJid;
import android.Manifest;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.libraries.places.api.model.Place;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.KeyboardUtils;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.rtchagas.pingplacepicker.PingPlacePicker;
import java.util.UUID;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smackx.chatstates.ChatState;
import android.app.NotificationManager;
import android.media.MediaMetadataRetriever;
import android.os.ParcelUuid;
import android.os.SystemClock;
import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UploadMetadata;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.mlkit.nl.smartreply.SmartReply;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.ItemDecorationGridSpacing;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import com.fentenex.core.model.Album;
import com.fentenex.csa.managers.GeneralManager;
import java.util.regex.Matcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import androidx.core.content.ContextCompat;
import java.util.GregorianCalendar;
import java.util.Random;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.smartreply.SmartReplySuggestion;
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import java.util.TimeZone;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import java.io.IOException;
import net.ypresto.qtfaststart.QtFastStart;
import android.content.ActivityNotFoundException;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.csa.utility.AppRegex;
import im.ene.toro.media.VolumeInfo;
import android.widget.BaseAdapter;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.fentenex.core.model.Picture;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;

/**
 * Chat screen. It also acts as the mention source for the text field, receiving query tokens and
 * controlling the visibility of the suggestion list.
 *
 * Chat screen for one conversation. Incoming XMPP messages from the open conversation's peer are
 * added to the list; messages from anyone else only raise an in-app banner that can open their
 * conversation.
 *
 * Chat screen for one conversation: sends text, mentions and attachments through the connection
 * manager, pages older messages and handles incoming chat requests.
 *
 * Chat screen. The three Spyglass interfaces let the input field receive mention queries and show
 * or hide the matching suggestions.
 *
 * Chat screen that also drives the @-mention and hashtag suggestion list below the input field.
 */
public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {

    /**
     * Bundle keys with the same text as the literals onCreate and onSaveInstanceState use for the
     * saved conversation and its message list; the constants and the literals have to stay equal
     * if either one changes.
     */
    static final String CONVERSATION = "conversation";
    static final String CONVERSATION_MESSAGES = "conversation_messages";

    /**
     * Text of the last message sent from the field, after the send button has rewritten its
     * mentions. SystemEvent 20 builds its confirmed row from it and falls back to an empty string
     * while it is still null.
     */
    private String mLastSentText;

    /**
     * These equal the state numbers changeAttachmentBar takes for the quick video bar (3) and the
     * quick audio bar (4); the touch listeners pass the literal numbers.
     */
    static final int QUICK_VIDEO = 3;
    static final int QUICK_AUDIO = 4;

    private static final String TAG = "ChatActivity";

    /**
     * Request code the location button passes to startActivityForResult; onActivityResult tests
     * the literal 59, so the two values must agree.
     */
    private static final int PLACE_PICKER_REQUEST = 59;

    /**
     * State 0 is the normal action bar that changeAttachmentBar restores after every quick
     * recording ends.
     */
    static final int NORMAL = 0;
    /**
     * Request code for ChatAttachmentPreviewActivity, started by both picker callbacks; the
     * preview branch of onActivityResult checks the literal 60, so the two must agree.
     */
    private static final int PREVIEW_REQUEST = 60;

    /**
     * The attachment under way. Picker callbacks, the preview result, the quick audio and video
     * recorders and fastStart each replace it, and the UploadMetadata handler reads it, so only
     * one attachment can be in flight at a time; a second one started early would overwrite the
     * first.
     */
    private File mFile;
    /**
     * Preview image produced by a video picker. fastStart passes it to the upload, and the default
     * upload branch passes it only when the type is one_time_video.
     */
    private File mThumbFile;
    /**
     * Pixel size sent in MediaMetadata. Images set it from the picked and possibly rotated bitmap;
     * videos set it in fastStart from stream metadata, swapped for 90 and 270 degree rotations.
     */
    private int mAttachmentWidth;
    private int mAttachmentHeight;
    /**
     * Pickers are created fresh by pickImage, takeImage, pickVideo and takeVideo; onActivityResult
     * rebuilds one when it is null, which is the case after the activity was recreated while the
     * picker was open.
     */
    private CameraImagePicker mImageCameraPicker;
    private ImagePicker mImagePicker;
    private VideoPicker mVideoPicker;
    private CameraVideoPicker mVideoCameraPicker;

    /**
     * Output path returned by the camera pickers. It is saved in the instance state under
     * picker_path so a rebuilt CameraImagePicker or CameraVideoPicker can still find the file the
     * camera wrote.
     */
    private String mPickerPath;
    // UI
    private ProgressBar mProgressBar;
    /**
     * Trash row shown while a quick recording is held; mTrash switches between two icons as the
     * drag crosses CANCEL_THRASHOLD, and mTrashTime counts the held seconds.
     */
    private LinearLayout mChatTrashLO;
    private TextView mTrashText;
    private ImageButton mTrash;
    private TextView mTrashTime;
    private LinearLayout mTrashTextLO;

    /**
     * Set when a quick video press ends, and set false when the 15 second limit stops it.
     * onVideoTaken reads it after stopVideo to decide between deleting the file and uploading it,
     * so it has to be set before stopVideo is called.
     */
    private boolean isVideoCanceled;
    /**
     * Raw screen X in pixels from the chat_cancel_threshold dimension. Releasing a quick recording
     * with the finger left of this X cancels it, and moving past it changes the trash icon.
     */
    private int CANCEL_THRASHOLD;
    private ImageButton mQuickAudio;
    // Video noLimit Button and Audio record
    private ImageButton mQuickVideo;

    /**
     * True from a quick video press until release or the time limit. The delayed start task checks
     * it, so a release within 800 ms means takeVideo never runs.
     */
    private boolean recording = false;

    // Layout stuff
    private RecyclerView mEmojiKB;

    /**
     * True while a gallery or camera picker is open. It stops a second picker from starting, skips
     * the history reload in onResume so returning from the picker does not reload, and makes back
     * ask before leaving. releaseActionButtons and the picker callbacks clear it.
     */
    private boolean mGettingMediaLock;
    /**
     * mQueryRunnable is the suggestion request onQueryReceived posts on mQueryHandler after a
     * delay; onDestroy removes it so it cannot run after the screen has gone.
     */
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;

    /**
     * History passed to smart reply; only messages sent from this screen are added here.
     *
     * Conversation history handed to the smart reply generator.
     */
    private List<TextMessage> messageList = new ArrayList<>();
    /**
     * Suggestions shown by SmartReplyAdapter; generateSmartReply replaces the whole list on each
     * successful result, and the adapter reads it by index.
     */
    private List<String> mSmartReplyMessagesList = new ArrayList<>();
    private ChatAdapter mChatAdapter;

    /**
     * Used only to read the system stream volume when a quick video row is unmuted.
     */
    private AudioManager audio;
    /**
     * Guards the scroll listener so only one older-page request is outstanding at a time; the
     * ConversationMessages handler clears it.
     */
    private boolean isLoadingMore;
    /**
     * Set once initUI and initButtons have added the list dividers and the keyboard, text and scroll
     * listeners. A new intent runs both again, and these stay added once.
     */
    private boolean mListenersAdded;
    private Button mAccept;
    private ImageButton mAttachment;
    private File mAudioFile;
    private FrameLayout mCameraLO;
    private TextView mCameraTimer;
    private ImageView mCameraTimerIcon;
    private CameraView mCameraView;
    private LinearLayout mChatActionsBar;
    private FrameLayout mChatActionsBarLO;
    /**
     * Taken from the general manager on the first onResume; later resumes reconnect it when it is
     * no longer authenticated.
     */
    private ChatConnectionManager mChatConnectionManager;
    private LinearLayoutManagerFixed mChatLayoutManager;
    private Container mChatRecycler;
    private LinearLayout mChatRequestOverlayLo;
    private ImageButton mChatScroll;
    /**
     * From the IsSwapped extra. When true, each loaded page copies the other user's nickname,
     * picture, favourite flag and country into mConversation; the banner intents set it because
     * they open the screen with an item that carries little more than the sender id.
     */
    private boolean mChatSwapped;
    private LinearLayout mChatTextBar;
    private ConversationItem mConversation;
    // Business
    private ConversationMessages mConversationMessages;
    private QueryToken mCurrentQueryToken;
    private Button mDecline;
    /**
     * Set before opening a picker or the place picker so onPause neither sends the gone state nor
     * disconnects XMPP while the other activity is on top; each onActivityResult branch that
     * handles those results clears it.
     */
    private boolean mDontDisconnectOnPause;
    private EmojiAdapter mEmojiAdapter;
    private ImageButton mEmoticon;
    /**
     * Length of the last quick voice note in whole seconds, carried into the loading row by the
     * UploadMetadata handler.
     */
    private long mFileLength;
    /**
     * Filter passed with history requests; an empty or null value is sent as inbox.
     */
    private String mFilterType;
    /**
     * mFormatMinSec shows the quick video countdown and mFormatShort the HH:mm time printed on
     * every row.
     */
    private SimpleDateFormat mFormatMinSec;
    private SimpleDateFormat mFormatShort;
    /**
     * One handler is shared by the typing-paused timer, the quick audio start and second counter,
     * and the quick video start, countdown and limit. Every removeCallbacksAndMessages(null) on it
     * cancels the pending tasks of all of these together.
     */
    private Handler mHandler;
    /**
     * True while the quick audio button is held; the delayed start checks it so a short tap never
     * starts the recorder.
     */
    private boolean mIsRecordingAudio;
    /**
     * From the IsRequest extra; when true initUI shows the accept and decline overlay in place of
     * the input bars.
     */
    private boolean mIsRequest;
    /**
     * Mentions placed in the current draft by PersonMentionAdapter, each with start and end
     * offsets into the field. The text watcher shifts them on edits, and the send button rewrites
     * them and clears the list after a successful send.
     */
    private List<UserLink> mLinks;
    private ImageButton mLocation;
    /**
     * Kept from onCreateOptionsMenu so the block and unblock events can retitle the block item and
     * the menu key can trigger the settings item.
     */
    private Menu mMenu;
    /**
     * Built in onCreate and handed to createChat when SystemEvent 201 arrives, so no stanza
     * reaches this screen before the connection is authenticated.
     */
    private IncomingChatMessageListener mMessageListener;
    private TextView mPresence;
    private LinearLayout mPresenceBar;
    private MediaRecorder mRecorder;
    private Button mSend;
    /**
     * Created and registered on each onResume and unregistered on each onPause, so at most one
     * receiver is registered at a time.
     */
    private BroadcastReceiver mServiceReceiver;
    private SmartReplyAdapter mSmartReplyAdapter;
    private RecyclerView mSmartReplyRecycler;
    private FentenexEditText mText;
    // UI elements
    private Toolbar mToolbar;
    private ImageView mToolbarImage;
    private TextView mToolbarText;
    private TextView mToolbarTitle;
    /**
     * Drives the typing row animation; it is set only while a typing row sits at the top of the
     * list and is nulled when that row is removed.
     */
    private Handler mTypingHandler;
    private PersonMentionAdapter mUserAdapter;
    private RecyclerView mUserRecycler;
    /**
     * Output file of the quick camera, named with a random number each time setupQuickCam runs;
     * onVideoTaken deletes it when the recording was cancelled.
     */
    private File mVideoFile;
    /**
     * Message type of the attachment being prepared. It selects the upload path in the
     * UploadMetadata handler and becomes the type of the local row, which in turn picks the
     * adapter row kind. Values set in this class include image, video, one_time_image,
     * one_time_video, fast_voice and fast_video.
     */
    private String mSendingMessageType = "image";
    /**
     * Action waiting on permissions: 1 camera image, 2 camera video, 3 gallery image, 4 gallery
     * video, and -1 set by the quick buttons. onRequestPermissionsResult reads it to resume the
     * chosen action after a grant.
     */
    private int mAttachmentType = 0;

    /**
     * Handles a chosen or captured image: checks the extension and size, turns the file into a
     * .jpg, rotates the pixels to match the EXIF orientation, records the final size and opens the
     * preview screen. Nothing is sent here; sending starts from the preview result in
     * onActivityResult.
     */
    private ImagePickerCallback imageChooserListener = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> list) {
            mProgressBar.setVisibility(View.GONE);
            mGettingMediaLock = false;

            // Only the first chosen image is used; any others in the list are ignored.
            if (list != null && list.get(0) != null) {
                // Handle image rotation.
                ChosenImage image = list.get(0);
                File tempFile = new File(image.getOriginalPath());

                // The extension is the text after the last dot. A name without a dot gives
                // lastIndexOf -1, so the whole name is taken and fails the check. For IMG_1.JPEG
                // the extension is JPEG and is accepted, because all three comparisons ignore
                // case.
                String  rr =tempFile.getName().substring(tempFile.getName().lastIndexOf('.') + 1);

                // The empty branch lets png, jpg and jpeg fall through; any other extension shows
                // the format error, hides the progress bar and releases the action buttons.
                if (rr.equalsIgnoreCase("png") || rr.equalsIgnoreCase("jpg") || rr.equalsIgnoreCase("jpeg") ){

                }
                else{
                    showShutterMessage(null,getString(R.string.image_format_error_msg), 0, 0, null, null, null);
                    mProgressBar.setVisibility(View.GONE);
                    releaseActionButtons();
                    return;
                }

                mFile = tempFile;
                // Rename File extensions to .jpg.
                if (rr.equalsIgnoreCase("jpg")) {
                } else {
                    // Only a jpg extension, in any case, keeps its name; png and jpeg files are
                    // passed to renameFileExtensionToJpg, and the returned file replaces mFile
                    // before any rotation writes to it.
                    mFile = FentenexBaseActivity.mGeneralManager.renameFileExtensionToJpg(mFile, rr);
                }

                Log.w(TAG, "incoming File size = " + tempFile.length() / 1024 + "Kb, W= " + image.getWidth() + " H= " + image.getHeight());
                // An image is refused only when both sides are under 600 px: 500x500 is refused,
                // while 500x800 passes because its height reaches 600.
                if (image.getWidth() < 600 && image.getHeight() < 600) {
                    showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
                    return;
                }

                // Only the four plain rotations are mapped; mirrored or undefined EXIF values keep
                // 0, and the file is then not rewritten.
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

                // Rotation rewrites mFile in place: the file is decoded in full, rotated through
                // the matrix and written back as JPEG at quality 100. An IOException is printed
                // and the unrotated file and sizes are used instead.
                if (degrees > 0 ) { //Rotate image
                    try {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                        // createBitmap with a 90 or 270 degree matrix swaps the sides, so a
                        // 1080x810 picture becomes 810x1080; the sizes set just below take the
                        // rotated values for the upload.
                        Bitmap rotatedBitmap =  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        try (FileOutputStream out = new FileOutputStream(mFile)) {
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                        //set correct dimensions for upload.
                        image.setWidth(rotatedBitmap.getWidth());
                        image.setHeight(rotatedBitmap.getHeight());
                        // Both bitmaps are recycled once the file is written, so the decoded
                        // pixels of a large image are freed at once.
                        bitmap.recycle();
                        rotatedBitmap.recycle();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Kept for the MediaMetadata of the image upload in the UploadMetadata handler.
                mAttachmentWidth = image.getWidth();
                mAttachmentHeight = image.getHeight();
                // The preview screen returns with request code 60 and an AttachmentFile extra,
                // which onActivityResult then uploads.
                startActivityForResult(new Intent(ChatActivity.this, ChatAttachmentPreviewActivity.class).putExtra("typeIcon", "image").putExtra("filePath", mFile.getPath()), PREVIEW_REQUEST);

                Log.e(TAG, "ImageChooserListener finished");
            } else {
                showShutterMessage(null,getString(R.string.image_format_error_msg), 0, 0, null, null, null);
            }
        }
        // Picker failure: clears the lock and releases the action buttons so another attachment
        // can be tried; an empty error text is logged with a placeholder.
        @Override
        public void onError(String s) {
            String test = TextUtils.isEmpty(s) ? "secondaryText null" : s;
            Log.e(TAG, test);
            mGettingMediaLock = false;
            mProgressBar.setVisibility(View.GONE);
            releaseActionButtons();
            showShutterMessage(getString(R.string.unable_to_select_image),"", 0, 0, null, null, null);
        }
    };

    /**
     * Handles a chosen or recorded video: keeps the file and its preview thumbnail, marks the type
     * as video and opens the preview screen; the preview result starts the upload.
     */
    private VideoPickerCallback videoChooserListener = new VideoPickerCallback() {
        @Override
        public void onVideosChosen(List<ChosenVideo> list) {
            if (list != null && list.get(0) != null) {
                ChosenVideo video = list.get(0);
                if (video != null) {
                    mFile = new File(video.getOriginalPath());
                    // The thumbnail exists because pickVideo and takeVideo ask their pickers for
                    // preview images.
                    mThumbFile = new File(video.getPreviewThumbnail());
                    mSendingMessageType = "video";
                    startActivityForResult(new Intent(ChatActivity.this, ChatAttachmentPreviewActivity.class).putExtra("typeIcon", "video").putExtra("filePath", mFile.getPath()), PREVIEW_REQUEST);

                } else {
                    showGeneralErrorDialog("Video load", "We could not load this Video", 0);
                }
                // The progress bar and lock are cleared only inside the branch for a returned
                // list.
                mProgressBar.setVisibility(View.GONE);
                mGettingMediaLock = false;
            }
        }

        // A video picker failure is handled like an image picker failure and shows the same
        // message.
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

    /**
     * Sets up the screen in a fixed order: intent extras first, then layout and formatters, then
     * any saved state over the intent values, then the XMPP listener, and last the views and their
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before the saved-state restore below: it resets mConversationMessages to an
        // empty list and reads the conversation from the intent, and a saved bundle then overrides
        // both. A null conversation finishes the activity, though the rest of onCreate still runs.
        handleIntent();

        setContentView(R.layout.activity_chat);

        mFormatMinSec = new SimpleDateFormat("mm:ss");
        mFormatShort = new SimpleDateFormat("HH:mm");
        // Read once here; both quick recorders compare the raw touch X against it on every move
        // and release.
        CANCEL_THRASHOLD = getResources().getDimensionPixelSize(R.dimen.chat_cancel_threshold);
        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        if (savedInstanceState != null)
        {
            mConversation = (ConversationItem) savedInstanceState.getSerializable("conversation");
            mConversationMessages = (ConversationMessages) savedInstanceState.getSerializable("conversation_messages");
        }

        // Smack may call this off the main thread, so the whole body is posted with runOnUiThread
        // before it touches the list or the adapter.
        mMessageListener = new IncomingChatMessageListener()
        {
            @Override
            public void newIncomingMessage(EntityBareJid from, final Message message, Chat chat)
            {
                Log.i(TAG, "Xmpp message received: '" + message);

                ChatActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The sender id is the part of the unescaped from address before the first
                        // @; a from of user1@host/res gives user1. Only a match with the open
                        // conversation's fromUserId puts the message into this list.
                        String fromUser = message.getFrom().asUnescapedString().split("@")[0];
                        if ((mConversation != null) && (fromUser.equals(mConversation.getFromUserId())))
                        {
                            // Only chat and normal stanzas act; groupchat and headline are dropped
                            // and error is only logged.
                            switch (message.getType())
                            {
                                case chat:
                                    // Each branch that adds or changes rows sets success; if it
                                    // stays false, an unknown row is added afterwards so the
                                    // stanza still shows up.
                                    boolean success = false;
                                    // A chat state only toggles the typing row: composing adds it,
                                    // paused, inactive and gone remove it, and active is only
                                    // logged.
                                    if (message.hasExtension("http://jabber.org/protocol/chatstates"))
                                    {
                                        ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");

                                        switch (chatStateExtension.getChatState())
                                        {
                                            case active:
                                                Log.w(TAG, from + ": is active..");
                                                break;
                                            case composing:
                                                Log.w(TAG, from + " is typing..");
                                                setTyping(true);
                                                break;
                                            case paused:
                                                Log.w(TAG, from + ": is paused..");
                                                setTyping(false);
                                                break;
                                            case inactive:
                                                Log.w(TAG, from + ": is inactive..");
                                                setTyping(false);
                                                break;
                                            case gone:
                                                Log.w(TAG, from + ": is gone..");
                                                setTyping(false);
                                                break;
                                        }
                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatread"))
                                    {
                                        Log.w(TAG, from + ": read..");
                                        // The peer has read the conversation now, so the newest
                                        // own row created at or before the current time gets the
                                        // read mark and the list redraws.
                                        setLastReadTime(System.currentTimeMillis(), true);
                                        mChatAdapter.notifyDataSetChanged();
                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatconsumed"))
                                    {
                                        Log.w(TAG, from + ": consumed..");
                                        // Removes the row whose id the extension carries and
                                        // redraws the list.
                                        ChatConsumeExtension extension = (ChatConsumeExtension) message.getExtension("http://jabber.org/protocol/chatconsumed");
                                        mConversationMessages.removeMessage(extension.getMessageId());
                                        mChatAdapter.notifyDataSetChanged();
                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatattachment"))
                                    {
                                        setTyping(false);

                                        ChatAttachmentExtension extension = (ChatAttachmentExtension) message.getExtension("http://jabber.org/protocol/chatattachment");
                                        Log.w(TAG, from + ": Attachment.. extension = " + extension.getType() + " , " + extension.getSource());
                                        // Attachment rows use the stanza id in lower case as their
                                        // id and the extension's source as their text; the adapter
                                        // puts that text into the download URL as the media id.
                                        // Each received row is followed by a read receipt, a
                                        // redraw and a sound.
                                        mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getSource(), extension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), false, false), true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);
                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatimage"))
                                    {
                                        setTyping(false);

                                        ChatImageExtension extension = (ChatImageExtension) message.getExtension("http://jabber.org/protocol/chatimage");
                                        Log.w(TAG, from + ": Attachment.. extension = " + extension.getType() + " , " + extension.getSource());
                                        mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getSource(), extension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), false, false), true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);

                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatvideo"))
                                    {
                                        setTyping(false);

                                        ChatVideoExtension extension = (ChatVideoExtension) message.getExtension("http://jabber.org/protocol/chatvideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + extension.getType() + " , " + extension.getSource());
                                        mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getSource(), extension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), false, false), true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);

                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatfastvoice"))
                                    {
                                        setTyping(false);

                                        ChatFastVoiceExtension extension = (ChatFastVoiceExtension) message.getExtension("http://jabber.org/protocol/chatfastvoice");
                                        Log.w(TAG, from + ": Attachment.. extension = " + extension.getType() + " , " + extension.getSource());
                                        // Voice notes use the longer constructor so the
                                        // extension's length is stored on the row together with
                                        // the source.
                                        mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getSource(), extension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), null, extension.getLength(), false, false), true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);

                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatfastvideo"))
                                    {
                                        setTyping(false);

                                        ChatFastVideoExtension extension = (ChatFastVideoExtension) message.getExtension("http://jabber.org/protocol/chatfastvideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + extension.getType() + " , " + extension.getSource());
                                        mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getSource(), extension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), false, false), true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);

                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatonetimeimage"))
                                    {
                                        setTyping(false);

                                        ChatOneTimeImageExtension extension = (ChatOneTimeImageExtension) message.getExtension("http://jabber.org/protocol/chatonetimeimage");
                                        Log.w(TAG, from + ": Attachment.. extension = " + extension.getType() + " , " + extension.getSource());
                                        // One-time media keep the creation time sent in the data
                                        // extension when there is one; without it the local
                                        // FORMATTER is used here, while the other branches use
                                        // FORMATTERUTC.
                                        String timestamp = (message.hasExtension("data", "jabber:client")) ?  ((ChatDataExtension) message.getExtension("data", "jabber:client")).getCreated() : TimeFormats.FORMATTER.format(new Date());
                                        mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getSource(), extension.getType(), timestamp, false, false), true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);

                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatonetimevideo"))
                                    {
                                        setTyping(false);

                                        ChatOneTimeVideoExtension extension = (ChatOneTimeVideoExtension) message.getExtension("http://jabber.org/protocol/chatonetimevideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + extension.getType() + " , " + extension.getSource());
                                        String timestamp = (message.hasExtension("data", "jabber:client")) ?  ((ChatDataExtension) message.getExtension("data", "jabber:client")).getCreated() : TimeFormats.FORMATTER.format(new Date());
                                        mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getSource(), extension.getType(), timestamp, false, false), true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);
                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatemoji"))
                                    {
                                        setTyping(false);

                                        ChatEmojiExtension extension = (ChatEmojiExtension) message.getExtension("http://jabber.org/protocol/chatemoji");
                                        Log.w(TAG, from + ": Emoji.. extension code = " + extension.getCode());

                                        // Only emoji codes known to this app are shown; others fall back to "unknown"
                                        Set<String> set1 = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.emoji_array)));
                                        // The received code is wrapped in a one-element set and
                                        // intersected with the known codes, so set2 is non-empty
                                        // only when the code is in emoji_array; any other code
                                        // leaves success false and the stanza becomes an unknown
                                        // row.
                                        Set<String> set2 = new HashSet<>(Arrays.asList(extension.getCode()));
                                        set2.retainAll(set1);
                                        if (set2.size() > 0)
                                        {
                                            mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                    extension.getCode(), "emoji", TimeFormats.FORMATTERUTC.format(new Date()), false, false), true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                            mGeneralManager.playSound(8,1);
                                            success = true;
                                        }
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatlocation"))
                                    {
                                        setTyping(false);

                                        ChatLocationExtension extension = (ChatLocationExtension) message.getExtension("http://jabber.org/protocol/chatlocation");
                                        Log.w(TAG, from + ": Location.. extension = " + extension.getAddress());
                                        // The address serves both as the row text and as its
                                        // address field, and the coordinates feed the map row.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getAddress(), "location", TimeFormats.FORMATTERUTC.format(new Date()), false, false);
                                        conversationMessage.setLatitude(extension.getLatitude());
                                        conversationMessage.setLongitude(extension.getLongitude());
                                        conversationMessage.setAddress(extension.getAddress());
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);
                                        success = true;
                                    }
                                    else if (message.getBody() != null)
                                    {
                                        setTyping(false);

                                        // Plain text takes its type from the stanza type name,
                                        // chat in this branch, which selects a text row in the
                                        // adapter; convertToReadable runs on the row before it is
                                        // added.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                message.getBody(), message.getType().name(), TimeFormats.FORMATTERUTC.format(new Date()), false, false);
                                        mGeneralManager.convertToReadable(conversationMessage);
                                        Log.w(TAG, from + ": new chat message " + conversationMessage.toString());
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mGeneralManager.playSound(8,1);
                                        success = true;

                                        // Feed the received text into the smart reply history
                                        if ((conversationMessage.getText() != null) && (fromUser != null) && (conversationMessage.getCreated() != null))
                                        {
                                            // The creation string is parsed with FORMATTERX into
                                            // epoch millis for the smart reply history, and the
                                            // sender id names the remote user.
                                            messageList.add(TextMessage.createForRemoteUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime(), fromUser));
                                        }
                                        if (messageList.size() > 0) generateSmartReply();
                                    }

                                    // Nothing above handled the message: show it as unknown
                                    if (!success)
                                    {
                                        setTyping(false);

                                        // The unknown row uses a fixed title as its text and plays
                                        // no sound, unlike the handled branches.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                getString(R.string.chat_unknown_title), "unknown", TimeFormats.FORMATTERUTC.format(new Date()), false, false);
                                        Log.w(TAG, from + ": new UNKNOWN chat message " + conversationMessage.toString());
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                    }
                                    break;
                                case groupchat:
                                    break;
                                case headline:
                                    break;
                                case error:
                                    Log.w(TAG, "error in message : " + message);
                                    break;
                                case normal:
                                    Log.i(TAG, "normal in message : " + message);
                                    // Normal stanzas are used only for chat states, with the same
                                    // mapping as in chat stanzas.
                                    if (message.hasExtension("http://jabber.org/protocol/chatstates"))
                                    {
                                        ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");

                                        switch (chatStateExtension.getChatState())
                                        {
                                            case active:
                                                Log.w(TAG, from + ": is active..");
                                                break;
                                            case composing:
                                                Log.w(TAG, from + " is typing..");
                                                setTyping(true);
                                                break;
                                            case paused:
                                                Log.w(TAG, from + ": is paused..");
                                                setTyping(false);
                                                break;
                                            case inactive:
                                                Log.w(TAG, from + ": is inactive..");
                                                setTyping(false);
                                                break;
                                            case gone:
                                                Log.w(TAG, from + ": is gone..");
                                                setTyping(false);
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                        else
                        {
                            // Message belongs to another conversation: notify instead of showing it here
                            String bodyEmoji = message.getBody();
                            // The banner text replaces the body with a fixed symbol per attachment
                            // kind, checked in this order: image kinds, video kinds, voice,
                            // location, emoji. Other stanzas keep their body.
                            if (message.hasExtension("http://jabber.org/protocol/chatimage") || message.hasExtension("http://jabber.org/protocol/chatonetimeimage"))
                                bodyEmoji = "\ud83d\udcf7";
                            else if (message.hasExtension("http://jabber.org/protocol/chatvideo") || message.hasExtension("http://jabber.org/protocol/chatfastvideo") || message.hasExtension("http://jabber.org/protocol/chatonetimevideo"))
                                bodyEmoji = "\ud83d\udcf9";
                            else if (message.hasExtension("http://jabber.org/protocol/chatfastvoice"))
                                bodyEmoji = "\ud83c\udfa4";
                            else if (message.hasExtension("http://jabber.org/protocol/chatlocation"))
                                bodyEmoji = "\ud83d\udccd";
                            else if (message.hasExtension("http://jabber.org/protocol/chatemoji"))
                                bodyEmoji = "\ud83d\ude0d emoji";

                            // A banner needs a body; a stanza without one, such as a bare chat
                            // state, shows nothing.
                            if (message.getBody() != null)
                            {
                                Log.w(TAG, from + ": different chat..");
                                // The banner's intent reopens this activity in SINGLE_TOP mode, so
                                // onNewIntent reloads the screen for the sender. The item carries
                                // only the body and the sender id, and IsSwapped makes the next
                                // history page fill in the sender's profile fields.
                                Intent intent = new Intent(ChatActivity.this, ChatActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("ConversationItem",
                                        new ConversationItem("", "", message.getBody(), message.getFrom().asUnescapedString().split("@")[0], null, "", "", 0, false, "", ""));
                                intent.putExtra("FilterType", "inbox");
                                intent.putExtra("IsSwapped", true);
                                showShutterMessage(getString(R.string.youve_got_new_message), bodyEmoji, 0, 3, "chat", "noshow", intent);
                            }
                        }
                    }
                });
            }
        };

        // initButtons uses views found and the adapter created by initUI, so initUI has to run
        // first.
        initUI();
        initButtons();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Restores the camera picker path; onActivityResult uses it to reinitialize a camera picker
     * lost with the old instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("picker_path")) {
            mPickerPath = savedInstanceState.getString("picker_path");
        }
    }

    /**
     * Each resume reconnects if needed, reloads the newest history page and registers the
     * broadcast receiver that onPause removes again.
     */
    @Override
    protected void onResume() {

        super.onResume();

        googleAnalyticsSendScreen("/m/Conversations/Chat");

        // The first resume only takes the manager; later resumes reconnect when authentication was
        // lost, as after onPause disconnected it. Chat creation waits for the authenticated event
        // 201.
        if (mChatConnectionManager == null) {
            mChatConnectionManager = mGeneralManager.getChatConnectionManager();
        } else if (!mChatConnectionManager.isAuthenticated()) {
            mChatConnectionManager.connectXMPPConnection();
        }

        if ((mGeneralManager != null) && mGeneralManager.isAppInForeground() && mGeneralManager.isOnline() && (mConversation != null)
            && (mConversation.getFromUserId() != null)) {

            // While a picker holds the lock the reload is skipped, so the list in memory is kept
            // as it was when the picker opened.
            if (!mGettingMediaLock) {

                final String filterType;

                if (TextUtils.isEmpty(mFilterType)) {
                    filterType = "inbox";
                } else {
                    filterType = mFilterType;
                }
                // A null before-time asks for the newest page; the answer arrives as a
                // ConversationMessages event, which hides the progress bar again.
                mDataManager.requestConversationMessages(mConversation.getFromUserId(), filterType, null, false, false, mGeneralManager.getLocationManager().getLocation());
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        final IntentFilter filter = new IntentFilter("com.fentenex.csa.SERVICE_BROADCAST");
        filter.addCategory("com.fentenex.csa.CHAT");

        // Handles app broadcasts: Type 1 is a chat notification, appended when it comes from the
        // open peer and shown as a banner otherwise; Type 7 with SubType msg shows a group banner.
        mServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Nothing is done until a message list exists.
                if ((intent != null) && (mConversationMessages != null)) {

                    // Type 1: chat message
                    if (intent.hasExtra("Type") && (intent.getIntExtra("Type", 0) == 1)) {

                        // A row needs a sender equal to the open peer plus text and id extras; its
                        // body comes from ChatMessageBody and its type from ChatMessageType.
                        if ((intent.hasExtra("ChatFromUid") && intent.getStringExtra("ChatFromUid").equals(mConversation.getFromUserId())) && intent.hasExtra("ChatMessageText") && intent.hasExtra("ChatMessageId")) {

                            ConversationMessage message = new ConversationMessage(intent.getStringExtra("ChatMessageId"), intent.getStringExtra("ChatMessageBody"), intent.getStringExtra("ChatMessageType"), TimeFormats.FORMATTERUTC.format(new Date()), false, false);

                            mDataManager.convertToReadable(message);

                            mConversationMessages.addMessage(message, true, true);

                            mChatAdapter.notifyDataSetChanged();

                            mGeneralManager.playSound(8, 1);

                            // A heart received while the like state is 1 raises it to 2 and
                            // redraws the toolbar.
                            if (message.getType().equals("heart") && (mConversation.getLikeState() == 1)) {
                                mConversation.setLikeState(2);
                                updateActionBar();
                            }

                        } else if (intent.hasExtra("ChatMessageText") && intent.hasExtra("ChatMessageTitle")) {

                            mGeneralManager.playSound(8, -1);

                            // The avatar URL is the s3_user_url preference, the sender uid,
                            // /profile/, the picture id and _r120.png.
                            showShutterMessage(intent.getStringExtra("ChatMessageTitle"), intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", null);

                        }
                    // Type 7: group message
                    } else if (intent.hasExtra("Type") && (intent.getIntExtra("Type", 0) == 7)) {

                        mGeneralManager.playSound(8, 1);

                        if (intent.hasExtra("SubType") && (intent.getStringExtra("SubType").equals("msg"))) {
                            showShutterMessage(intent.getStringExtra("GroupMessageFromName") + " from " + intent.getStringExtra("GroupName"), intent.getStringExtra("GroupMessageText"), R.drawable.ic_shutter_message_group, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                        }


                    }
                }
            }
        };

        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);

    }

    /**
     * Pausing unregisters the receiver, leaves XMPP unless a picker flow asked to keep it, stops
     * the timers on mHandler and removes rows that carry an in-memory bitmap.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);

        if (!mDontDisconnectOnPause) {
            if (mChatConnectionManager != null) {
                // Gone is sent before the disconnect so the peer's screen drops its typing row, as
                // this screen's own listener does when it receives gone.
                mChatConnectionManager.sendState(ChatState.gone);
                mChatConnectionManager.disconnectXMPP(false);
            }
        }

        // Cancels the typing-paused timer and any quick recording timers together, since they
        // share mHandler.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if ((mConversationMessages != null) && (mConversationMessages.getMessages() != null) && (mConversationMessages.getMessages().size() > 0)) {

            boolean removed = false;

            // After a removal i is stepped back so the row that moved into slot i is checked as
            // well. For rows A and B with bitmaps and C without, A is removed at 0, B moves to 0
            // and is removed, and C stays.
            for (int i = 0; i < mConversationMessages.getMessages().size(); i++) {

                ConversationMessage conversationMessage = mConversationMessages.getMessages().get(i);

                if ((conversationMessage != null) && (conversationMessage.getBitmap() != null)) {
                    mConversationMessages.getMessages().remove(i);
                    i--;
                    removed = true;
                }

                if (removed) {
                    mChatAdapter.notifyDataSetChanged();
                }
            }
        }

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Removes the typing timer, detaches the list adapter and drops any pending suggestion request
     * before the activity goes.
     */
    @Override
    public void onDestroy() {

        if (mTypingHandler != null) {
            mTypingHandler.removeCallbacksAndMessages(null);
        }
        if (mChatRecycler != null) {
            // Recycles the rows still held so their audio players are released.
            mChatRecycler.setAdapter(null);
        }

        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacks(mQueryRunnable);
        }

        super.onDestroy();
    }

    /**
     * Saves the message list, the conversation and the camera picker path; onCreate reads the
     * first two and onRestoreInstanceState the third.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putSerializable("conversation_messages", mConversationMessages);
        outState.putSerializable("conversation", mConversation);
        outState.putString("picker_path", mPickerPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Back closes the emoji keyboard first. While a picker is open it asks before leaving, and
     * only the leave button finishes; otherwise it hides the soft keyboard and finishes without a
     * delete result.
     */
    @Override
    public void onBackPressed() {

        if ((mEmojiKB != null) && mEmojiKB.isShown()) {
            closeEmojiKB();
        } else if (mGettingMediaLock) {
            showGeneralDialog(getString(R.string.dialog_chat_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
                @Override
                public void run() {
                    finishWithResult(false);
                }
            }, false);
        } else {
            KeyboardUtils.hideKeyboard(this);
            finishWithResult(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);

        mMenu = menu;
        return true;
    }

    /**
     * Block toggles against the other profile's current blocked flag, and its result comes back as
     * SystemEvent 34 to 37. Delete finishes at once with a delete result, without waiting for its
     * own event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_block_user:
                if ((mConversationMessages != null) && (mConversationMessages.getOtherProfile() != null)) {
                    if (mConversationMessages.getOtherProfile().isBlocked()) {
                        mDataManager.requestProfileUnBlock(mConversation.getFromUserId());
                    } else {
                        mDataManager.requestProfileBlock(mConversation.getFromUserId());
                    }
                    googleAnalyticsSendEvent("Conversation", "Block", null);
                }
                break;

            case R.id.menu_delete_conversation:
                googleAnalyticsSendEvent("Conversation", "delete", null);
                // Deleting always uses the inbox filter, whatever filter the screen was opened
                // with.
                mDataManager.requestConversationDelete("inbox", mConversation.getFromUserId());
                finishWithResult(true);
                break;

            case R.id.menu_view_profile:

                googleAnalyticsSendEvent("Conversation", "MiniProfile", null);

                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(mConversation));
                startActivity(intent);
                break;

            case R.id.menu_report_user:
                // Report and home return true here, so the superclass does not see those items.
                showReportUserDialog(mConversation.getFromUserId(), 8);
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu key triggers the settings item and then falls through into the back handling below.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:

                if (mMenu != null) {
                    mMenu.performIdentifierAction(R.id.menu_settings, 0);
                }

                // fall through (send to next key function)
            case KeyEvent.KEYCODE_BACK:
                // An open suggestion list is closed first and the key is not consumed; only with
                // the list closed does back leave the screen.
                if (isDisplayingSuggestions()) {
                    mUserRecycler.setVisibility(View.GONE);
                    return false;
                }
                onBackPressed();
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Each result replaces the mention list's adapter with a new PersonMentionAdapter over the
     * given suggestions.
     */
    @Override
    public void onReceiveSuggestionsResult(@NonNull SuggestionsResult result, @NonNull String bucket) {

        List<? extends Suggestible> suggestions = result.getSuggestions();

        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());

        mUserRecycler.setAdapter(mUserAdapter);
    }

    /**
     * An @ token asks for profile suggestions and a # token for a hashtag search, both with the
     * sign removed. The request is posted on mQueryHandler after the autosuggestions_delay
     * preference, 300 ms by default. Each runnable reads mCurrentQueryToken when it runs, so it
     * sends the token current at that moment. A token with neither sign keeps the previous
     * runnable, which is removed and posted again. The list is shown at once.
     */
    @Override
    public List<String> onQueryReceived(@NonNull QueryToken queryToken) {

        final String searchType = "user_link";
        // The only bucket is user_link, the name event 45 passes back with its result.
        List<String> buckets = Arrays.asList(searchType);

        // Determine if this is the token type you're interested in
        // The "@" symbol is a common choice, but you could also
        // choose to detect the beginning of the token with a regex.
        if (queryToken.getTokenString().startsWith("@")) {

            // A token @ann is stored as ann; the same stored token also filters the results in
            // event 45 and in the Moments handler.
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));

            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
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

        mQueryHandler.removeCallbacks(mQueryRunnable);
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));

        // Update the visibility of the display
        displaySuggestions(true);

        // These are the buckets for which you would like to receive suggestions.
        // Some examples of buckets you could use are:
        // "people", "emoji", "hashtags", "topics", etc.
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {

        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        } else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // Only the mention list's visibility counts as the display state; onKeyUp reads it to
        // decide whether back closes the list.
        return mUserRecycler.getVisibility() == View.VISIBLE;
    }

    /**
     * Routes results: codes 3111, 4222, 5333 and 6444 hand the returned data to the gallery image,
     * camera image, gallery video and camera video pickers; 60 is the preview screen and 59 the
     * place picker. Any cancel or other code clears the flags and releases the buttons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);

        // Code 6444 posts SystemEvent 331 for any result code, before the branches below run.
        if (requestCode == 6444) {
            EventBus.getDefault().post(new SystemEvent((short) 331));
        }


        boolean checkImage = (resultCode == RESULT_OK && requestCode == 3111);
        boolean checkCamera = (resultCode == RESULT_OK && requestCode == 4222);


        if (checkImage) {

            // A null picker means this instance never created it, as after recreation; it is
            // rebuilt with the same settings as pickImage so imageChooserListener still gets the
            // result.
            if (mImagePicker == null) {
                mImagePicker = new ImagePicker(this);
                mImagePicker.setDebugglable(true);
                mImagePicker.setRequestId(1234);
                mImagePicker.ensureMaxSize(1080, 1080);
                mImagePicker.shouldGenerateMetadata(true);
                mImagePicker.shouldGenerateThumbnails(false);
                mImagePicker.setImagePickerCallback(imageChooserListener);
                mImagePicker.setCacheLocation(400);
            }
            // submit hands the returned intent to the picker, which processes it and calls
            // imageChooserListener.
            mImagePicker.submit(intent);

            Log.w(TAG, "onActivityResult : got the Image");

        } else if (checkCamera) {

            if (mImageCameraPicker == null) {
                mImageCameraPicker = new CameraImagePicker(this);
                mImageCameraPicker.setImagePickerCallback(imageChooserListener);
                // reinitialize gives the new picker the path the capture was written to, kept in
                // mPickerPath across recreation.
                mImageCameraPicker.reinitialize(mPickerPath);
            }
            mImageCameraPicker.submit(intent);

            Log.w(TAG, "onActivityResult : got the Image");

        } else if (resultCode == RESULT_OK && requestCode == 5333) {

            if (mVideoPicker == null) {
                mVideoPicker = new VideoPicker(this);
                mVideoPicker.setVideoPickerCallback(videoChooserListener);
            }
            mVideoPicker.submit(intent);
            Log.w(TAG, "onActivityResult : got the Video");

        } else if (resultCode == RESULT_OK && requestCode == 6444) {

            if (mVideoCameraPicker == null) {
                mVideoCameraPicker = new CameraVideoPicker(this, mPickerPath);
                mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
            }
            mVideoCameraPicker.submit(intent);
            Log.w(TAG, "onActivityResult : got the Video");

        } else if (resultCode == RESULT_OK && requestCode == 60) {

            // Preview accepted: the returned file replaces mFile and its typeIcon becomes the
            // message type.
            mDontDisconnectOnPause = false;

            mProgressBar.setVisibility(View.GONE);

            String typeMime = intent.getStringExtra("typeIcon");

            mFile = new File(intent.getStringExtra("AttachmentFile"));

            if ("image".equals(mSendingMessageType)) {

                // A still image whose extension is not jpg, read from the path with MimeTypeMap,
                // is renamed to .jpg before upload.
                String Extension = MimeTypeMap.getFileExtensionFromUrl(mFile.getPath());

                if (!Extension.equalsIgnoreCase("jpg")) {
                    mFile = mGeneralManager.renameFileExtensionToJpg(mFile, Extension);
                }
            }

            // For example a typeIcon of video with isExposureLimited true gives one_time_video,
            // which later sends the thumbnail along with the upload.
            boolean isExposureLimited = intent.getBooleanExtra("isExposureLimited", false);
            // A photo or video marked for one viewing is sent as its one-time type.
            mSendingMessageType = isExposureLimited ? "one_time_" + typeMime : typeMime;

            // The media buttons stay locked until the upload succeeds with event 19 or a failure
            // event releases them.
            lockActionButtons();

            // Upload metadata is requested here; the UploadMetadata event then adds the row and
            // uploads mFile.
            uploadAttachment();

        } else if (resultCode == RESULT_OK && requestCode == 59) {

            mDontDisconnectOnPause = false;

            googleAnalyticsSendEvent("Conversation", "Location", null);

            // The location row's id is a random UUID and its text the place name.
            Place place = PingPlacePicker.getPlace(intent);

            ConversationMessage message = new ConversationMessage(UUID.randomUUID().toString(), place.getName(), "location", TimeFormats.FORMATTERUTC.format(new Date()), true, false);

            message.setLatitude(place.getLatLng().latitude);
            message.setLongitude(place.getLatLng().longitude);

            String address = "";

            // Coordinate-only names (containing a degree sign) are left out of the address
            if ((place.getName() != null) && !place.getName().toString().contains("°")) {
                // For a place named Name with address Street, the address becomes Name, a line
                // break and Street; a name with a degree sign is left out, leaving only Street.
                address += place.getName() + "\n";
            }

            address += place.getAddress() != null ? place.getAddress().toString() : "";

            message.setAddress(address);

            // The location goes out over XMPP before the local row is added and the list scrolls
            // to it.
            mChatConnectionManager.sendLocationMessage(message.getType(), message.getId(), message.getAddress(), message.getLatitude(), message.getLongitude());

            mConversationMessages.addMessage(message, true, false);

            mChatAdapter.notifyDataSetChangedAndSCroll();

            mProgressBar.setVisibility(View.GONE);

            mGeneralManager.playSound(7, 1);


        } else {
            // Any cancelled or unmatched result lands here, so a picker that returns nothing still
            // releases the buttons and the lock.
            mDontDisconnectOnPause = false;
            mProgressBar.setVisibility(View.GONE);
            releaseActionButtons();

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * After request 11 a toast names each denied permission, then the pending attachment action
     * resumes: camera actions only if the camera was granted, gallery actions always. The quick
     * buttons set -1, which resumes nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.you_denied_access_camera), Toast.LENGTH_LONG).show();
                    }
                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.denied_access_microphone), Toast.LENGTH_LONG).show();
                    }

                }
            }
            switch (mAttachmentType) {
                case 1:
                    if (isMultiPermissionGranted(new String[]{Manifest.permission.CAMERA})) {
                        takeImage();
                    }
                    break;
                case 2:
                    if (isMultiPermissionGranted(new String[]{Manifest.permission.CAMERA})) {
                        takeVideo();
                    }
                    break;
                case 3:
                    pickImage();
                    break;
                case 4:
                    pickVideo();
                    break;

            }
        }

    }

    /**
     * Hashtag search results: suggestions filtered by the current token fill the list, which is
     * shown only when the search found moments.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {

        if ((moments != null) && (moments.getMoments() != null)) {

            List<HashtagItem> suggestions = moments.getSuggestions(mCurrentQueryToken);

            mUserRecycler.setAdapter(new HashtagAdapter(suggestions));

            mUserRecycler.setVisibility((moments != null) && (moments.getMoments() != null) && (moments.getMoments().size() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Upload metadata arrived: a loading row for mFile goes into the list at once, then the upload
     * starts by type. Video is first scaled and fast-started; images and the other types upload
     * mFile directly.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata uploadMetadata) {
        if (uploadMetadata != null) {

            // The row's id is the file id from the metadata; event 19 later looks for the first
            // row that is loading and mine and gives it the server id.
            ConversationMessage newMessage = new ConversationMessage(uploadMetadata.getFile_id(),
                    null, mSendingMessageType, TimeFormats.FORMATTERUTC.format(new Date()),
                    mFile, mFileLength, true, true);

            mConversationMessages.addMessage(newMessage, true, false);
            mChatAdapter.notifyDataSetChangedAndSCroll();
            mProgressBar.setVisibility(View.GONE);

            mGeneralManager.playSound(7, 1);


            switch (mSendingMessageType) {

                case "video":
                    googleAnalyticsSendEvent("Conversation", "Media", "video");

                    mSendingMessageType = "video";
                    mProgressBar.setVisibility(View.GONE);
                    try {
                        final long startTime = SystemClock.uptimeMillis();
                        // The output name is fixed, so each video overwrites the previous
                        // compressed file.
                        final File mFileCompressed = new File(getUploadDir(), "compressed.mp4");
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        int w;
                        int h;
                        try {
                            mediaMetadataRetriever.setDataSource(mFile.getPath());
                            // A file without width or height metadata makes Integer.valueOf throw;
                            // the outer catch posts event 320 and nothing is uploaded.
                            w = Integer.valueOf(mediaMetadataRetriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            h = Integer.valueOf(mediaMetadataRetriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        } finally {
                            mediaMetadataRetriever.release();
                        }
                        Log.e(TAG, "initial file size = "+mFile.length()/1024+"kb W="+w+" H="+h);

                        /* MIN COMPRESS VIDEO */

                        int resizeValue = 1080;
                        // scale factor that brings the shorter side down to 1080
                        float rs = (float)  Math.min(w,h) / resizeValue;

                        // For 2560x1440, rs is 1440/1080, about 1.33, and the target is 1920x1080;
                        // for 1920x1080, rs is 1.0.
                        int width = (int) (w / rs);
                        int height = (int) (h / rs);

                        // A shorter side under about 1188 px, 1.1 times 1080, is sent untouched,
                        // so 1920x1080 and 1280x720 skip transcoding.
                        if (rs < 1.1) {
                            Log.d(TAG,"This video is less or equal to 1080p, pass-through. ("+w+"x"+h + ")" );
                            fastStart(mFile, uploadMetadata);
                        } else {
                            // Mp4Composer works in the background and reports through the
                            // listener; every outcome ends in fastStart, with the compressed file
                            // on success and the original file after a cancel or failure.
                            new Mp4Composer(mFile.getPath(), mFileCompressed.getPath())
                                    .size(width, height)
                                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                                    .listener(new Mp4Composer.Listener() {
                                        @Override
                                        public void onProgress(double progress) {
                                            int oProg = (int) Math.round(100*progress);
                                            Log.e(TAG, "onTranscodeProgress " + oProg);
                                        }

                                        @Override
                                        public void onCompleted() {
                                            Log.e(TAG, "onTranscodeCompleted took " + (SystemClock.uptimeMillis() - startTime )/1000.0+" s");
                                            Log.e(TAG, "onTranscodeCompleted file size= "+mFileCompressed.length()/1024+" kb");
                                            fastStart(mFileCompressed, uploadMetadata);
                                        }

                                        @Override
                                        public void onCanceled() {
                                            Log.e(TAG, "onTranscodeCanceled took " + (SystemClock.uptimeMillis() - startTime )+"ms");
                                            fastStart(mFile, uploadMetadata);
                                        }

                                        @Override
                                        public void onFailed(Exception exception) {
                                            Log.e(TAG, "onTranscodeFailed "+exception.getMessage()+" took " + (SystemClock.uptimeMillis() - startTime )+"ms");
                                            fastStart(mFile, uploadMetadata);
                                        }

                                        @Override
                                        public void onCurrentWrittenVideoTime(long timeUs) {
                                        }
                                    })
                                    .start();
                        }
                    }
                    catch (Exception e) {
                        // Event 320 is posted sticky, so a subscriber registered later still
                        // receives it.
                        Log.e(TAG, "Compression error "+e);
                        e.printStackTrace();
                        EventBus.getDefault().postSticky(new SystemEvent((short) 320));
                    }
                    break;

                // Images upload mFile with the size recorded by the image picker callback.
                case "image":

                    googleAnalyticsSendEvent("Conversation", "Media", "image");
                    if (mFile != null){
                        mSendingMessageType = "image";
                        mGeneralManager.uploadWithTransferUtility(mFile,
                                null,
                                uploadMetadata,
                                new MediaMetadata(uploadMetadata.getFile_id(), 2,
                                        mAttachmentWidth, mAttachmentHeight), null, null, null);
                    }
                    break;

                // Covers one_time_image, one_time_video, fast_voice and fast_video; the sizes sent
                // are whatever mAttachmentWidth and mAttachmentHeight still hold from the last
                // image or video.
                default:
                    // Only a one-time video carries the thumbnail of the video just picked.
                    mGeneralManager.uploadWithTransferUtility(mFile,
                            "one_time_video".equals(mSendingMessageType) ? mThumbFile : null,
                            uploadMetadata,
                            new MediaMetadata(uploadMetadata.getFile_id(), 2,
                                    mAttachmentWidth, mAttachmentHeight), null, null, null);
                    break;
            }


        }
    }

    /**
     * System events from the data and connection layers, dispatched by code. The whole switch sits
     * in one try, so an exception in any branch is printed and dropped. Codes not listed go to the
     * base activity.
     */
    @Override
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        Log.w(TAG, "onEvent " + event);
        try {
            switch (event.getEvent()) {
                case 45:
                    try {
                        // Event 45 carries a JSON array of users; it is filtered by the current
                        // token and shown through onReceiveSuggestionsResult under the user_link
                        // bucket.
                        people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                        mUserAdapter.notifyDataSetChanged();
                        List<UserLink> suggestions = people
                                .getSuggestions(mCurrentQueryToken);
                        onReceiveSuggestionsResult(new SuggestionsResult(
                                mCurrentQueryToken, suggestions), "user_link");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 26:
                    // Event 26 with JSON sets like state 2 for a match and 1 otherwise, and a
                    // first match also adds a local heart row. Without data the state becomes 1.
                    if (event.getExtraData() != null) {
                        try {
                            JSONObject object = new JSONObject(event.getExtraData());
                            mConversation.setLikeState(object.getBoolean("is_match") ? 2 : 1);
                            updateActionBar();
                            boolean isFirstMatch = object.getBoolean("is_first_match");
                            if (isFirstMatch) {
                                final ConversationMessage newMessage = new ConversationMessage(
                                        UUID.randomUUID().toString(), "", "heart",
                                        TimeFormats.FORMATTERUTC.format(new Date()), false, false);
                                googleAnalyticsSendEvent("Conversation", "Favorite", "heart");
                                mConversationMessages.addMessage(newMessage, true, false);
                                mChatAdapter.notifyDataSetChangedAndSCroll();
                                mGeneralManager.playSound(8, 1);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mConversation.setLikeState(1);
                    }
                    updateActionBar();
                    break;
                case 27:
                    // Event 27 clears the like state and redraws the toolbar.
                    mConversation.setLikeState(0);
                    updateActionBar();
                    break;
                case 28:
                    // Do nothing
                    break;
                case 34:
                    // Event 34: the user is now blocked, so the menu item offers unblock and the
                    // screen finishes with a delete result.
                    mConversationMessages.getOtherProfile().setBlocked(true);
                    mMenu.findItem(R.id.menu_block_user).setTitle(
                            getString(R.string.unblock));
                    finishWithResult(true);
                    break;
                case 35:
                    showGeneralErrorDialog(null, "We couldn't block this user", 0);
                    break;
                case 36:
                    // Event 36: the user is unblocked and the menu item offers block again.
                    mConversationMessages.getOtherProfile().setBlocked(false);
                    mMenu.findItem(R.id.menu_block_user).setTitle(
                            getString(R.string.block_user));
                    break;
                case 37:
                    showGeneralErrorDialog(null, "We couldn't unblock this user", 0);
                    break;
                case 20:
                    // Event 20 confirms a text sent through the data manager: its extra data
                    // becomes the new row id and mLastSentText its text; the field is cleared and
                    // send enabled again.
                    final ConversationMessage newMessage = new ConversationMessage(
                            event.getExtraData(), mLastSentText != null ? mLastSentText : "",
                            "chat", TimeFormats.FORMATTERUTC.format(new Date()), true,
                            false);
                    mDataManager.convertToReadable(newMessage);

                    mConversationMessages.addMessage(newMessage, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();

                    mGeneralManager.playSound(7, 1);

                    mText.setText("");
                    mSend.setEnabled(true);
                    break;
                case 21:
                    // Events 21 and 191 report a failed send or upload and re-enable input; 21
                    // with enum value 5 or 3 also shows that the user cannot accept the message.
                    mGeneralManager.playSound(-1, 1);
                    mSend.setEnabled(true);
                    releaseActionButtons();

                    if (event.getEnumValue() == 5 || event.getEnumValue() == 3) {
                        showShutterMessage(null, getString(R.string.user_can_not_accept_your_message), 0, 0, null, null, null);
                    }
                    break;
                case 22:
                    // Event 22: the delete succeeded, so the screen finishes with a delete result.
                    finishWithResult(true);
                    break;
                case 23:
                    showGeneralErrorDialog(getString(R.string.delete_this_conversation),
                            "We couldn't delete this conversation", 0);
                    break;
                case 191:
                    mGeneralManager.playSound(-1, 1);
                    mSend.setEnabled(true);
                    releaseActionButtons();
                    showShutterMessage(null, getString(R.string.an_error_occurred), 0, 0, null, null, null);
                    break;
                case 19:
                    // Event 19: an upload finished. The first own loading row takes the extra data
                    // as both id and text, the text being the media id the adapter puts in its
                    // URL, and an attachment message goes out over XMPP. The loop stops after that
                    // row; if a step throws, the next loading row is tried.
                    releaseActionButtons();
                    for (ConversationMessage message : mConversationMessages
                            .getMessages()) {
                        if (!message.isLoading() || !message.isMine()) continue;

                        try {
                            message.setId(event.getExtraData());
                            message.setText(event.getExtraData());
                            mChatConnectionManager.sendAttachmentMessage(
                                    message.getType(), message.getId(), message.getId(), message.getFileLength());
                            message.setLoading(false);
                            mChatAdapter.notifyDataSetChanged();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 201:
                    // Event 201, the authenticated connection: the chat is bound to the peer with
                    // mMessageListener, the active state and a read receipt are sent, and the
                    // sticky event is removed so it is not delivered again.
                    runOnUiThread(() -> {
                        Log.i(TAG, "Received xmpp connection event XMPP_AUTHENTICATED");
                        enableChat();
                        mChatConnectionManager.createChat(mConversation.getFromUserId(), mMessageListener);
                        mChatConnectionManager.sendState(ChatState.active);
                        mChatConnectionManager.sendRead();
                        EventBus.getDefault().removeStickyEvent(event);
                    });
                    break;
                case 200:
                case 202:
                case 203:
                    Log.i(TAG, "Received xmpp connection event " + event.getEvent());
                    // Codes 200, 202 and 203 disable every input until the next 201 arrives.
                    disableChat();
                    EventBus.getDefault().removeStickyEvent(event);
                    break;
                default:
                    super.onMessageEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A page of history from the server. The rows already on screen are merged into the new page,
     * time dividers are added, and the page replaces mConversationMessages. Read marks, smart
     * reply history, like state and the request overlay are then set from it.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConversationMessages conversationMessages) {

        if (!mGettingMediaLock)
            mProgressBar.setVisibility(View.GONE);

        if (conversationMessages == null) {
            return;
        }
        // With a swapped chat the toolbar takes the other user's details from the page, because
        // the opening intent had only the id.
        if (mChatSwapped && mConversation != null) {
            mConversation.setFromUserNickname(conversationMessages.getOtherUserNickName());
            mConversation.setFromUserPictureId(conversationMessages.getOtherUserPictureId());
            mConversation.setFavorite(conversationMessages.isIsOtherFavorite());
            mConversation.setCountryCode(conversationMessages.getOtherProfile().getCountryCode());
            updateActionBar();
        }

        if (conversationMessages.getMessages().size() > 0) {
            conversationMessages.getMessages().size();
            // A page with messages lets the next older page be asked for. An empty one, the end
            // of the history, leaves paging stopped.
            isLoadingMore = false;
        }

        // The new page absorbs the current rows, so loading an older page keeps what is already
        // shown; with no current list, null is passed.
        conversationMessages.addMessages(mConversationMessages != null &&
                mConversationMessages.getMessages() != null ? mConversationMessages.getMessages() : null, true, true);
        conversationMessages.addChatTimeDividers();
        mConversationMessages = conversationMessages;

        // The server's read time marks the newest own row created at or before it, without a
        // redraw since one follows below.
        if (!TextUtils.isEmpty(mConversationMessages.getOtherUserLastReadTime())) {
            setLastReadTime(TimeFormats.FORMATTERX.parseMillis(mConversationMessages.getOtherUserLastReadTime()), false);
        }

        mChatAdapter.notifyDataSetChanged();

        // Smart reply history is rebuilt from scratch on every page.
        messageList = new ArrayList<>();

        if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {
            // Rows are newest first, so this takes up to the 11 newest rows and walks them from
            // oldest to newest: with 25 rows maxCount is 10, using indices 10 down to 0; with 4
            // rows it is 3.
            int maxCount = Math.min(mConversationMessages.getMessages().size()-1, 10);
            for (int i = maxCount; i >= 0; i--) {
                ConversationMessage conversationMessage = mConversationMessages.getMessages().get(i);
                // Only chat rows count. Own rows become local messages; other rows need text, id
                // and time, and their id is passed as the remote user identifier.
                if (conversationMessage != null && conversationMessage.getType() != null && conversationMessage.getType().equals("chat")) {
                        if (conversationMessage.isMine()) {
                            messageList.add(TextMessage.createForLocalUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime()));
                        } else if (conversationMessage.getText() != null && conversationMessage.getId() != null && conversationMessage.getCreated() != null) {
                            messageList.add(TextMessage.createForRemoteUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime(), conversationMessage.getId()));
                        }
                }
            }
        }

        if (messageList.size() > 0) {
            generateSmartReply();
        }

        // The page's heart type sets the like state shown in the toolbar.
        mConversation.setLikeState(conversationMessages.getHeartType());
        updateActionBar();

        // 7: conversation is still a chat request
        if (mConversationMessages.getConversationState() == 7) {
            // The request overlay replaces both input bars until the user accepts.
            mChatRequestOverlayLo.setVisibility(View.VISIBLE);
            mChatActionsBarLO.setVisibility(View.GONE);
            mChatTextBar.setVisibility(View.GONE);
        }
    }

    /**
     * Translation result: the row with the same id gets the translated text and is redrawn alone;
     * the loop stops at the first match.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation translation) {
        for (int i = 0; i < mConversationMessages.getMessages().size(); i++) {
            ConversationMessage message = mConversationMessages.getMessages().get(i);
            if (message.getId().equals(translation.getId())) {
                message.setTranslatedDescription(translation.getText());
                message.setTranslated(true);
                mChatAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * A new conversation in the same instance: extras are read again and the views rebound.
     * mListenersAdded is set first so initUI and initButtons do not add a second set of
     * decorations and watchers.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.w(TAG, "Received Intent");

        setIntent(intent);
        handleIntent();
        mListenersAdded = true;
        initUI();
        initButtons();
    }

    /**
     * Reads the conversation, filter, swapped and request flags from the current intent and starts
     * an empty message list with both times set to now.
     */
    private void handleIntent() {
        Intent currentIntent = getIntent();
        mConversation = (ConversationItem) currentIntent.getSerializableExtra("ConversationItem");
        mFilterType = currentIntent.getStringExtra("FilterType");
        mChatSwapped = currentIntent.getBooleanExtra("IsSwapped", false);
        mIsRequest = currentIntent.getBooleanExtra("IsRequest", false);

        mConversationMessages = new ConversationMessages(new ArrayList<ConversationMessage>(), null, false, 0,
                TimeFormats.FORMATTERUTC.format(new Date()),
                TimeFormats.FORMATTERUTC.format(new Date()));

        if (mConversation == null) {
            // Without a conversation there is nothing to show, so the activity finishes.
            finishWithResult(false);
        } else if (!TextUtils.isEmpty(mConversation.getFromUserId())) {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification for this sender is cancelled by the hash of the sender id read as a
            // UUID; ParcelUuid.fromString throws IllegalArgumentException when the id is not in
            // UUID form.
            mNotificationManager.cancel(ParcelUuid.fromString(mConversation.getFromUserId()).hashCode());
        }
    }

    /**
     * Finds the views and sets up the chat list, emoji grid, mention tokenizer, suggestion and
     * smart reply lists, toolbar and keyboard listener. It runs again on every onNewIntent and
     * creates fresh adapters each time.
     */
    private void initUI(){
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mToolbarText = findViewById(R.id.toolbar_text);
        mToolbarImage = findViewById(R.id.toolbar_image);
        mPresenceBar = findViewById(R.id.chat_presence_lo);
        mPresence = findViewById(R.id.chat_presence);
        mChatRecycler = findViewById(R.id.chat_recycler);
        mChatScroll = findViewById(R.id.chat_scroll);
        mUserRecycler = findViewById(R.id.chat_userlist);
        mSmartReplyRecycler = findViewById(R.id.chat_smart_reply_rv);
        mEmojiKB = findViewById(R.id.chat_emoji_grid);
        mCameraLO = findViewById(R.id.chat_camera_lo);
        mCameraView = findViewById(R.id.chat_camera);
        mCameraTimer = findViewById(R.id.chat_camera_timer);
        mCameraTimerIcon = findViewById(R.id.chat_camera_timer_icon);
        mChatTextBar = findViewById(R.id.chat_bottom_text_lo);
        mChatRequestOverlayLo = findViewById(R.id.chat_bottom_overlay_lo);
        mChatActionsBarLO = findViewById(R.id.chat_bottom_action_lo);
        mChatActionsBar = findViewById(R.id.chat_bottom_action_inner_lo);
        mChatTrashLO = findViewById(R.id.chat_bottom_action_trash_lo);
        mAttachment = findViewById(R.id.chat_file_attachment_button);
        mLocation = findViewById(R.id.chat_location_button);
        mQuickVideo = findViewById(R.id.chat_fast_video_button);
        mQuickAudio = findViewById(R.id.chat_fast_sound_button);
        mEmoticon = findViewById(R.id.chat_emoticon_button);
        mTrash = findViewById(R.id.chat_trash_button);
        mTrashTextLO = findViewById(R.id.chat_trash_text_lo);
        mTrashTime = findViewById(R.id.chat_trash_time);
        mTrashText = findViewById(R.id.chat_trash_text);
        mAccept = findViewById(R.id.chat_bottom_overlay_accept);
        mDecline = findViewById(R.id.chat_bottom_overlay_decline);
        mSend = findViewById(R.id.chat_send_button);
        mText = findViewById(R.id.chat_edittext);
        mProgressBar = findViewById(R.id.chat_progressbar);
        smartReply = SmartReply.getClient();

        // reverseLayout true puts position 0, the newest row, at the bottom, which is why scrolls
        // and inserts target position 0.
        mChatLayoutManager = new LinearLayoutManagerFixed(this, LinearLayoutManager.VERTICAL, true);
        mChatRecycler.setLayoutManager(mChatLayoutManager);
        if (!mListenersAdded) mChatRecycler.addItemDecoration(new ItemDecorationDivider(this,LinearLayoutManager.VERTICAL, 10));
        mChatAdapter = new ChatAdapter();
        mChatRecycler.setAdapter(mChatAdapter);
        if (!mListenersAdded) mEmojiKB.addItemDecoration(new ItemDecorationGridSpacing(3, 20, true)); // 3 columns
        mEmojiKB.setLayoutManager(new GridLayoutManager(this, 3));
        //load users
        mQueryHandler = new Handler();
        mLinks = new ArrayList<>();
        people = new UserLink.PersonLoader(this.getResources());

        FentenexTokenizerConfig.Builder builder = new FentenexTokenizerConfig.Builder();
        // Mention queries start after 2 typed characters and hashtag queries after 4 by default,
        // both read from preferences.
        builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mText.setTokenizer(new FentenexTokenizer(builder.build()));
        mText.setQueryTokenReceiver(this);
        mText.setSuggestionsVisibilityManager(this);
        mUserRecycler.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<>());
        mUserRecycler.setAdapter(mUserAdapter);

        mSmartReplyRecycler.setLayoutManager(new LinearLayoutManagerFixed(this, LinearLayoutManager.HORIZONTAL, true));
        if (!mListenersAdded) mSmartReplyRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.HORIZONTAL, 8));
        mSmartReplyAdapter = new SmartReplyAdapter();
        mSmartReplyRecycler.setAdapter(mSmartReplyAdapter);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Send starts disabled; event 201 enables it once the connection is authenticated.
        mSend.setEnabled(false);
        mHandler = new Handler();

        updateActionBar();

        // The action bar hides while the soft keyboard is up and returns when it closes.
        if (!mListenersAdded) KeyboardUtils.addKeyboardVisibilityListener(getWindow().getDecorView().findViewById(android.R.id.content), new KeyboardUtils.OnKeyboardVisibiltyListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                if (visible) {
                    mChatActionsBarLO.setVisibility(View.GONE);
                } else {
                    mChatActionsBarLO.setVisibility(View.VISIBLE);
                }
            }
        });

        // An opening request shows the accept and decline overlay in place of the input bars.
        if(mIsRequest){
            mChatRequestOverlayLo.setVisibility(View.VISIBLE);
            mChatActionsBarLO.setVisibility(View.GONE);
            mChatTextBar.setVisibility(View.GONE);
        }
    }

	/** Wires up the click, text and scroll listeners of the chat screen */
	private void initButtons() {
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed first; blank text does nothing.
				final String temp = mText.getText().toString().trim();
				if (!TextUtils.isEmpty(temp)) {
					googleAnalyticsSendEvent("Conversation", "text", "send");
					mLastSentText = temp;

					// Remember the hashtags used in the sent text
					Matcher matcher = GeneralManager.mTagMatcher.matcher(mLastSentText);
					// Each hashtag match in the text is stored through addLastHashtag.
					while (matcher.find()) {
						mGeneralManager.addLastHashtag(matcher.group());
					}

					// Find mentioned users
					if (mLinks != null && mLinks.size() > 0) {
						// Mentions are rewritten in a copy of the text by changeTagToPattern, only
						// for links whose @nickname still appears in it.
						final StringBuilder stringBuilderRaw = new StringBuilder(temp);
						UserLink.sortByStart(mLinks);
						// The match test reads the untouched trimmed text, so rewrites already
						// made in the builder never decide which later links match. Replacing from
						// the last mention in the text keeps the offsets of earlier ones valid.
						for (int i = mLinks.size() - 1; i >= 0; i--) {
							if (temp.contains("@" + mLinks.get(i).getNickname())) {
								changeTagToPattern(mLinks.get(i), stringBuilderRaw);
							}
						}
						mLastSentText = stringBuilderRaw.toString();
					}

					// Construct new message
					final ConversationMessage conversationMessage = new ConversationMessage(UUID.randomUUID().toString(),
							mLastSentText != null ? mLastSentText : "", "chat",
							TimeFormats.FORMATTERUTC.format(new Date()), true, false);

					// Send it through the connection manager
					if (mChatConnectionManager.sendChatMessage(conversationMessage)) {
						// Links are cleared after a sent message so mentions from it cannot
						// be rewritten into the next one.
						mLinks.clear();
						// Reached only when sendChatMessage returned true; on false nothing is
						// added and the text stays in the field.
						if (mConversationMessages != null) {
							mGeneralManager.convertToReadable(conversationMessage);
							Log.w(TAG, "send message " + conversationMessage);
							mConversationMessages.addMessage(conversationMessage, true, false);
							mChatAdapter.notifyDataSetChangedAndSCroll();
							mGeneralManager.playSound(7, 1);
							mText.setText("");
							// The sent text joins the smart reply history as a local message
							// stamped with its creation time.
							messageList.add(TextMessage.createForLocalUser(conversationMessage.getText(),
									TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime()));
							if (messageList.size() > 0) {
								generateSmartReply();
							}
						}
					}
				}
			}
		});

		// Bottom chat scroll
		mChatScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The smooth scroll is followed 200 ms later by a direct jump, so the list ends on
				// the newest row even if the smooth scroll stops short.
				mChatRecycler.smoothScrollToPosition(0);
				mChatRecycler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mChatRecycler.scrollToPosition(0);
					}
				}, 200);
			}
		});

		// Send the typing state while the text changes
		if (!mListenersAdded) mText.addTextChangedListener(new TextWatcher() {
			// On each change: composing is sent and a paused state is scheduled after
			// chat_typing_delay_ms, 5000 ms by default, restarting the wait on every keystroke;
			// clearing the field sends paused at once.
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Keeps the stored offsets of mentions after the edited range in step with the text.
				UserLink.shiftAfterEdit(mLinks, arg1, arg2, arg3);
				if (mChatConnectionManager != null) {
					if (!TextUtils.isEmpty(cs)) {
						mChatConnectionManager.sendState(ChatState.composing);
						if (mHandler == null) {
							mHandler = new Handler();
						}
						// This clears every task on the shared mHandler, including quick recording
						// timers, not only the previous paused task.
						mHandler.removeCallbacksAndMessages(null);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mChatConnectionManager.sendState(ChatState.paused);
							}
						}, mPreferenceManager.getInt("chat_typing_delay_ms", 5 * 1000));
					} else {
						mChatConnectionManager.sendState(ChatState.paused);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Focus or a tap on the field closes the emoji keyboard so the grid and the soft keyboard
		// do not show together.
		mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					closeEmojiKB();
				}
			}
		});

		mText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeEmojiKB();
			}
		});

		// Attachment menu: each choice records mAttachmentType first, so a permission grant can
		// resume it in onRequestPermissionsResult. Camera choices need the camera permission;
		// gallery choices start at once.
		mAttachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mAttachment.isEnabled()) {
					return;
				}
				final PopupMenu popup = new PopupMenu(ChatActivity.this, v);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.popup_camera_image:
							mAttachmentType = 1;
							if (checkCameraPermission()) {
								takeImage();
							}
							return true;
						case R.id.popup_camera_video:
							mAttachmentType = 2;
							if (checkCameraPermission()) {
								takeVideo();
							}
							return true;
						case R.id.popup_gallery_image:
							mAttachmentType = 3;
							pickImage();
							return true;
						case R.id.popup_gallery_video:
							mAttachmentType = 4;
							pickVideo();
							return true;
						default:
							break;
						}
						return false;
					}
				});

				popup.inflate(R.menu.popupmenu_chat_attachment);
				popup.show();
			}
		});

		// Location
		mLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the place picker only with location permission, and the result returns as
				// request 59. mDontDisconnectOnPause keeps XMPP up while the picker is on top, and
				// a build failure is only printed.
				if (isMultiPermissionGrantedOrRequest(
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })) {

					final PingPlacePicker.IntentBuilder builder = new PingPlacePicker.IntentBuilder();
					builder.setAndroidApiKey(getResources().getString(R.string.google_api_key))
							.setMapsApiKey(getResources().getString(R.string.google_api_key));
					try {
						mDontDisconnectOnPause = true;
						Intent placeIntent = builder.build(ChatActivity.this);
						startActivityForResult(placeIntent, 59);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		// Emoticon
		mEmoticon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the emoji grid, hiding the soft keyboard before opening it.
				if (mEmojiKB.isShown()) {
					closeEmojiKB();
				} else {
					KeyboardUtils.hideKeyboard(ChatActivity.this);
					openEmojiKB();
				}
			}
		});

		// Quick Video No limit
		if (isMultiPermissionGranted(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO })) {
			setupQuickVideoButton();
		} else {
			mQuickVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAttachmentType = -1;
					if (checkQuickVideoPermission(false)) {
						setupQuickVideoButton();
						mQuickVideo.setOnClickListener(null);
					}
				}
			});
		}

		// The voice note button follows the same scheme, needing only the microphone.
		if (isMultiPermissionGranted(new String[] { Manifest.permission.RECORD_AUDIO })) {
			setupQuickAudio();
		} else {
			mQuickAudio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAttachmentType = -1;
					if (checkAudioPermission()) {
						setupQuickAudio();
						mQuickAudio.setOnClickListener(null);
					}
				}
			});
		}

		mToolbarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Avatar and title both open the peer's profile with a scale-up animation from the
				// tapped view.
				googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
				final Intent i = new Intent(ChatActivity.this, ProfileActivity.class);
				i.putExtra("Profile", new ProfileItem(mConversation));
				final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
				ActivityCompat.startActivity(ChatActivity.this, i, options.toBundle());
			}
		});

		mToolbarTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
				final Intent i = new Intent(ChatActivity.this, ProfileActivity.class);
				i.putExtra("Profile", new ProfileItem(mConversation));
				final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
				ActivityCompat.startActivity(ChatActivity.this, i, options.toBundle());
			}
		});

		// Scroll Listener For Pagination of messages
		if (!mListenersAdded) mChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			// Asks for the next older page when there are more than 3 rows, the first visible
			// position is past 3 and no request is pending, that is once the user has scrolled
			// away from the newest rows. The oldest loaded time is sent as the before-time.
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				final int firstVisibleItemPosition = mChatLayoutManager.findFirstVisibleItemPosition();
				if ((mConversation != null) && (mConversationMessages != null) && (mConversationMessages.getmOldestItemTime() != null)) {
					final int messageCount = mConversationMessages.getMessages().size();
					if ((messageCount > 3) && (firstVisibleItemPosition > 3) && !isLoadingMore) {
						mDataManager.requestConversationMessages(mConversation.getFromUserId(),
								TextUtils.isEmpty(mFilterType) ? "inbox" : mFilterType,
								mConversationMessages.getmOldestItemTime(), false, true,
								mGeneralManager.getLocationManager().getLocation());
						// Set right after the request so further scroll events do not send it
						// again.
						isLoadingMore = true;
						mProgressBar.setVisibility(View.VISIBLE);
					}

					// Scroll button only shown once scrolled past the first messages
					mChatScroll.setVisibility(firstVisibleItemPosition > 10 ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			}
		});

		// Chat Message Click, Like Play or view item, etc
		mChatAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(ConversationMessage messageItem, View v) {
				// Taps on image and video rows open the full view; rows still uploading are
				// ignored. Own media are looked up under the own uid, the peer's under the
				// conversation's user id.
				if ((messageItem != null) && (messageItem.getType() != null)) {
					switch (messageItem.getType()) {

					case "image":
					case "one_time_image":
						if (!messageItem.isLoading()) {
							final Album album = new Album(messageItem);
							final Intent i = new Intent(ChatActivity.this, PicturesDisplayActivity.class);
							i.putExtra("Album", album);
							i.putExtra("UID", messageItem.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId());
							i.putExtra("Rel", "chat");
							final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(ChatActivity.this, i, options.toBundle());
						}
						break;

					case "video":
					case "one_time_video":
						if (!messageItem.isLoading()) {
							final Intent i = new Intent(ChatActivity.this, VideoAdsActivity.class);
							// The video URL is the s3_user_url preference, the owner uid,
							// getURLRelParam(3), the media id held in the row text, and
							// getURLEnding for video.
							i.putExtra("VideoUrl", mPreferenceManager.getString("s3_user_url", "") + (messageItem.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId())
									+ getURLRelParam(3) + messageItem.getText() + getURLEnding("video"));
							i.putExtra("MediaId", messageItem.getText());
							i.putExtra("IsLive", false);
							i.putExtra("Type", 4);
							i.putExtra("Origin", "Chat");
							startActivity(i);
						}
						break;
					}
				}
			}
		});

		// Chat Message LongClick
		mChatAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public void onItemLongClick(ConversationMessage messageItem, View view) {
				// A long press on any row copies its text to the clipboard with a short toast.
				final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				final ClipData clip = ClipData.newPlainText("App chat", messageItem.getText());
				clipboard.setPrimaryClip(clip);
				mGeneralManager.playSound(-1, 1);
				Toast.makeText(ChatActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
			}
		});

		mAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepting sends action 1 and shows the input bars; declining sends action 0 and
				// leaves the screen.
				mDataManager.requestConversationRequestAction(mConversation.getFromUserId(), 1);
				googleAnalyticsSendEvent("Chat", "Request", "Accept");
				mChatRequestOverlayLo.setVisibility(View.GONE);
				mChatActionsBarLO.setVisibility(View.VISIBLE);
				mChatTextBar.setVisibility(View.VISIBLE);
			}
		});
		mDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDataManager.requestConversationRequestAction(mConversation.getFromUserId(), 0);
				googleAnalyticsSendEvent("Chat", "Request", "Decline");
				finishWithResult(false);
			}
		});
	}

	/** Private custom Interface ClickListeners */
	private interface OnItemClickListener {
		void onItemClick(ConversationMessage item, View v);
	}

	private interface OnItemLongClickListener {
		void onItemLongClick(ConversationMessage item, View v);
	}


    /**
     * Press-and-hold voice note recorder on the quick audio button. A press shows the trash bar,
     * starts a second counter and starts recording after 500 ms; dragging moves the button;
     * release stops it and either deletes the file (left of CANCEL_THRASHOLD, held under 1.5 s, or
     * empty file) or uploads it as fast_voice.
     */
    private void setupQuickAudio() {

        mQuickAudio.setOnTouchListener(new View.OnTouchListener() {

            // Touch state kept by the listener across events: dx is the finger's offset from the
            // button's left edge, origX where the button springs back to, time the counter, and
            // initialized whether a press began.
            float x = 0, dx = 0, origX;
            int time = 0;
            boolean initialized = false;
            long recordStartTime;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Permission is checked on every event; without it the event is consumed and
                // nothing happens.
                if (!checkAudioPermission()) {
                    return true;
                }

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        //close emoji kb and keyboard
                        closeEmojiKB();
                        KeyboardUtils.hideKeyboard(ChatActivity.this);

                        x = motionEvent.getRawX();
                        // Keeping dx lets setX below move the button with the finger at the same
                        // offset where it was grabbed.
                        dx = x - mQuickAudio.getX();
                        origX = mQuickAudio.getX();

                        if (!mIsRecordingAudio) {

                            // A new file on each press, named with a random number from 0 to 9998
                            // in the upload directory.
                            mAudioFile = new File(getUploadDir(), "fastAudioCapture" + new Random().nextInt(9999) + ".m4a");
                            mGeneralManager.playSound(12, 1);

                            changeAttachmentBar(4);
                            recordStartTime = System.currentTimeMillis();
                            mQuickAudio.setImageResource(R.drawable.ic_quick_voice_pressed);
                            mIsRecordingAudio = true;

                            //Start recording with delay
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mIsRecordingAudio) {
                                        startRecording();
                                        Log.w(TAG, "Recording Audio Start");
                                    }
                                }
                            }, 500);

                            //Init timer
                            time = 0;
                            mTrashTime.setText(time + " sec");
                            // The counter reposts itself every second until a
                            // removeCallbacksAndMessages on mHandler stops it.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    time++;
                                    mTrashTime.setText(time + " sec");
                                    mHandler.postDelayed(this, 1000);
                                }
                            }, 1000);
                        }

                        initialized = true;
                        break;
                    case MotionEvent.ACTION_MOVE:

                        //Change trash icon on delete thrashhold
                        if (initialized) {
                            // Past the threshold the trash icon changes to show that a release now
                            // cancels.
                            if (motionEvent.getRawX() < CANCEL_THRASHOLD) {
                                mTrash.setImageResource(R.drawable.ic_trash_2);
                            } else {
                                mTrash.setImageResource(R.drawable.ic_trash_1);
                            }

                            mQuickAudio.setX(motionEvent.getRawX() - dx);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        if (initialized) {


                            mQuickAudio.setImageResource(R.drawable.ic_quick_voice_grey);
                            changeAttachmentBar(0);
                            // Recording stops before the cancel check, so the file is complete
                            // whichever way it goes, and the counter stops with the handler clear.
                            stopRecording();
                            mHandler.removeCallbacksAndMessages(null);

                            if (motionEvent.getRawX() < CANCEL_THRASHOLD) {
                                googleAnalyticsSendEvent("Conversation", "VoiceNote", "delete");
                                mGeneralManager.playSound(13, 2);
                                Toast.makeText(ChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();
                                if (mAudioFile != null) {
                                    mAudioFile.delete();
                                }
                            } else {

                                // Held under 1500 ms, or a missing or empty file, counts as too
                                // short and the file is deleted.
                                if (System.currentTimeMillis() - recordStartTime < 1500 || mAudioFile == null || !mAudioFile.isFile() || mAudioFile.length() == 0) {
                                    googleAnalyticsSendEvent("Conversation", "VoiceNote", "delete");
                                    Toast.makeText(ChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                                    if (mAudioFile != null) {
                                        mAudioFile.delete();
                                    }
                                } else {
                                    //Voice note record successfully
                                    googleAnalyticsSendEvent("Conversation", "VoiceNote", "record");
                                    Log.w(TAG, "uploading fast audio, size=" + ((mAudioFile != null) ? mAudioFile.length() / 1024 + "kb" : "0"));
                                    // The length is in whole seconds, truncated: a 4700 ms hold
                                    // gives 4.
                                    mFileLength = (System.currentTimeMillis() - recordStartTime) / 1000;
                                    mFile = mAudioFile;
                                    mSendingMessageType = "fast_voice";
                                    // fast_voice selects the default upload branch in the
                                    // UploadMetadata handler.
                                    uploadAttachment();

                                }
                            }

                            // The button springs back to where it was pressed, whatever the
                            // outcome.
                            mQuickAudio.animate()
                                    .x(origX)
                                    .setDuration(500)
                                    .setInterpolator(new OvershootInterpolator(5))
                                    .start();

                            mIsRecordingAudio = false;
                            Log.w(TAG, "Recording Audio Stopped");
                        }

                        initialized = false;
                        break;

                }
                return true;
            }
        });
    }

    /**
     * Press-and-hold quick video on the quick video button. A press opens the camera above the
     * list, starts recording after 800 ms and counts down 15 seconds; release or the limit stops
     * it. The cancel decision goes into isVideoCanceled, which onVideoTaken reads to delete or
     * upload.
     */
    private void setupQuickVideoButton() {
        mQuickVideo.setOnTouchListener(new View.OnTouchListener() {

            float x = 0, dx = 0, origX;
            int time = 0;
            boolean initialized = false;
            boolean videoStarted = false;
            // The list's layout params are captured once when the listener is made and reused to
            // add and remove the bottom margin.
            ViewGroup.MarginLayoutParams chatListParams = (ViewGroup.MarginLayoutParams) mChatRecycler.getLayoutParams();
            long recordStartTime;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        //close emoji kb and keyboard
                        closeEmojiKB();
                        KeyboardUtils.hideKeyboard(ChatActivity.this);


                        x = motionEvent.getRawX();
                        dx = x - mQuickVideo.getX();
                        origX = mQuickVideo.getX();
                        recordStartTime = System.currentTimeMillis();

                        // The bar switches to video mode and the camera opens before the press is
                        // shown, so the preview is up when recording begins.
                        changeAttachmentBar(3);
                        setupQuickCam();
                        mCameraLO.setVisibility(View.VISIBLE);
                        // The list gains a bottom margin the height of the camera view, so the
                        // preview does not cover the last rows.
                        chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size));
                        mChatRecycler.setLayoutParams(chatListParams);
                        mQuickVideo.setImageResource(R.drawable.ic_quick_video_pressed);
                        recording = true;
                        videoStarted = false;

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recording) {
                                    videoStarted = true;
                                    // Recording starts only if the button is still held 800 ms
                                    // after the press.
                                    mCameraView.takeVideo(mVideoFile);
                                    mGeneralManager.playSound(12, 1);
                                    mCameraTimerIcon.setAnimation(AnimationUtils.loadAnimation(ChatActivity.this, R.anim.flash_anim));
                                    Log.w(TAG, "Quick Video Recording Started");
                                }
                            }
                        }, 800);

                        //init timer
                        time = 0;
                        mTrashTime.setText(time + " sec");
                        // The countdown starts at 00:15 and shows 15 minus the elapsed seconds,
                        // for example 00:11 after 4 ticks.
                        mCameraTimer.setText("00:15");
                        mCameraTimer.setTextColor(ContextCompat.getColor(ChatActivity.this, R.color.white));
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                time++;
                                // Quick videos are limited to 15 seconds
                                if (time > 15) {

                                    // The limit is reached on the 16th tick, about 16 s after the
                                    // press and about 15.2 s after recording began.
                                    // isVideoCanceled is false, so onVideoTaken uploads what was
                                    // recorded.
                                    isVideoCanceled = false;
                                    mCameraView.stopVideo();
                                    mCameraTimer.setTextColor(ContextCompat.getColor(ChatActivity.this, R.color.primary_dark));
                                    // Clearing the handler here also stops this countdown task,
                                    // which then is not reposted.
                                    mHandler.removeCallbacksAndMessages(null);

                                    mQuickVideo.setImageResource(R.drawable.ic_quick_video_pink);
                                    mHandler.removeCallbacksAndMessages(null);
                                    recording = false;
                                    mCameraTimerIcon.clearAnimation();
                                    mCameraLO.setVisibility(View.GONE);
                                    chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_list_bottom_padding));
                                    mChatRecycler.setLayoutParams(chatListParams);
                                    changeAttachmentBar(0);
                                    mQuickVideo.animate()
                                            .x(origX)
                                            .setDuration(500)
                                            .setInterpolator(new OvershootInterpolator(5))
                                            .start();


                                    Log.w(TAG, "Recording Video Stopped");

                                } else {
                                    mTrashTime.setText(time + " sec");
                                    // (15 - time) * 1000 is formatted as a Date with mm:ss to show
                                    // the remaining seconds.
                                    mCameraTimer.setText(mFormatMinSec.format(new Date((15 - time) * 1000)));
                                    mHandler.postDelayed(this, 1000);


                                }
                            }
                        }, 1000);

                        initialized = true;
                        break;
                    case MotionEvent.ACTION_MOVE:

                        //Change trash icon on delete thrashhold
                        if (initialized) {
                            if (motionEvent.getRawX() < CANCEL_THRASHOLD) {
                                mTrash.setImageResource(R.drawable.ic_trash_2);
                            } else {
                                mTrash.setImageResource(R.drawable.ic_trash_1);
                            }

                            mQuickVideo.setX(motionEvent.getRawX() - dx);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        if (initialized) {
                            if (motionEvent.getRawX() < CANCEL_THRASHOLD) {
                                googleAnalyticsSendEvent("Conversation", "QuickVideo", "delete");
                                mGeneralManager.playSound(13, 2);
                                Toast.makeText(ChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();
                                isVideoCanceled = true;
                            } else {
                                // A release within 1500 ms of the press counts as too short and is
                                // cancelled.
                                if (System.currentTimeMillis() - recordStartTime < 1500) {
                                    googleAnalyticsSendEvent("Conversation", "QuickVideo", "delete");
                                    Toast.makeText(ChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                                    isVideoCanceled = true;
                                } else {
                                    isVideoCanceled = false;
                                }
                            }


                            mQuickVideo.setImageResource(R.drawable.ic_quick_video_pink);
                            mCameraView.stopVideo();
                            // If takeVideo never ran, the camera is closed here; otherwise
                            // onVideoTaken closes it.
                            if (!videoStarted) {
                                mCameraView.close();
                            }
                            mHandler.removeCallbacksAndMessages(null);
                            recording = false;
                            mCameraTimerIcon.clearAnimation();
                            mCameraLO.setVisibility(View.GONE);
                            chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_list_bottom_padding));
                            mChatRecycler.setLayoutParams(chatListParams);
                            changeAttachmentBar(0);
                            mQuickVideo.animate()
                                    .x(origX)
                                    .setDuration(500)
                                    .setInterpolator(new OvershootInterpolator(5))
                                    .start();

                            Log.w(TAG, "Recording Video Stopped");
                        }

                        initialized = false;
                        break;

                }
                return true;
            }
        });
    }

    /**
     * Connection events 200, 202 and 203 call disableChat and 201 calls enableChat; both change
     * the same six inputs.
     */
    private void disableChat() {
        mSend.setEnabled(false);
        mAttachment.setEnabled(false);
        mLocation.setEnabled(false);
        mQuickVideo.setEnabled(false);
        mQuickAudio.setEnabled(false);
        mEmoticon.setEnabled(false);
    }

    private void enableChat() {
        mSend.setEnabled(true);
        mAttachment.setEnabled(true);
        mLocation.setEnabled(true);
        mQuickVideo.setEnabled(true);
        mQuickAudio.setEnabled(true);
        mEmoticon.setEnabled(true);
    }

    /**
     * Finishes with RESULT_OK; with deleted true the conversation id goes under
     * conversationDeleteId. When the activity is embedded in a parent, the result is set on the
     * parent.
     */
    private void finishWithResult(boolean deleted) {
        Intent intent = new Intent();
        if (deleted) {
            Bundle bundle = new Bundle();
            bundle.putString("conversationDeleteId", mConversation.getId());
            intent.putExtras(bundle);
        }
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Keeps one typing row at the top of the list. true adds it, stamped a minute ahead of now,
     * unless the top row already is one; false removes it only if the top row is typing and stops
     * its timer.
     */
    private void setTyping(boolean typing) {
        Log.w(TAG, "setTyping : " + typing);

        if (typing) {
            if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null && !mConversationMessages.getFirstMessage().getType().equals("typing")) {

                GregorianCalendar typingTime = new GregorianCalendar();
                typingTime.add(GregorianCalendar.MINUTE, 1);

                mConversationMessages.addMessage((new ConversationMessage("Typing", "a", "typing", TimeFormats.FORMATTERUTC.format(typingTime.getTime()), false, false)), true, false);
                mChatAdapter.notifyDataSetChanged();

                // Every 10 s the row's text moves from a to b to c, then stays at c while the task
                // keeps reposting; buildTyping does not show the text.
                mTypingHandler = new Handler();
                mTypingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String msg = "";

                        if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null) {
                            msg = mConversationMessages.getFirstMessage().getText();
                        }


                        if (msg.equals("a")) {
                            mConversationMessages.getFirstMessage().setText("b");
                            mChatAdapter.notifyDataSetChanged();
                        } else if (msg.equals("b")) {
                            mConversationMessages.getFirstMessage().setText("c");
                            mChatAdapter.notifyDataSetChanged();
                        }

                        try {
                            mTypingHandler.postDelayed(this, 10000);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }, 10000);
            }
        } else {
            if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null && mConversationMessages.getFirstMessage().getType().equals("typing")) {
                mConversationMessages.removeFirstMessage();
                mChatAdapter.notifyDataSetChanged();
                if (mTypingHandler != null) {
                    mTypingHandler.removeCallbacksAndMessages(null);
                    mTypingHandler = null;
                }
            }
        }

    }

    /**
     * Slides the grid down and fades it over 400 ms, then hides it and drops its adapter. Does
     * nothing when the grid is not shown.
     */
    private void closeEmojiKB() {

        if (mEmojiKB.isShown()) {
            mEmoticon.setImageResource(R.drawable.ic_chat_emoji);
            mEmojiKB.animate()
                    .translationY(getResources().getDimension(R.dimen.chat_kb_animate_distance))
                    .alpha(0.5f)
                    .setDuration(400)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mEmojiKB.setVisibility(View.GONE);
                            mEmojiAdapter = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * A new EmojiAdapter is built on each open; the grid starts shifted down and half faded and
     * slides up to full opacity in 400 ms.
     */
    private void openEmojiKB() {

        mEmoticon.setImageResource(R.drawable.ic_chat_emoji_clicked);
        googleAnalyticsSendEvent("Conversation", "Emoji", "browse");

        mEmojiKB.setHasFixedSize(true);
        mEmojiAdapter = new EmojiAdapter(getResources().getStringArray(R.array.emoji_array));
        mEmojiKB.setAdapter(mEmojiAdapter);

        mEmojiKB.setTranslationY(getResources().getDimension(R.dimen.chat_kb_animate_distance));
        mEmojiKB.setAlpha(0.5f);
        mEmojiKB.setVisibility(View.VISIBLE);
        mEmojiKB.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(400)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Opens the quick camera with pinch zoom, tap focus and long-tap exposure, picks a new output
     * file, and replaces all camera listeners with one that handles the finished video. Clearing
     * the listeners first keeps a single set across repeated presses.
     */
    private void setupQuickCam() {
        try {
            mCameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM); // Pinch to zoom!
            mCameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS); // Tap to focus!
            mCameraView.mapGesture(Gesture.LONG_TAP, GestureAction.EXPOSURE_CORRECTION); // Long tap for exposure!

            mCameraView.open();

            mVideoFile = new File(getUploadDir(), "fastVideoCapture" + new Random().nextInt(9999) + ".mp4");

        } catch (Exception e) {
            e.printStackTrace();
        }

        mCameraView.clearCameraListeners();
        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {

                Log.i(TAG, "onCameraOpened = " + options.toString());
            }

            @Override
            public void onCameraClosed() {

                Log.i(TAG, "onCameraClosed = ");
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {

                Log.e(TAG, "onCameraError = " + exception.toString());
            }

            public void onPictureTaken(@NonNull byte[] jpeg) {
            }

            // Closes the camera, then deletes the file if the press was cancelled. An empty or
            // missing file gets the hold-to-record hint; otherwise the duration is read for the
            // log and the file is uploaded as fast_video.
            @Override
            public void onVideoTaken(@NonNull VideoResult video) {
                super.onVideoTaken(video);

                // recording is cleared and the camera closed for every result, cancelled or not,
                // before the checks.
                recording=false;
                mCameraView.close();

                if (isVideoCanceled) {
                    if (mVideoFile != null)
                        mVideoFile.delete();

                    return;
                }
                try {
                    File file = video.getFile();
                    // A very short recording can leave no file or an empty one.
                    if (file == null || !file.isFile() || file.length() <= 0) {
                        Toast.makeText(ChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                    } else {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        double videoLength;
                        try {
                            metaRetriever.setDataSource(ChatActivity.this, Uri.fromFile(file));
                            videoLength = Double.parseDouble(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } finally {
                            metaRetriever.release();
                        }

                        Log.d(TAG, "duration =  " + videoLength + "ms");

                        googleAnalyticsSendEvent("Conversation", "QuickVideo", "record");

                        // The file reported by the result, not mVideoFile, becomes mFile for the
                        // upload.
                        mFile = file;
                        mSendingMessageType = "fast_video";
                        Log.w(TAG, "uploading fast video, size=" + (mVideoFile != null ? (mVideoFile.length() / 1024) + "kb" : "0"));
                        uploadAttachment();
                    }
                }catch (Exception e){e.printStackTrace();}
            }


            @Override
            public void onOrientationChanged(int orientation) {
                Log.i(TAG, "orientation changed = " + orientation + " " + ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "ORIENTATION_PORTRAIT" : "ORIENTATION_LANDSCAPE"));

            }
        });

    }

    /**
     * Records microphone AAC audio into an MPEG-4 file at mAudioFile, deleting any old file first.
     * A failure is only logged; mRecorder may then exist without having started, and
     * stopRecording's stop() throws, is caught, and release still runs.
     */
    private void startRecording() {
        try {
            if (mAudioFile != null) mAudioFile.delete();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mAudioFile.getPath());
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "prepare()/start() failed");
        }
    }

    /**
     * Stops and releases the recorder; stop() can throw when nothing was recorded, which is caught
     * so release always runs and the field is cleared.
     */
    private void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;

        }
    }

    /**
     * Opens the gallery image picker unless one is already open. Images are limited to 1080x1080
     * with metadata on, so the callback gets width, height and orientation; the lock and
     * mDontDisconnectOnPause hold until the result comes back.
     */
    private void pickImage() {
        if (!mGettingMediaLock) {
            mImagePicker = new ImagePicker(ChatActivity.this);
            mImagePicker.setDebugglable(true);
            mImagePicker.setRequestId(1234);
            mImagePicker.ensureMaxSize(1080, 1080);
            mImagePicker.shouldGenerateMetadata(true);
            mImagePicker.shouldGenerateThumbnails(false);
            mImagePicker.setImagePickerCallback(imageChooserListener);
            mImagePicker.setCacheLocation(400);
            mImagePicker.pickImage();
            mProgressBar.setVisibility(View.VISIBLE);

            mGettingMediaLock = true;
            mDontDisconnectOnPause = true;
        }

    }

    private void takeImage() {
        if (!mGettingMediaLock) {
            mImageCameraPicker = new CameraImagePicker(ChatActivity.this);
            mImageCameraPicker.setDebugglable(true);
            mImageCameraPicker.ensureMaxSize(1080, 1080);
            mImageCameraPicker.shouldGenerateMetadata(true);
            mImageCameraPicker.shouldGenerateThumbnails(false);
            mImageCameraPicker.setImagePickerCallback(imageChooserListener);
            mImageCameraPicker.setCacheLocation(400);

            // The returned path is kept so onActivityResult can reinitialize a recreated picker.
            mPickerPath = mImageCameraPicker.pickImage();
            mProgressBar.setVisibility(View.VISIBLE);

            mGettingMediaLock = true;
            mDontDisconnectOnPause = true;
        }

    }

    /**
     * Preview images are turned on so the callback has a thumbnail for mThumbFile.
     */
    private void pickVideo() {
        if (!mGettingMediaLock) {
            mVideoPicker = new VideoPicker(ChatActivity.this);
            mVideoPicker.shouldGenerateMetadata(true);
            mVideoPicker.shouldGeneratePreviewImages(true);
            mVideoPicker.setCacheLocation(400);
            mVideoPicker.setVideoPickerCallback(videoChooserListener);
            mVideoPicker.pickVideo();

            mProgressBar.setVisibility(View.VISIBLE);
            mGettingMediaLock = true;
            mDontDisconnectOnPause = true;
        }
    }

    private void takeVideo() {
        if (!mGettingMediaLock) {
            mVideoCameraPicker = new CameraVideoPicker(ChatActivity.this);
            mVideoCameraPicker.shouldGenerateMetadata(true);
            mVideoCameraPicker.setCacheLocation(400);
            mVideoCameraPicker.shouldGeneratePreviewImages(true);
            Bundle extras = new Bundle();
            // EXTRA_VIDEO_QUALITY 0 asks the camera app for low quality video.
            extras.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            mVideoCameraPicker.setExtras(extras);
            mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
            mPickerPath = mVideoCameraPicker.pickVideo();

            mProgressBar.setVisibility(View.VISIBLE);

            mGettingMediaLock = true;
            mDontDisconnectOnPause = true;
        }
    }


    /**
     * Switches the action bar between the normal layout (0) and a recording layout that keeps only
     * the held button, video (3) or audio (4), shows the trash row and hides the text bar. Other
     * values change nothing. INVISIBLE keeps the other buttons' space, so the held button stays in
     * place.
     */
    private void changeAttachmentBar(int state) {

        switch (state) {
            case 0: {
                mTrash.setImageResource(R.drawable.ic_trash_1);
                mChatActionsBar.setBackgroundResource(R.color.white);
                mChatTrashLO.setVisibility(View.GONE);
                mAttachment.setVisibility(View.VISIBLE);
                mLocation.setVisibility(View.VISIBLE);
                mQuickVideo.setVisibility(View.VISIBLE);
                mQuickAudio.setVisibility(View.VISIBLE);
                mEmoticon.setVisibility(View.VISIBLE);
                mChatTextBar.setVisibility(View.VISIBLE);
            }
            break;

            case 3:{
                mChatActionsBar.setBackgroundColor(Color.TRANSPARENT);
                mQuickVideo.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);
                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickAudio.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
            }
            break;

            case 4:{
                mChatActionsBar.setBackgroundColor(Color.TRANSPARENT);
                mQuickAudio.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);
                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickVideo.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
            }

        }

    }


    /**
     * Marks the read position. Rows are newest first, so the first own row created at or before
     * millis is the newest message the peer has read; every other row is cleared. For own rows at
     * 10:05, 10:02 and 10:00 and a read time of 10:03, only 10:02 gets the mark.
     */
    private void setLastReadTime(long millis, boolean notify) {
        if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {
            boolean found = false;
            for (int i = 0; i < mConversationMessages.getMessages().size(); i++) {
                ConversationMessage m = mConversationMessages.getMessages().get(i);

                // only the first own message read before the given time is marked
                if (!found && m.isMine() && TimeFormats.FORMATTERXUTC.parseMillis(m.getCreated()) <= millis) {
                    m.setLastRead(true);
                    found = true;
                } else {
                    m.setLastRead(false);
                }
            }

            if (notify) {
                mChatAdapter.notifyDataSetChanged();
            }
        }


    }


    /**
     * Shows the too-small image message on the UI thread and resets the progress bar, the send
     * button and the action buttons.
     */
    private void handleGetImageError() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
                mProgressBar.setVisibility(View.GONE);
                mSend.setEnabled(true);
                releaseActionButtons();
            }

        });

    }





    /**
     * Fills the toolbar from mConversation and the loaded page: avatar, nickname, a subtitle line
     * and the presence line.
     */
    private void updateActionBar() {

        // update title
        if (mConversation != null) {
            if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(mConversation.getFromUserPictureId())) {

                // The avatar URL is the s3_user_url preference, the user id, /profile/, the
                // picture id and _r80.png, drawn as a circle.
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + mConversation.getFromUserId() + "/profile/" + mConversation.getFromUserPictureId() + "_r80.png")
                        .into(mToolbarImage);

            } else {
                mToolbarImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            mToolbarTitle.setText(mConversation == null || mConversation.getFromUserNickname() == null ? "" : mConversation.getFromUserNickname());

            // update other line
            if (mConversationMessages != null && mConversationMessages.getOtherProfile() != null) {

                // The subtitle joins age, city and country code with commas, skipping missing
                // parts: age 29, no city and country FR give 29, FR.
                StringBuilder builder = new StringBuilder();

                if (mConversationMessages.getOtherProfile().getAge() > 0) {
                    builder.append(mConversationMessages.getOtherProfile().getAge());
                }

                if (!TextUtils.isEmpty(mConversationMessages.getOtherProfile().getCityName())) {
                    if (builder.length() > 0)
                        builder.append(", ");

                    builder.append(mConversationMessages.getOtherProfile().getCityName());
                }

                if (!TextUtils.isEmpty(mConversationMessages.getOtherProfile().getCountryCode())) {
                    builder.append((builder.length() > 0 ? ", " : "") + mConversationMessages.getOtherProfile().getCountryCode());
                }

                mToolbarText.setText(builder.toString());

            }

            // get presence
            long lastSeenMs = 0;
            if (mConversationMessages != null && mConversationMessages.getOtherProfile() != null && !TextUtils.isEmpty(mConversationMessages.getOtherProfile().getLastSeen())) {

                // Last seen is parsed as local time and the zone offset added back below, so diff
                // is the time since last seen in milliseconds.
                lastSeenMs = TimeFormats.FORMATTERX.parseLocalDateTime(mConversationMessages.getOtherProfile().getLastSeen()).toDate().getTime();
                mPresenceBar.setVisibility(View.VISIBLE);

                // Online on web or mobile shows online now with an icon.
                if (mConversationMessages.getOnlineStatus() == 1 || mConversationMessages.getMobileStatus() == 1) {
                    mPresence.setText(getString(R.string.online_now));
                    mPresence.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_online_web, 0, 0, 0);

                } else {

                    mPresence.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    long diff = System.currentTimeMillis() - (lastSeenMs + TimeZone.getDefault().getOffset(lastSeenMs));

                    // Buckets: under a minute, minutes, hours and days up to 7, with counts
                    // truncated, so 90 minutes shows 1 hour. Over 7 and up to 8 days shows a week
                    // ago; anything else hides the presence bar. All thresholds fit in int; the
                    // largest is 691,200,000 ms.
                    if (diff < 60 * 1000) {
                        mPresence.setText(getString(R.string.online_seconds_ago));
                    } else if (diff < 60 * 60 * 1000) {
                        mPresence.setText(String.format(getString(R.string.online_minutes_ago), (int) (diff / (60 * 1000))));
                    } else if (diff < 24 * 60 * 60 * 1000) {
                        mPresence.setText(String.format(getString(R.string.online_hours_ago), (int) (diff / (60 * 60 * 1000))));

                    } else if (diff < 7 * 24 * 60 * 60 * 1000) {
                        mPresence.setText(String.format(getString(R.string.online_days_ago), (int) (diff / (24 * 60 * 60 * 1000))));

                    } else if (diff > 7 * 24 * 60 * 60 * 1000 && diff <= 8 * 24 * 60 * 60 * 1000) {
                        mPresence.setText(getString(R.string.online_week_ago));
                    } else {

                        mPresence.setText("");
                        mPresenceBar.setVisibility(View.GONE);

                    }
                }

            } else {
                // Without a last seen value the text is cleared and the bar's visibility is left
                // as it was.
                mPresence.setText("");
            }

        }


    }

    /**
     * Disables the attachment and quick buttons while an upload runs; the send, location and emoji
     * buttons stay usable.
     */
    private void lockActionButtons() {
        if (mAttachment != null) {
            mAttachment.setEnabled(false);
        }
        if (mQuickAudio != null) {
            mQuickAudio.setEnabled(false);
        }
        if (mQuickVideo != null) {
            mQuickVideo.setEnabled(false);
        }

    }

    /**
     * Re-enables the three media buttons and clears the picker lock.
     */
    private void releaseActionButtons() {
        mGettingMediaLock = false;
        if (mAttachment != null) {
            mAttachment.setEnabled(true);
        }
        if (mQuickAudio != null) {
            mQuickAudio.setEnabled(true);
        }
        if (mQuickVideo != null) {
            mQuickVideo.setEnabled(true);
        }

    }


    /**
     * Asks the ML Kit smart reply client for suggestions from messageList; the answer arrives
     * asynchronously. Success replaces the suggestions and shows the strip when there are any; an
     * unsupported language or a failure leaves the previous suggestions in place.
     */
    private void generateSmartReply() {
        try {
            smartReply.suggestReplies(messageList).addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    SmartReplySuggestionResult result = (SmartReplySuggestionResult) o;
                    if (result.getStatus()==SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE)
                    {
                        // The conversation's language isn't supported, so
                        // the result doesn't contain any suggestions.
                        Log.e(TAG, "suggestion STATUS_NOT_SUPPORTED_LANGUAGE");

                    }  else if (result.getStatus()==SmartReplySuggestionResult.STATUS_SUCCESS) {
                        // A new list object each time; the adapter reads the field, so the
                        // replacement shows after the notify below.
                        mSmartReplyMessagesList = new ArrayList<String>();
                        for (SmartReplySuggestion suggestion : result.getSuggestions()) {
                            mSmartReplyMessagesList.add(suggestion.getText());
                            Log.e(TAG, "suggestion added "+suggestion.getText());

                        }




                        mSmartReplyRecycler.setVisibility(mSmartReplyMessagesList.size() > 0 ? View.VISIBLE : View.GONE);
                        mSmartReplyAdapter.notifyDataSetChanged();


                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "suggestion exception "+e);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "suggestion ERROR "+e);

        }
    }

    /**
     * Posts the button lock to the UI thread and asks for upload metadata; the UploadMetadata
     * event continues the upload.
     */
    private void uploadAttachment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockActionButtons();
            }
        });

        mDataManager.requestUploadMetadata((short) 2);
    }

    private static class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView gif;

        public EmojiViewHolder(View v) {
            super(v);
            gif = v.findViewById(com.fentenex.csa.R.id.emoji_item);
        }
    }

    /**
     * Moves the MP4 moov atom to the front with QtFastStart into compressed_fs.mp4, so playback
     * can begin before the whole file is downloaded, then reads size and rotation and starts the
     * upload with the thumbnail. A false result keeps the input file; an exception leaves mFile as
     * it was.
     */
    private void fastStart(File compressedFile, UploadMetadata uploadMetadata){
        // FAST START ATOM
        try {
            File outputFile = new File(getUploadDir(), "compressed_fs.mp4");
            if (QtFastStart.fastStart(compressedFile, outputFile))
            {
                Log.e(TAG, "SUCCESS moved MOOV ATOM to beginning of this file...");
                mFile = outputFile;
            }
            else
            {
                Log.e(TAG, "FAILED MOOV ATOM in this FILE");
                mFile = compressedFile;
            }
        }
        catch (QtFastStart.QtFastStartException e)
        {
            Log.e(TAG, e.toString());
        }
        // end FAST START ATOM
        catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        int bitrate;
        int rotation;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mFile.getPath());
            // Each key must be present. extractMetadata returns null for a missing key, and
            // Integer.valueOf then throws NumberFormatException, caught below.
            bitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // rotated videos report width and height swapped
            if (rotation == 0 || rotation == 180) {
                // For 1920x1080 at 90 degrees the upload gets width 1080 and height 1920.
                mAttachmentWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mAttachmentHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else {
                mAttachmentHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mAttachmentWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
        } catch (RuntimeException e) {
            // Missing metadata posts sticky event 320 and returns without uploading.
            Log.e(TAG, "Metadata error " + e);
            EventBus.getDefault().postSticky(new SystemEvent((short) 320));
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.e(TAG, "end file size = " + mFile.length() / 1024 + "kb ------- W=" + mAttachmentWidth + " H`=" + mAttachmentHeight + " bitrate`=" + bitrate+ " rotation`=" + rotation);
        MediaMetadata mediaMetadata = new MediaMetadata(uploadMetadata.getFile_id(), 2, mAttachmentWidth, mAttachmentHeight);
        // The upload carries mThumbFile, the thumbnail from the last video picker.
        mGeneralManager.uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, mediaMetadata,null, null, null);
    }

    /**
     * Shows the smart reply strip; each chip is one suggestion string.
     */
    private class SmartReplyAdapter extends RecyclerView.Adapter<SmartReplyAdapter.MessageViewHolder> {

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(com.fentenex.csa.R.layout.item_smart_reply, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            // The position indexes straight into the current list, so each replacement of the list
            // needs a notify, as generateSmartReply does.
            holder.bind(mSmartReplyMessagesList.get(position));
        }

        @Override
        public int getItemCount() {
            return mSmartReplyMessagesList.size();
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            private final TextView text;

            MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                text = itemView.findViewById(com.fentenex.csa.R.id.item_smart_reply);
            }

            private void bind(String message) {
                text.setText(message);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chip's text only fills the field; the send button still has to be
                        // pressed.
                        mText.setText(message);
                    }
                });
            }
        }
    }

    /**
     * Emoji grid over drawable names. Tapping sends the code over XMPP, adds an own emoji row,
     * plays a sound and closes the grid.
     */
    private class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {

        private String[] codes = new String[28];

        public EmojiAdapter(String[] codes) {
            this.codes = codes;
        }

        @NonNull
        @Override
        public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View view = mInflater.inflate(com.fentenex.csa.R.layout.item_emoji, parent, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EmojiViewHolder holder, int position) {
            final String code = codes[position];
            // An empty entry leaves the recycled holder as it was.
            if (TextUtils.isEmpty(code)) {
                return;
            }
            // The code is a drawable name resolved at runtime; a name with no drawable resolves to
            // 0.
            holder.gif.setImageResource(getResources().getIdentifier(code, "drawable", getPackageName()));

            holder.gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Conversation", "Emoji", code);
                    ConversationMessage conversationMessage = new ConversationMessage(UUID.randomUUID().toString(), code, "emoji", TimeFormats.FORMATTERUTC.format(new Date()), true, false);
                    mChatConnectionManager.sendEmojiMessage(code, conversationMessage.getId());
                    mConversationMessages.addMessage(conversationMessage, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();
                    mGeneralManager.playSound(7, 1);
                    closeEmojiKB();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is the array length, so every entry, empty ones included, gets a cell.
            return codes.length;
        }
    }

    /**
     * Chat list adapter. Position 0 is the newest message: inserts notify position 0 and every
     * scroll targets 0.
     *
     * Binds chat messages to text, image, map, emoticon, typing, video and audio rows. Each build
     * method sets up one row kind and also its timestamp.
     */
    private class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Listeners set by initButtons; rows call them with their message and row view.
         */
        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;
        /**
         * LEFT rows are the peer's messages and RIGHT rows own ones; getItemViewType returns the
         * literals 20, 30 and 40 for time, typing and unknown, which equal these constants.
         */
        private static final int VIEW_TEXT_LEFT = 1;
        private static final int VIEW_TEXT_RIGHT = 2;
        private static final int VIEW_IMAGE_LEFT = 3;
        private static final int VIEW_IMAGE_RIGHT = 4;
        private static final int VIEW_VIDEO_LEFT = 5;
        private static final int VIEW_VIDEO_RIGHT = 6;
        private static final int VIEW_MAP_LEFT = 7;
        private static final int VIEW_MAP_RIGHT = 8;
        private static final int VIEW_FASTVIDEO_LEFT = 9;
        private static final int VIEW_FASTVIDEO_RIGHT = 10;
        private static final int VIEW_FASTAUDIO_LEFT = 11;
        private static final int VIEW_FASTAUDIO_RIGHT = 12;
        private static final int VIEW_EMOTICON_LEFT = 13;
        private static final int VIEW_EMOTICON_RIGHT = 14;
        private static final int VIEW_USER_LEFT = 15;
        private static final int VIEW_USER_JOINED = 16;
        private static final int VIEW_TIME = 20;
        private static final int VIEW_TYPING = 30;
        private static final int VIEW_UNKNOWN = 40;

        private SimpleDateFormat timeFormat;
        private LayoutInflater mInflater;

        /**
         * timeFormat uses UTC so a duration in milliseconds formats as minutes and seconds with no
         * zone shift.
         */
        public ChatAdapter() {
            timeFormat = new SimpleDateFormat("mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            mInflater = LayoutInflater.from(ChatActivity.this);
        }

        private void setOnItemClickListener(@NonNull OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        private void setOnItemLongClickListener(@NonNull OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        private class ChatTextViewHolder extends RecyclerView.ViewHolder {
            TextView text;
            TextView translate;
            TextView timeAgo;
            ImageView lastRead;

            private ChatTextViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(com.fentenex.csa.R.id.chat_item_text);
                translate = (TextView) itemView.findViewById(com.fentenex.csa.R.id.chat_item_translate);
                timeAgo = (TextView) itemView.findViewById(com.fentenex.csa.R.id.chat_item_time);
                lastRead = (ImageView) itemView.findViewById(com.fentenex.csa.R.id.chat_item_lastread);
            }

            /**
             * The click listener is set again on every bind so a recycled row reports the message
             * it now shows.
             *
             * The whole row forwards taps to the listener along with the bound message.
             */
            public void bind(ConversationMessage conversationMessage, OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(conversationMessage, itemView);
                    }
                });
            }
        }

        private class ChatTimeViewHolder extends RecyclerView.ViewHolder {
            TextView time;

            public ChatTimeViewHolder(View view) {
                super(view);
                time = (TextView) view.findViewById(com.fentenex.csa.R.id.chat_item_time);
            }
        }

        private class ChatUserViewHolder extends RecyclerView.ViewHolder {
            ImageView userImage;
            TextView text;

            public ChatUserViewHolder(View view) {
                super(view);
                userImage = view.findViewById(com.fentenex.csa.R.id.chat_item_user_image);
                text = view.findViewById(com.fentenex.csa.R.id.chat_item_user_text);
            }
        }

        /**
         * Full redraw, then a smooth scroll to the newest row at position 0.
         */
        public void notifyDataSetChangedAndSCroll() {
            notifyDataSetChanged();
            mChatRecycler.smoothScrollToPosition(0);
        }

        /**
         * Removes a row within bounds, animates the removal and jumps to the newest row.
         */
        public void remove(int position) {
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {
                if (mConversationMessages.getMessages().size() > position) {
                    mConversationMessages.getMessages().remove(position);
                    notifyItemRemoved(position);
                    mChatLayoutManager.scrollToPositionWithOffset(0, 0);
                }
            }
        }

        /**
         * Inserts through addMessage and animates an insert at 0, the newest position.
         */
        public void add(ConversationMessage conversationMessage) {
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && conversationMessage != null) {
                mConversationMessages.addMessage(conversationMessage, false, false);
                notifyItemInserted(0);
                mChatLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        }

        /**
         * Row kind from type and side. A null row is unknown; types not listed, such as heart or
         * one_time_image, fall back to a text row on the owner's side.
         */
        @Override
        public int getItemViewType(int position) {
            String type;
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().get(position) != null) {
                type = mConversationMessages.getMessages().get(position).getType();
            } else {
                return VIEW_UNKNOWN;
            }
            switch (type) {
                case "chat":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_TEXT_RIGHT : VIEW_TEXT_LEFT;
                case "image":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_IMAGE_RIGHT : VIEW_IMAGE_LEFT;
                case "video":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_VIDEO_RIGHT : VIEW_VIDEO_LEFT;
                case "location":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_MAP_RIGHT : VIEW_MAP_LEFT;
                case "fast_video":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_FASTVIDEO_RIGHT : VIEW_FASTVIDEO_LEFT;
                case "fast_voice":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_FASTAUDIO_RIGHT : VIEW_FASTAUDIO_LEFT;
                case "emoji":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_EMOTICON_RIGHT : VIEW_EMOTICON_LEFT;
                case "unknown":
                    return 40;
                case "typing":
                    return 30;
                case "join":
                    return VIEW_USER_JOINED;
                case "left":
                    return VIEW_USER_LEFT;
                case "timeDistance":
                    return 20;
                default:
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_TEXT_RIGHT : VIEW_TEXT_LEFT;
            }
        }

        @Override
        public int getItemCount() {
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {
                return mConversationMessages.getMessages().size();
            } else {
                return 0;
            }
        }

        /**
         * Several kinds share a holder: unknown uses the left text layout, images, maps and videos
         * share the image holder per side, and typing reuses the left emoticon layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEW_UNKNOWN:
                case VIEW_TEXT_LEFT:
                    View view1 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_text_left, parent, false);
                    return new ChatTextViewHolder(view1);
                case VIEW_TEXT_RIGHT:
                    View view2 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_text_right, parent, false);
                    return new ChatTextViewHolder(view2);
                case VIEW_IMAGE_LEFT:
                case VIEW_MAP_LEFT:
                case VIEW_VIDEO_LEFT:
                    View view3 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_image_left, parent, false);
                    return new ChatImageViewHolder(view3);
                case VIEW_IMAGE_RIGHT:
                case VIEW_MAP_RIGHT:
                case VIEW_VIDEO_RIGHT:
                    View view4 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_image_right, parent, false);
                    return new ChatImageViewHolder(view4);
                case VIEW_FASTVIDEO_LEFT:
                    View view5 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_video_left, parent, false);
                    return new ChatVideoViewHolder(view5);
                case VIEW_FASTVIDEO_RIGHT:
                    View view6 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_video_right, parent, false);
                    return new ChatVideoViewHolder(view6);
                case VIEW_FASTAUDIO_LEFT:
                    View view7 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_audio_left, parent, false);
                    return new ChatAudioViewHolder(view7);
                case VIEW_FASTAUDIO_RIGHT:
                    View view8 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_audio_right, parent, false);
                    return new ChatAudioViewHolder(view8);
                case VIEW_EMOTICON_LEFT:
                    View view9 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_emoticon_left, parent, false);
                    return new ChatImageViewHolder(view9);
                case VIEW_EMOTICON_RIGHT:
                    View view10 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_emoticon_right, parent, false);
                    return new ChatImageViewHolder(view10);
                case VIEW_TYPING:
                    View view11 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_emoticon_left, parent, false);
                    return new ChatImageViewHolder(view11);
                case VIEW_USER_LEFT:
                case VIEW_USER_JOINED:
                    View view12 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_user_action, parent, false);
                    return new ChatUserViewHolder(view12);
                case VIEW_TIME:
                    View view13 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_time, parent, false);
                    return new ChatTimeViewHolder(view13);
                default:
                    View view14 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_time, parent, false);
                    return new ChatTimeViewHolder(view14);
            }
        }

        /**
         * Fills the holder for the row's kind. Own rows also set the read mark; image and video
         * rows add the play overlay and upload spinner; map, quick media and emoticon rows get no
         * row click listener.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row is taken by position from the live list, so the list must not change without
            // the adapter being notified.
            final ConversationMessage conversationMessage = mConversationMessages.getMessages().get(position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TEXT_LEFT:
                    buildText((ChatTextViewHolder) holder, conversationMessage);
                    buildTranslate((ChatTextViewHolder) holder, conversationMessage);
                    ((ChatTextViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_TEXT_RIGHT:
                    buildText((ChatTextViewHolder) holder, conversationMessage);
                    ((ChatTextViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    ((ChatTextViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_IMAGE_LEFT:
                    buildImage((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).imageOverlay.setVisibility(View.GONE);
                    ((ChatImageViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_IMAGE_RIGHT:
                    buildImage((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    ((ChatImageViewHolder) holder).imageOverlay.setVisibility(View.GONE);
                    ((ChatImageViewHolder) holder).progressBar.setVisibility(conversationMessage.isLoading() ? View.VISIBLE : View.GONE);
                    ((ChatImageViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_VIDEO_LEFT:
                    buildImage((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).imageOverlay.setVisibility(View.VISIBLE);
                    ((ChatImageViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_VIDEO_RIGHT:
                    buildImage((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    ((ChatImageViewHolder) holder).imageOverlay.setVisibility(View.VISIBLE);
                    ((ChatImageViewHolder) holder).progressBar.setVisibility(conversationMessage.isLoading() ? View.VISIBLE : View.GONE);
                    ((ChatImageViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_MAP_LEFT:
                    buildMap((ChatImageViewHolder) holder, conversationMessage);
                    break;
                case VIEW_MAP_RIGHT:
                    buildMap((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case VIEW_FASTVIDEO_LEFT:
                    buildFastVideo((ChatVideoViewHolder) holder, conversationMessage);
                    break;
                case VIEW_FASTVIDEO_RIGHT:
                    buildFastVideo((ChatVideoViewHolder) holder, conversationMessage);
                    ((ChatVideoViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case VIEW_FASTAUDIO_LEFT:
                    buildFastAudio((ChatAudioViewHolder) holder, conversationMessage);
                    break;
                case VIEW_FASTAUDIO_RIGHT:
                    buildFastAudio((ChatAudioViewHolder) holder, conversationMessage);
                    ((ChatAudioViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case VIEW_EMOTICON_LEFT:
                    buildEmoticon((ChatImageViewHolder) holder, conversationMessage);
                    break;
                case VIEW_TYPING:
                    buildTyping((ChatImageViewHolder) holder, conversationMessage);
                    break;
                case VIEW_EMOTICON_RIGHT:
                    buildEmoticon((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case VIEW_UNKNOWN:
                    buildUnknown((ChatTextViewHolder) holder, conversationMessage);
                    break;
                case VIEW_TIME:
                    long time = 0;
                    if (conversationMessage.getCreated() == null) {
                        time = 0;
                    } else {
                        time = TimeFormats.FORMATTERXUTC.parseMillis(conversationMessage.getCreated());
                    }
                    // A divider older than a day shows a relative time span, otherwise Today. The
                    // stored time is shifted by the zone offset before comparing and formatting,
                    // as in the presence line.
                    if (System.currentTimeMillis() - (time + TimeZone.getDefault().getOffset(time)) > DateUtils.DAY_IN_MILLIS) {
                        ((ChatTimeViewHolder) holder).time.setText(DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time)));
                    } else {
                        ((ChatTimeViewHolder) holder).time.setText("Today");
                    }
                    break;
            }
        }

        /**
         * One holder for image, video, map, emoticon and typing rows; views missing from a layout
         * are null, which buildMap checks for mapView.
         */
        private class ChatImageViewHolder extends RecyclerView.ViewHolder {
            TextView text;
            TextView timeAgo;
            ImageView lastRead;
            ImageView image;
            ImageView imageOverlay;
            MapView mapView;
            ProgressBar progressBar;

            private ChatImageViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.chat_item_text);
                timeAgo = itemView.findViewById(R.id.chat_item_time);
                lastRead = itemView.findViewById(R.id.chat_item_lastread);
                image = itemView.findViewById(R.id.chat_item_image);
                imageOverlay = itemView.findViewById(R.id.chat_item_attachment_overlay);
                mapView = itemView.findViewById(R.id.chat_item_mapview);
                progressBar = itemView.findViewById(R.id.chat_item_attachment_progressbar);
            }

            public void bind(final ConversationMessage item, final OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(item, itemView);
                    }
                });
            }
        }

        /**
         * Releases a recycled audio row's player; buildFastAudio skips holders that still have
         * one, so the player must be null before a recycled holder is rebound.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof ChatAudioViewHolder) {
                ChatAudioViewHolder vh = (ChatAudioViewHolder) holder;
                if (vh.player != null) {
                    vh.player.release();
                    vh.player = null;
                }
            }
            super.onViewRecycled(holder);
        }

        /**
         * Sets the text or its translation, adds clickable spans for user links, then links web
         * URLs, hashtags and app scheme matches, adds a long-press copy and prints the HH:mm time.
         */
        private void buildText(ChatTextViewHolder holder, final ConversationMessage message) {
            holder.text.setText(message.isTranslated() ?
                    message.getTranslatedDescription():message.getText());
            if (message.getUserLinks() != null) {
                int start = 0;
                int end = 0;
                String text = holder.text.getText().toString();

                // Create a new SpannableString
                SpannableString spannableStr = new SpannableString(text);

                for (final UserLink link : message.getUserLinks()) {
                    String name = link.getNickname();
                    // Each nickname is searched from the end of the previous match, so repeated
                    // names get spans in link order. For "hi Ann and Ann" with links [Ann, Ann],
                    // the first span is 3–6 and the second search starts at 6, giving 11–14. A
                    // name that is not found gets no span.
                    start = text.indexOf(name, end);
                    if (start < 0) continue;
                    // The end is clamped to the text length.
                    end = start + name.length() <= text.length() ? start + name.length(): text.length();

                    ClickableSpan clickable = new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            // A tag opens the own profile screen when the tagged id equals the
                            // stored uid, otherwise the profile screen with a minimal ProfileItem
                            // built from the link.
                            googleAnalyticsSendEvent("GroupConversation", "userTag", null);
                            Class<?> cls = ProfileActivity.class;
                            if (mPreferenceManager.getString("uid", "").equals(link.getUserId()))
                                cls = ProfileMyActivity.class;
                            Intent intent = new Intent(ChatActivity.this, cls);
                            intent.putExtra("Profile",
                                    new ProfileItem(link.getUserId(),
                                            link.getNickname(),
                                            link.getPictureId(),
                                            (short) 0,
                                            (short) 0,
                                            (short) 0,
                                            0,
                                            null,
                                            link.getCountryCode(),
                                            false,
                                            false,
                                            false,
                                            false,
                                            false,
                                            null,
                                            0,
                                            0,
                                            null,
                                            0,
                                            0,
                                            0,
                                            new int[0]));
                            startActivity(intent);
                        }
                    };
                    spannableStr.setSpan(clickable, start, end, 0);
                }

                holder.text.setText(spannableStr);
                holder.text.setMovementMethod(new LinkMovementMethod());
            }

            Linkify.addLinks(holder.text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(holder.text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(holder.text, AppRegex.SCHEME_PATTEN, "csa://");
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String tag) {
                    googleAnalyticsSendEvent("GroupConversation", "Hashtag", null);
                    Intent intent = new Intent(ChatActivity.this,
                            HashtagActivity.class);
                    intent.putExtra("HashTag", tag);
                    startActivity(intent);
                }
            });

            // Returning false leaves the long press unconsumed after the copy.
            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("App chat", message.getText());
                    clipboard.setPrimaryClip(clip);
                    mGeneralManager.playSound(-1, 1);
                    Toast.makeText(ChatActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            try {
                // The row time is the creation string parsed as UTC and shown in local HH:mm; a
                // parse failure is printed and the old text stays.
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The translate link toggles between original and translation. A translation already
         * fetched is reused; otherwise one is requested, and the Translation event sets it on the
         * row.
         */
        private void buildTranslate(ChatTextViewHolder holder, final ConversationMessage message) {
            holder.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleAnalyticsSendEvent("Conversation", "translate", null);
                    if (TextUtils.isEmpty(message.getText()))
                        return;

                    if (message.isTranslated()) { /* see original */
                        message.setTranslated(false);
                        notifyDataSetChanged();
                    } else {
                        if (TextUtils.isEmpty(message.getTranslatedDescription()))
                            mDataManager.requestFeedTranslation(message.getText(), message.getId());
                        else {
                            message.setTranslated(true);
                            notifyDataSetChanged();
                        }
                        googleAnalyticsSendEvent("Chat", "Translate", null);
                    }
                }
            });
            if (message.isTranslated()) {
                holder.translate.setText(R.string.see_original);
            } else {
                holder.translate.setText(R.string.see_translation);
            }
        }

        /**
         * Uploading rows show a grey block; others load from s3_user_url, the owner uid,
         * getURLRelParam(3), the media id in the text and getURLEnding of the type.
         */
        private void buildImage(final ChatImageViewHolder holder, final ConversationMessage message) {
            if (message.isLoading()) {
                holder.image.setImageResource(R.color.grey3);
            } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) +
                                getURLRelParam(3) + message.getText() + getURLEnding(message.getType()))
                        .into(holder.image);
            }

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Map rows hide the image and show the address and a MapView. onCreate(null) runs on every
         * bind before the map is fetched asynchronously; the ready map gets a marker at the row's
         * coordinates and zoom 15.
         */
        private void buildMap(ChatImageViewHolder holder, final ConversationMessage message) {
            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(message.getAddress());
            if (holder.mapView != null) {
                holder.mapView.setVisibility(View.VISIBLE);
                holder.mapView.onCreate(null);
                holder.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        MapsInitializer.initialize(getApplicationContext());
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(message.getLatitude(), message.getLongitude()))
                                .title(message.getAddress())
                        );
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(message.getLatitude(), message.getLongitude()), 15));
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                });
            }

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The text is a drawable name, shown at the fixed emoji size.
         */
        private void buildEmoticon(ChatImageViewHolder holder, final ConversationMessage message) {
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_emoji_size)
                    , getResources().getDimensionPixelSize(R.dimen.chat_emoji_size)));

            GlideApp.with(ChatActivity.this)
                    .asDrawable()
                    .load(getResources().getIdentifier(message.getText(), "drawable", getPackageName()))
                    .into(holder.image);

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "" :
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Typing rows show the animated indicator GIF at a fixed size; the row text is not used.
         */
        private void buildTyping(ChatImageViewHolder holder, final ConversationMessage message) {
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_typing_width)
                    , getResources().getDimensionPixelSize(R.dimen.chat_typing_height)));
            GlideApp.with(ChatActivity.this)
                    .asGif()
                    .load(R.drawable.animated_message_indicator)
                    .into(holder.image);
        }

        /**
         * Uploading quick videos play from the local file, others from the remote URL; Toro plays
         * the row once it wants to play. A tap toggles mute, and unmuting uses the current system
         * stream volume. isMuted starts true to match the muted start in initialize.
         */
        private void buildFastVideo(final ChatVideoViewHolder holder, final ConversationMessage message) {
            if (message.isLoading()) {
                holder.bind(Uri.fromFile(message.getFile()));
            } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                holder.bind(Uri.parse(mPreferenceManager.getString("s3_user_url", "") +
                        (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) +
                        getURLRelParam(3) + message.getText() + getURLEnding(message.getType())));
            }
            holder.lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.isMuted) {
                        holder.helper.setVolumeInfo(new VolumeInfo(false, audio.getStreamVolume(AudioManager.STREAM_SYSTEM)));
                    } else {
                        holder.helper.setVolumeInfo(new VolumeInfo(true, audio.getStreamVolume(AudioManager.STREAM_SYSTEM)));
                    }
                    holder.isMuted = !holder.isMuted;
                }
            });

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds an ExoPlayer for a voice note row once per holder; a holder that still has its
         * player is left as it is until onViewRecycled releases it. Uploading rows play the local
         * file, others the remote URL. The player is prepared without autoplay and bound to the
         * controls.
         */
        private void buildFastAudio(final ChatAudioViewHolder holder, final ConversationMessage message) {
            if (holder.player != null && holder.mMediaSource != null)
                return;

            if (message.isLoading()) {
                holder.mMediaSource = new ExtractorMediaSource.Factory(
                        new DefaultDataSourceFactory(ChatActivity.this, Util.getUserAgent(ChatActivity.this, ChatActivity.this.getString(R.string.app_name)))).
                        createMediaSource(Uri.parse(message.getFile().getPath()));

            } else {
                // Produces DataSource instances through which media data is loaded.
                holder.mMediaSource = new ExtractorMediaSource.Factory(
                        new DefaultDataSourceFactory(ChatActivity.this, Util.getUserAgent(ChatActivity.this, ChatActivity.this.getString(R.string.app_name)))).
                        createMediaSource(Uri.parse(mPreferenceManager.getString("s3_user_url", "") +
                                (message.isMine() ?  mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) +
                                getURLRelParam(3) + message.getText() + getURLEnding(message.getType())));
            }

            holder.playerEventListener = new Player.EventListener() {

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.i(TAG, "onPlayerStateChanged playbackState=" + playbackState);
                }

            };
            // Create the player
            holder.player =
                    ExoPlayerFactory.newSimpleInstance(ChatActivity.this);
            holder.player.addListener(holder.playerEventListener);
            holder.player.addListener(holder.playerEventListener);


            holder.playerControlView.setPlayer(holder.player); // add ui controls

            // Prepare the player with the source.
            holder.player.prepare(holder.mMediaSource);
            holder.player.setRepeatMode(Player.REPEAT_MODE_OFF);
            holder.player.setPlayWhenReady(false);

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unknown rows show a fixed prompt; tapping opens this app's store listing through the
         * market scheme, or in the browser when no app handles that scheme.
         */
        private void buildUnknown(ChatTextViewHolder holder, final ConversationMessage message) {
            holder.text.setText(Html.fromHtml(getString(R.string.chat_unknown_text)));
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Toro player for quick video rows. The container calls initialize, play, pause and
         * release; wantsToPlay asks for 85 percent visibility and getPlayerOrder uses the adapter
         * position. The helper is built in initialize with the mediaUri current at that time and
         * kept until release nulls it, so bind has to come before initialize.
         */
        private class ChatVideoViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {

            FrameLayout lo;
            ProgressBar videoProgressBar;
            ImageView lastRead;

            TextView timeAgo;
            Uri mediaUri;
            ExoPlayerViewHelper helper;
            PlayerView video;
            boolean isMuted = true;

            public ChatVideoViewHolder(View itemView) {
                super(itemView);
                lo = itemView.findViewById(R.id.chat_item_video_lo);
                video = itemView.findViewById(R.id.chat_item_video);
                videoProgressBar = itemView.findViewById(R.id.chat_item_attachment_progressbar);
                timeAgo = itemView.findViewById(R.id.chat_item_time);
                lastRead = itemView.findViewById(R.id.chat_item_lastread);
            }

            void bind(Uri mediaUri) {
                this.mediaUri = mediaUri;
            }

            @NonNull
            @Override
            public View getPlayerView() {
                return video;
            }

            @NonNull
            @Override
            public PlaybackInfo getCurrentPlaybackInfo() {
                // Before initialize or after release, SCRAP tells Toro there is no playback
                // position to keep.
                return helper != null ? helper.getLatestPlaybackInfo() : PlaybackInfo.SCRAP;
            }

            @Override
            public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
                if (helper == null) {
                    helper = new ExoPlayerViewHelper(this, mediaUri);
                }

                helper.initialize(container, playbackInfo);
                // Playback starts muted, matching isMuted true on the holder.
                helper.setVolumeInfo(new VolumeInfo(true, 0));
                helper.addPlayerEventListener(new EventListener() {
                    @Override
                    public void onFirstFrameRendered() {

                    }

                    @Override
                    public void onPlaying() {

                    }

                    @Override
                    public void onPaused() {

                    }

                    @Override
                    public void onBuffering() {

                    }

                    @Override
                    public void onCompleted() {
                        // Start again when the clip ends
                        play();
                    }
                });
            }

            @Override
            public void play() {
                if (helper != null) {
                    helper.play();
                    if (video != null && video.getPlayer() != null)
                        video.getPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                }
                // The spinner hides while playing and shows again on pause and release.
                videoProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void pause() {
                if (helper != null)
                    helper.pause();
                videoProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean isPlaying() {
                return helper != null && helper.isPlaying();
            }

            @Override
            public void release() {
                if (helper != null) {
                    helper.release();
                    helper = null;
                    videoProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean wantsToPlay() {
                // Play only once most of the item is on screen
                return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
            }

            @Override
            public int getPlayerOrder() {
                return getAdapterPosition();
            }

            @Override
            public String toString() {
                return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
            }
        }

        /**
         * Holds a voice note's player and media source; onViewRecycled releases and clears the
         * player.
         */
        private class ChatAudioViewHolder extends RecyclerView.ViewHolder {
            ImageView userImage;
            PlayerControlView playerControlView;
            MediaSource mMediaSource;
            SimpleExoPlayer player;
            TextView timeAgo;
            ImageView lastRead;
            Player.EventListener playerEventListener;
            TextView userName;
            private ChatAudioViewHolder(View view) {
                super(view);
                timeAgo = view.findViewById(R.id.chat_item_time);
                lastRead = view.findViewById(R.id.chat_item_lastread);
                userImage = view.findViewById(R.id.chat_item_user_image);
                userName = view.findViewById(R.id.chat_item_username);
                userName = view.findViewById(R.id.chat_item_username);
                playerControlView = view.findViewById(R.id.chat_item_audio_exo_controller);
            }
        }
    }

    /**
     * Grid adapter for the peer's pictures, reusing row views through a tag holder. URLs are
     * s3_user_url, the peer id, getURLRelParam(rel), the image id and .jpg; pictures without an id
     * hide their view.
     */
    private class ProfileImageGalleryAdapter extends BaseAdapter {

        List<Picture> pictures;
        int rel;

        public ProfileImageGalleryAdapter(List<Picture> pictures, int rel) {
            this.pictures = pictures;
            this.rel = rel;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int i) {
            return pictures.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Picture pictureData = pictures.get(i);
            ProfileImagesViewHolder holder;
            if (view == null) {
                holder = new ProfileImagesViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_image, null);
                holder.image = view.findViewById(R.id.item_image);
                view.setTag(holder);
            } else {
                holder = (ProfileImagesViewHolder) view.getTag();
            }

            if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(pictureData.getImageId()))
            {
                holder.image.setVisibility(View.VISIBLE);
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.drawable.bg_placeholder_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(
                                new DrawableCrossFadeFactory.Builder()
                                        .setCrossFadeEnabled(true)
                                        .build()
                        ))
                        .load(mPreferenceManager.getString("s3_user_url", "") + mConversation.getFromUserId() + getURLRelParam(rel) + pictureData.getImageId() + ".jpg")
                        .into(holder.image);
            } else
                holder.image.setVisibility(View.GONE);
            return view;
        }
    }

    private static class ProfileImagesViewHolder {
        ImageView image;
    }

    /**
     * Mention suggestions. Only UserLink entries are drawn; a row shows nickname, country name and
     * city, a team image when a team id is present and not the text null, and the avatar.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_user_link, viewGroup, false);
            return new PersonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PersonViewHolder viewHolder, int i) {
            Suggestible suggestion = suggestions.get(i);
            if (!(suggestion instanceof UserLink)) {
                return;
            }

            UserLink userLink = (UserLink) suggestion;

            viewHolder.name.setText(userLink.getNickname());
            viewHolder.location.setText(String.format("%s, %s", mGeneralManager.getCountryName(userLink.getCountryCode()), userLink.getCity()));
            if (!TextUtils.isEmpty(userLink.getTeamId()) && !userLink.getTeamId().equalsIgnoreCase("null"))
            {
                viewHolder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + userLink.getTeamId() + "/image_t_xxs.png")
                        .into(viewHolder.flag);
            } else
                viewHolder.flag.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId()))
            {
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(
                                new DrawableCrossFadeFactory.Builder()
                                        .setCrossFadeEnabled(true)
                                        .build()
                        ))
                        .load(mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(viewHolder.userImage);
            }else
                viewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After insertMention the cursor sits at the end of the mention; start is the
                    // cursor minus 1 minus the nickname length and end is the cursor. With cursor
                    // 10 and nickname Ann, the link spans 6 to 10. The space is inserted after the
                    // indices are taken, so it lies outside the range.
                    mText.insertMention(userLink);
                    userLink.setStartIndex(mText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mText.getSelectionStart());
                    mText.getText().insert(mText.getSelectionStart(), " ");
                    // The link joins mLinks for the send rewrite, and the suggestion list is
                    // emptied and hidden.
                    mLinks.add(userLink);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }


    /**
     * Hashtag suggestions; only HashtagItem entries are drawn, and a tap inserts the tag and hides
     * the list.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public HashtagViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_hashtag, viewGroup, false);
            return new HashtagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HashtagViewHolder viewHolder, int i) {
            Suggestible suggestion = suggestions.get(i);
            if (!(suggestion instanceof HashtagItem)) {
                return;
            }

            HashtagItem hashtag = (HashtagItem) suggestion;
            viewHolder.hashtag.setText(hashtag.getHashtag());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mText.insertMention(hashtag);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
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

        public HashtagViewHolder(View itemView) {
            super(itemView);
            hashtag = itemView.findViewById(R.id.item_hashtag_text);
        }
    }
}
