/*
 * Plays one video, given by URL in the launching intent, on either a local ExoPlayer or a Google
 * Cast receiver, and hands playback between the two as Cast sessions come and go. onCreate first
 * reads the extras (handleIntent), then builds views, media source and both players (initUI), then
 * wires the controller buttons (initButtons). For paid content without a content-free subscription
 * it shows a dialog and does not play; otherwise it plays at once for chats, or via the
 * interstitial ad path. setCurrentPlayer is where playback moves between players, carrying
 * position and play-when-ready across. mExoPlayerFullscreen is toggled by the fullscreen button
 * and by orientation changes, and subscription events from EventBus can start playback or close
 * the screen.
 */
package com.fentenex.csa.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.utility.exo.VideoTrackFragment;
import com.fentenex.csa.R;
import com.fentenex.csa.listeners.FentenexExoplayerAnalyticsListener;
import com.fentenex.csa.managers.GeneralManager;

import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields such as mGeneralManager and mPreferenceManager, and methods such as
 * showContentFreeDialog, googleAnalyticsSendScreen and getExoPlayerForMediaSource, are not
 * declared here and come from FentenexBaseActivity.
 */
public class VideoAdsActivity extends FentenexBaseActivity {

    private static final String TAG = "VideoAdsActivity";

    /**
     * These evaluate to 1, 2, 3 and 4. The "Type" extra defaults to TYPE_FEEDITEM, and only
     * TYPE_CHAT changes behaviour here: it skips the interstitial ad.
     */
    public static final int TYPE_FEEDITEM = 2 - 1;
    public static final int TYPE_PREMIUM = 3 - 1;
    public static final int TYPE_COMMENT = 4 - 1;
    public static final int TYPE_CHAT = 5 - 1;

    /**
     * Milliseconds, so fast-forward and rewind each move by 10 seconds.
     */
    public static final int INCREMENT = 10000;

    private int mType;
    private String mVideoUrl;
    private String mFeedItemId;
    private String mOrigin;
    private String mMediaId;
    /**
     * Start position in milliseconds from the "Progress" extra. It is used as the seek target when
     * mPlayer becomes the first current player.
     */
    private int mProgress;
    /**
     * Read from the "SteamState" extra with default 1. Values 3 and 4 select HLS for both the
     * local source and the Cast media type; any other value is treated as a progressive file.
     */
    private int mStreamState;
    private boolean mIsLive;
    /**
     * True while the status bar is hidden by openFullscreen. The fullscreen button uses it to
     * decide which way to toggle.
     */
    private boolean mExoPlayerFullscreen = false;
    private String mVastUrl = "https://vast.w.inmobi.com/showad/v3/vast?plid=YOUR_PLACEMENT_ID&gpid=[ADVERTISING_ID]&lmt=[DO_NOT_TRACK]&w=[WIDTH]&h=[HEIGHT]&protocols=[VAST_PROTOCOL_SUPPORTED]&bundle=[APP_BUNDLE_ID]&tpv=1.0";

    boolean isShowingTrackSelectionDialog;

    private Handler mAdsEventHandler;
    private SimpleExoPlayer mPlayer;
    private PlayerControlView mCastControlView;
    private ProgressBar mProgressBar;
    private ImageView mLiveIcon;
    private ImageView mUnlocked;
    private TextView mLiveCount;
    private PlayerView mPlayerView;
    private Toolbar mToolbar;
    /**
     * Derived in handleIntent; it controls the lock icon and whether onCreate asks for a
     * subscription instead of playing.
     */
    private boolean mIsPaidContent;

    private CastContext castContext;
    private CastStateListener mCastStateListener;
    private MediaSessionCompat mMediaSession;
    private MediaRouteButton mMediaRouteButton;
    @Nullable
    private Player currentPlayer;
    /**
     * Never assigned in this class, so it stays 0. setCurrentPlayer discards the saved position
     * when the previous player is on a different window index.
     */
    private int currentItemIndex;
    private CastPlayer mCastPlayer;

    private DefaultTrackSelector mTrackSelector;
    private FrameLayout mFullScreenButton;
    private FrameLayout mSettingsButton;
    private ImageView mFullScreenIcon;
    private ImageView mSettingsIcon;
    /**
     * Built once in initUI; mPlayer is prepared with it again each time local playback becomes
     * current.
     */
    private MediaSource mMediaSource;
    private AdsMediaSource mVastMediaSource;

