/*
 * Stand-in for ExoPlayer's CastPlayer (com.google.android.exoplayer2.ext.cast), which the registry
 * does not serve. Casting plays on a remote device, which is not rebuilt here: this is a Player
 * of the served ExoPlayer 2.14.2 whose cast session is never available. It stays idle with an
 * empty timeline, loads nothing, and only keeps and reports the settings it is given (play when
 * ready, repeat and shuffle modes, volume) to its listeners.
 */
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A Player for a cast session that never becomes available.
 */
public class CastPlayer extends BasePlayer {

    private final CopyOnWriteArraySet<Player.EventListener> mListeners = new CopyOnWriteArraySet<>();
    @Nullable
    private SessionAvailabilityListener mSessionAvailabilityListener;
    private boolean mPlayWhenReady;
    private int mRepeatMode = Player.REPEAT_MODE_OFF;
    private boolean mShuffleModeEnabled;
    private float mVolume = 1f;

    /**
     * castContext is where a real cast player would watch for sessions; none ever starts here, so
     * it is not used.
     */
    public CastPlayer(CastContext castContext) {
    }

    /** Always false: no cast session is ever set up. */
    public boolean isCastSessionAvailable() {
        return false;
    }

    /** Kept for a session that would become available; none does, so it is never called. */
    public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
        mSessionAvailabilityListener = listener;
    }

    /** Without a cast session there is no receiver to load the item on: it is dropped. */
    public void loadItem(MediaQueueItem item, long positionMs) {
    }

    @Override
    public Looper getApplicationLooper() {
        return Looper.getMainLooper();
    }

    @Override
    public void addListener(Player.EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void addListener(Player.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startWindowIndex, long startPositionMs) {
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
    }

    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
    }

    @Override
    public Player.Commands getAvailableCommands() {
        return Player.Commands.EMPTY;
    }

    @Override
    public void prepare() {
    }

    @Override
    public int getPlaybackState() {
        return Player.STATE_IDLE;
    }

    @Override
    public int getPlaybackSuppressionReason() {
        return Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Nullable
    @Override
    public ExoPlaybackException getPlayerError() {
        return null;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        for (Player.EventListener listener : mListeners) {
            listener.onPlayWhenReadyChanged(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
            listener.onPlayerStateChanged(playWhenReady, Player.STATE_IDLE);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        if (mRepeatMode != repeatMode) {
            mRepeatMode = repeatMode;
            for (Player.EventListener listener : mListeners) {
                listener.onRepeatModeChanged(repeatMode);
            }
        }
    }

    @Override
    public int getRepeatMode() {
        return mRepeatMode;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (mShuffleModeEnabled != shuffleModeEnabled) {
            mShuffleModeEnabled = shuffleModeEnabled;
            for (Player.EventListener listener : mListeners) {
                listener.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }
        }
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return mShuffleModeEnabled;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    /** The timeline is empty, so there is no position to seek to. */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return PlaybackParameters.DEFAULT;
    }

    @Override
    public void stop(boolean reset) {
        setPlayWhenReady(false);
    }

    @Override
    public void release() {
        mListeners.clear();
        mSessionAvailabilityListener = null;
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return new TrackSelectionArray();
    }

    @Override
    public List<Metadata> getCurrentStaticMetadata() {
        return Collections.emptyList();
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        return MediaMetadata.EMPTY;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return Timeline.EMPTY;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return 0;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getBufferedPosition() {
        return 0;
    }

    @Override
    public long getTotalBufferedDuration() {
        return 0;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return C.INDEX_UNSET;
    }

    @Override
    public long getContentPosition() {
        return 0;
    }

    @Override
    public long getContentBufferedPosition() {
        return 0;
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return AudioAttributes.DEFAULT;
    }

    @Override
    public void setVolume(float volume) {
        mVolume = volume;
    }

    @Override
    public float getVolume() {
        return mVolume;
    }

    // A remote player shows no video on this device: the surface calls have nothing to do.

    @Override
    public void clearVideoSurface() {
    }

    @Override
    public void clearVideoSurface(@Nullable Surface surface) {
    }

    @Override
    public void setVideoSurface(@Nullable Surface surface) {
    }

    @Override
    public void setVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
    }

    @Override
    public void clearVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
    }

    @Override
    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
    }

    @Override
    public void setVideoTextureView(@Nullable TextureView textureView) {
    }

    @Override
    public void clearVideoTextureView(@Nullable TextureView textureView) {
    }

    @Override
    public VideoSize getVideoSize() {
        return VideoSize.UNKNOWN;
    }

    @Override
    public List<Cue> getCurrentCues() {
        return Collections.emptyList();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return DeviceInfo.UNKNOWN;
    }

    @Override
    public int getDeviceVolume() {
        return 0;
    }

    @Override
    public boolean isDeviceMuted() {
        return false;
    }

    @Override
    public void setDeviceVolume(int volume) {
    }

    @Override
    public void increaseDeviceVolume() {
    }

    @Override
    public void decreaseDeviceVolume() {
    }

    @Override
    public void setDeviceMuted(boolean muted) {
    }
}
