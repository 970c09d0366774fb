/*
 * Each page owns its media lifecycle: onCreate reads the Story argument and builds its media URLs,
 * onCreateView fills the header, counters and reward banner, and onStart prepares a paused player
 * for video or sizes the progress bar for an image. Playback starts through startPlayer only while
 * the page is both resumed and the current menu-visible page, and pausePlayer stops it for popups,
 * navigation and onPause. A CountDownTimer, not the player, moves the top progress bar in both
 * modes. Kisses are counted locally and sent as one batch on pause. A view is reported when a page
 * that was current for at least VIEWED_TIME stops being current.
 */
package com.fentenex.csa.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.ItemDecorationMargin;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import java.util.Random;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One page of the story viewer. It shows a single Story as a video (media type 2) or as an image
 * on a timer, turns taps into kisses, and reports a view once the page has been current long
 * enough. It casts getActivity() to StoryViewActivity and FentenexBaseActivity, so it must be
 * hosted by an activity that is both.
 */
public class StoryViewFragment extends Fragment {
    private static final String TAG = "StoryViewFragment";

    /**
     * Milliseconds a page must stay current before leaving it counts as a view; setMenuVisibility
     * compares the elapsed time against this.
     */
    private static final int VIEWED_TIME = 2000;

    /**
     * Root frame that gets the tap listener and temporarily holds one ImageView per kiss
     * animation.
     */
    private FrameLayout mFLo;
    private FrameLayout mRewardLo;
    private ConstraintLayout mViewersLo;
    private PlayerView mPlayerView;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    /**
     * Top progress bar; its position comes from mTimer ticks rather than from player callbacks.
     */
    private DefaultTimeBar mTopProgressBar;
    private ImageView mUserImage;
    private ImageView mUserImageApp;
    private ImageView mOnline;
    private ImageView mRewardGif;
    private TextView mName;
    private TextView mTime;
    private TextView mKissCounter;
    private TextView mKissCounterIcon;
    private TextView mViewersCounter;
    private TextView mViewersOverflow;
    private TextView mRewardTitle;
    private TextView mRewardText;
    private RecyclerView mViewersRecycler;
    private ImageButton mMenu;
    private ImageButton mFollow;
    private ImageButton mChat;
    /**
     * Last opened overflow menu, kept so onPause can dismiss it.
     */
    private PopupMenu mPopupMenu;

    // video and image url
    private Uri mStoryUrl, mStoryThumbUrl;

    private Story mStory;
    /**
     * Kisses added on this page since the last flush; onPause sends them in one request and resets
     * this to zero.
     */
    private int mStoryKisses = 0;
    /**
     * Wall-clock millis when the page last became current while resumed; -1 until then, so a page
     * that was never current reports no view when it is hidden.
     */
    private long mStartTimestamp = -1;
    /**
     * Mirrors the last setMenuVisibility value; it gates playback start, timer ticks and paging
     * forward.
     */
    private boolean isMenuVisible;
    /**
     * True while the overflow menu is open; startPlayer returns early and isFinishable fails while
     * it is set.
     */
    private boolean isPopupVisible;

    /**
     * True for a user story whose owner id equals the stored "uid"; such pages show the viewer
     * strip and never report a view.
     */
    private boolean isMine;

    /**
     * Created in onStart only for media type 2 and released in onStop; image stories leave it
     * null, which pausePlayer and startPlayer check.
     */
    private SimpleExoPlayer player;
    /**
     * Kept so onPlayerError can prepare the same source again.
     */
    private MediaSource mMediaSource;
    /**
     * One timer at a time: every code path that creates a timer cancels the previous one first.
     * For images its finish also pages forward.
     */
    private CountDownTimer mTimer;
    /** Set by a playback error's retry on the page shown, and cleared once the video is ready. */
    private boolean mRetriedAfterError;

    /**
     * The story travels as a Serializable under "Story"; instantiateData reads it back in
     * onCreate, so a page needs this argument before onCreate runs.
     */
    public static StoryViewFragment newInstance(Story story) {
        StoryViewFragment f = new StoryViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("Story", story);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because initUI reads isMine, the thumbnail URL and the
        // story.
        instantiateData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_storyview, null);
        initUI(layout);
        // Runs after initUI because it attaches listeners to the views initUI looks up, and must
        // see the visibility initUI already set.
        initButtons();
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Video path. A new player is built on each start because onStop releases the previous
        // one. It is prepared but left paused, so only startPlayer begins playback, and only while
        // the page is current.
        if (mStory.getMediaType()==2) {
            player = ExoPlayerFactory.newSimpleInstance(getActivity());

            // This is the MediaSource representing the media to be played.
            mMediaSource = new ProgressiveMediaSource.Factory(
                    new DefaultDataSourceFactory(getActivity(),
                            Util.getUserAgent(getActivity(), getString(R.string.app_name)))).createMediaSource(mStoryUrl);

            // Prepare the player with the source.
            player.prepare(mMediaSource);

            // No on-screen controls, so taps on the frame are free for kisses.
            mPlayerView.setUseController(false);
            mPlayerView.requestFocus();
            mPlayerView.setPlayer(player);
            player.addVideoListener(new VideoListener() {
                @Override
                public void onRenderedFirstFrame() {}

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    // landscape video: rotate it and scale it up to fill the view
                    if (width > height) {
                        // Landscape example: a 1920x1080 video gives 1920 / 1080 ≈ 1.78, so after
                        // the 90 degree turn the view is scaled by about 1.78 on both axes.
                        float mPlayerDisplayScaledX = width * 1.0f / (height * 1.0f);
                        mPlayerView.setRotation(90f);
                        mPlayerView.setScaleX(mPlayerDisplayScaledX);
                        mPlayerView.setScaleY(mPlayerDisplayScaledX);
                    }
                }
            });

