/*
 * Runs a live chat room for one match: an optional score web page, a sliding panel that lists the
 * group's messages, and a text box with @-mention and #-hashtag suggestions. Group stanzas from
 * the XMPP connection, local broadcasts and event-bus events all end either in
 * StreamChatAdapter.add or in a swap of mConversationMessages. The adapter reads only that
 * object's group message list and treats index 0 as the newest row. The match key from the intent
 * names the channel, and the group join runs once both a channel id and a live connection are
 * present. The connection is dropped in onPause and restored in onResume, and sent text goes out
 * through the chat connection manager.
 */
package com.fentenex.csa.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.GroupConversationItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Match;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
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
import com.fentenex.csa.managers.ChatConnectionManager;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.RequestParameters;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.json.JSONArray;
import org.json.JSONException;
import org.jxmpp.jid.EntityBareJid;

/**
 * Also acts as the mentions library's query receiver, result listener and visibility manager, so
 * the edit text reports typed tokens to this class and shows or hides the suggestion list through
 * it.
 */
public class LiveGameChatActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener,
        SuggestionsVisibilityManager {

    private static final String TAG = LiveGameChatActivity.class.getSimpleName();
    /**
     * Built in handleIntent from the match key, or restored from saved state. Its group id keys
     * the history requests and decides whether a group broadcast belongs to this room.
     */
    private GroupConversationItem mConversation;
    /**
     * Taken from the intent. When it is null, handleIntent finishes the activity.
     */
    private Match mMatch;

    /**
     * The only store behind the chat list. It is replaced as a whole when history arrives, grown
     * in place by StreamChatAdapter.add, and saved with the instance state so rows survive
     * recreation.
     */
    private ConversationMessages mConversationMessages;

    private RecyclerView mStreamChatRecycler;
    private StreamChatAdapter mStreamChatAdapter;

    private LinearLayoutManagerFixed mLayoutManager;
    /**
     * True while a request for an older page is outstanding. The scroll listener sets it and any
     * ConversationMessages event clears it, so scrolling near the top does not fire a second page
     * request before the first one is answered.
     */
    private boolean isLoadingMore;

    private Button mSend;
    private MentionsEditText mText;
    private CountDownTimer mCountDownTimer;
    private TextView mToolbarTitle;

    /**
     * The last trimmed text the send button handled, after the mention rewrite.
     */
    private String mLastSentText;
    private MoPubView mLiveGameChatAdViewMopub;
    private AdView mLiveGameChatAdView;

    private RecyclerView mUserRecycler;
    /**
     * Mentions picked from the suggestion list for the current draft, each holding the start and
     * end index it had when it was inserted. Cleared only after a successful send.
     */
    private List<UserLink> mLinks;

    /**
     * Runs the delayed suggestion request. mCurrentQueryToken holds the typed token without its
     * leading @ or #, and it is used again to filter the results when they come back.
     */
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    private QueryToken mCurrentQueryToken;

    private PersonMentionAdapter mUserAdapter;

    private SlidingUpPanelLayout mSlidingLo;
    private ConstraintLayout mSlidingBottomLo;

    private FloatingActionButton mFABChat;
    /**
     * Lets hideFab and showFab call the button only on a real change, so repeated calls do not
     * restart its animation.
     */
    private boolean isFabShown = true;

    private BroadcastReceiver mServiceReceiver;

    private String mChannelId;
    private Toolbar mToolbar;

    /**
     * Local source of person suggestions. It starts from resources and is replaced by the server's
     * list each time event 45 arrives.
     */
    private UserLink.PersonLoader people;

    public Handler mMainCyclicHandler;

    private ProgressBar mProgressBar;
    private WebView mWebView;
    private ImageButton mSlideButton;
    private ImageButton mChatScroll;
    private TextView mChatScrollText;
    /**
     * Whether the jump-to-newest button is on screen, and how many messages arrived while it was
     * shown. hideChatScroll resets the count to zero.
     */
    private boolean isChatScrollShown = false;
    private int mChatScrollCounter;

    /**
     * Fetched from the general manager on the first resume. Used to send, to join the group chat
     * and to check the connection state.
     */
    private ChatConnectionManager mChatConnectionManager;
    private IncomingChatMessageListener mSingleChatListener;
    private MessageListener mMessageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent runs before the layout is set, so a missing match requests finish at once.
        // It also builds mConversation and asks for the channel id.
        handleIntent();
        setContentView(R.layout.activity_livegamechat);

        // The restored conversation and messages replace the ones handleIntent just built.
        // mConversationMessages is always null before handleIntent runs here, so without this
        // block the room would start empty.
        if (savedInstanceState != null) {
            mConversation = (GroupConversationItem) savedInstanceState.getSerializable("conversation");
            mConversationMessages = (ConversationMessages) savedInstanceState.getSerializable("conversation_messages");
        }
        // The user's own id. It is compared with the resource part of each sender's address to
        // mark rows as mine.
        final String myUid = mPreferenceManager.getString("uid", "");

        // Group chat listener. It posts all of its work to the UI thread, because every branch
        // touches the adapter or shows dialogs.
        mMessageListener = new MessageListener() {
            @Override
            public void processMessage(final Message message) {
                Log.e(TAG, "Xmpp message received: '" + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message.getType()) {
                            case groupchat:
                                if (message.getFrom().asUnescapedString().split("@")[0].equalsIgnoreCase(mChannelId)) {
                                    // Every row needs a nickname and picture from the user info
                                    // extension. A stanza without one is dropped whole, including
                                    // any chat state, join, left or closed extension it carries.
                                    UserInfoExtension userInfo = (UserInfoExtension) message.getExtension("http://jabber.org/protocol/userinfo");
                                    if (userInfo == null) {
                                        Log.e(TAG, "got a message without userInfoExtension , not showing it");
                                        return;
                                    }
                                    String fromUserId = message.getFrom().asUnescapedString().split("/")[1];
                                    boolean isMine = fromUserId.equals(myUid);
                                    // Each extension below is tested on its own, so one stanza
                                    // with several extensions adds several rows. isHandled records
                                    // whether any branch used the stanza, and the unknown-row
                                    // fallback at the end runs only when none did.
                                    boolean isHandled = false;
                                    // Chat states only drive the typing row. Composing adds it,
                                    // while paused, inactive and gone remove it, and active
                                    // changes nothing. The stanza counts as handled in every case,
                                    // so a stanza with only a state adds no row.
                                    if (message.hasExtension(ChatStateExtension.NAMESPACE)) {
                                        ChatStateExtension stateExtension = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
                                        switch (stateExtension.getChatState()) {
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

                                        isHandled = true;
                                    }
                                    // Read and consumed markers are only logged, but they are
                                    // marked handled so they do not turn into unknown rows.
                                    if (message.hasExtension("http://jabber.org/protocol/chatread")) {

                                        Log.w(TAG, ": read..");
                                        isHandled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatconsumed")) {

                                        Log.w(TAG, ": consumed.. irrelevant for group chat");
                                        isHandled = true;
                                    }
                                    // Attachment and image are exclusive of each other through the
                                    // else-if. This branch and every later content branch first
                                    // remove the typing row, then add a row whose id is the
                                    // lowercased stanza id and whose time is now, formatted in
                                    // UTC.
                                    if (message.hasExtension("http://jabber.org/protocol/chatattachment")) {
                                        setTyping(false);
                                        ChatAttachmentExtension attachment = (ChatAttachmentExtension) message.getExtension("http://jabber.org/protocol/chatattachment");

                                        Log.w(TAG, ": Attachment.. extension = " + attachment.getType() + " , " + attachment.getSource());
                                        mStreamChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getSource(), attachment.getType(), TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false));
                                        isHandled = true;
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatimage")) {
                                        setTyping(false);
                                        ChatImageExtension attachment = (ChatImageExtension) message.getExtension("http://jabber.org/protocol/chatimage");

                                        Log.w(TAG, ": Attachment.. extension = " + attachment.getType() + " , " + attachment.getSource());
                                        mStreamChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getSource(), attachment.getType(), TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false));
                                        isHandled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatvideo")) {
                                        setTyping(false);
                                        ChatVideoExtension attachment = (ChatVideoExtension) message.getExtension("http://jabber.org/protocol/chatvideo");

                                        Log.w(TAG, ": Attachment.. extension = " + attachment.getType() + " , " + attachment.getSource());
                                        mStreamChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getSource(), attachment.getType(), TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false));
                                        isHandled = true;
                                    }
                                    // Fast voice uses the constructor that takes a length in place
                                    // of the sender fields. The nickname, user id and picture are
                                    // therefore set afterwards with setters.
                                    if (message.hasExtension("http://jabber.org/protocol/chatfastvoice")) {
                                        setTyping(false);
                                        ChatFastVoiceExtension attachment = (ChatFastVoiceExtension) message.getExtension("http://jabber.org/protocol/chatfastvoice");

                                        Log.w(TAG, ": Attachment.. extension = " + attachment.getType() + " , " + attachment.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getSource(), attachment.getType(), TimeFormats.FORMATTERUTC.format(new Date()), null, attachment.getLength(), isMine, false);
                                        conversationMessage.setUsername(userInfo.getNickname());
                                        conversationMessage.setUserId(fromUserId);
                                        conversationMessage.setUserImageId(userInfo.getPictureId());
                                        mStreamChatAdapter.add(conversationMessage);
                                        isHandled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatfastvideo")) {
                                        setTyping(false);
                                        ChatFastVideoExtension attachment = (ChatFastVideoExtension) message.getExtension("http://jabber.org/protocol/chatfastvideo");

                                        Log.w(TAG, ": Attachment.. extension = " + attachment.getType() + " , " + attachment.getSource());
                                        mStreamChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getSource(), attachment.getType(), TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false));
                                        isHandled = true;
                                    }
                                    // One-time media take their creation time from the "data"
                                    // extension in the jabber:client namespace when it is present,
                                    // and fall back to the current time in UTC otherwise.
                                    if (message.hasExtension("http://jabber.org/protocol/chatonetimeimage")) {
                                        setTyping(false);
                                        ChatOneTimeImageExtension attachment = (ChatOneTimeImageExtension) message.getExtension("http://jabber.org/protocol/chatonetimeimage");
                                        ChatDataExtension data = (ChatDataExtension) message.getExtension("data", "jabber:client");

                                        Log.w(TAG, ": Attachment.. extension = " + attachment.getType() + " , " + attachment.getSource());
                                        String created = data != null ? data.getCreated() : TimeFormats.FORMATTERUTC.format(new Date());
                                        mStreamChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getSource(), attachment.getType(), created, userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false));
                                        isHandled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/chatonetimevideo")) {
                                        setTyping(false);
                                        ChatOneTimeVideoExtension attachment = (ChatOneTimeVideoExtension) message.getExtension("http://jabber.org/protocol/chatonetimevideo");
                                        ChatDataExtension data = (ChatDataExtension) message.getExtension("data", "jabber:client");

                                        Log.w(TAG, ": Attachment.. extension = " + attachment.getType() + " , " + attachment.getSource());
                                        String created = data != null ? data.getCreated() : TimeFormats.FORMATTERUTC.format(new Date());
                                        mStreamChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getSource(), attachment.getType(), created, userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false));
                                        isHandled = true;
                                    }
                                    // The code is accepted only when it appears in
                                    // R.array.emoji_array. The one-element set is intersected with
                                    // that array, so size 1 means a known emoji and size 0 means a
                                    // rejected one. A rejected code leaves isHandled false, so
                                    // unless another branch took the stanza it becomes an unknown
                                    // row.
                                    if (message.hasExtension("http://jabber.org/protocol/chatemoji")) {
                                        setTyping(false);
                                        ChatEmojiExtension attachment = (ChatEmojiExtension) message.getExtension("http://jabber.org/protocol/chatemoji");


                                        Log.w(TAG, ": Emoji.. extension code = " + attachment.getCode());
                                        HashSet<String> emojis = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.emoji_array)));
                                        Set<String> inputEmoji = new HashSet<>(Arrays.asList(attachment.getCode()));
                                        inputEmoji.retainAll(emojis);

                                        if (inputEmoji.size() > 0) {
                                            mStreamChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getCode(), "emoji", TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false));
                                            isHandled = true;
                                        }
                                    }
                                    // The row's text is the address, and the coordinates and
                                    // address are also stored on the message.
                                    if (message.hasExtension("http://jabber.org/protocol/chatlocation")) {
                                        setTyping(false);
                                        ChatLocationExtension attachment = (ChatLocationExtension) message.getExtension("http://jabber.org/protocol/chatlocation");
                                        Log.w(TAG, ": Location.. extension = " + attachment.getAddress());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), attachment.getAddress(), "location", TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false);
                                        conversationMessage.setLatitude(attachment.getLatitude());
                                        conversationMessage.setLongitude(attachment.getLongitude());
                                        conversationMessage.setAddress(attachment.getAddress());
                                        mStreamChatAdapter.add(conversationMessage);
                                        isHandled = true;
                                    }
                                    // Adds a "left" row. When the one who left is this user, a
                                    // shutter notice is shown and the activity finishes.
                                    if (message.hasExtension("http://jabber.org/protocol/groupchatleft")) {
                                        setTyping(false);

                                        Log.w(TAG, ": Left.. extension = ");
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), null, "left", TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false);
                                        mStreamChatAdapter.add(conversationMessage);
                                        if (isMine) {
                                            //finish activity, admin kicked you
                                            showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_removed_you), 0, 0, null, null, null);
                                            finish();
                                        }

                                        isHandled = true;
                                    }
                                    // Closing the group adds no row. The dialog's OK button
                                    // finishes the activity, and a shutter notice with the same
                                    // text is shown at the same time.
                                    if (message.hasExtension("http://jabber.org/protocol/groupchatclosed")) {
                                        setTyping(false);
                                        Log.w(TAG, ": Closed.. extension = ");
                                        showGeneralDialog(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), getString(R.string.ok), null, new Runnable() {
                                            @Override
                                            public void run() {
                                                //finish activity, admin closed the group
                                                finish();
                                            }
                                        }, null, false);
                                        showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), 0, 0, null, null, null);
                                        isHandled = true;
                                    }
                                    if (message.hasExtension("http://jabber.org/protocol/groupchatjoin")) {
                                        setTyping(false);
                                        Log.w(TAG, ": Joined.. extension = ");
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), null, "join", TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false);
                                        mStreamChatAdapter.add(conversationMessage);
                                        isHandled = true;
                                    }
                                    // A text body takes the stanza type name, "groupchat" here, as
                                    // its row type and goes through convertToReadable before it is
                                    // shown. A body that comes with another extension adds a
                                    // second row.
                                    if (message.getBody() != null) {
                                        setTyping(false);
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), message.getBody(), message.getType().name(), TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false);
                                        mDataManager.convertToReadable(conversationMessage);
                                        Log.w(TAG, ": new chat message " + conversationMessage.toString());
                                        mStreamChatAdapter.add(conversationMessage);
                                        isHandled = true;
                                    }

                                    // Fallback row with the localized unknown-content title, so a
                                    // stanza nothing recognised still shows up under its sender.
                                    if (!isHandled) {
                                        setTyping(false);
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), getString(R.string.chat_unknown_title), "unknown", TimeFormats.FORMATTERUTC.format(new Date()), userInfo.getNickname(), fromUserId, userInfo.getPictureId(), isMine, false);
                                        Log.w(TAG, ": new UNKNOWN chat message " + conversationMessage.toString());
                                        mStreamChatAdapter.add(conversationMessage);
                                    }
                                }
                                else
                                    if (message.getBody() != null)
                                        Log.w(TAG, ": different chat..");
                                break;
                            // Only groupchat stanzas are handled here. Chat and normal stanzas are
                            // ignored, and errors are only logged.
                            case chat:
                                break;
                            case normal:
                                break;
                            case error:
                                Log.e(TAG, "error in message : " + String.valueOf(message));
                                break;
                        }
                    }
                });
            }
        };
        // Direct messages are never added to the room list. A chat-type message raises a shutter
        // notice with its body, and other types are ignored.
        mSingleChatListener = new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid from, final Message message, Chat chat) {
                Log.e(TAG, "Xmpp Single message received: '" + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message.getType()) {
                            case chat:
                                showShutterMessage(getString(R.string.youve_got_new_message), message.getBody(), 0, 3, "chat", "noshow",null);
                                break;
                        }
                    }
                });
            }
        };

        // Views and buttons are wired after both listeners exist. The listeners reach the
        // connection manager only later, when createGroupChat is called.
        initUI();
        initButtons();
        googleAnalyticsSendScreen("/m/Live/LiveChat");
    }

    @Override
    protected void onStart() {
        Log.e(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        // The first resume only fetches the manager. Later resumes reconnect it when it is no
        // longer authenticated, which pairs with the disconnect in onPause.
        if (mChatConnectionManager == null) {
            mChatConnectionManager = mGeneralManager.getChatConnectionManager();
        } else if (!mChatConnectionManager.isAuthenticated()) {
            mChatConnectionManager.connectXMPPConnection();
        }

        // Fetches the latest group history only when the app is in the foreground and online. The
        // result is handled by the ConversationMessages event handler.
        if (mGeneralManager != null && mGeneralManager.isAppInForeground() && mGeneralManager.isOnline() && mConversation != null && mConversation.getGroupItem().getGroupId() != null) {
            mDataManager.requestPremiumGroupMessages(mConversation.getGroupItem().getGroupId(), null, false,false);
        }

        // A new receiver is built on every resume for the service broadcast in the group chat
        // category. It goes through LocalBroadcastManager, so only in-process broadcasts reach it,
        // and onPause unregisters it.
        IntentFilter filter = new IntentFilter("com.fentenex.csa.SERVICE_BROADCAST");
        filter.addCategory("com.fentenex.csa.GROUPCHAT");
        mServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // Type 1 is a direct chat notice. It plays a sound and shows a shutter whose
                    // avatar URL is s3_user_url, then the sender uid, then "/profile/", then the
                    // picture id, then "_r120.png".
                    if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1) {
                        mGeneralManager.playSound(8, 1);
                        showShutterMessage(intent.getStringExtra("ChatMessageTitle"),
                                intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png",null);
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7) {
                        mGeneralManager.playSound(8, 1);
                        if (intent.hasExtra("SubType")) {
                            if (intent.getStringExtra("SubType").equals("msg")) {
                                if (intent.getStringExtra("GroupId").equals(mConversation.getGroupItem().getGroupId())) {
                                    ConversationMessage conversationMessage = new ConversationMessage(intent);
                                    mDataManager.convertToReadable(conversationMessage);
                                    mStreamChatAdapter.add(conversationMessage);
                                } else {
                                    showShutterMessage(intent.getStringExtra("GroupMessageFromName") + " from " + intent.getStringExtra("GroupName"),
                                            intent.getStringExtra("GroupMessageText"), R.drawable.ic_push_notification_group, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png",null);
                                }
                            } else if (intent.getStringExtra("SubType").equals("closed")) {
                                if (intent.getStringExtra("GroupId").equals(mConversation.getGroupItem().getGroupId())) {
                                    //finish activity, admin closed the group
                                    showGeneralDialog(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), getString(R.string.ok), null, new Runnable() {
                                        @Override
                                        public void run() {
                                            //finish activity, admin closed the group
                                            finish();
                                        }
                                    }, null, false);
                                }
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        // Unregisters the receiver added in onResume and drops the XMPP connection, so the room
        // listens only while it is in the foreground. onResume reconnects.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        if (mChatConnectionManager != null) {
            mChatConnectionManager.disconnectXMPP(false);
            Log.e(TAG, "mChatConnectionManager disconnectXMPP");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Removes the pending suggestion request so it cannot run after destroy, then releases
        // whichever ad views exist.
        mQueryHandler.removeCallbacks(this.mQueryRunnable);
        if (mLiveGameChatAdView != null)
            mLiveGameChatAdView.destroy();
        if (mLiveGameChatAdViewMopub != null)
            mLiveGameChatAdViewMopub.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both objects are stored as Serializable under the same keys that onCreate reads back.
        outState.putSerializable("conversation_messages", mConversationMessages);
        outState.putSerializable("conversation", mConversation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes an open suggestion list and returns false. Only when the list
                // is hidden does it leave the screen.
                if (isDisplayingSuggestions()) {
                    mUserRecycler.setVisibility(View.GONE);
                    return false;
                }
                this.onBackPressed();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        List<? extends Suggestible> suggestions = result.getSuggestions();
        // Each result builds a new adapter instead of updating the old one, so the list always
        // shows exactly the latest result.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserRecycler.setAdapter(mUserAdapter);
    }

    //this method is called by the underlying library, and is used to populate the suggestions with potential matches for the user's search query
    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // Reports the single bucket "user_link". A token "@bo" becomes a people request for "bo",
        // and "#goal" becomes a hashtag search for "goal". Both ask for up to 100 results starting
        // at offset 0, run after the autosuggestions_delay preference (300 ms by default), and the
        // list is shown at once.
        List<String> buckets = Arrays.asList("user_link");
        if (queryToken.getTokenString().startsWith("@")) {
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
        mQueryHandler.postDelayed(this.mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));

        displaySuggestions(true);
        return buckets;

    }

    @Override
    public void displaySuggestions(boolean display) {
        // isDisplayingSuggestions reads this same visibility, so the recycler's visibility is the
        // single record of whether suggestions are shown.
        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        } else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return (mUserRecycler.getVisibility() == View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConversationMessages messages) {
        // History has arrived, so the paging spinner and flag are cleared. mStartSize keeps the
        // size of the incoming list before the merge. For example, a fresh fetch of 20 messages
        // gives mStartSize 20 even if 5 rows are already shown.
        mProgressBar.setVisibility(View.GONE);
        isLoadingMore = false;
        if (messages != null) {
            int mStartSize = 0;
            if (messages.getGroupMessages().size() > 0) {
                mStartSize = messages.getGroupMessages().size();
            }
            // Existing rows are merged into the incoming object, which then replaces the old one,
            // so the adapter reads the combined list. An empty list is made non-null so add still
            // works.
            messages.addGroupMessages(mConversationMessages != null && mConversationMessages.getGroupMessages() != null ? mConversationMessages.getGroupMessages() : null, true, true);
            if (messages.getGroupMessages() == null) {
                messages.setGroupMessages(new ArrayList<ConversationMessage>());
            }
            mConversationMessages = messages;
            mStreamChatAdapter.notifyDataSetChanged();
            // Scrolls to the newest row only for a non-paged answer that brought at least one
            // message. A paged answer with older messages leaves the reader where they are.
            if (!mConversationMessages.isPaged() && mStartSize > 0 && mLayoutManager != null) {
                mLayoutManager.smoothScrollToPosition(mStreamChatRecycler, new RecyclerView.State(), 0);
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        Log.w(TAG, "onEvent " + event);
        switch (event.getEvent()) {
            // Event 45 carries a JSON array of people. It is parsed into a new loader, filtered by
            // the current token and shown through onReceiveSuggestionsResult. Malformed JSON is
            // only printed.
            case 45:
                try {
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    mUserAdapter.notifyDataSetChanged();
                    List<UserLink> users = people.getSuggestions(mCurrentQueryToken);
                    onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, users), "user_link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Codes 200, 202 and 203 each disable the send button and remove the sticky event, so
            // it is not delivered again later.
            case 200:
                Log.e(TAG, "Received XMPP_ONLINE");
                mSend.setEnabled(false);
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 202:
                Log.e(TAG, "Received XMPP_OFFLINE");
                mSend.setEnabled(false);
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 203:
                Log.e(TAG, "Received XMPP_RECONNECTING");
                mSend.setEnabled(false);
                EventBus.getDefault().removeStickyEvent(event);
                break;
            // Event 201 enables send only when the manager reports connected, and joins the
            // channel when the conversation and channel id are already known. Event 148 stores the
            // channel id and joins only when the connection is already authenticated. Together
            // they make the join happen whichever of the two is ready first.
            case 201:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Received xmpp connection event " + event.getEvent());
                        mSend.setEnabled(mChatConnectionManager != null && mChatConnectionManager.isConnected());
                        if (mConversation != null && mConversation.getGroupItem() != null && mChannelId != null && mChatConnectionManager != null) {
                            mChatConnectionManager.createGroupChat(mChannelId, mMessageListener, mSingleChatListener,null);
                            Log.i(TAG, "createGroupChat with channelId = " + mChannelId);
                        }
                        EventBus.getDefault().removeStickyEvent(event);
                    }
                });
                break;
            case 148:
                Log.d(TAG, "Received GROUP_CHANNEL_ID_SUCCESS");
                if (!TextUtils.isEmpty(event.getExtraData())) {
                    mChannelId = event.getExtraData();
                    if (mConversation != null && mConversation.getGroupItem() != null && mChannelId != null && mChatConnectionManager != null && mChatConnectionManager.isAuthenticated()) {
                        mChatConnectionManager.createGroupChat(mChannelId, mMessageListener, mSingleChatListener,null);
                        Log.d(TAG, "createGroupChat channelId = " + mChannelId);
                    }
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Translation translation) {
        // Finds the row with the translated id, stores the text, marks the row translated and
        // refreshes only that row. It stops at the first match and does nothing when no id
        // matches.
        for (int i = 0; i < mConversationMessages.getGroupMessages().size(); i++) {
            ConversationMessage tempChatMessage = mConversationMessages.getGroupMessages().get(i);
            if (tempChatMessage.getId().equals(translation.getId())) {
                tempChatMessage.setTranslatedDescription(translation.getText());
                tempChatMessage.setTranslated(true);
                mStreamChatAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {
        // Shows hashtag suggestions filtered by the current token. The list is made visible only
        // when there is at least one moment.
        if (moments != null && moments.getMoments() != null) {
            List<HashtagItem> tags = moments.getSuggestions(mCurrentQueryToken);
            mUserRecycler.setAdapter(new HashtagAdapter(tags));
            mUserRecycler.setVisibility((moments != null && moments.getMoments() != null && moments.getMoments().size() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reuses this activity. It replaces the stored intent before handleIntent
        // reads it, then sets up views and listeners again. The message list is kept, because
        // handleIntent creates one only when none exists.
        super.onNewIntent(intent);
        Log.w(TAG, "Received Intent");
        setIntent(intent);
        handleIntent();
        initUI();
        initButtons();
        googleAnalyticsSendScreen("/m/Conversations/GroupChat");
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // Without a Match the activity finishes. With one, its key serves as group id,
        // conversation id and channel id, and a channel id request goes out for it with argument
        // 2.
        mMatch = (Match) intent.getSerializableExtra("Match");
        if (mMatch != null) {
            GroupItem groupItem = new GroupItem(mMatch.getKey(), null, null, 0, 0, "StreamImage", "LiveChat", "", null, null, false, null, null, null, null);
            ConversationItem conversationItem = new ConversationItem(mMatch.getKey(), null, null, null, null, null, null, 0, false, null, null);
            mConversation = new GroupConversationItem(groupItem, conversationItem, null);
            if (mConversationMessages == null) {
                mConversationMessages = new ConversationMessages(null, new ArrayList<ConversationMessage>(), false, 0,null,null);
            }
            mChannelId = mMatch.getKey();
            mDataManager.requestChannelId(mChannelId,2);

        } else finish();
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mWebView = findViewById(R.id.livechat_webview);

        mSlidingLo = findViewById(R.id.livechat_layout);
        mSlidingBottomLo = findViewById(R.id.livechat_slider);
        mSlideButton = findViewById(R.id.livechat_slider_btn);
        mFABChat = findViewById(R.id.livechat_floating_button);
        mStreamChatRecycler = findViewById(R.id.livechat_recycler);
        mUserRecycler = findViewById(R.id.livechat_userlist);
        mSend = findViewById(R.id.livechat_send_button);
        mText = findViewById(R.id.livechat_edittext);

        mProgressBar = findViewById(R.id.livechat_progressbar);
        mLiveGameChatAdView = findViewById(R.id.livechat_adview);
        mLiveGameChatAdViewMopub = findViewById(R.id.livechat_adview_mopub);

        mChatScroll = findViewById(R.id.livechat_scroll);
        mChatScrollText = findViewById(R.id.livechat_counter);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The title is "A Vs. B" from the teams' short names when both teams exist, and "Live
        // Chat" otherwise.
        if (mMatch != null && mMatch.getTeamA() != null && mMatch.getTeamB() != null) {
            mToolbarTitle.setText(mMatch.getTeamA().getShortName() + " Vs. " + mMatch.getTeamB().getShortName());
        } else {
            mToolbarTitle.setText("Live Chat");
        }
        // The score page is shown only when the match has a score URL. JavaScript, DOM storage,
        // databases and cookies are enabled, third-party cookies from API 21, and file access is
        // turned off.
        if (mMatch != null && !TextUtils.isEmpty(mMatch.getScoreUrl())) {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.setSoundEffectsEnabled(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setGeolocationEnabled(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setAllowContentAccess(true);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            CookieManager.getInstance().setAcceptCookie(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setDatabaseEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            }
            if (Build.VERSION.SDK_INT >= 21) mWebView.getSettings().setMixedContentMode(2);

            if (Build.VERSION.SDK_INT >= 17) mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            if (Build.VERSION.SDK_INT >= 16) {
                mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT >= 19) WebView.setWebContentsDebuggingEnabled(false);

            // Uses a hardware layer from API 19 and a software layer below it.
            if (Build.VERSION.SDK_INT >= 19)
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            else mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            mWebView.getSettings().setAllowFileAccess(false);

            if (Build.VERSION.SDK_INT >= 21) mWebView.getSettings().setMixedContentMode(2);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.e("onReceivedError ", description);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hides the progress bar once the page is loaded. The same bar also signals
                    // history paging.
                    mProgressBar.setVisibility(View.GONE);
                }
            });
            mWebView.loadUrl(mMatch.getScoreUrl());
        } else {
            mWebView.setVisibility(View.GONE);
        }

        // On a move gesture the list asks its parent views not to intercept, so vertical drags
        // scroll the chat instead of being taken by a parent. Returning false leaves normal touch
        // handling in place.
        mStreamChatRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                if (action == MotionEvent.ACTION_MOVE) {
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        // Reversed layout with stack-from-end. Position 0, the newest message, is drawn at the
        // bottom and higher positions go upward, which is why new rows go in at 0 and older pages
        // load near the last position.
        mLayoutManager = new LinearLayoutManagerFixed(this, LinearLayoutManagerFixed.VERTICAL, true);
        mLayoutManager.setStackFromEnd(true);
        mStreamChatRecycler.setLayoutManager(mLayoutManager);

        mStreamChatAdapter = new StreamChatAdapter();
        mStreamChatRecycler.setAdapter(mStreamChatAdapter);
        mQueryHandler = new Handler();
        mLinks = new ArrayList<>();
        people = new UserLink.PersonLoader(getResources());

        // Token thresholds come from preferences, 2 for the user key and 4 for the hashtag key by
        // default. The edit text then sends tokens to onQueryReceived and visibility calls to this
        // activity.
        FentenexTokenizerConfig.Builder tokenizerConfigBuilder = new FentenexTokenizerConfig.Builder();
        tokenizerConfigBuilder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        tokenizerConfigBuilder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        FentenexTokenizerConfig insteractechTokenizerConfig = tokenizerConfigBuilder.build();
        FentenexTokenizer fentenexTokenizer = new FentenexTokenizer(insteractechTokenizerConfig);
        mText.setTokenizer(fentenexTokenizer);
        mText.setQueryTokenReceiver(this);
        mText.setSuggestionsVisibilityManager(this);

        mUserRecycler.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<Suggestible>());
        mUserRecycler.setAdapter(mUserAdapter);

        // Banners show only when the app is not ad-free and the banner_enabled preference, true by
        // default, allows them.
        if (!GeneralManager.IS_ADSFREE && mPreferenceManager.getBoolean("banner_enabled", true)) {
            showBanner();
        } else {
            hideBanner();
        }
    }


    private void initButtons() {
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty or whitespace-only text does nothing. Hashtags found in the text are
                // recorded, mentions are rewritten, and the row gets a random UUID, type
                // "groupchat", the current UTC time and the mine flag.
                String words = mText.getText().toString().trim();
                if (!TextUtils.isEmpty(words)) {
                    googleAnalyticsSendEvent("GroupConversation", "text", "send");
                    mLastSentText = words;
                    Matcher m = GeneralManager.mTagMatcher.matcher(mLastSentText);

                    while (m.find()) {
                        mGeneralManager.addLastHashtag(m.group());
                    }
                    if (mLinks != null && mLinks.size() > 0) {
                        StringBuilder builder = new StringBuilder(mLastSentText);
                        // Walks the links from last to first. Each link whose "@nickname" appears
                        // in the text is passed with the builder to changeTagToPattern, and the
                        // builder's text becomes the sent text.
                        for (int j = mLinks.size() - 1; j >= 0; j--) {
                            if (mLastSentText.contains("@" + mLinks.get(j).getNickname())) {
                                changeTagToPattern(mLinks.get(j), builder);
                            }
                        }
                        mLastSentText = builder.toString();
                    }
                    ConversationMessage conversationMessage = new ConversationMessage(UUID.randomUUID().toString(), mLastSentText != null ? mLastSentText : "", "groupchat", TimeFormats.FORMATTERUTC.format(new Date()), true, false);
                    // The draft and the picked mentions are cleared only when
                    // sendPremiumChatMessage returns true, so a failed send leaves the text in the
                    // box.
                    if (mChatConnectionManager.sendPremiumChatMessage(conversationMessage)) {
                        mText.setText("");
                        mLinks.clear();
                    }
                }
            }
        });
        // Position 0 is the newest row, so this jumps to the bottom of the chat.
        mChatScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLayoutManager != null && mStreamChatRecycler != null)
                    mLayoutManager.smoothScrollToPosition(mStreamChatRecycler, new RecyclerView.State(), 0);
            }
        });
        mStreamChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Older history loads only when an oldest time is known and more than 5 rows
                // exist. It fires when the last visible position is within 3 of the end: with 30
                // rows, a last visible position of 27 or more triggers one request for messages
                // before the oldest time.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                if (mConversation != null && mConversationMessages != null && mConversationMessages.getmOldestItemTime() != null && mConversationMessages.getGroupMessages().size() > 5) {
                    if (mLayoutManager.findLastVisibleItemPosition() >= totalItemCount - 3) {
                        if (!isLoadingMore) {
                            mDataManager.requestPremiumGroupMessages(mConversation.getGroupItem().getGroupId(), mConversationMessages.getmOldestItemTime(), false, true);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Position 0 being first visible means the newest row is on screen, so the jump
                // button hides and its counter resets.
                if (firstVisibleItemPosition == 0)
                    hideChatScroll();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        mSlideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanded and anchored both count as open and collapse the panel. Any other state
                // expands it.
                if (mSlidingLo == null) return;
                if (mSlidingLo.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        || mSlidingLo.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        mSlidingLo.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(TAG, "onPanelStateChanged " + newState);
                // On collapse the floating button returns, the bottom part is hidden and the
                // keyboard is dismissed.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    showFab();
                    mSlidingBottomLo.setVisibility(View.GONE);
                    KeyboardUtils.hideKeyboard(LiveGameChatActivity.this);
                }
            }
        });

        mFABChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the floating button first, then after 500 ms shows the bottom part and
                // expands the panel.
                hideFab();
                mFABChat.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSlidingBottomLo.setVisibility(View.VISIBLE);
                        mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }, 500);
            }
        });
    }

    private void hideBanner() {
        if (mLiveGameChatAdView != null)
            mLiveGameChatAdView.setVisibility(View.GONE);
        if (mLiveGameChatAdViewMopub != null)
            mLiveGameChatAdViewMopub.setVisibility(View.GONE);
    }

    private void showBanner() {
        // The request parameters are built once and used by both networks. The ad_network_banner
        // preference, true by default, picks AdMob and otherwise MoPub. Each path hides the other
        // network's view, and each listener hides its own view when loading fails so a failed
        // banner takes no space.
        RequestParameters params = mGeneralManager.getRequestParameters("LiveGameChat", null, null);
        if (mPreferenceManager.getBoolean("ad_network_banner", true)) {//admob
            mLiveGameChatAdView.setVisibility(View.VISIBLE);
            mLiveGameChatAdViewMopub.setVisibility(View.GONE);
            AdRequest adRequest = mGeneralManager.getAdRequest(params);
            mLiveGameChatAdView.loadAd(adRequest);
            mLiveGameChatAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.e(TAG, "onBannerLoaded");
                    mLiveGameChatAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e(TAG, "onBannerFailed " + errorCode);
                    mLiveGameChatAdView.setVisibility(View.GONE);
                }
            });
        } else {//mopub
            mLiveGameChatAdView.setVisibility(View.GONE);
            mLiveGameChatAdViewMopub.setVisibility(View.VISIBLE);
            mLiveGameChatAdViewMopub.setKeywords(params.getKeywords());
            mLiveGameChatAdViewMopub.setUserDataKeywords(params.getUserDataKeywords());
            mLiveGameChatAdViewMopub.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            mLiveGameChatAdViewMopub.loadAd(MoPubView.MoPubAdSize.HEIGHT_50);
            mLiveGameChatAdViewMopub.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    Log.e(TAG, "onBannerLoaded");
                    mLiveGameChatAdViewMopub.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    Log.e(TAG, "onBannerFailed " + errorCode);
                    mLiveGameChatAdViewMopub.setVisibility(View.GONE);
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                    Log.e(TAG, "onBannerClicked");
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                    Log.e(TAG, "onBannerExpanded");
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                    Log.e(TAG, "onBannerCollapsed");
                }
            });
        }
    }

    private void hideFab() {
        // hideFab and showFab flip isFabShown only on a real change.
        if (isFabShown) {
            mFABChat.hide();
            isFabShown = false;
        }
    }

    private void showFab() {
        if (!isFabShown) {
            mFABChat.show();
            isFabShown = true;
        }
    }

    private void hideChatScroll() {
        // Slides the jump button out by fab_translationX over 500 ms and marks it gone when the
        // slide ends. The counter badge hides at once and the count resets to zero.
        if (isChatScrollShown) {
            isChatScrollShown = false;
            mChatScrollCounter = 0;
            mChatScroll.animate()
                    .translationX(getResources().getDimensionPixelSize(R.dimen.fab_translationX))
                    .setDuration(500)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mChatScroll.setVisibility(View.GONE);
                        }
                    })
                    .start();
            mChatScrollText.setVisibility(View.GONE);
        }
    }

    private void showChatScroll() {
        // Each call counts one unseen message. The first call slides the button in from the same
        // offset, and the badge appears when the slide ends with the count at that moment, so
        // three messages during the slide show "3".
        mChatScrollCounter++;
        mChatScrollText.setText(String.valueOf(mChatScrollCounter));
        if (!isChatScrollShown) {
            isChatScrollShown = true;
            mChatScroll.setVisibility(View.VISIBLE);
            mChatScroll.setTranslationX(getResources().getDimensionPixelSize(R.dimen.fab_translationX));
            mChatScroll.animate()
                    .translationX(0)
                    .setDuration(500)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mChatScrollText.setVisibility(View.VISIBLE);
                            mChatScrollText.setText(String.valueOf(mChatScrollCounter));
                        }
                    })
                    .start();
        }
    }



    private void setTyping(boolean typing) {
        Log.w(TAG, "setTyping : " + typing);
        // The typing row has id "Typing", text "a" and type "typing", and sits at index 0. It is
        // added only when a first row exists and is not already a typing row, so there is at most
        // one and an empty list never gets one. Removal takes index 0 only when it is that row.
        if (typing) {
            if (mConversationMessages != null && mConversationMessages.getFirstGroupMessage() != null && !mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                mStreamChatAdapter.add(new ConversationMessage("Typing", "a", "typing", TimeFormats.FORMATTERUTC.format(new Date()), false, false));
            }
        } else {
            if (mConversationMessages != null && mConversationMessages.getFirstGroupMessage() != null && mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                mStreamChatAdapter.remove(0);
            }
        }

    }



    /**
     * Holds no data of its own. Every count, bind, insert and removal goes through
     * mConversationMessages.
     */
    private class StreamChatAdapter extends RecyclerView.Adapter<StreamChatHolder> {

        @Override
        public StreamChatHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View root = layoutInflater.inflate(R.layout.item_stream_chat_onwhite, parent, false);

            return new StreamChatHolder(root);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when there is no message object or list, so the first layout before
            // history arrives shows nothing.
            return (mConversationMessages != null && mConversationMessages.getGroupMessages() != null && mConversationMessages.getGroupMessages().size() > 0) ? mConversationMessages.getGroupMessages().size() : 0;
        }

        public void remove(int position) {
            // A position outside the list is ignored. After a removal the list jumps to the newest
            // row without animation.
            if (mConversationMessages != null && mConversationMessages.getGroupMessages() != null && mConversationMessages.getGroupMessages().size() > 0 && mConversationMessages.getGroupMessages().size() > position) {
                mConversationMessages.getGroupMessages().remove(position);
                notifyItemRemoved(position);
                mLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        }

        /**
         * addGroupMessage stores the row, and the adapter reports it as inserted at index 0. Null
         * rows and a missing list are ignored.
         */
        public void add(ConversationMessage messageEntry) {
            if (mConversationMessages != null && mConversationMessages.getGroupMessages() != null && messageEntry != null) {
                mConversationMessages.addGroupMessage(messageEntry,false,false);
                notifyItemInserted(0);
                // Another user's message while the reader is more than 3 rows up counts toward the
                // jump button. Own messages, or any message when the reader is near the bottom,
                // smooth-scroll to the newest row. For example, first visible 10 raises the
                // counter, while first visible 2 scrolls.
                if(!messageEntry.isMine() && (mLayoutManager == null || mLayoutManager.findFirstVisibleItemPosition() > 3)) {
                    showChatScroll();
                } else mLayoutManager.smoothScrollToPosition(mStreamChatRecycler, new RecyclerView.State(), 0);
            }
        }

        @Override
        public void onBindViewHolder(final StreamChatHolder holder, int position) {
            final ConversationMessage message = mConversationMessages.getGroupMessages().get(position);
            // Loads the avatar only when both the user id and the image id are present, and treats
            // the literal text "null" as missing. The URL is s3_user_url, the user id,
            // getURLRelParam(1), the image id and "_r80.png".
            if (!TextUtils.isEmpty(message.getUserId()) && !TextUtils.isEmpty(message.getUserImageId()) && !message.getUserImageId().equalsIgnoreCase("null")) {
                GlideApp.with(LiveGameChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + message.getUserId() + getURLRelParam(1) + message.getUserImageId() + "_r80.png")
                        .into(holder.userImage);
            } else {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("GroupConversation", "ViewProfile", null);
                    // A tap on the user's own avatar opens ProfileMyActivity, any other avatar
                    // ProfileActivity, each with a minimal ProfileItem.
                    Intent intent = new Intent(LiveGameChatActivity.this, mPreferenceManager.getString("uid", "").equals(message.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", new ProfileItem(message.getUserId(), message.getUsername(), message.getUserImageId(), (short) 0, (short) 0, (short) 0, 0, null, null, false, false, false,false,false, null,0, 0, null, 0, 0,0, new int[0]));
                    startActivity(intent);
                }
            });

            // Join and left rows are system notices, so they hide the avatar.
            if (!message.getType().equals("join") && !message.getType().equals("left")) {
                holder.userImage.setVisibility(View.VISIBLE);
            } else {
                holder.userImage.setVisibility(View.GONE);
            }

            holder.userName.setText(message.getUsername());

            // The user id is parsed as a UUID and its hash taken modulo 4, and abs keeps the
            // result in 0 to 3. A hash of -7 gives -7 % 4 = -3, then 3, which picks grey3. The
            // same user always gets the same colour, and an empty id gives colour 0.
            switch (TextUtils.isEmpty(message.getUserId()) ? 0 : Math.abs(UUID.fromString(message.getUserId()).hashCode() % 4)) {
                case 0:
                    holder.userName.setTextColor(ContextCompat.getColor(LiveGameChatActivity.this, R.color.primary_light));
                    break;
                case 1:
                    holder.userName.setTextColor(ContextCompat.getColor(LiveGameChatActivity.this, R.color.secondary));
                    break;
                case 2:
                    holder.userName.setTextColor(ContextCompat.getColor(LiveGameChatActivity.this, R.color.place_holder1));
                    break;
                case 3:
                    holder.userName.setTextColor(ContextCompat.getColor(LiveGameChatActivity.this, R.color.grey3));
                    break;
            }
            holder.text.setText(message.getText());
            // Each mention is searched from the previous span's end. When it is not found the span
            // starts at 0, and the end is clamped to the text length. In "hi bob and bob" with two
            // "bob" links, the spans cover 3 to 6 and 11 to 14.
            if (message.getUserLinks() != null) {
                String bodyText = holder.text.getText().toString();
                SpannableString spanned = new SpannableString(bodyText);
                int startIndex = 0;
                int endIndex = 0;
                for (UserLink link : message.getUserLinks()) {
                    String nickname = link.getNickname();
                    if (bodyText.indexOf(nickname, endIndex) >= 0) {
                        startIndex = bodyText.indexOf(nickname, endIndex);
                    } else {
                        startIndex = 0;
                    }
                    if (startIndex + nickname.length() <= bodyText.length())
                        endIndex = startIndex + nickname.length();
                    else endIndex = bodyText.length();
                    spanned.setSpan(new ClickableSpan() {
                                        @Override
                                        public void onClick(View view) {
                                            googleAnalyticsSendEvent("GroupConversation", "userTag", null);
                                            Intent intent = new Intent(LiveGameChatActivity.this, mPreferenceManager.getString("uid", "").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false,false,false,null, 0, 0, null, 0, 0,0, new int[0]));
                                            startActivity(intent);
                                        }
                                    },
                            startIndex, endIndex, 0);
                }
                holder.text.setText(spanned);
                // LinkMovementMethod lets the clickable spans receive taps.
                holder.text.setMovementMethod(new LinkMovementMethod());
            }

            Linkify.addLinks(holder.text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(holder.text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(holder.text, AppRegex.SCHEME_PATTEN, "csa://");
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    googleAnalyticsSendEvent("GroupConversation", "Hashtag", null);
                    Intent hashIntent = new Intent(LiveGameChatActivity.this, HashtagActivity.class);
                    hashIntent.putExtra("HashTag", hash);
                    startActivity(hashIntent);
                }
            });

            // A long press copies the row text, plays a sound and shows a toast. Returning false
            // passes the event on.
            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("App chat", message.getText());
                    clipboard.setPrimaryClip(clip);
                    mGeneralManager.playSound(-1, 1);
                    Toast.makeText(LiveGameChatActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }
    }

    /**
     * Caches the avatar, name and text views of a chat row.
     */
    private static class StreamChatHolder extends RecyclerView.ViewHolder {

        ImageView userImage;
        TextView userName;
        TextView text;

        public StreamChatHolder(View parent) {
            super(parent);
            userImage = parent.findViewById(R.id.chat_item_user_image);
            userName = parent.findViewById(R.id.chat_item_username);
            text = parent.findViewById(R.id.chat_item_text);
        }
    }

    /**
     * Caches the image view of a gallery cell; it is stored in the cell's tag.
     */
    private static class ProfileImagesViewHolder {
        ImageView image;
    }

    private static class PersonViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;

        public PersonViewHolder(View parent) {
            super(parent);
            name = parent.findViewById(R.id.user_link_name);
            location = parent.findViewById(R.id.user_link_location);
            userImage = parent.findViewById(R.id.user_link_image);
            flag = parent.findViewById(R.id.user_link_flag);
        }
    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(View parent) {
            super(parent);
            hashtag = parent.findViewById(R.id.item_hashtag_text);
        }
    }

    /**
     * Lists person suggestions. A tap turns the chosen person into a mention in the edit text.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View root = layoutInflater.inflate(R.layout.item_user_link, parent, false);

            return new PersonViewHolder(root);
        }

        @Override
        public void onBindViewHolder(PersonViewHolder holder, int position) {
            // Rows for suggestions that are not UserLink are left unbound.
            Suggestible suggestible = suggestions.get(position);
            if (!(suggestible instanceof UserLink)) {
                return;
            }

            final UserLink userLink = (UserLink) suggestible;
            holder.name.setText(userLink.getNickname());
            // The second line reads "Country, City", with the country name looked up from its
            // code.
            holder.location.setText(mGeneralManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());

            // The team flag shows only for a real team id. INVISIBLE keeps its space, so rows stay
            // aligned.
            if (!TextUtils.isEmpty(userLink.getTeamId()) && !userLink.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(LiveGameChatActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + userLink.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId())) {
                GlideApp.with(LiveGameChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(holder.userImage);
            } else {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records where the mention sits, using the cursor after the insert. With the
                    // cursor at 12 and nickname "bob", start is 12 - 1 - 3 = 8 and end is 12. The
                    // adapter is then removed and the list hidden.
                    mText.insertMention(userLink);
                    userLink.setStartIndex(mText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mText.getSelectionStart());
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
     * Lists hashtag suggestions. Unlike people, a picked tag is not stored in mLinks, so the send
     * path does not rewrite it.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View root = layoutInflater.inflate(R.layout.item_hashtag, parent, false);

            return new HashtagViewHolder(root);
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position) {
            Suggestible suggestible = suggestions.get(position);
            // Rows for suggestions that are not HashtagItem are left unbound.
            if (!(suggestible instanceof HashtagItem)) {
                return;
            }
            final HashtagItem hashtag = (HashtagItem) suggestible;
            holder.hashtag.setText(hashtag.getHashtag());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Grid adapter for pictures. It reuses cells through the holder stored in each view's tag.
     */
    private class ProfileImageGalleryAdapter extends BaseAdapter {

        List<Picture> pictures;
        private int rel;

        public ProfileImageGalleryAdapter(List<Picture> pictures, int gRel) {
            this.pictures = pictures;
            rel = gRel;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ProfileImagesViewHolder holder;
            final Picture item = pictures.get(position);
            if (convertView == null) {
                holder = new ProfileImagesViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_image, null);
                holder.image = view.findViewById(R.id.item_image);
                view.setTag(holder);
            } else {
                holder = (ProfileImagesViewHolder) convertView.getTag();
            }

            // Loads from s3_user_url, then the group id, then getURLRelParam(rel), then the image
            // id and ".jpg". The cell hides when either id is empty. An OutOfMemoryError during
            // the load is only printed, so the view is still returned.
            if (!TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(item.getImageId())) {
                holder.image.setVisibility(View.VISIBLE);
                try {
                    GlideApp.with(LiveGameChatActivity.this)
                            .asDrawable()
                            .error(R.drawable.ic_profileimage_feed)
                            .placeholder(R.drawable.ic_profileimage_feed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .circleCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                            .load(mPreferenceManager.getString("s3_user_url", "") + mConversation.getGroupItem().getGroupId() + getURLRelParam(rel) + item.getImageId() + ".jpg")
                            .into(holder.image);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            } else {
                holder.image.setVisibility(View.GONE);
            }
            return view;
        }
    }


}
