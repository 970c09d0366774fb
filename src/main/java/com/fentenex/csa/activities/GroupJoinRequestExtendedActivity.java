/*
 * Shows one pending request to join a group, with the requester's profile, the group's name, image
 * and member count, and an auto-advancing strip of the requester's extra images, and lets the
 * viewer accept or decline it. onCreate reads the GroupRequest from the launching intent, then
 * fills the views and attaches the click handlers. Accept or decline sends the choice through
 * mDataManager and returns the same request with an "Action" flag to the caller. While resumed, a
 * Handler advances the image strip every 3000 ms, and onPause cancels it.
 */
package com.fentenex.csa.activities;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.GroupRequest;
import com.fentenex.csa.R;

public class GroupJoinRequestExtendedActivity extends FentenexBaseActivity {

    private static final String TAG = "GroupJoinRequestExtendedActivity";

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarText;
    private ImageView mToolbarImage;
    private TextView mTitle;
    private TextView mUserName;
    private TextView mUserDetails;
    private TextView mUserFollow;
    private TextView mPostsNum;
    private TextView mFollowersNum;
    private TextView mFollowingsNum;
    private TextView mPosts;
    private TextView mFollowers;
    private TextView mFollowings;
    private Button mDecline;
    private Button mAccept;
    private ImageView mUserImage;
    private ImageView mUserFlag;

    private ProfileImageGalleryAdapter mGalleryAdapter;
    private LinearLayoutManager mGalleryLayoutManager;
    private RecyclerView mGallery;

    /**
     * Created anew in each onResume and cleared in onPause, so at most one image-advance cycle is
     * pending while the activity is in the foreground.
     */
    private Handler mImageChangeHandler;

