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
import android.widget.ProgressBar;
import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.ChatConversationItem;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Group chat screen. Server and connection results arrive as EventBus events on the main thread.
 * The mention-suggestion interfaces feed the person list into the text field.
 */
public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private final static String TAG = GroupChatActivity.class.getSimpleName();

    private Button mSend;
    private FentenexEditText mText;
    private ConversationMessages mConversationMessages;
    private GroupChatAdapter mChatAdapter;
    private ChatConnectionManager mChatConnectionManager;
    private MessageListener mMessageListener;
    private IncomingChatMessageListener mSingleChatListener;
    private ChatConversationItem mConversation;
    private Menu mMenu;
    private String mSendingMessageType = "image";
    private File mFile;
    private File mThumbFile;
    private long mFileLength;
    private int mAttachmentWidth, mAttachmentHeight;
    private ProgressBar mProgressBar;
    private PersonMentionAdapter mUserAdapter;
    private UserLink.PersonLoader people;
    private boolean mGettingMediaLock;
    private String mLastSentText;
    private QueryToken mCurrentQueryToken;
    private String mGroupImageUrl;
    private boolean mIsAdmin;

    private List<TextMessage> messageList = new ArrayList<>();

    /**
     * Runs once the upload slot for the chosen attachment is known. The message is added to the
     * list before any compression or upload starts, so it shows at once. A null
     * mSendingMessageType would make the String switch throw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UploadMetadata uploadMetadata) {

        if(uploadMetadata!=null)
        {
            ConversationMessage message = new ConversationMessage(uploadMetadata.getFile_id(), null, mSendingMessageType, TimeFormats.FORMATTERUTC.format(new Date()), mFile, mFileLength, true, true);
            mConversationMessages.addGroupMessage(message, true, false);
            mChatAdapter.notifyDataSetChangedAndSCroll();
            mProgressBar.setVisibility(View.GONE);

            mGeneralManager.playSound(7, 1);

            switch (mSendingMessageType) {
                case "video":
                    googleAnalyticsSendEvent("GroupConversation", "Media", "video");
                    mSendingMessageType="video";

                    mProgressBar.setVisibility(View.GONE);
                    try {

                        final long startTime = SystemClock.uptimeMillis();

                        // Every transcode writes to this one fixed name, so a newer video
                        // overwrites the previous output.
                        final File mFileCompressed= new File(getUploadDir(), "compressed.mp4");

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(mFile.getPath());
                        // If the metadata lacks a dimension, Integer.valueOf throws. The catch
                        // below then reports the compression error instead of uploading.
                        int videoWidth = Integer.valueOf(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        int videoHeight = Integer.valueOf(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        retriever.release();

                        Log.e(TAG, "initial file size = " + (mFile.length() / 1024) + "kb W=" + videoWidth + " H=" + videoHeight);

                        // scale factor that brings the shorter side down to 1080
                        final float scale = Math.min(videoWidth, videoHeight) / 1080f;

                        // Example: 3840x2160 gives scale 2160/1080 = 2.0, so the output is
                        // 1920x1080. The aspect ratio is kept because both sides use the same
                        // divisor.
                        final int outputWidth = (int) (videoWidth / scale);
                        final int outputHeight = (int) (videoHeight / scale);

                        // With the 1.1 margin, any video whose shorter side is under 1188 px is
                        // sent unchanged. A zero width or height gives scale 0, so it also takes
                        // this branch and the division result is never used.
                        if(scale<1.1) {
                            Log.d(TAG, "This video is less or equal to 1080p, pass-through. (" + videoWidth + "x" + videoHeight + ")");
                            fastStart(mFile, uploadMetadata);
                        } else {

                            new Mp4Composer(mFile.getPath(), mFileCompressed.getPath())
                                    .size(outputWidth, outputHeight)
                                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                                    .listener(new Mp4Composer.Listener() {
                                        @Override
                                        public void onProgress(double progress) {
                                            int percent = (int) Math.round(progress * 100);
                                            Log.e(TAG, "onTranscodeProgress " + percent);
                                        }
                                        @Override
                                        public void onCompleted() {
                                            Log.e(TAG, "onTranscodeCompleted took " + ((double) (SystemClock.uptimeMillis() - startTime) / 1000) + " s");
                                            Log.e(TAG, "onTranscodeCompleted file size= " + (mFileCompressed.length() / 1024) + " kb");
                                            fastStart(mFileCompressed, uploadMetadata);
                                        }

                                        @Override
                                        public void onCanceled() {
                                            Log.e(TAG, "onTranscodeCanceled took " + (SystemClock.uptimeMillis() - startTime) + "ms");
                                            // A cancelled or failed transcode still uploads the
                                            // original file, so the user's video is never dropped.
                                            fastStart(mFile, uploadMetadata);
                                        }

                                        @Override
                                        public void onFailed(Exception exception) {
                                            Log.e(TAG, "onTranscodeFailed " + exception.getMessage() + " took " + (SystemClock.uptimeMillis() - startTime) + "ms");
                                            fastStart(mFile, uploadMetadata);
                                        }

                                        @Override
                                        public void onCurrentWrittenVideoTime(long timeUs) {

                                        }
                                    })
                                    .start();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Compression error " + e);
                        e.printStackTrace();
                        // Posted sticky so a subscriber that registers later still receives the
                        // failure.
                        EventBus.getDefault().postSticky(new SystemEvent((short) 320));
                    }
                    break;
                case "image":
                    googleAnalyticsSendEvent("GroupConversation", "Media", "image");
                    // Images upload only when a file is set. The default branch uploads without
                    // this check.
                    if (mFile != null) {
                        mSendingMessageType = "image";
                        mGeneralManager.uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, new MediaMetadata(uploadMetadata.getFile_id(), 2, mAttachmentWidth, mAttachmentHeight), null, null, null);
                    }
                    break;
                default:
                    mGeneralManager.uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, new MediaMetadata(uploadMetadata.getFile_id(), 2, mAttachmentWidth, mAttachmentHeight), null, null, null);
                    break;
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SystemEvent event) {
        Log.w(TAG, "onEvent " + event);


        // Any exception in a branch is swallowed here, so the base handler below is still reached.
        try {
            switch (event.getEvent()) {
                case 20:
                    ConversationMessage message = new ConversationMessage(event.getExtraData(), mLastSentText != null ? mLastSentText : "", "groupchat", TimeFormats.FORMATTERUTC.format(new Date()), true, false);
                    mDataManager.convertToReadable(message);
                    mConversationMessages.addGroupMessage(message, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();

                    mGeneralManager.playSound(7, 1);

                    mText.setText("");
                    mSend.setEnabled(true);
                    break;
                case 21:
                    mGeneralManager.playSound(-1, 1);
                    mSend.setEnabled(true);
                    releaseActionButtons();
                    switch (event.getEnumValue()) {
                        case 5:
                        case 3:
                            showShutterMessage(null, getString(R.string.user_can_not_accept_your_message), 0, 0, null, null, null);
                            break;
                        default:
                            break;
                    }
                    break;
                case 22:
                    finishWithResult(true);
                    break;
                case 23:
                    showGeneralErrorDialog(getString(R.string.delete_this_conversation), "We couldn't delete this conversation", 0);
                    break;

                // Attachment id received. Only the first message that is both loading and mine
                // takes the id. The loop stops only after the send succeeds, so if one send
                // throws, the next loading message is tried.
                case 19:
                    releaseActionButtons();
                    mGettingMediaLock=false;
                    for(ConversationMessage msg1 : mConversationMessages.getGroupMessages())
                    {
                        if(msg1.isLoading() && msg1.isMine())
                        {
                            try {
                                // The id doubles as the message text and is passed twice to the
                                // send call.
                                msg1.setId(event.getExtraData());
                                msg1.setText(event.getExtraData());
                                mChatConnectionManager.sendGroupAttachmentMessage(msg1.getType(), msg1.getId(), msg1.getId(), msg1.getFileLength());
                                msg1.setLoading(false);
                                mChatAdapter.notifyDataSetChanged();
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 191:
                    mGeneralManager.playSound(-1, 1);
                    mSend.setEnabled(true);
                    releaseActionButtons();
                    showShutterMessage(null, getString(R.string.an_error_occurred), 0, 0, null, null, null);
                    break;

                case 34:
                    mConversationMessages.getOtherProfile().setBlocked(true);
                    mMenu.findItem(R.id.menu_block_user).setTitle(getString(R.string.unblock));
                    finishWithResult(true);
                    break;
                case 35:
                    showGeneralErrorDialog(null, "We couldn't block this user", 0);
                    break;
                case 36:
                    mConversationMessages.getOtherProfile().setBlocked(false);
                    mMenu.findItem(R.id.menu_block_user).setTitle(getString(R.string.block_user));
                    break;
                case 37:
                    showGeneralErrorDialog(null, "We couldn't unblock this user", 0);
                    break;
                case 76:
                case 78:
                    finishWithResult(true);
                    break;
                case 77:
                case 79:
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case 200:
                case 202:
                case 203:
                    Log.e(TAG, "Received xmpp connection event " + event.getEvent());
                    disableChat();
                    // The sticky connection event is cleared so it is not redelivered to the next
                    // subscriber that registers.
                    EventBus.getDefault().removeStickyEvent(event);
                    break;
                case 201:
                    Log.e(TAG, "Received xmpp connection event XMPP_AUTHENTICATED");
                    enableChat();
                    if (mConversation != null && mConversation.getGroupItem() != null) {
                        // After authentication the group chat is rejoined, and only when the
                        // conversation has a group.
                        mChatConnectionManager.createGroupChat(mConversation.getGroupItem().getGroupId(), mMessageListener, mSingleChatListener, null);
                    }
                    EventBus.getDefault().removeStickyEvent(event);
                    break;

                case 45:
                    try {
                        // The extra data holds a JSON array of people. Suggestions are rebuilt
                        // right away for the query currently being typed.
                        people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                        mUserAdapter.notifyDataSetChanged();
                        List<UserLink> links = people.getSuggestions(mCurrentQueryToken);
                        onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, links), "user_link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.onMessageEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onMessageEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ConversationMessages conversationMessages) {
        // While a media request holds the lock, the progress bar stays visible.
        if(!mGettingMediaLock)
            mProgressBar.setVisibility(View.GONE);
        if (conversationMessages != null) {

            int conversationMessageSize = 0;
            if (mConversationMessages != null && mConversationMessages.getGroupMessages() != null && mConversationMessages.getGroupMessages().size() > 0) {
                conversationMessageSize = mConversationMessages.getGroupMessages().size();
            }

            int newConversationMessagesSize = 0;
            if (conversationMessages.getGroupMessages().size() > 0) {
                newConversationMessagesSize = conversationMessages.getGroupMessages().size();
            }

            List<ConversationMessage> existingGroupMessages = null;
            if (mConversationMessages != null && mConversationMessages.getGroupMessages() != null) {
                existingGroupMessages = mConversationMessages.getGroupMessages();
            }

            // Messages already shown are merged into the incoming set before it replaces the
            // current one, so earlier messages are kept.
            conversationMessages.addGroupMessages(existingGroupMessages, true, true);
            conversationMessages.addGroupChatTimeDividers();

            if (conversationMessages.getGroupMessages() == null) {
                conversationMessages.setGroupMessages(new ArrayList<>());
            }

            mConversationMessages = conversationMessages;
            mChatAdapter.notifyDataSetChanged();

            messageList = new ArrayList<>();

            if(mConversationMessages!=null && mConversationMessages.getMessages()!=null && mConversationMessages.getMessages().size()>0) {
                // Walks indices from min(size-1, 10) down to 0, so at most the first 11 entries
                // are read. With 25 messages that is indices 10 to 0. Only "chat" messages are
                // used.
                for (int i = Math.min(mConversationMessages.getMessages().size() - 1, 10); i >= 0; i--) {
                    ConversationMessage conversationMessage = mConversationMessages.getMessages().get(i);
                    if (conversationMessage != null && conversationMessage.getType() != null && conversationMessage.getType().equals("chat")) {
                        if (conversationMessage.isMine()) {
                            // The created timestamp is parsed to epoch milliseconds, which is what
                            // the smart-reply TextMessage expects.
                            messageList.add(TextMessage.createForLocalUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime()));

                        } else {
                            // Remote messages need text, id and time. The message id is passed
                            // where the remote-user identifier goes.
                            if(conversationMessage.getText()!=null && conversationMessage.getId()!=null && conversationMessage.getCreated()!=null) {
                                messageList.add(TextMessage.createForRemoteUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime(), conversationMessage.getId()));
                            }
                        }
                    }
                }
            }
            if(messageList.size()>0) {
                generateSmartReply();
            }

            // The sound plays only when the list grew and was not empty before, so the first load
            // stays silent. For example, 0 to 20 is silent and 20 to 21 plays.
            if ((mConversationMessages.getGroupMessages().size() - conversationMessageSize) > 0 && conversationMessageSize > 0) {
                mGeneralManager.playSound(8, 1);
            }

            updateActionBar();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Translation translation) {

        // A translation is applied to the first message whose id matches. Messages with other ids
        // are left untouched.
        for(int i=0;i<mConversationMessages.getGroupMessages().size();i++)
        {
            ConversationMessage message = mConversationMessages.getGroupMessages().get(i);
            if(message.getId().equals(translation.getId()))
            {
                message.setTranslatedDescription(translation.getText());
                message.setTranslated(true);
                mChatAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.w(TAG, "Received Intent");
        // getIntent() must return the new intent before handleIntent reads it.
        setIntent(intent);
        handleIntent();
        initUI();
        initButtons();
    }

    private void handleIntent() {
        Intent intent = getIntent();

        mConversation = (ChatConversationItem) intent.getSerializableExtra("GroupConversation");

        if (mConversation == null) {
            // Execution continues after finishing, so the empty message holder below is still
            // created.
            finishWithResult(false);
        } else {
            if(mConversation.getGroupItem()!=null && !TextUtils.isEmpty(mConversation.getGroupItem().getGroupId())) {
                // delete notifications

                final NotificationManager mNotificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the hash of the group id parsed as a UUID. A group id
                // that is not in UUID form makes fromString throw.
                mNotificationManager.cancel(ParcelUuid.fromString(mConversation.getGroupItem().getGroupId()).hashCode());

                if(intent.getBooleanExtra("LoadGroup", false)) {
                    mDataManager.requestGroupInfo(mConversation.getGroupItem().getGroupId());
                }

                // A missing stored uid defaults to an empty string, so the user counts as admin
                // only on an exact match with the admin id.
                mIsAdmin = (mConversation.getGroupItem().getGroupAdminId() != null && mConversation.getGroupItem().getGroupAdminId().equals(mPreferenceManager.getString("uid", "")));
            }
        }

        if (intent.hasExtra("GroupImageUrl")) {
            mGroupImageUrl = intent.getStringExtra("GroupImageUrl");
        }

        // The holder is created only on the first call, so messages loaded earlier survive a new
        // intent.
        if (mConversationMessages == null) {
            mConversationMessages = new ConversationMessages(null, new ArrayList<>(), false, 0, null, null);
        }
    }
}
