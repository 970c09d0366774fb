package com.fentenex.csa.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.google.mlkit.nl.smartreply.SmartReplySuggestion;
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener,
        SuggestionsVisibilityManager {

    private static final String TAG = ChatActivity.class.getSimpleName();

    private CameraImagePicker mImageCameraPicker;
    private CameraVideoPicker mVideoCameraPicker;
    private CameraView mCameraView;
    private File mVideoFile,mFile,mAudioFile;
    private boolean isVideoCanceled;
    private String mSendingMessageType="image";

    private ProgressBar mProgressBar;
    private Button mSend;
    private ConversationItem mConversation;
    private ConversationMessages mConversationMessages;
    private LinearLayout mChatTrashLO, mChatTextBar, mPresenceBar;
    private LinearLayout mChatActionsBar;
    private ChatAdapter mChatAdapter;
    private TextView mPresence;
    private ImageView mToolbarImage;
    private TextView mToolbarText;
    private TextView mToolbarTitle;
    private ImageButton mLocation;

    private boolean mGettingMediaLock;
    private ImagePicker mImagePicker;
    private VideoPicker mVideoPicker;
    private String mPickerPath;
    private boolean mDontDisconnectOnPause;
    private ImageButton mTrash;
    private ImageButton mQuickAudio;
    private ImageButton mQuickVideo;
    private ImageButton mAttachment;
    private ImageButton mEmoticon;
    private MediaRecorder mRecorder;

    private boolean recording = false;
    private SmartReplyAdapter mSmartReplyAdapter;
    /**
     * Conversation history handed to the smart reply generator.
     */
    private List<TextMessage> messageList=new ArrayList<>();
    private List<String> mSmartReplyMessagesList=new ArrayList<>();
    private SmartReplyGenerator smartReply;
    private RecyclerView mSmartReplyRecycler;

    private void setupQuickCam() {
        try {
            mCameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM); // Pinch to zoom!
            mCameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS); // Tap to focus!
            mCameraView.mapGesture(Gesture.LONG_TAP, GestureAction.EXPOSURE_CORRECTION); // Long tap for exposure!

            mCameraView.open();

            // The file is only created if open did not throw, so mVideoFile can stay null; the
            // listener below is added either way.
            mVideoFile = new File(getUploadDir(), "fastVideoCapture" + new Random().nextInt(9999) + ".mp4");

        } catch (Exception e) {
            e.printStackTrace();
        }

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

            @Override
            public void onVideoTaken(@NonNull VideoResult video) {
                // The recording flag is cleared and the camera closed before the cancel check, so
                // a cancelled clip also ends the camera session.
                super.onVideoTaken(video);

                recording=false;
                mCameraView.close();

                // On cancel only mVideoFile is deleted and nothing is uploaded.
                if (isVideoCanceled) {
                    if (mVideoFile != null)
                        mVideoFile.delete();

                    return;
                }
                try {
                    File file = video.getFile();
                    // A missing or empty file, as from a tap too short to record, shows the
                    // hold-to-record hint instead of uploading.
                    if (file == null || !file.isFile() || file.length() <= 0) {
                        Toast.makeText(ChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                    } else {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(ChatActivity.this, Uri.fromFile(file));
                        // Reading the duration throws if the metadata has no duration; the catch
                        // below then skips the upload.
                        double videoLength = Double.parseDouble(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                        Log.d(TAG, "duration =  " + videoLength + "ms");

                        googleAnalyticsSendEvent("Conversation", "QuickVideo", "record");

                        // mFile and mSendingMessageType must be set before uploadAttachment, which
                        // sends whatever they hold.
                        mFile = file;
                        mSendingMessageType = "fast_video";
                        Log.w(TAG, "uploading fast video, size=" + (mVideoFile != null ? (mVideoFile.length() / 1024) + "kb" : "0"));
                        uploadAttachment();
                        metaRetriever.release();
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
     * The previous clip is deleted first. MediaRecorder needs this order: source, then format,
     * then output file and encoder, then prepare before start; a different order throws and is
     * only logged here.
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
     * stop throws when nothing was captured yet; the recorder is nulled even then, so a second
     * call does nothing.
     */
    private void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRecorder = null;

        }
    }

    /**
     * mGettingMediaLock makes a second tap a no-op while a picker is open; only
     * releaseActionButtons clears it.
     */
    private void pickImage() {
        if (!mGettingMediaLock) {
            mImagePicker = new ImagePicker(ChatActivity.this);
            mImagePicker.setDebugglable(true);
            mImagePicker.setRequestId(1234);
            // Images larger than 1080 px on a side are scaled down by the picker.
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

            // The camera pickers return the output path, which is kept in mPickerPath.
            mPickerPath = mImageCameraPicker.pickImage();
            mProgressBar.setVisibility(View.VISIBLE);

            mGettingMediaLock = true;
            mDontDisconnectOnPause = true;
        }

    }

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
            // A quality value of 0 asks the system camera for low quality video.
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
     * 0 restores the normal bar, 3 keeps only the quick-video button and the trash area, 4 keeps
     * only the quick-audio button and the trash area; other values change nothing.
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
                // INVISIBLE rather than GONE keeps the hidden buttons' space, so the remaining
                // button does not move.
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
     * Marks at most one message: each own message is checked in list order, the first created at
     * or before millis gets the flag and every other message is cleared. A null or empty list
     * changes nothing and skips the redraw, and notify false leaves redrawing to the caller.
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


    private void handleGetImageError() {

        // Posted to the UI thread so it can be called from any thread; it also clears the media
        // lock through releaseActionButtons.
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





    private void updateActionBar() {

        // update title
        if (mConversation != null) {
            // The remote picture is loaded only when both the user id and the picture id are
            // present; otherwise the placeholder is shown. The URL prefix comes from the
            // "s3_user_url" preference and falls back to an empty string.
            if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(mConversation.getFromUserPictureId())) {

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

                // Age is added only when above 0, and ", " only when something came before, e.g.
                // age 30, city Lisbon, code PT gives "30, Lisbon, PT", while only PT gives "PT".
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

                lastSeenMs = TimeFormats.FORMATTERX.parseLocalDateTime(mConversationMessages.getOtherProfile().getLastSeen()).toDate().getTime();
                mPresenceBar.setVisibility(View.VISIBLE);

                // Either online flag set to 1 wins over the last-seen time, which is then only
                // used to decide that the bar is shown.
                if (mConversationMessages.getOnlineStatus() == 1 || mConversationMessages.getMobileStatus() == 1) {
                    mPresence.setText(getString(R.string.online_now));
                    mPresence.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_online_web, 0, 0, 0);

                } else {

                    mPresence.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    // lastSeen is parsed as a local date-time, so the default zone's offset at
                    // that instant is added before the age is taken. Each step uses integer
                    // division, e.g. 90,000 ms shows 1 minute and 5,400,000 ms shows 1 hour.
                    long diff = System.currentTimeMillis() - (lastSeenMs + TimeZone.getDefault().getOffset(lastSeenMs));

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
                mPresence.setText("");
            }

        }


    }

    /**
     * Only disables the buttons; the media lock flag is left as is. Null checks allow calls before
     * the views are bound.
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
     * Clears the media lock as well, so the pick and take methods work again.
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


    private void generateSmartReply() {
        try {
            // The generator answers asynchronously; both listeners run later, and a failure is
            // only logged.
            smartReply.suggestReplies(messageList).addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    SmartReplySuggestionResult result = (SmartReplySuggestionResult) o;
                    // An unsupported language leaves the previous suggestions and their visibility
                    // unchanged.
                    if (result.getStatus()==SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE)
                    {
                        // The conversation's language isn't supported, so
                        // the result doesn't contain any suggestions.
                        Log.e(TAG, "suggestion STATUS_NOT_SUPPORTED_LANGUAGE");

                    }  else if (result.getStatus()==SmartReplySuggestionResult.STATUS_SUCCESS) {
                        // Suggestions replace the previous list, and the row is hidden when none
                        // came back.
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

    private void uploadAttachment() {
        // Button locking is posted to the UI thread because this is also called from the camera
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockActionButtons();
            }
        });

        mDataManager.requestUploadMetadata((short) 2);
    }


}
