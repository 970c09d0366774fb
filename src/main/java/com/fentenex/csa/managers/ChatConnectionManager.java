package com.fentenex.csa.managers;

import android.content.Context;
import android.util.Log;

import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.xmpp.ChatAgoraHostExtension;
import com.fentenex.core.utility.xmpp.ChatAttachmentExtension;
import com.fentenex.core.utility.xmpp.ChatConsumeExtension;
import com.fentenex.core.utility.xmpp.ChatDataExtension;
import com.fentenex.core.utility.xmpp.ChatEmojiExtension;
import com.fentenex.core.utility.xmpp.ChatFastVideoExtension;
import com.fentenex.core.utility.xmpp.ChatFastVoiceExtension;
import com.fentenex.core.utility.xmpp.ChatImageExtension;
import com.fentenex.core.utility.xmpp.ChatJoinedExtension;
import com.fentenex.core.utility.xmpp.ChatLeftExtension;
import com.fentenex.core.utility.xmpp.ChatLocationExtension;
import com.fentenex.core.utility.xmpp.ChatOneTimeImageExtension;
import com.fentenex.core.utility.xmpp.ChatOneTimeVideoExtension;
import com.fentenex.core.utility.xmpp.ChatReadExtension;
import com.fentenex.core.utility.xmpp.ChatVideoExtension;
import com.fentenex.core.utility.xmpp.PremiumExtension;
import com.fentenex.core.utility.xmpp.UserInfoExtension;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatConnectionManager {

    private static final String TAG = "ChatConnectionManager";

    private Context mContext;
    private XMPPTCPConnection mConnection;
    private Chat mChat;
    private MultiUserChat mGroupChat;
    private PreferenceManager mPreferenceManager;

    private String mResource;
    private String mUserName;
    private String mPictureId;
    private String mUserId;
    private String mUserToken;

    public static ChatConnectionManager instance;


    /**
     * Constructing the manager immediately starts a connection attempt on a background thread,
     * because init ends with connectXMPPConnection.
     */
    public ChatConnectionManager(Context context) {
        mContext = context;
        init();
    }

    /**
     * Returns the shared manager. It is created and connected on first use, and again after
     * disconnectXMPP has cleared instance. While an instance exists, the context passed on later
     * calls is ignored.
     */
    public static ChatConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatConnectionManager(context);
        }

        return instance;
    }

    public boolean isConnected() {
        return (mConnection != null && mConnection.isConnected());
    }

    /**
     * Both this and isConnected stay false until the background thread in connectXMPPConnection
     * has finished connect and login, so a caller checking right after construction sees false.
     */
    public boolean isAuthenticated() {
        return (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated());
    }

    /**
     * FIll with data (from preference manager) in order to log in to chat-server
     */
    public void init() {
        Log.w(TAG, "init");
        // The values are read once and cached in fields. A later preference change takes effect
        // only through a new instance or another init call. A missing key falls back to the
        // default shown, and the resource falls back to "csa".
        mPreferenceManager = PreferenceManager.getInstance(mContext);

        mUserName = mPreferenceManager.getString("user_nickname", "");
        mPictureId = mPreferenceManager.getString("picture_id", "");
        mUserId = mPreferenceManager.getString("uid", "");
        mUserToken = mPreferenceManager.getString("session_token", "");
        mResource = mPreferenceManager.getString("chat_resource", "csa");

        // Connecting must come after the reads above, since the login name, token and resource are
        // taken from the cached fields.
        connectXMPPConnection();
    }

    /**
     * Disconnect the xmpp connection to chat-server
     *
     * @param instant if true the connection is shut down instantly, otherwise it is disconnected
     */
    public void disconnectXMPP(boolean instant) {
        Log.w(TAG, "disconnectXMPP instant = " + instant);
        // With no connection nothing is left or closed, but instance is still cleared below.
        if (mConnection != null) {
            // The room is left before the connection goes down, because leaving sends presence
            // over it. A failure to leave is only printed, and the shutdown goes on.
            if (mGroupChat != null) {
                if (mGroupChat.isJoined()) {
                    try {
                        mGroupChat.leave();
                    } catch (SmackException.NotConnectedException | InterruptedException | MultiUserChatException.MucNotJoinedException | SmackException.NoResponseException | XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    }
                }
            }
            // instantShutdown drops the connection without the orderly stream close. disconnect is
            // only attempted while the connection is still up.
            if (instant) {
                mConnection.instantShutdown();
            } else if (mConnection.isConnected()) {
                mConnection.disconnect();
            }
            mConnection = null;
        }
        // With the singleton cleared, the next getInstance builds a new manager, which rereads the
        // preferences and connects again.
        instance = null;
    }

    /**
     * Connect to xmpp-server
     */
    public void connectXMPPConnection() {
        // connect and login block on the network, which Android does not allow on the main thread,
        // so they run on a new thread. Each call builds a fresh connection into mConnection.
        // Failures are only printed, and the outcome reaches the app through the listener events.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                XMPPTCPConnection connection = null;
                try {
                    setupXMPP();
                    connection = mConnection;
                    if (connection != null) {
                        // connect must come before login; login uses the name and token set in
                        // setupXMPP.
                        connection.connect();
                        connection.login();
                    }
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                    Log.e(TAG, "init XmppStringprepException: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A connection left up without login is closed, so the closed event reaches
                    // the subscribers.
                    if (connection != null && connection.isConnected() && !connection.isAuthenticated()) {
                        connection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Create the settings for connect to the chat-server, like service name, server name, resource, chat-user-id and chat-user-token... then it
     * declares all the custom extensions for use with the smack-library
     *
     * @throws XmppStringprepException
     * @throws UnknownHostException
     * @throws FileNotFoundException
     * @throws Exception
     */
    private void setupXMPP() throws XmppStringprepException, UnknownHostException, FileNotFoundException, Exception {
        String serverName = mPreferenceManager.getString("chat_server_servicename", "chatservice.example");
        DomainBareJid jabberId = JidCreate.domainBareFrom(serverName);
        // The blacklist is static in Smack and applies to every connection in the process. It is
        // set before login so the mechanism is left out of negotiation.
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        // With security required, the connection fails rather than continuing unencrypted when TLS
        // cannot be set up.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setResource(mResource);
        builder.setXmppDomain(jabberId);
        // getByName resolves the host here, on the connecting thread. An unknown host throws
        // UnknownHostException and ends this attempt.
        builder.setHostAddress(InetAddress.getByName(mPreferenceManager.getString("chat_server", "chatserver.example")));
        builder.setPort(mPreferenceManager.getInt("chat_server_port", 5222));
        builder.setUsernameAndPassword(mUserId + "@" + jabberId + "/" + mResource, mUserToken);

        mConnection = new XMPPTCPConnection(builder.build());
        // The listener is added before connect so that the connected event is not missed.
        mConnection.addConnectionListener(new XMPPConnectionListener());

        // The per-default flag is static and affects reconnection managers created afterwards.
        // Enabling it on this connection's manager as well covers this connection either way.
        ReconnectionManager.setEnabledPerDefault(true);
        ReconnectionManager reconnectManager = ReconnectionManager.getInstanceFor(mConnection);
        reconnectManager.enableAutomaticReconnection();

        // Extension Providers
        ProviderManager.addExtensionProvider("data", "jabber:client", new ChatDataExtension.Provider());
        // ProviderManager is process-wide, so registering the same element and namespace on every
        // setup replaces the earlier provider. Registration happens before connect so that
        // incoming stanzas are parsed into these extension classes.
        ProviderManager.addExtensionProvider("read", "http://jabber.org/protocol/chatread", new ChatReadExtension.Provider());
        ProviderManager.addExtensionProvider("attachment", "http://jabber.org/protocol/chatattachment", new ChatAttachmentExtension.Provider());
        ProviderManager.addExtensionProvider("image", "http://jabber.org/protocol/chatimage", new ChatImageExtension.Provider());
        ProviderManager.addExtensionProvider("video", "http://jabber.org/protocol/chatvideo", new ChatVideoExtension.Provider());
        ProviderManager.addExtensionProvider("fast_video", "http://jabber.org/protocol/chatfastvideo", new ChatFastVideoExtension.Provider());
        ProviderManager.addExtensionProvider("fast_voice", "http://jabber.org/protocol/chatfastvoice", new ChatFastVoiceExtension.Provider());
        ProviderManager.addExtensionProvider("one_time_video", "http://jabber.org/protocol/chatonetimevideo", new ChatOneTimeVideoExtension.Provider());
        ProviderManager.addExtensionProvider("one_time_image", "http://jabber.org/protocol/chatonetimeimage", new ChatOneTimeImageExtension.Provider());
        ProviderManager.addExtensionProvider("location", "http://jabber.org/protocol/chatlocation", new ChatLocationExtension.Provider());
        ProviderManager.addExtensionProvider("emoji", "http://jabber.org/protocol/chatemoji", new ChatEmojiExtension.Provider());
        ProviderManager.addExtensionProvider("consumed", "http://jabber.org/protocol/chatconsumed", new ChatConsumeExtension.Provider());
        ProviderManager.addExtensionProvider("sender_info", "http://jabber.org/protocol/userinfo", new UserInfoExtension.Provider());
        ProviderManager.addExtensionProvider("left", "http://jabber.org/protocol/groupchatleft", new ChatLeftExtension.Provider());
        ProviderManager.addExtensionProvider("join", "http://jabber.org/protocol/groupchatjoin", new ChatJoinedExtension.Provider());
        ProviderManager.addExtensionProvider("host", "http://jabber.org/protocol/chathost", new ChatAgoraHostExtension.Provider());

        // the roster is not loaded at login
        Roster roster = Roster.getInstanceFor(mConnection);
        // This must be set before login, which runs on the same thread right after setupXMPP
        // returns.
        roster.setRosterLoadedAtLogin(false);
    }

    /**
     * Create a chat (single)
     *
     * @param targetUserId        the user-id of the interlocutor
     * @param incomingChatMessage the incoming message listener
     *
     * @return true if the chat was created, false otherwise
     */
    public boolean createChat(String targetUserId, IncomingChatMessageListener incomingChatMessage) {
        // Returns false when called before setupXMPP has created a connection.
        if (targetUserId == null || incomingChatMessage == null || mConnection == null) {
            return false;
        }

        try {
            ChatManager chatManager = ChatManager.getInstanceFor(this.mConnection);
            // The listener goes on the connection-wide ChatManager, so it receives one-to-one
            // messages from any sender, not only targetUserId. It also stays registered across
            // later createChat calls.
            chatManager.addIncomingListener(incomingChatMessage);

            // mChat is replaced on each call, so every one-to-one send goes to the most recent
            // target.
            mChat = chatManager.chatWith(JidCreate.entityBareFrom(targetUserId + "@" + mConnection.getXMPPServiceDomain() + "/" + mResource));
            return true;
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            Log.e(TAG, "ChatDataManager XmppStringprepException: " + e.getMessage());
        }
        return false;
    }

    /**
     * Create a group chat
     *
     * @param chatroomId          the chatroom-id where the user will join
     * @param incomingMessage     the incoming message listener
     * @param incomingChatMessage the incoming chatmessage listener
     * @param chatParticpantStatusListener the participant status listener, may be null
     *
     * @return true if the group chat was created, false otherwise
     */
    public boolean createGroupChat(String chatroomId, MessageListener incomingMessage, IncomingChatMessageListener incomingChatMessage, ParticipantStatusListener chatParticpantStatusListener) {
        if (chatroomId == null || incomingMessage == null || mConnection == null) {
            return false;
        }

        try {
            // The room nickname is the uid read from preferences at call time, not the cached
            // mUserId.
            Resourcepart nickname = Resourcepart.from(mPreferenceManager.getString("uid", ""));
            MultiUserChatManager chatMultiManager = MultiUserChatManager.getInstanceFor(mConnection);
            // With this set, Smack rejoins the room after an automatic reconnection.
            chatMultiManager.setAutoJoinOnReconnect(true);

            mGroupChat = chatMultiManager.getMultiUserChat(JidCreate.entityBareFrom(chatroomId + "@conference." + mConnection.getXMPPServiceDomain()));

            MucEnterConfiguration.Builder builder = mGroupChat.getEnterConfigurationBuilder(nickname);
            // Without history, only messages sent after the join arrive.
            builder.requestNoHistory();

            // join blocks until the server answers or the request times out, so it belongs off the
            // main thread. mGroupChat is already assigned here, so it stays set even if join
            // throws. The group send methods check only that it is non-null.
            // A room this connection is in already is not entered again: StreamActivity and
            // LiveGameChatActivity ask once on sign-in and once on the channel id, and a second
            // join in Smack 4.4.8 can wait out its reply timeout and leave the room unjoined.
            if (!mGroupChat.isJoined()) {
                mGroupChat.join(builder.build());
            }
            // The message listener is attached after the join, so room messages delivered in
            // between do not reach it.
            mGroupChat.addMessageListener(incomingMessage);

            if (chatParticpantStatusListener != null) {
                mGroupChat.addParticipantStatusListener(chatParticpantStatusListener);
            }

            ChatManager chatManager = ChatManager.getInstanceFor(this.mConnection);
            chatManager.addIncomingListener(incomingChatMessage);

            // Returns true only when the join and every listener registration completed; any
            // exception gives false.
            return true;

        } catch (XmppStringprepException e) {
            e.printStackTrace();
            Log.e(TAG, "ChatDataManager XmppStringprepException: " + e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (MultiUserChatException.NotAMucServiceException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Get chatroom participan number
     *
     * @return the number of occupants for a specific chatroom
     */
    public int getGroupChatParticipantNum() {
        // The count comes from the presences seen since joining. It returns 0 when there is no
        // room or no connection.
        if (mGroupChat != null && mConnection != null && mGroupChat.getOccupantsCount() > 0) {
            return mGroupChat.getOccupantsCount();
        }
        return 0;
    }

    public XMPPTCPConnection getConnection() {
        return mConnection;
    }

    /**
     * Send to the chatroom (or user) a message that notice the type-state: So either the interlocutors will knows when each is typing (composing)
     * or if he is typing something or not (paused)
     *
     * @param state the state of interlocutors (composing status || typing status)
     */
    public void sendState(ChatState state) {
        // The chat state travels as an extension on a normal-type message with an empty body.
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated()) {
            try {
                Message message = StanzaBuilder
                        .buildMessage()
                        .ofType(Message.Type.normal)
                        .setBody("")
                        .addExtension(new ChatStateExtension(state))
                        .build();

                mChat.send(message);
                Log.w(TAG, "sending state " + state.name());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "sending state ERROR" + e);
            }

        } else {
            Log.e(TAG, "sendState Not sent connection not authenticated " + state.name());
        }
    }

    /**
     * send a read message: so any interlocutor will know if the messages was read or not
     */
    public void sendRead() {
        // The read marker carries no message id, so it covers the conversation as a whole.
        // buildMessage() without an argument generates the stanza id.
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {
            try {
                Message message = StanzaBuilder
                        .buildMessage()
                        .ofType(Message.Type.chat)
                        .setBody("")
                        .addExtension(new ChatReadExtension())
                        .build();

                mChat.send(message);
                Log.w(TAG, "sendRead SEND " + message);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "read msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "read msg Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendRead Not sent connection not authenticated ");
        }
    }

    /**
     * send group read a message: so any interlocutor of the chatroom will know if the messages was read or not
     */
    public void sendGroupRead() {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            // No body is set. The builder is handed to the room's sendMessage, which addresses it
            // to the room.
            MessageBuilder builder = StanzaBuilder.buildMessage().ofType(Message.Type.groupchat).addExtension(new ChatReadExtension());

            try {
                mGroupChat.sendMessage(builder);
                Log.w(TAG, "sendRead SEND " + builder);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "read msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "read msg Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendRead Not sent connection not authenticated ");
        }
    }

    /**
     * Send location message: the stanza id of the message, the name of the location, the latitude position and the longitude position.
     *
     * @param senderId     the user-id of the sender
     * @param messageId    the stanza id of the message
     * @param locationName the name of the location
     * @param lat          the latitude position
     * @param lon          the longitude position
     */
    public void sendLocationMessage(String senderId, String messageId, String locationName, double lat, double lon) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {
            // messageId becomes the stanza id, so the caller can match this message later.
            Message message = StanzaBuilder
                    .buildMessage(messageId)
                    .ofType(Message.Type.chat)
                    .setBody("")
                    .addExtension(new ChatLocationExtension(locationName, lat, lon))
                    .build();

            try {
                mChat.send(message);
                Log.w(TAG, "sendAttachmentMessage SEND" + message);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendLocationMessage Not sent connection not authenticated ");
        }
    }

    /**
     * Send group location message: the stanza id of the message, the name of the location, the latitude position and the longitude position.
     *
     * @param senderId     the user-id of the sender
     * @param messageId    the stanza id of the message
     * @param locationName the name of the location
     * @param lat          the latitude position
     * @param lon          the longitude position
     */
    public void sendGroupLocationMessage(String senderId, String messageId, String locationName, double lat, double lon) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            // The group variant also attaches the sender's cached name, picture id and user id, so
            // room members can show who sent it.
            MessageBuilder builder = StanzaBuilder.buildMessage(messageId).ofType(Message.Type.groupchat);

            // location
            builder.addExtension(new ChatLocationExtension(locationName, lat, lon));
            // sender info
            builder.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            // send it
            try {
                mGroupChat.sendMessage(builder);
                Log.w(TAG, "sendAttachmentMessage SEND" + builder);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendLocationMessage Not sent connection not authenticated ");
        }
    }

    /**
     * Send a message that has as attachment a video, a voice or an image: the type of the message, the id of the attachment, the stanza id of
     * the message and the duration in milliseconds if it's an audio
     *
     * @param type         the type of message
     * @param attachmentId the id of the attachment
     * @param messageId    the stanza id of the message
     * @param timeONVoice  the duration in milliseconds of an audio
     */
    public void sendAttachmentMessage(String type, String attachmentId, String messageId, long timeONVoice) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {
            // "video" and "image" carry both a generic attachment extension and a specific one;
            // the other types carry only the specific one. timeONVoice is used only for
            // "fast_voice". Any other type sends just the empty body, and a null type throws
            // NullPointerException from the switch, outside the try.
            MessageBuilder builder = StanzaBuilder.buildMessage(messageId).ofType(Message.Type.chat).setBody("");

            // add media extension
            switch (type) {
                case "video":
                    builder.addExtension(new ChatAttachmentExtension(type, attachmentId));
                    builder.addExtension(new ChatVideoExtension(attachmentId));
                    break;

                case "image":
                    builder.addExtension(new ChatAttachmentExtension(type, attachmentId));
                    builder.addExtension(new ChatImageExtension(attachmentId));
                    break;

                case "fast_video":
                    builder.addExtension(new ChatFastVideoExtension(attachmentId));
                    break;

                case "fast_voice":
                    builder.addExtension(new ChatFastVoiceExtension(attachmentId, timeONVoice));
                    break;

                case "one_time_video":
                    builder.addExtension(new ChatOneTimeVideoExtension(attachmentId));
                    break;

                case "one_time_image":
                    builder.addExtension(new ChatOneTimeImageExtension(attachmentId));
                    break;
            }
            try {
                // send it
                mChat.send(builder.build());

                Log.w(TAG, "sendAttachmentMessage SEND " + builder);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendAttachmentMessage Not sent connection not authenticated ");
        }
    }

    /**
     * Send a group message that has as attachment a video, a voice or an image: the type of the message, the id of the attachment, the stanza
     * id of the message and the duration in milliseconds if it's an audio
     *
     * @param type         the type of message
     * @param attachmentId the id of the attachment
     * @param messageId    the stanza id of the message
     * @param timeONVoice  the duration in milliseconds of an audio
     */
    public void sendGroupAttachmentMessage(String type, String attachmentId, String messageId, long timeONVoice) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            // The media cases match the one-to-one variant. The sender info is added after the
            // switch, so it goes out for every type, including types that match no case.
            MessageBuilder builder = StanzaBuilder.buildMessage(messageId).ofType(Message.Type.groupchat);

            // add media extension
            switch (type) {
                case "video":
                    builder.addExtension(new ChatAttachmentExtension(type, attachmentId));
                    builder.addExtension(new ChatVideoExtension(attachmentId));
                    break;

                case "image":
                    builder.addExtension(new ChatAttachmentExtension(type, attachmentId));
                    builder.addExtension(new ChatImageExtension(attachmentId));
                    break;

                case "fast_video":
                    builder.addExtension(new ChatFastVideoExtension(attachmentId));
                    break;

                case "fast_voice":
                    builder.addExtension(new ChatFastVoiceExtension(attachmentId, timeONVoice));
                    break;

                case "one_time_video":
                    builder.addExtension(new ChatOneTimeVideoExtension(attachmentId));
                    break;

                case "one_time_image":
                    builder.addExtension(new ChatOneTimeImageExtension(attachmentId));
                    break;
            }
            // sender info
            builder.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            try {
                // send it
                mGroupChat.sendMessage(builder);

                Log.w(TAG, "sendAttachmentMessage SEND " + builder);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendAttachmentMessage Not sent connection not authenticated ");
        }
    }

    /**
     * Send a message that has as content an emoji
     *
     * @param emojiId   the emoji content
     * @param messageId the stanza id of the message
     */
    public void sendEmojiMessage(String emojiId, String messageId) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {
            // The emoji id travels in its extension, and the body stays empty.
            MessageBuilder builder = StanzaBuilder.buildMessage(messageId).ofType(Message.Type.chat).setBody("").addExtension(new ChatEmojiExtension(emojiId));
            // send it
            try {
                mChat.send(builder.build());

                Log.w(TAG, "sendEmojiMessage SEND " + builder);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendEmojiMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendEmojiMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendEmojiMessage Not sent connection not authenticated ");
        }
    }

    /**
     * Send a group message that has as content an emoji, together with the sender info
     *
     * @param emojiId   the emoji content
     * @param messageId the stanza id of the message
     */
    public void sendGroupEmojiMessage(String emojiId, String messageId) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            MessageBuilder builder = StanzaBuilder.buildMessage(messageId).ofType(Message.Type.groupchat);

            // emoji
            builder.addExtension(new ChatEmojiExtension(emojiId));
            // sender info
            builder.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            // send it
            try {
                mGroupChat.sendMessage(builder);

                Log.w(TAG, "sendEmojiMessage SEND " + builder);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendEmojiMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendEmojiMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendEmojiMessage Not sent connection not authenticated ");
        }
    }

    /***
     * Send specific message that make know to receiver that the specific situation has been consumed by the receiver himself
     *
     * @param messageId the stanza id of the message, also passed to the consume extension
     * @param chatId    the id of consumable content (video or image that can be consumed once)
     *
     * @return true if the message was sent
     */
    public boolean sendConsumeMessage(String messageId, String chatId) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {
            // messageId is used both as the stanza id and inside the consume extension. Returns
            // true only when the send did not throw.
            MessageBuilder builder = StanzaBuilder.buildMessage(messageId).ofType(Message.Type.chat).setBody("").addExtension(new ChatConsumeExtension(messageId, chatId));
            // send it
            try {
                mChat.send(builder.build());

                Log.w(TAG, "sendConsumeMessage SEND " + builder);
                return true;
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendEmosendConsumeMessageiMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendConsumeMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;
    }

    /***
     * Send specific message that make know to receiver that the specific situation has been consumed by the receiver himself
     *
     * @param messageId the stanza id of the message, also passed to the consume extension
     * @param chatId    the id of consumable content (video or image that can be consumed once)
     *
     * @return true if the message was sent
     */
    public boolean sendGroupConsumeMessage(String messageId, String chatId) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            // This matches the one-to-one consume message, addressed to the room and with the
            // sender info added.
            MessageBuilder builder = StanzaBuilder.buildMessage(messageId).ofType(Message.Type.groupchat);

            // consume
            builder.addExtension(new ChatConsumeExtension(messageId, chatId));
            // sender info
            builder.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            // send it
            try {
                mGroupChat.sendMessage(builder);

                Log.w(TAG, "sendConsumeMessage SEND " + builder);
                return true;
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendEmosendConsumeMessageiMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendConsumeMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;
    }

    /**
     * Send a message with custom content
     *
     * @param chatMessage the object that represent a chat-message, so id and content
     *
     * @return true if was sent, false otherwise
     */
    public boolean sendChatMessage(ConversationMessage chatMessage) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {
            // chatMessage must not be null. Its id becomes the stanza id and its text the body.
            MessageBuilder messageBuilder = StanzaBuilder.buildMessage(chatMessage.getId()).ofType(Message.Type.chat).setBody(chatMessage.getText());
            try {
                mChat.send(messageBuilder.build());
                Log.w(TAG, "sendChatMessage SEND " + messageBuilder);
                return true;
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "msg Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;

    }

    /**
     * Send a message with custom content
     *
     * @param chatMessage the object that represent a chat-message, so id and content
     *
     * @return true if was sent, false otherwise
     */
    public boolean sendGroupChatMessage(ConversationMessage chatMessage) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            // This is the one-to-one text message sent to the room, plus the sender info
            // extension.
            MessageBuilder messageBuilder = StanzaBuilder.buildMessage(chatMessage.getId()).ofType(Message.Type.groupchat).setBody(chatMessage.getText());

            // sender info
            messageBuilder.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            try {
                mGroupChat.sendMessage(messageBuilder);
                Log.w(TAG, "sendChatMessage SEND " + messageBuilder);
                return true;
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "msg Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;

    }

    /**
     * Send a custom message related the user-host
     *
     * @param agoraUid      the user agora id
     * @param isCamera      if agora user stream camera is enabled or not
     * @param isMicro       if agora user stream micro is enabled or not
     * @param isChatEnabled if agora user chat is enabled or not
     *
     * @return true if was sent, false otherwise
     */
    public boolean sendGroupHostChatMessage(int agoraUid, boolean isCamera, boolean isMicro, boolean isChatEnabled) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            // There is no caller id here, so each host message gets a random UUID as its stanza
            // id. The sender's id, picture and name go both in the sender info and in the host
            // extension.
            MessageBuilder messageBuilder = StanzaBuilder.buildMessage(UUID.randomUUID().toString()).ofType(Message.Type.groupchat).setBody("");

            // sender info
            messageBuilder.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));
            // agora host user info
            messageBuilder.addExtension(new ChatAgoraHostExtension(agoraUid, mUserId, mPictureId, mUserName, isCamera, isMicro, isChatEnabled));

            try {
                mGroupChat.sendMessage(messageBuilder);
                Log.w(TAG, "sendChatMessage SEND " + messageBuilder);
                return true;
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "msg Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;

    }

    /**
     * Send an message with premium content.. A general purpose premium-emoji-bonus version
     *
     * @param bonus the object that represent a chat-message, so id and content
     *
     * @return true if was sent, false otherwise
     */
    public boolean sendPremiumChatMessage(ConversationMessage bonus) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            // Despite the name, this sends only to the room: it needs mGroupChat and never uses
            // mChat.
            MessageBuilder messageBuilder = StanzaBuilder.buildMessage(bonus.getId()).ofType(Message.Type.groupchat).setBody(bonus.getText());


            // sender info
            messageBuilder.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));
            // premium emoji
            messageBuilder.addExtension(new PremiumExtension());

            try {
                mGroupChat.sendMessage(messageBuilder);
                Log.w(TAG, "sendChatMessage SEND " + messageBuilder);
                return true;
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "msg Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;

    }

    /**
     * This is an inner class, so the callbacks can reach mConnection. Events are posted sticky, so
     * a subscriber that registers later still receives the latest status. Smack calls these
     * methods on its own threads.
     */
    public class XMPPConnectionListener implements ConnectionListener {

        @Override
        public void connected(final XMPPConnection connection) {
            Log.w(TAG, "Connected!");
            EventBus.getDefault().postSticky(new SystemEvent((short) 200));
        }

        @Override
        public void connectionClosed() {
            Log.e(TAG, "ConnectionClosed!");
            // A normal close and a close on error post the same code, so subscribers cannot tell
            // them apart.
            EventBus.getDefault().postSticky(new SystemEvent((short) 202));
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.e(TAG, "ConnectionClosedOn Error! " + e);
            EventBus.getDefault().postSticky(new SystemEvent((short) 202));
            if (mConnection != null) {
                // Clears the stream-management acknowledgement request predicates registered on
                // this connection.
                mConnection.removeAllRequestAckPredicates();
            }
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Log.w(TAG, "Authenticated!");
            // Posted after every successful login, including when a previous stream was resumed.
            EventBus.getDefault().postSticky(new SystemEvent((short) 201));
        }
    }
}
