/*
 * Shows a fixtures web page in a WebView and, when a loaded page's URL asks for it, a live group
 * chat in a sliding panel below it, along with a pager of match statistics pages that can take the
 * web page's place. Each finished page load passes its URL to handleUrl, whose query parameters
 * activate or remove the chat and show or hide the host activity's bottom tab bar, and whose csa
 * scheme opens team or profile screens. Group messages arrive from the XMPP group listener, from
 * local broadcasts for the open group, and as pages of history over EventBus, and all of them land
 * in mConversationMessages, where index 0 is the newest entry. Outgoing text is typed into a
 * mentions-aware input whose @ and # tokens trigger delayed suggestion requests, and those
 * requests are answered by EventBus events. EventBus and the broadcast receiver are registered in
 * onResume and released in onPause, which also drops the XMPP connection.
 */
package com.fentenex.csa.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.GroupConversationItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.SystemEvent;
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
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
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

public class FixtureFragment extends Fragment implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = "FixtureFragment";

    private WebView mWebView;
    private ViewPager mStatsPager;
    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private ProgressBar mProgressBar;
    /**
     * Page that the WebView loads on every onResume. It is read from the fixtures_url_2 preference
     * and falls back to about:blank when the preference is empty. loadUrl overwrites it, but only
     * until the next onPause reads the preference again.
     */
    private String mUrl;
    /**
     * Records whether this fragment last asked the host activity to show its bottom tab bar.
     * handleUrl runs on every page load, and this flag makes it change the bar and its scroll
     * listener only when the wanted state differs.
     */
    private boolean isBottombarShown = false;
    private boolean isFabShown = false;
    /**
     * True while the scroll-to-newest button is on screen. It keeps repeated new messages from
     * restarting the slide-in animation; they only raise the counter.
     */
    private boolean isChatScrollShown = false;
    /**
     * Number of messages added while the user was scrolled away from the newest entries. It is
     * shown on the scroll button badge and reset to 0 once the list shows position 0 again.
     */
    private int mChatScrollCounter;
    private FloatingActionButton mFABChat;
    private SlidingUpPanelLayout mSlidingLo;
    private ConstraintLayout mSlidingBottomLo;
    private ImageButton mSlideButton;
    /**
     * True between activateChat and removeChat. While it is set, further activateChat calls are
     * ignored, even with a different chat id. Collapsing the panel in this state brings the chat
     * FAB back.
     */
    private boolean isChatShown = false;
    private ImageButton mChatScroll;
    private TextView mChatScrollText;
    /**
     * Backing list for StreamChatAdapter, with the newest message at index 0. That is why inserts
     * notify position 0 and why the typing placeholder is checked and removed at index 0. The
     * whole object is replaced when a page of history arrives, and it is saved in
     * onSaveInstanceState.
     */
    private ConversationMessages mConversationMessages;
    private StreamChatAdapter mFixtureChatAdapter;
    /**
     * Starts as the chat id taken from the page URL and is replaced by the server's channel id
     * when event 148 arrives. A group stanza is accepted only when the part of its sender before
     * '@' equals this value, ignoring case.
     */
    private String mChannelId;
    private LinearLayoutManagerFixed mLayoutManager;
    private GroupConversationItem mConversation;

    /**
     * Set when the scroll listener requests older messages and cleared when the
     * ConversationMessages event arrives. While it is set, the scroll listener sends no further
     * older-page request.
     */
    private boolean isLoadingMore;
    /**
     * The trimmed input after hashtags are recorded and mentions are rewritten. It is the text
     * placed in the outgoing message.
     */
    private String mLastSentText;
    /**
     * Mentions picked from the suggestion list since the last successful send, each with start and
     * end indices into the input. They are rewritten into the outgoing text on send and cleared
     * only when the send call reports success.
     */
    private List<UserLink> mLinks;

    private ChatConnectionManager mChatConnectionManager;
    private Button mSend;
    private MessageListener mMessageListener;
    private RecyclerView mStreamChatRecycler;

    // The user name mention library
    private MentionsEditText mText;
    private PersonMentionAdapter mUserAdapter;
    private RecyclerView mUserListView;
    /**
     * Token text without its leading @ or #. The delayed request reads it when it fires, and
     * arriving people and hashtag results are filtered by it.
     */
    private QueryToken mCurrentQueryToken;
    /**
     * Main-thread handler that runs mQueryRunnable after the configured delay. onDestroy removes a
     * run that is still waiting.
     */
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    /**
     * Source of person suggestions. initUI builds it from resources, and event 45 replaces it with
     * one built from the server's JSON.
     */
    private UserLink.PersonLoader people;
    private IncomingChatMessageListener mSingleChatListener;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so a given instance
     * receives broadcasts only while the fragment is resumed.
     */
    private BroadcastReceiver mServiceReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fixture, container, false);

        // The preference is read here and again in onPause, so the configured page is what the
        // WebView loads after a restart or a pause.
        mUrl = FentenexBaseActivity.mPreferenceManager.getString("fixtures_url_2", null);
        if (TextUtils.isEmpty(mUrl)) {
            mUrl = "about:blank";
        }

        // Read saved variables
        if (savedInstanceState != null) {
            // Restores the chat state that onSaveInstanceState wrote. Both objects are
            // Serializable and come back null when no chat had been set up.
            mConversation = (GroupConversationItem) savedInstanceState.getSerializable("conversation");
            mConversationMessages = (ConversationMessages) savedInstanceState.getSerializable("conversation_messages");
        }

        // Own user id. It is compared with the resource part of each group stanza's sender to mark
        // that stanza as mine.
        final String myUid = FentenexBaseActivity.mPreferenceManager.getString("uid", "");
        // Group chat listener. It is handed to createGroupChat once a channel id is known, through
        // event 148 or 201. All of its work, including every adapter change, is posted to the UI
        // thread with runOnUiThread.
        mMessageListener = new MessageListener() {
            @Override
            public void processMessage(final Message message) {
                Log.e(TAG, "Xmpp message received: '" + message );

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message.getType()) {
                            case groupchat:
                                // Sender JIDs are split as room@service/uid. For example,
                                // 'abc@conf/u7' passes for channel 'ABC' because the comparison
                                // ignores case. Stanzas from any other room are only logged, and
                                // only when they carry a body.
                                if (message.getFrom().asUnescapedString().split("@")[0].equalsIgnoreCase(mChannelId)) {

                                    // Get username
                                    UserInfoExtension userInfoExtension = (UserInfoExtension) message.getExtension("http://jabber.org/protocol/userinfo");
                                    if (userInfoExtension == null) {
                                        // we got strange message , ignore
                                        Log.e(TAG, "got a message without userInfoExtension , not showing it");
                                        return;
                                    }
                                    // The resource after '/' is taken as the sender's uid, for
                                    // example 'u7' from 'abc@conf/u7'. It is passed to every entry
                                    // below and compared with myUid.
                                    String myMessageUid = message.getFrom().asUnescapedString().split("/")[1];
                                    String username = userInfoExtension.getNickname();
                                    String userImage = userInfoExtension.getPictureId();
                                    boolean isMine = myMessageUid.equals(myUid);
                                    // Every branch that recognises the stanza sets this flag. If
                                    // none does, a placeholder 'unknown' entry is added at the
                                    // end, so an unrecognised stanza from this room still appears
                                    // in the list.
                                    boolean isKnownType = false;

                                    // Check if this is a user message
                                    if (message.hasExtension("http://jabber.org/protocol/chatstates")) {
                                        ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");

                                        // Only composing shows the typing indicator. Paused,
                                        // inactive and gone remove it, and active leaves it
                                        // unchanged. Any chat state marks the stanza as known, so
                                        // a state-only stanza never produces an unknown entry.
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
                                            default:
                                                break;
                                        }
                                        isKnownType = true;
                                    }

                                    // Read and consumed receipts are only logged. They still mark
                                    // the stanza as known, so they add no placeholder.
                                    if (message.hasExtension("http://jabber.org/protocol/chatread")) {
                                        Log.w(TAG, ": read..");
                                        isKnownType = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatconsumed")) {
                                        Log.w(TAG, ": consumed.. irrelevant for group chat");
                                        isKnownType = true;
                                    }

                                    // Attachment and image form an if/else-if pair, so a stanza
                                    // carrying both adds only the attachment. Every other
                                    // extension check below is independent, so a stanza with
                                    // several recognised extensions adds one entry per extension.
                                    if (message.hasExtension("http://jabber.org/protocol/chatattachment")) {
                                        setTyping(false);
                                        ChatAttachmentExtension chatExtension = (ChatAttachmentExtension) message.getExtension("http://jabber.org/protocol/chatattachment");
                                        Log.w(TAG, ": Attachment.. extension = " + chatExtension.getType() + " , " + chatExtension.getSource());

                                        // The entry is stamped with the local receive time,
                                        // formatted by TimeFormats.FORMATTERUTC, not with a time
                                        // taken from the stanza. Its id argument is the lowercased
                                        // stanza id.
                                        mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getSource(), chatExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false));
                                        isKnownType = true;
                                    }
                                    else if (message.hasExtension("http://jabber.org/protocol/chatimage")) {
                                        setTyping(false);
                                        ChatImageExtension chatExtension = (ChatImageExtension) message.getExtension("http://jabber.org/protocol/chatimage");
                                        Log.w(TAG, ": Attachment.. extension = " + chatExtension.getType() + " , " + chatExtension.getSource());

                                        mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getSource(), chatExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false));
                                        isKnownType = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatvideo")) {
                                        setTyping(false);
                                        ChatVideoExtension chatExtension = (ChatVideoExtension) message.getExtension("http://jabber.org/protocol/chatvideo");
                                        Log.w(TAG, ": Attachment.. extension = " + chatExtension.getType() + " , " + chatExtension.getSource());

                                        mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getSource(), chatExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false));
                                        isKnownType = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatfastvoice")) {
                                        setTyping(false);
                                        ChatFastVoiceExtension chatExtension = (ChatFastVoiceExtension) message.getExtension("http://jabber.org/protocol/chatfastvoice");
                                        Log.w(TAG, ": Attachment.. extension = " + chatExtension.getType() + " , " + chatExtension.getSource());

                                        // Fast voice uses the constructor that takes a length and
                                        // no sender fields. The sender name, id and image are
                                        // therefore set afterwards, so the entry carries the same
                                        // details as the others.
                                        ConversationMessage chatMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getSource(), chatExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), null, chatExtension.getLength(), isMine, false);
                                        chatMessage.setUsername(username);
                                        chatMessage.setUserId(myMessageUid);
                                        chatMessage.setUserImageId(userImage);

                                        mFixtureChatAdapter.add(chatMessage);
                                        isKnownType = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatfastvideo")) {
                                        setTyping(false);
                                        ChatFastVideoExtension chatExtension = (ChatFastVideoExtension) message.getExtension("http://jabber.org/protocol/chatfastvideo");
                                        Log.w(TAG, ": Attachment.. extension = " + chatExtension.getType() + " , " + chatExtension.getSource());

                                        mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getSource(), chatExtension.getType(), TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false));
                                        isKnownType = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatonetimeimage")) {
                                        setTyping(false);
                                        ChatOneTimeImageExtension chatExtension = (ChatOneTimeImageExtension) message.getExtension("http://jabber.org/protocol/chatonetimeimage");
                                        ChatDataExtension chatDataExtension = (ChatDataExtension) message.getExtension("data", "jabber:client");
                                        Log.w(TAG, ": Attachment.. extension = " + chatExtension.getType() + " , " + chatExtension.getSource());

                                        // One-time media keep the creation time from the 'data'
                                        // extension in jabber:client when that extension is
                                        // present. Otherwise they fall back to the receive time
                                        // used elsewhere.
                                        String messageTime = chatDataExtension != null ? chatDataExtension.getCreated() : TimeFormats.FORMATTERUTC.format(new Date());
                                        mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getSource(), chatExtension.getType(), messageTime, username, myMessageUid, userImage, isMine, false));
                                        isKnownType = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatonetimevideo")) {
                                        setTyping(false);
                                        ChatOneTimeVideoExtension chatExtension = (ChatOneTimeVideoExtension) message.getExtension("http://jabber.org/protocol/chatonetimevideo");
                                        ChatDataExtension chatDataExtension = (ChatDataExtension) message.getExtension("data", "jabber:client");
                                        Log.w(TAG, ": Attachment.. extension = " + chatExtension.getType() + " , " + chatExtension.getSource());

                                        String messageTime = chatDataExtension != null ? chatDataExtension.getCreated() : TimeFormats.FORMATTERUTC.format(new Date());
                                        mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getSource(), chatExtension.getType(),  messageTime, username, myMessageUid, userImage, isMine, false));
                                        isKnownType = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatemoji")) {
                                        setTyping(false);
                                        ChatEmojiExtension chatExtension = (ChatEmojiExtension) message.getExtension("http://jabber.org/protocol/chatemoji");
                                        Log.w(TAG, ": Emoji.. extension code = " + chatExtension.getCode());

                                        // The code counts only if it appears in
                                        // R.array.emoji_array. Intersecting the one-element set
                                        // with the resource set leaves it non-empty only on a
                                        // match. An unlisted code adds nothing and, if the stanza
                                        // has no body either, ends up as an unknown entry.
                                        Set<String> set1 = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.emoji_array)));
                                        Set<String> set2 = new HashSet<>(Arrays.asList(chatExtension.getCode()));
                                        set2.retainAll(set1);
                                        if (set2.size() > 0) {
                                            mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getCode(), "emoji", TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false));
                                            isKnownType = true;
                                        }
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/chatlocation")) {
                                        setTyping(false);
                                        ChatLocationExtension chatExtension = (ChatLocationExtension) message.getExtension("http://jabber.org/protocol/chatlocation");
                                        Log.w(TAG, ": Location.. extension = " + chatExtension.getAddress());

                                        ConversationMessage chatMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatExtension.getAddress(), "location", TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false);
                                        chatMessage.setLatitude(chatExtension.getLatitude());
                                        chatMessage.setLongitude(chatExtension.getLongitude());
                                        chatMessage.setAddress(chatExtension.getAddress());

                                        mFixtureChatAdapter.add(chatMessage);
                                        isKnownType = true;
                                    }

                                    // A leave notice becomes a 'left' entry, whose avatar the
                                    // adapter hides. When the user who left is this user, the
                                    // removal message is also shown.
                                    if (message.hasExtension("http://jabber.org/protocol/groupchatleft")) {
                                        setTyping(false);
                                        Log.w(TAG, ": Left.. extension = ");
                                        mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), null, "left",  TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false));
                                        if (isMine) {
                                            // Show shutter message
                                            ((MainActivity)getActivity()).showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_removed_you), 0, 0, null, null, null);
                                        }

                                        isKnownType = true;
                                    }

                                    // A close notice only informs the user, with a dialog whose OK
                                    // action is empty and a shutter message. No chat entry is
                                    // added, and this branch does not touch the connection.
                                    if (message.hasExtension("http://jabber.org/protocol/groupchatclosed")) {
                                        setTyping(false);
                                        Log.w(TAG, ": Closed.. extension = ");

                                        ((MainActivity)getActivity()).showGeneralDialog(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group),
                                                getString(R.string.ok), null, new Runnable() {
                                                    @Override
                                                    public void run() {

                                                    }
                                                }, null, false);

                                        ((MainActivity)getActivity()).showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), 0, 0, null, null, null);
                                        isKnownType = true;
                                    }

                                    if (message.hasExtension("http://jabber.org/protocol/groupchatjoin")) {
                                        setTyping(false);
                                        Log.w(TAG, ": Joined.. extension = ");
                                        // A join notice becomes a 'join' entry, which the adapter
                                        // shows without an avatar.
                                        mFixtureChatAdapter.add(new ConversationMessage(message.getStanzaId().toLowerCase(), null, "join",  TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false));
                                        isKnownType = true;
                                    }

                                    // A body adds a text entry whose type is the stanza type name,
                                    // 'groupchat' on this path. convertToReadable runs on the
                                    // entry before it is added.
                                    if (message.getBody() != null) {
                                        setTyping(false);
                                        ConversationMessage chatMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), message.getBody(), message.getType().name(), TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false);
                                        FentenexBaseActivity.mDataManager.convertToReadable(chatMessage);
                                        Log.w(TAG, ": new chat message " + chatMessage.toString());
                                        mFixtureChatAdapter.add(chatMessage);
                                        isKnownType = true;
                                    }

                                    // The placeholder text comes from R.string.chat_unknown_title,
                                    // and the entry type is 'unknown'.
                                    if(!isKnownType) {
                                        setTyping(false);
                                        ConversationMessage chatMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), getString(R.string.chat_unknown_title), "unknown", TimeFormats.FORMATTERUTC.format(new Date()), username, myMessageUid, userImage, isMine, false);
                                        Log.w(TAG, ": new UNKNOWN chat message " + chatMessage.toString());
                                        mFixtureChatAdapter.add(chatMessage);
                                    }
                                }
                                else {
                                    if (message.getBody() != null) {
                                        Log.w(TAG, ": different chat..");
                                    }
                                }
                                break;
                            case chat:
                                break;
                            case error:
                                Log.e(TAG, "error in message : " + message) ;
                                break;
                            case headline:
                                break;
                            case normal:
                                break;
                        }
                    }
                });
            }
        };

        // Listener for one-to-one chats, passed to createGroupChat together with the group
        // listener. A chat-type message only raises a shutter notice with its body and is never
        // added to the group list. Other types are ignored.
        mSingleChatListener = new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid from, final Message message, final Chat chat) {
                Log.e(TAG, "Xmpp Single message received: '" + message );

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message.getType()) {
                            case chat:
                                ((MainActivity)getActivity()).showShutterMessage(getString(R.string.youve_got_new_message),
                                        message.getBody(), 0, 3, "chat", "noshow", null);
                                break;
                            case groupchat:
                                break;
                            case normal:
                                break;
                            case headline:
                                break;
                        }
                    }
                });
            }
        };

        // Initialize UI
        initUI(rootView);

        // Set buttons
        initButtons();

        return rootView;
    }

    /**
     * EventBus and the broadcast receiver registered here are released in onPause. One SystemEvent
     * subscription is sticky, so registering also delivers the latest sticky SystemEvent at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Register for event bus
        EventBus.getDefault().register(this);

        // Load the fixtures page
        mWebView.loadUrl(mUrl);

        // Register group chat messages
        IntentFilter intentFilter = new IntentFilter("com.fentenex.csa.SERVICE_BROADCAST");
        // The receiver matches only intents with this action that also carry the GROUPCHAT
        // category. An intent carrying a category the filter lacks would not match.
        intentFilter.addCategory("com.fentenex.csa.GROUPCHAT");
        mServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;

                // Type 1 is a one-to-one chat notice. It plays a sound and shows a bubble whose
                // image URL is s3_user_url + ChatFromUid + '/profile/' + ChatFromPUid +
                // '_r120.png'.
                if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1) {
                    FentenexBaseActivity.mGeneralManager.playSound(8, 1);

                    // Show chat bubble
                    ((MainActivity)getActivity()).showShutterMessage(intent.getStringExtra("ChatMessageTitle"),
                            intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"),
                            FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", null);

                } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7) {
                    // Type 7 is a group notice. A 'msg' for the group whose id equals the open
                    // conversation's group id goes straight into the list after convertToReadable;
                    // a message from any other group becomes a bubble. A 'closed' notice raises
                    // the dialog only for the open group.
                    FentenexBaseActivity.mGeneralManager.playSound(8, 1);
                    if (intent.hasExtra("SubType")) {
                        if (intent.getStringExtra("SubType").equals("msg")) {
                            if (mConversation != null && intent.getStringExtra("GroupId").equals(mConversation.getGroupItem().getGroupId())) {
                                // This the current group chat
                                ConversationMessage message = new ConversationMessage(intent);
                                FentenexBaseActivity.mDataManager.convertToReadable(message);
                                mFixtureChatAdapter.add(message);
                            } else {
                                // Show notification bubble
                                ((MainActivity)getActivity()).showShutterMessage(intent.getStringExtra("GroupMessageFromName") + " from " +intent.getStringExtra("GroupName"),
                                        intent.getStringExtra("GroupMessageText"), R.drawable.ic_push_notification_group, 3, intent.getStringExtra("ChatMessageType"),
                                        FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                            }
                        } else if (intent.getStringExtra("SubType").equals("closed") && mConversation != null && intent.getStringExtra("GroupId").equals(mConversation.getGroupItem().getGroupId())) {
                            // Close group alert
                            ((MainActivity)getActivity()).showGeneralDialog(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group),
                                    getString(R.string.ok), null, new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    }, null, false);
                        }
                    }
                }
            }
        };
        // Uses LocalBroadcastManager, so only broadcasts sent inside this app process through the
        // same manager reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        // Leaving the foreground drops the XMPP connection. createGroupChat runs again only when a
        // SystemEvent 148 or 201 is received.
        Log.e(TAG, "onPause");
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServiceReceiver);
        if (mChatConnectionManager != null) {
            mChatConnectionManager.disconnectXMPP(false);
            Log.e(TAG, "mChatConnectionManager disconnectXMPP");
        }
        // Resets mUrl from the preference, so a page set through loadUrl lasts only until the next
        // pause, and onResume then reloads the configured page.
        mUrl = FentenexBaseActivity.mPreferenceManager.getString("fixtures_url_2", null);
        if (TextUtils.isEmpty(mUrl)) {
            mUrl = "about:blank";
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Removes a suggestion request still waiting in the handler, so it does not run after the
        // fragment is destroyed.
        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacks(mQueryRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save variables
        outState.putSerializable("conversation_messages", mConversationMessages);
        // Both objects are written even when null, which onCreateView reads back as null.
        outState.putSerializable("conversation", mConversation);

        super.onSaveInstanceState(outState);
    }

    public void scrollToTop() {
        // Scrolls only the WebView content. The chat list and the statistics pager keep their
        // positions.
        mWebView.scrollTo(0, 0);
    }

    /**
     * Returns true when it left the match statistics pages for the fixtures page, or when the
     * WebView went back one page.
     */
    public boolean back() {
        if (mStatsPager != null && mStatsPager.getVisibility() == View.VISIBLE) {
            mStatsPager.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            return true;
        }
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Shows the match statistics pages in place of the fixtures page, at the scoreboard (0), the
     * standings (1) or the team statistics (2).
     */
    public void pageTo(int position) {
        mPullRefreshLayout.setVisibility(View.GONE);
        mStatsPager.setVisibility(View.VISIBLE);
        mStatsPager.setCurrentItem(position, false);
    }

    /**
     * Called from onPageFinished with every loaded URL. For example,
     * '...?guid=g1&chat_active=true&nav_show=false' activates chat g1 and hides the tab bar, while
     * a URL with neither parameter removes the chat and shows the bar. After that, the csa scheme
     * with host flag or player opens a native screen. Returns true only when one of those screens
     * was started; any exception is printed and yields false.
     */
    public boolean handleUrl(String urlString) {

        if (!TextUtils.isEmpty(urlString)) {
            Uri uri = null;
            try {
                uri = Uri.parse(urlString);

                String host = uri.getAuthority();
                String scheme = uri.getScheme();

                // Get query parameter names from url string
                Set<String> keys = uri.getQueryParameterNames();

                // Check for chat
                if (keys.contains("guid") && uri.getBooleanQueryParameter("chat_active", false)) {
                    // The chat is activated only when guid is present and chat_active parses as
                    // true. Every other URL, including one with chat_active=false, goes to
                    // removeChat.
                    activateChat(uri.getQueryParameter("guid"));
                } else {
                    removeChat();
                }

                // Check for show navigation bar
                if (uri.getBooleanQueryParameter("nav_show", true)) {
                    showBottombar();
                } else {
                    hideBottomBar();
                }

                // Check if we want to open a new previleged activity
                if (scheme.equalsIgnoreCase("csa")) {
                    if (host.equalsIgnoreCase("flag")) {
                        Intent intent = new Intent(getActivity(), ProfileTeamActivity.class);
                        intent.putExtra("TeamCode",(String)keys.toArray()[0]);
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeScaleUpAnimation(mWebView, 0, 0,
                                        mWebView.getWidth(), mWebView.getHeight());
                        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                        return true;
                    } else if (host.equalsIgnoreCase("player")) {
                        // Players use the same form. The id decides between the own-profile
                        // screen, which gets a ProfileExtended extra, and the other-profile
                        // screen, which gets a Player extra.
                        String userId = (String)keys.toArray()[0];
                        String currentUserId = FentenexBaseActivity.mPreferenceManager.getString("uid", "");
                        boolean isMe = currentUserId.equals(userId);
                        ProfileItem profileUser = new ProfileItem();
                        profileUser.setUserId(userId);
                        Intent intent = new Intent(getActivity(), isMe ? ProfileMyActivity.class : ProfileActivity.class);
                        intent.putExtra(isMe ? "ProfileExtended" : "Player", new ProfileExtended(profileUser));
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeScaleUpAnimation(mWebView, 0, 0,
                                        mWebView.getWidth(), mWebView.getHeight());
                        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                        return true;
                    }
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    public void loadUrl(String url) {
        // Ignores empty URLs and calls made before the WebView exists. A URL set here holds only
        // until onPause reads the preference again.
        if (!TextUtils.isEmpty(url) && mWebView != null) {
            mUrl = url;
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        result.getSuggestions();
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());

        mUserListView.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {

        // The single bucket name matches the one passed to onReceiveSuggestionsResult when event
        // 45 delivers people.
        List<String> buckets = Arrays.asList("user_link");
        // The leading '@' or '#' is stripped, so '@ann' becomes 'ann'. People results arrive later
        // as SystemEvent 45 and hashtag results as a Moments event, while the list is made visible
        // right away.
        if (queryToken.getTokenString().startsWith("@")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            // The runnable reads mCurrentQueryToken when it fires, so the request uses the newest
            // token even if more was typed during the delay.
            mQueryRunnable = new Runnable(){
                public void run(){
                    FentenexBaseActivity.mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        } else if (queryToken.getTokenString().startsWith("#")){
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable(){
                public void run(){
                    FentenexBaseActivity.mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }
        // Debounce the suggestion request
        mQueryHandler.removeCallbacks(mQueryRunnable);
        // The delay comes from the autosuggestions_delay preference and is 300 ms when the
        // preference is unset.
        mQueryHandler.postDelayed(mQueryRunnable, FentenexBaseActivity.mPreferenceManager.getInt("autosuggestions_delay", 300));

        displaySuggestions(true);

        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            mUserListView.setVisibility(View.VISIBLE);
        }
        else {
            mUserListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return mUserListView.getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ConversationMessages conversationMessages) {
        mProgressBar.setVisibility(View.GONE);
        // Clearing the flag here allows the scroll listener to request the next older page.
        isLoadingMore = false;
        if (conversationMessages != null) {
            int oldMessageSize = conversationMessages.getGroupMessages().size() > 0 ? conversationMessages.getGroupMessages().size() : 0;
            conversationMessages.addGroupMessages(mConversationMessages != null && mConversationMessages.getGroupMessages() != null ? mConversationMessages.getGroupMessages() : null, true, true);
            if (conversationMessages.getGroupMessages() == null)
                conversationMessages.setGroupMessages(new ArrayList<ConversationMessage>());

            mConversationMessages = conversationMessages;
            mFixtureChatAdapter.notifyDataSetChanged();

            // Check if we need to scroll
            if (!mConversationMessages.isPaged() && oldMessageSize > 0 && mLayoutManager != null) {
                mLayoutManager.smoothScrollToPosition(mStreamChatRecycler, new RecyclerView.State(), 0);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {
        if (moments != null && moments.getMoments() != null) {
            List<HashtagItem> hashtagItemList = moments.getSuggestions(mCurrentQueryToken);
            mUserListView.setAdapter(new HashtagAdapter(hashtagItemList));

            mUserListView.setVisibility(moments != null && moments.getMoments() != null && moments.getMoments().size() > 0 ? View.VISIBLE: View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SystemEvent event) {

        Log.w(TAG, "onEvent " + event);

        switch (event.getEvent()) {
            case 148:
                // Group channel id received, create the group chat
                {
                    Log.d(TAG, "Received GROUP_CHANNEL_ID_SUCCESS");
                    if (!TextUtils.isEmpty(event.getExtraData())) {
                        // The resolved channel id replaces the chat id set in activateChat. The
                        // group chat is created here only when a connection is already
                        // authenticated; otherwise event 201 creates it later.
                        mChannelId = event.getExtraData();

                        if (mConversation != null && mConversation.getGroupItem() != null && mChannelId != null &&
                                mChatConnectionManager != null && mChatConnectionManager.isAuthenticated()) {
                            mChatConnectionManager.createGroupChat(mChannelId, mMessageListener, mSingleChatListener,null);
                            Log.d(TAG, "createGroupChat channelId = " + mChannelId);
                        }
                    }
                }
                break;
            case 45:
                // Set the data and reset the filtered data.
                try {
                    // The JSON extra is parsed into a fresh person source and filtered by the
                    // current token. The result is handed to onReceiveSuggestionsResult under the
                    // same 'user_link' bucket. A JSON error leaves the earlier suggestion list in
                    // place.
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    mUserAdapter.notifyDataSetChanged();
                    List<UserLink> currentSuggestions = people.getSuggestions(mCurrentQueryToken);
                    SuggestionsResult result = new SuggestionsResult(mCurrentQueryToken, currentSuggestions);
                    onReceiveSuggestionsResult(result, "user_link");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                break;
            // Events 200, 202 and 203 all disable Send, and only a 201 enables it again.
            case 200:
                {
                    Log.e(TAG, "Received XMPP_ONLINE");
                    mSend.setEnabled(false);
                    EventBus.getDefault().removeStickyEvent(event);
                }
                break;
            case 201:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Received xmpp connection event " + event.getEvent());
                        // Send is enabled only when the manager reports a connection. The group
                        // chat is created here without the authentication check used for event
                        // 148, as long as a group and a channel id exist.
                        mSend.setEnabled(mChatConnectionManager != null && mChatConnectionManager.isConnected());
                        if (mConversation != null && mConversation.getGroupItem() != null && mChannelId != null
                                && mChatConnectionManager != null) {
                            mChatConnectionManager.createGroupChat(mChannelId, mMessageListener, mSingleChatListener, null);
                            Log.i(TAG, "createGroupChat with channelId = " + mChannelId);
                        }
                        EventBus.getDefault().removeStickyEvent(event);
                    }
                });
                break;
            case 202:
                {
                    Log.e(TAG, "Received XMPP_OFFLINE");
                    mSend.setEnabled(false);
                    EventBus.getDefault().removeStickyEvent(event);
                }
                break;
            case 203:
                {
                    Log.e(TAG, "Received XMPP_RECONNECTING");
                    mSend.setEnabled(false);
                    EventBus.getDefault().removeStickyEvent(event);
                }
                break;
        }
    }

    /**
     * Finds every view, then sets up the chat list, the mentions input and the WebView. It must
     * run before initButtons, which attaches listeners to the views found here.
     */
    private void initUI(View rootView) {

        mPullRefreshLayout = (FentenexSwipeRefreshLayout) rootView.findViewById(R.id.fixtures_swipeRefreshLayout);
        mWebView = (WebView) rootView.findViewById(R.id.fixtures_webview);
        mStatsPager = (ViewPager) rootView.findViewById(R.id.fixtures_pager);
        mStatsPager.setAdapter(new StatsPagerAdapter());
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.fixtures_pb);
        mSlidingLo = (SlidingUpPanelLayout) rootView.findViewById(R.id.fixtures_layout);
        mSlidingBottomLo = (ConstraintLayout) rootView.findViewById(R.id.fixtures_slider);
        mSlideButton = (ImageButton) rootView.findViewById(R.id.fixtures_slider_btn);
        mFABChat = (FloatingActionButton) rootView.findViewById(R.id.fixtures_fab);

        // Initialize chat content
        mStreamChatRecycler = (RecyclerView) rootView.findViewById(R.id.fixtures_recycler);
        mUserListView = (RecyclerView)rootView.findViewById(R.id.fixtures_userlist);
        mSend = (Button)rootView.findViewById(R.id.fixtures_send_button);
        mText = (MentionsEditText) rootView.findViewById(R.id.fixtures_edittext);
        mChatScroll = (ImageButton) rootView.findViewById(R.id.fixtures_scroll);
        mChatScrollText = (TextView) rootView.findViewById(R.id.fixtures_counter);

        // On each move, the chat list asks its parent not to intercept touches, so vertical drags
        // in the list scroll the list instead of being taken by the surrounding layouts. Returning
        // false still leaves the RecyclerView to handle the event itself.
        mStreamChatRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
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

        // The third argument is the reverse-layout flag, as in LinearLayoutManager. Position 0,
        // the newest message, sits at the bottom, and 'scroll to newest' everywhere in this
        // fragment means scrolling to 0.
        mLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.VERTICAL, true);
        mLayoutManager.setStackFromEnd(true);
        mStreamChatRecycler.setLayoutManager(mLayoutManager);
        mFixtureChatAdapter = new StreamChatAdapter();
        mStreamChatRecycler.setAdapter(mFixtureChatAdapter);

        // The user name mention library
        mQueryHandler = new Handler();
        mLinks = new ArrayList<>();
        // Initial person source built from resources. Event 45 replaces it with server results.
        people = new UserLink.PersonLoader(getResources());

        // Minimum token lengths come from preferences: autosuggestions_user_min_key (default 2) as
        // the primary threshold and autosuggestions_hashtag_min_key (default 4) as the secondary
        // one.
        FentenexTokenizerConfig.Builder config = new FentenexTokenizerConfig.Builder();
        config.setThresholdPrimary(FentenexBaseActivity.mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        config.setThresholdSecondary(FentenexBaseActivity.mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mText.setTokenizer(new FentenexTokenizer(config.build()));
        mText.setQueryTokenReceiver(FixtureFragment.this);
        mText.setSuggestionsVisibilityManager(FixtureFragment.this);
        mUserListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with an empty adapter, so the list has one before any suggestion arrives.
        mUserAdapter = new PersonMentionAdapter(new ArrayList<Suggestible>());
        mUserListView.setAdapter(mUserAdapter);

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File URLs may not read other file URLs or other origins. setAllowFileAccess further
            // down still lets the WebView open file URLs.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // disable Web Contents Debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // enable hardware acceleration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer from KitKat on, software layer below it.
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else{
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself. Page-specific handling
                // happens afterwards in onPageFinished through handleUrl.
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.i(TAG, "Loaded page " + url);
                mProgressBar.setVisibility(View.GONE);
                mPullRefreshLayout.setRefreshing(false);
                // handleUrl sees the URL of every finished load, including pages reached through
                // back(), so the chat and tab bar state follow the page being shown.
                handleUrl(url);
            }

        });

        mWebView.setOnKeyListener(new WebView.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // MotionEvent.ACTION_UP has the same value, 1, as KeyEvent.ACTION_UP, so this runs
                // on the back key's release. The result of back() decides whether the key is
                // consumed.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == MotionEvent.ACTION_UP) {
                    return back();
                }
                return false;
            }
        });
    }

    /**
     * Attaches listeners to views found in initUI, so it must run after initUI.
     */
    private void initButtons() {

        mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh web page
                mWebView.reload();
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The text is trimmed first, so blank input sends nothing and no analytics event
                // is logged.
                String text = mText.getText().toString().trim();

                if (!TextUtils.isEmpty(text)) {

                    ((MainActivity)getActivity()).googleAnalyticsSendEvent("GroupConversation", "text", "send");

                    mLastSentText = text;

                    // Save hashtags
                    Matcher tags = GeneralManager.mTagMatcher.matcher(mLastSentText);
                    // Every tag match in the raw text is recorded as a recent hashtag before
                    // mentions are rewritten.
                    while (tags.find()) {
                        FentenexBaseActivity.mGeneralManager.addLastHashtag(tags.group());
                    }

                    if (mLinks != null && mLinks.size() > 0) {

                        StringBuilder builder = new StringBuilder(mLastSentText);

                        // A link is rewritten only if "@nickname" is still in the original text.
                        // Links whose mention was deleted are skipped and then discarded by the
                        // clear after a successful send.
                        for (int index = mLinks.size() - 1; index >= 0; index--) {
                            if (mLastSentText.contains("@" + mLinks.get(index).getNickname())) {
                                ((MainActivity)getActivity()).changeTagToPattern(mLinks.get(index), builder);
                            }
                        }

                        mLastSentText = builder.toString();
                    }

                    // The outgoing entry gets a random UUID id and the current time. This method
                    // does not add it to the list.
                    final ConversationMessage message = new ConversationMessage(UUID.randomUUID().toString(), mLastSentText != null ?  mLastSentText : "", "groupchat", TimeFormats.FORMATTERUTC.format(new Date()), true, false);
                    // The input and links are cleared only when the send call reports success, so a
                    // failed send keeps the draft and its mentions.
                    if (mChatConnectionManager.sendPremiumChatMessage(message)) {
                        mText.setText("");
                        mLinks.clear();
                    }
                }
            }
        });

        mChatScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls to position 0, the newest entry. When the list gets there, the scroll
                // listener hides the button and clears its counter.
                if (mLayoutManager != null && mStreamChatRecycler != null) {
                    mLayoutManager.smoothScrollToPosition(mStreamChatRecycler, new RecyclerView.State(), 0);
                }
            }
        });

        mStreamChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The counts are read on every scroll callback, so the checks below see the
                // current layout.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                // Check if need to load more messages
                if (mConversation != null && mConversationMessages != null && mConversationMessages.getmOldestItemTime() != null &&
                        mConversationMessages.getGroupMessages().size() > 5 && mLayoutManager.findLastVisibleItemPosition() >= totalItemCount - 3 && !isLoadingMore) {

                    // An older page is requested when the last visible position is within 3 of the
                    // end, which is the oldest end in this reversed list; with 40 items, position
                    // 37 triggers it. It also needs more than 5 messages and a known oldest time,
                    // and isLoadingMore blocks repeats until the page arrives.
                    FentenexBaseActivity.mDataManager.requestPremiumGroupMessages(mConversation.getGroupItem().getGroupId(), mConversationMessages.getmOldestItemTime(), false, true);
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                // Position 0 in view means the newest message is visible, so the unread badge is
                // cleared.
                if (firstVisibleItemPosition == 0) {
                    hideChatScroll();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        mSlideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSlidingLo == null)
                    return;

                // Any state other than expanded or anchored, including collapsed, expands the
                // panel. Expanded and anchored collapse it.
                if (mSlidingLo.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED && mSlidingLo.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED) {
                    mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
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

                // Collapsing the panel while a chat is active brings the FAB back, hides the input
                // area and closes the keyboard. When no chat is active, nothing else happens.
                if (newState== SlidingUpPanelLayout.PanelState.COLLAPSED && isChatShown) {
                    showFab();
                    mSlidingBottomLo.setVisibility(View.GONE);
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            }
        });

        mFABChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFab();
                // The FAB hide starts right away; 500 ms later the input area is shown and the
                // panel expanded.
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

    /**
     * Removes the scroll listener together with the bar, so scrolling the page cannot bring the
     * bar back while the page has nav_show=false.
     */
    private void hideBottomBar() {

        if (isBottombarShown) {
            isBottombarShown = false;

            ((MainActivity) getActivity()).hideBottomTabBar();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mWebView.setOnScrollChangeListener(null);
            }
        }
    }

    private void showBottombar() {
        if (!isBottombarShown) {

            isBottombarShown = true;

            // Show Bottom Bar
            ((MainActivity)getActivity()).showBottomTabBar();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Hide the bottom bar when scrolling down, show it when scrolling up
                mWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                        // A positive change means the page scrolled down and hides the bar; a
                        // negative change shows it. For example, oldScrollY 100 and scrollY 140
                        // give +40, which hides the bar, and equal values do nothing.
                        int translHeight = scrollY - oldScrollY;
                        if (translHeight > 0) {
                            if (getActivity() != null && getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).hideBottomTabBar();
                            }
                        } else if (translHeight < 0) {
                            if (getActivity() != null && getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).showBottomTabBar();
                            }
                        }
                    }
                });
            }
        }
    }

    private void hideFab() {

        if (mFABChat != null) {
            mFABChat.hide();
            isFabShown = false;
        }
    }

    private void showFab() {
        if (!isFabShown && mFABChat != null) {
            mFABChat.show();
            isFabShown = true;
        }
    }

    /**
     * Only acts when the button is shown. It resets the counter, slides the button out by
     * fab_translationX over 500 ms, then marks it GONE.
     */
    private void hideChatScroll() {
        if (isChatScrollShown) {
            isChatScrollShown = false;
            mChatScrollCounter = 0;
            // Animate to hide scroll chat button bar
            mChatScroll.animate().translationX(getResources().getDimensionPixelSize(R.dimen.fab_translationX)).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mChatScroll.setVisibility(View.GONE);
                }
            }).start();
            mChatScrollText.setVisibility(View.GONE);
        }
    }

    /**
     * The counter rises on every call, but the slide-in runs only from the hidden state. For
     * example, three messages arriving off screen show the badge with 3. The text is set again
     * after the animation because it may have changed during the 500 ms.
     */
    private void showChatScroll() {
        mChatScrollCounter++;
        mChatScrollText.setText(String.valueOf(mChatScrollCounter));
        if (!isChatScrollShown) {
            isChatScrollShown = true;

            // Animate to show scroll chat button bar
            mChatScroll.setVisibility(View.VISIBLE);
            mChatScroll.setTranslationX(getResources().getDimensionPixelSize(R.dimen.fab_translationX));
            mChatScroll.animate().translationX(0).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mChatScrollText.setVisibility(View.VISIBLE);
                    mChatScrollText.setText(String.valueOf(mChatScrollCounter));
                }
            }).start();
        }
    }

    /**
     * Runs only when no chat is shown and the id is not null. It builds a placeholder group and
     * conversation keyed by the chat id and starts with an empty message list. It then asks for
     * the channel id, which comes back as event 148, and for the first page of history, which
     * comes back as a ConversationMessages event.
     */
    public void activateChat(String chatId) {

        // Check if we are in chat mode
        if (!isChatShown && chatId != null) {
            isChatShown = true;
            showFab();

            GroupItem group = new GroupItem(chatId, null, null, 0, 0, "StreamImage", "LiveChat", "", null, null, false, null, null, null, null);
            ConversationItem conversation = new ConversationItem(chatId, null, null, null, null, null, null, 0, false, null, null);
            mConversation = new GroupConversationItem(group, conversation, null);

            if (mConversationMessages == null)
                mConversationMessages = new ConversationMessages(null, new ArrayList<ConversationMessage>(), false, 0, null, null);
            // The list is emptied even when it was restored from saved state, so a newly activated
            // chat starts without old entries.
            mConversationMessages.setGroupMessages(new ArrayList<ConversationMessage>());

            // Convert to channel ID
            mChannelId = chatId;
            // The chat id serves as the channel id until event 148 delivers the resolved one.
            FentenexBaseActivity.mDataManager.requestChannelId(mChannelId, 2);

            // An existing manager is reconnected when it is not authenticated. The first call only
            // fetches the shared manager and does not connect here.
            if (mChatConnectionManager != null) {
                if (!mChatConnectionManager.isAuthenticated()) {
                    mChatConnectionManager.connectXMPPConnection();
                }
            } else {
                // Get the XMPP connection manager
                mChatConnectionManager = FentenexBaseActivity.mGeneralManager.getChatConnectionManager();
            }

            // History is requested only while the app is in the foreground and online. Otherwise
            // the list stays empty until another ConversationMessages event arrives.
            if (FentenexBaseActivity.mGeneralManager != null && FentenexBaseActivity.mGeneralManager.isAppInForeground() && FentenexBaseActivity.mGeneralManager.isOnline() && mConversation != null && mConversation.getGroupItem().getGroupId() != null) {
                // Request conversation messages
                FentenexBaseActivity.mDataManager.requestPremiumGroupMessages(mConversation.getGroupItem().getGroupId(), null, false, false);
            }
        }
    }

    /**
     * Only acts while a chat is shown. It hides the FAB and input area, collapses the panel and
     * drops the XMPP connection, but keeps the message list and the channel id.
     */
    public void removeChat() {

        if (isChatShown) {
            isChatShown = false;
            hideFab();
            mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            mSlidingBottomLo.setVisibility(View.GONE);

            if (mChatConnectionManager != null) {
                mChatConnectionManager.disconnectXMPP(false);
            }
        }
    }

    /**
     * The indicator is a 'typing' entry at index 0. It is added only when the newest entry is not
     * already one and removed only when it is. Both branches need a non-null first message, so an
     * empty list never shows the indicator.
     */
    private void setTyping(boolean isTyping) {

        Log.w(TAG, "setTyping : " + isTyping);

        if (isTyping) {
            if (mConversationMessages != null && mConversationMessages.getFirstGroupMessage() != null && !mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                mFixtureChatAdapter.add(new ConversationMessage("Typing",  "a", "typing", TimeFormats.FORMATTERUTC.format(new Date()), false, false));
            }
        } else {
            if (mConversationMessages != null && mConversationMessages.getFirstGroupMessage() != null && mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                mFixtureChatAdapter.remove(0);
            }
        }
    }

    /**
     * Binds the entries of mConversationMessages, newest at position 0, and is the single place
     * where listener and broadcast code add or remove entries.
     */
    class StreamChatAdapter extends RecyclerView.Adapter<StreamChatHolder> {

        @Override
        public StreamChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stream_chat_onwhite, parent, false);
            return new StreamChatHolder(v);
        }

        @Override
        public void onBindViewHolder (StreamChatHolder holder,int position) {
            final ConversationMessage message = mConversationMessages.getGroupMessages().get(position);
            // An avatar is loaded only with a user id and an image id that is neither empty nor
            // the text 'null'. The URL is s3_user_url + user id + getURLRelParam(1) + image id +
            // '_r80.png', and any other case shows the default image.
            if (!TextUtils.isEmpty(message.getUserId()) && !TextUtils.isEmpty(message.getUserImageId()) && !message.getUserImageId().equalsIgnoreCase("null")) {
                GlideApp.with(FixtureFragment.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + message.getUserId() + FentenexBaseActivity.getURLRelParam(1) + message.getUserImageId() + "_r80.png")
                        .into(holder.userImage);

            } else {
                // Set to default
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)getActivity()).googleAnalyticsSendEvent("GroupConversation", "ViewProfile", null);
                    // Tapping the avatar opens the own-profile screen when the entry's user id
                    // equals the stored uid, and the other-profile screen otherwise.
                    Intent intent = new Intent(getActivity(), FentenexBaseActivity.mPreferenceManager.getString("uid", "").equals(message.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", new ProfileItem(message.getUserId(), message.getUsername(), message.getUserImageId(), (short) 0, (short) 0, (short) 0, 0, null, null, false, false, false, false, false, null, 0,0, null, 0, 0, 0, new int[0]));
                    startActivity(intent);
                    }
            });

            // Check if this is a join or left user
            if (message.getType().equals("join") || message.getType().equals("left")) {
                // Join and left entries are shown without an avatar, and every other type with
                // one.
                holder.userImage.setVisibility(View.GONE);
            } else {
                holder.userImage.setVisibility(View.VISIBLE);
            }

            holder.userName.setText(message.getUsername());

            // The user id is parsed as a UUID, and its hash modulo 4, made non-negative, picks one
            // of four name colors. For example, a hash of -7 gives -7 % 4 = -3 and abs 3, which is
            // grey3. An empty id uses color 0.
            int randomColor = TextUtils.isEmpty(message.getUserId()) ? 0 : Math.abs(UUID.fromString(message.getUserId()).hashCode() % 4);

            switch (randomColor) {
                case 0:
                    holder.userName.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_light));
                    break;

                case 1:
                    holder.userName.setTextColor(ContextCompat.getColor(getActivity(), R.color.secondary));
                    break;

                case 2:
                    holder.userName.setTextColor(ContextCompat.getColor(getActivity(), R.color.place_holder1_pressed));
                    break;

                case 3:
                    holder.userName.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey3));
                    break;
            }

            holder.text.setText(message.getText());

            // Check if we have links
            if (message.getUserLinks() != null) {

                // Each mention gets a clickable span, searched for from the end of the previous
                // one. For example, with 'hi @ann and @bob' and links ann and bob, ann spans 4 to
                // 7 and bob spans 13 to 16. A name that is not found spans from 0, and the end is
                // clamped to the text length.
                String string = holder.text.getText().toString();
                SpannableString spannableString = new SpannableString(string);
                int startIndex = 0;

                for (final UserLink link : message.getUserLinks()) {

                    String userName = link.getNickname();
                    int spanStart = string.indexOf(userName, startIndex) >= 0 ? string.indexOf(userName, startIndex) : 0;
                    int spanEnd = spanStart + userName.length() <= string.length() ? spanStart + userName.length() : string.length();
                    startIndex = spanEnd;

                    ClickableSpan clickSpan = new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            ((MainActivity)getActivity()).googleAnalyticsSendEvent("GroupConversation", "userTag", null);
                            Intent intent = new Intent(getActivity(), FentenexBaseActivity.mPreferenceManager.getString("uid", "").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(intent);
                        }
                    };
                    spannableString.setSpan(clickSpan, spanStart, spanEnd, 0);
                }

                // LinkMovementMethod is set on the next line so the clickable spans respond to
                // taps.
                holder.text.setText(spannableString);
                // Spannable text
                holder.text.setMovementMethod(new LinkMovementMethod());
            }

            // Url links
            Linkify.addLinks(holder.text, Linkify.WEB_URLS);
            // Web URLs, hashtags matching the tag pattern and csa-scheme text all become links on
            // top of any mention spans.
            LinkifyHash.addLinks(holder.text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(holder.text, AppRegex.SCHEME_PATTEN, "csa://");
            // setListener is called on the LinkifyHash class at every bind, so the listener last
            // set is the one in place. Every row sets the same action, which opens HashtagActivity
            // with the tapped tag.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    ((MainActivity)getActivity()).googleAnalyticsSendEvent("GroupConversation", "Hashtag", null);
                    Intent intent = new Intent(getActivity(), HashtagActivity.class);
                    intent.putExtra("HashTag", hash);
                    startActivity(intent);
                }
            });

            // Long click listener - copy to clip board
            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("App chat", message.getText());
                    clipboard.setPrimaryClip(clip);

                    FentenexBaseActivity.mGeneralManager.playSound(-1, 1);

                    Toast.makeText(getActivity(), getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long press unconsumed after the text is copied
                    // and the toast is shown.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports 0 while the list object or its messages are null, so binding never reads a
            // missing list.
            return mConversationMessages != null && mConversationMessages.getGroupMessages() != null && mConversationMessages.getGroupMessages().size() > 0 ? mConversationMessages.getGroupMessages().size() : 0;
        }

        public void remove(int position) {
            // Removes only when the position is inside the list; an out-of-range position is
            // ignored.
            if (mConversationMessages != null && mConversationMessages.getGroupMessages() != null && mConversationMessages.getGroupMessages().size() > 0 && mConversationMessages.getGroupMessages().size() > position) {
                mConversationMessages.getGroupMessages().remove(position);
                notifyItemRemoved(position);
            }
        }

        public void add(ConversationMessage message) {
            // The message is dropped when no list exists yet, for example before activateChat or
            // restored state has set one up. Inserts are notified at position 0, the newest slot.
            if (mConversationMessages != null && mConversationMessages.getGroupMessages() != null && message != null) {
                mConversationMessages.addGroupMessage(message, true, false);
                notifyItemInserted(0);

                // Own messages, and messages arriving while the first visible position is 3 or
                // less, scroll to the newest entry. For example, with position 10 first on screen,
                // a message from someone else only raises the badge counter.
                if (message.isMine() || (mLayoutManager != null && mLayoutManager.findFirstVisibleItemPosition() <= 3)) {
                    // My messages and messages that are visible to the user should be scrolled
                    mLayoutManager.smoothScrollToPosition(mStreamChatRecycler, new RecyclerView.State(), 0);
                } else {
                    // Messages that are somewhere in the past should be indicated and not scrolled
                    // until the user clicks on the message
                    showChatScroll();
                }
            }
        }
    }

    /**
     * The match statistics pages pageTo shows.
     */
    private class StatsPagerAdapter extends FragmentPagerAdapter {

        StatsPagerAdapter() {
            // The child fragment manager makes the statistics fragments belong to this fragment.
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FixtureScoreboardFragment.newInstance(position);
                case 1:
                    return FixtureStandingsFragment.newInstance(position);
            }
            // Every position other than 0 and 1 gets the team statistics page. With getCount at 3,
            // that is position 2.
            return FixtureTeamStatsFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private static class StreamChatHolder extends RecyclerView.ViewHolder {

        ImageView userImage;
        TextView userName;
        TextView text;

        public StreamChatHolder(View itemView) {
            super(itemView);

            userImage = (ImageView)itemView.findViewById(R.id.chat_item_user_image);
            userName = (TextView)itemView.findViewById(R.id.chat_item_username);
            text = (TextView)itemView.findViewById(R.id.chat_item_text);
        }
    }

    /**
     * Person suggestions shown under the input. Picking one inserts the mention and records it in
     * mLinks for rewriting on send.
     */
    class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(v);
        }


        @Override
        public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {
            final Suggestible suggestible = suggestions.get(i);
            // Only UserLink suggestions are bound. A row for any other type keeps whatever a
            // reused holder last showed.
            if (! (suggestible instanceof UserLink)) {
                return;
            }
            final UserLink userLink = (UserLink) suggestible;
            personViewHolder.name.setText(userLink.getNickname());
            // The location line is shown as the country name from the code, a comma, then the
            // city.
            personViewHolder.location.setText(FentenexBaseActivity.mGeneralManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());

            // The team flag is loaded only for a team id that is neither empty nor the text
            // 'null', and it uses the grey3 color on error.
            if (!TextUtils.isEmpty(userLink.getTeamId()) && !userLink.getTeamId().equalsIgnoreCase("null")) {
            personViewHolder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(FixtureFragment.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + userLink.getTeamId() + "/image_t_xxs.png")
                        .into(personViewHolder.flag);

            } else {
                // INVISIBLE rather than GONE keeps the flag's space, so rows without a team stay
                // aligned.
                personViewHolder.flag.setVisibility(View.INVISIBLE);
            }

            // The avatar URL is s3_user_url + user id + '/profile/' + picture id + '_r120.png',
            // and the default image is used when either id is empty.
            if (!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId())) {
                GlideApp.with(FixtureFragment.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(personViewHolder.userImage);
            } else {
                personViewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            personViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The library inserts the suggestion in the EditText
                    mText.insertMention(userLink);
                    // The indices are derived from the caret after insertion. For example, with
                    // the caret at 10 and nickname 'ann', the start is 10 - 1 - 3 = 6 and the end
                    // is 10.
                    userLink.setStartIndex(mText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mText.getSelectionStart());
                    mLinks.add(userLink);
                    // Clearing the adapter and hiding the list closes the suggestions until the
                    // next query token.
                    mUserListView.setAdapter(null);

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

    private static class PersonViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;

        public PersonViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_link_name);
            location = (TextView) itemView.findViewById(R.id.user_link_location);
            userImage = (ImageView) itemView.findViewById(R.id.user_link_image);
            flag = (ImageView) itemView.findViewById(R.id.user_link_flag);
        }
    }

    /**
     * Hashtag suggestions, bound only for HashtagItem entries. Picking one inserts the tag into
     * the input.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(v);
        }


        @Override
        public void onBindViewHolder(HashtagViewHolder hashtagViewHolder, int i) {
            final Suggestible suggestible = suggestions.get(i);
            if (! (suggestible instanceof HashtagItem)) {
                return;
            }
            final HashtagItem hashtag = (HashtagItem) suggestible;
            hashtagViewHolder.hashtag.setText(hashtag.getHashtag());

            hashtagViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The library inserts the suggestion in the EditText
                    mText.insertMention(hashtag);
                    // Hashtags are not added to mLinks, so sending leaves them as typed, and they
                    // are recorded only through the tag matcher.
                    mUserListView.setAdapter(null);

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

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(View itemView) {
            super(itemView);
            hashtag = (TextView)itemView.findViewById(R.id.item_hashtag_text);
        }
    }
}
