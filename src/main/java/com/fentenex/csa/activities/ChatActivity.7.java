package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.otaliastudios.cameraview.CameraView;
import im.ene.toro.widget.Container;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG;

    private ConversationItem mConversation;
    private ConversationMessages mConversationMessages;


    private File mFile;
    private File mAudioFile;

    private FrameLayout mCameraLO;
    private CameraView mCameraView;
    private File mVideoFile;
    private long mFileLength;
    private SimpleDateFormat mFormatMinSec;
    private boolean recording = false;
    private boolean isVideoCanceled;
    private Handler mHandler;

    private boolean mIsRecordingAudio;
    private String mSendingMessageType = "image";
    private int CANCEL_THRASHOLD;

    private RecyclerView mEmojiKB;

    private ImageButton mEmoticon;

    private EmojiAdapter mEmojiAdapter;
    private Container mChatRecycler;
    private ChatAdapter mChatAdapter;
    private ImageButton mAttachment;

    private ImageButton mLocation;

    private ImageButton mTrash;

    private TextView mTrashTime;
    private TextView mCameraTimer;
    private ImageView mCameraTimerIcon;


    private ImageButton mQuickVideo;

    private ImageButton mQuickAudio;

    private Button mSend;

    private Handler mTypingHandler;


    /**
     * Press-and-hold voice note. Slide left past CANCEL_THRASHOLD to cancel. Release elsewhere to
     * upload if long enough.
     */
    private void setupQuickAudio() {

        mQuickAudio.setOnTouchListener(new View.OnTouchListener() {

            float x = 0, dx = 0, origX;
            int time = 0;
            boolean initialized = false;
            long recordStartTime;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Without audio permission every touch is consumed and nothing else happens.
                if (!checkAudioPermission()) {
                    return true;
                }

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        //close emoji kb and keyboard
                        closeEmojiKB();
                        KeyboardUtils.hideKeyboard(ChatActivity.this);

                        x = motionEvent.getRawX();
                        // Offset between the finger and the button's left edge. Subtracting it on
                        // MOVE drags the button without a jump.
                        dx = x - mQuickAudio.getX();
                        origX = mQuickAudio.getX();

                        // A second DOWN while already recording starts no new file or timer.
                        if (!mIsRecordingAudio) {

                            // The name suffix is 0 to 9998.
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
                                    // The start runs only if the button is still held after 500
                                    // ms.
                                    if (mIsRecordingAudio) {
                                        startRecording();
                                        Log.w(TAG, "Recording Audio Start");
                                    }
                                }
                            }, 500);

                            //Init timer
                            time = 0;
                            mTrashTime.setText(time + " sec");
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
                            // Raw screen X left of CANCEL_THRASHOLD means the release will cancel.
                            // The trash icon previews that.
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
                            stopRecording();
                            // Clears every pending callback on mHandler: the delayed start and the
                            // self-reposting seconds timer. Without this the timer keeps ticking
                            // after release.
                            mHandler.removeCallbacksAndMessages(null);

                            if (motionEvent.getRawX() < CANCEL_THRASHOLD) {
                                googleAnalyticsSendEvent("Conversation", "VoiceNote", "delete");
                                mGeneralManager.playSound(13, 2);
                                Toast.makeText(ChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();
                                if (mAudioFile != null) {
                                    mAudioFile.delete();
                                }
                            } else {

                                // A hold shorter than 1500 ms, or a missing or empty file, is
                                // discarded like a cancel. Capture starts only at 500 ms, so a
                                // 1500 ms hold keeps about 1 s of audio.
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
                                    // Whole seconds measured from the press, including the 500 ms
                                    // start delay. A 3700 ms hold stores 3.
                                    mFileLength = (System.currentTimeMillis() - recordStartTime) / 1000;
                                    // These fields are set before uploadAttachment(), which takes
                                    // no arguments.
                                    mFile = mAudioFile;
                                    mSendingMessageType = "fast_voice";
                                    uploadAttachment();

                                }
                            }

                            // Springs the dragged button back to where the press started.
                            mQuickAudio.animate()
                                    .x(origX)
                                    .setDuration(500)
                                    .setInterpolator(new OvershootInterpolator(5))
                                    .start();

                            mIsRecordingAudio = false;
                            Log.w(TAG, "Recording Audio Stopped");
                        }

                        // Reset so MOVE and UP events without a fresh DOWN are ignored.
                        initialized = false;
                        break;

                }
                return true;
            }
        });
    }

    /**
     * Press-and-hold quick video with the same slide-to-cancel gesture, capped at 15 s by the
     * countdown.
     */
    private void setupQuickVideoButton() {
        mQuickVideo.setOnTouchListener(new View.OnTouchListener() {

            float x = 0, dx = 0, origX;
            int time = 0;
            boolean initialized = false;
            // Captured once when the listener is built. The same params object is edited and
            // reapplied on every show and hide.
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

                        changeAttachmentBar(3);
                        setupQuickCam();
                        mCameraLO.setVisibility(View.VISIBLE);
                        // Reserves bottom space the size of chat_quickvideo_size on the chat list
                        // while the camera frame is visible. It is restored to
                        // chat_list_bottom_padding on stop.
                        chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size));
                        mChatRecycler.setLayoutParams(chatListParams);
                        mQuickVideo.setImageResource(R.drawable.ic_quick_video_pressed);
                        recording = true;

                        // The 800 ms delay lets a quick tap be released before capture begins.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recording) {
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
                        mCameraTimer.setText("00:15");
                        mCameraTimer.setTextColor(ContextCompat.getColor(ChatActivity.this, R.color.white));
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                time++;
                                // Quick videos are limited to 15 seconds
                                if (time > 15) {

                                    mCameraView.stopVideo();
                                    mCameraTimer.setTextColor(ContextCompat.getColor(ChatActivity.this, R.color.primary_dark));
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
                                    // The timer counts up but the label counts down. At time 4 the
                                    // Date is (15 - 4) * 1000 = 11000 ms, which is 11 seconds.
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
                                // This only sets the flag. The recorded file is not deleted here.
                                isVideoCanceled = true;
                            } else {
                                // Under 1500 ms counts as a cancel. Because capture begins at 800
                                // ms, the shortest kept clip is about 0.7 s.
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
                            // Removes both the pending 800 ms start and the countdown, so
                            // releasing before 800 ms means takeVideo is never called.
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
     * Keep this control list identical to enableChat.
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
     * The result is always RESULT_OK. conversationDeleteId is added only when deleted. When the
     * activity is embedded, the result goes to the parent.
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
     * Shows or removes a placeholder message of type "typing" at the head of the list. Its text
     * steps from "a" to "b" to "c", one step every 10 s.
     */
    private void setTyping(boolean typing) {
        Log.w(TAG, "setTyping : " + typing);

        if (typing) {
            // Added only when the list has a first message that is not already a typing one.
            // Repeated true calls never stack, and an empty conversation gets no indicator.
            if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null && !mConversationMessages.getFirstMessage().getType().equals("typing")) {

                GregorianCalendar greg = new GregorianCalendar();
                // The placeholder is stamped one minute ahead of now, formatted with the UTC
                // formatter.
                greg.add(GregorianCalendar.MINUTE, 1);

                mConversationMessages.addMessage((new ConversationMessage("Typing", "a", "typing", TimeFormats.FORMATTERUTC.format(greg.getTime()), false, false)), true, false);
                mChatAdapter.notifyDataSetChanged();

                // The no-argument Handler binds to the calling thread's Looper, so setTyping must
                // run on a thread that has one.
                mTypingHandler = new Handler();
                mTypingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String msg = "";

                        if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null) {
                            msg = mConversationMessages.getFirstMessage().getText();
                        }


                        // "c" is the last step. After it the runnable keeps reposting every 10 s
                        // but changes nothing.
                        if (msg.equals("a")) {
                            mConversationMessages.getFirstMessage().setText("b");
                            mChatAdapter.notifyDataSetChanged();
                        } else if (msg.equals("b")) {
                            mConversationMessages.getFirstMessage().setText("c");
                            mChatAdapter.notifyDataSetChanged();
                        }

                        try {
                            // Reposts itself indefinitely. Only setTyping(false) stops it, by
                            // removing callbacks and dropping the handler.
                            mTypingHandler.postDelayed(this, 10000);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }, 10000);
            }
        } else {
            // The handler is cleared only when a typing placeholder is actually at the head.
            // Otherwise a running ticker is left in place.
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
     * Acts only when the emoji grid is showing. The adapter is dropped when the slide-out ends,
     * and openEmojiKB builds a new one each time.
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

    private void openEmojiKB() {

        mEmoticon.setImageResource(R.drawable.ic_chat_emoji_clicked);
        googleAnalyticsSendEvent("Conversation", "Emoji", "browse");

        mEmojiKB.setHasFixedSize(true);
        mEmojiAdapter = new EmojiAdapter(getResources().getStringArray(R.array.emoji_array));
        mEmojiKB.setAdapter(mEmojiAdapter);

        // Starts from the same offset and alpha that closeEmojiKB ends at, so opening mirrors
        // closing.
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

}
