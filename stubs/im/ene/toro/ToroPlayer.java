/*
 * Stand-in for the Toro library (im.ene.toro), which the registry does not serve. Only the members
 * the app calls: the contract a video row implements so that im.ene.toro.widget.Container can
 * start, pause and release it. No playback of its own happens here.
 */
package im.ene.toro;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/**
 * A view holder that plays media when its Container lets it.
 */
public interface ToroPlayer {

    /** The view that shows the media, used to measure how much of the row is on screen. */
    @NonNull
    View getPlayerView();

    /** Position to keep when the row is released; PlaybackInfo.SCRAP when there is none. */
    @NonNull
    PlaybackInfo getCurrentPlaybackInfo();

    /** Prepares the player, resuming from playbackInfo when it holds a position. */
    void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo);

    void play();

    void pause();

    boolean isPlaying();

    /** Frees the player; initialize must run again before the next play. */
    void release();

    /** True when the row is visible enough to play. */
    boolean wantsToPlay();

    /** Order of the row among the players, its adapter position. */
    int getPlayerOrder();

    /**
     * Playback events a helper reports to the row.
     */
    interface EventListener {

        void onFirstFrameRendered();

        void onBuffering();

        void onPlaying();

        void onPaused();

        void onCompleted();
    }
}
