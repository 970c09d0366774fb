/*
 * Shows a league standings table in a list, filled by a Standings event that arrives on the
 * EventBus after the fragment asks the shared data manager for standings. onCreateView registers
 * for events and fires the request before building the views, and swipe-to-refresh repeats the
 * request. Each reply hides the spinner, stops the refresh indicator, replaces the backing list
 * and inserts a blank entry at index 0 so the adapter can draw a header row there. Vertical
 * scrolling hides or shows the host activity's bottom tab bar, which requires the host to be
 * MainActivity.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.model.Standing;
import com.fentenex.core.model.Standings;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.csa.R;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FixtureStandingsFragment extends Fragment {

    private final static String TAG = "FixtureStandingsFragment";
    private static final String KEY_POSITION = "position";

    private RecyclerView mRecycler;
    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private ProgressBar mProgressBar;

    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Backing data for the adapter; once a reply has arrived, element 0 is a placeholder that only
     * serves the header row.
     */
    private Standings mStandingList;
    private StandingsAdapter mStandingAdapter;

    public FixtureStandingsFragment() {
    }

    /**
     * Stores the position in the arguments Bundle, which the framework keeps when it recreates the
     * fragment through the empty constructor.
     */
    static FixtureStandingsFragment newInstance(int position) {
        FixtureStandingsFragment f = new FixtureStandingsFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_standings,
                container, false);

        // Registering before the request means an early reply is not missed; MAIN thread mode
        // delivers it on the UI thread, where views may be touched.
        EventBus.getDefault().register(this);
        FentenexBaseActivity.mDataManager.requestStandings();
        // Empty object so getItemCount has something to read before the first reply; getItemCount
        // also treats a null inner list as zero rows.
        mStandingList = new Standings();
        // initUI must run before initButtons, because the listeners attach to the views found in
        // initUI.
        initUI(view);
        initButtons();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Events are delivered while the view exists; it is unregistered here.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Standings standings) {
        Log.i(TAG, "received StandingsResults " + standings.toString());
        mProgressBar.setVisibility(View.GONE);
        mPullRefreshLayout.setRefreshing(false);
        mStandingList = standings;
        // Inserting an empty Standing at index 0 shifts real teams to positions 1 and up, matching
        // getItemViewType, which maps position 0 to the header. For example, three teams become
        // four rows, shown with ranks 1, 2 and 3. The received list object itself is changed.
        mStandingList.getStandings().add(0, new Standing());
        // Redraws every row, since the whole list was replaced.
        mStandingAdapter.notifyDataSetChanged();
    }

    private void initUI(View v){
        mRecycler = (RecyclerView) v.findViewById(R.id.schedule_recycler);
        mPullRefreshLayout = (FentenexSwipeRefreshLayout) v.findViewById(R.id.schedule_swipeRefreshLayout);
        mProgressBar = (ProgressBar)v.findViewById(R.id.schedule_progressbar);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecycler.setLayoutManager(mLinearLayoutManager);
        mStandingAdapter = new StandingsAdapter();
        mRecycler.setAdapter(mStandingAdapter);
        mRecycler.addItemDecoration(new ItemDecorationDivider(getActivity(), 1, 3));
    }

    private void initButtons(){
        mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FentenexBaseActivity.mDataManager.requestStandings();
            }
        });
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView r, int dx, int dy) {
                // dy is this scroll step's vertical change in pixels: positive as the content
                // moves up, which hides the tab bar, and negative, which shows it; zero changes
                // nothing.
                if(dy > 0){
                    ((MainActivity)getActivity()).hideBottomTabBar();
                }else if(dy < 0){
                    ((MainActivity)getActivity()).showBottomTabBar();
                }
            }
        });
    }

    /**
     * Does nothing before onCreateView has set up the list. After 100 ms, scrollToPosition jumps
     * straight to row 0 and ends any smooth scroll still running, so a long list reaches the top
     * without a long animation.
     */
    public void scrollToTop() {
        if(mRecycler != null) {
            mRecycler.smoothScrollToPosition(0);
            mRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecycler.scrollToPosition(0);
                }
            }, 100);
        }
    }


    /**
     * Row count equals the list size, header placeholder included, so one team gives two rows.
     */
    public class StandingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int HEADER = 0;
        private static final int ITEM = 1;

        @Override
        public int getItemCount() {
            // Zero rows when either the wrapper or its inner list is null.
            return mStandingList != null && mStandingList.getStandings() != null ?  mStandingList.getStandings().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type from getItemViewType selects the layout: header for position 0, team
            // row for all others.
            if(viewType == HEADER){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_standing, parent, false);
                return new StandingHeaderViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_standing, parent, false);
                return new StandingViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header row shows the standings name rather than the placeholder entry.
            if(getItemViewType(position) == HEADER)
                ((StandingHeaderViewHolder)holder).title.setText(mStandingList.getName());
            else{
                Standing item = mStandingList.getStandings().get(position);
                if(item != null) {
                    StandingViewHolder h = (StandingViewHolder)holder;
                    // The position doubles as the rank because the header holds position 0; the
                    // team at position 2 is shown as 2.
                    h.index.setText(String.valueOf(position));
                    h.p.setText(String.valueOf(item.getPlayed()));
                    h.w.setText(String.valueOf(item.getWins()));
                    h.l.setText(String.valueOf(item.getLoses()));
                    h.nr.setText(String.valueOf(item.getNetRunRate()));
                    h.pts.setText(String.valueOf(item.getPoints()));

                    // The name and logo are set only when a team is present.
                    if(item.getTeam() != null) {
                        h.name.setText(item.getTeam().getShortName());
                        // The logo URL is the stored s3_asset_url prefix, then "teams/", the team
                        // key and ".png". Glide caches it on disk, crops it to a circle,
                        // cross-fades it in and ties the load to this fragment's lifecycle.
                        GlideApp.with(FixtureStandingsFragment.this)
                                .asDrawable()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(MainActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + item.getTeam().getKey() + ".png")
                                .into(h.icon);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER : ITEM;
        }
    }

    /**
     * Team row views; onBindViewHolder fills p, w, l, nr and pts with played, wins, losses, net
     * run rate and points.
     */
    private class StandingViewHolder extends RecyclerView.ViewHolder{
        public TextView index;
        public ImageView icon;
        public TextView name;
        public TextView p, w, l, nr, pts;

        public StandingViewHolder(View v){
            super(v);
            index = (TextView)v.findViewById(R.id.item_standing_team_index);
            icon = (ImageView)v.findViewById(R.id.item_standing_team_image);
            name = (TextView)v.findViewById(R.id.item_standing_team_name);
            p = (TextView)v.findViewById(R.id.item_standing_param1);
            w = (TextView)v.findViewById(R.id.item_standing_param2);
            l = (TextView)v.findViewById(R.id.item_standing_param3);
            nr = (TextView)v.findViewById(R.id.item_standing_param4);
            pts = (TextView)v.findViewById(R.id.item_standing_param5);
        }
    }

    /**
     * Header row view whose title gets the standings name.
     */
    public class StandingHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public StandingHeaderViewHolder(View v){
            super(v);
            title = (TextView)v.findViewById(R.id.header_standing_title);
        }
    }
}
