/*
 * Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which the registry
 * does not serve. Keeps each list item's open/closed state by item id while RecyclerView reuses
 * the SwipeRevealLayout rows, optionally lets only one row be open at a time, and saves the open
 * ids in a Bundle across recreation.
 */
package com.chauthai.swipereveallayout;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Binds SwipeRevealLayout rows to item ids and keeps their state.
 */
public class ViewBinderHelper {

    private static final String BUNDLE_OPENED_IDS = "com.chauthai.swipereveallayout.OPENED_IDS";

    private final Set<String> mOpenedIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> mLayouts = new HashMap<>();
    private boolean mOpenOnlyOne;

    private final SwipeRevealLayout.StateListener mStateListener = new SwipeRevealLayout.StateListener() {
        @Override
        public void onStateChanged(SwipeRevealLayout layout, boolean opened) {
            String id = idOf(layout);
            if (id == null) {
                return;
            }
            if (!opened) {
                mOpenedIds.remove(id);
                return;
            }
            if (mOpenOnlyOne) {
                for (String other : new ArrayList<>(mOpenedIds)) {
                    SwipeRevealLayout otherLayout = mLayouts.get(other);
                    mOpenedIds.remove(other);
                    if (otherLayout != null) {
                        otherLayout.close(true);
                    }
                }
            }
            mOpenedIds.add(id);
        }
    };

    /** With true, opening a row closes the one that was open. */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        mOpenOnlyOne = openOnlyOne;
    }

    /**
     * Ties layout to the item id, showing it open or closed as that item was last left.
     */
    public void bind(SwipeRevealLayout layout, String id) {
        String previousId = idOf(layout);
        if (previousId != null) {
            mLayouts.remove(previousId);
        }
        mLayouts.put(id, layout);
        layout.setStateListener(null);
        if (mOpenedIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setStateListener(mStateListener);
    }

    /** Saves which items are open. */
    public void saveStates(Bundle outState) {
        if (outState != null) {
            outState.putStringArrayList(BUNDLE_OPENED_IDS, new ArrayList<>(mOpenedIds));
        }
    }

    /** Restores the open items saved by saveStates. */
    public void restoreStates(Bundle inState) {
        if (inState == null || !inState.containsKey(BUNDLE_OPENED_IDS)) {
            return;
        }
        mOpenedIds.clear();
        mOpenedIds.addAll(inState.getStringArrayList(BUNDLE_OPENED_IDS));
    }

    @Nullable
    private String idOf(SwipeRevealLayout layout) {
        for (Map.Entry<String, SwipeRevealLayout> entry : mLayouts.entrySet()) {
            if (entry.getValue() == layout) {
                return entry.getKey();
            }
        }
        return null;
    }
}
