package com.fentenex.csa.activities;

import com.fentenex.core.model.Feed;

import static com.fentenex.csa.activities.FentenexBaseActivity.mDataManager;
import static com.fentenex.csa.activities.FentenexBaseActivity.mGeneralManager;

/**
 * MainActivity's premium tab: the premium feed (Feed type 6, API/feed/GetPremiumFeed) kept in
 * MainActivity.mPlusFeed, shown and paged like the home tab; its videos open as premium videos.
 */
public class PremiumFragment extends FeedFragment {

    public PremiumFragment() {
        // Required empty public constructor
    }

    @Override
    Feed getFeed() {
        return ((MainActivity) getActivity()).mPlusFeed;
    }

    @Override
    int getFeedType() {
        return 6;
    }

    @Override
    void requestFeed(int page, boolean paged, boolean pulled) {
        mDataManager.requestPremiumFeed(null, page, paged, pulled, mGeneralManager.getLocationManager().getLocation());
    }
}
