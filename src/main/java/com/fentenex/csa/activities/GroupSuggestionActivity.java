/*
 * Shows suggested groups in a two-column grid that loads more pages as the user scrolls down, and
 * opens GroupJoinActivity for a tapped group. onCreate builds the grid and asks the inherited data
 * manager for page 0. GroupSuggestions events are appended to one shared list, which the adapter
 * and the click handler both index by position. mPage and mIsLoadingPage tie the scroll listener
 * to the event handler: the listener requests the current page and sets the flag, and the handler
 * clears the flag and advances the page when items came back.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.GroupSuggestions;
import com.fentenex.csa.R;

import java.io.Serializable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupSuggestionActivity extends FentenexBaseActivity {
    private static final String TAG = GroupSuggestionActivity.class.getSimpleName();

    //UI Elements.
    private TextView mGroupSuggestionsEmptyTitle;

    private RecyclerView mGroupThumbGrid;
    private GridLayoutManager mGridLayoutManager;
    private SuggestionsAdapter mGroupSuggestionsAdapter;
    /**
     * Holds every loaded page in arrival order; adapter positions index straight into it.
     */
    private GroupSuggestions mGroupSuggestions;

    private ProgressBar mProgressBar;

    //Pagination
    private int mPage = 0;
    /**
     * Written by the scroll listener on each downward scroll and read only within that same call.
     */
    int visibleItemCount;
    int totalItemCount;
    /**
     * True from a page request until the next result event, so repeated scroll callbacks do not
     * request the same page twice.
     */
    boolean mIsLoadingPage = false;

    //RecyclerView position
    private int mCurrentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        // The layout must be set before initUI looks up views, and initUI must run before
        // initButtons, whose listener uses the layout manager and adapter.
        setContentView(R.layout.activity_group_suggestions);
        initUI();
        initButtons();
        // mGroupSuggestions exists by now, so onMessageEvent has a list to append the first page
        // to.
        mDataManager.requestGroupSuggestions(mPage);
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


    /**
     * Handles GroupSuggestions events on the main thread. Only a non-empty page is appended,
     * advances mPage and hides the empty title; a null or empty one leaves mPage unchanged, so the
     * next qualifying scroll requests the same page again. In every case the spinner is hidden and
     * the loading flag is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupSuggestions suggestions) {

        if (suggestions != null && suggestions.getGroupSuggestions() != null && suggestions.getGroupSuggestions().size() > 0) {
            mGroupSuggestions.addAll(suggestions.getGroupSuggestions());
            mGroupSuggestionsAdapter.notifyDataSetChanged();
            mPage += 1;
            mGroupSuggestionsEmptyTitle.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
        mIsLoadingPage = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in initUI calls onBackPressed and then finish.
        if (id == android.R.id.home) {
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
        getIntent();


    }

    private void initUI() {
        mGroupThumbGrid = (RecyclerView) findViewById(R.id.groupsuggestion_recyclerview);
        mGroupSuggestionsEmptyTitle = (TextView) findViewById(R.id.groupsuggestion_empty_title);
        mProgressBar = (ProgressBar) findViewById(R.id.groupsuggestion_progressbar);

        // Starts empty and is filled only by onMessageEvent.
        mGroupSuggestions = new GroupSuggestions();

        mGroupSuggestionsAdapter = new SuggestionsAdapter();
        // Two columns, vertical, not reversed.
        mGridLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        mGroupThumbGrid.setLayoutManager(mGridLayoutManager);
        mGroupThumbGrid.setAdapter(mGroupSuggestionsAdapter);

        // Shows the up arrow and a custom centred title view in place of the default title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_text_centered);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(getString(R.string.groups_you_may_like_small));


    }


    private void initButtons() {

        mGroupThumbGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls, with positive dy, can trigger a load.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mGridLayoutManager.getChildCount();
                    totalItemCount = mGroupSuggestionsAdapter.getItemCount();
                    mCurrentPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();

                    // Loads when the end of the list is on screen, that is when the first fully
                    // visible position plus the number of attached children reaches the item
                    // count. Example: with 20 items, first fully visible 14 and 6 children, 20 >=
                    // 20, so page mPage is requested. The position is -1 when no item is fully
                    // visible, which keeps the sum lower and holds the load back.
                    if (!mIsLoadingPage && (visibleItemCount + mCurrentPosition) >= totalItemCount) {
                        mDataManager.requestGroupSuggestions(mPage);
                        mIsLoadingPage = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Grid adapter over mGroupSuggestions; each cell shows a group's name, member count and image.
     */
    public class SuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            View v;

            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_groupsuggestion_grid_thumb, null);
            RecyclerView.ViewHolder vh = new ThumbViewHolders(v);
            return vh;

        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                     final int position) {

            // Positions match the shared list directly, because getItemCount returns its size.
            GroupSuggestion suggestion = mGroupSuggestions.getGroupSuggestions().get(position);
            final ThumbViewHolders convertView = (ThumbViewHolders) holder;

            convertView.groupName.setText(suggestion.getGroup().getGroupName());
            // x_members is a format string filled with the member count.
            convertView.groupMembers.setText(String.format(getString(R.string.x_members), suggestion.getGroup().getMembersNum()));

            // A remote image is loaded only when both the group id and the image name are present,
            // since both go into the URL. While it loads, a grey placeholder shows, and a failed
            // load shows bg_missing_img; without the two values the default group icon is used.
            if (!TextUtils.isEmpty(suggestion.getGroup().getGroupId()) && !TextUtils.isEmpty(suggestion.getGroup().getImageUrl())) {
                GlideApp.with(GroupSuggestionActivity.this).
                        asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.color.grey1)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + FentenexBaseActivity.getURLRelParam(4) + suggestion.getGroup().getGroupId() + "/" + suggestion.getGroup().getImageUrl() + FentenexBaseActivity.getURLEnding("image"))
                        .into(convertView.groupImage);
            } else {
                convertView.groupImage.setImageResource(R.drawable.ic_group_default);
            }

            // Join state 1 gets a LIGHTEN filter with black_alpha50, and any other state clears
            // the filter so a recycled cell drops the previous group's tint.
            if (suggestion.getGroup().getJoinState() == 1) {
                convertView.groupImage.setColorFilter(ContextCompat.getColor(GroupSuggestionActivity.this, R.color.black_alpha50), PorterDuff.Mode.LIGHTEN);
            } else {
                convertView.groupImage.setColorFilter(null);
            }

        }

        @Override
        public int getItemCount() {
            // Zero while the list or its inner list is null.
            return ((mGroupSuggestions != null && mGroupSuggestions.getGroupSuggestions() != null) ? mGroupSuggestions.getGroupSuggestions().size() : 0);
        }
    }

    /**
     * Holds one grid cell's views. The click handler is set once here and reads the position at
     * click time, so it stays correct after the cell is recycled.
     */
    private class ThumbViewHolders extends RecyclerView.ViewHolder {

        public TextView groupName, groupMembers;
        public ImageView groupImage;

        public ThumbViewHolders(View itemView) {
            super(itemView);

            groupName = (TextView) itemView.findViewById(R.id.groupsuggestion_thumb_name);
            groupMembers = (TextView) itemView.findViewById(R.id.groupsuggestion_thumb_members);
            groupImage = (ImageView) itemView.findViewById(R.id.groupsuggestion_thumb_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    int position = getAdapterPosition();
                    // NO_POSITION means the holder is not bound to an adapter position, for
                    // example during removal or before the next layout, so the tap is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent i = new Intent(GroupSuggestionActivity.this, GroupJoinActivity.class);
                    // The chosen GroupSuggestion is passed whole under the extra key
                    // GroupSuggestion; the cast requires it to be Serializable.
                    i.putExtra("GroupSuggestion", (Serializable) mGroupSuggestions.getGroupSuggestions().get(position));
                    startActivity(i);


                }
            });
        }
    }
}
