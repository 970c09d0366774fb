package com.fentenex.csa.activities;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.mlkit.nl.smartreply.SmartReply;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.fentenex.csa.R;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.ItemDecorationGridSpacing;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.otaliastudios.cameraview.CameraView;
import im.ene.toro.widget.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * A group chat screen with @-mention and hashtag suggestions, smart replies, emojis, a camera and
 * a bottom action bar.
 */
public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private UserLink.PersonLoader people;

    private List<UserLink> mLinks;

    private Handler mHandler;
    private Handler mQueryHandler;

    private static final int HASH_TRIGGER = 4;
    private static final int USERS_TRIGGER = 2;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarText;
    private ImageView mToolbarImage;
    private Container mChatRecycler;
    private RecyclerView mUserRecycler;
    private RecyclerView mSmartReplyRecycler;
    private ImageButton mChatScroll;

    // Smart replies
    private SmartReplyGenerator smartReply;

    //Presence
    private LinearLayout mPresenceBar;

    //Emojis
    private RecyclerView mEmojiKB;

    //CAMERA
    private FrameLayout mCameraLO;
    private CameraView mCameraView;
    private TextView mCameraTimer;
    private ImageView mCameraTimerIcon;

    //BOTTOM BAR
    private LinearLayout mChatTextBar;
    private FentenexEditText mText;
    private FrameLayout mChatActionsBarLO;
    private LinearLayout mChatActionsBar;
    private ImageButton mAttachment;
    private ImageButton mLocation;
    private ImageButton mQuickVideo;
    private ImageButton mQuickAudio;
    private ImageButton mEmoticon;

    //TRASH
    private LinearLayout mChatTrashLO;
    private ImageButton mTrash;
    private LinearLayout mTrashTextLO;
    private TextView mTrashTime;
    private TextView mTrashText;

    private Button mSend;
    private ProgressBar mProgressBar;

    private LinearLayoutManagerFixed mChatLayoutManager;
    private GroupChatAdapter mChatAdapter;
    private PersonMentionAdapter mUserAdapter;
    private SmartReplyAdapter mSmartReplyAdapter;

    private void initUI () {

        //Toolbar
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mToolbarText = findViewById(R.id.toolbar_text);
        mToolbarImage = findViewById(R.id.toolbar_image);

        //MAIN CHAT RECYCLER
        mChatRecycler = findViewById(R.id.chat_recycler);

        //USER & SMART REPLY RECYCLER
        mUserRecycler = findViewById(R.id.chat_userlist);
        mSmartReplyRecycler = findViewById(R.id.chat_smart_reply_rv);

        mChatScroll = findViewById(R.id.chat_scroll);

        //PRESENCE
        mPresenceBar = findViewById(R.id.chat_presence_lo);

        //EMOJIS
        mEmojiKB = findViewById(R.id.chat_emoji_grid);

        //CAMERA
        mCameraLO = findViewById(R.id.chat_camera_lo);
        mCameraView = findViewById(R.id.chat_camera);
        mCameraTimer = findViewById(R.id.chat_camera_timer);
        mCameraTimerIcon = findViewById(R.id.chat_camera_timer_icon);


        //ACTIONS BAR
        mChatTextBar = findViewById(R.id.chat_bottom_text_lo);
        mChatActionsBarLO = findViewById(R.id.chat_bottom_action_lo);
        mChatActionsBar = findViewById(R.id.chat_bottom_action_inner_lo);
        mChatTrashLO = findViewById(R.id.chat_bottom_action_trash_lo);
        mAttachment = findViewById(R.id.chat_file_attachment_button);
        mLocation = findViewById(R.id.chat_location_button);
        mQuickVideo = findViewById(R.id.chat_fast_video_button);
        mQuickAudio = findViewById(R.id.chat_fast_sound_button);
        mEmoticon = findViewById(R.id.chat_emoticon_button);
        mTrash = findViewById(R.id.chat_trash_button);
        mTrashTextLO = findViewById(R.id.chat_trash_text_lo);
        mTrashTime = findViewById(R.id.chat_trash_time);
        mTrashText = findViewById(R.id.chat_trash_text);
        mSend = findViewById(R.id.chat_send_button);

        //TEXT EDIT
        mText = findViewById(R.id.chat_edittext);

        //LOADER
        mProgressBar = findViewById(R.id.chat_progressbar);

        smartReply = SmartReply.getClient();

        // The presence bar starts hidden.
        mPresenceBar.setVisibility(View.GONE);

        //CHAT LIST
        mChatLayoutManager = new LinearLayoutManagerFixed(this, RecyclerView.VERTICAL, true);
        // The third constructor argument reverses the layout, so item 0 is drawn at the bottom of
        // the chat list.
        mChatRecycler.setLayoutManager (mChatLayoutManager);

        mChatRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 10));
        mChatAdapter = new GroupChatAdapter();
        mChatRecycler.setAdapter(mChatAdapter);

        //EMOJIS
        final int spanCount = 3;
        final int spacing = 20;
        final boolean includeEdge = true;
        // The grid decoration and the GridLayoutManager below share spanCount, so the 20 px
        // spacing lines up with the three columns. Change both together.
        mEmojiKB.addItemDecoration(new ItemDecorationGridSpacing(spanCount, spacing, includeEdge));
        mEmojiKB.setLayoutManager(new GridLayoutManager(this, spanCount));

        // A no-argument Handler binds to the Looper of the calling thread, and its posts run on
        // that thread.
        mQueryHandler = new Handler();

        //TAGGING
        mLinks = new ArrayList<>();

        people = new UserLink.PersonLoader(getResources ());

        FentenexTokenizerConfig.Builder builder = new FentenexTokenizerConfig.Builder();
        // The stored preference wins over the default. By default a user mention needs
        // USERS_TRIGGER (2) and a hashtag needs HASH_TRIGGER (4), going by the constant names.
        builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", USERS_TRIGGER));
        builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", HASH_TRIGGER));
        // The tokenizer is installed before this activity registers as the query receiver, so
        // queries are built with the configured thresholds.
        mText.setTokenizer(new FentenexTokenizer(builder.build()));
        mText.setQueryTokenReceiver(this);
        // This activity decides when the mention list is shown or hidden, through the
        // SuggestionsVisibilityManager methods.
        mText.setSuggestionsVisibilityManager(this);

        //USER LIST
        mUserRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The mention adapter starts with an empty list, so no suggestions show until a query
        // fills it.
        mUserAdapter = new PersonMentionAdapter(new ArrayList<UserLink>());
        mUserRecycler.setAdapter(mUserAdapter);

        //SMART REPLY
        mSmartReplyRecycler.setLayoutManager(new LinearLayoutManagerFixed(this, LinearLayoutManager.HORIZONTAL, true));
        // The smart reply row is horizontal and reversed, with 8 px dividers. The main list uses
        // 10 px vertical ones.
        mSmartReplyRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.HORIZONTAL, 8));
        mSmartReplyAdapter = new SmartReplyAdapter();
        mSmartReplyRecycler.setAdapter(mSmartReplyAdapter);

        setSupportActionBar(mToolbar);
        // getSupportActionBar() only returns the toolbar after setSupportActionBar() on the line
        // above, so these calls must stay after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Send starts disabled.
        mSend.setEnabled(false);

        // This Handler binds to the calling thread's Looper in the same way as mQueryHandler.
        mHandler = new Handler();

        // This runs after setSupportActionBar(), so it sees the installed toolbar.
        updateActionBar();

        //BOTTOM BAR ACTIONS

        // Hide the action bar while the soft keyboard is shown
        KeyboardUtils.addKeyboardVisibilityListener(getWindow().getDecorView().findViewById(android.R.id.content), new KeyboardUtils.OnKeyboardVisibiltyListener() {
            @Override
            public void onVisibilityChange(boolean keyboardVisible) {
                if (keyboardVisible) {
                    // GONE, not INVISIBLE, gives the action bar's space back to the layout while
                    // the keyboard is up.
                    mChatActionsBarLO.setVisibility(View.GONE);
                 } else {
                    // The action bar comes back whenever the keyboard hides, whatever its state
                    // was before.
                    mChatActionsBarLO.setVisibility(View.VISIBLE);

                }
            }
        });

    }

}
