package com.fentenex.csa.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.xmpp.ChatAttachmentExtension;
import com.fentenex.core.utility.xmpp.ChatDataExtension;
import com.fentenex.core.utility.xmpp.ChatEmojiExtension;
import com.fentenex.core.utility.xmpp.ChatFastVideoExtension;
import com.fentenex.core.utility.xmpp.ChatFastVoiceExtension;
import com.fentenex.core.utility.xmpp.ChatImageExtension;
import com.fentenex.core.utility.xmpp.ChatLocationExtension;
import com.fentenex.core.utility.xmpp.ChatOneTimeImageExtension;
import com.fentenex.core.utility.xmpp.ChatOneTimeVideoExtension;
import com.fentenex.core.utility.xmpp.ChatVideoExtension;
import com.fentenex.core.utility.xmpp.UserInfoExtension;
import com.fentenex.csa.R;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.EntityBareJid;

/**
 * This is the group chat screen. It renders stanzas for one group conversation and notifies about
 * others, and it implements the spyglass token and suggestion interfaces for the input field.
 */
public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG;
    private GroupChatAdapter mChatAdapter;
    private MessageListener mMessageListener;
    private IncomingChatMessageListener mSingleChatListener;
    private ChatConversationItem mConversation;
    private ConversationMessages mConversationMessages;
    private SimpleDateFormat mFormatMinSec;
    private SimpleDateFormat mFormatShort;
    private AudioManager audio;
    private int CANCEL_THRASHOLD;
    /**
     * This is the text history given to smart reply. It is appended to for every group text
     * message that has a sender and a creation time.
     */
    private List<TextMessage> messageList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent();
        setContentView(R.layout.activity_chat);
        // mm:ss gives minutes and seconds, for example 95 seconds becomes "01:35". HH:mm below
        // gives a 24-hour clock time.
        mFormatMinSec = new SimpleDateFormat("mm:ss");
        mFormatShort = new SimpleDateFormat("HH:mm");
        // The dimension resource is converted to whole pixels for the current screen density.
        CANCEL_THRASHOLD = getResources().getDimensionPixelSize(R.dimen.chat_cancel_threshold);

        audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        // handleIntent has already run, so on recreation the saved conversation and messages
        // replace whatever it set.
        if (savedInstanceState != null) {
            mConversation = (ChatConversationItem) savedInstanceState.getSerializable("conversation");
            mConversationMessages = (ConversationMessages) savedInstanceState.getSerializable("conversation_messages");
        }

        final String myUid = mPreferenceManager.getString("uid","");

        mMessageListener = new MessageListener() {
            @Override
            public void processMessage(final Message message) {
                Log.e(TAG, "Xmpp message received: '" + message);
                // The listener may be called off the main thread. Adapter and view updates have to
                // run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only groupchat and error stanzas are processed. Every other message type
                        // is ignored silently.
                        switch (message.getType()) {
                            case groupchat:
                                // Only stanzas whose sender local part (the text before '@')
                                // equals this conversation's group id are rendered here. Stanzas
                                // from any other group fall to the else branch, which only raises
                                // a notification.
                                if ((message.getFrom().asUnescapedString().split("@")[0]).equals(mConversation.getGroupItem().getGroupId())) {
                                    boolean handled = false;

                                    // A group stanza without user info is dropped whole, so its
                                    // chat states, read receipts and content are all ignored, and
                                    // it is never shown as an unknown message.
                                    UserInfoExtension userInfoExtension = (UserInfoExtension) message.getExtension("http://jabber.org/protocol/userinfo");
                                    if (userInfoExtension == null){
                                        Log.e(TAG, "got a message without userInfoExtension , not showing it");
                                        return;
                                    }
                                    // The sender's uid is taken from the resource after '/', for
                                    // example "room@host/abc" gives "abc". A sender without a
                                    // resource is dropped, because isSentByMe and every sender
                                    // field depend on it.
                                    String[] fromParts = message.getFrom().asUnescapedString().split("/");
                                    if (fromParts.length < 2) {
                                        Log.e(TAG, "got a message without sender resource , not showing it");
                                        return;
                                    }
                                    String messageSenderId = fromParts[1];
                                    // Messages this user sent arrive through the room as well.
                                    // This flag separates them by comparing the resource with the
                                    // stored uid.
                                    boolean isSentByMe = false;
                                    if(messageSenderId.equals(myUid)){//compare the sender's resource with my uid
                                        isSentByMe = true;
                                    }
                                    // Chat states only drive the typing indicator. "active" leaves
                                    // the indicator unchanged. Marking the stanza handled keeps it
                                    // from being shown as unknown.
                                    if (message.hasExtension("http://jabber.org/protocol/chatstates")) {
                                        ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");
                                        switch (chatStateExtension.getChatState()) {
                                            case active:
                                                Log.w(TAG, ": is active..");
                                                break;
                                            case composing:
                                                Log.w(TAG, " is typing..");
                                                setTyping(true);
                                                break;
                                            case paused:
                                                Log.w(TAG, ": is paused..");
                                                setTyping(false);
                                                break;
                                            case inactive:
                                                Log.w(TAG, ": is inactive..");
                                                setTyping(false);
                                                break;
                                            case gone:
                                                Log.w(TAG, ": is gone..");
                                                setTyping(false);
                                                break;
                                        }
                                        handled = true;
                                    }
                                    // The read time is set to the local clock at receipt, not to a
                                    // time carried in the stanza.
                                    if (message.hasExtension("http://jabber.org/protocol/chatread")) {
                                        Log.w(TAG, ": read..");
                                        setLastReadTime(System.currentTimeMillis(), true);
                                        mChatAdapter.notifyDataSetChanged();

                                        handled = true;
                                    }
                                    // "Consumed" is marked handled only so that it is not shown as
                                    // an unknown message.
                                    if (message.hasExtension("http://jabber.org/protocol/chatconsumed")) {
                                        Log.w(TAG, ": consumed.. irrelevant for group chat");

                                        handled = true;
                                    }

                                    // Only attachment and image are exclusive (else-if). Every
                                    // other extension below is a separate check, so one stanza
                                    // carrying several of them adds one message per extension. A
                                    // body adds a further message on top of those.
                                    if (message.hasExtension("http://jabber.org/protocol/chatattachment")) {
                                        setTyping(false);
                                        ChatAttachmentExtension chatAttachmentExtension = (ChatAttachmentExtension) message.getExtension("http://jabber.org/protocol/chatattachment");
                                        Log.w(TAG, ": Attachment.. extension = " + chatAttachmentExtension.getType() + " , " + chatAttachmentExtension.getSource());
                                        // The stanza id, lowercased, becomes the message id. The
                                        // timestamp is the local receipt time in UTC format, not
                                        // the sender's time. Only the one-time image and video
                                        // branches below take a sender-supplied time.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatAttachmentExtension.getSource(), chatAttachmentExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }else if (message.hasExtension("http://jabber.org/protocol/chatimage")) {
                                        setTyping(false);
                                        ChatImageExtension chatImageExtension = (ChatImageExtension) message.getExtension("http://jabber.org/protocol/chatimage");
                                        Log.w(TAG, ": Attachment.. extension = " + chatImageExtension.getType() + " , " + chatImageExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatImageExtension.getSource(), chatImageExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatvideo")) {
                                        setTyping(false);
                                        ChatVideoExtension chatVideoExtension = (ChatVideoExtension) message.getExtension("http://jabber.org/protocol/chatvideo");
                                        Log.w(TAG, ": Attachment.. extension = " + chatVideoExtension.getType() + " , " + chatVideoExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatVideoExtension.getSource(), chatVideoExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatfastvoice")) {
                                        setTyping(false);
                                        ChatFastVoiceExtension chatFastExtension = (ChatFastVoiceExtension) message.getExtension("http://jabber.org/protocol/chatfastvoice");
                                        Log.w(TAG, ": Attachment.. extension = " + chatFastExtension.getType() + " , " + chatFastExtension.getSource());
                                        // Fast voice uses a different constructor that takes null
                                        // and the clip length. The sender's name, id and picture
                                        // are filled in afterwards with setters instead of
                                        // constructor arguments.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatFastExtension.getSource(), chatFastExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), null, chatFastExtension.getLength(), isSentByMe, false);
                                        conversationMessage.setUsername(userInfoExtension.getNickname());
                                        conversationMessage.setUserId(messageSenderId);
                                        conversationMessage.setUserImageId(userInfoExtension.getPictureId());
                                        mConversationMessages.addGroupMessage(conversationMessage, true, true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatfastvideo")) {
                                        setTyping(false);
                                        ChatFastVideoExtension chatFastExtension = (ChatFastVideoExtension) message.getExtension("http://jabber.org/protocol/chatfastvideo");
                                        Log.w(TAG, ": Attachment.. extension = " + chatFastExtension.getType() + " , " + chatFastExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatFastExtension.getSource(), chatFastExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatonetimeimage")) {
                                        setTyping(false);
                                        ChatOneTimeImageExtension chatOneTimeImageExtension = (ChatOneTimeImageExtension) message.getExtension("http://jabber.org/protocol/chatonetimeimage");
                                        // The creation time comes from a "data" element in the
                                        // "jabber:client" namespace. When that element is absent,
                                        // the receipt time is used, the same as for the other
                                        // message kinds.
                                        ChatDataExtension dataExtension = (ChatDataExtension)message.getExtension("data", "jabber:client");
                                        Log.w(TAG, ": Attachment.. extension = " + chatOneTimeImageExtension.getType() + " , " + chatOneTimeImageExtension.getSource());
                                        String dateCreated;
                                        if (dataExtension != null) {
                                            dateCreated = dataExtension.getCreated();
                                        }
                                        else dateCreated = TimeFormats.FORMATTERUTC.format(new Date());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatOneTimeImageExtension.getSource(), chatOneTimeImageExtension.getType(), dateCreated, userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatonetimevideo")) {
                                        setTyping(false);
                                        ChatOneTimeVideoExtension chatOneTimeVideoExtension = (ChatOneTimeVideoExtension) message.getExtension("http://jabber.org/protocol/chatonetimevideo");
                                        ChatDataExtension dataExtension = (ChatDataExtension)message.getExtension("data", "jabber:client");
                                        Log.w(TAG, ": Attachment.. extension = " + chatOneTimeVideoExtension.getType() + " , " + chatOneTimeVideoExtension.getSource());
                                        String dateCreated;
                                        if (dataExtension != null) {
                                            dateCreated = dataExtension.getCreated();
                                        }
                                        else dateCreated = TimeFormats.FORMATTERUTC.format(new Date());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatOneTimeVideoExtension.getSource(), chatOneTimeVideoExtension.getType(), dateCreated, userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatemoji")) {
                                        setTyping(false);
                                        ChatEmojiExtension chatEmojiExtension = (ChatEmojiExtension) message.getExtension("http://jabber.org/protocol/chatemoji");
                                        Log.w(TAG, ": Emoji.. extension code = " + chatEmojiExtension.getCode());
                                        // Get array from xml
                                        String[] emoji_array = getResources().getStringArray(R.array.emoji_array);
                                        Set<String> emoji_set = new HashSet<>(Arrays.asList(emoji_array));
                                        Set<String> code_set = new HashSet<>(Arrays.asList(chatEmojiExtension.getCode()));
                                        // code_set holds just the received code. After retainAll
                                        // it is empty unless that code is in the resource array.
                                        code_set.retainAll(emoji_set);
                                        if (code_set.size() > 0) {
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatEmojiExtension.getCode(), "emoji", TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                            mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                            mChatAdapter.notifyDataSetChanged();
                                            FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                            handled = true;
                                        }
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatlocation")) {
                                        setTyping(false);
                                        ChatLocationExtension chatLocationExtension = (ChatLocationExtension) message.getExtension("http://jabber.org/protocol/chatlocation");
                                        Log.w(TAG, ": Location.. extension = " + chatLocationExtension.getAddress());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatLocationExtension.getAddress(), "location", TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        conversationMessage.setLatitude(chatLocationExtension.getLatitude());
                                        conversationMessage.setLongitude(chatLocationExtension.getLongitude());
                                        conversationMessage.setAddress(chatLocationExtension.getAddress());
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }
                                    // A "left" notice is always added to the history. If the
                                    // leaving uid is this user's, the screen tells them they were
                                    // removed and finishes immediately.
                                    if (message.hasExtension("http://jabber.org/protocol/groupchatleft")) {
                                        setTyping(false);
                                        Log.w(TAG, ": Left.. extension = ");
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), null , "left", TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        if(isSentByMe){
                                            showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_removed_you), 0, 0, null, null, null);
                                            finishWithResult(true);
                                        }
                                        handled = true;
                                    }
                                    // Closing adds nothing to the history. Both a dialog and a
                                    // shutter message are shown, and the activity finishes only
                                    // when the dialog's OK runs.
                                    if (message.hasExtension("http://jabber.org/protocol/groupchatclosed")) {
                                        setTyping(false);
                                        Log.w(TAG, ": Closed.. extension = ");
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);

                                        showGeneralDialog(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), getString(R.string.ok), null, new Runnable() {
                                            @Override
                                            public void run() {
                                                finishWithResult(true);
                                            }
                                        }, null, false);
                                        showShutterMessage(getString(R.string.close_group) , getString(R.string.the_admin_closed_the_group), 0 , 0 ,null , null , null);
                                        handled = true;

                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/groupchatjoin")) {
                                        setTyping(false);
                                        Log.w(TAG, ": Joined.. extension = ");
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), null , "join", TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        handled = true;
                                    }
                                    // A body is handled independently of the extensions. The text
                                    // goes through convertToReadable before it is stored and fed
                                    // to smart reply.
                                    if (message.getBody() != null) {
                                        setTyping(false);
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), message.getBody(), message.getType().name(), TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        mDataManager.convertToReadable(conversationMessage);
                                        Log.w(TAG, ": new chat message " + conversationMessage.toString());
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();
                                        FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                                        // The text, sender and creation time must all be non-null
                                        // before the message is parsed into a smart-reply entry.
                                        // Otherwise the entry is skipped, but the message is still
                                        // displayed.
                                        if (conversationMessage.getText() != null && messageSenderId != null && conversationMessage.getCreated() != null) {
                                            // The creation string is parsed back into epoch
                                            // milliseconds, because the smart-reply TextMessage
                                            // needs a numeric timestamp.
                                            messageList.add(TextMessage.createForRemoteUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime(), messageSenderId));
                                        }
                                        // Smart replies are requested only when there is at least
                                        // one entry in the history.
                                        if(messageList.size() > 0){
                                            generateSmartReply();
                                        }
                                        handled = true;
                                    }
                                    // Anything no branch claimed, including a rejected emoji, is
                                    // shown with a placeholder title and type "unknown". Unlike
                                    // the other kinds, it plays no sound.
                                    if (!handled) {
                                        setTyping(false);
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), getString(R.string.chat_unknown_title), "unknown", TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), messageSenderId, userInfoExtension.getPictureId(), isSentByMe, false);
                                        Log.w(TAG, ": new UNKNOWN chat message " + conversationMessage.toString());
                                        mConversationMessages.addGroupMessage(conversationMessage, true , true);
                                        mChatAdapter.notifyDataSetChanged();

                                    }
                                }else {
                                    // group chat from a different group
                                    if (message.getBody() != null) {
                                        Log.w(TAG, ": different chat..");
                                        showShutterMessage(getString(R.string.youve_got_new_message), null, 0, 3, "groupchat", "noshow", null);
                                    }
                                }
                                break;
                            case error:
                                Log.e(TAG, "error in message : " + message);
                                break;
                        }

                    }
                });

            }
        };




        // One-to-one messages are never added to this conversation. They only raise a notification
        // so the user knows a private chat is waiting.
        mSingleChatListener = new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid from, final Message message, Chat chat) {
                Log.e(TAG, "Xmpp Single message received: '" + message);
                // This callback can also arrive off the main thread, and the notification is a UI
                // operation.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message.getType()) {
                            case chat:
                                // Control stanzas (chat states, read, consumed, join and left
                                // notices) trigger no notification. Only content-bearing chat
                                // messages do.
                                if(!message.hasExtension("http://jabber.org/protocol/chatstates") && !message.hasExtension("http://jabber.org/protocol/chatread") && !message.hasExtension("http://jabber.org/protocol/chatconsumed") && !message.hasExtension("http://jabber.org/protocol/groupchatjoin") && !message.hasExtension("http://jabber.org/protocol/groupchatleft")) {
                                    showShutterMessage(getString(R.string.youve_got_new_message), message.getBody(), 0, 3, "chat", "noshow", null);
                                }
                                break;
                        }
                    }
                });
            }
        };

        // The UI and buttons are set up last, after both listeners exist.
        initUI();
        initButtons();

    }
}
