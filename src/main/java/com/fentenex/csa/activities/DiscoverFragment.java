/*
 * Runs the Discover tab, which shows one feed in two views: a spanned thumbnail grid with a
 * hashtag header, and a vertical post list that may be wrapped by an AdMob or MoPub native-ad
 * adapter. The feed lives on MainActivity as mDiscoverFeed. After each load, mThumbFeed is rebuilt
 * from it and filtered by media type, and both adapters read these shared fields on every bind.
 * Requests go out through mDataManager and results come back as EventBus events, which are handled
 * only between onResume and onPause. Tapping a thumbnail opens the list at that post, and
 * scrollToTopOrBack goes back to the matching thumbnail. isLoadingMore keeps the several load
 * triggers from stacking requests.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.arasthel.spannedgridlayoutmanager.SpanSize;
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.clockbyte.admobadapter.AdmobRecyclerAdapterWrapper;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.HashtagLists;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import im.ene.toro.widget.Container;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.fentenex.csa.activities.FentenexBaseActivity.mDataManager;
import static com.fentenex.csa.activities.FentenexBaseActivity.mGeneralManager;
import static com.fentenex.csa.activities.FentenexBaseActivity.mPreferenceManager;
import static com.fentenex.csa.managers.GeneralManager.IS_ADSFREE;
import static com.fentenex.csa.managers.GeneralManager.IS_CONTENTFREE;

public class DiscoverFragment extends Fragment {

    private static final String TAG = "DiscoverFragment";
    private FentenexSwipeRefreshLayout mGridPullRefreshLayout, mListPullRefreshLayout;
    /**
     * Post list used in list mode. It is a toro Container, so besides the usual layout manager and
     * adapter it also takes a cache manager in initUI.
     */
    private Container mFeedRecycler;
    private RecyclerView mHashtagRecycler,mFeedThumbGrid;
    /**
     * Plain posts adapter over mDiscoverFeed's items. Most list refreshes go through its
     * updatePosts, and an ads-free state swaps it back in place of an ad wrapper.
     */
    private PostsGeneralAdapter mFeedAdapter;
    /**
     * initUI wraps mFeedAdapter in one of these two ad wrappers, or in neither, depending on
     * preferences. onDestroy and the ads-free handler release whichever of them is set.
     */
    private MoPubRecyclerAdapter mMoPubAdapter;
    private AdmobRecyclerAdapterWrapper mAdmobAdapter;
    /**
     * Fires the periodic native-ad refresh while the AdMob wrapper is in use, and is cancelled in
     * onDestroy.
     */
    private Timer mUpdateAdsTimer;
    private HashtagAdapter mHashtagAdapter;
    private DiscoverAdapter mDiscoverAdapter;
    private LinearLayoutManagerFixed mLinearLayoutManager;
    private LinearLayoutManagerFixed mHashtagLayoutManager;
    private FeedItem mPostedFeedItem;
    private ProgressBar mProgressBar;
    private View mHeader;
    /**
     * One Glide request shared by grid binding and the grid preloader, so preloaded images are
     * fetched with the same options as the ones displayed.
     */
    private RequestBuilder<Drawable> imageGridItemRequest;
    /**
     * First visible position of the view that last scrolled. The grid listener stores a grid
     * position with the header counted, and the list listener stores a list position.
     * scrollToTopOrBack reads it as an index into mDiscoverFeed.
     */
    private int mCurrentPosition = 0;
    /**
     * Grid position, header counted, of the thumbnail that last opened list mode.
     * scrollToTopOrBack falls back to it when the current post has no thumbnail.
     */
    private int lastThumbPosition = 0;
    /**
     * mIsListMode picks the view that is shown and is sent as 2L (list) or 1L (grid) with each
     * feed request. isLoadingMore is set when a request goes out and cleared when a result is
     * merged, so the scroll, visibility and resume triggers don't stack requests.
     */
    boolean mIsListMode = false, isLoadingMore;
    /**
     * Last value passed to setMenuVisibility; onResume loads only while the tab is the visible
     * one.
     */
    private boolean isMenuVisible;
    private SpannedGridLayoutManager spannedGridLayoutManager;
    /**
     * Takes its size from a bound thumbnail view in onBindViewHolder, so preloads are sized like
     * that view.
     */
    private ViewPreloadSizeProvider<FeedItem> preloadGridSizeProvider;

    public DiscoverFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View view = inflater.inflate(R.layout.fragment_discover, null);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // initUI must run first, because initButtons attaches listeners to the views and layout
        // managers that initUI creates.
        initUI(view);
        initButtons();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, but checkFirstTime clears its own preference, so the welcome screen
        // opens only once for each time that preference is set.
        checkFirstTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event handling to the resumed
        // state. The sticky SubscriptionsState is delivered to its handler straight away on each
        // register.
        EventBus.getDefault().register(this);
        isLoadingMore = false;
        KeyboardUtils.hideKeyboard(getActivity());

        // Asks for a fresh first page (page 0, no oldest-item time) plus the hashtag list when the
        // feed is missing or holds 4 items or fewer; a feed of 4 reloads, a feed of 5 does not.
        // setMenuVisibility runs the same check, so the load happens on whichever comes last: the
        // resume or the tab becoming visible.
        if (isLoadingMore == false && isMenuVisible && (((MainActivity) getActivity()).mDiscoverFeed == null ||
                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() == null ||
                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() <= 4)) {
            mDataManager.requestDiscoverFeed((short) 2, (mIsListMode ? 2L : 1L), null, 0, false, false, null);
            mDataManager.requestHashtagList();
            isLoadingMore = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases ad resources and stops the refresh timer, so its task no longer posts ad
        // refreshes once the fragment is destroyed.
        if (mMoPubAdapter != null)
            mMoPubAdapter.destroy();
        if (mAdmobAdapter != null)
            mAdmobAdapter.destroyAds();
        if (mUpdateAdsTimer != null)
            mUpdateAdsTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        isMenuVisible = visible;
        // Same load condition as onResume, but keyed on isResumed(). This covers the tab being
        // selected after the fragment has already resumed.
        if (isLoadingMore == false && isResumed() && visible && (((MainActivity) getActivity()).mDiscoverFeed == null ||
                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() == null ||
                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() <= 4)) {
            mDataManager.requestDiscoverFeed((short) 2, (mIsListMode ? 2L : 1L), null, 0, false, false, null);
            mDataManager.requestHashtagList();
            isLoadingMore = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 9306 carries a serialized FeedItem. When Deleted is true the
        // post is removed by id; otherwise the returned copy replaces the feed's item.
        if (requestCode == 9306 && resultCode == Activity.RESULT_OK) {
            FeedItem feedItem = (FeedItem) data.getSerializableExtra("FeedItem");
            boolean isDeleted = data.getBooleanExtra("Deleted", false);
            if (isDeleted) {
                String fIId = feedItem.getId();
                if (fIId != null) {
                    // The loop breaks right after remove, so the list is not iterated again once
                    // it has changed. The same item leaves both mDiscoverFeed and the adapter.
                    for (FeedItem item : ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems())
                        if (fIId.equals(item.getId())) {
                            ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().remove(item);
                            mFeedAdapter.removeItem(item);
                            break;
                        }
                }
            } else {
                // contains and indexOf rely on FeedItem.equals to match the returned copy with the
                // in-memory item. When nothing matches, the result is ignored.
                if (((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().contains(feedItem)) {
                    int itemPosition = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().indexOf(feedItem);
                    // Before replacing, the returned copy takes related data and tagged profiles
                    // from the feed's current item, so the feed's values for these two fields are
                    // the ones kept.
                    feedItem.setRelatedData(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(itemPosition).getRelatedData());
                    feedItem.setTaggedProfiles(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(itemPosition).getTaggedProfiles());
                    ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().set(itemPosition, feedItem);
                    // Only the view that is showing gets notified. In list mode that is the MoPub
                    // wrapper when MoPub is enabled and set, otherwise the posts adapter. In grid
                    // mode it is the discover adapter.
                    if (mIsListMode == true && mFeedAdapter != null) {
                        if (((MainActivity) getActivity()).isMopubEnabled() == true && mMoPubAdapter != null) {
                            mMoPubAdapter.notifyItemChanged(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().indexOf(feedItem));
                        } else {
                            mFeedAdapter.notifyItemChanged(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().indexOf(feedItem));
                        }
                    } else if (mIsListMode == false && mDiscoverAdapter != null) {
                        mDiscoverAdapter.notifyItemChanged(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().indexOf(feedItem));
                    }

                }
            }
        } else if (requestCode == 9307 && resultCode == Activity.RESULT_OK) {
            // Request code 9307 returns an Album whose pictures carry like counts and liked state
            // for feed items. A null or empty album changes nothing.
            Album album = (Album) data.getSerializableExtra("Album");

            if (album != null && album.getPictures() != null && album.getPictures().size() > 0) {
                for (Picture pic : album.getPictures()) {
                    // A picture whose feedItemId is not in the discover feed yields null and is
                    // skipped, but the adapter refresh below still runs once for every picture.
                    FeedItem feedItem = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItemById(pic.getFeedItemId());
                    if (feedItem != null) {
                        int itemPosition = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().indexOf(feedItem);
                        feedItem.setLicksNumber(pic.getLicksNum());
                        feedItem.setLiked(pic.isLiked());

                        ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().set(itemPosition, feedItem);
                    }
                    if (((MainActivity) getActivity()).isMopubEnabled() == true && mMoPubAdapter != null) {
                        mMoPubAdapter.notifyDataSetChanged();
                    } else if (mFeedAdapter != null) {
                        mFeedAdapter.updatePosts(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems());
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscriptionsState subscriptionState) {

        Log.w(TAG, "onMessageEvent SubscriptionsState" + subscriptionState + " IS_CONTENTFREE = " + IS_CONTENTFREE + " IS_ADSFREE = " + IS_ADSFREE);
        // With IS_CONTENTFREE set, all posts are rebound.
        if (IS_CONTENTFREE) {
            if (mFeedAdapter != null) {
                mFeedAdapter.notifyDataSetChanged();
            }
        }

        // With IS_ADSFREE set, an ad wrapper on the list is replaced by the plain posts adapter.
        // The first visible position is read before the swap and restored after it.
        if (IS_ADSFREE) {
           if (mFeedAdapter!=null && mFeedRecycler != null) {
                int position = mLinearLayoutManager.findFirstVisibleItemPosition();

                if (mFeedRecycler.getAdapter() != null &&
                        (mFeedRecycler.getAdapter() instanceof AdmobRecyclerAdapterWrapper ||
                                mFeedRecycler.getAdapter() instanceof MoPubRecyclerAdapter))
                    mFeedRecycler.swapAdapter(mFeedAdapter, false);
                mLinearLayoutManager.scrollToPosition(position);
            }

            // Ad resources are released after the swap, whichever view mode is showing.
            if (mAdmobAdapter != null)
                mAdmobAdapter.destroyAds();
            if (mMoPubAdapter != null)
                mMoPubAdapter.destroy();
        }
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagRemove tagRemove) {

        // Only type 1 removals are handled. The event's position indexes mDiscoverFeed directly,
        // and its text becomes that post's description before convertToReadable runs on the same
        // item.
        if (tagRemove != null && tagRemove.getType() == 1) {

            FeedItem fi = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(tagRemove.getPosition());
            fi.setDescription(tagRemove.getText());
            mDataManager.convertToReadable(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(tagRemove.getPosition()));

            mFeedAdapter.notifyDataSetChanged();
        }
    }


    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final HashtagLists lists) {
        // A null list is ignored. The lists are kept on MainActivity, where HashtagAdapter reads
        // them. The adapters are refreshed only once initUI has created them.
        if (lists != null) {
            ((MainActivity) getActivity()).mHashtagLists = lists;

            if (mHashtagAdapter != null) {
                mHashtagAdapter.notifyDataSetChanged();
                mDiscoverAdapter.notifyDataSetChanged();
            }
        }
    }


    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Feed feed) {

        // Results of any feed type other than 2 are ignored.
        if (feed != null && feed.getFeedType() == 2) {
            Log.i(TAG, "received Event " + "Feed with " + feed.getFeedItems().size() + " items from pageFwd " + feed.getPageNum() + " new/paged/pulled/filter " + feed.isNew() + feed.isPaged() + feed.isPulled() + feed.getmFilter());
            // firstItemOld, paddingTop and addedPosts are set only for a feed that is neither
            // paged nor pulled, and they drive the list-mode scroll restore below. prevListSize is
            // the item count before this merge, or 0 for an empty or missing feed.
            int addedPosts = 0, paddingTop = 0, firstItemOld = 0, prevListSize = 0;
            ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Paging", "Discover", String.valueOf(feed.getPageNum()));

            if (((MainActivity) getActivity()).mDiscoverFeed != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() > 0)
                prevListSize = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size();

            // Whatever started the request (scroll paging, pull-to-refresh or the first load), its
            // spinner is cleared here.
            mProgressBar.setVisibility(View.GONE);
            mGridPullRefreshLayout.setRefreshing(false);
            mListPullRefreshLayout.setRefreshing(false);

            mPostedFeedItem = null;

            // There are three merge paths. A paged result is added with false, a pulled result
            // replaces all items, and any other result is added with true and reports how many
            // items were added.
            if (feed.isPaged()) {
                if (feed.getFeedItems() != null && feed.getFeedItems().size() > 0) {
                    Log.w(TAG, "added paged Posts = " + addedPosts);

                    ((MainActivity) getActivity()).mDiscoverFeed.addFeedItems(feed.getFeedItems(), false);
                    // Only a non-empty page clears isLoadingMore. An empty page leaves it set, so
                    // neither scroll listener asks for another page until onResume resets the
                    // flag.
                    isLoadingMore = false;
                } else {
                    Log.w(TAG, "added paged Posts = NONE ,no more paging");
                }
            } else if (!feed.isPulled()) {
                addedPosts = ((MainActivity) getActivity()).mDiscoverFeed.addFeedItems(feed.getFeedItems(), true);
                Log.w(TAG, "addedPosts = " + addedPosts);
                // The top item and its pixel offset are read before the adapters refresh, so the
                // list can be put back in place after the new items land.
                firstItemOld = mLinearLayoutManager != null ? mLinearLayoutManager.findFirstVisibleItemPosition() : 0;
                // Offset of the first child's top below the list's top padding, or 0 when nothing
                // is laid out.
                paddingTop = mFeedRecycler.getChildAt(0) == null ? 0 : mFeedRecycler.getChildAt(0).getTop() - mFeedRecycler.getPaddingTop();
                isLoadingMore = false;
            } else {
                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().clear();
                ((MainActivity) getActivity()).mDiscoverFeed.addFeedItems(feed.getFeedItems(), false);
                isLoadingMore = false;

            }

            if (mPostedFeedItem != null && mPostedFeedItem.getMediaType() != 5)
                ((MainActivity) getActivity()).mDiscoverFeed.addFeedItems(mPostedFeedItem, true);


            ((MainActivity) getActivity()).mDiscoverFeed.setPageNum(feed.getPageNum());
            ((MainActivity) getActivity()).mDiscoverFeed.setPages(feed.getPages());


            ((MainActivity) getActivity()).mThumbFeed = new Feed(((MainActivity) getActivity()).mDiscoverFeed);

            // mThumbFeed has just been rebuilt from mDiscoverFeed. The loop below filters it by
            // media type, and the grid reads the result through DiscoverAdapter.
            if(((MainActivity) getActivity()).mThumbFeed!=null && ((MainActivity) getActivity()).mThumbFeed.getFeedItems()!=null) {
                // Drop items that have no thumbnail to show in the grid
                for (int i = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().size() - 1; i >= 0; --i) {
                    // Walking from the end lets remove(i) drop an item without shifting the
                    // indices still to be visited.
                    FeedItem fi = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().get(i);
                    if (fi.getMediaType() == 1 || fi.getMediaType() == 11 || fi.getMediaType() == 33 || fi.getMediaType() == 34) {
                        ((MainActivity) getActivity()).mThumbFeed.getFeedItems().remove(i);
                    } else if (fi.getMediaType() == 4 && TextUtils.isEmpty(fi.getMediaId())) {
                        ((MainActivity) getActivity()).mThumbFeed.getFeedItems().remove(i);
                    } else if (fi.getMediaType() == 17 && (fi.getGroupInfo() == null || TextUtils.isEmpty(fi.getGroupInfo().getImageUrl()) || TextUtils.isEmpty(fi.getGroupInfo().getGroupId()))) {
                        ((MainActivity) getActivity()).mThumbFeed.getFeedItems().remove(i);
                    }
                }
                // On the first page, if 30 or fewer thumbnails remain after filtering, the next
                // page is requested at once. For example, page 0 with 40 items of which 12 are
                // dropped leaves 28, so page 1 is requested without waiting for a scroll.
                if(feed.getPageNum()==0 && ((MainActivity) getActivity()).mThumbFeed.getFeedItems().size()<=30){
                    mDataManager.requestDiscoverFeed((short) 2, (mIsListMode ? 2L : 1L), ((MainActivity) getActivity()).mDiscoverFeed.getmOldestItemTime(), ((MainActivity) getActivity()).mDiscoverFeed.getPageNum()+1, true, false, null);
                    isLoadingMore = true;
                }
            }
            if (mIsListMode) {
                // Paged and pulled results use firstItemOld, which is 0 for them. Otherwise the
                // index moves by addedPosts: first visible 4 with 3 added gives 7.
                final int indexPos = firstItemOld + (feed.isPaged()||feed.isPulled() ? 0 : addedPosts);
                // The list is restored only when it already had items and this merge added some,
                // so a first load starts at the top.
                if (prevListSize > 0 && addedPosts > 0) {

                    final int padding = paddingTop;
                    // Posted to the view's queue, so it runs after updatePosts below has handed
                    // the new list to the adapter.
                    mFeedRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLinearLayoutManager.scrollToPositionWithOffset(indexPos, padding);
                        }
                    });

                }
                mFeedAdapter.updatePosts(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems());
            } else {
                // In grid mode only the thumbnail adapter is refreshed. The post list gets the
                // current items on the next switchViews into list mode.
                mDiscoverAdapter.notifyDataSetChanged();
            }
            // Clears any sticky copy of this feed from the bus once it has been merged.
            EventBus.getDefault().removeStickyEvent(feed);
        }
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Translation translation) {
        // Finds the post whose own id, or whose shared post's id, matches the translation. The
        // first match gets the translated text and is rebound, and later posts are not checked.
        for (int i = 0; i < ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size(); ++i) {
            FeedItem fi = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(i);
            if (fi.getId().equals(translation.getId())) {
                fi.setTranslatedDescription(translation.getText());
                fi.setTranslated(true);
                mFeedAdapter.notifyItemChanged(i);
                break;
            } else if (fi.getSharedFeedItem() != null && fi.getSharedFeedItem().getId() != null && fi.getSharedFeedItem().getId().equals(translation.getId())) {
                fi.getSharedFeedItem().setTranslatedDescription(translation.getText());
                fi.getSharedFeedItem().setTranslated(true);
                mFeedAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final GroupJoinAnswer groupJoinAnswer) {
        Log.w(TAG, "onMessageEvent " + groupJoinAnswer);

        // Scans every post for a group id equal to the answer's, checking both the post's own
        // group and the group of the post it shares. One post can match on both.
        if (((MainActivity) getActivity()).mDiscoverFeed != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() > 0) {
            boolean found = false;
            for (int i = 0; i < ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size(); ++i) {
                FeedItem fi = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(i);
                if (fi != null && fi.getGroupInfo() != null && fi.getGroupInfo().getGroupId() != null && fi.getGroupInfo().getGroupId().equals(groupJoinAnswer.getGroupId())) {
                    // Status 1 sets join state 2. Statuses 0 and 2 set it back to 0 and show a
                    // failure message, with a different text for 2. Any other status leaves the
                    // state unchanged and does not count as found.
                    switch (groupJoinAnswer.getStatus()) {
                        case 0:
                            fi.getGroupInfo().setJoinState(0);
                            ((FentenexBaseActivity) getActivity()).showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group), 0, 0, null, null, null);
                            found = true;
                            break;
                        case 1:
                            fi.getGroupInfo().setJoinState(2);
                            found = true;
                            break;
                        case 2:
                            fi.getGroupInfo().setJoinState(0);
                            ((FentenexBaseActivity) getActivity()).showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group_full), 0, 0, null, null, null);
                            found = true;
                            break;
                    }
                }
                if (fi != null && fi.getSharedFeedItem() != null && fi.getSharedFeedItem().getGroupInfo() != null && fi.getSharedFeedItem().getGroupInfo().getGroupId() != null && fi.getSharedFeedItem().getGroupInfo().getGroupId().equals(groupJoinAnswer.getGroupId())) {
                    switch (groupJoinAnswer.getStatus()) {
                        case 0:
                            fi.getSharedFeedItem().getGroupInfo().setJoinState(0);
                            ((FentenexBaseActivity) getActivity()).showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group), 0, 0, null, null, null);
                            found = true;
                            break;
                        case 1:
                            fi.getSharedFeedItem().getGroupInfo().setJoinState(2);
                            found = true;
                            break;
                        case 2:
                            fi.getSharedFeedItem().getGroupInfo().setJoinState(0);
                            ((FentenexBaseActivity) getActivity()).showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group_full), 0, 0, null, null, null);
                            found = true;
                            break;
                    }
                }

            }
            // The list is refreshed once after the scan, and only when some post was updated.
            if (found)
                mFeedAdapter.updatePosts(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems());
        }
    }

    /**
     * Builds both views, the hashtag header and the ad setup. It calls getFeedItems on
     * MainActivity's mDiscoverFeed, so that feed must exist before the view is created.
     */
    private void initUI(View view) {

        mGridPullRefreshLayout = (FentenexSwipeRefreshLayout) view.findViewById(R.id.discover_grid_swipeRefreshLayout);
        mListPullRefreshLayout = (FentenexSwipeRefreshLayout) view.findViewById(R.id.discover_list_swipeRefreshLayout);
        mFeedThumbGrid = view.findViewById(R.id.discover_thumb_grid);
        mFeedRecycler = view.findViewById(R.id.discover_recycler);
        mProgressBar = view.findViewById(R.id.discover_progressbar);

        // The header is inflated once and kept in mHeader. DiscoverAdapter wraps this same view
        // for grid position 0, and the hashtag row lives inside it.
        mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_discover, null);
        mHashtagRecycler = (RecyclerView) mHeader.findViewById(R.id.discover_hashtag_recycler);
        mFeedRecycler.addItemDecoration(
                new ItemDecorationDivider(getActivity(), 1, 1));

        // No item animator on the post list, so adapter changes apply without change animations.
        mFeedRecycler.setItemAnimator(null);
        // The error image is generateMissingPic(0), thumbnails cross-fade in, and centerCrop fills
        // each cell whatever its span.
        imageGridItemRequest = GlideApp.with(this)
                .asDrawable()
                .error(GeneralManager.generateMissingPic(0))
                .placeholder(R.color.surface)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()));
        preloadGridSizeProvider = new ViewPreloadSizeProvider<FeedItem>();

        mHashtagAdapter = new HashtagAdapter();
        // Hashtags scroll horizontally inside the grid header.
        mHashtagLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mHashtagRecycler.setLayoutManager(mHashtagLayoutManager);
        mHashtagRecycler.addItemDecoration(
                new ItemDecorationDivider(getActivity(), 0, 6));
        mHashtagRecycler.setAdapter(mHashtagAdapter);

        // The header spans the full width; positions 1 and 8 of every 12 are 2x2, the rest 1x1
        spannedGridLayoutManager = new SpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, 3);
        // Worked cases on 3 columns: position 0 is 3 wide and 2 tall. Position 13 gives 13 % 12 =
        // 1 and position 20 gives 8, so both are 2x2. Position 5 gives 5 and is 1x1.
        spannedGridLayoutManager.setSpanSizeLookup(new SpannedGridLayoutManager.SpanSizeLookup(new Function1<Integer, SpanSize>() {
            @Override
            public SpanSize invoke(Integer position) {
                if (position == 0) {
                    return new SpanSize(3, 2);
                } else {
                    if (position%12 == 1 || position%12 == 8)
                        return new SpanSize(2, 2);
                    else
                        return new SpanSize(1, 1);
                }
            }
        }));

        mFeedThumbGrid.setLayoutManager(spannedGridLayoutManager);
        mDiscoverAdapter = new DiscoverAdapter();
        mFeedThumbGrid.setAdapter(mDiscoverAdapter);

        // The posts adapter receives mDiscoverFeed's item list and feed type, and later merges
        // reach it through updatePosts.
        mFeedAdapter = new PostsGeneralAdapter(this, getActivity(), ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems(), ((MainActivity) getActivity()).mDiscoverFeed.getFeedType());
        mLinearLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.VERTICAL, false);
        mFeedRecycler.setLayoutManager(mLinearLayoutManager);

        // The ad setup is chosen in order. AdMob is used when not ads-free and both native_enabled
        // and ad_network are true (both default to true). Otherwise MoPub is used when not
        // ads-free, native_enabled is true and MainActivity reports MoPub enabled. Otherwise the
        // plain adapter is attached.
        if (!IS_ADSFREE && mPreferenceManager.getBoolean("native_enabled", true) && mPreferenceManager.getBoolean("ad_network", true)) {
            mAdmobAdapter = ((FentenexBaseActivity) getActivity()).getAdmobAdapter(getActivity(), mFeedAdapter, "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
            mFeedRecycler.setAdapter(mAdmobAdapter);
            // The first ad refresh comes 60 s after creation, then every 60 s. Timer tasks run off
            // the main thread, so the refresh is posted to the UI thread. The timer is cancelled
            // in onDestroy, and an earlier timer is cancelled before it is replaced.
            if (mUpdateAdsTimer != null)
                mUpdateAdsTimer.cancel();
            mUpdateAdsTimer = new Timer();
            mUpdateAdsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdmobAdapter.requestUpdateAd();
                        }
                    });
                }
            }, 60000, 60000);
        } else if (!IS_ADSFREE && mPreferenceManager.getBoolean("native_enabled", true) && ((MainActivity) getActivity()).isMopubEnabled()) {
            // The MoPub wrapper is created only the first time and reused on later initUI calls,
            // because the field outlives the fragment's view.
            if (mMoPubAdapter == null)
                mMoPubAdapter = ((FentenexBaseActivity) getActivity()).getMopubAdapter(mFeedAdapter, "YOUR_MOPUB_AD_UNIT_ID", mGeneralManager.getRequestParameters("Discover"));
            mFeedRecycler.setAdapter(mMoPubAdapter);

        } else {
            mFeedRecycler.setAdapter(mFeedAdapter);
        }

        // The posts adapter serves as the toro container's cache manager, whichever adapter is
        // attached.
        mFeedRecycler.setCacheManager(mFeedAdapter);

        // Applies the current mode to the new views. On first creation mIsListMode is false, so
        // the grid shows.
        switchViews(mIsListMode, 0, null);
    }

    /**
     * Wires the two scroll listeners, which page the feed and show or hide the bottom tab bar, and
     * the two pull-to-refresh listeners.
     */
    private void initButtons() {
        mFeedThumbGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Downward scrolls hide the bottom tab bar and may load a page; upward scrolls
                // show the tab bar.
                if (dy > 0) // check for scroll down
                {
                    ((MainActivity) getActivity()).hideBottomTabBar();

                    int visibleItemCount = spannedGridLayoutManager.getChildCount();
                    int totalItemCount = spannedGridLayoutManager.getItemCount();
                    mCurrentPosition = spannedGridLayoutManager.getFirstVisiblePosition();

                    // Pages when the last laid-out child reaches the end. For example, 9 children
                    // from first position 21 give 30 >= 30 with 30 items, header included. More
                    // than 3 items are needed.
                    if (!isLoadingMore && totalItemCount>3 && (visibleItemCount + mCurrentPosition) >= totalItemCount) {
                        {
                            // Asks for the page after mDiscoverFeed's current one, starting from
                            // its oldest item time. The spinner stays until the result event hides
                            // it.
                            mDataManager.requestDiscoverFeed((short) 2, (mIsListMode ? 2L : 1L), ((MainActivity) getActivity()).mDiscoverFeed.getmOldestItemTime(), ((MainActivity) getActivity()).mDiscoverFeed.getPageNum() + 1, true, false, null);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (dy < 0)
                    ((MainActivity) getActivity()).showBottomTabBar();
            }

        });

        mFeedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {


                int visibleItemCount = mLinearLayoutManager.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Paging runs only while the fragment is marked visible to the user and the feed
                // holds items.
                if (getUserVisibleHint() && mFeedAdapter != null && ((MainActivity) getActivity()).mDiscoverFeed != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() > 0) {
                    // Triggers within 5 items of the end: with 20 items, first visible 11 plus 4
                    // visible gives 15 >= 15. It also requires pageNum + 1 to be below pages, so
                    // at page 2 of 3 pages it stops.
                    if (((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() > 3 && (firstVisibleItemPosition + visibleItemCount) >= totalItemCount - 5) {
                        if (!isLoadingMore && ((MainActivity) getActivity()).mDiscoverFeed.getPageNum() + 1 < ((MainActivity) getActivity()).mDiscoverFeed.getPages()) {

                            mDataManager.requestDiscoverFeed((short) 2, (mIsListMode ? 2L : 1L), ((MainActivity) getActivity()).mDiscoverFeed.getmOldestItemTime(), ((MainActivity) getActivity()).mDiscoverFeed.getPageNum() + 1, true, false, null);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                    // Kept current on every list scroll for scrollToTopOrBack, which looks this
                    // list index up in mThumbFeed.
                    mCurrentPosition = firstVisibleItemPosition;
                }
                if (dy > 0) // check for scroll down
                {
                    ((MainActivity) getActivity()).hideBottomTabBar();
                } else if (dy < 0)
                    ((MainActivity) getActivity()).showBottomTabBar();

            }
        });

        // Sends the same page-0 request as the first load, but with its sixth argument true. The
        // Feed handler stops both spinners.
        mGridPullRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        mDataManager.requestDiscoverFeed((short) 2, (mIsListMode ? 2L : 1L), null, 0, false, true, null);
                    }
                }
        );

        mListPullRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Alternate the suggestion type on each pull-to-refresh
                        ((MainActivity) getActivity()).isSuggestionProfile = mPreferenceManager.getBoolean("suggested_type_profile", false);
                        ((MainActivity) getActivity()).mDiscoverFeed.setSuggestionType((short) (((MainActivity) getActivity()).isSuggestionProfile ? 34 : 33));
                        // Example: with the preference false, isSuggestionProfile is false, so
                        // type 33 is set and the preference flips to true. The next pull then uses
                        // 34.
                        mPreferenceManager.setBoolean("suggested_type_profile", !((MainActivity) getActivity()).isSuggestionProfile);
                        mDataManager.requestDiscoverFeed((short) 2, (mIsListMode ? 2L : 1L), null, 0, false, true, null);

                    }
                }
        );
    }

    /**
     * Shows one view and hides the other. When called from a thumbnail, position is a grid
     * position with the header counted; with a feedItemId, the list scrolls to the post with that
     * id instead. mIsListMode is updated last, so it still holds the old mode during the call.
     */
    public void switchViews(boolean toListMode, final int position, final String feedItemId) {

        if (toListMode) {
            ((FentenexBaseActivity) getActivity()).showUp();
            mListPullRefreshLayout.setVisibility(View.VISIBLE);
            mGridPullRefreshLayout.setVisibility(View.GONE);
            // The list gets the current items before it is shown, since merges in grid mode
            // refresh only the grid.
            mFeedAdapter.updatePosts(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems());
            Log.e(TAG, "listrefresh " + mListPullRefreshLayout.getVisibility() + "  mFeedRecycler " + mFeedRecycler.getVisibility());
            // Looks the post up by id in mDiscoverFeed, since grid and list indices differ. An id
            // that is not found leaves the list where it is.
            if (feedItemId != null) {
                for (int i = 0; i < ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size(); ++i)
                    if (((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(i).getId().equals(feedItemId)) {
                        Log.e(TAG, "List scrolling to position= " + i);
                        // MoPub ads are refreshed when jumping into the list from a thumbnail.
                        if (mMoPubAdapter!=null)
                            mMoPubAdapter.refreshAds("YOUR_MOPUB_AD_UNIT_ID", mGeneralManager.getRequestParameters("Discover"));
                        final int targetIndex = i;
                        // Scrolls 200 ms later, after the list has received its new items.
                        mFeedRecycler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mLinearLayoutManager.scrollToPosition(targetIndex);
                            }
                        }, 200);

                        break;
                    }
            } else {
                mLinearLayoutManager.scrollToPosition(position);
            }
            // Stored even when the scroll used the id, so going back to the grid can return to the
            // tapped thumbnail.
            lastThumbPosition = position;
        } else {
            ((FentenexBaseActivity) getActivity()).hideUp();
            mListPullRefreshLayout.setVisibility(View.GONE);
            mGridPullRefreshLayout.setVisibility(View.VISIBLE);
            // The grid scrolls only when position is not negative and the grid, its layout manager
            // and the thumb feed all exist.
            if(position>=0 && mFeedThumbGrid!=null && spannedGridLayoutManager!=null && ((MainActivity) getActivity()).mThumbFeed!=null && ((MainActivity) getActivity()).mThumbFeed.getFeedItems()!=null)
                mFeedThumbGrid.postDelayed(new Runnable() {
                @Override
                public void run() {
                        try {
                            // Scrolls only when the manager reports that it can scroll vertically.
                            if (spannedGridLayoutManager!=null && spannedGridLayoutManager.canScrollVertically()) {
                                Log.e(TAG, "GRID scrolling to position= " + position);
                                spannedGridLayoutManager.scrollToPosition(position);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On failure the grid goes back to the top. mIsListMode is already
                            // false when this runs, so scrollToTopOrBack takes its grid path.
                            scrollToTopOrBack();
                        }
                }
            }, 200);

        }
        mIsListMode = toListMode;
    }

    /**
     * In grid mode, scrolls to the top. In list mode, returns to the grid at the thumbnail of the
     * post at mCurrentPosition.
     */
    public void scrollToTopOrBack() {
        // A grid with no laid-out children is left as it is.
        if (!mIsListMode && mFeedThumbGrid != null && mFeedThumbGrid.getChildCount() > 0) {
            mFeedThumbGrid.scrollToPosition(0);
        } else if (mIsListMode && mFeedRecycler != null) {
            int position = 0;
            try {
                // Converts the list index into a grid position: list item 5 found at thumbnail
                // index 3 gives grid position 4. A post filtered out of mThumbFeed gives -1.
                position = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().indexOf(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(mCurrentPosition));
                // Grid position 0 is the header, so thumbnail i sits at position i + 1.
                if (position >= 0)
                    position += 1;
            } catch (Exception e) {
                // An error such as an index out of range leaves position at 0, which opens the
                // grid at the header.
                e.printStackTrace();
            }
            // A negative position falls back to lastThumbPosition, the thumbnail that opened the
            // list.
            switchViews(false, position < 0 ? lastThumbPosition : position, null);
        }
    }

    /**
     * Opens the announcement screen with the static_welcome_url preference as its data. This
     * happens only when the fragment is visible and both first_home and welcome_video_enabled are
     * true, and first_home is then set to false.
     */
    private void checkFirstTime() {
        if (getUserVisibleHint() && mPreferenceManager.getBoolean("first_home", false)
                && mPreferenceManager.getBoolean("welcome_video_enabled", false)) {
            Intent intent = new Intent(getActivity(), AnnouncementActivity.class);
            intent.putExtra("data", mPreferenceManager.getString("static_welcome_url", ""));
            startActivity(intent);
            mPreferenceManager.setBoolean("first_home", false);
        }
    }

    /**
     * Holder for grid position 0; it wraps the single mHeader view.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }


    }

    /**
     * Feeds the horizontal hashtag row from MainActivity's suggested hashtag list, which
     * onMessageEvent(HashtagLists) replaces.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        HashtagAdapter() {
        }

        @Override
        public int getItemCount() {
            // Returns 0 until the lists arrive, and also when there is no suggested list.
            return ((MainActivity) getActivity()).mHashtagLists != null && ((MainActivity) getActivity()).mHashtagLists.getSuggested() != null ? ((MainActivity) getActivity()).mHashtagLists.getSuggested().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag_image, parent, false);
            return new HashtagImageViewHolders(layoutView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            // Reads the item at the binding position. A null entry leaves the holder as it was.
            final HashtagItem momentItem = ((MainActivity) getActivity()).mHashtagLists.getSuggested().get(holder.getBindingAdapterPosition());

            if (momentItem == null)
                return;

            if (!TextUtils.isEmpty(momentItem.getSystemPictureUrlLarge())) {
                // The image URL is the s3_asset_url preference, then img/misc/, then the item's
                // large picture name. Without a name, or when loading fails, a generated picture
                // for this position is shown.
                String imageUrl = mPreferenceManager.getString("s3_asset_url", "") + "img/misc/" + momentItem.getSystemPictureUrlLarge();
                GlideApp.with(DiscoverFragment.this).asDrawable().placeholder(R.color.transparent).error(GeneralManager.generateHashtagPic(holder.getBindingAdapterPosition())).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build())).load(imageUrl).into(((HashtagImageViewHolders) holder).hashtagImage);
            } else
                ((HashtagImageViewHolders) holder).hashtagImage.setImageResource(GeneralManager.generateHashtagPic(holder.getBindingAdapterPosition()));

            ((HashtagImageViewHolders) holder).hashtagImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("TrendingHashtags", "User Click Hashtag", String.valueOf(holder.getBindingAdapterPosition()));

                    Intent intent = new Intent(getActivity(), HashtagActivity.class);
                    intent.putExtra("HashtagItem", (java.io.Serializable) momentItem);

                    // The hashtag screen opens with a scale-up animation from the tapped image's
                    // bounds.
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(v, 0, 0,
                                    v.getWidth(),
                                    v.getHeight());

                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

                }
            });

            ((HashtagImageViewHolders) holder).hashtagName.setText(momentItem.getHashtag());
        }
    }

    private class HashtagImageViewHolders extends RecyclerView.ViewHolder {
        public ImageView hashtagImage;
        public TextView hashtagName;

        public HashtagImageViewHolders(View itemView) {
            super(itemView);
            hashtagImage = (ImageView) itemView.findViewById(R.id.hashtag_image);
            hashtagName = (TextView) itemView.findViewById(R.id.hashtag_name);
        }
    }

    /**
     * Grid adapter over mThumbFeed with one header at position 0, so each item's position is its
     * mThumbFeed index plus one. It also supplies the Glide preloader.
     */
    public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<FeedItem> {

        private static final int HEADER = 0;
        private static final int ITEM = 1;

        @Override
        public int getItemCount() {
            // The header is counted even when mThumbFeed is missing, so the count is at least 1.
            return 1 + (((MainActivity) getActivity()).mThumbFeed != null && ((MainActivity) getActivity()).mThumbFeed.getFeedItems() != null ? ((MainActivity) getActivity()).mThumbFeed.getFeedItems().size() : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View v;
            if (viewType == HEADER) {
                viewHolder = new HeaderViewHolder(mHeader);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_feed_discover_thumb, parent, false);
                viewHolder = new ThumbViewHolders(v);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER : ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Only item positions are bound; the header needs no binding.
            if (getItemViewType(holder.getBindingAdapterPosition()) == ITEM) {

                String imageUrl = null;
                // Removes the header offset: binding position 1 reads thumbnail 0.
                final FeedItem feedItem = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().get(holder.getBindingAdapterPosition() - 1);
                // The like count shows only when above 0. Each bind first resets the shadow,
                // central icon and text, because RecyclerView reuses holders.
                int mLicks = feedItem.getLicksNumber();

                ((ThumbViewHolders) holder).likes.setText(FentenexBaseActivity.getNumberString(mLicks));
                ((ThumbViewHolders) holder).likes.setVisibility(mLicks > 0 ? View.VISIBLE : View.GONE);
                ((ThumbViewHolders) holder).shadow.setVisibility(View.VISIBLE);
                ((ThumbViewHolders) holder).centralIcon.setVisibility(View.GONE);
                ((ThumbViewHolders) holder).text.setVisibility(View.GONE);

                // Picks the corner badge by media type and hides it for types that have none.
                switch (feedItem.getMediaType()) {
                    case 3:
                    case 5:
                        ((ThumbViewHolders) holder).icon.setImageResource(R.drawable.ic_discover_video);
                        ((ThumbViewHolders) holder).icon.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        ((ThumbViewHolders) holder).icon.setImageResource(R.drawable.ic_discover_welcome);
                        ((ThumbViewHolders) holder).icon.setVisibility(View.VISIBLE);
                        break;
                    case 13:
                    case 15:
                        ((ThumbViewHolders) holder).icon.setImageResource(R.drawable.ic_discover_video);
                        ((ThumbViewHolders) holder).icon.setVisibility(View.VISIBLE);
                        break;
                    case 17:
                    case 18:
                        ((ThumbViewHolders) holder).icon.setImageResource(R.drawable.ic_discover_group);
                        ((ThumbViewHolders) holder).icon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ((ThumbViewHolders) holder).icon.setVisibility(View.GONE);
                        break;
                }

                // Builds the thumbnail URL by media type from the s3_user_url preference. Unlisted
                // types, or items missing a needed id, leave imageUrl null and get a generated
                // placeholder.
                switch (feedItem.getMediaType()) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                        // Own media: base, user id, relevance part, media URL, then the discover
                        // ending for this item.
                        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getMediaUrl()))
                            imageUrl = mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + FentenexBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + FentenexBaseActivity.getURLEndingForDiscover(feedItem, true);
                        break;
                    case 8:
                    case 20:
                        // Profile picture path. It is skipped when the picture id is empty or
                        // reads null in any letter case.
                        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null")) {
                            imageUrl = mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() + ".jpg";
                        }
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // Shared posts use the shared item's user, relevance and media URL, while
                        // the ending is built from the outer item.
                        if (feedItem.getSharedFeedItem() != null && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getMediaUrl()))
                            imageUrl = mPreferenceManager.getString("s3_user_url", "") + feedItem.getSharedFeedItem().getUserId() + FentenexBaseActivity.getURLRelParam(feedItem.getSharedFeedItem().getRelevance()) + feedItem.getSharedFeedItem().getMediaUrl() + FentenexBaseActivity.getURLEndingForDiscover(feedItem, true);
                        break;
                    case 17:
                        // Group cover: base, relevance part for 4, group id, then the image name
                        // with .jpg.
                        if (feedItem.getGroupInfo() != null && !TextUtils.isEmpty(feedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(feedItem.getGroupInfo().getImageUrl()))
                            imageUrl = mPreferenceManager.getString("s3_user_url", "") + FentenexBaseActivity.getURLRelParam(4) + feedItem.getGroupInfo().getGroupId() + "/" + feedItem.getGroupInfo().getImageUrl() + ".jpg";
                        break;
                    case 18:
                        if (feedItem.getSharedFeedItem() != null && feedItem.getSharedFeedItem().getGroupInfo() != null && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getGroupId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getGroupInfo().getImageUrl()))
                            imageUrl = mPreferenceManager.getString("s3_user_url", "") + FentenexBaseActivity.getURLRelParam(4) + feedItem.getSharedFeedItem().getGroupInfo().getGroupId() + "/" + feedItem.getSharedFeedItem().getGroupInfo().getImageUrl() + ".jpg";
                        break;
                    case 21:
                    case 22:
                        if (feedItem.getSharedFeedItem() != null && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getPictureId()) && !feedItem.getSharedFeedItem().getPictureId().equalsIgnoreCase("null"))
                            imageUrl = mPreferenceManager.getString("s3_user_url", "") + feedItem.getSharedFeedItem().getUserId() + "/profile/" + feedItem.getSharedFeedItem().getPictureId() + ".jpg";
                        break;
                    // The invite tile hides likes and shadow and shows text and the central icon
                    // over a fixed background. It returns before the common image loading and
                    // click handler below.
                    case 25:
                        ((ThumbViewHolders) holder).text.setText(getString(R.string.invite_friends));
                        ((ThumbViewHolders) holder).text.setVisibility(View.VISIBLE);
                        ((ThumbViewHolders) holder).centralIcon.setVisibility(View.VISIBLE);
                        ((ThumbViewHolders) holder).likes.setVisibility(View.GONE);
                        ((ThumbViewHolders) holder).shadow.setVisibility(View.GONE);
                        ((ThumbViewHolders) holder).feedThumb.setImageResource(R.drawable.bg_inviteafriend_discover);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                // The invite link is built from the user's nickname, a formatted
                                // invitation line and the user's profile picture URL. The shared
                                // body is a download prompt followed by that link.
                                String branchUrl = mGeneralManager.getInviteBranchURL("Invite", mPreferenceManager.getString("user_nickname", ""), String.format(getString(R.string.has_invited_you_to_join), getString(R.string.app_name)), mPreferenceManager.getString("s3_user_url", "") + mPreferenceManager.getString("uid", "") + "/profile/" + mPreferenceManager.getString("picture_id", "") + "_u.jpg");
                                String body = getString(R.string.click_to_download_app) + "\n" + branchUrl;
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                                startActivity(Intent.createChooser(shareIntent, "Invite"));
                                ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Discover", "InviteFriends", "More");

                            }
                        });
                        return;
                }
                // Every media-type branch below issues the same shared request.
                if (!TextUtils.isEmpty(imageUrl)) {
                    switch (feedItem.getMediaType()) {
                        case 3:
                        case 5:
                            imageGridItemRequest.load(imageUrl).into(((ThumbViewHolders) holder).feedThumb);
                            break;
                        case 13:
                        case 15:

                            imageGridItemRequest.load(imageUrl).into(((ThumbViewHolders) holder).feedThumb);
                            break;

                        case 17:
                        case 18:
                            imageGridItemRequest.load(imageUrl).into(((ThumbViewHolders) holder).feedThumb);
                            break;
                        case 8:
                        case 9:
                        case 10:
                            imageGridItemRequest.load(imageUrl).into(((ThumbViewHolders) holder).feedThumb);
                            break;
                        default:

                            imageGridItemRequest.load(imageUrl).into(((ThumbViewHolders) holder).feedThumb);
                            break;
                    }
                    // The preloader takes its target size from the last bound thumbnail view.
                    preloadGridSizeProvider.setView(((ThumbViewHolders) holder).feedThumb);

                } else {

                    ((ThumbViewHolders) holder).feedThumb.setImageResource(GeneralManager.generateMissingPic(holder.getBindingAdapterPosition()));
                }
                // A tap logs the media type, reports the click with the grid position, then opens
                // the list at this post by id.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("DiscoverFront", "User Click ", String.valueOf(feedItem.getMediaType()));

                        mDataManager.requestDiscoverThumbnailClick(feedItem, holder.getBindingAdapterPosition());
                        switchViews(true, holder.getBindingAdapterPosition(), feedItem.getId());
                    }
                });
            }

        }

        @Override
        public List<FeedItem> getPreloadItems(int position) {
            // Returns the whole thumbnail list for any position.
            return ((MainActivity) getActivity()).mThumbFeed.getFeedItems();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(FeedItem item) {
            // Preloads use the same request as display, so cached results match what binding asks
            // for.
            return imageGridItemRequest;
        }

    }

    /**
     * Views of one grid cell, looked up once when the holder is created.
     */
    private class ThumbViewHolders extends RecyclerView.ViewHolder {
        public ImageView feedThumb, shadow, icon;
        public ImageButton centralIcon;
        public TextView likes, text;
        public View lo;

        public ThumbViewHolders(View itemView) {
            super(itemView);
            lo = itemView;
            feedThumb = itemView.findViewById(R.id.item_feed_discover_image);
            likes = itemView.findViewById(R.id.item_feed_discover_likes);
            text = itemView.findViewById(R.id.item_feed_discover_text);
            icon = itemView.findViewById(R.id.item_feed_discover_icon);
            shadow = itemView.findViewById(R.id.item_feed_discover_shadow);
            centralIcon = itemView.findViewById(R.id.item_feed_discover_central_icon);

        }
    }

}