    /**
     * Stays null when the intent has no "FeedItem" extra; the ad and paid checks treat null as a
     * free, non-ad-free item.
     */
    private FeedItem mFeedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        // handleIntent finishes the activity when the URL extra is missing. Returning here skips
        // all view and player setup, so onDestroy must cope with null players and listeners.
        if (isFinishing()) {
            return;
        }
        // Must run before initUI, which reads the cast state and builds the CastPlayer from this
        // context.
        castContext = CastContext.getSharedInstance(this);
        setContentView(R.layout.activity_videoads);

        initUI();
        initButtons();

        // Paid content without a content-free subscription shows the dialog and does not start
        // playback; onMessageEvent starts it later once IS_CONTENTFREE is set.
        if (mIsPaidContent && !GeneralManager.IS_CONTENTFREE) {
            showContentFreeDialog(true);
        } else {
            if (mType == TYPE_CHAT) {
                playVideo();
            } else {
                // playVideo is handed over as the action to run. The flag is true only when the
                // user is not ads-free, the feed item is absent or not ad-free, and the preference
                // "interstitial_video_chat_enabled" (default true) is on.
                mGeneralManager.showInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        playVideo();
                    }
                }, !GeneralManager.IS_ADSFREE && (mFeedItem == null || !mFeedItem.isAdFree()) && mPreferenceManager.getBoolean("interstitial_video_chat_enabled", true));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/VideoAds/");
    }

    @Override
    protected void onPause() {
        // Paused before super.onPause so sound stops when the screen leaves the foreground.
        // onResume does not resume, so playback stays paused until the user presses play.
        pauseVideo();
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Players are released here because the activity owns them; after release they cannot be
        // reused.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }

        if (mCastPlayer != null) {
            mCastPlayer.stop();
            mCastPlayer.release();
        }
        // The CastContext is a shared instance that outlives this activity, so the listener, which
        // touches this activity's views, has to be removed.
        if (castContext != null && mCastStateListener != null) {
            castContext.removeCastStateListener(mCastStateListener);
        }
        if (mMediaSession != null) {
            mMediaSession.release();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged " + newConfig.orientation);
        // Landscape enters fullscreen and fits the video to the screen height; portrait leaves
        // fullscreen and fits the width. Any other orientation value changes nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            openFullscreen();
            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            closeFullscreen();
            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        }
    }

    /**
     * Sticky, so EventBus delivers the most recently posted SubscriptionsState when this
     * subscriber registers, as well as on later posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(SubscriptionsState event) {
        Log.w(TAG, "onMessageEvent SubscriptionsState" + event + " IS_CONTENTFREE = " + GeneralManager.IS_CONTENTFREE + " IS_ADSFREE = " + GeneralManager.IS_ADSFREE);
        // This calls playVideo regardless of mIsPaidContent or mType, and switches the lock icon
        // to its unlocked image.
        if (GeneralManager.IS_CONTENTFREE) {
            playVideo();
            mUnlocked.setImageResource(GeneralManager.IS_CONTENTFREE ? R.drawable.ic_unlocked_on_video : R.drawable.ic_lock_on_video);
        } else {
            // The global flag is still off while the event reports content-free: the activity
            // closes.
            if (event.isContentfree()) {
                finish();
            }
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // "VideoUrl" is the one required extra. Without it the activity finishes, and onCreate
        // stops at its isFinishing check.
        if (intent == null || !intent.hasExtra("VideoUrl")) {
            Log.e(TAG, "Video URL is empty finishing");
            finish();
            return;
        }
        if (intent.hasExtra("FeedItem")) {
            mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
        }
        mVideoUrl = intent.getStringExtra("VideoUrl");
        mFeedItemId = intent.getStringExtra("FeedItemId");
        mMediaId = intent.getStringExtra("MediaId");
        mOrigin = intent.getStringExtra("Origin");
        // Defaults: Type 1 (TYPE_FEEDITEM), stream state 1 (progressive), not live, start position
        // 0 ms.
        mType = intent.getIntExtra("Type", TYPE_FEEDITEM);
        mStreamState = intent.getIntExtra("SteamState", 1);
        mIsLive = intent.getBooleanExtra("IsLive", false);
        mProgress = intent.getIntExtra("Progress", 0);
        // True only when a feed item was passed, it is marked paid, and the origin is exactly
        // "Post". For example, a paid item opened from any other origin plays as free content.
        mIsPaidContent = mFeedItem != null && mFeedItem.isPaidContent() && mOrigin.equals("Post");
    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mCastControlView = findViewById(R.id.videoads_cast_control_view);
        mProgressBar = findViewById(R.id.videoads_pb);
        mPlayerView = findViewById(R.id.videoads_playerview);
        mMediaRouteButton = findViewById(R.id.videoads_cast);
        mLiveIcon = findViewById(R.id.videoads_live);
        mUnlocked = findViewById(R.id.videoads_unlocked);
        mLiveCount = findViewById(R.id.videoads_live_count);

        // The fullscreen and settings controls live inside the PlayerView's controller layout, so
        // they are looked up through it rather than through the activity.
        PlayerControlView mPlayerExpandedController = mPlayerView.findViewById(R.id.exo_controller);
        mFullScreenIcon = mPlayerExpandedController.findViewById(R.id.exo_fullscreen_icon);
        mSettingsIcon = mPlayerExpandedController.findViewById(R.id.exo_fullscreen_icon);
        mFullScreenButton = mPlayerExpandedController.findViewById(com.fentenex.csa.R.id.exo_fullscreen_button);
        mSettingsButton = mPlayerExpandedController.findViewById(com.fentenex.csa.R.id.exo_settings_button);

        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMediaRouteButton);
        // The route button is hidden while no Cast devices are found, and the listener below keeps
        // it in step as that changes.
        mMediaRouteButton.setVisibility(castContext.getCastState() == CastState.NO_DEVICES_AVAILABLE ?
                View.GONE : View.VISIBLE);

        castContext.addCastStateListener(mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int i) {
                if (i == CastState.NO_DEVICES_AVAILABLE)
                    mMediaRouteButton.setVisibility(View.GONE);
                else {
                    mMediaRouteButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Live streams show an animated badge and a viewer count; both are hidden for other
        // content.
        if (mIsLive) {
            mLiveIcon.setVisibility(View.VISIBLE);
            mLiveCount.setVisibility(View.VISIBLE);
            GlideApp.with(VideoAdsActivity.this).asGif().load(R.drawable.ic_live_anim).into(mLiveIcon);
        } else {
            mLiveIcon.setVisibility(View.GONE);
            mLiveCount.setVisibility(View.GONE);
        }

        // The lock icon appears only for paid content; its image shows whether the user is
        // content-free.
        mUnlocked.setVisibility(mIsPaidContent ? View.VISIBLE : View.GONE);
        mUnlocked.setImageResource(GeneralManager.IS_CONTENTFREE ? R.drawable.ic_unlocked_on_video : R.drawable.ic_lock_on_video);

        // Tapping the controller's own area hides it again.
        mPlayerExpandedController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlayerView.hideController();
            }
        });
        mPlayerExpandedController.setFastForwardIncrementMs(INCREMENT);
        mPlayerExpandedController.setRewindIncrementMs(INCREMENT);
        // Adaptive selection picks video quality from the measured bandwidth. The settings dialog
        // opened in initButtons edits this selector.
        mTrackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
        mTrackSelector.init(new TrackSelector.InvalidationListener() {
            @Override
            public void onTrackSelectionsInvalidated() {
                Log.v(TAG, "Listener-onTrackSelectionsInvalidated...");
            }
        }, new DefaultBandwidthMeter.Builder(this).build());
        mSettingsButton.setVisibility(View.VISIBLE);

        mAdsEventHandler = new Handler();
        // Stream states 3 and 4 are played as HLS, everything else as a progressive file
        if (mStreamState == 3 || mStreamState == 4) {
            // Chunkless preparation lets the HLS source prepare from playlist information without
            // first loading media segments.
            mMediaSource =
                    new HlsMediaSource.Factory(
                            new DefaultDataSourceFactory(
                                    VideoAdsActivity.this,
                                    Util.getUserAgent(
                                            VideoAdsActivity.this,
                                            getString(R.string.app_name))))
                            .setAllowChunklessPreparation(true)
                            .createMediaSource(Uri.parse(mVideoUrl));
        } else {
            // Both branches use the app name as the user agent for HTTP requests.
            mMediaSource = new ProgressiveMediaSource.Factory(
                    new DefaultDataSourceFactory(VideoAdsActivity.this,
                            Util.getUserAgent(
                                    VideoAdsActivity.this,
                                    getString(R.string.app_name))))
                    .createMediaSource(Uri.parse(mVideoUrl));
        }

        // Created paused; playback starts only through playVideo, after the dialog or ad step in
        // onCreate.
        mPlayer = getExoPlayerForMediaSource(this, mMediaSource, mTrackSelector);
        mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        mPlayerView.requestFocus();
        mPlayer.setPlayWhenReady(false);
        mPlayerView.setPlayer(mPlayer);
        mPlayer.addListener(playerEventListener);
        mPlayerView.setControllerHideDuringAds(true);
        // Milliseconds. setCurrentPlayer seeks to mProgress again when it first makes mPlayer
        // current.
        mPlayer.seekTo(mProgress);
        // The analytics listener receives the origin and ids so playback events can be attributed
        // to the item.
        mPlayer.addAnalyticsListener(new FentenexExoplayerAnalyticsListener(this, mPlayer, mOrigin, mFeedItemId, mMediaId, mIsLive, true));

        // The Cast version of the same media: one queue item built from the same URL.
        mCastPlayer = new CastPlayer(castContext);
        // The cast receiver gets the same URL, typed as HLS for stream states 3 and 4 and as
        // video/mp4 otherwise.
        MediaInfo mediaInfo = new MediaInfo.Builder(mVideoUrl).setContentType(mStreamState == 3 || mStreamState == 4 ? MimeTypes.APPLICATION_M3U8 : "video/mp4").build();
        MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(mediaInfo).build();

        // The media session follows the cast player, and mMediaSession is kept so onDestroy can
        // release it.
        MediaSessionConnector mediaSessionConnector = new MediaSessionConnector(mMediaSession = new MediaSessionCompat(this, TAG));
        mediaSessionConnector.setPlayer(mCastPlayer);
        mCastControlView.setPlayer(mCastPlayer);

        // Both players share one listener, so whichever player reaches READY hides the progress
        // bar.
        mCastPlayer.addListener(playerEventListener);
        mCastPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
            @Override
            public void onCastSessionAvailable() {
                Log.e(TAG, "onCastSessionAvailable");
                // The item is loaded at position 0 and setCurrentPlayer then seeks to the local
                // position. For example, local playback at 42000 ms while playing continues on the
                // receiver at 42000 ms and keeps playing.
                mCastPlayer.loadItem(mediaQueueItem, 0);
                setCurrentPlayer(mCastPlayer);
            }

            @Override
            public void onCastSessionUnavailable() {
                Log.e(TAG, "onCastSessionUnavailable");
                // Switching back prepares mMediaSource on mPlayer again and seeks it to the
                // receiver's last position.
                setCurrentPlayer(mPlayer);
            }
        });

        // Picks Cast when a session already exists when the screen opens, otherwise local
        // playback.
        setCurrentPlayer(mCastPlayer.isCastSessionAvailable() ? mCastPlayer : mPlayer);
        // The live badge and count are hidden while the controls show and restored, for live
        // content only, when the controls hide.
        mPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.VISIBLE) {
                    mLiveIcon.setVisibility(View.GONE);
                    mLiveCount.setVisibility(View.GONE);
                } else {
                    if (mIsLive) {
                        mLiveIcon.setVisibility(View.VISIBLE);
                        mLiveCount.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mPlayer.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // Zero sizes, reported before the size is known, are ignored. For example,
                // 1920x1080 offers fullscreen and lets the sensor rotate; 720x1280 hides
                // fullscreen and locks portrait.
                if (height > 0 && width > 0) {
                    if (width > height) { // landscape
                        mFullScreenIcon.setVisibility(View.VISIBLE);
                        mFullScreenButton.setVisibility(View.VISIBLE);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        mFullScreenIcon.setVisibility(View.GONE);
                        mFullScreenButton.setVisibility(View.GONE);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }

            @Override
            public void onRenderedFirstFrame() {

            }
        });

        // Usually has no effect: setCurrentPlayer returns at once when the chosen player is
        // already current.
        setCurrentPlayer(mCastPlayer.isCastSessionAvailable() ? mCastPlayer : mPlayer);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {
        // Entering fullscreen forces landscape. Leaving it restores the rotation rule from the
        // video size, and falls back to portrait while the format is unknown.
        mFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mExoPlayerFullscreen) {
                    openFullscreen();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    closeFullscreen();
                    if (mPlayer.getVideoFormat() != null && mPlayer.getVideoFormat().height > 0 && mPlayer.getVideoFormat().width > 0) {
                        if (mPlayer.getVideoFormat().width > mPlayer.getVideoFormat().height) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        });

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shown until tracks have been mapped and a video format is known,
                // since the dialog needs both.
                if (mTrackSelector == null || mTrackSelector.getCurrentMappedTrackInfo() == null ||
                        mPlayer == null || mPlayer.getVideoFormat() == null)
                    return;
                VideoTrackFragment fragment = VideoTrackFragment.newInstance(mTrackSelector, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.e(TAG, "VideoTrackFragment onDismiss");
                    }
                });
                fragment.show(getSupportFragmentManager(), "video_track_dialog_fragment");
            }
        });
    }

    /**
     * Acts only on mPlayer. While Cast is current this sets the idle local player's flag, and the
     * next hand-over in setCurrentPlayer overwrites it.
     */
    private void playVideo() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setPlayWhenReady(true);
        @Player.State int playbackState = mPlayer.getPlaybackState();
        // The controller is hidden so the video starts without the controls covering it.
        mPlayerView.hideController();
    }

    private void pauseVideo() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
            @Player.State int playbackState = mPlayer.getPlaybackState();
        }
    }

    /**
     * Only the flag, the icon and the status bar change here; callers set the orientation.
     */
    private void openFullscreen() {
        mExoPlayerFullscreen = true;
        mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_reduce_screen));
        hideStatusBar();
    }

    private void closeFullscreen() {
        mExoPlayerFullscreen = false;
        mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_enlarge_screen));
        showStatusBar();
    }

    private void showStatusBar() {
        // SYSTEM_UI_FLAG_VISIBLE clears all UI flags, which undoes the fullscreen flag set by
        // hideStatusBar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void hideStatusBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Shared by mPlayer and mCastPlayer; only state changes are acted on.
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
            switch (playbackState) {
                // READY hides the loading bar. ENDED shows the controller so the user can replay
                // or seek; other states are ignored.
                case Player.STATE_READY:
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case Player.STATE_ENDED:
                    mPlayerView.showController();
                    break;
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

    /**
     * Moves playback to the given player: it swaps the visible view, copies position and
     * play-when-ready from the old player, stops the old one, and prepares the new one if it is
     * local.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        // Guards against repeated calls with the current player, which would otherwise stop and
        // restart it.
        if (this.currentPlayer == currentPlayer) {
            return;
        }
        // View management.
        if (currentPlayer == mPlayer) {
            mPlayerView.setVisibility(View.VISIBLE);
            mCastControlView.hide();
        } else /* currentPlayer == castPlayer */ {
            mPlayerView.setVisibility(View.GONE);
            mCastControlView.show();
        }

        // Player state management.
        long playbackPositionMs = this.currentPlayer == null && currentPlayer == mPlayer ? mProgress : C.TIME_UNSET;
        boolean playWhenReady = false;

        Player previousPlayer = this.currentPlayer;
        if (previousPlayer != null) {
            // Save state from the previous player.
            @Player.State int playbackState = previousPlayer.getPlaybackState();
            // An ended player hands over no position, so the new player starts at its default
            // position and paused.
            if (playbackState != Player.STATE_ENDED) {
                playbackPositionMs = previousPlayer.getCurrentPosition();
                playWhenReady = previousPlayer.getPlayWhenReady();
                if (previousPlayer.getCurrentWindowIndex() != currentItemIndex) {
                    playbackPositionMs = C.TIME_UNSET;
                }
            }
            // Stopping with reset clears the old player's media and position, so only one player
            // plays at a time.
            previousPlayer.stop(true);
        }

        // Assigned before preparing so that callbacks from the new player see it as current.
        this.currentPlayer = currentPlayer;

        // Media queue management.
        if (currentPlayer == mPlayer) {
            // Only the local player needs preparing here; the cast player gets its media through
            // loadItem when the session becomes available.
            mPlayer.prepare(mMediaSource);
        }
        // C.TIME_UNSET asks for the window's default position.
        currentPlayer.seekTo(playbackPositionMs);
        currentPlayer.setPlayWhenReady(playWhenReady);
    }

    /**
     * Logs each media source event by name for debugging; load errors also print their stack
     * trace.
     */
    private MediaSourceEventListener adsListener = new MediaSourceEventListener() {
        public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.i(TAG, "onMediaPeriodCreated");
        }

        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.i(TAG, "onMediaPeriodReleased");
        }

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onLoadStarted");
        }

        @Override
        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onLoadCompleted");
        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onLoadCanceled");
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // The wasCanceled flag is not consulted, so canceled and failed loads are logged
            // alike.
            error.printStackTrace();
            Log.e(TAG, "onLoadError " + error.toString());
        }

        public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.i(TAG, "onReadingStarted");
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onUpstreamDiscarded");
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Log.i(TAG, "onDownstreamFormatChanged");
        }
    };
}
