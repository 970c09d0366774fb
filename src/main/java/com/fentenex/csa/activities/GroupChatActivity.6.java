package com.fentenex.csa.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.managers.ChatConnectionManager;
import com.fentenex.csa.managers.GeneralManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.rtchagas.pingplacepicker.PingPlacePicker;
import im.ene.toro.widget.Container;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;

public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG;

    private ImageButton mEmoticon, mAttachment, mLocation, mQuickAudio, mQuickVideo;
    private FentenexEditText mText;
    private RecyclerView mEmojiKB;
    private Button mSend;
    private ImageButton mChatScroll;
    private ImageButton mTrash;
    private TextView mTrashTime;
    private TextView mToolbarTitle;
    private TextView mToolbarText;
    private ProgressBar mProgressBar;

    private int CANCEL_THRASHOLD;
    private boolean mIsRecordingAudio;
    private Handler mHandler;
    private boolean isLoadingMore;

    //Attachment
    private String mSendingMessageType = "image";
    private File mFile;
    private long mFileLength;
    private File mAudioFile;
    private int mAttachmentType = 0;

    private ConversationMessages mConversationMessages;
    private GroupChatAdapter mChatAdapter;
    private LinearLayoutManagerFixed mChatLayoutManager;
    private Container mChatRecycler;

    private String mLastSentText;

    private List<UserLink> mLinks; //Linked users
    private ChatConversationItem mConversation;
    private ChatConnectionManager mChatConnectionManager;
    private boolean mDontDisconnectOnPause;

    private List<TextMessage> messageList = new ArrayList<>();

    /**
     * Callbacks the adapter uses to report taps on a message row.
     */
    private interface OnItemClickListener {
        void onItemClick(ConversationMessage item, View v);
    }

    private interface OnItemLongClickListener {
        void onItemLongClick(ConversationMessage item, View v);
    }

    private void initButtons() {
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is trimmed, so whitespace-only input is not sent.
                String text = mText.getText().toString().trim();
                if(!TextUtils.isEmpty(text)) {
                    googleAnalyticsSendEvent("GroupConversation","text","send");
                    mLastSentText = text;

                    //Analyze hashtags
                    Matcher matcher = GeneralManager.mTagMatcher.matcher(mLastSentText);
                    // Every hashtag match is recorded, duplicates included.
                    while (matcher.find()) { mGeneralManager.addLastHashtag(matcher.group()); }

                    //Replace user links
                    if(mLinks != null && mLinks.size() > 0 ) {
                        StringBuilder builder = new StringBuilder(mLastSentText);
                        // Each link is checked against the text as typed, while replacements go
                        // into the builder. Links are cleared afterwards, so they apply only to
                        // this message.
                        for(int i=mLinks.size()-1; i>=0; i--) {
                            if(mLastSentText.contains("@" + mLinks.get(i).getNickname())) changeTagToPattern(mLinks.get(i), builder);
                        }
                        mLastSentText = builder.toString();
                        mLinks.clear();
                    }

                    // Each sent message gets a fresh random id and a UTC creation time.
                    ConversationMessage lLCM = new ConversationMessage(UUID.randomUUID().toString(), mLastSentText!=null?mLastSentText:"", "groupchat", TimeFormats.FORMATTERUTC.format(new Date()),true,false);
                    // The message is shown locally, and the input cleared, only when the
                    // connection manager accepts it. On false the text stays in the field.
                    if (mChatConnectionManager.sendGroupChatMessage(lLCM)) {
                        mDataManager.convertToReadable(lLCM);
                        Log.w(TAG,"send message " + lLCM);
                        mConversationMessages.addGroupMessage(lLCM,true,false);
                        mChatAdapter.notifyDataSetChangedAndSCroll();
                        mGeneralManager.playSound(7,1);
                        mText.setText("");
                        // Add in smart reply object to make the next list of reply generation be more accurate
                        messageList.add(TextMessage.createForLocalUser(lLCM.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(lLCM.getCreated()).toDate().getTime()));
                        if(messageList.size() > 0) generateSmartReply();
                    }
                }
            }
        });
        mToolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("GroupConversation","info",null);
                Intent lIntent = new Intent(GroupChatActivity.this, GroupInfoActivity.class).putExtra("GroupConversation",mConversation);
                startActivityForResult(lIntent,9309);
            }
        });
        mToolbarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subtitle opens the same group info screen as the title.
                mToolbarTitle.performClick();
            }
        });
        mChatScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delayed scrollToPosition(0) pins the list at the newest message once the
                // smooth scroll has had 200 ms.
                mChatRecycler.smoothScrollToPosition(0);
                mChatRecycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mChatLayoutManager.scrollToPosition(0);
                    }
                },200L);
            }
        });
        mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) closeEmojiKB();
            }
        });
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEmojiKB();
            }
        });
        mAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the disabled attachment button opens no menu.
                if(!mAttachment.isEnabled()) return;
                PopupMenu popup = new PopupMenu(GroupChatActivity.this, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case com.fentenex.csa.R.id.popup_camera_image :
                                // mAttachmentType records the chosen source: 1 camera image, 2
                                // camera video, 3 gallery image, 4 gallery video. The quick
                                // buttons set it to -1.
                                mAttachmentType = 1;
                                if(checkCameraPermission()) takeImage();
                                return true;
                            case com.fentenex.csa.R.id.popup_camera_video :
                                mAttachmentType = 2;
                                if(checkCameraPermission()) takeVideo();
                                return true;
                            case com.fentenex.csa.R.id.popup_gallery_image :
                                mAttachmentType = 3;
                                pickImage();
                                return true;
                            case com.fentenex.csa.R.id.popup_gallery_video :
                                mAttachmentType = 4;
                                pickVideo();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.inflate(com.fentenex.csa.R.menu.popupmenu_chat_attachment);
                popup.show();
            }
        });
        mLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without location permission the picker is not opened, and the user has to tap
                // again.
                if(!isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) return;

                PingPlacePicker.IntentBuilder builder = new PingPlacePicker.IntentBuilder();
                builder.setAndroidApiKey(getResources().getString(com.fentenex.csa.R.string.google_api_key))
                        .setMapsApiKey(getResources().getString(com.fentenex.csa.R.string.google_api_key));
                try {
                    // Set before starting the picker, because starting it pauses this activity.
                    mDontDisconnectOnPause = true;
                    Intent placeIntent = builder.build(GroupChatActivity.this);
                    startActivityForResult(placeIntent, 59);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        mEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEmojiKB.isShown()) closeEmojiKB();
                else{
                    KeyboardUtils.hideKeyboard(GroupChatActivity.this);
                    openEmojiKB();
                }
            }
        });
        // With both permissions already granted, quick video is wired at once. Otherwise the first
        // tap asks for permission and wires the button only after permission is granted.
        if(isMultiPermissionGranted(new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO})) setupQuickVideoButton();
        else mQuickVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAttachmentType = -1;
                if(checkQuickVideoPermission(false)){
                    setupQuickVideoButton();
                    // The permission-request click handler is removed once the real handlers are
                    // in place.
                    mQuickVideo.setOnClickListener(null);
                }
            }
        });
        // Quick audio follows the same pattern, with RECORD_AUDIO only.
        if(isMultiPermissionGranted(new String[]{Manifest.permission.RECORD_AUDIO})) setupQuickAudio();
        else mQuickAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAttachmentType = -1;
                if(checkAudioPermission()){
                    setupQuickAudio();
                    mQuickAudio.setOnClickListener(null);
                }
            }
        });
        mChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int firstVisibleItemPosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                firstVisibleItemPosition = mChatLayoutManager.findFirstVisibleItemPosition();

                // Positions count from the newest message at 0, so a first visible position above
                // 3 means the user is scrolling back into history. Older messages are requested
                // from the oldest known time. isLoadingMore keeps the many onScrolled calls to one
                // request at a time.
                if((mConversation != null) && (mConversationMessages != null) && (mConversationMessages.getmOldestItemTime() != null) && (mConversationMessages.getGroupMessages().size() > 5) && (firstVisibleItemPosition>3) && (!isLoadingMore)) {
                    mDataManager.requestGroupMessages(mConversation.getGroupItem().getGroupId(), mConversationMessages.getmOldestItemTime(),false,true);
                    isLoadingMore = true;
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                }
                // The jump-to-latest button appears only once the list is more than 10 items from
                // position 0.
                mChatScroll.setVisibility(firstVisibleItemPosition<=10?View.GONE:View.VISIBLE);
            }
        });
        mChatAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ConversationMessage item, View v) {

                // Messages without a type, or of types not listed below, do nothing on tap.
                if(item == null || item.getType() == null) return;
                switch (item.getType()) {
                    case "image":
                    case "one_time_image":
                        if(!item.isLoading()) {
                            Intent lIntent = new Intent(GroupChatActivity.this, PicturesDisplayActivity.class);
                            List<GroupMedia> lMediaList = new ArrayList<>();
                            // The viewer gets a single-item list, with the message text used as
                            // the media id.
                            lMediaList.add(new GroupMedia(mConversation.getGroupItem().getGroupId(), item.getText(), 1, item.getCreated()));
                            lIntent.putExtra("Medias",(Serializable) lMediaList);
                            lIntent.putExtra("Rel","group-chat");
                            lIntent.putExtra("Position",0);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                            ActivityCompat.startActivity(GroupChatActivity.this, lIntent, options.toBundle());
                        }
                        break;
                    case "video":
                    case "one_time_video":
                        if(!item.isLoading()) {
                            Intent lIntent = new Intent(GroupChatActivity.this, VideoAdsActivity.class);
                            // The URL joins the stored base, the rel segment, the group id, the
                            // media id and the ending. With no stored base the URL starts with the
                            // rel segment.
                            lIntent.putExtra("VideoUrl", mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/"+ item.getText() +getURLEnding("video"));
                            lIntent.putExtra("MediaId", item.getText());
                            lIntent.putExtra("IsLive", false);
                            lIntent.putExtra("Type", 4);
                            lIntent.putExtra("Origin","Chat");
                            startActivity(lIntent);
                        }
                        break;
                }
            }
        });
        mChatAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(ConversationMessage item, View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the message text whatever its type.
                ClipData clip = ClipData.newPlainText("App chat", item.getText());
                clipboard.setPrimaryClip(clip);
                mGeneralManager.playSound(-1,1);
                Toast.makeText(GroupChatActivity.this,getString(com.fentenex.csa.R.string.copy_message),Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupQuickAudio() {
        mQuickAudio.setOnTouchListener(new View.OnTouchListener() {
            float x = 0, dx = 0, origX;
            long recordStartTime;
            int time = 0;
            boolean initialized = false;
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Permission is checked on every touch event. The event is consumed even when
                // permission is missing.
                if(!checkAudioPermission()) return true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        closeEmojiKB();
                        KeyboardUtils.hideKeyboard(GroupChatActivity.this);
                        x = event.getRawX();
                        // dx is the finger's offset from the button's left edge, so the button
                        // follows the finger without jumping. origX is kept so the button can
                        // spring back on release.
                        dx = x - mQuickAudio.getX();
                        origX = mQuickAudio.getX();
                        // A second ACTION_DOWN during a recording does not start another one.
                        if(!mIsRecordingAudio){
                            // nextInt(9999) gives 0 to 9998, e.g. fastAudioCapture417.m4a.
                            mAudioFile = new File(getUploadDir(),"fastAudioCapture" + new Random().nextInt(9999) +".m4a");
                            mGeneralManager.playSound(12,1);
                            changeAttachmentBar(4);
                            recordStartTime = System.currentTimeMillis();
                            mQuickAudio.setImageResource(com.fentenex.csa.R.drawable.ic_quick_voice_pressed);
                            mIsRecordingAudio = true;
                            // The recorder starts only 500 ms after the press, and only if the
                            // button is still held, so a quick tap never starts recording.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(mIsRecordingAudio) {
                                        startRecording();
                                        Log.w(TAG,"Recording Audio Start");
                                    }
                                }
                            },500);
                            time = 0;
                            mTrashTime.setText(time + " sec");
                            // This runnable reposts itself every second, so it keeps ticking until
                            // removeCallbacksAndMessages(null) runs on release.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    time++;
                                    mTrashTime.setText(time + " sec");
                                    mHandler.postDelayed(this, 1000);
                                }
                            },1000);
                        }
                        initialized = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(initialized){
                            mQuickAudio.setImageResource(com.fentenex.csa.R.drawable.ic_quick_voice_grey);
                            changeAttachmentBar(0);
                            stopRecording();
                            // Clears every callback on mHandler: the ticking counter and, on a
                            // release within 500 ms, the pending recorder start as well.
                            mHandler.removeCallbacksAndMessages(null);
                            // Releasing left of CANCEL_THRASHOLD, in raw screen x, discards the
                            // clip instead of sending it.
                            if(event.getRawX() < CANCEL_THRASHOLD){
                                googleAnalyticsSendEvent("GroupConversation","VoiceNote","delete");
                                mGeneralManager.playSound(13, 2);
                                Toast.makeText(GroupChatActivity.this,"CANCELLED",Toast.LENGTH_LONG).show();
                                if(mAudioFile != null) mAudioFile.delete();
                            }
                            else if(System.currentTimeMillis() - recordStartTime < 1000){
                                googleAnalyticsSendEvent("GroupConversation","VoiceNote","delete");
                                Toast.makeText(GroupChatActivity.this,getString(com.fentenex.csa.R.string.hold_to_record),Toast.LENGTH_LONG).show();
                                if(mAudioFile != null) mAudioFile.delete();
                            }
                            else {
                                //SEND
                                googleAnalyticsSendEvent("GroupConversation","VoiceNote","record");
                                Log.w(TAG,"uploading fast audio, size=" + (mAudioFile!=null?mAudioFile.length()/1024+"kb":"0"));
                                // Length is stored in whole seconds by integer division, e.g. a
                                // 2900 ms hold gives 2.
                                mFileLength = (System.currentTimeMillis()-recordStartTime)/1000;
                                mFile = mAudioFile;
                                mSendingMessageType = "fast_voice";
                                uploadAttachment();
                            }
                            // The button springs back to where it was pressed, with a strong
                            // overshoot.
                            mQuickAudio.animate().x(origX).setDuration(500).setInterpolator(new OvershootInterpolator(5)).start();
                            mIsRecordingAudio = false;
                            Log.w(TAG,"Recording Audio Stopped");
                        }
                        // Reset so that an UP or CANCEL without a matching DOWN does nothing.
                        initialized = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(initialized) {
                            // The trash icon changes while the finger is past the cancel line,
                            // showing that release will discard.
                            if (event.getRawX() < CANCEL_THRASHOLD)
                                mTrash.setImageResource(com.fentenex.csa.R.drawable.ic_trash_2);
                            else
                                mTrash.setImageResource(com.fentenex.csa.R.drawable.ic_trash_1);
                            mQuickAudio.setX(event.getRawX() - dx);
                        }
                        break;
                }
                // Always consumes the event, so the button never also gets a click.
                return true;
            }
        });
    }

}
