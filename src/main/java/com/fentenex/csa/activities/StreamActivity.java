/*
 * Runs one live video stream screen for the stream owner, an invited co-host or a viewer,
 * combining an Agora video channel, an XMPP group chat and an ExoPlayer that loops bundled clips
 * while no live video is shown. The stream and role come from the intent or saved state. initUI
 * then configures the engine and either starts a local camera preview or requests the stream view,
 * and each StreamItem later delivered on the EventBus decides by its stream state whether to join
 * the channel, play an end clip, poll again or hand off to VideoChatActivity. SystemEvents drive
 * the go-live, join and end requests and the viewer counter poll, while Agora callbacks place
 * remote users into the primary container or the co-host list tracked in mUidsList and mUsers.
 * Chat arrives through Smack listeners and a local broadcast receiver that live between onResume
 * and onPause, and the player and engine are torn down in onPause once the activity is finishing.
 */
package com.fentenex.csa.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupConversationItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.agora.openlive.model.AGEventHandler;
import com.fentenex.core.utility.agora.openlive.model.VideoStatusData;
import com.fentenex.core.utility.xmpp.ChatAgoraHostExtension;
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
import com.fentenex.csa.listeners.FentenexExoplayerAnalyticsListener;
import com.fentenex.csa.managers.ChatConnectionManager;
import com.fentenex.csa.managers.GeneralManager;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.tokenization.QueryToken;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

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
 * Registered as the engine event handler in both workThreadInited and initUIandEvent and removed
 * in deInitUIandEvent. The callbacks below that touch views wrap that work in runOnUiThread.
 */
public class StreamActivity extends FentenexStreamBaseActivity implements AGEventHandler {

    private static final String TAG = "StreamActivity";

    /**
     * Go-live button states. In DISABLED a click sends a join request, which is the path used by a
     * viewer allowed to co-host. In ENABLED a local preview is ready and a click starts the five
     * second countdown. In STREAMING a click asks whether to quit.
     */
    public static final int STATUS_DISABLED = 0;
    public static final int STATUS_ENABLED = 1;
    public static final int STATUS_STREAMING = 2;

    /**
     * Which page the bottom ViewPager shows: chat on page 0 or the co-host list on page 1.
     * BOTTOM_GONE is only recorded by setBottomView and never moves the pager.
     */
    public static final int BOTTOM_CHAT = 0;
    public static final int BOTTOM_COHOST = 1;
    public static final int BOTTOM_GONE = 2;

    /**
     * Bundled clips for the looping player. VIDEO_START plays at setup. VIDEO_END plays for stream
     * states 2, 3 and 4 and after the prime broadcaster leaves. VIDEO_END_NO_VOD plays for state
     * 5.
     */
    private static final String VIDEO_END = "asset:///stream_end_up_shortly.mp4";
    private static final String VIDEO_END_NO_VOD = "asset:///stream_end.mp4";
    private static final String VIDEO_START = "asset:///stream_start.mp4";

    /**
     * Top of the engine's playback volume scale: the device music volume is mapped onto 0..400
     * through mVolumeNormalizer before it goes to adjustPlaybackSignalVolume.
     */
    public static final int AGORA_MAX_VOLUME = 400;

    /**
     * Milliseconds the zoom slider stays fully visible after its last change before
     * seekViewRemoveRunnable fades it out.
     */
    private static final int ZOOM_SEEKBAR_DELAY = 4000;

    /**
     * Poll delays in milliseconds. The stream-state poll is posted 2 s after a state-2 StreamItem,
     * and the viewer counter is polled again 10 s after each counter event.
     */
    private static final int STREAM_STATE_POLING_TIME = 2000;
    private static final int STREAM_PARTICIPATES_COUNTER_POLING_TIME = 10000;

    /**
     * Current stream snapshot, replaced by every StreamItem event and saved under stream_item.
     * initUI reads it directly, so handleIntent or the saved state has to supply it before initUI
     * runs.
     */
    protected StreamItem mStream;
    protected FeedItem mFeedItem;
    /**
     * Loaded group-chat history. handleIntent seeds an empty one, and each ConversationMessages
     * event replaces it after merging the old list into the new page.
     */
    protected ConversationMessages mConversationMessages;
    /**
     * Group chat for the stream, keyed by the stream's feed id. It is built in handleIntent for
     * viewers and in the live branch of the StreamItem handler for broadcasters, and
     * createGroupChat is only called while it is set.
     */
    protected GroupConversationItem mConversation;

    /**
     * Tile data for the main video (mPrimeData) and for this user's co-host preview
     * (mSecondaryData). The camera and mic toggles write their mStatus field.
     */
    protected VideoStatusData mPrimeData;
    protected VideoStatusData mSecondaryData;

    protected FrameLayout mPrimaryContainer;
    protected FrameLayout mSecondaryContainer;
    private PlayerView mPlayerView;

    // this is where we keep the participants data
    protected ArrayList<VideoStatusData> mUsers = new ArrayList<>();

    /**
     * Fetched from GeneralManager the first time onResume or the live StreamItem branch finds it
     * null. Both places reconnect it when it is present but not authenticated.
     */
    protected ChatConnectionManager mChatConnectionManager;

    private String mLastSentText;

    private TextView mCountDown;
    private View mCountDownBG;
    private CountDownTimer mCountDownTimer;
    /**
     * True only while the go-live countdown runs. A click on the button during that time cancels
     * the countdown instead of acting on mStreamStatus.
     */
    private boolean mIsCountDown;
    private boolean mIsTestMode;
    private Button mGoLive;
    private Button mTest;
    private TextView mTestQuality;
    private ImageButton mBack;
    private ImageButton mSettings;
    private ImageView mHostImage;
    private ImageView mHostFlag;
    private TextView mHostName;
    private View mConttrolsDivider;
    private ImageButton mMic;
    private ImageButton mCam;
    private ImageButton mRotate;
    private ImageButton mFlash;
    private SeekBar mZoom;
    /**
     * Maximum camera zoom factor, read from the engine one second after the broadcaster preview
     * starts. The slider's 0..100 progress is scaled by it.
     */
    private float mMaxZoom;
    private TextView mLiveDescription;
    private TextView mLiveCount;
    private ImageView mLiveIcon;
    private ImageView mUnlocked;
    private TextView mPaid;
    private LinearLayout mMuteOverlayLo;
    private LinearLayout mSecondaryMuteOverlayLo;
    private DefaultTrackSelector mTrackSelector;
    private MediaSource mMediaSource;
    private SimpleExoPlayer mPlayer;
    private DataSource.Factory mDataSourceFactory;

    /**
     * One of the BOTTOM_ constants, kept up to date by setBottomView. It decides which fragment's
     * page switcher is shown when chat or co-host changes arrive.
     */
    private int mBottomViewState = 0;
    /**
     * Role value tested by isBroadcaster. It comes from the intent or saved state, becomes 1 in
     * doSetupAsCohost, and returns to 2 when a co-host quits or when the prime broadcaster leaves.
     */
    private int mRole;
    /**
     * One of the STATUS_ constants. It selects what a go-live click does and whether back asks for
     * confirmation.
     */
    private int mStreamStatus = 0;

    /**
     * Group chat listener built in initVideoAndChat and passed to createGroupChat together with
     * mSingleChatListener.
     */
    private MessageListener mMessageListener;

    private IncomingChatMessageListener mSingleChatListener;

    /**
     * Registered in onResume and unregistered in onPause, so local service broadcasts are only
     * handled while the screen is resumed.
     */
    private BroadcastReceiver mServiceReceiver;

    private AudioManager mAudioManager;
    /**
     * Factor from device music volume steps to the engine scale. With AGORA_MAX_VOLUME 400 and a
     * 15-step stream it is 26.67, so step 7 becomes (int) 186.67 = 186.
     */
    private float mVolumeNormalizer;

    /**
     * Query token passed to getSuggestions when user-link results or Moments arrive, so the
     * suggestions are filtered against it.
     */
    private QueryToken mCurrentQueryToken;
    /**
     * Rebuilt from the JSON array of each user-link result event, then asked for suggestions.
     */
    private UserLink.PersonLoader people;

    private ViewPager2 mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Latest fragments created by PagerAdapter. They stay null until the pager creates them, which
     * is why most callers check them first.
     */
    private StreamChatFragment mChatFragment;
    private StreamCohostFragment mCohostFragment;

    private Guideline mViewPagerGuideline;
    private HashMap<Integer, SurfaceView> mUidsList = new HashMap<>(); // uid = 0 || uid == EngineConfig.mUid

    /**
     * Group chat room id. For both viewers and broadcasters it is set to the stream's feed id, and
     * a group-channel event can replace it with the id carried in its extra data.
     */
    private String mChannelId;
    /**
     * Set by the first doLeaveChannel, so the channel is left and the preview stopped at most
     * once. No code in this class sets it back to false.
     */
    private boolean isLeaving = false;
    /**
     * Tracks the resumed state so the interstitial callback can choose between requesting the
     * stream now and deferring the request to onResume through isLoadStreamOnResume.
     */
    private boolean isResumed = false;
    private boolean isLoadStreamOnResume = false;
    /**
     * Pager page restored from saved state and applied without animation in initUI.
     */
    private int mPreviousPosition = 0;

    /**
     * Fades the zoom slider to transparent over 500 ms. onProgressChanged removes and reposts it,
     * so the fade starts ZOOM_SEEKBAR_DELAY after the last change; the view only changes alpha and
     * stays VISIBLE.
     */
    private Runnable seekViewRemoveRunnable = new Runnable() {
        @Override
        public void run() {
            if (mZoom != null) {
                mZoom.animate().alpha(0.0f).setDuration(500).start();
            }
        }
    };

