package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import im.ene.toro.widget.Container;

import java.io.Serializable;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A team's page: the team (extra "Team", a ProfileExtended or ProfileItem, or its external key as
 * "TeamKey"/"TeamCode") is loaded from API/profiles/GetFullDetails and shown with its crest,
 * followers and about, a follow button, its players (the team players screen) and its stats page,
 * above the team's posts (Feed type 5, API/Feed/GetUserFeed) with paging.
 */
public class ProfileTeamActivity extends FentenexBaseActivity {

    private final static String TAG = ProfileTeamActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private Container mFeedRecycler;
    private ProgressBar mProgressBar;
    private LinearLayoutManager mLinearLayoutManager;
    private PostsGeneralAdapter mFeedAdapter;
    private View mHeader;
    private Button mFollow;
    private Feed mFeed;
    private ProfileExtended mTeam;
    private String mKey;
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Serializable team = intent.getSerializableExtra("Team");
        if (team instanceof ProfileExtended) {
            mTeam = (ProfileExtended) team;
        } else if (team instanceof ProfileItem) {
            mTeam = new ProfileExtended((ProfileItem) team);
        }
        mKey = intent.hasExtra("TeamKey") ? intent.getStringExtra("TeamKey") : intent.getStringExtra("TeamCode");
        if (mTeam == null && TextUtils.isEmpty(mKey)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_feed);
        initUI();
        if (mTeam != null) {
            updateHeader();
        }
        mDataManager.requestProfileExtended(mTeam != null ? mTeam.getUserId() : null, mKey, mGeneralManager.getLocationManager().getLocation());
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Profile/Team");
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
     * The team's full details; the first ones also start loading its posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtended profile) {
        if (profile == null || (mTeam != null && mTeam.getUserId() != null && !mTeam.getUserId().equals(profile.getUserId()))) return;
        boolean first = mFeed.getFeedItems().isEmpty() && !isLoadingMore;
        mTeam = profile;
        updateHeader();
        setTeamStyle(mTeam.getTeamId(), mTeam.getTeamColor(), mToolbar);
        if (first) {
            mDataManager.requestUserFeed(mTeam.getUserId(), 0, false);
            isLoadingMore = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed feed) {
        if (feed == null || feed.getFeedType() != 5 || mTeam == null) return;
        mProgressBar.setVisibility(View.GONE);
        mPullRefreshLayout.setRefreshing(false);
        if (feed.isPaged()) {
            mFeed.addFeedItems(feed.getFeedItems(), false, mTeam.getUserId());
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
     * 30/32 followed/unfollowed (the count changes here), 31/33 failed; the button is usable again.
     */
    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        switch (event.getEvent()) {
            case 30:
            case 32:
                if (mTeam != null) {
                    mTeam.setFavorite(event.getEvent() == 30);
                    mTeam.setFollowersCount(mTeam.getFollowersCount() + (event.getEvent() == 30 ? 1 : -1));
                    updateHeader();
                }
                mFollow.setEnabled(true);
                break;
            case 31:
            case 33:
                showGeneralErrorDialog(getString(event.getEvent() == 31 ? R.string.follow_user_failed : R.string.unfollow_user_failed), null, 0);
                mFollow.setEnabled(true);
                break;
        }
        super.onMessageEvent(event);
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
        mToolbar = findViewById(R.id.toolbar);
        mPullRefreshLayout = findViewById(R.id.feed_swipeRefreshLayout);
        mFeedRecycler = findViewById(R.id.feed_recycler);
        mProgressBar = findViewById(R.id.feed_progressbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The header takes its layout params from the list, which needs its LayoutManager first.
        mLinearLayoutManager = new LinearLayoutManager(this);
        mFeedRecycler.setLayoutManager(mLinearLayoutManager);
        mHeader = getLayoutInflater().inflate(R.layout.header_profile_page, mFeedRecycler, false);
        mHeader.findViewById(R.id.profile_following_num).setVisibility(View.GONE);
        mHeader.findViewById(R.id.profile_posts_num).setVisibility(View.GONE);
        mFollow = mHeader.findViewById(R.id.profile_top_follow);
        mFollow.setOnClickListener(v -> {
            if (mTeam == null) return;
            // Enabled again by the answer (events 30-33).
            mFollow.setEnabled(false);
            if (mTeam.isFavorite()) {
                mDataManager.requestProfileUnFollow(mTeam.getUserId());
            } else {
                mGeneralManager.playSound(9, 1);
                mDataManager.requestProfileFollow(mTeam.getUserId(), 0);
            }
        });
        mHeader.findViewById(R.id.profile_players).setOnClickListener(v -> {
            if (mTeam != null) {
                startActivity(new Intent(this, FirstTimeSuggestedTeamActivity.class).putExtra("Team", mTeam));
            }
        });
        mHeader.findViewById(R.id.profile_stats_title).setOnClickListener(v -> {
            if (mTeam == null) return;
            startActivity(new Intent(this, StatsActivity.class)
                    .putExtra("StatsUrl", mTeam.getStatsUrl())
                    .putExtra("ExternalKey", mTeam.getExternalKey())
                    .putExtra("TeamColor", mTeam.getTeamColor())
                    .putExtra("StatsType", 2));
        });
        if (GeneralManager.isGuest) {
            mFollow.setOnClickListener(onGuestClickListener);
        }

        mFeed = new Feed(new ArrayList<>(), false, 0, 0, 7L, false, false, 5, null, null);
        mFeedRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 1).setSkipDividerPosition(0));
        mFeedAdapter = new PostsGeneralAdapter(this, mFeed.getFeedItems(), 5);
        mFeedAdapter.addHeaderView(mHeader);
        mFeedRecycler.setAdapter(mFeedAdapter);
        mFeedRecycler.setCacheManager(mFeedAdapter);

        mPullRefreshLayout.setOnRefreshListener(() -> {
            if (mTeam != null) {
                mDataManager.requestUserFeed(mTeam.getUserId(), 0, false);
            } else {
                mPullRefreshLayout.setRefreshing(false);
            }
        });
        mFeedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last = mLinearLayoutManager.findFirstVisibleItemPosition() + mLinearLayoutManager.getChildCount();
                if (dy > 0 && mTeam != null && !isLoadingMore && last >= mLinearLayoutManager.getItemCount() - 5 && mFeed.getPageNum() + 1 < mFeed.getPages()) {
                    mDataManager.requestUserFeed(mTeam.getUserId(), mFeed.getPageNum() + 1, true);
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void updateHeader() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(mTeam.getNickname());
        ((TextView) mHeader.findViewById(R.id.profile_name)).setText(mTeam.getNickname());
        ((TextView) mHeader.findViewById(R.id.profile_location)).setText(mGeneralManager.getCountryName(mTeam.getCountryCode()));
        ((TextView) mHeader.findViewById(R.id.profile_followers_num)).setText(getNumberString(mTeam.getFollowersCount()) + " " + getString(R.string.followers));
        TextView about = mHeader.findViewById(R.id.profile_about);
        about.setVisibility(TextUtils.isEmpty(mTeam.getAbout()) ? View.GONE : View.VISIBLE);
        about.setText(mTeam.getAbout());

        boolean mine = mPreferenceManager.getString("uid", "").equals(mTeam.getUserId());
        mFollow.setVisibility(mine ? View.INVISIBLE : View.VISIBLE);
        mFollow.setText(mTeam.isFavorite() ? R.string.unfollow : R.string.follow);
        mFollow.setSelected(mTeam.isFavorite());
        mFollow.setCompoundDrawablesWithIntrinsicBounds(mTeam.isFavorite() ? R.drawable.ic_unfollow_s : R.drawable.ic_follow_s, 0, 0, 0);
        mHeader.findViewById(R.id.profile_players).setVisibility(TextUtils.isEmpty(mTeam.getTeamId()) ? View.GONE : View.VISIBLE);
        mHeader.findViewById(R.id.profile_stats_title).setVisibility(TextUtils.isEmpty(mTeam.getStatsUrl()) && TextUtils.isEmpty(mTeam.getExternalKey()) ? View.GONE : View.VISIBLE);

        mHeader.findViewById(R.id.profile_top_image_flag).setVisibility(View.GONE);
        ImageView image = mHeader.findViewById(R.id.profile_top_image);
        String url = !TextUtils.isEmpty(mTeam.getTeamId()) ? mPreferenceManager.getString("s3_asset_url", "") + "teams/" + mTeam.getTeamId() + "/image_t_m.png"
                : !TextUtils.isEmpty(mTeam.getPictureId()) ? mPreferenceManager.getString("s3_user_url", "") + mTeam.getUserId() + "/profile/" + mTeam.getPictureId() + ".jpg" : null;
        if (url == null) {
            image.setImageResource(R.drawable.bg_default_missing_img_1);
        } else {
            GlideApp.with(this).asDrawable().error(R.drawable.bg_default_missing_img_1).diskCacheStrategy(DiskCacheStrategy.ALL).centerInside().load(url).into(image);
        }
    }
}
