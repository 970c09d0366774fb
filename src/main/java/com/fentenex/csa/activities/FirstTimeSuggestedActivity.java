/*
 * Shows a first-run screen of suggested profiles to follow, with a horizontal strip of teams
 * inside a header row above a vertical user list. onCreate builds the views, then asks
 * mDataManager for page 0 of suggestions and for the teams. Results come back as
 * ProfileExtendedList events on the main thread, and the filter value tells them apart: 11 for
 * suggested users, 19 for teams. The user list loads further pages as the user scrolls near its
 * end, guarded by isLoadingMore, and pull-to-refresh asks for page 0 again. Follow buttons in both
 * lists change one shared counter that switches the toolbar action between skip and next, and
 * pressing that action opens MainActivity in a fresh task.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.StartSnapHelper;
import com.fentenex.csa.R;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses mDataManager, mPreferenceManager and mGeneralManager, which are not declared here and so
 * come from FentenexBaseActivity; all data reaches the screen through onMessageEvent rather than
 * through return values.
 */
public class FirstTimeSuggestedActivity extends FentenexBaseActivity {
    private static final String TAG = "FirstTimeSuggestedActivity";

    /**
     * mProfiles holds the suggested users plus the label rows that addSuggestedLabels inserts, and
     * its size therefore counts labels too; mTeams stays null until a filter 19 event arrives.
     */
    private ProfileExtendedList mProfiles, mTeams;
    /**
     * Index of the last user page merged; every page request asks for this value plus one, cast
     * back to short.
     */
    private short mCurrentPageUserList;
    /**
     * Set when a page request goes out and cleared when a result arrives; a paged result that adds
     * no profiles leaves it set, so scrolling then requests nothing more.
     */
    private boolean isLoadingMore;

