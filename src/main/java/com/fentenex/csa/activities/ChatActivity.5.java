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

public class ChatActivity extends FentenexBaseActivity
        implements
        QueryTokenReceiver,
        SuggestionsVisibilityManager,
        SuggestionsResultListener {

    private Handler mHandler;

    // UI elements
    private Toolbar mToolbar;
    private ImageView mToolbarImage;
    private TextView mToolbarTitle, mToolbarText;
    private LinearLayout mPresenceBar;
    private FrameLayout mCameraLO, mChatActionsBarLO;
    private Button mSend, mAccept, mDecline;
    private ImageButton mAttachment, mLocation, mQuickVideo, mQuickAudio, mEmoticon, mChatScroll, mTrash;
    private RecyclerView mEmojiKB, mUserRecycler, mSmartReplyRecycler;
    private Container mChatRecycler;
    private ProgressBar mProgressBar;
    private CameraView mCameraView;
    private TextView mPresence, mCameraTimer, mTrashTime, mTrashText;
    private ImageView mCameraTimerIcon;
    private FentenexEditText mText;
    private LinearLayout mChatTextBar, mChatRequestOverlayLo, mChatActionsBar, mChatTrashLO, mTrashTextLO;
    private ChatAdapter mChatAdapter;
    private LinearLayoutManagerFixed mChatLayoutManager;
    private Handler mQueryHandler;
    private UserLink.PersonLoader people;
    private SmartReplyGenerator smartReply;
    private List<UserLink> mLinks;
    private PersonMentionAdapter mUserAdapter;
    private SmartReplyAdapter mSmartReplyAdapter;
    private boolean mIsRequest;

    /**
     * This method binds every view with findViewById, so it must run after the layout has been
     * set. Otherwise every field here stays null.
     */
    private void initUI(){
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mToolbarText = findViewById(R.id.toolbar_text);
        mToolbarImage = findViewById(R.id.toolbar_image);
        mPresenceBar = findViewById(R.id.chat_presence_lo);
        mPresence = findViewById(R.id.chat_presence);
        mChatRecycler = findViewById(R.id.chat_recycler);
        mChatScroll = findViewById(R.id.chat_scroll);
        mUserRecycler = findViewById(R.id.chat_userlist);
        mSmartReplyRecycler = findViewById(R.id.chat_smart_reply_rv);
        mEmojiKB = findViewById(R.id.chat_emoji_grid);
        mCameraLO = findViewById(R.id.chat_camera_lo);
        mCameraView = findViewById(R.id.chat_camera);
        mCameraTimer = findViewById(R.id.chat_camera_timer);
        mCameraTimerIcon = findViewById(R.id.chat_camera_timer_icon);
        mChatTextBar = findViewById(R.id.chat_bottom_text_lo);
        mChatRequestOverlayLo = findViewById(R.id.chat_bottom_overlay_lo);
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
        mAccept = findViewById(R.id.chat_bottom_overlay_accept);
        mDecline = findViewById(R.id.chat_bottom_overlay_decline);
        mSend = findViewById(R.id.chat_send_button);
        mText = findViewById(R.id.chat_edittext);
        mProgressBar = findViewById(R.id.chat_progressbar);
        smartReply = SmartReply.getClient();

        // The third argument reverses the layout, so adapter position 0 is drawn at the bottom and
        // the list fills upward from the input bar.
        mChatLayoutManager = new LinearLayoutManagerFixed(this, LinearLayoutManager.VERTICAL, true);
        mChatRecycler.setLayoutManager(mChatLayoutManager);
        mChatRecycler.addItemDecoration(new ItemDecorationDivider(this,LinearLayoutManager.VERTICAL, 10));
        mChatAdapter = new ChatAdapter();
        mChatRecycler.setAdapter(mChatAdapter);
        // The spacing decoration's column count must match the span count of 3 given to the
        // GridLayoutManager below, or the gaps will not line up.
        mEmojiKB.addItemDecoration(new ItemDecorationGridSpacing(3, 20, true)); // 3 columns
        mEmojiKB.setLayoutManager(new GridLayoutManager(this, 3));
        //load users
        mQueryHandler = new Handler();
        mLinks = new ArrayList<>();
        people = new UserLink.PersonLoader(this.getResources());

        FentenexTokenizerConfig.Builder builder = new FentenexTokenizerConfig.Builder();
        // These minimum query lengths come from preferences and fall back to 2 for user mentions
        // and 4 for hashtags when the keys are unset.
        builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        // The tokenizer is built once from these thresholds, so later changes to the preferences
        // take effect only the next time initUI runs.
        mText.setTokenizer(new FentenexTokenizer(builder.build()));
        mText.setQueryTokenReceiver(this);
        mText.setSuggestionsVisibilityManager(this);
        mUserRecycler.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<>());
        mUserRecycler.setAdapter(mUserAdapter);

        // Reversed like the chat list, this row starts at the right edge, so the first suggestion
        // sits at the right end.
        mSmartReplyRecycler.setLayoutManager(new LinearLayoutManagerFixed(this, LinearLayoutManager.HORIZONTAL, true));
        mSmartReplyRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.HORIZONTAL, 8));
        mSmartReplyAdapter = new SmartReplyAdapter();
        mSmartReplyRecycler.setAdapter(mSmartReplyAdapter);

        // setSupportActionBar must come first, because getSupportActionBar returns null until a
        // toolbar is installed, and the two calls below would then throw.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The send button starts disabled, and nothing in this method enables it.
        mSend.setEnabled(false);
        mHandler = new Handler();

        updateActionBar();

        // While the soft keyboard is open, the action bar is removed from layout to give the
        // message list more room, and it is shown again when the keyboard closes.
        KeyboardUtils.addKeyboardVisibilityListener(getWindow().getDecorView().findViewById(android.R.id.content), new KeyboardUtils.OnKeyboardVisibiltyListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                if (visible) {
                    mChatActionsBarLO.setVisibility(View.GONE);
                } else {
                    mChatActionsBarLO.setVisibility(View.VISIBLE);
                }
            }
        });

        // mIsRequest is read only here, so it must be set before initUI runs. In request mode the
        // accept and decline overlay replaces both the text bar and the action bar.
        if(mIsRequest){
            mChatRequestOverlayLo.setVisibility(View.VISIBLE);
            mChatActionsBarLO.setVisibility(View.GONE);
            mChatTextBar.setVisibility(View.GONE);
        }
    }
}
