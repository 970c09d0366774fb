/*
 * Shows a paged, pull-to-refresh list of profiles for one of seven modes chosen by the "State"
 * intent extra: following, followers, blocked, story viewers, likes, comment likes or reposts.
 * onCreate reads the extras, sets the toolbar title and requests page 0 from mDataManager. Results
 * arrive as Profiles events on the main thread in onMessageEvent, which either appends a page or
 * replaces the whole list. The scroll listener asks for the next page when the last row is
 * visible, and the refresh gesture asks for page 0 again. mProfiles, mCurrentPageUserList and
 * isLoadingMore are the state that these callbacks and the adapter share.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserListGeneralActivity extends FentenexBaseActivity {

    private static final String TAG = "UserListGeneralActivity";

    /**
     * The mode values come from the "State" extra. In every switch below, any value not listed is
     * handled like FOLLOWING through the default branch.
     */
    public static final int FOLLOWING = 0;
    public static final int FOLLOWERS = 1;
    public static final int BLOCKED = 2;
    public static final int STORY_VIEWERS = 3;
    public static final int LIKE_LIST = 4;
    public static final int COMMENT_LIKE_LIST = 5;
    public static final int REPOST_LIST = 6;
    /**
     * mState selects the mode. mCount is only shown in the toolbar title and is never updated from
     * loaded data.
     */
    private int mState, mCount;
    private String mId;
    private Profiles mProfiles;
    /**
     * This is the index of the last page merged into the list. It only advances when a paged
     * response actually adds items, and it resets to 0 when a non-paged response replaces the
     * list.
     */
    private short mCurrentPageUserList;

    private Toolbar mToolbar;
    private TextView mToolbarText;
    private RecyclerView mUserListRecycler;
    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private UserListAdapter mUserListAdapter;
    private ProgressBar mProgressBar;
    private LinearLayoutManagerFixed mLayoutManager;

    /**
     * Blocks duplicate next-page requests while one is pending. It is set when a request is sent
     * and cleared when a paged response adds rows or a non-paged response arrives. If a page adds
     * nothing, it stays true, so scrolling stops loading until a non-paged response clears it.
     */
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlist);

        // Starts with an empty list so the adapter has data before any response arrives.
        // handleIntent then overwrites it with the "Profiles" extra, which may be null.
        mProfiles = new Profiles(new ArrayList<>(), false, false, 1, 0, (short) 2);
        mCurrentPageUserList = 0;

        // handleIntent must run before initUI, because initUI uses mState, mCount and mId to pick
        // the title and the first request.
        handleIntent();
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only a blank menu is inflated. Returning true from both menu callbacks keeps the toolbar
        // with just the Up arrow.
        getMenuInflater().inflate(R.menu.menu_blank, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before leaving, so it does not stay open over the
                // previous screen.
                KeyboardUtils.hideKeyboard(this);
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Receives a posted list of profiles: appends a page or replaces the list.
     *
     * @param profiles to update the list
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {

        mProgressBar.setVisibility(View.GONE);

        // For a paged result, growth is measured before and after appending. Example: 20 rows,
        // then a page that adds 20 new rows, gives a difference of 20, so the page index goes from
        // 0 to 1 and loading is allowed again. If nothing is added, neither value changes.
        if (profiles.isPaged()) {
            int size = mProfiles.getProfiles().size();
            mProfiles.addProfileItems(profiles.getProfiles(), false);
            if (mProfiles.getProfiles().size() - size > 0) {
                isLoadingMore = false;
                mCurrentPageUserList++;
            }
        } else {
            // A non-paged result replaces the whole list, resets paging to page 0 and stops the
            // pull-to-refresh spinner.
            mProfiles = profiles;
            mCurrentPageUserList = 0;
            mPullRefreshLayout.setRefreshing(false);
            isLoadingMore = false;
        }

        // A full refresh is used because either branch can change any row.
        mUserListAdapter.notifyDataSetChanged();
    }

    private void handleIntent() {
        Intent i = getIntent();

        // Without "State" the activity finishes. With it, a missing "Count" becomes 0 and a
        // missing "Id" becomes null, and that null is passed to the requests.
        if (i.hasExtra("State")) {
            mState = i.getIntExtra("State", 0);
            mCount = i.getIntExtra("Count", 0);
            mId = i.getStringExtra("Id");
            // If the extra is absent this is null. getItemCount and the scroll listener both check
            // for null before using the list.
            mProfiles = (Profiles) i.getSerializableExtra("Profiles");
        } else {
            finish();
        }

    }

    private void initUI() {
        /**
         * Views
         */
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mUserListRecycler = findViewById(R.id.users_recycler);
        mPullRefreshLayout = findViewById(R.id.users_swipeRefreshLayout);
        mProgressBar = findViewById(R.id.users_progress_bar);
        /**
         * RecyclerView / Adapter
         */
        mUserListAdapter = new UserListAdapter();
        mLayoutManager = new LinearLayoutManagerFixed(this);
        mUserListRecycler.setLayoutManager(mLayoutManager);
        // A vertical divider is drawn between rows.
        mUserListRecycler.addItemDecoration(new ItemDecorationDivider(this,
                DividerItemDecoration.VERTICAL, 2));
        mUserListRecycler.setAdapter(mUserListAdapter);
        mUserListRecycler.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        setSupportActionBar(mToolbar);
        // The toolbar shows only the Up arrow. The title is drawn in mToolbarText instead of the
        // action bar title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Each mode sets its own title and sends its first request. mCurrentPageUserList is still
        // 0 here, so the first page is always page 0.
        switch (mState) {
            case FOLLOWING:
            default:
                // Example: with mCount 12 the title is "12 " followed by the following string.
                mToolbarText.setText(mCount + " " + getString(R.string.following));
                mDataManager.requestProfilesFollowings(mCurrentPageUserList, mId);
                break;
            case FOLLOWERS:
                mToolbarText.setText(mCount + " " + getString(R.string.followers));
                mDataManager.requestProfilesFollowers(mCurrentPageUserList, mId);
                break;
            case BLOCKED:
                mToolbarText.setText(getString(R.string.blocked));
                mDataManager.requestProfilesBlocked(mCurrentPageUserList);
                break;
            case STORY_VIEWERS:
                // mCount is put into the x_views format string. The likes and shares titles below
                // work the same way.
                mToolbarText.setText(String.format(getString(R.string.x_views), mCount));
                mDataManager.requestStoryViewers(mId, mCurrentPageUserList);
                break;
            case LIKE_LIST:
                mToolbarText.setText(String.format(getString(R.string.x_likes), mCount));
                mDataManager.requestLicksList(mId, mCurrentPageUserList, 60);
                break;
            case COMMENT_LIKE_LIST:
                mToolbarText.setText(String.format(getString(R.string.x_likes), mCount));
                mDataManager.requestCommentLicksList(mId, mCurrentPageUserList, 60);
                break;
            case REPOST_LIST:
                mToolbarText.setText(String.format(getString(R.string.x_shares), mCount));
                mDataManager.requestRepostList(mId, mCurrentPageUserList, 60);
                break;
        }
    }

    private void initButtons() {

        /*
        *  RecyclerView scrollListener
        */
        mUserListRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // These values are fields of the listener and are overwritten on every scroll
            // callback.
            int visibleItemCount, totalItemCount, firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                // Paging only starts once more than 5 rows are loaded, so a short first list does
                // not fire next-page requests.
                if (mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 5) {
                    // The last row counts as reached when the first visible position plus the
                    // visible count covers the total. Example: first visible 15, visible 6, total
                    // 21 gives 21 >= 21, so page mCurrentPageUserList + 1 is requested. The index
                    // itself only moves when onMessageEvent merges the rows.
                    if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount && !isLoadingMore) {
                        switch (mState) {
                            case FOLLOWING:
                            default:
                                mDataManager.requestProfilesFollowings(mCurrentPageUserList + 1, mId);
                                break;
                            case FOLLOWERS:
                                mDataManager.requestProfilesFollowers(mCurrentPageUserList + 1, mId);
                                break;
                            case BLOCKED:
                                mDataManager.requestProfilesBlocked(mCurrentPageUserList + 1);
                                break;
                            case STORY_VIEWERS:
                                mDataManager.requestStoryViewers(mId, mCurrentPageUserList + 1);
                                break;
                            case LIKE_LIST:
                                mDataManager.requestLicksList(mId, mCurrentPageUserList + 1, 60);
                                break;
                            case COMMENT_LIKE_LIST:
                                mDataManager.requestCommentLicksList(mId, mCurrentPageUserList + 1, 60);
                                break;
                            case REPOST_LIST:
                                mDataManager.requestRepostList(mId, mCurrentPageUserList + 1, 60);
                                break;
                        }
                        // This is set right after sending, so the many scroll callbacks that
                        // follow do not repeat the request. The progress bar stays visible until
                        // the next event hides it.
                        isLoadingMore = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        /*
         * SwipeRefreshLayout
         */
        mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always asks for page 0. Whether the reply replaces or extends the list
                // depends on the isPaged flag of the posted Profiles.
                switch (mState) {
                    case FOLLOWING:
                    default:
                        mDataManager.requestProfilesFollowings(0, mId);
                        break;
                    case FOLLOWERS:
                        mDataManager.requestProfilesFollowers(0, mId);
                        break;
                    case BLOCKED:
                        mDataManager.requestProfilesBlocked(0);
                        break;
                    case STORY_VIEWERS:
                        mDataManager.requestStoryViewers(mId, 0);
                        break;
                    case LIKE_LIST:
                        mDataManager.requestLicksList(mId, 0, 60);
                        break;
                    case COMMENT_LIKE_LIST:
                        mDataManager.requestCommentLicksList(mId, 0, 60);
                        break;
                    case REPOST_LIST:
                        mDataManager.requestRepostList(mId, 0, 60);
                        break;
                }
            }
        });
    }

    /**
     * The smooth scroll starts the motion, and the jump to position 0 after 100 ms makes sure the
     * list ends at the top even if the smooth scroll has not finished.
     */
    public void scrollToTop() {
        if (mUserListRecycler != null) {
            mUserListRecycler.smoothScrollToPosition(0);
            mUserListRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUserListRecycler.scrollToPosition(0);
                }
            }, 100);
        }
    }

    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Returns 0 when the list or its contents are null or empty, so the recycler shows no
            // rows instead of failing.
            return mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 0 ? mProfiles
                    .getProfiles().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_userlist_general, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Views are recycled, so every bind sets visibility again for secondary, action and
            // flag. This keeps a reused row from showing the state of the previous profile.
            final ProfileItem profile = mProfiles.getProfiles().get(position);
            if (profile != null && holder != null) {
                final UserViewHolder viewHolder = (UserViewHolder) holder;
                viewHolder.name.setText(profile.getNickname());

                viewHolder.secondary.setVisibility(View.GONE);


                // In non-blocked modes the whole row opens the profile and the action button is
                // hidden. In blocked mode only the image and the name open it, and the action
                // button unblocks.
                if (mState != BLOCKED) {
                    viewHolder.action.setVisibility(View.GONE);

                    viewHolder.lo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(profile != null && profile.getUserId() != null) {
                                // The row's target screen is the own-profile screen when the row's
                                // user id equals the stored "uid". Otherwise it is the team screen
                                // for type 4, and the profile screen for any other type.
                                googleAnalyticsSendEvent("UserList", "Profile", "Filter");

                                // Own profile, team (type 4) or other user
                                Intent i = new Intent(UserListGeneralActivity.this, profile.getUserId().equals
                                        (mPreferenceManager.getString("uid", "")) ?
                                        ProfileMyActivity.class : profile.getType() == 4 ?
                                        ProfileTeamActivity.class :
                                        ProfileActivity.class);
                                // Teams are sent as a ProfileExtended under "Team". Every other
                                // profile is sent as the ProfileItem under "Profile", which
                                // matches the screen chosen above.
                                if (profile.getType() == 4)
                                    i.putExtra("Team", new ProfileExtended(profile));
                                else
                                    i.putExtra("Profile", profile);
                                // The new screen scales up from the bounds of the view that was
                                // tapped.
                                ActivityOptionsCompat options =
                                        ActivityOptionsCompat.
                                                makeScaleUpAnimation(view, 0, 0,
                                                        view.getWidth(), view.getHeight());
                                ActivityCompat.startActivity(UserListGeneralActivity.this, i, options.toBundle());
                            }
                        }
                    });

                } else {
                    viewHolder.action.setVisibility(View.VISIBLE);
                    viewHolder.action.setText(getString(R.string.unblock));
                    viewHolder.action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unblock_s, 0, 0, 0);
                    viewHolder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The unblock request is sent and the item is changed locally at once.
                            // Its removal does not wait for a server reply.
                            mDataManager.requestProfileUnBlock(profile.getUserId());
                            profile.setBlocked(false);
                            // Drop the unblocked profile from the list before refreshing
                            mProfiles.removeProfileItem(profile);
                            mUserListAdapter.notifyDataSetChanged();
                        }
                    });

                    viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (profile != null) {
                                googleAnalyticsSendEvent("UserList", "Profile", "Filter");

                                // Blocked mode has no team branch, so the target is the
                                // own-profile screen or the profile screen, and it always gets the
                                // "Profile" extra.
                                Intent i = new Intent(UserListGeneralActivity.this, profile.getUserId()
                                        .equals(mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class :
                                        ProfileActivity.class);
                                i.putExtra("Profile", profile);
                                ActivityOptionsCompat options =
                                        ActivityOptionsCompat.
                                                makeScaleUpAnimation(view, 0, 0,
                                                        view.getWidth(), view.getHeight());
                                ActivityCompat.startActivity(UserListGeneralActivity.this, i, options.toBundle());
                            }
                        }
                    });

                    viewHolder.name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the name does the same as tapping the picture.
                            viewHolder.userImage.performClick();
                        }
                    });
                }

                // Team flag
                if (!TextUtils.isEmpty(profile.getTeamId()) && !profile.getTeamId().equalsIgnoreCase("null")) {
                    // The flag appears only when the team id is non-empty and is not the literal
                    // text "null". Its URL is the stored s3_asset_url, then teams/, the team id
                    // and /image_t_xxs.png.
                    viewHolder.flag.setVisibility(View.VISIBLE);

                    GlideApp.with(UserListGeneralActivity.this)
                            .asDrawable()
                            .error(R.color.grey3)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerInside()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(mPreferenceManager.getString("s3_asset_url", "")
                                    + "teams/" + profile.getTeamId() + "/image_t_xxs.png")
                            .into(viewHolder.flag);
                } else {
                    // INVISIBLE rather than GONE keeps the flag's space, so rows with and without
                    // a flag stay aligned.
                    viewHolder.flag.setVisibility(View.INVISIBLE);
                }

                /***********************************************************************************
                 *  Profile image (types 0-3) / Team logo (type 4)
                 */
                switch (profile.getType()) {

                    case 0:
                    case 1:
                    case 2:
                    case 3:

                        // A user picture needs both ids. Its URL is the stored s3_user_url, the
                        // user id, /profile/, the picture id and .jpg.
                        if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {

                            GlideApp.with(UserListGeneralActivity.this).asDrawable()
                                    .error(R.drawable.ic_profileimage_feed)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .circleCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(mPreferenceManager.getString("s3_user_url", "") +
                                            profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg")
                                    .into(viewHolder.userImage);

                        } else {
                            // Setting the placeholder here also clears any picture a recycled row
                            // still shows.
                            viewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
                        }
                        break;

                    case 4:

                        if (!TextUtils.isEmpty(profile.getUserId())) {

                            // For type 4 the user id is used as the team id in the asset path,
                            // with the image_t_s size.
                            GlideApp.with(UserListGeneralActivity.this).asDrawable()
                                    .error(R.color.grey3)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerInside()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(mPreferenceManager.getString("s3_asset_url", "") +
                                            "teams/" + profile.getUserId() + "/image_t_s.png")
                                    .into(viewHolder.userImage);

                        } else {
                            viewHolder.userImage.setImageResource(R.color.grey3);
                        }
                        break;
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ViewHolder class
         */
        private class UserViewHolder extends RecyclerView.ViewHolder {
            ImageView userImage, flag;
            TextView name, secondary, action;
            /**
             * lo is the root view of the row, and it is the click target in non-blocked modes.
             */
            View lo;

            public UserViewHolder(View view) {
                super(view);
                this.userImage = view.findViewById(R.id.item_userlist_image);
                this.flag = view.findViewById(R.id.item_userlist_flag);
                this.name = view.findViewById(R.id.item_userlist_name);
                this.secondary = view.findViewById(R.id.item_userlist_secondary);
                this.action = view.findViewById(R.id.item_userlist_action);
                this.lo = view;
            }
        }
    }
}