    private RecyclerView mUserListRecycler, mTeamRecycler;
    private UserListAdapter mUserListAdapter;
    private ProgressBar mProgressBar;
    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private LinearLayoutManagerFixed mLayoutManager, mTeamLayoutManager;
    /**
     * Inflated once and reused as row 0 of the user list, so the team strip inside it scrolls away
     * with the users.
     */
    private View mHeader;
    private Toolbar mToolbar;
    private TeamAdapter mTeamAdapter;
    private TextView mToolbarText,mToolbarAction;
    /**
     * Net follows made on this screen across both lists: plus one per follow, minus one per
     * unfollow; a value above zero shows next instead of skip.
     */
    private int mSelectedProfiles = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlist);

        // Starts with an empty list tagged filter 11 so the adapter has something to bind before
        // any event; handleIntent may replace it.
        mProfiles = new ProfileExtendedList(new ArrayList<ProfileExtended>(), false, false, 1, 0, (short) 11);
        mCurrentPageUserList = 0;

        // Order matters: handleIntent must pick the list before initUI binds the adapter to it,
        // and initButtons attaches listeners to views that initUI looks up.
        handleIntent();
        initUI();
        initButtons();

        // Sent only after the views and adapters exist, because the replies handled in
        // onMessageEvent touch mProgressBar and both adapters.
        mDataManager.requestProfileListFirstTime(0);
        mDataManager.requestTeams();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/first time suggestion");

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Runs on the main thread because it changes views. Events with a filter other than 11 or 19
     * only hide the progress bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtendedList profileExtendedList) {
        if (profileExtendedList == null) return;
        // Hidden for every non-null event, whichever filter it carries, which also ends the
        // spinner shown by the scroll listener.
        mProgressBar.setVisibility(View.GONE);

        if (profileExtendedList.getFilter() == 11) {
            if (profileExtendedList.isPaged()) {
                // Sizes before and after the merge show whether the page added anything; for
                // example, 20 rows before and 30 after move mCurrentPageUserList from 1 to 2 and
                // allow the next scroll load.
                int before = mProfiles.getProfiles().size();
                mProfiles.addProfileItems(profileExtendedList.getProfiles(), false);
                int after = mProfiles.getProfiles().size();
                if (after - before > 0) {
                    isLoadingMore = false;
                    mCurrentPageUserList++;
                }
                // Label rows are stripped here and added again below, after the merge, so they are
                // laid out over the combined list.
                mProfiles.removeLabels();

            } else {
                // A non-paged result, either the first page or a refresh, replaces the list
                // outright and resets paging to page 0 and stops the pull-to-refresh spinner.
                mProfiles = profileExtendedList;

                mCurrentPageUserList = 0;
                mPullRefreshLayout.setRefreshing(false);
                isLoadingMore = false;

                // Too few suggestions on the first page: fetch the next one right away
                if (mProfiles.getProfiles()==null||mProfiles.getProfiles().size() < 10) {
                    // The page was just reset to 0, so this asks for page 1; setting isLoadingMore
                    // keeps the scroll listener from sending the same request again.
                    mDataManager.requestProfileListFirstTime((short) (mCurrentPageUserList + 1));
                    isLoadingMore = true;
                }
            }
            // Runs for both paged and non-paged results, then the whole list is redrawn.
            mProfiles.addSuggestedLabels();
            mUserListAdapter.notifyDataSetChanged();

        }else if (profileExtendedList.getFilter() == 19) {
            Log.i(TAG, "received Event Players FILTER_VIEWERS");
            // The team list is replaced wholesale on every filter 19 event.
            mTeams = profileExtendedList;
            // An empty list replaces null so the team adapter can index and size it without its
            // own null checks.
            if (mTeams.getProfiles()==null)mTeams.setProfiles(new ArrayList<ProfileExtended>());
            if (mTeamAdapter != null)
                mTeamAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When the launch intent carries a serialized "FacebookProfiles" list, that list replaces the
     * default empty one and the title changes to match.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("FacebookProfiles")) {
            mProfiles = (ProfileExtendedList) intent.getSerializableExtra("FacebookProfiles");

            setTitle(R.string.your_facebook_friends);
        }
    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mToolbarAction = (TextView) findViewById(R.id.toolbar_action);

        mPullRefreshLayout = (FentenexSwipeRefreshLayout) findViewById(R.id.users_swipeRefreshLayout);
        mUserListRecycler = (RecyclerView) findViewById(R.id.users_recycler);
        mProgressBar = (ProgressBar) findViewById(R.id.users_progress_bar);
        // Inflated with no parent, so it is not attached here; the header holder later places it
        // as row 0.
        mHeader = getLayoutInflater().inflate(R.layout.header_suggested, null);
        // The team strip is found inside the header, not in the activity layout.
        mTeamRecycler = mHeader.findViewById(R.id.header_suggested_title_recycler);


        // Falls back to an empty filter 11 list when handleIntent stored none.
        if (mProfiles == null)
            mProfiles = new ProfileExtendedList(new ArrayList<ProfileExtended>(), false, false, 1, 0, (short) 11);
        mUserListAdapter = new UserListAdapter();
        mLayoutManager = new LinearLayoutManagerFixed(this);
        // Adds a divider between vertical rows.
        mUserListRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 11));
        mUserListRecycler.setLayoutManager(mLayoutManager);
        mUserListRecycler.setAdapter(mUserListAdapter);

        // One Glide request builder is shared by every team thumbnail: disk caching, an error
        // image, center crop and a cross-fade; TeamAdapter only adds the URL and target.
        GlideRequest<Drawable> drawableGlideRequest = GlideApp.with(this)
                .asDrawable()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.bg_default_missing_img_1)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());
        // Passed to TeamAdapter together with the request builder.
        ViewPreloadSizeProvider<ProfileExtended> sizeProvider = new ViewPreloadSizeProvider<>();
        mTeamAdapter = new TeamAdapter(drawableGlideRequest, sizeProvider);
        mTeamLayoutManager = new LinearLayoutManagerFixed(this, LinearLayoutManager.HORIZONTAL, false);
        mTeamRecycler.setLayoutManager(mTeamLayoutManager);
        // Fixed size lets the strip skip re-measuring itself when the team data changes.
        mTeamRecycler.setHasFixedSize(true);
        mTeamRecycler.setAdapter(mTeamAdapter);
        // Nested scrolling is turned off for the strip that sits inside the vertical list's
        // header.
        mTeamRecycler.setNestedScrollingEnabled(false);

        StartSnapHelper startSnapHelper = new StartSnapHelper();
        startSnapHelper.attachToRecyclerView(mTeamRecycler);

        setSupportActionBar(mToolbar);
        // The title is shown in mToolbarText, so the action bar's own title and up button are
        // hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbarText.setText(getString(R.string.firsttimefollow_title));
        // Starts as skip; follow clicks in either adapter switch it to next once mSelectedProfiles
        // is above zero.
        mToolbarAction.setText(getString(R.string.skip));
    }

    private void initButtons() {
        // The three counters are kept as fields of the listener but are refreshed from the layout
        // manager on every scroll event.
        mUserListRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount, totalItemCount, firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list is reached
                if (mProfiles != null && mProfiles.getProfiles()!=null && mProfiles.getProfiles().size() > 5)
                    if ((firstVisibleItemPosition + visibleItemCount >= totalItemCount) && isLoadingMore == false) {
                        mDataManager.requestProfileListFirstTime((short) (mCurrentPageUserList + 1));
                        isLoadingMore = true;
                        // Stays visible until the next event of any filter hides it.
                        mProgressBar.setVisibility(View.VISIBLE);

                    }
            }

        });


        mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reply arrives as a non-paged list, which resets the page and stops the
                // refresh spinner.
                mDataManager.requestProfileListFirstTime(0);
            }
        });

        mToolbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The net follow count is sent as the event value.
                googleAnalyticsSendEvent("FirstTimeSuggestions", "pressed next",null,mSelectedProfiles);

                // Reuses the launching intent so its extras travel on to MainActivity; the
                // clear-task flags drop this screen from the back stack, and finish ends it as
                // well.
                Intent intent = getIntent();
                intent.setClass(FirstTimeSuggestedActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // MainActivity scales up from the bounds of the toolbar action that was pressed.
                ActivityOptionsCompat options2 = ActivityOptionsCompat.makeScaleUpAnimation(
                        mToolbarAction,
                        0, 0,
                        mToolbarAction.getWidth(),
                        mToolbarAction.getHeight());
                ActivityCompat.startActivity(FirstTimeSuggestedActivity.this, intent, options2.toBundle());
                finish();

            }
        });
    }


    /**
     * Row 0 is the header and row n shows mProfiles index n-1. The view type of each other row is
     * the profile's relevance reason type, which picks both the layout and the secondary text.
     */
    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The header type is -1; all other types come from getRelevanceReasonType, with 10 used
         * for null entries.
         */
        private static final int HEADER= -1;

        @Override
        public int getItemCount() {
            // Never below 1 because of the header; 12 profiles give 13 rows.
            return (mProfiles == null || mProfiles.getProfiles() == null || mProfiles.getProfiles().size() <= 0)
                    ? 1
                    : 1+mProfiles.getProfiles().size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return HEADER;
            // A null entry is typed 10, which falls to the staff layout in onCreateViewHolder.
            return (mProfiles == null || mProfiles.getProfiles() == null || mProfiles.getProfiles().get(position-1) == null)
                    ? 10
                    : mProfiles.getProfiles().get(position-1).getRelevanceReasonType();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            if (viewType == HEADER) {
                // The same mHeader view backs the header holder, so the strip keeps its state
                // while scrolled off.
                return new HeaderViewHolder(mHeader);
            } else
            switch (viewType) {
                // Type 0 is a label row; 7, 12, 13 and 14 use the follow layout; every other type,
                // including 10 and 11, uses the staff layout.
                case 0:
                        return new LabelViewHolder(getLayoutInflater().inflate(R.layout.item_userlist_label, parent, false));
                case 12:
                case 13:
                case 14:
                    return new UserViewHolder(getLayoutInflater().inflate(R.layout.item_userlist_follow, parent, false));
                case 7:
                    return new UserViewHolder(getLayoutInflater().inflate(R.layout.item_userlist_follow, parent, false));

                default:
                    return new UserViewHolder(getLayoutInflater().inflate(R.layout.item_userlist_follow_staff, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The header row needs no binding.
            if (getItemViewType(position) == HEADER) return;
            // Shifted by one for the header row; null entries and holders are skipped without
            // binding.
            final ProfileExtended profile = mProfiles.getProfiles().get(position-1);
            if (profile == null || viewHolder == null) return;
            int type = getItemViewType(position);
            // Label text comes from profile.getType(), not the view type; an unlisted type gives
            // an empty label.
            if (type == 0) {
                ((LabelViewHolder)viewHolder).label.setText(
                        (profile.getType() == 10) ? "Players" :
                        (profile.getType() == 11) ? "Staff" :
                        (profile.getType() == 12) ? "Influencers" :
                        (profile.getType() == 13) ? "Verified users" :
                        (profile.getType() == 14) ? "Top active" :
                        (profile.getType() == 15) ? "Teams" :
                        (profile.getType() == 7) ? "Promoted users" :
                        "");
            } else {
                final UserViewHolder holder = (UserViewHolder)viewHolder;
                holder.profileName.setText(profile.getNickname());
                // The button's text, selection and icon start from the profile's current favorite
                // flag.
                holder.follow.setText(getString(profile.isFavorite() ? R.string.following : R.string.follow));
                holder.follow.setSelected(profile.isFavorite());
                holder.follow.setCompoundDrawablesWithIntrinsicBounds(profile.isFavorite()?R.drawable.ic_unfollow_s:R.drawable.ic_follow_s,0,0,0);
                // The listener flips the favorite flag on the profile object itself, so a later
                // rebind shows the new state, sends the follow or unfollow request and updates
                // this button directly without redrawing the list.
                holder.follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (profile.isFavorite()) {
                            mSelectedProfiles--;
                            profile.setFavorite(false);
                            mDataManager.requestProfileUnFollow(profile.getUserId());
                            holder.follow.setText(getString(R.string.follow));
                            holder.follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_s,0,0,0);
                            holder.follow.setSelected(false);
                        } else {
                            mSelectedProfiles++;

                            profile.setFavorite(true);
                            mGeneralManager.playSound(9,1);
                            mDataManager.requestProfileFollow(profile.getUserId(), 0);
                            holder.follow.setText(getString(R.string.unfollow));
                            holder.follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfollow_s,0,0,0);
                            holder.follow.setSelected(true);
                        }
                        // Example: follow two profiles and unfollow one, the count is 1 and the
                        // action reads next; unfollow the other and it returns to skip.
                        mToolbarAction.setText(getString(mSelectedProfiles>0?R.string.next:R.string.skip));
                    }
                });

                // Type 4 rows show a team image built from the user id, while all other rows show
                // a user photo plus a team flag.
                if (profile.getType() != 4) {
                    // A literal "null" team id counts as no team; the flag is then made invisible,
                    // so it keeps its space in the row.
                    if (!TextUtils.isEmpty(profile.getTeamId()) && !profile.getTeamId().equalsIgnoreCase(("null"))) {
                        holder.flag.setVisibility(View.VISIBLE);
                        GlideApp.with(FirstTimeSuggestedActivity.this)
                                .asDrawable()
                                .error(R.color.grey3)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profile.getTeamId() + "/image_t_xxs.png")
                                .into(holder.flag);

                    } else
                        holder.flag.setVisibility(View.INVISIBLE);

                    // A missing user id or picture id, or a picture id of "null", shows the
                    // default avatar without loading anything.
                    if (TextUtils.isEmpty(profile.getUserId())||TextUtils.isEmpty(profile.getPictureId())||profile.getPictureId().equalsIgnoreCase("null")) {
                        holder.profileImage.setImageResource(R.drawable.ic_profileimage_feed);
                    } else {
                        if (type != 10 && type != 11) {
                            // The photo URL is s3_user_url, then the user id, then "/profile/",
                            // then the picture id, then ".jpg".
                            GlideApp.with(FirstTimeSuggestedActivity.this)
                                    .asDrawable()
                                    .error(R.drawable.ic_profileimage_feed)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .circleCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(mPreferenceManager.getString("s3_user_url","")+profile.getUserId()+"/profile/"+profile.getPictureId()+".jpg")
                                    .into(holder.profileImage);
                        } else {
                            GlideApp.with(FirstTimeSuggestedActivity.this)
                                    .asDrawable()
                                    .error(R.drawable.ic_profileimage_feed)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .circleCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(mPreferenceManager.getString("s3_user_url","")+profile.getUserId()+"/profile/"+profile.getPictureId()+".jpg")
                                    .into(holder.profileImage);
                        }
                    }
                } else {
                    // With no user id the image is set to plain grey instead of loading.
                    if (!TextUtils.isEmpty(profile.getUserId())) {
                        GlideApp.with(FirstTimeSuggestedActivity.this)
                                .asDrawable()
                                .error(R.color.grey3)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerInside()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_asset_url","") + "teams/" + profile.getUserId() + "/image_t_s.png")
                                .into(holder.profileImage);
                    } else
                        holder.profileImage.setImageResource(R.color.grey3);
                }

                // Secondary text by type: 10 shows the position and a jersey number, 11 shows the
                // position and hides the jersey, others show age and country.
                switch (type) {
                    case 10:
                        holder.reason.setText(profile.getPosition());
                        holder.jersey.setVisibility(View.VISIBLE);
                        holder.jersey.setText(String
                                .format(getString(R.string.jersey_num),profile.getJersey()));
                    break;
                    case 11:
                        holder.reason.setText(profile.getPosition());
                        holder.jersey.setVisibility(View.GONE);
                    break;
                    default:
                        // Age 25 gives "25 ," followed by the country name; age 0 or less leaves
                        // the age out.
                        holder.reason.setText((profile.getAge() > 0 ? profile.getAge() + " ," : "") + mGeneralManager.getCountryName(profile.getCountryCode())
                    );
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the row position.
            return position;
        }

        /**
         * Looks up the same ids in both the follow and the staff layouts; jersey is set only for
         * types 10 and 11.
         */
        private class UserViewHolder extends RecyclerView.ViewHolder {
            ImageView profileImage;
            ImageView flag;
            TextView  profileName;
            TextView  reason;
            TextView  jersey;
            Button    follow;

            public UserViewHolder(View itemView) {
                super(itemView);
                profileImage = (ImageView) itemView.findViewById(R.id.item_userlist_image);
                flag = (ImageView) itemView.findViewById(R.id.item_userlist_flag);
                profileName = (TextView) itemView.findViewById(R.id.item_userlist_name);
                reason = (TextView) itemView.findViewById(R.id.item_userlist_secondary);
                jersey = (TextView) itemView.findViewById(R.id.item_userlist_jersey);
                follow = (Button) itemView.findViewById(R.id.item_userlist_follow);
            }
        }

        private class LabelViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public LabelViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.item_userlist_label_text);
            }
        }

        /**
         * Only wraps mHeader; it holds no fields and is never bound.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Binds mTeams into the horizontal strip in the header and also serves Glide's preload
     * interface with the shared request builder.
     */
    private class TeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ListPreloader.PreloadModelProvider<ProfileExtended> {

        private RequestBuilder<Drawable> requestBuilder;
        private ViewPreloadSizeProvider<ProfileExtended> preloadSizeProvider;
        private int radius;

        public TeamAdapter(RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<ProfileExtended> preloadSizeProvider) {
            this.requestBuilder = requestBuilder;
            this.preloadSizeProvider = preloadSizeProvider;
            // The corner radius is read once here and handed to every team holder.
            radius = getResources().getDimensionPixelSize(R.dimen.corner_radius_7);
        }

        @Override
        public int getItemCount() {
            // Zero until the first filter 19 event sets mTeams.
            return (mTeams==null || mTeams.getProfiles()==null) ? 0 : mTeams.getProfiles().size();
        }

        @NonNull
        @Override
        public List<ProfileExtended> getPreloadItems(int position) {
            return mTeams.getProfiles();
        }

        @Nullable
        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(@NonNull ProfileExtended item) {
            // Every item preloads through the same shared builder.
            return requestBuilder;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TeamProfileHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_team_list_thumb, parent, false), radius);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The follow button is hidden when the team's user id matches the stored "uid"
            // preference.
            final ProfileExtended teamItem = mTeams.getProfiles().get(position);
            ((TeamProfileHolder)holder).teamName.setText(teamItem.getNickname());
            ((TeamProfileHolder)holder).follow.setVisibility(mPreferenceManager.getString("uid", "").equals(teamItem.getUserId()) ? View.INVISIBLE : View.VISIBLE);

            if (mDataManager.getProfileChange(teamItem.getUserId()) <= 0 || (mDataManager.getProfileChange(teamItem.getUserId()) != 1 && mDataManager.getProfileChange(teamItem.getUserId()) != 2)) {
                teamItem.isFavorite();
            }
            ((TeamProfileHolder) holder).follow.setText(getString(teamItem.isFavorite() ? R.string.following : R.string.follow));
            ((TeamProfileHolder) holder).follow.setSelected(teamItem.isFavorite());
            ((TeamProfileHolder) holder).follow.setCompoundDrawablesWithIntrinsicBounds(teamItem.isFavorite()?R.drawable.ic_unfollow_s:R.drawable.ic_follow_s,0,0,0);

            ((TeamProfileHolder)holder).follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle as the user list, and it updates the same mSelectedProfiles
                    // counter.
                    if (teamItem.isFavorite()) {
                        mSelectedProfiles--;
                        teamItem.setFavorite(false);
                        mDataManager.requestProfileUnFollow(teamItem.getUserId());
                        ((TeamProfileHolder) holder).follow.setText(getString(R.string.follow));
                        ((TeamProfileHolder) holder).follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_s,0,0,0);
                        ((TeamProfileHolder) holder).follow.setSelected(false);
                    } else {
                        mSelectedProfiles++;
                        teamItem.setFavorite(true);
                        mGeneralManager.playSound(9,1);
                        mDataManager.requestProfileFollow(teamItem.getUserId(), 0);
                        ((TeamProfileHolder) holder).follow.setText(getString(R.string.unfollow));
                        ((TeamProfileHolder) holder).follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfollow_s,0,0,0);
                        ((TeamProfileHolder) holder).follow.setSelected(true);
                    }
                    // Reads next or skip from the counter both adapters share.
                    mToolbarAction.setText(getString(mSelectedProfiles>0?R.string.next:R.string.skip));
                }
            });
            // The thumbnail URL is s3_asset_url, then "teams/", then the team id, then
            // "/image_t_m.png", loaded through the shared builder.
            if (teamItem.getTeamId()!=null)
                requestBuilder.load(mPreferenceManager.getString("s3_asset_url", "")+"teams/" + teamItem.getTeamId() + "/image_t_m.png")
                .into(((TeamProfileHolder) holder).teamImage);
            else {
                // Clearing cancels any pending Glide load for this recycled view, so another
                // team's image cannot arrive later over the default icon.
                GlideApp.with(FirstTimeSuggestedActivity.this).clear(((TeamProfileHolder) holder).teamImage);
                ((TeamProfileHolder) holder).teamImage.setImageResource(R.drawable.ic_default_user);
            }


            ((TeamProfileHolder) holder).teamImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the team screen with the team object as the "Team" extra.
                    Intent intent = new Intent(FirstTimeSuggestedActivity.this, FirstTimeSuggestedTeamActivity.class);
                    intent.putExtra("Team", teamItem);
                    // The shared elements are named "teamImage" and "teamName", and the transition
                    // only animates if the started activity uses the same names.
                    ActivityOptionsCompat options2 = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            FirstTimeSuggestedActivity.this,
                            Pair.create((View) ((TeamProfileHolder)holder).teamImage, "teamImage"),
                            Pair.create((View) ((TeamProfileHolder)holder).teamName, "teamName")
                    );
                    ActivityCompat.startActivity(FirstTimeSuggestedActivity.this, intent, options2.toBundle());

                }
            });

        }

    }

    /**
     * Holds one team card whose image has only its top corners rounded.
     */
    private class TeamProfileHolder extends RecyclerView.ViewHolder {

        ImageView teamImage;
        TextView teamName;
        Button follow;

        public TeamProfileHolder(View itemView, final int radius) {
            super(itemView);
            teamImage = (ImageView) itemView.findViewById(R.id.item_team_image);
            teamName = (TextView) itemView.findViewById(R.id.item_team_name);
            follow = (Button) itemView.findViewById(R.id.item_team_follow);

            // Outline clipping needs API 21, so older devices show square images.
            if (Build.VERSION.SDK_INT >= 21) {
                // Only the top corners are rounded: the outline extends below the view by the radius
                teamImage.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int left = 0, top = 0, right = view.getWidth(), bottom = view.getHeight();
                        // The outline extends below the view by the radius, so the lower rounded
                        // corners fall outside the view; with a radius of 14 on a 100 by 80 view,
                        // the rectangle runs from 0,0 to 100,94.
                        outline.setRoundRect(left, top, right, bottom + radius, radius);
                    }
                });
                teamImage.setClipToOutline(true);
            }
        }
    }

}