    /**
     * Read once from the intent extra "GroupRequest" and sent back under the same key in
     * finishWithResult, so the caller receives the object it passed in.
     */
    private GroupRequest mGroupRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupjoinrequest_extended);

        handleIntent();
        // Without a request the activity is already finishing
        if (mGroupRequest == null) return;
        // initUI must run before initButtons, because the listeners are attached to views that
        // initUI looks up, and it needs mGroupRequest to be set by handleIntent.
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
        mImageChangeHandler = new Handler();
        // The first slide change happens 3000 ms after resume; each later one is scheduled by the
        // runnable itself.
        mImageChangeHandler.postDelayed(imageChangeRunnable, 3000);
    }

    @Override
    protected void onPause() {
        // Passing null removes every pending callback on this handler, which stops the slide cycle
        // while paused; onResume starts a fresh one.
        mImageChangeHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each run moves the gallery one item forward and re-posts itself. If any condition fails, it
     * is not re-posted and the cycle stays stopped until the next onResume. The layout manager is
     * null when the request has no extra images, so no cycle runs then.
     */
    private Runnable imageChangeRunnable = new Runnable() {
        int currentPosition;

        @Override
        public void run() {
            if(mGeneralManager.isAppInForeground() && mGeneralManager.isOnline() && MainActivity.ISALIVE &&
                    mGalleryLayoutManager != null && mGallery != null) {
                currentPosition = mGalleryLayoutManager.findFirstVisibleItemPosition();
                // Wraps to the start after the last item: with 3 items and item 2 first visible, 2
                // + 1 = 3 >= 3, so it scrolls to 0; with item 0 visible it scrolls to 1.
                mGallery.scrollToPosition((currentPosition + 1) >= mGalleryLayoutManager.getItemCount() ?
                        0 : currentPosition + 1);
                mImageChangeHandler.postDelayed(this, 3000);
            }
        }
    };

    private void handleIntent() {
        mGroupRequest = (GroupRequest) getIntent().getSerializableExtra("GroupRequest");

        // finish() does not stop onCreate from continuing, which is why onCreate checks for null
        // again before building the UI.
        if (mGroupRequest == null) finish();
    }

    /**
     * action is true for accept and false for decline. The result code is RESULT_OK either way, so
     * the caller can tell the two apart only by the "Action" extra.
     */
    private void finishWithResult(boolean action) {
        Bundle conData = new Bundle();
        conData.putBoolean("Action", action);
        conData.putSerializable("GroupRequest", mGroupRequest);
        Intent intent = new Intent();
        intent.putExtras(conData);
        // When this activity is embedded in a parent activity, the result is set on the parent so
        // that it reaches the parent's caller.
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mToolbarText = findViewById(R.id.toolbar_text);
        mToolbarImage = findViewById(R.id.toolbar_image);

        mUserImage = findViewById(R.id.extendedrequest_user_image);
        mUserFlag = findViewById(R.id.extendedrequest_user_flag);
        mGallery = findViewById(R.id.extendedrequest_gallery);
        mUserName = findViewById(R.id.extendedrequest_user_name);
        mUserDetails = findViewById(R.id.extendedrequest_user_details);
        mUserFollow = findViewById(R.id.extendedrequest_user_follow);
        mTitle = findViewById(R.id.extendedrequest_title);
        mPostsNum = findViewById(R.id.extendedrequest_posts_num);
        mPosts = findViewById(R.id.extendedrequest_posts);
        mFollowersNum = findViewById(R.id.extendedrequest_followers_num);
        mFollowers = findViewById(R.id.extendedrequest_followers);
        mFollowingsNum = findViewById(R.id.extendedrequest_followings_num);
        mFollowings = findViewById(R.id.extendedrequest_followings);
        mDecline = findViewById(R.id.extendedrequest_decline);
        mAccept = findViewById(R.id.extendedrequest_accept);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Falls back to an empty title when the group name is null.
        mToolbarTitle.setText(mGroupRequest != null && mGroupRequest.getGroup().getGroupName()!= null ? mGroupRequest.getGroup().getGroupName() : "");
        mToolbarText.setText(mGroupRequest != null && mGroupRequest.getGroup() != null ?
                String.format(getString(R.string.x_members), mGroupRequest.getGroup().getMembersNum()) : "");

        // Without a group id or an image name a URL can't be built, so a bundled drawable is shown
        // instead.
        if (TextUtils.isEmpty(mGroupRequest.getGroup().getGroupId()) ||
                TextUtils.isEmpty(mGroupRequest.getGroup().getImageUrl())) {
            mToolbarImage.setImageResource(R.drawable.bg_info_group);
        } else {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") +
                            getURLRelParam(4) + mGroupRequest.getGroup().getGroupId() + "/" +
                            mGroupRequest.getGroup().getImageUrl() + getURLEnding("image"))
                    .into(mToolbarImage);
        }

        if (mGroupRequest.getProfile() != null) {
            mUserName.setText(mGroupRequest.getProfile().getNickname());
            // Builds "age, city , country". An age of 0 or less is left out, so age 0 in Paris
            // gives ", Paris , " followed by the country name. An empty city drops both the city
            // and its " , " separator.
            mUserDetails.setText(new StringBuilder()
                    .append(mGroupRequest.getProfile().getAge() > 0 ? mGroupRequest.getProfile().getAge() : "")
                    .append(", ")
                    .append(TextUtils.isEmpty(mGroupRequest.getProfile().getCityName()) ? "" : mGroupRequest.getProfile().getCityName() + " , ")
                    .append(mGeneralManager.getCountryName(mGroupRequest.getProfile().getCountryCode()))
                    .toString());
            // A profile already marked favorite gets a disabled button labelled following;
            // otherwise the button is enabled and reads follow.
            mUserFollow.setEnabled(!mGroupRequest.getProfile().isFavorite());
            mUserFollow.setText(getString(!mGroupRequest.getProfile().isFavorite() ? R.string.follow : R.string.following));

            // A team id that is the literal text "null" is treated as no team, just like an empty
            // one.
            if (!TextUtils.isEmpty(mGroupRequest.getTeamId())&&
                    !mGroupRequest.getTeamId().equalsIgnoreCase("null")) {
                mUserFlag.setVisibility(View.VISIBLE);
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") +
                                "teams/" + mGroupRequest.getTeamId() +
                                "/image_t_xxs.png")
                        .into(mUserFlag);
            } else {
                // INVISIBLE rather than GONE keeps the flag's space, so the layout does not shift.
                mUserFlag.setVisibility(View.INVISIBLE);
            }

            if (TextUtils.isEmpty(mGroupRequest.getProfile().getUserId()) ||
                    TextUtils.isEmpty(mGroupRequest.getProfile().getPictureId())) {
                mUserImage.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                mGroupRequest.getProfile().getUserId() + "/profile/" +
                                mGroupRequest.getProfile().getPictureId() + "_r80.png")
                        .into(mUserImage);
            }

            mPostsNum.setText(String.valueOf(mGroupRequest.getProfile().getPosts()));
            mFollowersNum.setText(String.valueOf(mGroupRequest.getProfile().getFollowers()));
            mFollowingsNum.setText(String.valueOf(mGroupRequest.getProfile().getFollowing()));
        }

        // The adapter and layout manager are attached only when there is at least one extra image;
        // otherwise the gallery stays empty and the slide runnable skips its work.
        if(mGroupRequest.getXtraImages() != null && mGroupRequest.getXtraImages().size() > 0) {
            mGalleryAdapter = new ProfileImageGalleryAdapter();
            mGalleryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            mGallery.setLayoutManager(mGalleryLayoutManager);
            mGallery.setAdapter(mGalleryAdapter);
        }
    }

    private void initButtons() {
        // The button switches to following and is disabled right after the request is sent,
        // without waiting for a reply, so it can't be sent twice from this screen.
        mUserFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mGroupRequest.getProfile() != null) {
                    mGeneralManager.playSound(9, 1);
                    mDataManager.requestProfileFollow(mGroupRequest.getProfile().getUserId(), 0);
                    mUserFollow.setEnabled(false);
                    mUserFollow.setText(getString(R.string.following));
                }
            }
        });

        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupRequest.getProfile() == null) return;
                // Tapping one's own picture, matched against the stored "uid", opens
                // ProfileMyActivity; any other user opens ProfileActivity.
                Class<?> activityClass = mGroupRequest.getProfile().getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                        ProfileMyActivity.class : ProfileActivity.class;

                Intent intent = new Intent(GroupJoinRequestExtendedActivity.this, activityClass);
                intent.putExtra("Profile", mGroupRequest.getProfile());
                // The new profile screen scales up from the bounds of the tapped image.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
                        0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(GroupJoinRequestExtendedActivity.this, intent, options.toBundle());
            }
        });

        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupRequest.getProfile() == null) return;
                // Declining passes 0 as the action value for this group and user, while accepting
                // passes 1; both then close the screen with a result.
                mDataManager.requestGroupJoinAction(mGroupRequest.getGroup().getGroupId(), 0,
                        mGroupRequest.getProfile().getUserId());
                googleAnalyticsSendEvent("GroupChat", "Request", "Decline");
                finishWithResult(false);
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupRequest.getProfile() == null) return;
                mDataManager.requestGroupJoinAction(mGroupRequest.getGroup().getGroupId(), 1,
                        mGroupRequest.getProfile().getUserId());
                googleAnalyticsSendEvent("GroupChat", "Request", "Accept");
                finishWithResult(true);
            }
        });

        // Returning true consumes every touch, so the user can't scroll the gallery by hand; only
        // the timed runnable moves it.
        mGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Reads mGroupRequest directly rather than holding its own copy, so the item count always
     * equals the size of the extra-images list.
     */
    private class ProfileImageGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mGroupRequest != null && mGroupRequest.getXtraImages() != null ? mGroupRequest.getXtraImages().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view is inflated with no parent, so its layout params are replaced with
            // MATCH_PARENT in onBindViewHolder.
            return new ProfileImagesViewHolder(getLayoutInflater().inflate(R.layout.item_image_grouprequest, null));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // An item with an empty image id, or a request with no profile, is hidden with GONE
            // instead of showing a broken image.
            if (mGroupRequest.getProfile() != null && !TextUtils.isEmpty(mGroupRequest.getXtraImages().get(position))) {
                ProfileImagesViewHolder profileImagesViewHolder = (ProfileImagesViewHolder) holder;
                profileImagesViewHolder.image.setVisibility(View.VISIBLE);
                profileImagesViewHolder.image.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                GlideApp.with(GroupJoinRequestExtendedActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.drawable.bg_placeholder_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                mGroupRequest.getProfile().getUserId() + getURLRelParam(1) +
                                mGroupRequest.getXtraImages().get(position) + ".jpg")
                        .into(profileImagesViewHolder.image);
            } else {
                ((ProfileImagesViewHolder) holder).image.setVisibility(View.GONE);
            }
        }

        /**
         * The item id is the same as the position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds the ImageView found once at creation, so binding does not look it up again.
         */
        private class ProfileImagesViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            public ProfileImagesViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.item_image);
            }
        }
    }
}
