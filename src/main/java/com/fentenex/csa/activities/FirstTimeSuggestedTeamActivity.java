/*
 * Shows the players of a team passed to the activity, with a header for following that team and a
 * list where each player can be followed. onCreate reads the team from the Intent, builds the
 * views and asks mDataManager for the team's players. The results come back over the event bus as
 * a ProfileExtendedList and either replace mProfiles or are appended to it. UserListAdapter reads
 * mProfiles directly on every call, so the event handler only has to notify it. The header button,
 * each row's button and the toolbar "follow all" toggle all change the favorite flags on mTeam and
 * on the listed profiles, send follow or unfollow requests, and redraw from those flags.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses mDataManager, mPreferenceManager, mGeneralManager, googleAnalyticsSendScreen and
 * showShutterMessage. None of these are declared in this class, so they reach it through
 * FentenexBaseActivity.
 */
public class FirstTimeSuggestedTeamActivity extends FentenexBaseActivity {

    private static final String TAG = FirstTimeSuggestedTeamActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mToolbarText, mToolbarAction;

    private RecyclerView mUserListRecycler;
    private UserListAdapter mUserListAdapter;
    private LinearLayoutManagerFixed mLayoutManager;
    private ProgressBar mProgressBar;

    private ImageView mTeamImage;
    private TextView mTeamName;
    private Button mTeamFollow;

    /**
     * Backs the adapter. It starts as an empty list in handleIntent, is replaced by a non-paged
     * result and is extended by a paged one.
     */
    private ProfileExtendedList mProfiles;
    /**
     * Team profile taken from the Intent. Its favorite flag alone decides the header button's
     * text, icon and selected state.
     */
    private ProfileExtended mTeam;

    /**
     * Toolbar toggle state. It starts false, so the first tap follows everything. It is flipped
     * only by the toolbar tap and is not recomputed from the profiles' actual flags.
     */
    private boolean isFollowAll = false;
    private FentenexSwipeRefreshLayout mPullRefreshLayout;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // handleIntent must run before initUI because buildTeam and the toolbar title read mTeam.
        // The player request is sent last, so the adapter and the refresh layout exist when the
        // result event arrives.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_team_playerlist);
        handleIntent();
        // handleIntent() finishes the activity when no team was passed
        if (mTeam == null) return;
        initUI();
        initButtons();
        mDataManager.requestPlayers(mTeam.getTeamId());
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, so returning to the screen counts again.
        googleAnalyticsSendScreen("/m/first time suggestion team players");

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /// Event Bus Methods - Start

