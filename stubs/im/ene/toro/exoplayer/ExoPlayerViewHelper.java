/*
 * Stand-in for the Toro library's ExoPlayer helper (im.ene.toro.exoplayer), which the registry
 * does not serve. It hands playback on to the served ExoPlayer 2.14.2: a SimpleExoPlayer built
 * per initialize, an HLS or progressive source for the Uri, shown in the row's PlayerView. It
 * reports playback events to the row's ToroPlayer.EventListeners. No player pooling or caching.
 */
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

/**
 * Plays one Uri for one ToroPlayer.
 */
public class ExoPlayerViewHelper {

    private final ToroPlayer mToroPlayer;
    private final Uri mMediaUri;
    private final List<ToroPlayer.EventListener> mEventListeners = new ArrayList<>();
    private SimpleExoPlayer mPlayer;
    private VolumeInfo mVolumeInfo;
    private PlaybackInfo mLatestPlaybackInfo = PlaybackInfo.SCRAP;

    public ExoPlayerViewHelper(@NonNull ToroPlayer player, @Nullable Uri mediaUri) {
        mToroPlayer = player;
        mMediaUri = mediaUri;
    }

    /**
     * Builds the player, attaches it to the row's PlayerView and prepares the media paused,
     * resuming from playbackInfo when it holds a position.
     */
    public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
        if (mPlayer != null) {
            return;
        }
        Context context = container.getContext();
        mPlayer = new SimpleExoPlayer.Builder(context).build();
        mPlayer.addListener(mPlayerListener);
        View playerView = mToroPlayer.getPlayerView();
        if (playerView instanceof PlayerView) {
            ((PlayerView) playerView).setPlayer(mPlayer);
        }
        if (mVolumeInfo != null) {
            setVolumeInfo(mVolumeInfo);
        }
        if (mMediaUri != null) {
            mPlayer.setMediaSource(buildMediaSource(context, mMediaUri));
            if (playbackInfo != null && playbackInfo.getResumeWindow() != C.INDEX_UNSET) {
                mPlayer.seekTo(playbackInfo.getResumeWindow(), playbackInfo.getResumePosition());
            }
            mPlayer.prepare();
        }
    }

    private static MediaSource buildMediaSource(Context context, Uri uri) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getApplicationInfo().packageName));
        MediaItem item = MediaItem.fromUri(uri);
        if (Util.inferContentType(uri) == C.TYPE_HLS) {
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(item);
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
    }

    /**
     * Mutes the player, or plays at the given volume (clamped to 0..1 by the player). Kept and
     * applied again when the player is built later.
     */
    public void setVolumeInfo(@NonNull VolumeInfo volumeInfo) {
        mVolumeInfo = volumeInfo;
        if (mPlayer != null) {
            mPlayer.setVolume(volumeInfo.isMute() ? 0f : volumeInfo.getVolume());
        }
    }

    public void addPlayerEventListener(@NonNull ToroPlayer.EventListener listener) {
        mEventListeners.add(listener);
    }

    public void play() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    /** True while the player is asked to play, also while it buffers. */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    /**
     * Keeps the current position, detaches the player from the view and releases it. The event
     * listeners are dropped with it.
     */
    public void release() {
        if (mPlayer == null) {
            return;
        }
        mLatestPlaybackInfo = getLatestPlaybackInfo();
        View playerView = mToroPlayer.getPlayerView();
        if (playerView instanceof PlayerView) {
            ((PlayerView) playerView).setPlayer(null);
        }
        mPlayer.removeListener(mPlayerListener);
        mPlayer.release();
        mPlayer = null;
        mEventListeners.clear();
    }

    /** The player's current window and position, or the last kept one after release. */
    @NonNull
    public PlaybackInfo getLatestPlaybackInfo() {
        if (mPlayer == null) {
            return mLatestPlaybackInfo;
        }
        return new PlaybackInfo(mPlayer.getCurrentWindowIndex(), mPlayer.getCurrentPosition());
    }

    /**
     * Turns ExoPlayer's state changes into the row's buffering, playing, paused, completed and
     * first-frame events.
     */
    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            for (ToroPlayer.EventListener listener : new ArrayList<>(mEventListeners)) {
                if (state == Player.STATE_BUFFERING) {
                    listener.onBuffering();
                } else if (state == Player.STATE_ENDED) {
                    listener.onCompleted();
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            for (ToroPlayer.EventListener listener : new ArrayList<>(mEventListeners)) {
                if (isPlaying) {
                    listener.onPlaying();
                } else if (mPlayer != null && !mPlayer.getPlayWhenReady()) {
                    listener.onPaused();
                }
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            for (ToroPlayer.EventListener listener : new ArrayList<>(mEventListeners)) {
                listener.onFirstFrameRendered();
            }
        }
    };
}
