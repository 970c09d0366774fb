/*
 * Shows a two-column grid of the profiles that viewed one event, taken from the serialized "Event"
 * intent extra. onCreate creates an empty Profiles accumulator, builds the grid and its scroll
 * listeners, and then asks mDataManager for the first page using the accumulator's timestamp as
 * the cursor. Pages come back as Profiles messages on the event bus on the main thread. Each one
 * is appended to mProfiles, moves the cursor forward and refreshes the adapter. The scroll
 * listener asks for the next page once the end of the grid is visible, and mIsLoadingPage stops
 * repeat requests until a non-empty page arrives. A single Glide request builder is shared by
 * bound thumbnails and the RecyclerViewPreloader, so both build the same image URLs and reuse the
 * same cache.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.fentenex.core.model.Event;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventProfileViewsActivity extends FentenexBaseActivity {

    private static final String TAG = "EventProfileViewsActivity";

    private TextView mProfileViewsEmptyTitle;
    private RecyclerView mProfileViewsRecycler;
    private ProgressBar mProgressBar;
    private ProfileViewsAdapter mProfileViewsAdapter;
    private GridLayoutManager mProfileViewsLayoutManager;
    private Event mEvent;
    private Profiles mProfiles;
    /**
     * Set true when a page is requested and cleared only by a non-empty reply, so at most one page
     * request is outstanding at a time.
     */
    boolean mIsLoadingPage = false;
    /**
     * Holds the first completely visible grid position and is refreshed on every downward scroll.
     * It can be -1 (RecyclerView.NO_POSITION) when no item is fully visible.
     */
    private int mCurrentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() inside handleIntent does not stop onCreate, so the same check is repeated here
        // and returns before any layout or request is made.
        handleIntent();
        if (mEvent == null || mEvent.getId() == null) {
            return;
        }

        setContentView(R.layout.activity_group_suggestions);

        mProfiles = new Profiles();

        initUI();
        initButtons();

        // The reply arrives in onMessageEvent(Profiles). The cursor is whatever timestamp the
        // fresh Profiles starts with.
        mDataManager.requestEventViewers(mEvent.getId(), mProfiles.getTimestamp());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        googleAnalyticsSendScreen("/m/Event/ViewedList");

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
     * Runs on the posting thread. Event code 100 only reveals the empty title and leaves the
     * loading flag and progress bar as they are.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent systemEvent) {

        if (systemEvent.getEvent() == 100) {
            mProfileViewsEmptyTitle.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles message) {
        Log.i(TAG, "received EventView");

        if (message != null) {
            mProfiles.addProfileItems(message.getProfiles(), false);
            // Replacing the cursor with the reply's timestamp makes the next request continue
            // after this page rather than repeat it.
            mProfiles.setTimestamp(message.getTimestamp());

            mProfileViewsAdapter.notifyDataSetChanged();

            // The empty check looks at the accumulated list, not at this page, so an empty later
            // page leaves a filled grid visible.
            mProfileViewsEmptyTitle.setVisibility((mProfiles.getProfiles() == null || mProfiles.getProfiles().size() == 0) ? View.VISIBLE : View.GONE);

            mProgressBar.setVisibility(View.GONE);

            // An empty page keeps paging blocked, as there is nothing more to load
            if (message.getProfiles() != null && message.getProfiles().size() > 0) {
                mIsLoadingPage = false;
            }
        }

    }

    /**
     * Reads mProfiles and mEvent straight from the activity rather than keeping its own copy. As a
     * PreloadModelProvider it lets the preloader fetch images for rows ahead of the scroll
     * position.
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
            // Returning zero when the event or list is missing keeps onBindViewHolder from ever
            // indexing a null list.
            return mEvent == null || mProfiles == null || mProfiles.getProfiles() == null ? 0 : mProfiles.getProfiles().size();
        }

        @Override
        public List<ProfileItem> getPreloadItems(int position) {
            return mProfiles.getProfiles();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(ProfileItem item) {
            // Cloning keeps preload settings off the shared builder. The URL matches the one in
            // onBindViewHolder so preloaded images are cache hits. For example, base "B/", user
            // "u1" and picture "p9" give "B/u1/profile/p9.jpg".
            return requestBuilder.clone().load(mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + "/profile/" + item.getPictureId() + ".jpg");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProfileViewHolder(getLayoutInflater().inflate(R.layout.item_profileviews_grid_thumb, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            // Safe to index because getItemCount sizes the grid from this same list.
            final ProfileItem profile = mProfiles.getProfiles().get(position);

            ProfileViewHolder holder = (ProfileViewHolder) viewHolder;
            holder.profileName.setText(profile.getNickname());
            if (!TextUtils.isEmpty(profile.getDistance())) {
                holder.distance.setText(profile.getDistance());
                holder.distance.setVisibility(View.VISIBLE);
            } else {
                holder.distance.setVisibility(View.GONE);
            }

            // The online marker shows if either the online status or the mobile status equals 1.
            holder.online.setVisibility(profile.getOnlineStatus() == 1 || profile.getMobileStatus() == 1 ? View.VISIBLE : View.GONE);

            // A team id spelled "null" counts as absent, the same as an empty one.
            if (!TextUtils.isEmpty(profile.getTeamId()) && !profile.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(EventProfileViewsActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profile.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else {
                // INVISIBLE rather than GONE keeps the flag's space, so thumbnails stay aligned
                // whether or not they have a team.
                holder.flag.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId()) && !profile.getPictureId().equalsIgnoreCase("null")) {
                requestBuilder
                        .load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg")
                        .into(holder.profileImage);
            } else {
                // Clearing cancels any pending load into this recycled view, so a previous
                // profile's image cannot arrive after the default icon is set.
                GlideApp.with(EventProfileViewsActivity.this).clear(holder.profileImage);
                holder.profileImage.setImageResource(R.drawable.ic_default_user);
            }

            // The listener captures this bind's profile and position, and both are rebound
            // whenever the holder is reused.
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    googleAnalyticsSendEvent("Events", "User Click From Event", String.valueOf(position));

                    Intent intent = new Intent(EventProfileViewsActivity.this, ProfileActivity.class);
                    intent.putExtra("Profile", profile);
                    // The activity scales up from the tapped thumbnail's own bounds, starting at
                    // its top-left corner with its full width and height.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
                            0, 0,
                            v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(EventProfileViewsActivity.this, intent, options.toBundle());
                }
            });
        }
    }

    private static class ProfileViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        ImageView flag;
        TextView profileName;
        TextView distance;
        View online;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profileviews_thumb_image);
            flag = itemView.findViewById(R.id.profileviews_thumb_flag);
            profileName = itemView.findViewById(R.id.profileviews_thumb_name);
            distance = itemView.findViewById(R.id.profileviews_thumb_distance);
            online = itemView.findViewById(R.id.profileviews_thumb_online);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }

    private void handleIntent() {
        mEvent = (Event) getIntent().getSerializableExtra("Event");

        if (mEvent == null || mEvent.getId() == null) {
            finish();
        }
    }

    /**
     * Must run after setContentView and after mEvent is set, because it looks up views and reads
     * the event name for the title.
     */
    private void initUI() {

        mProfileViewsRecycler = findViewById(R.id.groupsuggestion_recyclerview);
        mProfileViewsEmptyTitle = findViewById(R.id.groupsuggestion_empty_title);

        mProgressBar = findViewById(R.id.groupsuggestion_progressbar);

        RequestBuilder<Drawable> requestBuilder = GlideApp
                .with(this)
                .asDrawable()
                .error(R.drawable.bg_missing_img)
                .placeholder(R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(
                        new DrawableCrossFadeFactory.Builder()
                                .setCrossFadeEnabled(true).build()));

        // Preload size is half the screen width, matching the two grid columns, by the
        // suggested_item_size dimension in height.
        FixedPreloadSizeProvider sizeProvider =
                new FixedPreloadSizeProvider(Resources.getSystem().getDisplayMetrics().widthPixels / 2, getResources().getDimensionPixelSize(R.dimen.suggested_item_size));

        // Stays hidden for the first request and is shown only when the scroll listener asks for a
        // later page.
        mProgressBar.setVisibility(View.GONE);

        mProfileViewsAdapter = new ProfileViewsAdapter(requestBuilder, sizeProvider);
        mProfileViewsLayoutManager = new GridLayoutManager(this, 2);
        mProfileViewsRecycler.setLayoutManager(mProfileViewsLayoutManager);
        mProfileViewsRecycler.setAdapter(mProfileViewsAdapter);
        // The preloader fetches images for up to 4 items ahead of the visible ones.
        mProfileViewsRecycler.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(this), mProfileViewsAdapter, sizeProvider, 4));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_text_centered);

        // mEvent is non-null here because onCreate returned early otherwise.
        TextView title = getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        title.setText(mEvent.getName());
    }

    private void initButtons() {

        // Requests the next page once the end of the list is scrolled into view
        mProfileViewsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a load, so scrolling back up never requests a
                // page.
                if (dy > 0)
                {
                    visibleItemCount = mProfileViewsLayoutManager.getChildCount();
                    totalItemCount = mProfileViewsAdapter.getItemCount();
                    mCurrentPosition = mProfileViewsLayoutManager.findFirstCompletelyVisibleItemPosition();

                    if (!mIsLoadingPage){
                        // Example: 6 attached children, first fully visible position 14 and 20
                        // items give 6 + 14 = 20 >= 20, which fires a request. A position of -1
                        // lowers the sum and usually delays the trigger.
                        if ((visibleItemCount + mCurrentPosition) >= totalItemCount)
                        {
                            mDataManager.requestEventViewers(mEvent.getId(), mProfiles.getTimestamp());
                            mIsLoadingPage = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

}