    ///////////////////////////////////////////////////////////////////
    // MESSAGE EVENT
    ///////////////////////////////////////////////////////////////////
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent systemEvent) {
        // Logs every system event at warning level, whatever its code.
        Log.w(TAG, "onEvent " + systemEvent);

        // Codes 31 and 33 both show the same generic error message. All other codes are ignored
        // here.
        switch(systemEvent.getEvent()){
            case 31:
            case 33:
                showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtendedList profiles) {

        // A null post is dropped before any field is touched.
        if(profiles == null) return;

        // Only lists carrying filter 17, the same filter given to the initial empty list, are
        // handled. Lists with any other filter are ignored by this screen.
        if(profiles.getFilter() == 17){
            // A paged result is appended to the current list and its labels are stripped. Labels
            // are then added once at 133 across the whole merged list, so label rows are rebuilt
            // for the combined data.
            if(profiles.isPaged()){
                int filterSize = mProfiles.getProfiles().size();
                mProfiles.addProfileItems(profiles.getProfiles(), false);
                filterSize = mProfiles.getProfiles().size();
                mProfiles.removeLabels();
            } else {
                // A non-paged result replaces the list reference. Since the adapter reads
                // mProfiles on every call, the notify below is enough. The swipe spinner is
                // stopped only on this path.
                mProfiles = profiles;
                mPullRefreshLayout.setRefreshing(false);
            }
            mProfiles.addSuggestedLabels();
            // The whole list is rebound because inserted label rows can shift every position.
            mUserListAdapter.notifyDataSetChanged();
            // Hides the loading bar and runs the MotionLayout to its end state once data is on
            // screen.
            mProgressBar.setVisibility(View.GONE);
            ((MotionLayout) findViewById(R.id.suggested_team_lo)).transitionToEnd();

        }

    }

    /// Event Bus Methods - End


    private void handleIntent(){
        // Reads the launching Intent. A missing "Team" extra closes the screen.
        Intent data = getIntent();

        if(data.hasExtra("Team")){
            mTeam = (ProfileExtended) data.getSerializableExtra("Team");
            // Empty list with filter 17 and an ArrayList, so the adapter reports zero rows and a
            // paged result has a list to append to.
            mProfiles  = new ProfileExtendedList(new ArrayList<ProfileExtended>(), false, false, 1, 0, (short)17);
        }
        else{
            // finish() does not stop onCreate, which is why onCreate checks mTeam for null right
            // after this call.
            finish();
        }
    }


    private void initUI() {
        // Looks up every view first. buildTeam at 172 writes into the header views, so they must
        // already be found.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mToolbarAction = (TextView) findViewById(R.id.toolbar_action);

        mPullRefreshLayout = findViewById(R.id.users_swipeRefreshLayout);

        mUserListRecycler = (RecyclerView) findViewById(R.id.users_recycler);
        mProgressBar = (ProgressBar) findViewById(R.id.users_progress_bar);

        mTeamImage = (ImageView) findViewById(R.id.header_suggested_team_image);
        mTeamName = (TextView) findViewById(R.id.header_suggested_team_name);
        mTeamFollow = (Button) findViewById(R.id.header_suggested_team_follow);

        buildTeam();

        mUserListAdapter = new UserListAdapter();
        mLayoutManager = new LinearLayoutManagerFixed(this);
        // Adds a divider between rows before the layout manager and adapter are attached.
        mUserListRecycler.addItemDecoration(new ItemDecorationDivider(this, 1, 2));
        mUserListRecycler.setLayoutManager(mLayoutManager);
        mUserListRecycler.setAdapter(mUserListAdapter);

        GlideApp.with(this)
                .asDrawable()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.bg_default_missing_img_1)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());
        new ViewPreloadSizeProvider<>();

        // The toolbar acts as the action bar with an up arrow. Its built-in title is hidden, and
        // the team nickname goes into the custom title view instead.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarText.setText(mTeam.getNickname());
        // Starts as "follow all" with its icon, matching isFollowAll being false.
        mToolbarAction.setText(getString(R.string.follow_all));
        mToolbarAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_all, 0,0,0);

    }

    private void buildTeam(){

        // Fills the header from mTeam: name, follow button state and image.
        mTeamName.setText(mTeam.getNickname());

        String userId = mPreferenceManager.getString("uid", "");
        // The follow button is hidden when the stored "uid" (empty by default) equals the team's
        // user id. INVISIBLE rather than GONE keeps its space in the layout.
        mTeamFollow.setVisibility((userId.equals(mTeam.getUserId())) ? View.INVISIBLE : View.VISIBLE);
        mTeamFollow.setText((mTeam.isFavorite() ? getString(R.string.following) : getString(R.string.follow)));
        mTeamFollow.setSelected(mTeam.isFavorite());
        mTeamFollow.setCompoundDrawablesWithIntrinsicBounds((mTeam.isFavorite() ? R.drawable.ic_unfollow_s : R.drawable.ic_follow_s),0,0,0);
        // Flips mTeam's favorite flag and updates the button right away, without waiting for the
        // request's result. Following also plays a sound.
        mTeamFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mTeam.isFavorite()){
                    mTeam.setFavorite(false);
                    mDataManager.requestProfileUnFollow(mTeam.getUserId());
                    mTeamFollow.setText(getString(R.string.follow));
                    mTeamFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_s,0,0,0);
                    mTeamFollow.setSelected(false);
                } else{
                    mTeam.setFavorite(true);
                    mGeneralManager.playSound(9, 1);
                    mDataManager.requestProfileFollow(mTeam.getUserId(), 0);
                    mTeamFollow.setText(getString(R.string.unfollow));
                    mTeamFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfollow_s,0,0,0);
                    mTeamFollow.setSelected(true);

                }
            }
        });


        // The image URL is the "s3_asset_url" preference, then "teams/", the team id and
        // "/image_t_m.png". For example, team id 42 gives the asset URL followed by
        // teams/42/image_t_m.png. A failed load shows the missing-image drawable, and a null team
        // id shows the default user icon.
        if(mTeam.getTeamId() != null){
            GlideApp.with(this)
                    .asDrawable()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.bg_default_missing_img_1)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_asset_url", "")+"teams/"+mTeam.getTeamId()+"/image_t_m.png")
                    .into(mTeamImage);

        } else {
            mTeamImage.setImageResource(R.drawable.ic_default_user);
        }

    }


    private void initButtons() {

        // Pull-to-refresh repeats the player request. The spinner stops only when a non-paged
        // result arrives in onMessageEvent.
        mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mDataManager.requestPlayers(mTeam.getTeamId());

            }
        });

        // Toggles between following and unfollowing the team and every listed profile, based on
        // isFollowAll.
        mToolbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unfollow branch. The team gets a request only if it is currently a favorite, and
                // each listed profile gets one only if it is a favorite. Profiles whose user id
                // contains "explanationId" are skipped and keep their flag.
                if(isFollowAll){

                    if(mTeam.isFavorite()){
                        mDataManager.requestProfileUnFollow(mTeam.getUserId());
                    }

                    if(mProfiles != null &&
                            mProfiles.getProfiles() != null &&
                            mProfiles.getProfiles().size() > 0 ) {

                        for(ProfileExtended profileExtended : mProfiles.getProfiles()) {
                            if(profileExtended.isFavorite() && !profileExtended.getUserId().contains("explanationId")){
                                mDataManager.requestProfileUnFollow(profileExtended.getUserId());
                                profileExtended.setFavorite(false);
                            }
                        }

                    }

                    // The team's flag is forced off even when no request was sent, and the header
                    // button is then redrawn from that flag.
                    mTeam.setFavorite(false);
                    mTeamFollow.setText((mTeam.isFavorite() ? getString(R.string.following) : getString(R.string.follow)));
                    mTeamFollow.setSelected(mTeam.isFavorite());
                    mTeamFollow.setCompoundDrawablesWithIntrinsicBounds((mTeam.isFavorite() ? R.drawable.ic_unfollow_s : R.drawable.ic_follow_s),0,0,0);
                    // Rebinds every row so the list buttons show the flags changed in the loop.
                    mUserListAdapter.notifyDataSetChanged();
                    mToolbarAction.setText(R.string.follow_all);
                    mToolbarAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_all, 0,0,0);
                    isFollowAll = false;

                } else{

                    // Follow branch, the mirror of the one above. For example, with three players
                    // of whom one is already followed, two player requests are sent, plus one for
                    // the team if it was not followed.
                    if(!mTeam.isFavorite()){
                        mDataManager.requestProfileFollow(mTeam.getUserId(), 0);
                    }

                    if(mProfiles != null &&
                            mProfiles.getProfiles() != null &&
                            mProfiles.getProfiles().size() > 0 ) {

                        for(ProfileExtended profileExtended : mProfiles.getProfiles()) {
                            if(!profileExtended.isFavorite() && !profileExtended.getUserId().contains("explanationId")){
                                mDataManager.requestProfileFollow(profileExtended.getUserId(), 0);
                                profileExtended.setFavorite(true);
                            }
                        }

                    }

                    mTeam.setFavorite(true);
                    mTeamFollow.setText((mTeam.isFavorite() ? getString(R.string.following) : getString(R.string.follow)));
                    mTeamFollow.setSelected(mTeam.isFavorite());
                    mTeamFollow.setCompoundDrawablesWithIntrinsicBounds((mTeam.isFavorite() ? R.drawable.ic_unfollow_s : R.drawable.ic_follow_s),0,0,0);
                    // After this, the toolbar shows "unfollow all" and the next tap takes the
                    // unfollow branch.
                    mUserListAdapter.notifyDataSetChanged();
                    mToolbarAction.setText(R.string.unfollow_all);
                    mToolbarAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfollow_all, 0,0,0);
                    isFollowAll = true;

                }

            }
        });

    }


    /**
     * Serves rows straight from mProfiles. Each row's view type is the entry's relevance reason
     * type, which picks both the layout and the secondary text.
     */
    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public int getItemCount() {
            // Returns zero when the list or its backing collection is null or empty.
            int items = 0;

            if(mProfiles != null &&
                    mProfiles.getProfiles() != null &&
                    mProfiles.getProfiles().size() > 0 ){
                items = mProfiles.getProfiles().size();
            }

            return items;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses 10 when the entry at this position is null. This sends it to the staff layout
            // and the position-and-jersey text.
            int type = 10;

            if(mProfiles != null &&
                    mProfiles.getProfiles() != null &&
                    mProfiles.getProfiles().get(position) != null){
                type = mProfiles.getProfiles().get(position).getRelevanceReasonType();
            }

            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View userView = null;

            // Type 0 inflates a label row. Types 7, 12, 13 and 14 use the follow row layout, and
            // every other type, including 10 and 11, uses the staff layout. Both of those layouts
            // are bound through UserViewHolder.
            switch(viewType) {
                case 0:
                    userView = getLayoutInflater().inflate(R.layout.item_teamuserlist_label, parent, false);
                    return new LabelViewHolder(userView);
                case 12:
                case 13:
                case 14:
                case 7:
                    userView = getLayoutInflater().inflate(R.layout.item_userlist_follow, parent, false);
                    return new UserViewHolder(userView);

            }

            userView = getLayoutInflater().inflate(R.layout.item_userlist_follow_staff, parent, false);

            return new UserViewHolder(userView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Null entries or holders are left unbound.
            final ProfileExtended profileExtended =  mProfiles.getProfiles().get(position);

            if(profileExtended == null || holder == null) return;

            int type = getItemViewType(position);

            String label = "";

            // The label text comes from the entry's getType(), not from its view type. For
            // example, type 11 shows "Staff", and an unlisted type shows an empty label.
            if(type == 0){

                switch(profileExtended.getType()) {
                    case 7:
                        label = "Promoted users";
                        break;

                    case 10:
                        label = "Players";
                        break;

                    case 11:
                        label = "Staff";
                        break;

                    case 12:
                        label = "Influencers";
                        break;

                    case 13:
                        label = "Verified users";
                        break;

                    case 14:
                        label = "Top active";
                        break;

                    case 1:
                        label = "Popular";
                        break;

                    case 15:
                        label = "Teams";
                        break;
                    default:
                        label = "";
                        break;

                }

                ((LabelViewHolder) holder).label.setText(label);

            } else{

                ((UserViewHolder) holder).profileName.setText(profileExtended.getNickname());
                ((UserViewHolder) holder).follow.setText((profileExtended.isFavorite() ? getString(R.string.following) : getString(R.string.follow)));
                ((UserViewHolder) holder).follow.setSelected(profileExtended.isFavorite());
                ((UserViewHolder) holder).follow.setCompoundDrawablesWithIntrinsicBounds((profileExtended.isFavorite() ? R.drawable.ic_unfollow_s : R.drawable.ic_follow_s),0,0,0);
                ((UserViewHolder) holder).follow.setOnClickListener(new View.OnClickListener() {
                    // The listener captures this entry and this holder. It flips the entry's flag,
                    // sends the matching request and updates only this button. Following also
                    // plays a sound.
                    @Override
                    public void onClick(View view) {

                        if(profileExtended.isFavorite()){
                            profileExtended.setFavorite(false);
                            mDataManager.requestProfileUnFollow(profileExtended.getUserId());
                            ((UserViewHolder) holder).follow.setText(getString(R.string.follow));
                            ((UserViewHolder) holder).follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_s,0,0,0);
                            ((UserViewHolder) holder).follow.setSelected(false);
                        } else{
                            profileExtended.setFavorite(true);
                            mGeneralManager.playSound(9, 1);
                            mDataManager.requestProfileFollow(profileExtended.getUserId(), 0);
                            ((UserViewHolder) holder).follow.setText(getString(R.string.unfollow));
                            ((UserViewHolder) holder).follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfollow_s,0,0,0);
                            ((UserViewHolder) holder).follow.setSelected(true);

                        }
                    }
                });

                ((UserViewHolder) holder).flag.setVisibility(View.INVISIBLE);

                // Entries of type 4 are drawn as team images. Their URL is the asset URL, then
                // "teams/", the user id and "/image_t_s.png", centered inside, with grey as the
                // fallback. Other entries load the profile photo from the "s3_user_url"
                // preference, then the user id, "/profile/", the picture id and ".jpg", cropped to
                // a circle.
                if (profileExtended.getType() != 4) {
                    // The default profile image is used when the user id or picture id is empty,
                    // or when the picture id is the literal text "null".
                    if (TextUtils.isEmpty(profileExtended.getUserId()) || TextUtils.isEmpty(profileExtended.getPictureId()) || profileExtended.getPictureId().equalsIgnoreCase("null")) {
                        ((UserViewHolder) holder).profileImage.setImageResource(R.drawable.ic_profileimage_feed);
                    } else {

                        GlideApp.with(FirstTimeSuggestedTeamActivity.this)
                                .asDrawable()
                                .error(R.drawable.ic_profileimage_feed)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_user_url", "") + profileExtended.getUserId() + "/profile/" + profileExtended.getPictureId() + ".jpg")
                                .into(((UserViewHolder) holder).profileImage);
                    }
                } else {

                    if (TextUtils.isEmpty(profileExtended.getUserId())) {
                        ((UserViewHolder) holder).profileImage.setImageResource(R.color.grey3);
                    } else {

                        GlideApp.with(FirstTimeSuggestedTeamActivity.this)
                                .asDrawable()
                                .error(R.color.grey3)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerInside()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profileExtended.getUserId() + "/image_t_s.png")
                                .into(((UserViewHolder) holder).profileImage);
                    }
                }

                // Secondary text by view type. Type 10 shows the position and a visible jersey
                // number, and type 11 shows the position with the jersey hidden. Any other type
                // shows age and country: age 25 gives "25 ," followed by the country name, and age
                // 0 or less shows the country alone.
                switch(type){
                    case 10:

                        ((UserViewHolder) holder).reason.setText(profileExtended.getPosition());
                        ((UserViewHolder) holder).jersey.setVisibility(View.VISIBLE);
                        ((UserViewHolder) holder).jersey.setText(String.format(getString(R.string.jersey_num), profileExtended.getJersey()));

                        break;

                    case 11:

                        ((UserViewHolder) holder).reason.setText(profileExtended.getPosition());
                        ((UserViewHolder) holder).jersey.setVisibility(View.GONE);

                        break;

                    default:

                        if(profileExtended.getAge() > 0){
                            label = profileExtended.getAge() + " ," ;
                        }

                        String country = mGeneralManager.getCountryName(profileExtended.getCountryCode());
                        ((UserViewHolder) holder).reason.setText(label + country);

                        break;
                }

            }


        }

        @Override
        public long getItemId(int position) {
            // Each item's id is simply its position.
            return position;
        }

        /**
         * Holds the views of one player row. Both row layouts provide the same view ids, so one
         * holder type serves both.
         */
        private class UserViewHolder extends RecyclerView.ViewHolder{
            ImageView profileImage, flag;
            TextView profileName, reason, jersey;
            Button follow;

            public UserViewHolder(View view) {
                super(view);
                profileImage = (ImageView) view.findViewById(R.id.item_userlist_image);
                flag = (ImageView) view.findViewById(R.id.item_userlist_flag);
                profileName = (TextView) view.findViewById(R.id.item_userlist_name);
                reason = (TextView) view.findViewById(R.id.item_userlist_secondary);
                jersey = (TextView) view.findViewById(R.id.item_userlist_jersey);
                follow = (Button) view.findViewById(R.id.item_userlist_follow);
            }
        }

        /**
         * Holds the single text view of a section label row.
         */
        private class LabelViewHolder extends RecyclerView.ViewHolder {
            public TextView label;
            public LabelViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.item_userlist_label_text);
            }
        }

        /**
         * Forces its item view to full width and content height through LinearLayout params.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);

                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

    }

}
