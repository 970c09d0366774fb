/*
 * Stand-in for the Toro library's Container (im.ene.toro.widget), which the registry does not
 * serve. A RecyclerView that drives the view holders implementing ToroPlayer: whenever scrolling
 * comes to rest (and after layout), the attached players whose wantsToPlay() is true are
 * initialized and played, the others paused; a row that leaves the screen is released, its
 * position kept under the CacheManager's key so that it resumes when it comes back. No
 * player-selection strategies, no saved state across configuration changes.
 */
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import im.ene.toro.CacheManager;
import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

/**
 * RecyclerView that plays the rows that want to play.
 */
public class Container extends RecyclerView {

    private final Set<ToroPlayer> mInitializedPlayers = new HashSet<>();
    private final Map<Object, PlaybackInfo> mPlaybackInfos = new HashMap<>();
    private CacheManager mCacheManager;

    private final Runnable mDispatchPlayback = new Runnable() {
        @Override
        public void run() {
            dispatchPlayback();
        }
    };

    public Container(@NonNull Context context) {
        super(context);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets who names the items, so playback positions survive recycling; null keeps none.
     */
    public void setCacheManager(@Nullable CacheManager cacheManager) {
        mCacheManager = cacheManager;
        mPlaybackInfos.clear();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            dispatchPlayback();
        }
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        super.onChildAttachedToWindow(child);
        // Layout is not finished yet: decide once the new row has its size.
        removeCallbacks(mDispatchPlayback);
        post(mDispatchPlayback);
    }

    @Override
    public void onChildDetachedFromWindow(@NonNull View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer) {
            releasePlayer((ToroPlayer) holder);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mDispatchPlayback);
        for (ToroPlayer player : new HashSet<>(mInitializedPlayers)) {
            releasePlayer(player);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Plays every attached player that wants to play, initializing it first, and pauses the
     * others. Nothing starts while the list is still scrolling.
     */
    void dispatchPlayback() {
        if (getScrollState() != SCROLL_STATE_IDLE) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (!(holder instanceof ToroPlayer)) {
                continue;
            }
            ToroPlayer player = (ToroPlayer) holder;
            if (player.wantsToPlay()) {
                if (mInitializedPlayers.add(player)) {
                    PlaybackInfo info = mPlaybackInfos.remove(keyOf(player));
                    player.initialize(this, info != null ? info : PlaybackInfo.SCRAP);
                }
                if (!player.isPlaying()) {
                    player.play();
                }
            } else if (mInitializedPlayers.contains(player) && player.isPlaying()) {
                player.pause();
            }
        }
    }

    /** Keeps the player's position under its item's key, then releases it. */
    private void releasePlayer(ToroPlayer player) {
        if (!mInitializedPlayers.remove(player)) {
            return;
        }
        Object key = keyOf(player);
        if (key != null) {
            mPlaybackInfos.put(key, player.getCurrentPlaybackInfo());
        }
        player.release();
    }

    /** The item's key, or null without a cache manager or for a row no longer in the adapter. */
    @Nullable
    private Object keyOf(ToroPlayer player) {
        int order = player.getPlayerOrder();
        return mCacheManager != null && order != NO_POSITION ? mCacheManager.getKeyForOrder(order) : null;
    }
}
