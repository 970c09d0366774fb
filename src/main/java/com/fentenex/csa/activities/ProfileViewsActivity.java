/*
 * Shows a two-column grid of people who viewed the user's profile, loaded page by page through the
 * data manager. Each request carries the last loaded profile-view value as a cursor, and its
 * answer comes back as a sticky Profiles event that the subscriber appends to mProfilesViews. The
 * adapter reads that shared list directly for counting, binding and Glide preloading. A scroll
 * listener asks for the next page near the bottom, and mIsLoadingPage blocks further requests
 * until a non-empty page arrives. Each cell can follow a user or open that user's profile screen.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileViewsActivity extends FentenexBaseActivity {

    private static final String TAG = ProfileViewsActivity.class.getSimpleName();

    /**
     * Holds every viewer loaded so far and stays null until the first matching event arrives. The
     * adapter reads it directly, and getLastProfileView() on it is the paging cursor sent with
     * each request.
     */
    private Profiles mProfilesViews;

    //UI
    private TextView mProfileViewsEmptyTitle;
    private ProgressBar mProgressBar;

    //Recycler
    private ProfileViewsAdapter mProfileViewsAdapter;
    private GridLayoutManager mProfileViewsLayoutManager;
    private RecyclerView mProfileViewsRecycler;

    /**
     * Set when a page request goes out and cleared only when a page with at least one profile
     * arrives. After an empty page it stays true, so scrolling sends no further requests.
     */
    boolean mIsLoadingPage = false;
    /**
     * First completely visible grid position from the latest downward scroll, used in the
     * near-bottom check.
     */
    private int mCurrentPosition = 0;


    //------------------------
    //LifeCycle
    //------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        setContentView(R.layout.activity_group_suggestions);
        initUI();
        initButtons();
        // Requests the first page. handleIntent stores nothing in mProfilesViews, so the cursor
        // here is null at this point.
        mDataManager.requestProfilesViewers(mProfilesViews!=null? mProfilesViews.getLastProfileView(): null, mGeneralManager.getLocationManager().getLocation());

    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/SawMyProfile");

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //------------------------
    //Listeners
    //-----------------------
    @Subscribe(threadMode = ThreadMode.POSTING)
    @Override
    public void onMessageEvent(SystemEvent event) {
       // Event code 100 only reveals the empty-list title. The grid and the progress bar are left
       // as they are.
       if (event.getEvent() == 100) {
          mProfileViewsEmptyTitle.setVisibility(View.VISIBLE);


       }
    }

    /**
     * Delivered on the main thread because it updates the adapter and views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
       Log.i(TAG, "received Event Profiles");

       if (profiles !=null) {
          // Only Profiles events with filter 15 belong to this screen. Other filters are ignored
          // and are not removed from the sticky store.
          if (profiles.getFilter() == 15) {

             // The first page becomes the backing list, and later pages are appended to it, so the
             // adapter keeps reading one object.
             if (mProfilesViews == null) {
                mProfilesViews = profiles;
             } else {
                mProfilesViews.addProfileItems(profiles.getProfiles(), false);
             }

             // Rebinds the whole grid rather than only the appended range.
             mProfileViewsAdapter.notifyDataSetChanged();
             // The empty title shows when the accumulated list is null or has no items, not just
             // when this page is empty.
             mProfileViewsEmptyTitle.setVisibility(mProfilesViews.getProfiles() != null && mProfilesViews.getProfiles().size() > 0 ? View.GONE : View.VISIBLE);
             mProgressBar.setVisibility(View.GONE);
             if (profiles.getProfiles() != null && profiles.getProfiles().size()>0){
                mIsLoadingPage = false;

             }
             // Removing the sticky event stops the same page from being delivered again and
             // appended a second time.
             EventBus.getDefault().removeStickyEvent(profiles);
          }



       }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
          case android.R.id.home:
             onBackPressed();
             finish();
             return true;
          default:
             return super.onOptionsItemSelected(item);
       }
    }

    //------------------------
    //IMenus/IActions
    //-----------------------
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    //-----------------------Initialization---------------------------------------------------------
    private void handleIntent() {

        Intent intent = getIntent();

    }

    private void initUI() {
        // The layout and view ids are those of activity_group_suggestions, set in onCreate.
        mProfileViewsRecycler = (RecyclerView) findViewById(R.id.groupsuggestion_recyclerview);
        mProfileViewsEmptyTitle = (TextView) findViewById(R.id.groupsuggestion_empty_title);
        mProgressBar = (ProgressBar) findViewById(R.id.groupsuggestion_progressbar);

        RequestBuilder<Drawable> requestBuilder = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_missing_img)
                .placeholder(R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(
                        new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()));

        // Preload width is half the screen width to match the two grid columns, and height comes
        // from suggested_item_size, so preloaded images match the displayed size.
        FixedPreloadSizeProvider preloadSizeProvider = new FixedPreloadSizeProvider(Resources.getSystem().getDisplayMetrics().widthPixels/2,
                getResources().getDimensionPixelSize(R.dimen.suggested_item_size));

        mProfileViewsAdapter = new ProfileViewsAdapter(requestBuilder, preloadSizeProvider);
        // Preloads images for 4 items ahead of the scroll direction, using the adapter's preload
        // item and request methods.
        RecyclerViewPreloader<ProfileItem> preloader = new RecyclerViewPreloader<>(GlideApp.with(this), mProfileViewsAdapter, preloadSizeProvider, 4);
        mProfileViewsLayoutManager = new GridLayoutManager(this, 2);
        mProfileViewsRecycler.setLayoutManager(mProfileViewsLayoutManager);
        mProfileViewsRecycler.setAdapter(mProfileViewsAdapter);
        mProfileViewsRecycler.addOnScrollListener(preloader);
        // The home-as-up arrow is handled in onOptionsItemSelected, and the custom centered view
        // supplies the title text.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_text_centered);
        TextView actionBarTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        actionBarTitle.setText(getString(R.string.people_who_saw_your_profile));
    }

    /**
     * Method initButtons for recyclerview handling
     */
    private void initButtons() {
       mProfileViewsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
          int visibleItemCount;
          int totalItemCount;

          @Override
          public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
             // Only downward scrolls can trigger a page request.
             if (dy > 0) // check for scroll down
             {
                visibleItemCount = mProfileViewsLayoutManager.getChildCount();
                totalItemCount = mProfileViewsAdapter.getItemCount();
                mCurrentPosition = mProfileViewsLayoutManager.findFirstCompletelyVisibleItemPosition();

                if (!mIsLoadingPage) {
                   // Example: with 20 items, 6 attached children and the first fully visible item
                   // at 14, 6 + 14 = 20 >= 20, so the next page is requested and the progress bar
                   // is shown.
                   if ((visibleItemCount + mCurrentPosition) >= totalItemCount) {
                      mDataManager.requestProfilesViewers(mProfilesViews !=null? mProfilesViews.getLastProfileView(): null, mGeneralManager.getLocationManager().getLocation());
                      mIsLoadingPage = true;
                      mProgressBar.setVisibility(View.VISIBLE);


                   }
                }


             }
          }
       });
    }



    /**
     * Inner class, so it reads mProfilesViews, mDataManager and mPreferenceManager from the
     * activity instead of holding its own list.
     */
    public class ProfileViewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem> {

        private RequestBuilder<Drawable> requestBuilder;
        private FixedPreloadSizeProvider<FeedItem> preloadSizeProvider;

        public ProfileViewsAdapter(RequestBuilder<Drawable> requestBuilder, FixedPreloadSizeProvider<FeedItem> preloadSizeProvider) {
            this.requestBuilder = requestBuilder;
            this.preloadSizeProvider = preloadSizeProvider;

        }


        @Override
        public int getItemCount() {
            return mProfilesViews!=null && mProfilesViews.getProfiles()!=null ?mProfilesViews.getProfiles().size():0;
        }

        @Override
        public List<ProfileItem> getPreloadItems(int p) {
            return mProfilesViews.getProfiles();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(ProfileItem profileItem) {
            // Clones the shared builder so the preload request does not change it. The URL is
            // built the same way as in onBindViewHolder so that preloaded images hit Glide's
            // cache.
            return requestBuilder.clone().load(mPreferenceManager.getString("s3_user_url", "") + profileItem.getUserId() + "/profile/" + profileItem.getPictureId() + ".jpg");
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(
                    R.layout.item_profileviews_grid_thumb, parent, false);
            return new ProfileViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Reads straight from the activity's list. Positions are valid because getItemCount
            // reports that list's size.
            final ProfileItem profile = mProfilesViews.getProfiles().get(position);
            ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
            profileViewHolder.profileName.setText(profile.getNickname());

            if (!TextUtils.isEmpty(profile.getDistance())) {
                profileViewHolder.distance.setText(profile.getDistance());
                profileViewHolder.distance.setVisibility(View.VISIBLE);
            }else {
                profileViewHolder.distance.setVisibility(View.GONE);
            }
            // Shows the online marker when either the online status or the mobile status equals 1.
            profileViewHolder.online.setVisibility(
                    (profile.getOnlineStatus()==1 ||profile.getMobileStatus()==1)? View.VISIBLE:View.GONE);

            // Parses the stored view time as a local date-time, then adds the device zone offset.
            // For example, at +02:00 the value moves forward by 7,200,000 ms.
            Date date = TimeFormats.FORMATTERX.parseLocalDateTime(profile.getLastProfileView()).toDate();
            long unixTime = date.getTime();
            // shift the parsed time by the local zone offset
            unixTime += TimeZone.getDefault().getOffset(unixTime);
            // Elapsed milliseconds since the view. Above 60,000 ms (one minute) a relative span
            // such as "5 minutes ago" is shown; otherwise the now string is shown.
            long unixTimeWithNewTimeZone = System.currentTimeMillis()-unixTime;
            if (unixTimeWithNewTimeZone>60000){
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(unixTime);
                profileViewHolder.time.setText(relativeTime);
            } else {
                profileViewHolder.time.setText(getString(R.string.now));
            }

            final boolean isFavorite;
            // A recorded profile change overrides the model: 1 means followed, 2 means not
            // followed, and any other value falls back to profile.isFavorite().
            if (mDataManager.getProfileChange(profile.getUserId()) > 0) {
                if (mDataManager.getProfileChange(profile.getUserId()) == 1)
                    isFavorite = true;
                else if (mDataManager.getProfileChange(profile.getUserId()) == 2)
                    isFavorite = false;
                else
                    isFavorite = profile.isFavorite();
            } else
                isFavorite = profile.isFavorite();

            profileViewHolder.follow.setText(isFavorite ? R.string.following : R.string.follow);
            // The button is enabled only while the user is not followed. Its text and enabled
            // state come from the same isFavorite value.
            profileViewHolder.follow.setEnabled(!isFavorite);
            profileViewHolder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Acts on the isFavorite value captured at bind time. It then updates the
                    // model flag and refreshes the button from that flag, so a rebind keeps the
                    // new state.
                    if (isFavorite) {
                        googleAnalyticsSendEvent("SawMyProfile", "User Unfollow", String.valueOf(position));
                        mDataManager.requestProfileUnFollow(profile.getUserId());
                        profile.setFavorite(false);
                    } else {
                        googleAnalyticsSendEvent("SawMyProfile", "User Follow", String.valueOf(position));
                        mGeneralManager.playSound(9, 1);
                        mDataManager.requestProfileFollow(profile.getUserId(), 0);
                        profile.setFavorite(true);
                    }
                    ((ProfileViewHolder) holder).follow.setEnabled(!profile.isFavorite());
                    ((ProfileViewHolder) holder).follow.setText(profile.isFavorite() ? R.string.following : R.string.follow);

                }
            });

            // Server data may hold the literal text "null", so it is treated like an empty team
            // id.
            if (!TextUtils.isEmpty(profile.getTeamId()) && !profile.getTeamId().equalsIgnoreCase("null")) {

                profileViewHolder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(ProfileViewsActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profile.getTeamId() + "/image_t_xxs.png")
                        .into(profileViewHolder.flag);
            } else {
                // INVISIBLE rather than GONE keeps the flag's space in the cell layout.
                profileViewHolder.flag.setVisibility(View.INVISIBLE);
            }

            // Loads the photo only when both the user id and the picture id are present and the
            // picture id is not the text "null".
            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId()) && !profile.getPictureId().equalsIgnoreCase("null")) {

               requestBuilder
                       .load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg")
                       .into(profileViewHolder.profileImage);

            } else {
                // Clearing first cancels any Glide load still pending for this recycled view, so
                // an earlier user's photo cannot replace the default image.
                GlideApp.with(ProfileViewsActivity.this).clear(profileViewHolder.profileImage);
                profileViewHolder.profileImage.setImageResource(R.drawable.ic_default_user);
            }

            profileViewHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    googleAnalyticsSendEvent( "SawMyProfile","User Click From Saw My Profile", String.valueOf(position));
                    Intent intent = new Intent(ProfileViewsActivity.this, ProfileActivity.class);
                    // Passes the whole ProfileItem as an extra under the key "Profile". The
                    // scale-up animation starts from the tapped thumbnail's bounds.
                    intent.putExtra("Profile", profile);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(v, 0, 0,
                                    v.getWidth(),
                                    v.getHeight());
                    ActivityCompat.startActivity(ProfileViewsActivity.this, intent, options.toBundle());

                }
            });


        }

    }


    /**
     * Caches the views of one grid cell so binding does not repeat findViewById. The time text
     * goes into the view with id profileviews_thumb_jersey.
     */
    private static class ProfileViewHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;
        ImageView flag;
        TextView profileName;
        TextView follow;
        TextView time;
        TextView distance;
        View online;

        public ProfileViewHolder(View v) {
            super(v);
            profileImage = (ImageView) v.findViewById(R.id.profileviews_thumb_image);
            flag = (ImageView) v.findViewById(R.id.profileviews_thumb_flag);
            profileName = (TextView) v.findViewById(R.id.profileviews_thumb_name);
            distance = (TextView) v.findViewById(R.id.profileviews_thumb_distance);
            time = (TextView) v.findViewById(R.id.profileviews_thumb_jersey);
            follow = (TextView) v.findViewById(R.id.profileviews_thumb_follow);
            online = v.findViewById(R.id.profileviews_thumb_online);
        }
    }






}
