/*
 * Stand-in for the Toro library (im.ene.toro), which the registry does not serve. Implemented by
 * the app's feed adapter and handed to Container.setCacheManager: it names the item at a player
 * order, so the Container can keep a video's position while its row is recycled.
 */
package im.ene.toro;

import androidx.annotation.Nullable;

/**
 * Maps a player order (adapter position) to a key that stays with the item.
 */
public interface CacheManager {

    /**
     * Returns the key of the item at this order, or null when the item has none; playback
     * positions are kept under that key.
     */
    @Nullable
    Object getKeyForOrder(int order);
}