    /**
     * Two-page adapter: position 1 is the co-host list and any other position is the chat. Each
     * created fragment is also stored in its field so the activity can call it directly, and a
     * recreated page overwrites that field with the new instance.
     */
    private class PagerAdapter extends FragmentStateAdapter {
        public PagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 1) {
                mCohostFragment  = new StreamCohostFragment();
                return mCohostFragment;
            } else {
                mChatFragment = new StreamChatFragment();
                return mChatFragment;
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    /**
     * Main-thread handler shared by both poll runnables. It is created in onCreate and cleared in
     * onDestroy after their callbacks are removed.
     */
    private Handler mMainCyclicHandler;
    /**
     * One-shot stream-state poll: it requests the stream view once and never reposts itself,
     * because the state-2 branch of the StreamItem handler schedules it again. While the app is
     * backgrounded or offline a run sends nothing.
     */
    private Runnable cyclicRunner = new Runnable() {
        @Override
        public void run() {
            if (mGeneralManager.isAppInForeground() && mGeneralManager.isOnline()) {
                if (mStream != null) {
                    mDataManager.requestStreamView(mStream.getChannelId(), mStream.getFeedId());
                }
            }
        }};

        /**
         * One-shot viewer counter poll, started by the view-success event and by a live
         * StreamItem. The counter event handler reposts it 10 s later, so a run that sends nothing
         * is not followed by another until one of those events arrives again.
         */
        private Runnable cyclicCounterPoll = new Runnable() {
            @Override
            public void run() {
                if (mGeneralManager.isAppInForeground() && mGeneralManager.isOnline()) {
                    if (mStream != null) {
                        mDataManager.requestStreamParticipantCounter(mStream.getChannelId());
                    }
                }
            }};
            /**
             * Restores the conversation, history, stream, role, feed item and pager page under the
             * keys that onSaveInstanceState writes; a restored mStream later makes initUIandEvent
             * skip handleIntent. The volume normalizer divides AGORA_MAX_VOLUME by the music
             * stream's maximum, and the handler created here binds to the main looper because
             * onCreate runs on the main thread.
             */
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_stream);
                if (savedInstanceState != null) {
                    mConversation = (GroupConversationItem) savedInstanceState.getSerializable("conversation");
                    mConversationMessages = (ConversationMessages) savedInstanceState.getSerializable("conversation_messages");
                    mStream = (StreamItem) savedInstanceState.getSerializable("stream_item");
                    mRole = savedInstanceState.getInt("role");
                    mFeedItem = (FeedItem) savedInstanceState.getSerializable("feed_item");
                    mPreviousPosition = savedInstanceState.getInt("ViewPagerPosition", 0);
                }
                mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                mVolumeNormalizer = (float) AGORA_MAX_VOLUME / maxVolume;
                mMainCyclicHandler = new Handler();
            }

    /**
     * True only for role 1 when the stored signed-in uid equals the host's user id. This separates
     * the stream owner from a co-host, who also holds role 1.
     */
    private boolean isOriginalBroadcaster(int role) {
        return role == 1 && mStream != null && mStream.getHost() != null &&
                mPreferenceManager.getString("uid", "").equals(mStream.getHost().getUserId());
    }

    /**
     * Compares an engine uid with the host's Agora id. doRemoveRemoteUi uses it to detect that the
     * prime broadcaster went offline.
     */
    private boolean isRemoteOriginalBroadcaster(int uid) {
        return mStream != null && mStream.getHost() != null &&
                mStream.getHost().getAgoraId() == uid;
    }

    /**
     * Checks the role held in the engine config instead of mRole. doLeaveChannel and
     * onJoinChannelSuccess use this form.
     */
    private boolean isBroadcaster() {
        return isBroadcaster(config().mClientRole);
    }

    /**
     * Registers this activity for engine callbacks once the worker thread is ready; event() can
     * still be null at this point, hence the check.
     */
    @Override
    public void workThreadInited() {
            if (event() != null) {
                event().addEventHandler(this);
            }
    }

    /**
     * When mStream was restored from saved state, handleIntent is skipped and the stream is posted
     * on the EventBus after the views exist, so onMessageEvent(StreamItem) rebuilds the UI that
     * depends on stream state. A fresh start reads the intent instead and posts nothing.
     */
    @Override
    protected void initUIandEvent() {
        if (event() != null) {
            event().addEventHandler(this);
        }
        boolean postStream = true;
        if (mStream == null) {
            postStream = false;
            handleIntent();
        }
        initUI();
        initButtons();
        if (postStream) {
            EventBus.getDefault().post(mStream);
        }
        googleAnalyticsSendScreen("/m/Stream/Live");
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gets or reconnects the chat connection, reloads group history for the current conversation,
     * and registers a receiver for local service broadcasts in the group-chat category. A stream
     * load deferred while paused is sent here, and isResumed is set last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (mChatConnectionManager == null) {
            mChatConnectionManager = mGeneralManager.getChatConnectionManager();
        } else if (!mChatConnectionManager.isAuthenticated()) {
            mChatConnectionManager.connectXMPPConnection();
        }
        if (mGeneralManager != null && mGeneralManager.isAppInForeground() && mGeneralManager.isOnline() &&
                mConversation != null && mConversation.getGroupItem().getGroupId() != null) {
            mDataManager.requestPremiumGroupMessages(mConversation.getGroupItem().getGroupId(), null, false, false);
        }
        IntentFilter intentFilter = new IntentFilter("com.fentenex.csa.SERVICE_BROADCAST");
        intentFilter.addCategory("com.fentenex.csa.GROUPCHAT");
        // Receives two kinds of broadcast. Type 1 plays a sound and shows a shutter built from the
        // Chat* extras, with the sender's avatar loaded from s3_user_url + sender uid + /profile/
        // + picture id + _r120.png. Type 7 carries group events, split by SubType. Any other type
        // is ignored.
        mServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1) {
                        mGeneralManager.playSound(8, 1);
                        showShutterMessage(intent.getStringExtra("ChatMessageTitle"),
                                intent.getStringExtra("ChatMessageText"), -1, 3,
                                intent.getStringExtra("ChatMessageType"),
                                mPreferenceManager.getString("s3_user_url", "") +
                                        intent.getStringExtra("ChatFromUid") + "/profile/" +
                                        intent.getStringExtra("ChatFromPUid") + "_r120.png", null);
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7) {
                        mGeneralManager.playSound(8, 1);
                        if (intent.hasExtra("SubType")) {
                            // For msg, a message for the current group is converted to readable
                            // form and appended to the chat list. A message for any other group
                            // becomes a shutter titled with the sender name, the word from, and
                            // the group name.
                            if (intent.getStringExtra("SubType").equals("msg")) {
                                if (mConversation != null && intent.getStringExtra("GroupId").equals(mConversation.getGroupItem().getGroupId())) {
                                    ConversationMessage groupMessage = new ConversationMessage(intent);
                                    mGeneralManager.convertToReadable(groupMessage);
                                    mChatFragment.getChatAdapter().add(groupMessage);
                                } else {
                                    showShutterMessage(intent.getStringExtra("GroupMessageFromName") + " from " +
                                                    intent.getStringExtra("GroupName"),
                                            intent.getStringExtra("GroupMessageText"),
                                            R.drawable.ic_push_notification_group, 3,
                                            intent.getStringExtra("ChatMessageType"),
                                            mPreferenceManager.getString("s3_user_url", "") +
                                                    intent.getStringExtra("GroupMessageFromId") + "/profile/" +
                                                    intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                                }
                            } else if (intent.getStringExtra("SubType").equals("closed")) {
                                // For closed, only a closure of the current group opens a dialog,
                                // and its OK button finishes the activity. Closures of other
                                // groups are ignored.
                                if (mConversation != null && intent.getStringExtra("GroupId").equals(mConversation.getGroupItem().getGroupId())) {
                                    showGeneralDialog(getString(R.string.close_group),
                                            getString(R.string.the_admin_closed_the_group),
                                            getString(R.string.ok),
                                            null,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            },
                                            null,
                                            false);
                                }
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, intentFilter);
        // Resumes whichever clip the player last prepared; onPause pauses it.
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.getPlaybackState();
        }
        muteAll(false);
        // The interstitial callback ran while the screen was paused, so its stream view and
        // channel id requests are sent now and the flag is cleared so they go out once.
        if (isLoadStreamOnResume) {
            mDataManager.requestStreamView(mStream.getChannelId(), mStream.getFeedId());
            mDataManager.requestChannelId(mChannelId, 0);
            isLoadStreamOnResume = false;
        }
        isResumed = true;
    }

    /**
     * Pauses the clip, unregisters the receiver, drops the XMPP connection and mutes. When the
     * activity is finishing it then stops and releases the player and tears down the engine;
     * onDestroy only clears the poll callbacks, so this is where that teardown happens.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
            mPlayer.getPlaybackState();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        if (mChatConnectionManager != null) {
                mChatConnectionManager.disconnectXMPP(false);
                Log.w(TAG, "mChatConnectionManager disconnectXMPP");
            }
        muteAll(true);
        super.onPause();
        isResumed = false;

        if (isFinishing()) {
            Log.d(TAG, "onDestroy");
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
            }
            deInitUIandEvent();
        }
    }

    @Override
    protected void onStop(){
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Removes both pending polls so neither runs after destruction, then drops the handler
     * reference.
     */
    @Override
    public void onDestroy() {
        if (mMainCyclicHandler != null) {
            mMainCyclicHandler.removeCallbacks(cyclicRunner);
            mMainCyclicHandler.removeCallbacks(cyclicCounterPoll);
            mMainCyclicHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Passes the new configuration to both fragments and resizes the co-host tile and its mute
     * overlay together. Landscape moves the pager guideline to 15% with an 80x114 dp tile 10 dp
     * from the top; portrait moves it to 40% with a 116x136 dp tile 50 dp from the top.
     * applyDimension converts dp to pixels, so 114 dp at density 2.0 is 228 px.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG,"onConfigurationChanged " + newConfig);
        if (mCohostFragment != null) {
            mCohostFragment.setConfiguration(newConfig);
        }
        if (mChatFragment != null) {
            mChatFragment.setConfiguration(newConfig);
        }
        if (mSecondaryContainer != null && mSecondaryMuteOverlayLo != null) {
            ViewGroup.MarginLayoutParams secondaryContainerLayoutParams = (ViewGroup.MarginLayoutParams) mSecondaryContainer.getLayoutParams();
            ViewGroup.MarginLayoutParams muteOverlayContainerLayoutParams = (ViewGroup.MarginLayoutParams) mSecondaryMuteOverlayLo.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mViewPagerGuideline.setGuidelinePercent(0.15f);
                secondaryContainerLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114, getResources().getDisplayMetrics());
                secondaryContainerLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                secondaryContainerLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                muteOverlayContainerLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114, getResources().getDisplayMetrics());
                muteOverlayContainerLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                muteOverlayContainerLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mViewPagerGuideline.setGuidelinePercent(0.4f);
                secondaryContainerLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 136, getResources().getDisplayMetrics());
                secondaryContainerLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 116, getResources().getDisplayMetrics());
                secondaryContainerLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                muteOverlayContainerLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 136, getResources().getDisplayMetrics());
                muteOverlayContainerLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 116, getResources().getDisplayMetrics());
                muteOverlayContainerLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            }
            mSecondaryContainer.setLayoutParams(secondaryContainerLayoutParams);
            mSecondaryMuteOverlayLo.setLayoutParams(muteOverlayContainerLayoutParams);
        }
    }

    /**
     * While streaming, back asks for confirmation. The stream owner then requests the stream end,
     * and a co-host drops to role 2, reconfigures the engine and runs stopInteraction with Go Live
     * disabled. In any other state back leaves the channel, locks portrait and closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (mStreamStatus == STATUS_STREAMING) {
            showGeneralDialog(getString(R.string.quit),
                    getString(R.string.quit_broadcast),
                    getString(R.string.yes),
                    getString(R.string.no),
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isOriginalBroadcaster(mRole)) {
                                mDataManager.requestStreamEnd(mStream.getChannelId(), mStream.getFeedId(), false);
                            } else {
                                mRole = 2;
                                doConfigEngine(2);
                                stopInteraction(worker().getEngineConfig().mUid);
                                mGoLive.setEnabled(false);
                            }
                        }
                    },
                    null,
                    null,
                    null,
                    false);
        } else {
            doLeaveChannel();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onBackPressed();
        }
    }


    /**
     * Returning false keeps any options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * On either volume key the engine's playback volume is set to the music stream level times
     * mVolumeNormalizer; for example, level 15 of 15 gives 400. The key is then passed on to
     * super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_VOLUME_UP || i == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int mAgoraOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            rtcEngine().adjustPlaybackSignalVolume((int) (mAgoraOriginalVolume * mVolumeNormalizer));
        }
        return super.onKeyDown(i, keyEvent);
    }

    /**
     * Writes the same keys that onCreate restores. The pager page is saved only once initUI has
     * created the pager.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("conversation_messages", mConversationMessages);
        outState.putSerializable("conversation", mConversation);
        outState.putSerializable("stream_item", mStream);
        outState.putInt("role", mRole);
        outState.putSerializable("feed_item", mFeedItem);
        if (mViewPager != null) {
            outState.putInt("ViewPagerPosition", mViewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);

    }

    /*########################################################
    ##
    ## EVENT BUS
    ##
    ########################################################*/

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        // Handles sticky SystemEvents on the main thread. The connection-state cases remove their
        // sticky event so it is not delivered again on the next registration, and ids not listed
        // here go to the base class.
        Log.w(TAG, "onEvent " + event);
        short eventId = event.getEvent();
        switch (eventId) {
            // Enables sending only if the connection reports connected, and joins the room once a
            // conversation and room id are known. The sticky event is removed inside the posted
            // runnable.
            case 201:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Received xmpp connection event " + event.getEvent());
                        if (mChatFragment != null) {
                            mChatFragment.setSendEnabled(mChatConnectionManager != null && mChatConnectionManager.isConnected());
                        }
                        if (mConversation != null && mConversation.getGroupItem() != null && mChannelId != null) {
                                if (mChatConnectionManager != null) {
                                    mChatConnectionManager.createGroupChat(mChannelId, mMessageListener, mSingleChatListener, null);
                                    Log.e(TAG, "createGroupChat with channelId = " + mChannelId);
                            }
                        }
                        EventBus.getDefault().removeStickyEvent(event);
                    }
                });
                break;
            // These three connection states all disable sending until the connected case enables
            // it again.
            case 200:
                Log.d(TAG, "Received XMPP_ONLINE");
                if (mChatFragment  != null) {
                    mChatFragment.setSendEnabled(false);
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 202:
                Log.d(TAG, "Received XMPP_OFFLINE");
                if (mChatFragment  != null) {
                    mChatFragment.setSendEnabled(false);
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 203:
                Log.d(TAG, "Received XMPP_RECONNECTING");
                if (mChatFragment  != null) {
                    mChatFragment.setSendEnabled(false);
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            // Takes the room id from the event's extra data. The room is joined here only when the
            // connection is already authenticated; otherwise the connected case joins it later
            // with this id.
            case 148:
                Log.d(TAG, "Received GROUP_CHANNEL_ID_SUCCESS");
                if (!TextUtils.isEmpty(event.getExtraData())) {
                    mChannelId =  event.getExtraData();
                    if (mConversation != null && mConversation.getGroupItem()!= null && mChannelId != null && mChatConnectionManager!= null && mChatConnectionManager.isAuthenticated()) {
                            mChatConnectionManager.createGroupChat(mChannelId, mMessageListener, mSingleChatListener, null);
                            Log.d(TAG, "createGroupChat channelId = " + mChannelId);
                    }
                }
                break;
            // The start request failed, so Go Live is re-enabled to allow another attempt.
            case 401:
                Log.d(TAG, "Received LIVE START FAIL");
                showShutterMessage("Live Stream Start", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                mGoLive.setEnabled(true);
                break;
            // The join was accepted. This case sends the host chat message with the stored
            // verified and influencer flags, starts the local co-host preview, marks the status as
            // streaming, and sets the button and camera icons to their live state.
            case 402:
                Log.d(TAG, "Received LIVE JOIN SUCCESS");
                mChatConnectionManager.sendGroupHostChatMessage(this.config().mUid, mPreferenceManager.getBoolean("verified", false), mPreferenceManager.getBoolean("influencer", false), false);
                doSetupAsCohost();
                mStreamStatus = STATUS_STREAMING;
                mGoLive.setEnabled(true);
                mGoLive.setSelected(true);
                mGoLive.setText(getString(R.string.quit));
                showActionButtons(true, true, true);
                mMic.setImageResource(R.drawable.ic_microphone_on);
                mCam.setImageResource(R.drawable.ic_video_on);
                mRotate.setImageResource(R.drawable.ic_rotate_camera);
                mFlash.setImageResource(R.drawable.ic_flash_off);
                break;
            case 403:
                Log.d(TAG, "Received LIVE JOIN FAIL");
                showShutterMessage("Live Stream JOIN", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                mGoLive.setEnabled(true);
                break;
            // Starts the viewer counter poll immediately.
            case 404:
                Log.d(TAG, "Received LIVE VIEW SUCCESS");
                mMainCyclicHandler.post(cyclicCounterPoll);
                break;
            case 405:
                Log.d(TAG, "Received LIVE START FAIL");
                showShutterMessage("Live Stream View", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                break;
            // doLeaveChannel leaves the channel at most once; the engine's onLeaveChannel callback
            // then finishes the activity unless test mode is set.
            case 406:
                Log.d(TAG, "Received LIVE END SUCCESS");
                doLeaveChannel();
                break;
            case 407:
                Log.d(TAG, "Received LIVE START FAIL");
                showShutterMessage("Live Stream End", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                break;
            // Shows the count in short form. Any queued run is removed before the next one is
            // posted 10 s later, so at most one poll is pending.
            case 408:
                Log.d(TAG, "Received LIVE COUNTER");
                if (mLiveCount != null) {
                    mLiveCount.setText(getNumberStringShort(event.getEnumValue()));
                }
                mMainCyclicHandler.removeCallbacks(cyclicCounterPoll);
                mMainCyclicHandler.postDelayed(cyclicCounterPoll, STREAM_PARTICIPATES_COUNTER_POLING_TIME);
                break;
            // Builds the people loader from the JSON array in the extra data and delivers the
            // suggestions for the current query token to the chat fragment. Malformed JSON is only
            // logged.
            case 45:
                try {
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    mChatFragment.getUserAdapter().notifyDataSetChanged();
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    SuggestionsResult result = new SuggestionsResult(mCurrentQueryToken, suggestions);
                    mChatFragment.onReceiveSuggestionsResult(result, "user_link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                super.onMessageEvent(event);
        }
    }

    /**
     * When the content-free flag is set, the viewer UI is shown and the channel is joined, through
     * the cloud proxy if stream_use_proxy is on. Otherwise a state that itself reports
     * content-free finishes the activity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscriptionsState subscriptionsState) {
        Log.w(TAG, "onMessageEvent SubscriptionsState" + subscriptionsState + " IS_CONTENTFREE = " + GeneralManager.IS_CONTENTFREE + " IS_ADSFREE = " + GeneralManager.IS_ADSFREE);
        if (GeneralManager.IS_CONTENTFREE) {
            audienceUI();
            if (mPreferenceManager.getBoolean("stream_use_proxy", false)) {
                rtcEngine().setCloudProxy(1);
            }
            worker().joinChannel(mPreferenceManager.getString("app_token", null), mStream.getChannelId(), null, this.config().mUid);
            mUnlocked.setImageResource(GeneralManager.IS_CONTENTFREE ? R.drawable.ic_unlocked_on_live_video : R.drawable.ic_locked_on_live_video);
        } else if (subscriptionsState.isContentfree()) {
            finish();
        }

    }

    /**
     * Merges the current history into the incoming page, makes sure its list is not null, then
     * makes it the new history and refreshes the chat. Only a non-paged, non-empty result scrolls
     * to the bottom, so loading older pages leaves the scroll position alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConversationMessages conversationMessages) {
        if (conversationMessages != null) {
            int messagesSize = 0;
            if (conversationMessages.getGroupMessages().size() > 0) {
                messagesSize = conversationMessages.getGroupMessages().size();
                // The chat may ask for the next older page; an empty page leaves paging stopped.
                mChatFragment.isLoadingMore = false;
            }
            conversationMessages.addGroupMessages(mConversationMessages != null && mConversationMessages.getGroupMessages() != null ? mConversationMessages.getGroupMessages() : null, true, true);
            if (conversationMessages.getGroupMessages() == null) {
                conversationMessages.setGroupMessages(new ArrayList<>());
            }
            mConversationMessages = conversationMessages;
            mChatFragment.getChatAdapter().notifyDataSetChanged();
            if (!mConversationMessages.isPaged() && messagesSize > 0) {
                mChatFragment.scrollToBottom();
            }
        }
    }

    /**
     * Finds the first message whose id equals the translation's id, stores the translated text,
     * marks it translated and refreshes just that row. When nothing matches, nothing changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Translation translation) {
        for (int i = 0; i < mConversationMessages.getGroupMessages().size(); i++) {
            ConversationMessage conversationMessage = mConversationMessages.getGroupMessages().get(i);
            if (conversationMessage.getId().equals(translation.getId())) {
                conversationMessage.setTranslatedDescription(translation.getText());
                conversationMessage.setTranslated(true);
                mChatFragment.getChatAdapter().notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Filters hashtag suggestions by the current query token and hands them to the chat fragment;
     * a null moments list is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {
        if (moments != null && moments.getMoments() != null) {
            List<HashtagItem> suggestions = moments.getSuggestions(mCurrentQueryToken);
            mChatFragment.setMoments(suggestions);
        }
    }

    /**
     * Applies a new stream snapshot: the header text, lock and paid badges first, then the branch
     * for its stream state. State 1 joins the channel only while live, and for a broadcaster it
     * also builds the conversation and chat. States 2 and 5 play an end clip, and states 3 and 4
     * open VideoChatActivity on the recording when enough data is present. Any other state changes
     * only the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StreamItem stream) {
        if (stream != null) {
            Log.d(TAG, "Received StreamItem " + stream.toString());
            mStream = stream;
            mFeedItem.updateFromStream(mStream);
            mLiveDescription.setText(mStream.getDescription());
            mUnlocked.setVisibility(mStream != null && mStream.isPaidContent() ? View.VISIBLE : View.GONE);
            mUnlocked.setImageResource(GeneralManager.IS_CONTENTFREE ? R.drawable.ic_unlocked_on_live_video : R.drawable.ic_locked_on_live_video);
            mPaid.setVisibility(isOriginalBroadcaster(mRole) && mStream.isPaidContent() ? View.VISIBLE : View.GONE);
            mSettings.setVisibility(View.GONE);
            switch (mStream.getStreamState()) {
                case 1:
                    // An empty list here lets later host messages append broadcaster profiles to
                    // it.
                    if (mStream != null && mStream.getBroadcasters() == null) {
                        mStream.setBroadcasters(new ArrayList<>());
                    }
                    // A state-1 stream that is not live changes nothing beyond the header.
                    if (mStream.isLive()) {
                        mLiveIcon.setVisibility(View.VISIBLE);
                        mLiveCount.setVisibility(View.VISIBLE);
                        mMainCyclicHandler.post(cyclicCounterPoll);
                        // start poller for counts
                        GlideApp.with(this)
                                .asGif()
                                .load(R.drawable.ic_live_anim)
                                .into(mLiveIcon);
                        // Broadcaster rejoin: the room id becomes the feed id, a conversation is
                        // built for it and history is requested. createGroupChat runs here only if
                        // the connection is already authenticated; otherwise the connected case
                        // does it after connectXMPPConnection.
                        if (isBroadcaster(mRole)) {
                            mChatConnectionManager.sendGroupHostChatMessage(this.config().mUid, mPreferenceManager.getBoolean("verified", false), mPreferenceManager.getBoolean("influencer", false), false);
                            if (mPreferenceManager.getBoolean("stream_use_proxy", false)) {
                                rtcEngine().setCloudProxy(1);
                            }
                            worker().joinChannel(mPreferenceManager.getString("app_token", null), mStream.getChannelId(), null, this.config().mUid);
                            mStreamStatus = STATUS_STREAMING;
                            mGoLive.setEnabled(true);
                            mGoLive.setSelected(true);
                            mGoLive.setText(getString(R.string.quit));
                            showActionButtons(true, true, true);
                            mChannelId = mStream.getFeedId();
                            GroupItem group = new GroupItem(mStream.getFeedId(), null, null, 0, 0, "StreamImage", "Stream", "", null, null, false, null, null, null, null);
                            ConversationItem conversation = new ConversationItem("Stream", null, null, null, null, null, null, 0, false, null, null);
                            mConversation = new GroupConversationItem(group, conversation, null);
                            if (mConversation.getGroupItem() != null && !TextUtils.isEmpty(mConversation.getGroupItem().getGroupId())) {
                                mDataManager.requestPremiumGroupMessages(mConversation.getGroupItem().getGroupId(), null, false, false);
                            }
                            if (mChatConnectionManager == null) {
                                mChatConnectionManager = mGeneralManager.getChatConnectionManager();
                            } else if (!mChatConnectionManager.isAuthenticated()) {
                                mChatConnectionManager.connectXMPPConnection();
                            } else {
                                mChatFragment.setSendEnabled(mChatConnectionManager != null && mChatConnectionManager.isConnected());
                                if (mConversation != null && mConversation.getGroupItem() != null && mChannelId != null && mChatConnectionManager != null) {
                                    mChatConnectionManager.createGroupChat(mChannelId, mMessageListener, mSingleChatListener, null);
                                }
                            }
                        } else {
                        // A viewer of paid content who has no co-host access and no content-free
                        // subscription gets the subscription dialog instead of joining. The
                        // SubscriptionsState handler joins the channel once the flag is set.
                        if (mStream.isPaidContent() && !mStream.isCohost() && !GeneralManager.IS_CONTENTFREE){
                                showContentFreeDialog(true);
                            } else {
                                audienceUI();
                            if (mPreferenceManager.getBoolean("stream_use_proxy", false)) {
                                    rtcEngine().setCloudProxy(1);
                                }
                                worker().joinChannel(mPreferenceManager.getString("app_token", null), mStream.getChannelId(), null, this.config().mUid);
                            }
                        }
                    }
                    break;
                // Hides the live badge and counter and plays the end clip that has no recording.
                case 5:
                    audienceUI();
                    mLiveIcon.setVisibility(View.GONE);
                    mLiveCount.setVisibility(View.GONE);
                    if (mPlayer != null && mPlayerView != null) {
                        mPlayerView.setVisibility(View.VISIBLE);
                        mMediaSource = new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(Uri.parse(VIDEO_END_NO_VOD));
                        mPlayer.prepare(mMediaSource);
                        mPlayer.setPlayWhenReady(true);
                        mPlayer.getPlaybackState();
                    }
                    break;
                // Plays the end clip and schedules the stream-state poll for 2 s later, removing
                // any pending run first so only one is queued.
                case 2:
                    audienceUI();
                    mLiveIcon.setVisibility(View.GONE);
                    if (mPlayer != null && mPlayerView != null) {
                        mPlayerView.setVisibility(View.VISIBLE);
                        mMediaSource = new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(Uri.parse(VIDEO_END));
                        mPlayer.prepare(mMediaSource);
                        mPlayer.setPlayWhenReady(true);
                        mPlayer.getPlaybackState();
                    }
                    mMainCyclicHandler.removeCallbacks(cyclicRunner);
                    mMainCyclicHandler.postDelayed(cyclicRunner, STREAM_STATE_POLING_TIME);
                    break;
                // When the host id, media id and feed item are all present, this leaves the
                // channel and opens VideoChatActivity on the HLS playlist s3_user_url + host id +
                // /feed/ + media id + .m3u8, then finishes. Without them it only plays the end
                // clip.
                case 3:
                case 4:
                    audienceUI();
                    mLiveIcon.setVisibility(View.GONE);
                    if (mStream != null && mStream.getHost() != null && mStream.getHost().getUserId() != null && mStream.getMediaId() != null && mFeedItem != null) {
                        doLeaveChannel();
                        mFeedItem.setStreamState(mStream.getStreamState());
                        Intent intent = new Intent(this, VideoChatActivity.class);
                        intent.putExtra("VideoUrl", mPreferenceManager.getString("s3_user_url", "") + mStream.getHost().getUserId() + "/feed/" + mStream.getMediaId() + ".m3u8");
                        intent.putExtra("FeedItem", mFeedItem);
                        intent.putExtra("MediaId", mFeedItem.getMediaUrl());
                        intent.putExtra("FeedItemId", mFeedItem.getId());
                        startActivity(intent);
                        finish();
                    } else {
                        if (mPlayer != null && mPlayerView != null) {
                            mMediaSource = new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(Uri.parse(VIDEO_END));
                            mPlayerView.setVisibility(View.VISIBLE);
                            mPlayer.prepare(mMediaSource);
                            mPlayer.setPlayWhenReady(true);
                            mPlayer.getPlaybackState();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reads the stream, the feed item (built from the stream when the intent lacks one) and the
     * role. Viewers get a conversation and room id derived from the feed id, and broadcasters
     * check permissions with exitOnPermissionDenied set.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("StreamItem")) {
            mStream = (StreamItem) intent.getSerializableExtra("StreamItem");
            if (intent.hasExtra("FeedItem")) {
                mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
            } else {
                mFeedItem = new FeedItem(mStream);
            }
        }
        if (intent.hasExtra("role")) {
            mRole = intent.getIntExtra("role", 0);
        }
        // A missing or zero role aborts here with an exception, since every later branch expects 1
        // or 2.
        if (mRole == 0) {
            throw new RuntimeException("Should not reach here");
        }
        // The room id is set only when the built group id is not empty, so a stream without a feed
        // id leaves mChannelId null and the chat unjoined.
        if (mStream != null && !isBroadcaster(mRole)) {
            GroupItem group = new GroupItem(mStream.getFeedId(), null, null, 0, 0, "StreamImage", "Stream", "", null, null, false, null, null, null, null);
            ConversationItem conversation = new ConversationItem("Stream", null, null, null, null, null, null, 0, false, null, null);
            mConversation = new GroupConversationItem(group, conversation, null);
            if (mConversation.getGroupItem() != null && !TextUtils.isEmpty(mConversation.getGroupItem().getGroupId())) {
                mDataManager.requestPremiumGroupMessages(mConversation.getGroupItem().getGroupId(), null, false, false);
               mChannelId = mStream.getFeedId();
            }
        }
        // Keeps an empty history so chat code can read it before the first page arrives.
        if (mConversationMessages == null) {
            mConversationMessages = new ConversationMessages(null, new ArrayList(), false, 0, null, null);
        }
        if (isBroadcaster(mRole)) {
                exitOnPermissionDenied = true;
                checkPermissionResult = checkSelfPermissions();
        }
    }

    /**
     * Binds the views and the pager, fills the header from mStream, configures the engine for
     * mRole, and creates the player and chat listeners before any join uses them. Broadcasters
     * then get a local preview keyed by uid 0 in mUidsList, pinch zoom and enabled controls.
     * Viewers get an optional interstitial whose callback requests the stream view and channel id.
     */
    private void initUI() {
        mBack = findViewById(R.id.live_back);
        mSettings = findViewById(R.id.live_settings);
        mGoLive = findViewById(R.id.live_golive);
        mTest = findViewById(R.id.live_test);
        mMuteOverlayLo = findViewById(R.id.live_mute_overlay);
        mSecondaryMuteOverlayLo = findViewById(R.id.live_cohost_mute_overlay);
        mConttrolsDivider = findViewById(R.id.live_button_div);
        mMic = findViewById(R.id.live_mic);
        mCam = findViewById(R.id.live_cam);
        mRotate = findViewById(R.id.live_rotate_cam);
        mFlash = findViewById(R.id.live_flash);
        mZoom = findViewById(R.id.live_zoom);
        mHostImage = findViewById(R.id.live_host_image);
        mHostFlag = findViewById(R.id.live_host_flag);
        mHostName = findViewById(R.id.live_host_name);
        mLiveIcon = findViewById(R.id.live_live);
        mUnlocked = findViewById(R.id.live_unlocked);
        mLiveCount = findViewById(R.id.live_count);
        mLiveDescription = findViewById(R.id.live_description);
        mCountDown = findViewById(R.id.live_countdown);
        mPaid = findViewById(R.id.live_paid);
        mTestQuality = findViewById(R.id.live_test_text);
        mCountDownBG = findViewById(R.id.live_countdown_bg);
        mPrimaryContainer = findViewById(R.id.live_container);
        mSecondaryContainer = findViewById(R.id.live_cohost_lo);
        mViewPager = findViewById(R.id.live_view_pager);
        mViewPagerGuideline = findViewById(R.id.guideline);
        mPagerAdapter = new PagerAdapter(this);
        mViewPager.setAdapter(mPagerAdapter);
        // An off-screen limit of one keeps both fragments alive when the other page is shown.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(mPreviousPosition, false);
        // set the description and the badge in the top
        mLiveDescription.setText(mStream.getDescription());
        mUnlocked.setVisibility(mStream != null && mStream.isPaidContent() ? View.VISIBLE : View.GONE);
        if (mStream.isLive()) {
            mLiveIcon.setVisibility(View.VISIBLE);
            mLiveCount.setVisibility(View.VISIBLE);
            GlideApp.with(this)
                    .asGif()
                    .load(R.drawable.ic_live_anim)
                    .into(mLiveIcon);
            mLiveCount.setText("0");
        } else {
            mLiveIcon.setVisibility(View.GONE);
            mLiveCount.setVisibility(View.GONE);
        }
        // Applies the role and video dimensions to the engine before any preview or join.
        doConfigEngine(mRole);
        initVideoAndChat();
        buildHost(mStream.getHost());
        if (isBroadcaster(mRole)) {
            // The local preview uses key 0 until onJoinChannelSuccess re-keys it to the assigned
            // uid. It is not a media overlay, so the co-host tile can draw above it.
            SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
            surface.setZOrderMediaOverlay(false);
            mPrimaryContainer.addView(surface, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0));
            worker().preview(true, surface, 0);
            mPrimeData = new VideoStatusData(0, surface, 0, 1, mStream.getHost());
            mUidsList.put(0, surface);
            broadcasterUI();
            mGoLive.setEnabled(true);
            mStreamStatus = STATUS_ENABLED;
            worker().enableProbe();
            worker().enableCoBroadcasters(mStream.isCohostEnabled());
            final ScaleGestureDetector mScaleDetector;
            mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Maps the pinch scale factor to slider progress as (factor - 0.5) / 1.5, so
                    // 1.0 gives 33, 2.0 gives 100 and 0.5 gives 0. SeekBar clamps anything outside
                    // 0..100, and the slider listener turns progress into a zoom factor.
                    float val = (float) ((detector.getScaleFactor() - 0.5) / 1.5f);
                    Log.e(TAG,"Scale = " + detector.getScaleFactor() + " val = " + val);
                    mZoom.setProgress((int) (val * 100));
                    return false;
                }
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                }
            });
            // Returns true for every touch on the primary container so that pinch events keep
            // reaching the detector.
            mPrimaryContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mScaleDetector.onTouchEvent(event);
                    return true;
                }
            }); // End of setOnTouchListener
            // After one second, if the engine is available, this reads the camera's maximum zoom
            // and makes the slider visible but transparent until its first change.
            mZoom.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mZoom != null && rtcEngine() != null ) {
                        mMaxZoom = rtcEngine().getCameraMaxZoomFactor();
                        mZoom.setAlpha(0);
                        mZoom.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showActionButtons(true, true, true);
                }
            }, 1000);
        } else {
            // The show-ad flag is true unless the user is ads-free, the feed item is ad-free or
            // the interstitial preference is off. The callback requests the stream view and
            // channel id right away when resumed, or marks them for the next onResume.
            mGeneralManager.showInterstitialAd(new Runnable() {
                @Override
                public void run() {
                    if (isResumed) {
                        mDataManager.requestStreamView(mStream.getChannelId(), mStream.getFeedId());
                        mDataManager.requestChannelId(mChannelId, 0);
                    } else {
                        isLoadStreamOnResume = true;
                    }
                }
            }, GeneralManager.IS_ADSFREE || (
                    mFeedItem != null &&
                            mFeedItem.isAdFree()) ||
                    !mPreferenceManager.getBoolean("interstitial_video_chat_enabled", true) ?
                    false :
                    true);
            // disable the user UI buttons unless we are the broadcaster
            showActionButtons(false, false, false);
        }
        // Matches the engine's playback volume to the current music volume at startup.
        if (isRtcEngineAvailable()) {
            int mAgoraOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            rtcEngine().adjustPlaybackSignalVolume((int) (mAgoraOriginalVolume * mVolumeNormalizer));
        }
    }

    /**
     * Wires the header and camera buttons, whose on/off state lives in each view's tag as a
     * Boolean. Guests get onGuestClickListener on Go Live, replacing the streaming handler set
     * above.
     */
    private void initButtons() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens StreamSetupActivity with the current stream using a scale-up animation
                // from the button, and finishes this screen so setup replaces it.
                Intent streamIntent = new Intent(StreamActivity.this, StreamSetupActivity.class);
                streamIntent.putExtra("StreamItem", mStream);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                startActivity(streamIntent, options.toBundle());
                finish();
            }
        });
        mGoLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click during the countdown cancels the timer and restores the Go Live button
                // without sending any stream request.
                if (mIsCountDown) {
                    mIsCountDown = false;
                    mCountDownTimer.cancel();
                    mGoLive.setEnabled(true);
                    mGoLive.setSelected(false);
                    mGoLive.setText(getString(R.string.go_live));
                    mCountDown.setVisibility(View.GONE);
                    mCountDownBG.setVisibility(View.GONE);
                } else {
                    switch (mStreamStatus) {
                        // Co-host request: once permissions pass, this asks to join with the
                        // engine uid and disables the button until a join event re-enables it.
                        case STATUS_DISABLED:
                            exitOnPermissionDenied = false;
                            checkPermissionResult = checkSelfPermissions();
                            if (checkPermissionResult){
                            Snackbar.make(v, "Please Wait...", Snackbar.LENGTH_SHORT).show();
                            mDataManager.requestStreamJoin(mStream.getChannelId(), mStream.getFeedId(), worker().getEngineConfig().mUid);
                            mGoLive.setEnabled(false);
                            }
                            break;
                        // Broadcaster start: after permissions pass, the chat slide collapses and
                        // a five second countdown runs, then the live label shows and the stream
                        // start is requested. The button stays disabled until an event enables it
                        // again.
                        case STATUS_ENABLED:
                            exitOnPermissionDenied = false;
                            checkPermissionResult = checkSelfPermissions();
                            if (checkPermissionResult){
                            mIsCountDown = true;
                            mGoLive.setEnabled(true);
                            mGoLive.setSelected(true);
                            mGoLive.setText(getString(R.string.quit));
                                if (mChatFragment != null && mViewPager != null) {
                                    mChatFragment.collapseSlide();
                                }
                            mCountDown.setVisibility(View.VISIBLE);
                            mCountDown.setTextAppearance(StreamActivity.this, R.style.TextStyle_Text3183_A);
                            mCountDownBG.setAlpha(1.0f);
                            mCountDownBG.setVisibility(View.GONE);
                            // Ticks every second for five seconds. The shown number is 1 plus the
                            // whole seconds left, so 3200 ms left shows 4. Each tick resets scale
                            // and alpha before starting the shrink animation.
                            mCountDownTimer = new CountDownTimer(5000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    mCountDown.setScaleX(1f);
                                    mCountDown.setScaleY(1f);
                                    mCountDown.setAlpha(1f);
                                    mCountDown.setText(String.valueOf(1 + millisUntilFinished / 1000));
                                    mCountDown.animate().scaleX(0.6f)
                                            .scaleY(0.6f)
                                            .alpha(0.6f)
                                            .setInterpolator(new AccelerateInterpolator())
                                            .setDuration(1000)
                                            .start();
                                }

                                public void onFinish() {
                                    mCountDown.setScaleX(1f);
                                    mCountDown.setScaleY(1f);
                                    mCountDown.setTextAppearance(StreamActivity.this, R.style.TextStyle_Text1295_A);
                                    mCountDown.setText(getString(R.string.live));
                                    mCountDownBG.setVisibility(View.VISIBLE);
                                    mCountDown.animate().alpha(0.0f)
                                            .setInterpolator(new AccelerateInterpolator(4))
                                            .setDuration(2000)
                                            .start();
                                    mCountDownBG.animate().alpha(0.0f)
                                            .setInterpolator(new AccelerateInterpolator(6))
                                            .setDuration(2000)
                                            .start();
                                    // Sends the start request with the stream's description, the
                                    // engine uid, the premium, paid and co-host flags, and the
                                    // broadcaster ids.
                                    mDataManager.requestStreamStart(mStream.getDescription(), worker().getEngineConfig().mUid, mStream.isPremium(), mStream.isPaidContent(), mStream.isCohostEnabled(), mStream.getBroadcastersIdList());
                                    mGoLive.setEnabled(false);
                                    mIsCountDown = false;
                                }
                            };
                            mCountDownTimer.start();
                            }
                            break;
                        // Same confirmation and outcomes as onBackPressed while streaming.
                        case STATUS_STREAMING:
                            showGeneralDialog(getString(R.string.quit),
                                    getString(R.string.quit_broadcast),
                                    getString(R.string.yes),
                                    getString(R.string.no),
                                    null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isOriginalBroadcaster(mRole)) {
                                                mDataManager.requestStreamEnd(mStream.getChannelId(), mStream.getFeedId(), false);
                                            } else {
                                                mRole = 2;
                                                doConfigEngine(2);
                                                stopInteraction(worker().getEngineConfig().mUid);
                                                mGoLive.setEnabled(false);
                                            }
                                        }
                                    },
                                    null,
                                    null,
                                    null,
                                    false);
                            break;
                    }
                }
            }
        });
        // A tag of true means the camera is sending. A click flips the local video mute and shows
        // or hides the mute overlay, on the prime tile for the stream owner or on the co-host tile
        // for a co-host, setting that tile's mStatus to 1 when muted and 0 when not.
        mCam.setTag(true);
        mCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null && (boolean) tag) {
                    rtcEngine().muteLocalVideoStream(true);
                    mCam.setTag(false);
                    mCam.setImageResource(R.drawable.ic_video_off);
                    if (isOriginalBroadcaster(mRole)) {
                        mMuteOverlayLo.setVisibility(View.VISIBLE);
                        mPrimeData.mStatus = 1;
                    } else if (isBroadcaster(mRole)) {
                        mSecondaryMuteOverlayLo.setVisibility(View.VISIBLE);
                        mSecondaryData.mStatus = 1;
                    }
                } else {
                    rtcEngine().muteLocalVideoStream(false);
                    mCam.setTag(true);
                    mCam.setImageResource(R.drawable.ic_video_on);
                    if (isOriginalBroadcaster(mRole)) {
                        mMuteOverlayLo.setVisibility(View.GONE);
                        mPrimeData.mStatus = 0;
                    } else if (isBroadcaster(mRole)) {
                        mSecondaryMuteOverlayLo.setVisibility(View.GONE);
                        mSecondaryData.mStatus = 0;
                    }
                }
            }
        });
        // The tag starts false. Each click switches the camera and flips the tag, so the first
        // click sets it true and shows the selected icon. The click that sets it back to false
        // also resets the flash icon and tag.
        mRotate.setTag(false);
        mRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                boolean isFront = tag != null && !(boolean) tag;
                worker().getRtcEngine().switchCamera();
                mRotate.setImageResource(isFront ? R.drawable.ic_rotate_camera_selected : R.drawable.ic_rotate_camera);
                mRotate.setTag(isFront);
                if (!isFront) {
                    mFlash.setImageResource(R.drawable.ic_flash_off);
                    mFlash.setTag(false);
                }
            }
        });
        // A click turns the torch on only if it is currently off and the rotate tag is true. With
        // flash false and rotate false, isOn becomes true and then false, so
        // setCameraTorchOn(false) is sent and the off icon stays.
        mFlash.setTag(false);
        mFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                Object rotateTag = mRotate.getTag();
                boolean isOn = tag == null || (boolean) tag ? false : true;
                isOn = isOn && rotateTag != null && (boolean) rotateTag;
                worker().getRtcEngine().setCameraTorchOn(isOn);
                mFlash.setImageResource(isOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
                mFlash.setTag(isOn);
            }
        });
        // A tag of true means muted. A click from false sends muteLocalAudioStream(true), sets the
        // prime tile status to 2 and shows the off icon, and the next click reverses this with
        // status 0.
        mMic.setTag(false);
        mMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                boolean isOn = tag == null || (boolean) tag ? false : true;
                mPrimeData.mStatus = isOn ? 2 : 0;
                worker().getRtcEngine().muteLocalAudioStream(isOn);
                mMic.setTag(isOn);
                mMic.setImageResource(isOn ? R.drawable.ic_microphone_off : R.drawable.ic_microphone_on);
            }
        });
        // Acts only when the camera supports zoom. It sets the zoom factor to mMaxZoom * progress
        // / 100, so a maximum of 4.0 at progress 33 gives 1.32, then shows the slider fully and
        // restarts the fade timer.
        mZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (rtcEngine() != null && rtcEngine().isCameraZoomSupported()) {
                    Log.e(TAG, "ZOOM = " + (mMaxZoom * progress / 100));
                    rtcEngine().setCameraZoomFactor(mMaxZoom * progress / 100);
                    mZoom.setVisibility(View.VISIBLE);
                    mZoom.setAlpha(1.0f);
                    mZoom.removeCallbacks(seekViewRemoveRunnable);
                    mZoom.postDelayed(seekViewRemoveRunnable, ZOOM_SEEKBAR_DELAY);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        if (GeneralManager.isGuest) {
            mGoLive.setOnClickListener(onGuestClickListener);
        }
    }

    /**
     * Shows the host header. Go Live and the action buttons appear for a broadcaster or for a
     * stream that grants this user co-host, but the buttons are enabled only for role 1.
     */
    private void audienceUI() {
        mGoLive.setVisibility(isBroadcaster(mRole) || mStream.isCohost() ? View.VISIBLE : View.GONE);
        mHostImage.setVisibility(View.VISIBLE);
        mHostFlag.setVisibility(View.VISIBLE);
        mHostName.setVisibility(View.VISIBLE);
        showActionButtons((isBroadcaster(mRole) || mStream.isCohost()), isBroadcaster(mRole), isBroadcaster(mRole) || mStream.isCohost());
    }

    /**
     * Hides the host header, shows Go Live and settings, and shows the paid badge only for paid
     * streams.
     */
    private void broadcasterUI() {
        mGoLive.setVisibility(View.VISIBLE);
        mHostImage.setVisibility(View.GONE);
        mHostFlag.setVisibility(View.GONE);
        mHostName.setVisibility(View.GONE);
        mPaid.setVisibility(mStream.isPaidContent() ? View.VISIBLE : View.GONE);
        mSettings.setVisibility(View.VISIBLE);
    }

    // role 1 is the broadcaster, 2 the audience
    private boolean isBroadcaster(int cRole) {
        return cRole == 1;
    }

    /**
     * Picks video dimensions by the stored profile index, default 4, and falls back to 4 when the
     * index is past the table's end; a stored 9 with seven entries uses 4. It then configures the
     * worker for the given role if a worker exists.
     */
    private void doConfigEngine(int cRole) {
        int vProfile = mPreferenceManager.getInt("agora_property_uid", 4);
        if (vProfile > VIDEO_DIMENSIONS.length - 1) {
            vProfile = 4;
        }
        VideoEncoderConfiguration.VideoDimensions dimensions = VIDEO_DIMENSIONS[vProfile];
        if (worker() != null) {
            worker().configEngine(cRole, dimensions);
        }
    }

    /**
     * Leaves the channel, unregisters callbacks, clears the uid map and user list, destroys the
     * engine and stops the worker thread. It does nothing when the worker is already gone.
     */
    @Override
    protected void deInitUIandEvent() {
        if (worker() != null) {
            doLeaveChannel();
            if (event() != null) {
                event().removeEventHandler(this);
            }
            mUidsList.clear();
            mUsers.clear();
            worker().getRtcEngine();
            RtcEngine.destroy();
            deInitWorkerThread();
        }
    }

    /**
     * Only the first call sends leaveChannel and, for a broadcaster by engine role, stops the
     * local preview. Every call leaves isLeaving true.
     */
    private void doLeaveChannel() {
        Log.e(TAG, "doLeaveChannel isLeaving=" + isLeaving + " isBroadcaster=" + isBroadcaster());
        if (!isLeaving) {
            worker().leaveChannel(config().mChannel);
            if (isBroadcaster()) {
                worker().preview(false, null, 0);
            }
        }
        isLeaving = true;
    }

    /**
     * show sets the visibility of the four buttons and the divider, and enabled sets whether they
     * accept clicks. closeChat goes to the chat fragment's layout only once that fragment is
     * attached to a context.
     */
    private void showActionButtons(boolean show, boolean enabled, boolean closeChat) {
        mMic.setVisibility(show ? View.VISIBLE : View.GONE);
        mCam.setVisibility(show ? View.VISIBLE : View.GONE);
        mRotate.setVisibility(show ? View.VISIBLE : View.GONE);
        mFlash.setVisibility(show ? View.VISIBLE : View.GONE);
        mConttrolsDivider.setVisibility(show ? View.VISIBLE : View.GONE);
        mMic.setEnabled(enabled);
        mCam.setEnabled(enabled);
        mRotate.setEnabled(enabled);
        mFlash.setEnabled(enabled);
        if (mChatFragment != null && mChatFragment.getContext() != null) {
            mChatFragment.setLayoutParams(closeChat);
        }
    }

    /*########################################################
    ##
    ## AGORA
    ##
    ########################################################*/
    private void doSetupAsCohost() {
        // Turns this viewer into a co-host: role 1 and a reconfigured engine, plus a fresh local
        // preview drawn as a media overlay in the small secondary tile. The preview is stored
        // under the engine uid, so a later join callback for that uid is ignored as a duplicate.
        int uid = config().mUid;
        mRole = 1;
        doConfigEngine(1);
        mSecondaryContainer.setVisibility(View.VISIBLE);
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        surface.setZOrderMediaOverlay(true);
        // Drops any earlier surface so only one preview sits in the tile.
        if (mSecondaryContainer.getChildCount() > 0) {
            mSecondaryContainer.removeAllViews();
        }
        mSecondaryContainer.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        worker().preview(true, surface, uid);
        mUidsList.put(uid, surface);
        mSecondaryData = new VideoStatusData(uid, surface, 0, 1);
        mCam.setEnabled(true);
        mCam.setImageResource(R.drawable.ic_video_on);
    }

    /**
     * Switches the engine back to audience. One second later, on the calling thread's looper, it
     * removes this user's tile, restores the viewer UI and resets Go Live to DISABLED.
     */
    private void stopInteraction(int uid) {
        doConfigEngine(2);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doRemoveRemoteUi(uid);
                audienceUI();
                mStreamStatus = STATUS_DISABLED;
                mSecondaryContainer.removeAllViews();
                mSecondaryContainer.setVisibility(View.GONE);
                mGoLive.setEnabled(true);
                mGoLive.setSelected(false);
                mGoLive.setText(getString(R.string.go_live));
            }
        }, 1000);
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
        Log.d(TAG, "onFirstRemoteVideoDecoded ");
    }

    /**
     * On the UI thread, this ignores a finishing activity or a uid that is already shown, then
     * stores the assigned uid in the engine config. For the stream owner it moves the preview
     * surface from key 0 to that uid and rebuilds mPrimeData with it.
     */
    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        Log.d(TAG, "onJoinChannelSuccess uid="  + uid);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (mUidsList.containsKey(uid)) {
                    Log.d(TAG, "already added to UI, ignore it " + (uid & 0xFFFFFFFFL) + " " + mUidsList.get(uid));
                    return;
                }
                boolean isBroadcaster = isBroadcaster();
                Log.d(TAG, "onJoinChannelSuccess " + channel + " " + uid + " " + elapsed + " " + isBroadcaster);
                if (worker() != null && worker().getEngineConfig() != null)
                    worker().getEngineConfig().mUid = uid;
                // Re-keying keeps mUidsList consistent with the engine uid, so later callbacks for
                // this uid find the owner's surface.
                if (isOriginalBroadcaster(mRole)) {
                    // if the original broadcaster starts the channel we need to update the tile id
                    // cause he is the prime
                    SurfaceView prime = mUidsList.get(0);
                    mUidsList.remove(0);
                    mUidsList.put(uid, prime);
                    mPrimeData = new VideoStatusData(uid, prime, 0, 1, mStream.getHost());
                }
            }
        });
    }

    @Override
    public void onRejoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        Log.d(TAG, "onRejoinChannelSuccess ");
    }

    /**
     * Finishes the activity when the channel is left; a leave made in test mode only clears the
     * flag.
     */
    @Override
    public void onLeaveChannel(final IRtcEngineEventHandler.RtcStats rtcStats) {
        Log.d(TAG, "onLeaveChannel " + rtcStats);
        if (mIsTestMode) {
            mIsTestMode = false;
        } else {
            finish();
        }
    }

    /**
     * A user going offline removes their tile through doRemoveRemoteUi.
     */
    @Override
    public void onUserOffline(final int uid, final int reason) {
        Log.d(TAG, "onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason);
        doRemoveRemoteUi(uid);
    }

    /**
     * A joining user gets a tile through doRenderRemoteUi, either as prime or as a co-host.
     */
    @Override
    public void onUserJoined(final int uid, final int elapsed) {
        Log.d(TAG, "onUserJoined uid=" + uid);
        doRenderRemoteUi(uid);
    }

    @Override
    public void onUserMuteVideo(final int uid, final boolean muted) {
        Log.d(TAG, "onUserMuteVideo " + muted);
    }

    @Override
    public void onRtcStats(final IRtcEngineEventHandler.RtcStats rtcStats) {
        Log.v(TAG, "onRtcStats " + rtcStats);
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats localVideoStats) {}

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats remoteVideoStats) {
    }

    /**
     * Only error 123 is handled, and only for the stream owner. A dialog says the broadcast has
     * ended, and both callbacks passed with it run the same end-or-step-down logic as the quit
     * dialog.
     */
    @Override
    public void onError(final int err) {
        Log.e(TAG, "onError " + err);
        if (err == 123) {
            if (isOriginalBroadcaster(mRole)) {
                    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGeneralDialog(null, "Your Broadcast has ended",
                                getString(R.string.dialog_ok), null,
                                null,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isOriginalBroadcaster(mRole)) {
                                            mDataManager.requestStreamEnd(mStream.getChannelId(), mStream.getFeedId(), false);
                                        } else {
                                            mRole = 2;
                                            doConfigEngine(2);
                                            stopInteraction(worker().getEngineConfig().mUid);
                                            mGoLive.setEnabled(false);
                                        }
                                    }
                                },
                                null,
                                null,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isOriginalBroadcaster(mRole)) {
                                            mDataManager.requestStreamEnd(mStream.getChannelId(), mStream.getFeedId(), false);
                                        } else {
                                            mRole = 2;
                                            doConfigEngine(2);
                                            stopInteraction(worker().getEngineConfig().mUid);
                                            mGoLive.setEnabled(false);
                                        }
                                    }
                                }, false);
                    }
                });
            }
        }
    }

    @Override
    public void onWarning(int warn) {
        Log.d(TAG, "onWarning " + warn);

    }

    /**
     * Only logs the quality label, on the UI thread.
     */
    @Override
    public void onLastmileQuality(int quality) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String qualityTxt = getNetworkQualityDescription(quality);
                Log.e(TAG, "onLastmileQuality= " + qualityTxt);
            }
        });
    }

    /**
     * Logs the probe state, round trip time, and uplink and downlink loss, jitter and bandwidth;
     * nothing else uses them.
     */
    @Override
    public void onLastmileProbeResult(final IRtcEngineEventHandler.LastmileProbeResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = "onLastmileProbeResult "
                        + "state: " + result.state
                        + " rtt: " + result.rtt + "\n"
                        + "uplinkReport { "
                        + "packetLossRate: " + result.uplinkReport.packetLossRate + " "
                        + "jitter: " + result.uplinkReport.jitter + " "
                        + "availableBandwidth: " + result.uplinkReport.availableBandwidth
                        + "}\n"
                        + "downlinkReport { "
                        + "packetLossRate: " + result.downlinkReport.packetLossRate + " "
                        + "jitter: " + result.downlinkReport.jitter + " "
                        + "availableBandwidth: " + result.downlinkReport.availableBandwidth
                        + "}";
                Log.e(TAG, msg);
            }
        });
    }

    /**
     * Labels quality 1 through 5 from Excellent to Very Bad and anything else as Unknown, always
     * with the number in parentheses, so 3 gives Poor(3).
     */
    private String getNetworkQualityDescription(int quality) {
        switch (quality) {
            case 1:
                return "Excellent(" + quality + ")";
            case 2:
                return "Good(" + quality + ")";
            case 3:
                return "Poor(" + quality + ")";
            case 4:
                return "Bad(" + quality + ")";
            case 5:
                return "Very Bad(" + quality + ")";
            default:
                return "Unknown(" + quality + ")";
        }
    }

    /**
     * On the UI thread, this pauses and hides the clip player, creates a remote surface with
     * priority 100 for the uid, then places the user either as prime or in the co-host list.
     */
    private void doRenderRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (mPlayer != null && mPlayerView != null) {
                    mPlayer.setPlayWhenReady(false);
                    mPlayer.getPlaybackState();
                    mPlayerView.setVisibility(View.GONE);
                }
                SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
                surface.setZOrderMediaOverlay(false);
                rtcEngine().setRemoteUserPriority(uid, 100);
                rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                // Because && binds tighter than ||, a user becomes prime when the stream has a
                // host and either the host's Agora id matches the uid or it is 0 and no tile
                // exists yet. The owner's own uid also becomes prime, independently of those
                // checks.
                if (mStream != null && mStream.getHost() != null &&
                        (mStream.getHost().getAgoraId() == uid ||
                                (mStream.getHost().getAgoraId() == 0 && mUidsList.size() == 0)) ||
                        (isOriginalBroadcaster(mRole) && config().mUid == uid)) {
                    Log.d(TAG,"onUserJoined adding as prime uid=" + uid);
                    mPrimeData = new VideoStatusData(uid, surface, 0, 1, mStream.getHost());
                    mPrimaryContainer.addView(mPrimeData.mView,  new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    mUidsList.put(uid, surface);
                } else {
                    // The first co-host moves the pager to the co-host page. The profile is
                    // matched by Agora id against the stream's broadcasters, the last match wins,
                    // and an empty ProfileItem is kept when none matches.
                    if (mUsers.size() == 0) {
                        setBottomView(BOTTOM_COHOST);
                    }
                    mUidsList.put(uid, surface);
                    VideoStatusData remoteData = new VideoStatusData(uid, surface, 0, 1, new ProfileItem());
                    if (mStream != null && mStream.getBroadcasters() != null) {
                        for (ProfileItem profileItem : mStream.getBroadcasters()) {
                            if (remoteData.mUid == profileItem.getAgoraId()) {
                                remoteData.profileItem = profileItem;
                            }
                        }
                    }
                    // The surface is tracked in both mUidsList and mUsers, which the co-host
                    // adapter is then told to redraw.
                    mUsers.add(remoteData);
                    if (mCohostFragment != null && mCohostFragment.getCohostAdapter() != null) {
                        mCohostFragment.getCohostAdapter().notifyDataSetChanged();
                    }
                    if (mBottomViewState == BOTTOM_CHAT && mChatFragment != null) {
                        mChatFragment.showBottomSwitcher(true, true);
                    }
                }
            }
        });
    }

    /**
     * Moves the pager, with animation, to page 1 for co-hosts or page 0 for chat, and shows the
     * switcher. Both moves need the chat fragment and the pager, but the state is recorded either
     * way.
     */
    protected void setBottomView(int state) {
        if (state == BOTTOM_COHOST) {
            if (mChatFragment != null && mViewPager != null) {
                mViewPager.setCurrentItem(1, true);
                mChatFragment.showBottomSwitcher(true, false);
            }
        } else  if (state == BOTTOM_CHAT) {
            if (mChatFragment != null && mViewPager != null) {
                mViewPager.setCurrentItem(0, true);
                mChatFragment.showBottomSwitcher(true, false);
            }
        }
        mBottomViewState = state;
    }

    /**
     * Runs on the UI thread and only while the co-host fragment and its adapter exist. If the
     * prime broadcaster left or no tiles remain, it resets to the end clip as a viewer and
     * requests the stream again. If the user on the prime tile left, the user whose profile
     * matches the host moves into the primary container; any other user is just dropped from the
     * lists. An empty co-host list returns the pager to chat.
     */
    private void doRemoveRemoteUi(final int uid) {
        Log.e(TAG, "doRemoveRemoteUi isFinishing=" + isFinishing());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && mCohostFragment != null && mCohostFragment.getCohostAdapter() != null) {
                    // remove the view from cohost list
                    mCohostFragment.getCohostAdapter().notifyDataSetChanged();
                    if (mBottomViewState == BOTTOM_GONE) {
                        mChatFragment.showBottomSwitcher(true, true);
                    }
                    // Resetting requires the player, since the end clip replaces the live video.
                    // It also sets role 2 and status ENABLED with Go Live disabled.
                    if ((isRemoteOriginalBroadcaster(uid) || mUidsList.size() <= 0) &&
                            mPlayer != null && mPlayerView != null) {
                        mPrimeData = null;
                        mSecondaryData = null;
                        mPrimaryContainer.removeAllViews();
                        mSecondaryContainer.removeAllViews();
                        mSecondaryContainer.setVisibility(View.GONE);
                        mUsers = new ArrayList<>();
                        mCohostFragment.getCohostAdapter().notifyDataSetChanged();
                        mPlayerView.setVisibility(View.VISIBLE);
                        mMediaSource = new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(Uri.parse(VIDEO_END));
                        mPlayer.prepare(mMediaSource);
                        mPlayer.setPlayWhenReady(true);
                        mPlayer.getPlaybackState();
                        mRole = 2;
                        audienceUI();
                        mStreamStatus = STATUS_ENABLED;
                        mGoLive.setEnabled(false);
                        mGoLive.setSelected(false);
                        mGoLive.setText(getString(R.string.go_live));
                        mDataManager.requestStreamView(mStream.getChannelId(), mStream.getFeedId());
                    } else {
                        // The prime tile's user is not the host by Agora id, so the stream object
                        // cannot name a successor and one is chosen from mUsers by user id.
                        if (mPrimeData != null && uid == mPrimeData.mUid) {
                            // if we are here, means that stream object will not help us and we need to
                            // manually make the next broadcaster in line prime
                            // lets first empty all the views
                            mPrimaryContainer.removeAllViews();
                            mUidsList.remove(uid);
                            mCohostFragment.getCohostAdapter().clearViews();
                            // Steps i back after each removal so the element shifted into slot i
                            // is still checked. The matched user becomes prime, drawn under
                            // overlays, and the header is rebuilt from that profile.
                            for (int i = 0; i < mUsers.size(); i++) {
                                VideoStatusData remoteData = mUsers.get(i);
                                if (remoteData != null && Objects.equals(remoteData.profileItem.getUserId(), mStream.getHost().getUserId())) {
                                    mUsers.remove(remoteData);
                                    i--;
                                    mPrimeData = remoteData;
                                    mPrimeData.mView.setZOrderMediaOverlay(false);
                                    mPrimaryContainer.addView(mPrimeData.mView, new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                    buildHost(mPrimeData.profileItem);
                                }
                            }
                            mCohostFragment.getCohostAdapter().notifyDataSetChanged();
                        } else {
                            mCohostFragment.getCohostAdapter().clearViews();
                            mUidsList.remove(uid);
                            // Removes every entry with this uid, stepping i back after each
                            // removal.
                            for (int i = 0; i < mUsers.size(); i++) {
                                VideoStatusData remoteData = mUsers.get(i);
                                if (remoteData != null && remoteData.mUid == uid) {
                                    mUsers.remove(remoteData);
                                    i--;
                                }
                            }
                        }
                    }
                    // With no co-hosts left, the bottom view returns to the chat page.
                    if (mUsers.size() <= 0) {
                        setBottomView(BOTTOM_CHAT);
                    }
                }
            }
        });
    }

    /**
     * Adds a typing placeholder row, or removes the row at index 0, depending on the type of the
     * first group message. Checking that type stops a second placeholder from being added while
     * one is first.
     */
    private void setTyping(boolean isTyping) {
        Log.w(TAG, "setTyping : " + isTyping);
        if (isTyping) {
            if (mConversationMessages != null && mConversationMessages.getFirstGroupMessage() != null && !mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                mChatFragment.getChatAdapter().add(new ConversationMessage("Typing", "a", "typing",
                        TimeFormats.FORMATTERUTC.format(new Date()), false, false));
            }
        } else {
            if (mConversationMessages != null && mConversationMessages.getFirstGroupMessage() != null && mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                mChatFragment.getChatAdapter().remove(0);
            }
        }
    }

    /**
     * Shows the host's nickname, team flag and avatar, doing nothing for a null host or user id.
     * The flag loads from s3_asset_url + teams/ + team id + /image_t_xxs.png and the avatar from
     * s3_user_url + user id + /profile/ + picture id + _r80.png, cropped to a circle.
     */
    protected void buildHost(ProfileItem host) {
        if (host != null && host.getUserId() != null) {
            mHostName.setText(host.getNickname());
            // An empty team id or the literal string null counts as missing. INVISIBLE keeps the
            // flag's space in the layout.
            if (!TextUtils.isEmpty(host.getTeamId()) && !host.getTeamId().equalsIgnoreCase("null")) {
                mHostFlag.setVisibility(View.VISIBLE);
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + host.getTeamId() + "/image_t_xxs.png")
                        .into(mHostFlag);
            } else {
                mHostFlag.setVisibility(View.INVISIBLE);
            }
            // A missing picture id, including the literal string null, shows the default profile
            // image.
            if (host.getPictureId() != null && !host.getPictureId().equalsIgnoreCase("null")) {
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + host.getUserId() + "/profile/" + host.getPictureId() + "_r80.png")
                        .into(mHostImage);
            } else {
                mHostImage.setImageResource(R.drawable.ic_profileimage_feed);
            }
        }
    }

    /**
     * Prepares the looping start clip with an analytics listener tagged with the feed and channel
     * ids. It then builds the group and single chat listeners that createGroupChat later receives.
     */
    private void initVideoAndChat() {
        mPlayerView = findViewById(R.id.live_playerview);
        mTrackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
        mDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
        mMediaSource = new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(Uri.parse(VIDEO_START));
        // The clip is shown only to viewers, since a broadcaster sees their own preview in that
        // space.
        mPlayerView.setVisibility(isBroadcaster(mRole) ? View.GONE : View.VISIBLE);
        mPlayer = ExoPlayerFactory.newSimpleInstance(this, mTrackSelector);
        mPlayer.prepare(mMediaSource);
        mPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        mPlayerView.requestFocus();
        mPlayer.setPlayWhenReady(true);
        mPlayerView.setPlayer(mPlayer);
        mPlayer.addListener(playerEventListener);
        mPlayer.addAnalyticsListener(new FentenexExoplayerAnalyticsListener(this, mPlayer,
                "Post", mStream.getFeedId(), mStream.getChannelId(), mStream.isLive(), true));
        final String myUserId = mPreferenceManager.getString("uid", "");
        // Every message is handled on the UI thread, and only once the chat fragment and its
        // adapter exist. Group messages for this room are turned into chat rows, and error
        // messages are only logged.
        mMessageListener = new MessageListener() {
            @Override
            public void processMessage(final Message message) {
                Log.d(TAG, "Xmpp message received: '" + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mChatFragment != null && mChatFragment.getChatAdapter() != null) {
                            switch (message.getType()) {
                                case groupchat:
                                    // Accepts only room messages whose sender text before @ equals
                                    // mChannelId; group messages from other rooms are only logged.
                                    if (message.getFrom().asUnescapedString().split("@")[0].equalsIgnoreCase(mChannelId)) {
                                        // Messages without user info are dropped, because every
                                        // row below takes the sender's nickname and picture from
                                        // it.
                                        UserInfoExtension userInfoExtension = (UserInfoExtension) message.getExtension("http://jabber.org/protocol/userinfo");
                                        if (userInfoExtension == null) {
                                            Log.d(TAG, "got a message without userInfoExtension , not showing it");
                                            return;
                                        }
                                        // The sender id is the text after / in the sender address,
                                        // and fromMe compares it with the stored uid.
                                        String fromId = message.getFrom().asUnescapedString().split("/")[1];
                                        boolean fromMe = fromId.equals(myUserId);
                                        // Set by every recognised extension or body. A message
                                        // that sets none is shown as an unknown row.
                                        boolean gotHit = false;
                                        // Chat states only drive the typing placeholder: composing
                                        // adds it, while gone, paused and inactive remove it and
                                        // active leaves it.
                                        if (message.hasExtension(ChatStateExtension.NAMESPACE)) {
                                            gotHit = true;
                                            ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
                                            switch (chatStateExtension.getChatState()) {
                                                case gone:
                                                    Log.w(TAG, ": is gone..");
                                                    setTyping(false);
                                                    break;
                                                case paused:
                                                    Log.w(TAG, ": is paused..");
                                                    setTyping(false);
                                                    break;
                                                case active:
                                                    Log.w(TAG,": is active..");
                                                    break;
                                                case inactive:
                                                    Log.w(TAG,": is inactive..");
                                                    setTyping(false);
                                                    break;
                                                case composing:
                                                    Log.w(TAG," is typing..");
                                                    setTyping(true);
                                                    break;
                                            }
                                        }
                                        // Read and consumed markers are recognised so they are not
                                        // shown as unknown, but they add no row.
                                        if (message.hasExtension("http://jabber.org/protocol/chatread")) {
                                            gotHit = true;
                                            Log.w(TAG,": read..");
                                        }
                                        if (message.hasExtension("http://jabber.org/protocol/chatconsumed")) {
                                            gotHit = true;
                                            Log.w(TAG,": consumed.. irrelevant for group chat");
                                        }
                                        // Attachment and image exclude each other through else-if.
                                        // Every other extension is checked on its own, so one
                                        // message can add several rows.
                                        if (message.hasExtension("http://jabber.org/protocol/chatattachment")) {
                                            setTyping(false);
                                            gotHit = true;
                                            ChatAttachmentExtension attachmentExtension = (ChatAttachmentExtension) message.getExtension("http://jabber.org/protocol/chatattachment");
                                            Log.w(TAG,": Attachment.. extension = " + attachmentExtension.getType() + " , " + attachmentExtension.getSource());
                                            StreamChatFragment.StreamChatAdapter adapter = mChatFragment.getChatAdapter();
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), attachmentExtension.getSource(), attachmentExtension.getType(),
                                                    TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false);
                                            adapter.add(conversationMessage);
                                        } else if (message.hasExtension("http://jabber.org/protocol/chatimage")) {
                                            setTyping(false);
                                            gotHit = true;
                                            ChatImageExtension imageExtension = (ChatImageExtension) message.getExtension("http://jabber.org/protocol/chatimage");
                                            Log.w(TAG,": Attachment.. extension = " + imageExtension.getType() + " , " + imageExtension.getSource());
                                            mChatFragment.getChatAdapter().add(new ConversationMessage(message.getStanzaId().toLowerCase(), imageExtension.getSource(), imageExtension.getType(),
                                                    TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false));
                                        }
                                        if (message.hasExtension("http://jabber.org/protocol/chatvideo")) {
                                            setTyping(false);
                                            gotHit = true;
                                            ChatVideoExtension videoExtension = (ChatVideoExtension) message.getExtension("http://jabber.org/protocol/chatvideo");
                                            Log.w(TAG,": Attachment.. extension = " + videoExtension.getType() + " , " + videoExtension.getSource());
                                            mChatFragment.getChatAdapter().add(new ConversationMessage(message.getStanzaId().toLowerCase(), videoExtension.getSource(), videoExtension.getType(),
                                                    TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false));
                                        }
                                        if (message.hasExtension("http://jabber.org/protocol/chatfastvoice")) {
                                            setTyping(false);
                                            gotHit = true;
                                            ChatFastVoiceExtension voiceExtension = (ChatFastVoiceExtension) message.getExtension("http://jabber.org/protocol/chatfastvoice");
                                            Log.w(TAG,": Attachment.. extension = " + voiceExtension.getType() + " , " + voiceExtension.getSource());
                                            StreamChatFragment.StreamChatAdapter adapter = mChatFragment.getChatAdapter();
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), voiceExtension.getSource(), voiceExtension.getType(),
                                                    TimeFormats.FORMATTERUTC.format(new Date()), null, voiceExtension.getLength(), fromMe, false);
                                            conversationMessage.setUsername(userInfoExtension.getNickname());
                                            conversationMessage.setUserId(fromId);
                                            conversationMessage.setUserImageId(userInfoExtension.getPictureId());
                                            adapter.add(conversationMessage);
                                        }
                                        if (message.hasExtension("http://jabber.org/protocol/chatfastvideo")) {
                                            setTyping(false);
                                            gotHit = true;
                                            ChatFastVideoExtension videoExtension = (ChatFastVideoExtension) message.getExtension("http://jabber.org/protocol/chatfastvideo");
                                            Log.w(TAG,": Attachment.. extension = " + videoExtension.getType() + " , " + videoExtension.getSource());
                                            mChatFragment.getChatAdapter().add(new ConversationMessage(message.getStanzaId().toLowerCase(), videoExtension.getSource(), videoExtension.getType(),
                                                    TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false));
                                        }
                                        // One-time media take their created time from the data
                                        // extension when one is present, and otherwise use the
                                        // current time.
                                        if (message.hasExtension("http://jabber.org/protocol/chatonetimeimage")) {
                                            setTyping(false);
                                            gotHit = true;
                                            ChatOneTimeImageExtension imageExtension = (ChatOneTimeImageExtension) message.getExtension("http://jabber.org/protocol/chatonetimeimage");
                                            ChatDataExtension dataExtension = (ChatDataExtension) message.getExtension("data", "jabber:client");
                                            Log.w(TAG,": Attachment.. extension = " + imageExtension.getType() + " , " + imageExtension.getSource());
                                            String created = dataExtension != null ? dataExtension.getCreated() : TimeFormats.FORMATTERUTC.format(new Date());
                                            mChatFragment.getChatAdapter().add(new ConversationMessage(message.getStanzaId().toLowerCase(), imageExtension.getSource(), imageExtension.getType(), created, userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false));
                                        }
                                        if (message.hasExtension("http://jabber.org/protocol/chatonetimevideo")) {
                                            setTyping(false);
                                            gotHit = true;
                                            ChatOneTimeVideoExtension videoExtension = (ChatOneTimeVideoExtension) message.getExtension("http://jabber.org/protocol/chatonetimevideo");
                                            ChatDataExtension dataExtension = (ChatDataExtension) message.getExtension("data", "jabber:client");
                                            Log.w(TAG,": Attachment.. extension = " + videoExtension.getType() + " , " + videoExtension.getSource());
                                            String created = dataExtension != null ? dataExtension.getCreated() : TimeFormats.FORMATTERUTC.format(new Date());
                                            mChatFragment.getChatAdapter().add(new ConversationMessage(message.getStanzaId().toLowerCase(), videoExtension.getSource(), videoExtension.getType(), created, userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false));
                                        }
                                        // The emoji code counts only if it appears in the
                                        // emoji_array resource. An unlisted code adds no row and
                                        // does not set gotHit.
                                        if (message.hasExtension("http://jabber.org/protocol/chatemoji")) {
                                            setTyping(false);
                                            ChatEmojiExtension emojiExtension = (ChatEmojiExtension) message.getExtension("http://jabber.org/protocol/chatemoji");
                                            Log.w(TAG,": Emoji.. extension code = " + emojiExtension.getCode());
                                            Set<String> emojis = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.emoji_array)));
                                            Set<String> code = new HashSet<>(Arrays.asList(emojiExtension.getCode()));
                                            code.retainAll(emojis);
                                            if (code.size() > 0) {
                                                mChatFragment.getChatAdapter().add(new ConversationMessage(message.getStanzaId().toLowerCase(), emojiExtension.getCode(),
                                                        "emoji", TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false));
                                                gotHit = true;
                                            }
                                        }
                                        if (message.hasExtension("http://jabber.org/protocol/chatlocation")) {
                                            setTyping(false);
                                            gotHit = true;
                                            ChatLocationExtension locationExtension = (ChatLocationExtension) message.getExtension("http://jabber.org/protocol/chatlocation");
                                            Log.w(TAG,": Location.. extension = " + locationExtension.getAddress());
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), locationExtension.getAddress(), "location",
                                                    TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false);
                                            conversationMessage.setLatitude(locationExtension.getLatitude());
                                            conversationMessage.setLongitude(locationExtension.getLongitude());
                                            conversationMessage.setAddress(locationExtension.getAddress());
                                            mChatFragment.getChatAdapter().add(conversationMessage);
                                        }
                                        // Adds a left row. If the sender id is this user, it also
                                        // shows the removal notice and finishes.
                                        if (message.hasExtension("http://jabber.org/protocol/groupchatleft")) {
                                            setTyping(false);
                                            gotHit = true;
                                            Log.w(TAG,": Left.. extension = ");
                                            mChatFragment.getChatAdapter().add(new ConversationMessage(message.getStanzaId().toLowerCase(), null,
                                                    "left", TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false));
                                            if (fromMe) {
                                                showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_removed_you), 0, 0, null, null, null);
                                                finish();
                                            }
                                        }
                                        // Shows both a dialog, whose OK finishes the activity, and
                                        // a shutter with the same text.
                                        if (message.hasExtension("http://jabber.org/protocol/groupchatclosed")) {
                                            setTyping(false);
                                            gotHit = true;
                                            Log.w(TAG,": Closed.. extension = ");
                                            showGeneralDialog(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), getString(R.string.ok),
                                                    null,
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            finish();
                                                        }
                                                    },
                                                    null, false);
                                            showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), 0, 0, null, null, null);
                                        }
                                        if (message.hasExtension("http://jabber.org/protocol/groupchatjoin")) {
                                            setTyping(false);
                                            gotHit = true;
                                            Log.w(TAG,": Joined.. extension = ");
                                            mChatFragment.getChatAdapter().add(new ConversationMessage(message.getStanzaId().toLowerCase(), null,
                                                    "join", TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false));
                                        }
                                         // A force-close flag makes this user leave the channel.
                                         // The host profile is attached to every co-host tile with
                                         // the same Agora id, or appended to the stream's
                                         // broadcasters when no tile matches so that
                                         // doRenderRemoteUi can find it later.
                                         if (message.hasExtension("http://jabber.org/protocol/chathost")) {
                                            Log.w(TAG,": host. extension = ");
                                            gotHit = true;
                                            ChatAgoraHostExtension hostExtension = (ChatAgoraHostExtension) message.getExtension("http://jabber.org/protocol/chathost");
                                            if (hostExtension.isForceClose()) {
                                                worker().leaveChannel(config().mChannel);
                                            }
                                            if (mUsers != null) {
                                                ProfileItem hostProfileItem = new ProfileItem(hostExtension.getHostId(), hostExtension.getHostImageId(), hostExtension.getHostName(), null);
                                                hostProfileItem.setVerified(hostExtension.isVerified());
                                                hostProfileItem.setInfluencer((hostExtension.isInfluencer()));
                                                hostProfileItem.setAgoraId(hostExtension.getAgoraId());
                                                // lets find the corresponding uid and if there is profile add it otherwise contruct it
                                                boolean found = false;
                                                // Every matching entry is updated, not just the
                                                // first.
                                                for (VideoStatusData data : mUsers) {
                                                    if (data != null && data.mUid == hostProfileItem.getAgoraId()) {
                                                        data.profileItem = hostProfileItem;
                                                        found = true;
                                                    }
                                                }
                                                if (!found && mStream != null && mStream.getBroadcasters() != null) {
                                                    mStream.getBroadcasters().add(hostProfileItem);
                                                }
                                            }
                                        }
                                        // A non-empty body becomes a row typed by the message type
                                        // name, after convertToReadable has processed it.
                                        if (!TextUtils.isEmpty(message.getBody())) {
                                            gotHit = true;
                                            setTyping(false);
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), message.getBody(), message.getType().name(),
                                                    TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false);
                                            mDataManager.convertToReadable(conversationMessage);
                                            Log.w(TAG,": new chat message " + conversationMessage.toString());
                                            mChatFragment.getChatAdapter().add(conversationMessage);
                                        }
                                        // A group message with no recognised content still gets a
                                        // row with the unknown-chat title.
                                        if (!gotHit) {
                                            setTyping(false);
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), getString(R.string.chat_unknown_title), "unknown",
                                                    TimeFormats.FORMATTERUTC.format(new Date()), userInfoExtension.getNickname(), fromId, userInfoExtension.getPictureId(), fromMe, false);
                                            Log.w(TAG,": new UNKNOWN chat message " + conversationMessage.toString());
                                            mChatFragment.getChatAdapter().add(conversationMessage);
                                        } else {
                                            // While the co-host page is showing, a recognised
                                            // message shows that fragment's switcher.
                                            if (mBottomViewState == BOTTOM_COHOST) {
                                                mCohostFragment.showBottomSwitcher(true, true);
                                            }
                                        }
                                    } else {
                                        if (message.getBody() != null) {
                                            Log.w(TAG,": different chat..");
                                        }
                                    }
                                    break;
                                case error:
                                    Log.e(TAG, "error in message : " + message);
                                    break;
                            }
                        }
                    }
                });
            }
        };

        // Single chat messages of type chat only raise a shutter with the body; all other types
        // are ignored.
        mSingleChatListener = new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid entityBareJid, final Message message, Chat chat) {
                Log.w(TAG, "Xmpp Single message received: '" + message );
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message.getType()) {
                            case chat:
                                showShutterMessage(getString(R.string.youve_got_new_message), message.getBody(), 0, 3, "chat", "noshow", null);
                                break;
                        }
                    }
                });
            }
        };
    }

    /**
     * Reacts only to the ended state, by showing the player controller; every other callback is
     * empty.
     */
    private Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }
        @Override
        public void onLoadingChanged(boolean isLoading) {
        }
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "onPlayerStateChanged playbackState=" + playbackState);
            // Fires when a prepared clip runs to its end.
            if (playbackState == Player.STATE_ENDED) {
                mPlayerView.showController();
            }
        }
        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {
        }
    };


    private void muteAll(boolean b) {
    }
}
