package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.csa.R;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import im.ene.toro.widget.Container;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The posts of one hashtag (extra "HashTag", the tag text, or "HashtagItem"), newest first, from
 * API/feed/GetMoment (Feed type 3), with pull to refresh and paging.
 */
public class HashtagActivity extends FentenexBaseActivity {

    private final static String TAG = HashtagActivity.class.getSimpleName();

    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private Container mFeedRecycler;
    private ProgressBar mProgressBar;
    private LinearLayoutManager mLinearLayoutManager;
    private PostsGeneralAdapter mFeedAdapter;
    private Feed mFeed;
    private String mHashtag;
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("HashtagItem")) {
            HashtagItem hashtagItem = (HashtagItem) intent.getSerializableExtra("HashtagItem");
            mHashtag = hashtagItem != null ? hashtagItem.getHashtag() : null;
        } else {
            mHashtag = intent.getStringExtra("HashTag");
        }
        if (TextUtils.isEmpty(mHashtag)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_feed);
        initUI();
        requestFeed(0, false, false);
        isLoadingMore = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Hashtag");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFeedAdapter.applyResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Page 0 (fresh or pulled) or the next page of the tag's posts, newest first.
     */
    private void requestFeed(int page, boolean paged, boolean pulled) {
        mDataManager.requestMomentFeed(paged ? FeedItem.FETCH_TYPE_OLD : FeedItem.FETCH_TYPE_NEW, mHashtag, FeedItem.FILTER_MOMENTS,
                null, page, paged, pulled, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed feed) {
        if (feed == null || feed.getFeedType() != 3 || feed.getmFilter() != FeedItem.FILTER_MOMENTS) return;
        mProgressBar.setVisibility(View.GONE);
        mPullRefreshLayout.setRefreshing(false);
        if (feed.isPaged()) {
            mFeed.addFeedItems(feed.getFeedItems(), false);
        } else {
            mFeed.setFeedItems(new ArrayList<>(feed.getFeedItems()));
        }
        mFeed.setPageNum(feed.getPageNum());
        mFeed.setPages(feed.getPages());
        isLoadingMore = false;
        mFeedAdapter.updatePosts(mFeed.getFeedItems());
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

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        mPullRefreshLayout = findViewById(R.id.feed_swipeRefreshLayout);
        mFeedRecycler = findViewById(R.id.feed_recycler);
        mProgressBar = findViewById(R.id.feed_progressbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.toolbar_title)).setText(mHashtag.startsWith("#") ? mHashtag : "#" + mHashtag);

        mFeed = new Feed(new ArrayList<>(), false, 0, 0, FeedItem.FILTER_MOMENTS, false, false, 3, null, null);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mFeedRecycler.setLayoutManager(mLinearLayoutManager);
        mFeedRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 1));
        mFeedAdapter = new PostsGeneralAdapter(this, mFeed.getFeedItems(), 3);
        mFeedRecycler.setAdapter(mFeedAdapter);
        mFeedRecycler.setCacheManager(mFeedAdapter);

        mPullRefreshLayout.setOnRefreshListener(() -> requestFeed(0, false, true));
        mFeedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last = mLinearLayoutManager.findFirstVisibleItemPosition() + mLinearLayoutManager.getChildCount();
                if (dy > 0 && !isLoadingMore && last >= mLinearLayoutManager.getItemCount() - 5 && mFeed.getPageNum() + 1 < mFeed.getPages()) {
                    requestFeed(mFeed.getPageNum() + 1, true, false);
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
