package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.csa.R;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import im.ene.toro.widget.Container;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in user's own profile (whatever profile extra its callers pass, it shows the stored
 * uid): picture, name, place, counters and about from API/profiles/GetFullDetails, reloaded on
 * every return so edits show, and the user's posts (Feed type 5, API/Feed/GetUserFeed) with
 * paging. The menu edits the profile, shows who viewed it and opens the settings.
 */
public class ProfileMyActivity extends FentenexBaseActivity {

    private final static String TAG = ProfileMyActivity.class.getSimpleName();

    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private Container mFeedRecycler;
    private ProgressBar mProgressBar;
    private LinearLayoutManager mLinearLayoutManager;
    private PostsGeneralAdapter mFeedAdapter;
    private View mHeader;
    private Feed mFeed;
    private ProfileExtended mProfile;
    private String mUid;
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        mUid = mPreferenceManager.getString("uid", "");
        initUI();
        mDataManager.requestUserFeed(mUid, 0, false);
        isLoadingMore = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Profile/Mine");
        mDataManager.requestProfileExtended(mUid, null, mGeneralManager.getLocationManager().getLocation());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_my, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_edit_profile) {
            if (mProfile != null) {
                startActivity(new Intent(this, UserDetailsActivity.class).putExtra("ProfileExtended", mProfile));
            }
        } else if (id == R.id.menu_profile_views) {
            startActivity(new Intent(this, ProfileViewsActivity.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, ProfileSettingsActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFeedAdapter.applyResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtended profile) {
        if (profile != null && mUid.equals(profile.getUserId())) {
            mProfile = profile;
            updateHeader();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed feed) {
        if (feed == null || feed.getFeedType() != 5) return;
        mProgressBar.setVisibility(View.GONE);
        mPullRefreshLayout.setRefreshing(false);
        if (feed.isPaged()) {
            mFeed.addFeedItems(feed.getFeedItems(), false, mUid);
        } else {
            mFeed.setFeedItems(new ArrayList<>(feed.getFeedItems()));
        }
        mFeed.setPageNum(feed.getPageNum());
        mFeed.setPages(feed.getPages());
        isLoadingMore = false;
        mFeedAdapter.updatePosts(mFeed.getFeedItems());
        EventBus.getDefault().removeStickyEvent(feed);
    }

    /**
     * A post the user just created or edited.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedItem feedItem) {
        if (feedItem != null && mUid.equals(feedItem.getUserId())) {
            mFeedAdapter.applyPostedItem(feedItem);
        }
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
        ((TextView) findViewById(R.id.toolbar_title)).setText(mPreferenceManager.getString("user_nickname", ""));

        // The header takes its layout params from the list, which needs its LayoutManager first.
        mLinearLayoutManager = new LinearLayoutManager(this);
        mFeedRecycler.setLayoutManager(mLinearLayoutManager);
        mHeader = getLayoutInflater().inflate(R.layout.header_profile_page, mFeedRecycler, false);
        mHeader.findViewById(R.id.profile_top_follow).setVisibility(View.GONE);
        mHeader.findViewById(R.id.profile_stats_title).setVisibility(View.GONE);
        mHeader.findViewById(R.id.profile_players).setVisibility(View.GONE);
        mHeader.findViewById(R.id.profile_followers_num).setOnClickListener(v -> openUserList(1, mProfile != null ? mProfile.getFollowersCount() : 0));
        mHeader.findViewById(R.id.profile_following_num).setOnClickListener(v -> openUserList(0, mProfile != null ? mProfile.getFollowingCount() : 0));
        mHeader.findViewById(R.id.profile_posts_num).setOnClickListener(v -> mFeedRecycler.smoothScrollToPosition(1));

        mFeed = new Feed(new ArrayList<>(), false, 0, 0, 7L, false, false, 5, null, null);
        mFeedRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 1).setSkipDividerPosition(0));
        mFeedAdapter = new PostsGeneralAdapter(this, mFeed.getFeedItems(), 5);
        mFeedAdapter.addHeaderView(mHeader);
        mFeedRecycler.setAdapter(mFeedAdapter);
        mFeedRecycler.setCacheManager(mFeedAdapter);

        mPullRefreshLayout.setOnRefreshListener(() -> {
            mDataManager.requestProfileExtended(mUid, null, mGeneralManager.getLocationManager().getLocation());
            mDataManager.requestUserFeed(mUid, 0, false);
        });
        mFeedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last = mLinearLayoutManager.findFirstVisibleItemPosition() + mLinearLayoutManager.getChildCount();
                if (dy > 0 && !isLoadingMore && last >= mLinearLayoutManager.getItemCount() - 5 && mFeed.getPageNum() + 1 < mFeed.getPages()) {
                    mDataManager.requestUserFeed(mUid, mFeed.getPageNum() + 1, true);
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * state 0 lists the people the user follows, 1 the followers.
     */
    private void openUserList(int state, int count) {
        if (count > 0) {
            startActivity(new Intent(this, UserListGeneralActivity.class).putExtra("State", state).putExtra("Id", mUid).putExtra("Count", count));
        }
    }

    private void updateHeader() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(mProfile.getNickname());
        ((TextView) mHeader.findViewById(R.id.profile_name)).setText(mProfile.getNickname());
        String country = mGeneralManager.getCountryName(mProfile.getCountryCode());
        ((TextView) mHeader.findViewById(R.id.profile_location)).setText((TextUtils.isEmpty(mProfile.getCityName()) ? "" : mProfile.getCityName() + ", ") + (TextUtils.isEmpty(country) ? "" : country));
        ((TextView) mHeader.findViewById(R.id.profile_followers_num)).setText(getNumberString(mProfile.getFollowersCount()) + " " + getString(R.string.followers));
        ((TextView) mHeader.findViewById(R.id.profile_following_num)).setText(getNumberString(mProfile.getFollowingCount()) + " " + getString(R.string.following));
        ((TextView) mHeader.findViewById(R.id.profile_posts_num)).setText(getNumberString(mProfile.getPostCount()) + " " + getString(R.string.posts_lower));
        TextView about = mHeader.findViewById(R.id.profile_about);
        about.setVisibility(TextUtils.isEmpty(mProfile.getAbout()) ? View.GONE : View.VISIBLE);
        about.setText(mProfile.getAbout());

        ImageView flag = mHeader.findViewById(R.id.profile_top_image_flag);
        if (!TextUtils.isEmpty(mProfile.getTeamId()) && !mProfile.getTeamId().equalsIgnoreCase("null")) {
            flag.setVisibility(View.VISIBLE);
            GlideApp.with(this).asDrawable().error(R.color.transparent).centerInside()
                    .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + mProfile.getTeamId() + "/image_t_s.png").into(flag);
        } else {
            flag.setVisibility(View.INVISIBLE);
        }
        ImageView image = mHeader.findViewById(R.id.profile_top_image);
        if (TextUtils.isEmpty(mProfile.getPictureId())) {
            image.setImageResource(R.drawable.ic_profileimage_profile);
        } else {
            // The picture may have just been changed, so it is not taken from the disk cache.
            GlideApp.with(this).asDrawable().error(R.drawable.ic_profileimage_profile).diskCacheStrategy(DiskCacheStrategy.NONE).circleCrop()
                    .load(mPreferenceManager.getString("s3_user_url", "") + mUid + "/profile/" + mProfile.getPictureId() + ".jpg").into(image);
        }
    }
}
