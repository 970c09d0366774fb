/*
 * Stand-in for the Toro library (im.ene.toro), which the registry does not serve. Only
 * visibleAreaOffset, which the app's video rows use to decide whether they want to play.
 */
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Geometry helper for players.
 */
public final class ToroUtil {

    private ToroUtil() {
    }

    /**
     * Returns the share (0 to 1) of the player's view area that lies inside parent's bounds. A
     * view that is not laid out, or a parent that is not one of its ancestors, gives 0.
     */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        if (!(parent instanceof ViewGroup) || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return 0f;
        }
        ViewGroup group = (ViewGroup) parent;
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        try {
            group.offsetDescendantRectToMyCoords(view, rect);
        } catch (IllegalArgumentException notADescendant) {
            return 0f;
        }
        if (!rect.intersect(0, 0, group.getWidth(), group.getHeight())) {
            return 0f;
        }
        return (float) (rect.width() * rect.height()) / (view.getWidth() * view.getHeight());
    }
}