            player.setPlayWhenReady(false);

            // playerListener drives the buffering spinner, the progress timer, paging at the end
            // and the retry on error.
            player.addListener(playerListener);
        } else {
            // Image path: there is no buffering, so the spinner is hidden and the bar is sized
            // from the story duration in seconds, e.g. 5 becomes 5000 ms.
            mProgressBar.setVisibility(View.GONE);
            mTopProgressBar.setDuration((((int) mStory.getDuration())*1000));
            mTopProgressBar.setPosition(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so system events restart playback only on
        // resumed pages.
        EventBus.getDefault().register(this);

        // This branch and the one in setMenuVisibility cover both orders. Whichever of resuming
        // and becoming current happens second starts the view clock.
        if (isMenuVisible) {
            mStartTimestamp = System.currentTimeMillis();
            // The CREATE_STORY placeholder never plays. In the viewer's own stories a non-guest
            // user is sent to story creation with a call-to-action flag, and the viewer is closed
            // in either case.
            if (mStory.getId().equals("CREATE_STORY")) {
                if (((StoryViewActivity) getActivity()).isMyStories() && !GeneralManager.isGuest) {
                    Intent intent = new Intent(getActivity(), StoryCreateActivity.class);
                    intent.putExtra("CallToAction", true);
                    startActivity(intent);
                }
                ((StoryViewActivity) getActivity()).finishWithResult();
            }
        }

        // A resumed page that is not current stays paused here.
        if (mStory!=null && isMenuVisible)
            startPlayer();
    }

    /**
     * Pauses without releasing anything. It detaches the tap listener so no kisses are counted,
     * stops the video, and cancels the image timer. With stopPlayer true the video also rewinds
     * and the bar returns to zero. onPause passes false, so the video position survives a pause.
     */
    public void pausePlayer(boolean stopPlayer) {

        Log.e(TAG, "pausePlayer type="+mStory.getMediaType()+" id="+mStory.getId());

        mFLo.setOnTouchListener(null);
        mFLo.removeCallbacks(null);

        if (player!=null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();

            if (stopPlayer) {
                player.seekTo(0);
                mTopProgressBar.setPosition(0);
            }
        }

        if (mTimer!=null)
            mTimer.cancel();

    }

    /**
     * Called from onResume, system events, a reward video's end, and the menu and dialog
     * callbacks. Each call attaches the tap listener again, then starts the media unless a popup
     * or host dialog is showing, and sends a view analytics event.
     */
    public void startPlayer() {

        Log.e(TAG, "startPlayer");

        if (mStory==null)
            return;

        // Stories with an empty id or "TEMP" get no tap listener, so those pages count no kisses.
        if (!TextUtils.isEmpty(mStory.getId()) && !mStory.getId().equals("TEMP"))
            mFLo.setOnTouchListener(touchListener);

        // The listener is attached before this check, so taps still register while the menu or a
        // host dialog holds playback back.
        if (isPopupVisible ||
            (((FentenexBaseActivity)getActivity()!=null && ((FentenexBaseActivity)getActivity()).mDialog!=null && ((FentenexBaseActivity)getActivity()).mDialog.isShowing())))
            return;

        if (mStory.getMediaType()==2) {
            if (player != null) {
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        }
        else {
            // An image always restarts from zero. The old timer is cancelled and the new one
            // counts the whole duration, because a cancelled CountDownTimer keeps no remaining
            // time.
            if (mTimer!=null)
                mTimer.cancel();
            final int imageViewDuration = (((int) mStory.getDuration())*1000);
            // Ticks every 200 ms and sets the elapsed time, e.g. a duration of 5000 with 3200 left
            // sets 1800.
            mTimer = new CountDownTimer(imageViewDuration, 200) {
                public void onTick(long millisUntilFinished) {
                    if (isMenuVisible)
                        mTopProgressBar.setPosition(((int)(imageViewDuration-millisUntilFinished)));
                }

                public void onFinish() {
                    if (isMenuVisible)
                        mTopProgressBar.setPosition(imageViewDuration);

                    // Pages forward only if isFinishable still holds when the timer ends. A menu,
                    // dialog, reward story or page change at that moment keeps the page.
                    if (isFinishable())
                        ((StoryViewActivity)getActivity()).pageFwd();
                }
            };

            mTimer.start();
        }

        if ((FentenexBaseActivity)getActivity()!=null)
            ((FentenexBaseActivity)getActivity()).googleAnalyticsSendStoryEvent("Story_View", mStory.getId(), (mStory.getMediaType()==2 ? "Video" : "Image"), null, null);

    }

    @Override
    public void onPause() {

        // Unregistering first means no system event can restart playback while the page pauses.
        EventBus.getDefault().unregister(this);

        if (mPopupMenu!=null)
            mPopupMenu.dismiss();

        // Kisses go out as one request carrying the batch count. The reset means a later pause
        // will not send them again.
        if (mStory != null && FentenexBaseActivity.mDataManager != null) {
            if (mStoryKisses > 0) {
                FentenexBaseActivity.mDataManager.requestAddStoryKisses(mStory.getId(), mStoryKisses, mStory.isSystem());
                mStoryKisses = 0;
            }
        }

        // false keeps the video position; the player itself is released in onStop.
        pausePlayer(false);

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Released here and rebuilt in onStart, so a page that comes back from the background
        // prepares its source again.
        if (player!=null) {
            player.stop();
            player.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void setMenuVisibility(boolean status) {
        super.setMenuVisibility(status);

        isMenuVisible = status;

        if (status && isResumed()) {
            mStartTimestamp = System.currentTimeMillis();
            if (mStory.getId().equals("CREATE_STORY")) {
                if (((StoryViewActivity) getActivity()).isMyStories() && !GeneralManager.isGuest) {
                    Intent intent = new Intent(getActivity(), StoryCreateActivity.class);
                    intent.putExtra("CallToAction", true);
                    startActivity(intent);
                }
                ((StoryViewActivity) getActivity()).finishWithResult();
            }
        } else {
            // The else branch also runs for true while not resumed; the !status test keeps that
            // case from reporting. Own stories never report.
            if (!status && mStartTimestamp>0 && ((System.currentTimeMillis() - mStartTimestamp)>=(VIEWED_TIME)) && !isMine) {
                Log.d(TAG, "Viewed story after"+((System.currentTimeMillis() - mStartTimestamp)/1000)+"sec");
                FentenexBaseActivity.mDataManager.requestStoryViewed(mStory.getId(), mStory.isSystem());
            }
        }
    }

    /**
     * Only state changes and errors are acted on; the other callbacks are empty.
     */
    private Player.EventListener playerListener = new Player.EventListener() {

        @Override
        public void onLoadingChanged(boolean isLoading) {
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

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            switch (playbackState) {

                case Player.STATE_BUFFERING:
                    // While stalled, the spinner shows and the timer is cancelled so the bar
                    // stops. READY later builds a new timer from the current position.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mTopProgressBar.setBufferedPosition(player.getDuration());
                    if (mTimer!=null) mTimer.cancel();
                    break;
                case Player.STATE_ENDED:
                    // Rewinds first so a replay starts at zero. Reward stories loop through
                    // startPlayer. Other stories page forward only when this page is resumed and
                    // current, so a video that ends off-screen does not move the viewer.
                    player.seekTo(0);

                    // reward story plays again
                    if ((((StoryViewActivity) getActivity()).isRewardStory())) {
                        startPlayer();
                    } else
                        // otherwise go to the next story
                        if (isResumed() && isMenuVisible) {
                            ((StoryViewActivity) getActivity()).pageFwd();
                        }
                    break;
                case Player.STATE_IDLE:
                    break;
                case Player.STATE_READY:
                    // Every READY clears the retry flag, so the next error gets a fresh retry.
                    mRetriedAfterError = false;

                    // Only a READY state that is meant to play restarts the progress timer. The
                    // timer counts the time left from the current position, so its ticks follow
                    // the player's position.
                    if (playWhenReady) {

                        mProgressBar.setVisibility(View.GONE);
                        mPlayerView.setVisibility(View.VISIBLE);

                        // progress timer
                        mTopProgressBar.setDuration(player.getDuration());
                        mTopProgressBar.setPosition(player.getCurrentPosition());
                        mTopProgressBar.setBufferedPosition(0);

                        if (mTimer!=null) mTimer.cancel();
                        // The timer runs for the time left. Example: duration 15000 at position
                        // 6000 gives a 9000 ms timer; a tick with 4000 left sets 15000 - 4000 =
                        // 11000, which matches the player's own position.
                        mTimer = new CountDownTimer(player.getDuration() - player.getCurrentPosition(), 200) {
                            public void onTick(long millisUntilFinished) {
                                if (isMenuVisible)
                                    mTopProgressBar.setPosition(player.getDuration()-millisUntilFinished);
                            }

                            // Does not page forward; for video that happens on STATE_ENDED.
                            public void onFinish() {
                                if (isMenuVisible)
                                    mTopProgressBar.setPosition(player.getDuration());
                            }
                        };
                        mTimer.start();
                    }

                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {}

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // An error stops the player, prepares the same source again and plays it. On the
            // page shown, a second error before the video is ready goes on to the next story, as
            // the video's end does.
            Log.v(TAG, "Listener-onPlayerError "+ error);

            // Stopping before prepare discards the failed load.
            player.stop();
            if (mRetriedAfterError && isResumed() && isMenuVisible) {
                ((StoryViewActivity) getActivity()).pageFwd();
            } else {
                // The flag is set only on the page shown. An off-screen page re-prepares after
                // every error and never pages forward from here.
                mRetriedAfterError = isResumed() && isMenuVisible;
                player.prepare(mMediaSource);
                player.setPlayWhenReady(true);
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}
    };

    // Event listener
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event){

        // Events 180 and 181 restart playback; every other event is ignored.
        switch (event.getEvent()) {
            case 180:
            case 181:
                startPlayer();
                break;
        }
    }

    /**
     * Reads the story and derives isMine and the video and thumbnail URLs. The source is chosen in
     * this order: system asset, then local file, then the owner's remote folder. A story that
     * matches none keeps both URLs null.
     */
    private void instantiateData() {
        mStory=(Story) getArguments().getSerializable("Story");
        Log.e(TAG, "instantiateData "+mStory.toString());

        if (mStory==null)
            ((StoryViewActivity) getActivity()).pageFwd();

        // The URL and ownership lookups below read the preference manager, so the host initialises
        // its managers when it is not yet set.
        if (FentenexBaseActivity.mPreferenceManager == null)
            ((FentenexBaseActivity)getActivity()).initManagers();

        isMine = mStory!=null && !mStory.isSystem() && mStory.getOwner()!=null && FentenexBaseActivity.mPreferenceManager.getString("uid", "").equals(mStory.getOwner().getUserId());

        // video and image url
        if (mStory.isSystem()) {

            // System stories use <s3_asset_url>stories/<mediaId> with .mp4 and .jpg, e.g. mediaId
            // 42 gives .../stories/42.mp4 and .../stories/42.jpg.
            mStoryUrl = Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "stories/" +
                    mStory.getMediaId() + ".mp4");
            mStoryThumbUrl = Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "stories/" +
                    mStory.getMediaId() + ".jpg");
        }
        // local file
        else if (mStory.getFile()!=null) {

            // A local file of media type 1 becomes only the thumbnail URI, so the image view shows
            // the file itself. Other types play the file as video, with an optional separate
            // thumbnail.
            if (mStory.getMediaType()==1)
                mStoryThumbUrl = Uri.fromFile(mStory.getFile());
            else {
                mStoryUrl = Uri.fromFile((mStory.getFile()));
                if (mStory.getThumbnailFile() != null)
                    mStoryThumbUrl = Uri.fromFile(mStory.getThumbnailFile());
            }
        }
        else if (mStory.getOwner()!=null && mStory.getOwner().getUserId()!=null) {

            // Remote user stories use <s3_user_url><ownerId>/stories/<mediaId> with .mp4 and .jpg.
            mStoryUrl = Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + mStory.getOwner().getUserId() + "/stories/" +
                    mStory.getMediaId() + ".mp4");
            mStoryThumbUrl = Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + mStory.getOwner().getUserId() + "/stories/" +
                    mStory.getMediaId() + ".jpg");
        }

        // Sends the reward analytics event with the story's kiss count.
        if ((((StoryViewActivity) getActivity()).isRewardStory())) {
            ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Reached X Kisses", FentenexBaseActivity.getNumberString(mStory.getCounter()));
        }
    }

    /**
     * Looks up every view, then lays out one of three kinds of page. The CREATE_STORY placeholder
     * strips all chrome and returns early. System stories show only the app badge. User stories
     * show the owner header, and own stories also show the viewer strip.
     */
    private void initUI(View layout) {

        mFLo = layout.findViewById(R.id.storyview_flo);

        mRewardLo = layout.findViewById(R.id.storyview_reward_lo);
        mViewersLo = layout.findViewById(R.id.storyview_viewers_lo);

        mPlayerView = layout.findViewById(R.id.storyview_video_view);
        mImageView = layout.findViewById(R.id.storyview_image_view);
        mProgressBar = layout.findViewById(R.id.storyview_progressbar);
        mTopProgressBar = layout.findViewById(R.id.storyview_top_progressbar);
        mUserImage = layout.findViewById(R.id.storyview_user_image);
        mUserImageApp = layout.findViewById(R.id.storyview_user_image_system);
        mOnline = layout.findViewById(R.id.storyview_online);
        mRewardGif = layout.findViewById(R.id.storyview_reward_gif);
        mName = layout.findViewById(R.id.storyview_name);
        mTime = layout.findViewById(R.id.storyview_time);
        mKissCounter = layout.findViewById(R.id.storyview_kiss_counter);
        mKissCounterIcon = layout.findViewById(R.id.storyview_kiss_icon);
        mViewersCounter = layout.findViewById(R.id.storyview_viewers_counter);
        mViewersOverflow = layout.findViewById(R.id.storyview_viewers_overflow);
        mRewardTitle = layout.findViewById(R.id.storyview_reward_amazing);
        mRewardText = layout.findViewById(R.id.storyview_reward_text);
        mViewersRecycler = layout.findViewById(R.id.storyview_viewers_recycler);

        mMenu = layout.findViewById(R.id.storyview_menu);
        mFollow = layout.findViewById(R.id.storyview_follow);
        mChat = layout.findViewById(R.id.storyview_chat);

        //
        // create story thumb
        //
        if (mStory.getId().equals("CREATE_STORY")) {
            // Returning here skips the thumbnail load and kiss counter setup, so the placeholder
            // page shows no media.
            mProgressBar.setVisibility(View.GONE);
            mUserImage.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);
            mTime.setVisibility(View.GONE);
            mUserImageApp.setVisibility(View.GONE);
            mKissCounter.setVisibility(View.GONE);
            mKissCounterIcon.setVisibility(View.GONE);
            mMenu.setVisibility(View.GONE);
            mFollow.setVisibility(View.GONE);
            mChat.setVisibility(View.GONE);
            mTopProgressBar.setVisibility(View.GONE);
            return;
        }

        //
        // system story
        //
        if (mStory.isSystem()) {
            ((FentenexBaseActivity)getActivity()).googleAnalyticsSendEvent("StoryType", "System Story", null);
            mUserImage.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);
            mTime.setVisibility(View.GONE);
            mMenu.setVisibility(View.GONE);
            mChat.setVisibility(View.GONE);
            mFollow.setVisibility(View.GONE);
            mUserImageApp.setVisibility(View.VISIBLE);
        }
        else {
            ((FentenexBaseActivity)getActivity()).googleAnalyticsSendEvent("StoryType", (isMine ? "Own Story" : "Other User Story"), null);
            mUserImage.setVisibility(View.VISIBLE);
            mName.setVisibility(View.VISIBLE);
            mTime.setVisibility(View.VISIBLE);
            mMenu.setVisibility(View.VISIBLE);
            // Chat is hidden for own stories. Follow is hidden for own stories or for owners
            // already marked favorite.
            mChat.setVisibility(isMine ? View.GONE : View.VISIBLE);
            mFollow.setVisibility(isMine || mStory.getOwner().isFavorite() ? View.GONE : View.VISIBLE);
            mUserImageApp.setVisibility(View.GONE);

            // show viewers
            if (isMine && mStory.getViewers()!=null && mStory.getViewers().size()>0) {
                mViewersLo.setVisibility(View.VISIBLE);
                mViewersCounter.setText(String.format(getString(R.string.x_views), mStory.getViewers().size()));
                // The adapter shows at most four avatars and the badge covers the rest, e.g. a
                // counter of 9 shows "+5".
                if (mStory.getViewersCounter()>4) {
                    mViewersOverflow.setVisibility(View.VISIBLE);
                    mViewersOverflow.setText("+" + (mStory.getViewersCounter() - 4));
                }
                mViewersRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                mViewersRecycler.addItemDecoration(new ItemDecorationMargin(getResources().getDimensionPixelSize(R.dimen.profile_overlap), 0));
                mViewersRecycler.setAdapter(new ViewersAdapter());
            }

            mName.setText(mStory.getOwner().getNickname());

            // The online dot shows when either the online status or the mobile status is 1.
            mOnline.setVisibility(((mStory.getOwner().getOnlineStatus() == 1) || (mStory.getOwner().getMobileStatus() == 1)) ? View.VISIBLE : View.GONE);

            // The parsed time is shifted by the default zone's offset at that instant, e.g.
            // +7200000 ms at UTC+2. The same shifted value feeds both the one-minute check and the
            // relative text, so under a minute shows the "now" string.
            long time = TimeFormats.FORMATTERX.parseLocalDateTime(mStory.getTime()).toDate().getTime();
            long timeLocal = time+(TimeZone.getDefault().getOffset(time));
            long fixTime = System.currentTimeMillis()-timeLocal;

            String fixDateTime = fixTime > (60*1000) ?
                    DateUtils.getRelativeTimeSpanString(time+(TimeZone.getDefault().getOffset(time))).toString() : getString(R.string.now);

            mTime.setText(fixDateTime);

            // Owner avatar from <s3_user_url><ownerId>/profile/<pictureId>.jpg, cropped to a
            // circle, with the feed placeholder for loading and errors.
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .skipMemoryCache(true)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "")+mStory.getOwner().getUserId()
                            +"/profile/" + mStory.getOwner().getPictureId() + ".jpg")
                    .into(mUserImage);
        }

        //
        // reward story
        //
        if ((((StoryViewActivity) getActivity()).isRewardStory())) {
            mRewardLo.setVisibility(View.VISIBLE);
            // The banner slides up from 300 px below to its place over 800 ms.
            mRewardLo.setTranslationY(300f);
            mRewardLo.animate().translationY(0f).setDuration(800).start();

            String str = getString(R.string.your_story_has_reached);
            // The count is emphasised by spanning from the %d position for as many characters as
            // the number has, e.g. 100 spans 3. This holds only if the text before %d is unchanged
            // by formatting.
            int rewardCountIndex = str.indexOf("%d");

            SpannableString spannableString = new SpannableString(String.format(str, mStory.getCounter()));
            spannableString.setSpan(new RelativeSizeSpan(2f), rewardCountIndex, rewardCountIndex+String.valueOf(mStory.getCounter()).length(),0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), rewardCountIndex, rewardCountIndex+String.valueOf(mStory.getCounter()).length(), 0);
            mRewardText.setText(spannableString);

        }

        // story kisses
        mKissCounter.setVisibility(mStory.getCounter()>0 ? View.VISIBLE : View.GONE);
        mKissCounter.setText(FentenexBaseActivity.getNumberString(mStory.getCounter()));
        mKissCounterIcon.setVisibility(mStory.getCounter()>0 ? View.VISIBLE : View.GONE);

        // For images this is the picture itself. For videos it is the poster shown until READY
        // makes the player view visible.
        GlideApp.with(this)
                .asDrawable()
                .error(R.color.grey2)
                .placeholder(R.color.black)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                .load(mStoryThumbUrl)
                .into(mImageView);

        // Runs last and overrides the earlier menu visibility, so any story with a real id, system
        // stories included, shows the menu.
        mMenu.setVisibility(!TextUtils.isEmpty(mStory.getId()) && !mStory.getId().equals("TEMP") ? View.VISIBLE : View.GONE);
    }

    /**
     * A down/up pair that moves at most 50 px on each axis is a tap at the up position. A larger
     * move returns false.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        float screenXDown, screenYDown;
        Random random = new Random();

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                screenXDown = event.getX();
                screenYDown = event.getY();
                // The down is consumed so the matching up reaches this listener.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                final float x = event.getX();
                final float y = event.getY();

                // Example: a down at (100,100) and up at (140,130) is a tap; an up at (160,100) is
                // not.
                if (!(Math.abs(event.getX() - screenXDown) > 50) &&
                        !(Math.abs(event.getY() - screenYDown) > 50)) {

                    //
                    // if create story then push screen
                    //
                    if (mStory.getId().equals("CREATE_STORY") && !GeneralManager.isGuest) {
                        ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Create a Story Thumb", null);
                        // A non-guest tap on the placeholder opens story creation with request
                        // code 9304 and returns false. Any other tap, including a guest's tap on
                        // the placeholder, adds a kiss.
                        Intent intent = new Intent(getActivity(), StoryCreateActivity.class);
                        final ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        ActivityCompat.startActivityForResult(getActivity(), intent, 9304, activityOptions.toBundle());
                    }

                    // show animation
                    else {
                        ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Kiss", null);
                        ((FentenexBaseActivity) getActivity()).googleAnalyticsSendStoryEvent("Story_Like", mStory.getId(), (mStory.getMediaType()==2 ? "Video" : "Image"), null, null);

                        final ImageView imageView = new ImageView(getActivity());
                        FrameLayout.LayoutParams layoutParams;
                        // The 4th, 7th, 10th… tap on this page (3, 6, 9 already counted) uses the
                        // larger kiss2 size. Because the count resets on pause, the pattern
                        // restarts after each pause.
                        if (mStoryKisses>0 && ((mStoryKisses%3)==0))
                            layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.kiss2_size), getResources().getDimensionPixelSize(R.dimen.kiss2_size));
                        else
                            layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.kiss_size), getResources().getDimensionPixelSize(R.dimen.kiss_size));

                        FentenexBaseActivity.mGeneralManager.playSound(10, 1);

                        imageView.setImageResource(R.drawable.ic_sixer_l);
                        // Tilt is random from -45 to 44 degrees, and the image's top-left corner
                        // sits at the tap point.
                        imageView.setRotation(random.nextInt(90) - 45);
                        layoutParams.leftMargin = (int) x;
                        layoutParams.topMargin = (int) y;
                        mFLo.addView(imageView, layoutParams);
                        addCounter();
                        imageView.animate().scaleX(1.5f).scaleY(1.5f).setDuration(1000).alpha(0.5f)
                                .setInterpolator(new AnticipateOvershootInterpolator())
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each kiss image removes itself when its one-second
                                        // animation ends, so the frame does not fill up with
                                        // views.
                                        mFLo.removeView(imageView);
                                    }
                                }).start();

                        return true;
                    }
                }
            }

            return false;
        }
    };

    /**
     * Each kiss is counted twice: in mStoryKisses for the pending request, and in the story's own
     * counter for display. The icon and counter become visible even if they started hidden at
     * zero.
     */
    private void addCounter() {
        mStoryKisses++;
        mStory.addCounter();

        mKissCounter.setVisibility(View.VISIBLE);
        mKissCounter.setText(FentenexBaseActivity.getNumberString(mStory.getCounter()));
        mKissCounterIcon.setVisibility(View.VISIBLE);
        Animation an = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, mKissCounter.getHeight() / 2, mKissCounter.getHeight() / 2);
        an.setInterpolator(new BounceInterpolator());
        an.setDuration(200);
        mKissCounter.startAnimation(an);

        // reward
        if ((((StoryViewActivity) getActivity()).isRewardStory()) && mRewardText.getVisibility()==View.VISIBLE) {

            // Rebuilt only while the reward text is visible, using the same %d span rule as
            // initUI.
            String str = getString(R.string.your_story_has_reached);
            int rewardCountIndex = str.indexOf("%d");

            SpannableString spannableString = new SpannableString(String.format(str, mStory.getCounter()));
            spannableString.setSpan(new RelativeSizeSpan(2f), rewardCountIndex, rewardCountIndex+String.valueOf(mStory.getCounter()).length(),0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), rewardCountIndex, rewardCountIndex+String.valueOf(mStory.getCounter()).length(), 0);
            mRewardText.setText(spannableString);
        }
    }

    /**
     * Wires the header actions; each navigation pauses playback first. For guests, the final block
     * replaces every listener except the name's with the host's guest listener, so that block must
     * stay last.
     */
    private void initButtons() {

        mChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pausePlayer(false);
                ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Chat", null);
                final Intent intent = new Intent(getActivity(), ChatActivity.class);
                // Opens a chat seeded only with the owner's id, picture id, nickname and country
                // code.
                intent.putExtra("ConversationItem", new ConversationItem(null, null, null, mStory.getOwner().getUserId(), mStory.getOwner().getPictureId(), mStory.getOwner().getNickname(), mStory.getOwner().getCountryCode(), 0, false, null, null));
                final ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(getActivity(), intent, activityOptions.toBundle());
            }
        });

        mFollow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mStory.getOwner()!=null) {
                    ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Follow", null);
                    // The button hides at once and the follow request is sent without waiting for
                    // its result.
                    mFollow.setVisibility(View.GONE);
                    FentenexBaseActivity.mDataManager.requestProfileFollow(mStory.getOwner().getUserId(), 0, null);
                    FentenexBaseActivity.mGeneralManager.playSound(9, 1);
                    Snackbar.make(view, getString(R.string.started_following), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        mUserImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (mStory.getOwner()!=null) {
                    pausePlayer(false);
                    ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Profile", null);
                    // Own stories open the user's own profile screen; others open the owner's
                    // profile.
                    final Intent intent = new Intent(getActivity(), isMine ? ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", mStory.getOwner());
                    final ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, activityOptions.toBundle());
                }
            }
        });

        mName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Delegates to the avatar, so for guests the name also ends in the guest listener.
                mUserImage.performClick();
            }
        });

        mViewersOverflow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pausePlayer(false);
                final Intent intent = new Intent(getActivity(), UserListGeneralActivity.class);
                // Passes state 3, the story id and the viewer counter to the list screen.
                intent.putExtra("State", 3);
                intent.putExtra("Id", mStory.getId());
                intent.putExtra("Count", mStory.getViewersCounter());
                ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(mViewersOverflow, 0, 0, mViewersOverflow.getWidth(), mViewersOverflow.getHeight());
                ActivityCompat.startActivity(getActivity(), intent, activityOptions.toBundle());
            }
        });

        mMenu.setOnClickListener(new View.OnClickListener() {
            // This flag belongs to the click listener, so all menu openings of this page share it.
            // It is set back to true on each opening, so only the dismissal that follows a delete
            // or abuse choice skips restarting playback.
            boolean resumeOnDismiss = true;

            public void onClick(View view) {
                resumeOnDismiss = true;
                // Opened before pausing; isPopupVisible then makes startPlayer return early until
                // the menu is dismissed.
                mPopupMenu = new PopupMenu(getActivity(), view);
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(final MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_delete:
                                ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Delete Story", null);
                                // Turning resumeOnDismiss off makes the menu's dismissal leave
                                // playback alone. The dialog shown next also blocks startPlayer
                                // while it shows, and each of its callbacks restarts playback.
                                resumeOnDismiss = false;
                                ((FentenexBaseActivity) getActivity()).showGeneralDialog(getString(R.string.are_you_sure_you_want_to_delete_it), null, getString(R.string.yes), getString(R.string.no), new Runnable() {
                                    public void run() {
                                        // Deletes on the server, then removes the story from the
                                        // host.
                                        FentenexBaseActivity.mDataManager.requestDeleteStory(mStory.getId());
                                        ((StoryViewActivity) getActivity()).deleteStory(mStory);
                                        isPopupVisible = false;
                                        startPlayer();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        startPlayer();
                                    }
                                }, new Runnable() {
                                    public void run() {
                                        isPopupVisible = false;
                                        startPlayer();
                                    }
                                }, false);
                                return true;
                            case R.id.popup_abuse:
                                ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Report Abuse", null);
                                if (mStory!=null && mStory.getOwner()!=null) {
                                    // Only with an owner; the abuse dialog's callback restarts
                                    // playback.
                                    resumeOnDismiss = false;
                                    ((FentenexBaseActivity) getActivity()).showAbuseDialog(mStory.getOwner().getUserId(), mStory.getId(), 10, new Runnable() {
                                        @Override
                                        public void run() {
                                            startPlayer();
                                        }
                                    });
                                }
                                return true;
                            case R.id.popup_save:
                                ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Save to My Profile", null);
                                FentenexBaseActivity.mDataManager.requestSaveStory(mStory.getId());
                                // Marked saved locally at once, so the save item is hidden the
                                // next time the menu opens.
                                mStory.setSaved(true);
                                return true;
                            default:
                                return false;
                        }
                    }
                });

                // Own stories use their own menu, whose save item shows only while the story is
                // unsaved.
                if (isMine) {
                    mPopupMenu.inflate(R.menu.popupmenu_storymine);
                    mPopupMenu.getMenu().findItem(R.id.popup_save).setVisible(!mStory.isSaved());
                }
                else
                    mPopupMenu.inflate(R.menu.popupmenu_story);

                mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        isPopupVisible = false;
                        if (resumeOnDismiss)
                            startPlayer();
                    }
                });

                mPopupMenu.show();
                // The dismiss listener clears this flag and restarts playback unless a delete or
                // abuse choice turned resumeOnDismiss off.
                isPopupVisible = true;
                pausePlayer(false);
            }
        });

        // Guests get the host's guest listener on every action except the name, which reaches it
        // through the avatar.
        if (GeneralManager.isGuest) {
            mMenu.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
            mFollow.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
            mChat.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
            mViewersOverflow.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
            mUserImage.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
        }
    }

    /**
     * Used by the image timer's finish. Requires all of these: page current and resumed, no menu
     * open, not a reward story, and no host dialog showing.
     */
    private boolean isFinishable() {
        return (isMenuVisible && isResumed() && !isPopupVisible &&
                (((StoryViewActivity)getActivity())==null || !((StoryViewActivity) getActivity()).isRewardStory()) &&
            (((FentenexBaseActivity)getActivity()).mDialog==null || !((FentenexBaseActivity)getActivity()).mDialog.isShowing()));
    }

    private class ViewersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Zero when the list is missing, otherwise at most four.
            return (mStory!=null && mStory.getViewers()!=null) ? Math.min(mStory.getViewers().size(), 4) : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lick_image, parent, false);
            return new ViewerViewHolders(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            // A null entry returns without binding.
            final ProfileItem profile = mStory.getViewers().get(position);
            // A null entry returns without binding.
            if (profile==null)
                return;

            // Shows the default avatar when the id or picture id is empty; otherwise loads the
            // thumbnail <s3_user_url><userId>/profile/<pictureId>_t.jpg.
            if (TextUtils.isEmpty(profile.getUserId()) || TextUtils.isEmpty(profile.getPictureId())) {
                ((ViewerViewHolders) viewHolder).image.setImageResource(R.drawable.ic_profileimage_feed);
            }
            else {
                GlideApp.with(StoryViewFragment.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/"
                                + profile.getPictureId() + "_t.jpg")
                        .into(((ViewerViewHolders) viewHolder).image);
            }

            // Each bind sets a new listener that captures this position's profile, so a recycled
            // holder opens the right profile.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    pausePlayer(false);
                    final Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("Profile", profile);
                    final ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, activityOptions.toBundle());
                }
            });
        }
    }

    private class ViewerViewHolders extends RecyclerView.ViewHolder {
        public ImageView image;

        public ViewerViewHolders(View view) {
            super(view);
            // Holds the single avatar view of an item_lick_image row.
            image = view.findViewById(R.id.item_lick_image);
        }
    }

}
