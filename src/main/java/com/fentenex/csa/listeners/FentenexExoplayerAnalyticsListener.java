package com.fentenex.csa.listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.fentenex.csa.activities.FentenexBaseActivity;

/**
 * Reports a full-screen player's playback as the app's video analytics events: start, play,
 * pause, buffering, seeking, completion, and the position every 10 seconds while playing. Each
 * event carries the origin, post id, video id, live status and play type it was created with,
 * and is sent through the screen's googleAnalyticsSendVideoEvent.
 */
public class FentenexExoplayerAnalyticsListener implements AnalyticsListener {

    private static final long PROGRESS_INTERVAL_MS = 10000;

    private final Context mContext;
    private final SimpleExoPlayer mPlayer;
    private final String mOrigin;
    private final String mOriginId;
    private final String mVideoId;
    private final boolean mIsLive;
    private final boolean mIsFullScreen;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isStarted = false;

    private final Runnable mProgressRunner = new Runnable() {
        @Override
        public void run() {
            // The position is reported at its last 10-second mark, as the feed's inline player
            // does: 23400 ms is reported as 20000.
            send(FentenexBaseActivity.ANALYTICS_EVENT_VIDEO_TIME,
                    (mPlayer.getCurrentPosition() / PROGRESS_INTERVAL_MS) * PROGRESS_INTERVAL_MS);
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public FentenexExoplayerAnalyticsListener(Context context, SimpleExoPlayer player, String origin,
                                              String originId, String videoId, boolean isLive,
                                              boolean isFullScreen) {
        mContext = context;
        mPlayer = player;
        mOrigin = origin;
        mOriginId = originId;
        mVideoId = videoId;
        mIsLive = isLive;
        mIsFullScreen = isFullScreen;
    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        mHandler.removeCallbacks(mProgressRunner);
        if (isPlaying) {
            // The first play of the video is its start; later ones resume it.
            send(isStarted ? FentenexBaseActivity.ANALYTICS_EVENT_VIDEO_PLAY : FentenexBaseActivity.ANALYTICS_EVENT_VIDEO_START,
                    mPlayer.getCurrentPosition());
            isStarted = true;
            mHandler.postDelayed(mProgressRunner, PROGRESS_INTERVAL_MS);
        } else if (mPlayer.getPlaybackState() == Player.STATE_READY) {
            send(FentenexBaseActivity.ANALYTICS_EVENT_VIDEO_PAUSE, mPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        if (state == Player.STATE_BUFFERING) {
            send(FentenexBaseActivity.ANALYTICS_EVENT_VIDEO_BUFFERING, mPlayer.getCurrentPosition());
        } else if (state == Player.STATE_ENDED) {
            send(FentenexBaseActivity.ANALYTICS_EVENT_VIDEO_END, mPlayer.getCurrentPosition());
            // Played again from the end, the video starts anew.
            isStarted = false;
        }
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition,
                                        Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            send(FentenexBaseActivity.ANALYTICS_EVENT_VIDEO_SEEKING, newPosition.positionMs);
        }
    }

    @Override
    public void onPlayerReleased(EventTime eventTime) {
        mHandler.removeCallbacks(mProgressRunner);
    }

    private void send(String eventName, long positionMs) {
        if (!(mContext instanceof FentenexBaseActivity)) return;
        long duration = mPlayer.getDuration();
        ((FentenexBaseActivity) mContext).googleAnalyticsSendVideoEvent(eventName, mOrigin, mOriginId, mVideoId,
                mIsLive ? "Live" : "Recorded",
                mIsFullScreen ? "Full_Screen" : "Auto_Play",
                // A live stream has no known duration.
                duration == C.TIME_UNSET ? 0 : (int) duration,
                (int) positionMs);
    }
}
