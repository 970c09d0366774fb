package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.GroupSuggestions;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import im.ene.toro.widget.Container;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.fentenex.csa.activities.FentenexBaseActivity.mDataManager;
import static com.fentenex.csa.activities.FentenexBaseActivity.mGeneralManager;
import static com.fentenex.csa.activities.FentenexBaseActivity.mPreferenceManager;

/**
 * MainActivity's home tab: the home feed (Feed type 1, API/feed/GetFeed) kept in
 * MainActivity.mFeed, shown with PostsGeneralAdapter, with pull to refresh and paging. Until the
 * first page arrives the list holds MainActivity's loading placeholders. PremiumFragment shows the
 * premium feed the same way.
 */
public class FeedFragment extends Fragment {

    private static final String TAG = "FeedFragment";

    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private Container mFeedRecycler;
    private ProgressBar mProgressBar;
    private LinearLayoutManagerFixed mLinearLayoutManager;
    PostsGeneralAdapter mFeedAdapter;
    boolean isLoadingMore;

    public FeedFragment() {
        // Required empty public constructor
    }

    /**
     * The feed this tab shows, kept by MainActivity across the tab's views.
     */
    Feed getFeed() {
        return ((MainActivity) getActivity()).mFeed;
    }

    /**
     * The Feed type the requests of this tab answer with.
     */
    int getFeedType() {
        return 1;
    }

    /**
     * Asks for a page by number: 0 and pulled for a fresh list, the next one and paged for more.
     */
    void requestFeed(int page, boolean paged, boolean pulled) {
        mDataManager.requestHomeFeed(paged ? FeedItem.FETCH_TYPE_OLD : FeedItem.FETCH_TYPE_NEW, null, page, paged, pulled, null,
                mGeneralManager.getLocationManager().getLocation());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        initUI(view);
        initButtons();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Only the shown tab is resumed; it loads the first page while it has no posts yet.
        if (!isLoadingMore && !hasPosts()) {
            requestFeed(0, false, true);
            isLoadingMore = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        isLoadingMore = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFeedAdapter.applyResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the feed holds anything but the loading placeholders.
     */
    private boolean hasPosts() {
        for (FeedItem item : getFeed().getFeedItems()) {
            if (item.getMediaType() != FeedItem.MEDIATYPE_INITIAL) return true;
        }
        return false;
    }

    /**
     * Scrolls the list back to its first post (the tab was tapped again).
     */
    public void scrollToTop() {
        if (mFeedRecycler != null) {
            mFeedRecycler.smoothScrollToPosition(0);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed feed) {
        if (feed == null) return;
        if (feed.getFeedType() == 7) {
            // A page the featured posts carousel asked for.
            mFeedAdapter.addFeaturedFeed(feed);
            EventBus.getDefault().removeStickyEvent(feed);
            return;
        }
        if (feed.getFeedType() != getFeedType()) return;

        Log.i(TAG, "received Feed page " + feed.getPageNum() + " of " + feed.getPages() + " paged " + feed.isPaged());
        mProgressBar.setVisibility(View.GONE);
        mPullRefreshLayout.setRefreshing(false);
        if (feed.isPaged()) {
            getFeed().addFeedItems(feed.getFeedItems(), false);
        } else {
            // A fresh first page replaces the list, placeholders included.
            getFeed().setFeedItems(new ArrayList<>(feed.getFeedItems()));
        }
        getFeed().setPageNum(feed.getPageNum());
        getFeed().setPages(feed.getPages());
        isLoadingMore = false;
        mFeedAdapter.updatePosts(getFeed().getFeedItems());
        EventBus.getDefault().removeStickyEvent(feed);
    }

    /**
     * A post the user created or edited (posted sticky by the post screens and the upload).
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedItem feedItem) {
        if (feedItem != null && mPreferenceManager.getString("uid", "").equals(feedItem.getUserId()) && feedItem.isPremium() == (getFeedType() == 6)) {
            mFeedAdapter.applyPostedItem(feedItem);
            EventBus.getDefault().removeStickyEvent(feedItem);
        }
    }

    /**
     * More suggestions asked for by the profiles carousel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        if (profiles != null && profiles.getFilter() == 11) {
            mFeedAdapter.addSuggestedProfiles(profiles.getProfiles());
        }
    }

    /**
     * Suggested groups asked for by the group suggestions row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupSuggestions suggestions) {
        mFeedAdapter.setGroupSuggestions(suggestions);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation translation) {
        mFeedAdapter.applyTranslation(translation);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupJoinAnswer groupJoinAnswer) {
        mFeedAdapter.applyGroupJoinAnswer(groupJoinAnswer);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagRemove tagRemove) {
        mFeedAdapter.applyTagRemove(tagRemove);
    }

    /**
     * Paid posts lose their lock once content is free.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscriptionsState subscriptionsState) {
        if (GeneralManager.IS_CONTENTFREE) {
            mFeedAdapter.notifyDataSetChanged();
        }
    }

    private void initUI(View view) {
        mPullRefreshLayout = view.findViewById(R.id.feed_swipeRefreshLayout);
        mFeedRecycler = view.findViewById(R.id.feed_recycler);
        mProgressBar = view.findViewById(R.id.feed_progressbar);

        mLinearLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.VERTICAL, false);
        mFeedRecycler.setLayoutManager(mLinearLayoutManager);
        mFeedRecycler.addItemDecoration(new ItemDecorationDivider(getActivity(), 1, 1));
        mFeedRecycler.setItemAnimator(null);
        mFeedAdapter = new PostsGeneralAdapter(this, getActivity(), getFeed().getFeedItems(), getFeedType());
        mFeedRecycler.setAdapter(mFeedAdapter);
        mFeedRecycler.setCacheManager(mFeedAdapter);
    }

    private void initButtons() {
        mPullRefreshLayout.setOnRefreshListener(() -> requestFeed(0, false, true));

        mFeedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The next page is asked for within 5 rows of the end, while pages remain: on a
                // scroll down, or on a layout pass (0, 0) that shows the end without one.
                int last = mLinearLayoutManager.findFirstVisibleItemPosition() + mLinearLayoutManager.getChildCount();
                if (dy >= 0 && !isLoadingMore && hasPosts() && last >= mLinearLayoutManager.getItemCount() - 5
                        && getFeed().getPageNum() + 1 < getFeed().getPages()) {
                    requestFeed(getFeed().getPageNum() + 1, true, false);
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                if (dy > 0) {
                    ((MainActivity) getActivity()).hideBottomTabBar();
                } else if (dy < 0) {
                    ((MainActivity) getActivity()).showBottomTabBar();
                }
            }
        });
    }
}
