package com.fentenex.csa.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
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
import com.fentenex.csa.R;
import com.fentenex.csa.managers.ChatConnectionManager;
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
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.EntityBareJid;

/**
 * Chat screen for one conversation. Incoming XMPP messages from the open conversation's peer are
 * added to the list; messages from anyone else only raise an in-app banner that can open their
 * conversation.
 */
public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener,
        SuggestionsVisibilityManager
{

    private static final String TAG;

    private ConversationItem mConversation;
    private ConversationMessages mConversationMessages;
    private ChatAdapter mChatAdapter;
    private SimpleDateFormat mFormatMinSec;
    private SimpleDateFormat mFormatShort;
    private int CANCEL_THRASHOLD;
    private AudioManager audio;
    private ChatConnectionManager mChatConnectionManager;
    private IncomingChatMessageListener mMessageListener;
    private List<TextMessage> messageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handleIntent();

        setContentView(R.layout.activity_chat);

        // Minutes and seconds of a duration, e.g. 75 seconds becomes "01:15".
        mFormatMinSec = new SimpleDateFormat("mm:ss");
        // 24-hour clock time, e.g. a quarter past two in the afternoon becomes "14:15".
        mFormatShort = new SimpleDateFormat("HH:mm");
        // The dimension resource is converted to whole pixels for the current screen density.
        CANCEL_THRASHOLD = getResources().getDimensionPixelSize(R.dimen.chat_cancel_threshold);
        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // On recreation, the saved conversation and messages replace whatever the fields held
        // before this point. On a first launch they are left untouched.
        if (savedInstanceState != null)
        {
            mConversation = (ConversationItem) savedInstanceState.getSerializable("conversation");
            mConversationMessages = (ConversationMessages) savedInstanceState.getSerializable("conversation_messages");
        }

        // Smack calls this listener off the UI thread, so all list, adapter and view work is
        // posted to the UI thread.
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
                        // The user id is the sender JID up to the first '@', e.g.
                        // "user42@host/phone" gives "user42". A JID without '@' is used whole.
                        String fromUser = message.getFrom().asUnescapedString().split("@")[0];
                        // With no open conversation, every message takes the other-conversation
                        // branch below.
                        if ((mConversation != null) && (fromUser.equals(mConversation.getFromUserId())))
                        {
                            // Only chat and normal messages change the screen. Group chat and
                            // headline messages are dropped, and errors are only logged.
                            switch (message.getType())
                            {
                                case chat:
                                    // Stays false only when no branch below handles the message.
                                    // An emoji with an unrecognised code is one such case, and it
                                    // falls through to the "unknown" entry.
                                    boolean success = false;
                                    // The checks run in this order, and the first matching
                                    // extension wins. A message that carries a chat state is
                                    // treated as a state change only, so any body or attachment it
                                    // also carries is not added.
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
                                        // A read marker stamps the current local time as the last
                                        // read time.
                                        setLastReadTime(System.currentTimeMillis(), true);
                                        mChatAdapter.notifyDataSetChanged();
                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatconsumed"))
                                    {
                                        Log.w(TAG, from + ": consumed..");
                                        ChatConsumeExtension extension = (ChatConsumeExtension) message.getExtension("http://jabber.org/protocol/chatconsumed");
                                        // A consumed marker removes the message whose id the
                                        // extension names.
                                        mConversationMessages.removeMessage(extension.getMessageId());
                                        mChatAdapter.notifyDataSetChanged();
                                        success = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatattachment"))
                                    {
                                        setTyping(false);

                                        ChatAttachmentExtension extension = (ChatAttachmentExtension) message.getExtension("http://jabber.org/protocol/chatattachment");
                                        Log.w(TAG, from + ": Attachment.. extension = " + extension.getType() + " , " + extension.getSource());
                                        // Incoming items use the lower-cased stanza id as their
                                        // message id and the local receive time in UTC as their
                                        // timestamp, not a time sent by the peer.
                                        mConversationMessages.addMessage(new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                extension.getSource(), extension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), false, false), true, true);
                                        // Every added incoming item is acknowledged with a read
                                        // marker right away, while this screen shows the
                                        // conversation.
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
                                        // A one-time image takes its creation time from the "data"
                                        // extension when the message has one. Otherwise the
                                        // fallback uses FORMATTER, not the FORMATTERUTC used by
                                        // the other branches.
                                        String timestamp = (message.hasExtension("data")) ?  ((ChatDataExtension) message.getExtension("data", "jabber:client")).getCreated() : TimeFormats.FORMATTER.format(new Date());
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
                                        // Same timestamp rule as the one-time image branch: the
                                        // "data" extension's creation time, or else FORMATTER with
                                        // the current time.
                                        String timestamp = (message.hasExtension("data")) ?  ((ChatDataExtension) message.getExtension("data", "jabber:client")).getCreated() : TimeFormats.FORMATTER.format(new Date());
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
                                        // Intersecting a one-element set with the known codes
                                        // leaves it non-empty only when the received code is in
                                        // R.array.emoji_array.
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
                                        // The address becomes the item's text and is also stored
                                        // in its own field, next to the coordinates.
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

                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                message.getBody(), message.getType().name(), TimeFormats.FORMATTERUTC.format(new Date()), false, false);
                                        // Converted before logging and adding, so the list and the
                                        // smart reply history get the converted text.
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
                                            // The stored creation string is parsed back with
                                            // FORMATTERX and turned into epoch milliseconds, which
                                            // is the timestamp unit TextMessage expects.
                                            messageList.add(TextMessage.createForRemoteUser(conversationMessage.getText(), TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime(), fromUser));
                                        }
                                        // Suggestions are requested again after every received
                                        // text, using the whole history gathered so far.
                                        if (messageList.size() > 0) generateSmartReply();
                                    }

                                    // Nothing above handled the message: show it as unknown
                                    if (!success)
                                    {
                                        // The unknown entry is still acknowledged as read, but
                                        // unlike handled items it plays no sound.
                                        setTyping(false);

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
                                    // Only chat states are acted on for normal messages. Any other
                                    // normal message is dropped after logging.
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

                            // No banner is shown when the message has no body, even if a marker
                            // was chosen above.
                            if (message.getBody() != null)
                            {
                                Log.w(TAG, from + ": different chat..");
                                Intent intent = new Intent(ChatActivity.this, ChatActivity.class);
                                // With SINGLE_TOP, opening this intent while this activity is on
                                // top delivers it to the running instance instead of stacking a
                                // new one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The new item carries only the body and the sender's user id,
                                // taken the same way as fromUser above.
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

        initUI();
        initButtons();
    }
}
