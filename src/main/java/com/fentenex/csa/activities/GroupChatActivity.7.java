package com.fentenex.csa.activities;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.utility.KeyboardUtils;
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
import im.ene.toro.widget.Container;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Group conversation screen with hold-to-record quick video, quick audio, media pickers and an
 * emoji panel. It also serves as the Spyglass token receiver and suggestions listener.
 */
public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener,
        SuggestionsVisibilityManager {

    private static final String TAG;
    private ChatConversationItem mConversation;
    private ConversationMessages mConversationMessages;
    private Container mChatRecycler;
    private GroupChatAdapter mChatAdapter;
    private Handler mHandler;
    private Button mSend;
    private boolean mGettingMediaLock = false;
    private ImagePicker mImagePicker;
    private CameraImagePicker mImageCameraPicker;
    private VideoPicker mVideoPicker;
    private CameraVideoPicker mVideoCameraPicker;
    private boolean recording = false;
    private ImageButton mQuickVideo;
    private ImageButton mQuickAudio;
    private ImageButton mAttachment;
    private LinearLayout mChatActionsBar;
    private LinearLayout mChatTrashLO;
    private LinearLayout mChatTextBar;
    private ImageButton mLocation;
    private ImageView mCameraTimerIcon;
    private RecyclerView mEmojiKB;
    private EmojiAdapter mEmojiAdapter;
    private FrameLayout mCameraLO;
    private CameraView mCameraView;

    private TextView mCameraTimer;
    private SimpleDateFormat mFormatMinSec;
    private ImageButton mEmoticon;
    private ProgressBar mProgressBar;
    private File mAudioFile;
    private File mFile;
    private ImageButton mTrash;
    private TextView mTrashTime;
    private boolean isVideoCanceled;
    private int CANCEL_THRASHOLD;
    private MediaRecorder mRecorder;
    private String mSendingMessageType = "image";
    private String mPickerPath;
    private boolean mDontDisconnectOnPause;


    /**
     * Hold-to-record quick video: the press opens the camera, dragging left past CANCEL_THRASHOLD
     * discards, and releasing stops and uploads. The 15 s timer stop and the UP path run the same
     * teardown, so keep them in step.
     */
    private void setupQuickVideoButton() {

        mQuickVideo.setOnTouchListener(new View.OnTouchListener() {
            float dx = 0;
            float x = 0;
            float origX;
            private int time = 0;
            private long recordStartTime;
            boolean initialized = false;
            // Captured once per listener. The bottom margin switches between the quick-video size
            // while recording and the normal list padding afterwards.
            final ViewGroup.MarginLayoutParams chatListParams = (ViewGroup.MarginLayoutParams) mChatRecycler.getLayoutParams();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:


                        closeEmojiKB();
                        KeyboardUtils.hideKeyboard(GroupChatActivity.this);

                        x = event.getRawX();
                        // dx is the distance from the finger to the button's x; MOVE subtracts it
                        // so the button follows the finger without jumping.
                        dx = x - mQuickVideo.getX();
                        origX = mQuickVideo.getX();
                        recordStartTime = System.currentTimeMillis();
                        changeAttachmentBar(3);
                        setupQuickCam();

                        mCameraLO.setVisibility(View.VISIBLE);
                        chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size));
                        mChatRecycler.setLayoutParams(chatListParams);
                        mQuickVideo.setImageResource(R.drawable.ic_quick_video_pressed);

                        recording = true;

                        // Recording starts 800 ms after the press, and only if the finger is still
                        // down. A release inside that window clears this callback through
                        // removeCallbacksAndMessages(null), and the recording check covers a late
                        // run.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (recording) {

                                    mCameraView.takeVideo(mFile);
                                    mGeneralManager.playSound(12, 1);
                                    mCameraTimerIcon.setAnimation(AnimationUtils.loadAnimation(GroupChatActivity.this, R.anim.flash_anim));
                                    Log.w(TAG, "Quick Video Recording Started");
                                }
                            }
                        }, 800);

                        time = 0;
                        mTrashTime.setText(time + " sec");
                        mCameraTimer.setText("00:15");
                        mCameraTimer.setTextColor(ContextCompat.getColor(GroupChatActivity.this, R.color.white));
                        // One tick per second: tick n shows 15 - n seconds left, e.g. tick 3
                        // formats a 12000 ms Date as the remaining time. Tick 16, about 16 s after
                        // the press and about 15.2 s after recording began, stops the clip;
                        // earlier ticks repost this runnable.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                time++;
                                if (time > 15) {

                                    mCameraView.stopVideo();
                                    mCameraTimer.setTextColor(ContextCompat.getColor(GroupChatActivity.this, R.color.primary_dark));
                                    // This clears every pending callback and message on mHandler,
                                    // not only the ones posted by this listener.
                                    mHandler.removeCallbacksAndMessages(null);
                                    mQuickVideo.setImageResource(R.drawable.ic_quick_video_pink);
                                    mHandler.removeCallbacksAndMessages(null);
                                    recording = false;
                                    mCameraTimerIcon.clearAnimation();
                                    mCameraLO.setVisibility(View.GONE);
                                    chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_list_bottom_padding));
                                    mChatRecycler.setLayoutParams(chatListParams);
                                    changeAttachmentBar(0);
                                    mQuickVideo.animate().x(origX).setDuration(500).setInterpolator(new OvershootInterpolator(5f)).start();
                                    Log.w(TAG, "Recording Video Stopped");
                                } else {
                                    mTrashTime.setText(time + " sec");
                                    mCameraTimer.setText(mFormatMinSec.format(new Date((15 - time) * 1000)));
                                    mHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);


                        // UP, CANCEL and MOVE are ignored until a DOWN has set this, and UP or
                        // CANCEL clears it again.
                        initialized = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        if (initialized) {
                            // CANCEL_THRASHOLD is compared with the raw screen x, so the cancel
                            // zone is measured from the screen's left edge, not from the button.
                            if (event.getRawX() < CANCEL_THRASHOLD) {
                                googleAnalyticsSendEvent("Conversation", "QuickVideo", "delete");
                                mGeneralManager.playSound(13, 2);
                                Toast.makeText(GroupChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();
                                // This must be set before stopVideo() below, since onVideoTaken
                                // reads it to decide between deleting the file and uploading it.
                                isVideoCanceled = true;
                            } else if (System.currentTimeMillis() - recordStartTime < 1500) {
                                googleAnalyticsSendEvent("Conversation", "QuickVideo", "delete");
                                Toast.makeText(GroupChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                                isVideoCanceled = true;
                            } else {
                                isVideoCanceled = false;
                            }
                            mQuickVideo.setImageResource(R.drawable.ic_quick_video_pink);
                            mCameraView.stopVideo();
                            mHandler.removeCallbacksAndMessages(null);
                            recording = false;
                            mCameraTimerIcon.clearAnimation();
                            mCameraLO.setVisibility(View.GONE);
                            chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_list_bottom_padding));
                            mChatRecycler.setLayoutParams(chatListParams);
                            changeAttachmentBar(0);
                            mQuickVideo.animate().x(origX).setDuration(500).setInterpolator(new OvershootInterpolator(5f)).start();
                            Log.w(TAG, "Recording Video Stopped");
                        }
                        initialized = false;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        if (initialized) {
                            if (event.getRawX() < CANCEL_THRASHOLD) {
                                mTrash.setImageResource(R.drawable.ic_trash_2);

                            } else {
                                mTrash.setImageResource(R.drawable.ic_trash_1);
                            }
                            mQuickVideo.setX(event.getRawX() - dx);

                        }
                        break;

                }
                // Every event is consumed; returning false on DOWN would stop MOVE and UP from
                // reaching this listener.
                return true;
            }
        });
    }

    /**
     * Toggles the same six controls as enableChat(); keep both lists matched.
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
     * Always finishes with RESULT_OK; when deleting, the group id is returned under
     * "conversationDeleteId".
     */
    private void finishWithResult(boolean isDeleting) {

        Intent mIntent = new Intent();
        if (isDeleting) {
            // Add Bundle
            Bundle bundle = new Bundle();
            bundle.putString("conversationDeleteId", mConversation.getGroupItem().getGroupId());
            // Add the bundle to the intent
            mIntent.putExtras(bundle);
        }

        // When this activity is hosted inside a parent, the result must be set on the parent for
        // the caller to receive it.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, mIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, mIntent);
        }
        finish();
    }


    private void setTyping(boolean typing) {
        Log.w(TAG, "setTyping : " + typing);
        if (typing) {
            // At most one typing placeholder exists. It is added only when the first group message
            // is not already a typing entry, and never to a conversation with no first message.
            // Its time is one minute ahead of now.
            if (mConversationMessages != null && mConversationMessages.getFirstGroupMessage() != null && !mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                GregorianCalendar calter = new GregorianCalendar();
                calter.add(GregorianCalendar.MINUTE, 1);
                mConversationMessages.addGroupMessage(new ConversationMessage("Typing", "a", "typing", TimeFormats.FORMATTERUTC.format(calter.getTime()), false, false), true, false);
                mChatAdapter.notifyDataSetChanged();
            }
        } else {
            // Only the typing placeholder is removed here; a real first message is left alone.
            if (mConversationMessages != null && mConversationMessages.getFirstGroupMessage() != null && mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                mConversationMessages.removeFirstGroupMessage();
                mChatAdapter.notifyDataSetChanged();
            }
        }
    }

    private void closeEmojiKB() {
        // Does nothing when the panel is not showing.
        if (mEmojiKB.isShown()) {
            mEmoticon.setImageResource(R.drawable.ic_chat_emoji);
            mEmojiKB.animate().translationY(getResources().getDimension(R.dimen.chat_kb_animate_distance)).alpha(0.5f).setDuration(400)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mEmojiKB.setVisibility(View.GONE);
                    // The adapter is dropped once the panel is hidden; openEmojiKB() builds a
                    // fresh one each time.
                    mEmojiAdapter = null;
                }
            }).start();
        }
    }


    private void openEmojiKB() {

        googleAnalyticsSendEvent("GroupConversation", "Emoji", "browse");

        mEmoticon.setImageResource(R.drawable.ic_chat_emoji_clicked);
        mEmojiKB.setHasFixedSize(true);
        mEmojiAdapter = new EmojiAdapter(getResources().getStringArray(R.array.emoji_array));
        mEmojiKB.setAdapter(mEmojiAdapter);
        // Starts from the same offset and alpha that closeEmojiKB() animates to, so open and close
        // mirror each other.
        mEmojiKB.setTranslationY(getResources().getDimension(R.dimen.chat_kb_animate_distance));
        mEmojiKB.setAlpha(0.5f);
        mEmojiKB.setVisibility(View.VISIBLE);
        mEmojiKB.animate().translationY(0).alpha(1f).setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }


    private void setupQuickCam() {
        try {

            mCameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
            mCameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
            mCameraView.mapGesture(Gesture.LONG_TAP, GestureAction.EXPOSURE_CORRECTION);
            mCameraView.open();
            // Each session writes to a new name whose suffix runs from 0 to 9998.
            mFile = new File(getUploadDir(), "fastVideoCapture" + new Random().nextInt(9999) + ".mp4");

        } catch (Exception e) {
            e.printStackTrace();
        }

        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                Log.i(TAG, "onCameraOpened = " + options.toString());
            }

            @Override
            public void onCameraClosed() {
                Log.i(TAG, "onCameraClosed = " );
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                Log.e(TAG, "onCameraError = " + exception.toString());
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                super.onVideoTaken(result);

                recording = false;
                // The camera is closed after each clip; setupQuickCam() reopens it on the next
                // press.
                mCameraView.close();

                // A cancelled clip deletes mFile, the path handed to takeVideo, not the file in
                // the result.
                if (isVideoCanceled) {
                    if (mFile != null) {
                        mFile.delete();
                    }
                } else {
                    try {

                        File file = result.getFile();

                        // if video is empty or not captured
                        if (file == null || !file.isFile() || file.length() <= 0) {
                            Toast.makeText(GroupChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                        } else {

                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            mediaMetadataRetriever.setDataSource(GroupChatActivity.this, Uri.fromFile(file));
                            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // The duration is only logged. A missing duration makes parseDouble
                            // throw, and the catch below then skips the upload.
                            double ms = Double.parseDouble(time);
                            Log.d(TAG, "duration =  " + ms + "ms");

                            googleAnalyticsSendEvent("Conversation", "QuickVideo", "record");
                            mFile = file;
                            mSendingMessageType = "fast_video";
                            Log.w(TAG, "uploading fast video, size=" + (mFile != null ? mFile.length() / 1024 + "kb" : "0"));

                            uploadAttachment();


                            mediaMetadataRetriever.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onOrientationChanged(int orientation) {
                Log.e(TAG, "orientation changed = " + orientation
                        + " " + (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "ORIENTATION_PORTRAIT" : "ORIENTATION_LANDSCAPE"));
            }

            public void onPictureTaken(byte[] jpeg) {
            }
        });
    }

    /**
     * The previous audio file is deleted before a new recorder writes to that path. Any failure is
     * only logged and leaves mRecorder for stopRecording() to handle.
     */
    private void startRecording() {
        try {
            if (mAudioFile != null)
                mAudioFile.delete();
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
     * mRecorder is cleared even when stop() throws, as MediaRecorder does when stopped with no
     * valid data, so a repeated call does nothing.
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
     * mGettingMediaLock allows one picker at a time; a call while it is set does nothing. Nothing
     * in this method clears it.
     */
    private void pickImage() {
        if (!mGettingMediaLock) {
            mImagePicker = new ImagePicker(GroupChatActivity.this);
            mImagePicker.setDebugglable(true);
            mImagePicker.setRequestId(1234);
            // Picked images are limited to 1080 px on each side.
            mImagePicker.ensureMaxSize(1080, 1080);
            mImagePicker.shouldGenerateMetadata(true);
            mImagePicker.shouldGenerateThumbnails(false);
            mImagePicker.setImagePickerCallback(imageChooserListener);
            mImagePicker.setCacheLocation(400);
            mImagePicker.pickImage();

            mProgressBar.setVisibility(View.VISIBLE);
            mGettingMediaLock = true;
            // Set because the picker opens another activity, which pauses this one while the user
            // chooses.
            mDontDisconnectOnPause = true;
        }
    }

    private void takeImage() {
        if (!mGettingMediaLock) {
            mImageCameraPicker = new CameraImagePicker(GroupChatActivity.this);
            mImageCameraPicker.setDebugglable(true);
            mImageCameraPicker.ensureMaxSize(1080, 1080);

            mImageCameraPicker.shouldGenerateMetadata(true);
            mImageCameraPicker.shouldGenerateThumbnails(false);
            mImageCameraPicker.setImagePickerCallback(imageChooserListener);
            mImageCameraPicker.setCacheLocation(400);
            mPickerPath = mImageCameraPicker.pickImage();

            mProgressBar.setVisibility(View.VISIBLE);
            mGettingMediaLock = true;
            mDontDisconnectOnPause = true;
        }
    }

    private void pickVideo() {
        if (!mGettingMediaLock) {
            mVideoPicker = new VideoPicker(GroupChatActivity.this);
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
            mVideoCameraPicker = new CameraVideoPicker(GroupChatActivity.this);
            mVideoCameraPicker.shouldGenerateMetadata(true);
            mVideoCameraPicker.setCacheLocation(400);
            mVideoCameraPicker.shouldGeneratePreviewImages(true);

            Bundle bundle = new Bundle();
            // Quality 0 asks the camera app for low-quality video.
            bundle.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            mVideoCameraPicker.setExtras(bundle);
            mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
            mPickerPath = mVideoCameraPicker.pickVideo();

            mProgressBar.setVisibility(View.VISIBLE);
            mGettingMediaLock = true;
            mDontDisconnectOnPause = true;

        }
    }


    /**
     * 0 restores the normal bar, 3 shows only quick video with the trash area, and 4 only quick
     * audio with it; any other value changes nothing. Hidden buttons use INVISIBLE so the active
     * one keeps its place, while the text bar is GONE.
     */
    private void changeAttachmentBar(int state) {

        switch (state) {
            case 0:
                mTrash.setImageResource(R.drawable.ic_trash_1);
                mChatActionsBar.setBackgroundResource(R.color.white);
                mChatTrashLO.setVisibility(View.GONE);

                mAttachment.setVisibility(View.VISIBLE);
                mLocation.setVisibility(View.VISIBLE);
                mQuickVideo.setVisibility(View.VISIBLE);
                mQuickAudio.setVisibility(View.VISIBLE);
                mEmoticon.setVisibility(View.VISIBLE);
                mChatTextBar.setVisibility(View.VISIBLE);
                break;

            case 3:
                mChatActionsBar.setBackgroundColor(Color.TRANSPARENT);
                mQuickVideo.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);

                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickAudio.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
                break;
            case 4:
                mChatActionsBar.setBackgroundColor(Color.TRANSPARENT);
                mQuickAudio.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);

                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickVideo.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);

                break;
        }
    }

}
