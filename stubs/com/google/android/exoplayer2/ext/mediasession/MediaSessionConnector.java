/*
 * Stand-in for ExoPlayer's MediaSessionConnector (com.google.android.exoplayer2.ext.mediasession):
 * the registry serves that extension only at 2.19.1, which does not fit the served ExoPlayer
 * 2.14.2. A small replacement: it publishes the player's playback state (state, position, speed)
 * to the MediaSessionCompat and carries the session's play, pause, stop and seek commands to the
 * player. No queue navigation, metadata, custom actions or rating support.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

/**
 * Connects one MediaSessionCompat to one Player at a time.
 */
public final class MediaSessionConnector {

    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SEEK_TO;

    private final MediaSessionCompat mMediaSession;
    @Nullable
    private Player mPlayer;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        mMediaSession = mediaSession;
    }

    /**
     * Connects player to the session, replacing the previous one; null disconnects and leaves the
     * session with no callback and state NONE.
     */
    public void setPlayer(@Nullable Player player) {
        if (mPlayer != null) {
            mPlayer.removeListener(mPlayerListener);
        }
        mPlayer = player;
        if (player != null) {
            player.addListener(mPlayerListener);
            mMediaSession.setCallback(mSessionCallback);
        } else {
            mMediaSession.setCallback(null);
        }
        updatePlaybackState();
    }

    /** Publishes the player's current state, position and speed to the session. */
    private void updatePlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        if (mPlayer == null) {
            builder.setActions(0).setState(PlaybackStateCompat.STATE_NONE, 0, 0);
        } else {
            boolean playWhenReady = mPlayer.getPlayWhenReady();
            int state;
            switch (mPlayer.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    state = playWhenReady ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case Player.STATE_READY:
                    state = playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case Player.STATE_ENDED:
                    state = PlaybackStateCompat.STATE_STOPPED;
                    break;
                default:
                    state = mPlayer.getPlayerError() != null ? PlaybackStateCompat.STATE_ERROR : PlaybackStateCompat.STATE_NONE;
                    break;
            }
            float speed = state == PlaybackStateCompat.STATE_PLAYING ? mPlayer.getPlaybackParameters().speed : 0f;
            builder.setActions(ACTIONS)
                    .setState(state, mPlayer.getCurrentPosition(), speed, SystemClock.elapsedRealtime());
        }
        mMediaSession.setPlaybackState(builder.build());
    }

    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            updatePlaybackState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            updatePlaybackState();
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            updatePlaybackState();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            updatePlaybackState();
        }
    };

    /** Commands from media buttons and controllers, carried to the connected player. */
    private final MediaSessionCompat.Callback mSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.getPlaybackState() == Player.STATE_IDLE) {
                mPlayer.prepare();
            } else if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
                mPlayer.seekTo(mPlayer.getCurrentWindowIndex(), 0);
            }
            mPlayer.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            if (mPlayer != null) {
                mPlayer.setPlayWhenReady(false);
            }
        }

        @Override
        public void onStop() {
            if (mPlayer != null) {
                mPlayer.stop();
            }
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (mPlayer != null) {
                mPlayer.seekTo(mPlayer.getCurrentWindowIndex(), positionMs);
            }
        }
    };
}
