package com.fentenex.csa.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.ChatConnectionManager;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener,
        SuggestionsVisibilityManager {
    private static final String TAG = ChatActivity.class.getSimpleName();

    private ConversationItem mConversation;
    private ConversationMessages mConversationMessages;
    private Button mSend;
    private boolean mChatSwapped;
    private FentenexEditText mText;
    private String mFilterType;
    private ChatAdapter mChatAdapter;
    private boolean mIsRequest;
    private ProgressBar mProgressBar;
    private boolean mGettingMediaLock;
    private int mAttachmentWidth;
    private int mAttachmentHeight;
    private UserLink.PersonLoader people;
    private QueryToken mCurrentQueryToken;
    private PersonMentionAdapter mUserAdapter;
    private String mLastSentText;
    private FrameLayout mChatActionsBarLO;
    private LinearLayout mChatTextBar;
    private LinearLayout mChatRequestOverlayLo;
    private File mFile;
    private File mThumbFile;
    private long mFileLength;
    private Menu mMenu;
    private String mSendingMessageType = "image";
    private ChatConnectionManager mChatConnectionManager;
    private IncomingChatMessageListener mMessageListener;
    private List<TextMessage> messageList = new ArrayList<>();

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata uploadMetadata) {
        if (uploadMetadata != null) {

            // The bubble is built from mFile and mFileLength as they were when the attachment was
            // picked. mSendingMessageType picks both the bubble type and the upload branch below.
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
                        // The output name is fixed, so each compression overwrites the previous
                        // compressed file in the upload directory.
                        final File mFileCompressed = new File(getUploadDir(), "compressed.mp4");
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(mFile.getPath());
                        // extractMetadata can return null for a missing key, and Integer.valueOf
                        // then throws. That lands in the catch below, which posts a SystemEvent,
                        // and fastStart is not reached.
                        int w = Integer.valueOf(mediaMetadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        int h = Integer.valueOf(mediaMetadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        mediaMetadataRetriever.release();
                        Log.e(TAG, "initial file size = "+mFile.length()/1024+"kb W="+w+" H="+h);

                        /* MIN COMPRESS VIDEO */

                        int resizeValue = 1080;
                        // scale factor that brings the shorter side down to 1080
                        float rs = (float)  Math.min(w,h) / resizeValue;

                        // Both sides are divided by the same factor, so the aspect ratio holds.
                        // For example, 3840x2160 gives rs = 2.0 and a target of 1920x1080.
                        int width = (int) (w / rs);
                        int height = (int) (h / rs);

                        // The pass-through threshold is 1.1, not 1.0, so any shorter side under
                        // 1188 px (1080 × 1.1) skips transcoding. Smaller videos are never
                        // upscaled. For example, 1280x720 gives rs ≈ 0.67 and 1920x1080 gives rs =
                        // 1.0; both pass through.
                        if (rs < 1.1) {
                            Log.d(TAG,"This video is less or equal to 1080p, pass-through. ("+w+"x"+h + ")" );
                            fastStart(mFile, uploadMetadata);
                        } else {
                            new Mp4Composer(mFile.getPath(), mFileCompressed.getPath())
                                    .size(width, height)
                                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                                    .listener(new Mp4Composer.Listener() {
                                        @Override
                                        public void onProgress(double progress) {
                                            // Progress arrives as a fraction and is logged as a
                                            // rounded percent, for example 0.456 logs as 46.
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
                                            // A cancelled or failed transcode falls back to the
                                            // untouched original, so every composer outcome except
                                            // progress ends in exactly one fastStart call.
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
                        Log.e(TAG, "Compression error "+e);
                        e.printStackTrace();
                        EventBus.getDefault().postSticky(new SystemEvent((short) 320));
                    }
                    break;

                case "image":

                    googleAnalyticsSendEvent("Conversation", "Media", "image");
                    if (mFile != null){
                        mSendingMessageType = "image";
                        // The image branch uploads only when a file is present, and it sends the
                        // stored attachment dimensions with it.
                        mGeneralManager.uploadWithTransferUtility(mFile,
                                mThumbFile,
                                uploadMetadata,
                                new MediaMetadata(uploadMetadata.getFile_id(), 2,
                                        mAttachmentWidth, mAttachmentHeight), null, null, null);
                    }
                    break;

                default:
                    mGeneralManager.uploadWithTransferUtility(mFile,
                            mThumbFile,
                            uploadMetadata,
                            new MediaMetadata(uploadMetadata.getFile_id(), 2,
                                    mAttachmentWidth, mAttachmentHeight), null, null, null);
                    break;
            }


        }
    }

    @Override
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        Log.w(TAG, "onEvent " + event);
        try {
            switch (event.getEvent()) {
                case 45:
                    try {
                        // The loader is rebuilt from the JSON array and the current query is
                        // re-run, so a mention query typed before the data arrived still gets
                        // results. On a JSON error the previous loader stays.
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
                    if (event.getExtraData() != null) {
                        try {
                            JSONObject object = new JSONObject(event.getExtraData());
                            // A match sets like state 2, otherwise 1. Without extra data the state
                            // is set to 1.
                            mConversation.setLikeState(object.getBoolean("is_match") ? 2 : 1);
                            updateActionBar();
                            boolean isFirstMatch = object.getBoolean("is_first_match");
                            // The heart message and sound appear only on the first match, not on
                            // repeated likes.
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
                    mConversation.setLikeState(0);
                    updateActionBar();
                    break;
                case 28:
                    // Do nothing
                    break;
                case 34:
                    // The other profile is marked blocked and the menu title is flipped before the
                    // activity finishes with a true result.
                    mConversationMessages.getOtherProfile().setBlocked(true);
                    mMenu.findItem(R.id.menu_block_user).setTitle(
                            getString(R.string.unblock));
                    finishWithResult(true);
                    break;
                case 35:
                    showGeneralErrorDialog(null, "We couldn't block this user", 0);
                    break;
                case 36:
                    mConversationMessages.getOtherProfile().setBlocked(false);
                    mMenu.findItem(R.id.menu_block_user).setTitle(
                            getString(R.string.block_user));
                    break;
                case 37:
                    showGeneralErrorDialog(null, "We couldn't unblock this user", 0);
                    break;
                case 20:
                    // The event carries only the new message id, so the text comes from
                    // mLastSentText, or an empty string if that is null.
                    final ConversationMessage newMessage = new ConversationMessage(
                            event.getExtraData(), mLastSentText != null ? mLastSentText : "",
                            "chat", TimeFormats.FORMATTERUTC.format(new Date()), true,
                            false);
                    mDataManager.convertToReadable(newMessage);

                    mConversationMessages.addMessage(newMessage, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();

                    mGeneralManager.playSound(7, 1);

                    mText.setText("");
                    // Send is re-enabled here and in both failure branches, so the button is
                    // released whether the send succeeds or fails.
                    mSend.setEnabled(true);
                    break;
                case 21:
                    mGeneralManager.playSound(-1, 1);
                    mSend.setEnabled(true);
                    releaseActionButtons();

                    if (event.getEnumValue() == 5 || event.getEnumValue() == 3) {
                        showShutterMessage(null, getString(R.string.user_can_not_accept_your_message), 0, 0, null, null, null);
                    }
                    break;
                case 22:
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
                    releaseActionButtons();
                    for (ConversationMessage message : mConversationMessages
                            .getMessages()) {
                        // Only the first message that is both still loading and mine gets the
                        // server id. The loop stops after one success, but if sending throws it
                        // tries the next pending message.
                        if (!message.isLoading() || !message.isMine()) continue;

                        try {
                            // The extra data is used as both id and text, and the same value is
                            // passed twice to sendAttachmentMessage.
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
                    runOnUiThread(() -> {
                        Log.i(TAG, "Received xmpp connection event XMPP_AUTHENTICATED");
                        enableChat();
                        mChatConnectionManager.createChat(mConversation.getFromUserId(), mMessageListener);
                        mChatConnectionManager.sendState(ChatState.active);
                        mChatConnectionManager.sendRead();
                        // The sticky event is removed so a later subscriber registration does not
                        // replay the authentication and create the chat a second time.
                        EventBus.getDefault().removeStickyEvent(event);
                    });
                    break;
                case 200:
                case 202:
                case 203:
                    Log.i(TAG, "Received xmpp connection event " + event.getEvent());
                    disableChat();
                    // Like the authenticated case, the sticky event is cleared so the disabled
                    // state is not re-applied from a stale event.
                    EventBus.getDefault().removeStickyEvent(event);
                    break;
                default:
                    // Codes not handled here go to the base activity's handler.
                    super.onMessageEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConversationMessages conversationMessages) {

        // While the media lock is held, the progress bar stays visible even after a message batch
        // arrives.
        if (!mGettingMediaLock)
            mProgressBar.setVisibility(View.GONE);

        if (conversationMessages == null) {
            return;
        }
        if (mChatSwapped && mConversation != null) {
            mConversation.setFromUserNickname(conversationMessages.getOtherUserNickName());
            mConversation.setFromUserPictureId(conversationMessages.getOtherUserPictureId());
            mConversation.setFavorite(conversationMessages.isIsOtherFavorite());
            mConversation.setCountryCode(conversationMessages.getOtherProfile().getCountryCode());
            updateActionBar();
        }

        if (conversationMessages.getMessages().size() > 0) {
            conversationMessages.getMessages().size();
        }

        // Messages already in the old list are merged into the incoming batch before the time
        // dividers are added, so the dividers cover both sets. The merged batch then replaces the
        // field.
        conversationMessages.addMessages(mConversationMessages != null &&
                mConversationMessages.getMessages() != null ? mConversationMessages.getMessages() : null, true, true);
        conversationMessages.addChatTimeDividers();
        mConversationMessages = conversationMessages;

        if (!TextUtils.isEmpty(mConversationMessages.getOtherUserLastReadTime())) {
            setLastReadTime(TimeFormats.FORMATTERX.parseMillis(mConversationMessages.getOtherUserLastReadTime()), false);
        }

        mChatAdapter.notifyDataSetChanged();

        // The smart-reply history is rebuilt from scratch for every batch, and suggestions are
        // requested only if at least one chat message qualified.
        messageList = new ArrayList<>();

        if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {
            // This reads at most 11 messages, from index maxCount down to 0. For example, size 4
            // gives indices 3..0, and size 50 gives 10..0.
            int maxCount = Math.min(mConversationMessages.getMessages().size()-1, 10);
            for (int i = maxCount; i >= 0; i--) {
                ConversationMessage conversationMessage = mConversationMessages.getMessages().get(i);
                if (conversationMessage != null && conversationMessage.getType() != null && conversationMessage.getType().equals("chat")) {
                        if (conversationMessage.isMine()) {
                            messageList.add(TextMessage.createForLocalUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime()));
                        } else if (conversationMessage.getText() != null && conversationMessage.getId() != null && conversationMessage.getCreated() != null) {
                            // Remote messages need text, id and creation time, because the message
                            // id is passed as the remote user id.
                            messageList.add(TextMessage.createForRemoteUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime(), conversationMessage.getId()));
                        }
                }
            }
        }

        if (messageList.size() > 0) {
            generateSmartReply();
        }

        // The heart type from the batch overrides whatever like state was set earlier.
        mConversation.setLikeState(conversationMessages.getHeartType());
        updateActionBar();

        // 7: conversation is still a chat request
        if (mConversationMessages.getConversationState() == 7) {
            mChatRequestOverlayLo.setVisibility(View.VISIBLE);
            mChatActionsBarLO.setVisibility(View.GONE);
            mChatTextBar.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation translation) {
        for (int i = 0; i < mConversationMessages.getMessages().size(); i++) {
            ConversationMessage message = mConversationMessages.getMessages().get(i);
            // Only the first message with a matching id is updated, and only its row is refreshed.
            if (message.getId().equals(translation.getId())) {
                message.setTranslatedDescription(translation.getText());
                message.setTranslated(true);
                mChatAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.w(TAG, "Received Intent");

        // Without setIntent, getIntent() in handleIntent would still return the intent the
        // activity was first started with.
        setIntent(intent);
        handleIntent();
        initUI();
        initButtons();
    }

    private void handleIntent() {
        Intent currentIntent = getIntent();
        mConversation = (ConversationItem) currentIntent.getSerializableExtra("ConversationItem");
        mFilterType = currentIntent.getStringExtra("FilterType");
        mChatSwapped = currentIntent.getBooleanExtra("IsSwapped", false);
        mIsRequest = currentIntent.getBooleanExtra("IsRequest", false);

        // An empty placeholder list lets sends and uploads add messages before the server batch
        // arrives. That batch later merges these in.
        mConversationMessages = new ConversationMessages(new ArrayList<ConversationMessage>(), null, false, 0,
                TimeFormats.FORMATTERUTC.format(new Date()),
                TimeFormats.FORMATTERUTC.format(new Date()));

        // A missing conversation ends the activity with a false result, and no notification is
        // cancelled.
        if (mConversation == null) {
            finishWithResult(false);
        } else if (!TextUtils.isEmpty(mConversation.getFromUserId())) {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled by the hash of the user id parsed as a UUID, so it
            // must match the id used when the notification was posted. A user id that is not in
            // UUID form makes ParcelUuid.fromString throw.
            mNotificationManager.cancel(ParcelUuid.fromString(mConversation.getFromUserId()).hashCode());
        }
    }

}
