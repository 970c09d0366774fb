/*
 * Shows a match scoreboard as a list of innings that open and close, each listing batting and
 * bowling rows with their stats. A scoreboard request goes out when the view is built and on each
 * pull-to-refresh, and the result comes back as a Scoreboard event on the main thread.
 * onMessageEvent then rebuilds the adapter, opens the first innings and schedules cyclicRunner 30
 * seconds later. That runner only sends a request; the next run is scheduled only when a new event
 * arrives. Polling runs only while the fragment is resumed and its menu is visible, and onPause
 * cancels both event delivery and any pending run.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fentenex.core.model.BasePlayer;
import com.fentenex.core.model.Batsman;
import com.fentenex.core.model.Bowler;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Scoreboard;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FixtureScoreboardFragment extends Fragment {

    private static final String TAG = "FixtureScoreboardFragment";

    private static final String KEY_POSITION = "position";

    /**
     * Measured in seconds and multiplied by 1000 for postDelayed, so each poll waits 30 * 1000 =
     * 30000 ms.
     */
    private static final int REFRESH_INTERVAL = 30;

    private FentenexSwipeRefreshLayout mPullRefreshLayout;

    private RecyclerView mScoreboardRecycler;
    private LinearLayoutManagerFixed mLayoutManager;
    private ProgressBar mProgressBar;

    private ScoreboardAdapter mScoreboardAdapter;

    /**
     * Starts as an empty Scoreboard so it is never null before the first event, and each event
     * replaces it whole.
     */
    private Scoreboard mScoreboard;

    /**
     * Null whenever no poll is scheduled; terminateCyclicActions clears it and initCyclicActions
     * or onMessageEvent creates it on the main thread.
     */
    private Handler mCyclicHandler;
    /**
     * Holds the last value passed to setMenuVisibility; it decides whether polling starts and
     * whether each poll sends a request.
     */
    private boolean mIsMenuVisible;

    /**
     * Puts the position in the arguments Bundle so it outlives the fragment being recreated.
     */
    static FixtureScoreboardFragment newInstance(int position) {
        FixtureScoreboardFragment f = new FixtureScoreboardFragment();
        Bundle b = new Bundle();
        b.putInt(KEY_POSITION, position);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_scoreboard, container, false);

        // Starts the first fetch; its result is handled by onMessageEvent.
        FentenexBaseActivity.mDataManager.requestScoreboard(null);

        mScoreboard = new Scoreboard(0, new ArrayList<>());

        initUI(v);
        initButtons();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events are handled only between onResume and onPause, while the views found in initUI
        // exist.
        EventBus.getDefault().register(this);

        // Covers the case where the page became visible before it was resumed; setMenuVisibility
        // covers the other order.
        if (mIsMenuVisible) {
            initCyclicActions();
        }
    }

    @Override
    public void onPause() {
        // Stops event handling and cancels the pending poll together, so nothing reschedules a
        // poll while paused.
        EventBus.getDefault().unregister(this);
        terminateCyclicActions();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        mIsMenuVisible = menuVisible;

        // Starts polling only when already resumed, because onResume starts it otherwise; when
        // hidden nothing is cancelled here, but cyclicRunner sends no request while mIsMenuVisible
        // is false.
        if (mIsMenuVisible && isResumed()) {
            initCyclicActions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter is null until the first event arrives; once it exists, its saved state
        // records which innings are open.
        if (mScoreboardAdapter != null) {
            mScoreboardAdapter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores open innings only when this instance already holds an adapter from an earlier
        // event.
        if (mScoreboardAdapter != null) {
            mScoreboardAdapter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Scoreboard result) {

        Log.i(TAG, "received Scoreboard " + result.toString());

        mScoreboard = result;

        // Clears both the pull-to-refresh spinner and the progress bar shown before the first
        // result.
        mPullRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);

        // Builds a new adapter for every result, so open innings reset to closed and group 0 is
        // reopened below.
        mScoreboardAdapter = new ScoreboardAdapter(mScoreboard.getInningsExpandable());

        mScoreboardRecycler.setAdapter(mScoreboardAdapter);

        // The 200 ms delay lets the RecyclerView take the new adapter before toggling; expand
        // ignores an empty innings list.
        mScoreboardRecycler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mScoreboardAdapter.expand(0);

            }
        }, 200);

        // The handler can be null if polling never started because the page was hidden; a poll is
        // still scheduled, and the runner checks visibility itself.
        if (mCyclicHandler == null) {
            mCyclicHandler = new Handler();
        }

        // Schedule the next automatic refresh
        mCyclicHandler.removeCallbacks(cyclicRunner);
        mCyclicHandler.postDelayed(cyclicRunner, REFRESH_INTERVAL * 1000);

    }

    private void initUI(View v) {

        mPullRefreshLayout = v.findViewById(R.id.scoreboard_swipeRefreshLayout);

        mScoreboardRecycler = v.findViewById(R.id.scoreboard_recycler);

        mProgressBar = v.findViewById(R.id.scoreboard_progressbar);

        mLayoutManager = new LinearLayoutManagerFixed(getActivity());
        mScoreboardRecycler.setLayoutManager(mLayoutManager);
    }

    private void initButtons() {

        // Sends the same request as the first load; the spinner stays until onMessageEvent turns
        // it off.
        mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FentenexBaseActivity.mDataManager.requestScoreboard(null);
            }
        });

    }

    /**
     * Smooth-scrolls to the first row, then jumps there after 100 ms so the list ends at position
     * 0 even if the smooth scroll has not finished.
     */
    public void scrollToTop() {
        if (mScoreboardRecycler != null) {
            mScoreboardRecycler.smoothScrollToPosition(0);

            mScoreboardRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScoreboardRecycler.scrollToPosition(0);
                }
            }, 100);
        }
    }

    /**
     * Cancels any pending run before posting, so repeated calls from onResume and
     * setMenuVisibility leave only one poll scheduled.
     */
    private void initCyclicActions() {
        terminateCyclicActions();

        mCyclicHandler = new Handler();
        mCyclicHandler.postDelayed(cyclicRunner, REFRESH_INTERVAL * 1000);
    }

    private void terminateCyclicActions() {

        if (mCyclicHandler != null) {
            mCyclicHandler.removeCallbacks(cyclicRunner);
            mCyclicHandler = null;
        }
    }

    // Requests a fresh scoreboard only while visible, online and the match is live and not on a break
    private Runnable cyclicRunner = new Runnable() {
        @Override
        public void run() {

            // The runner does not repost itself; if any check fails, polling stops until onResume
            // or setMenuVisibility starts it again, and otherwise onMessageEvent schedules the
            // next run.
            if (mIsMenuVisible) {
                if (FentenexBaseActivity.mGeneralManager.isAppInForeground() && FentenexBaseActivity.mGeneralManager.isOnline()) {
                    final MainActivity activity = (MainActivity) getActivity();
                    // getActivity returns null once the fragment is detached.
                    if (activity == null) {
                        return;
                    }

                    if (activity.mMatch == null) {
                        return;
                    }

                    if (activity.mMatch.getStatus() == 1 && !activity.mMatch.isGameOnBreak()) {
                        FentenexBaseActivity.mDataManager.requestScoreboard(null);
                    }
                }
            }
        }
    };

    /**
     * Innings are the groups and players are their children, including the column header rows.
     */
    public class ScoreboardAdapter extends ExpandableRecyclerViewAdapter<InningViewHolder, PlayerViewHolder> {

        /**
         * Kept so expand can bounds-check a position before toggling it.
         */
        private List<ExpandableGroup> expandables;
        private DisplayMetrics displayMetrics;

        public ScoreboardAdapter(List<ExpandableGroup> groups) {
            super(groups);

            expandables = groups;
            displayMetrics = new DisplayMetrics();
        }

        /**
         * toggleGroup flips state, so on a fresh adapter expand(0) opens the first innings; with
         * two innings, expand(2) returns without doing anything.
         */
        public void expand(int position) {
            if (mScoreboardAdapter == null || expandables == null || expandables.size() <= 0 || expandables.size() <= position) {
                return;
            }

            mScoreboardAdapter.toggleGroup(position);
        }

        @Override
        public InningViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scoreboard_inning, parent, false);
            return new InningViewHolder(view);
        }

        @Override
        public PlayerViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scoreboard_player, parent, false);
            return new PlayerViewHolder(view);
        }

        @Override
        public void onBindChildViewHolder(PlayerViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {

            // Each child item must be a BasePlayer, and it is looked up by its index inside the
            // group.
            final BasePlayer player = (BasePlayer) group.getItems().get(childIndex);

            if (player == null) return;

            holder.name.setText(player.getName());
            // Holders are recycled, so the click listener is cleared first, and only normal player
            // rows get one back.
            holder.name.setOnClickListener(null);

            // "batsman" and "bowler" user ids mark the column header rows
            if (player.getUserId() != null && player.getUserId().equals("batsman")) {
                // Header rows hide the description, use the header style for all five columns and
                // label them, with a grey background and no divider.
                holder.description.setVisibility(View.GONE);
                holder.val1.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val2.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val3.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val4.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val5.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val1.setText("R");
                holder.val2.setText("B");
                holder.val3.setText("4s");
                holder.val4.setText("6s");
                holder.val5.setText("SR");

                holder.topLo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey4));
                holder.divider.setVisibility(View.GONE);

            } else if (player.getUserId() != null && player.getUserId().equals("bowler")) {
                holder.description.setVisibility(View.GONE);
                holder.val1.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val2.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val3.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val4.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val5.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val1.setText("O");
                holder.val2.setText("M");
                holder.val3.setText("R");
                holder.val4.setText("W");
                holder.val5.setText("ECON");

                holder.topLo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey4));
                holder.divider.setVisibility(View.GONE);

            } else {
                // Every style is set again because a recycled holder may still carry header
                // styling; the first column keeps the header style and the other four use Text390.
                holder.val1.setTextAppearance(getActivity(), R.style.TextStyle_Text330);
                holder.val2.setTextAppearance(getActivity(), R.style.TextStyle_Text390);
                holder.val3.setTextAppearance(getActivity(), R.style.TextStyle_Text390);
                holder.val4.setTextAppearance(getActivity(), R.style.TextStyle_Text390);
                holder.val5.setTextAppearance(getActivity(), R.style.TextStyle_Text390);

                if (player instanceof Batsman) {
                    final Batsman batsman = (Batsman) player;

                    // The description line shows only when a strike reason is present.
                    holder.description.setVisibility(!TextUtils.isEmpty(batsman.getStrikeReason()) ? View.VISIBLE : View.GONE);
                    holder.description.setText(batsman.getStrikeReason());

                    // The order R, B, 4s, 6s, SR matches the batsman header labels.
                    holder.val1.setText(String.valueOf(player.getRuns()));
                    holder.val2.setText(String.valueOf(batsman.getBalls()));
                    holder.val3.setText(String.valueOf(batsman.getFours()));
                    holder.val4.setText(String.valueOf(batsman.getSixes()));
                    holder.val5.setText(String.valueOf(batsman.getStrikeRate()));
                } else if (player instanceof Bowler) {
                    holder.description.setVisibility(View.GONE);

                    final Bowler bowler = (Bowler) player;

                    // The order O, M, R, W, ECON matches the bowler header labels.
                    holder.val1.setText(String.valueOf(bowler.getOvers()));
                    holder.val2.setText(String.valueOf(bowler.getMaidenOvers()));
                    holder.val3.setText(String.valueOf(player.getRuns()));
                    holder.val4.setText(String.valueOf(bowler.getWickets()));
                    holder.val5.setText(String.valueOf(bowler.getEconomy()));

                }

                // Restores the white background and divider that a header row may have changed on
                // this recycled holder.
                holder.topLo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                holder.divider.setVisibility(View.VISIBLE);

                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows without a user id also reach this branch, so they are ignored here
                        // along with the two header ids.
                        if (player.getUserId() == null || player.getUserId().equals("batsman") || player.getUserId().equals("bowler")) {
                            return;
                        }

                        // Opens ProfileActivity with a ProfileItem, under the "Profile" extra,
                        // that carries only the player's user id.
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);

                        ProfileItem pi = new ProfileItem();
                        pi.setUserId(player.getUserId());

                        intent.putExtra("Profile", pi);

                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public void onBindGroupViewHolder(InningViewHolder holder, int flatPosition, ExpandableGroup group) {
            holder.setInningTitle(group);
        }
    }

    /**
     * Looks up the row's views once; the adapter writes to these private fields directly as an
     * enclosing-class member.
     */
    public class PlayerViewHolder extends ChildViewHolder {

        private ConstraintLayout lo;
        private ConstraintLayout topLo;
        private TextView name;
        private TextView description;
        private TextView val1;
        private TextView val2;
        private TextView val3;
        private TextView val4;
        private TextView val5;
        private View divider;

        public PlayerViewHolder(View view) {
            super(view);

            // The root view of item_scoreboard_player must be a ConstraintLayout, or this cast
            // throws.
            lo = (ConstraintLayout) view;
            topLo = view.findViewById(R.id.item_scoreboard_top_lo);
            name = view.findViewById(R.id.item_scoreboard_playername);
            description = view.findViewById(R.id.item_scoreboard_description);
            val1 = view.findViewById(R.id.item_scoreboard_param1);
            val2 = view.findViewById(R.id.item_scoreboard_param2);
            val3 = view.findViewById(R.id.item_scoreboard_param3);
            val4 = view.findViewById(R.id.item_scoreboard_param4);
            val5 = view.findViewById(R.id.item_scoreboard_param5);
            divider = view.findViewById(R.id.item_scoreboard_divider);
        }
    }

    /**
     * Header row for one innings; the expandable list library calls expand and collapse when the
     * group is toggled.
     */
    public class InningViewHolder extends GroupViewHolder {

        private TextView inning;

        public InningViewHolder(View view) {
            super(view);

            inning = view.findViewById(R.id.item_scoreboard_inning);
        }

        public void setInningTitle(ExpandableGroup group) {
            inning.setText(group.getTitle());
        }

        @Override
        public void expand() {
            animateExpand();
        }

        @Override
        public void collapse() {
            animateCollapse();
        }

        /**
         * Shows the up arrow and the primary_dark title color while the innings is open.
         */
        private void animateExpand() {
            RotateAnimation rotate =
                    new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            inning.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown_arrow_up_s, 0);
            inning.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));
        }

        /**
         * Shows the down arrow and the grey2 title color while the innings is closed.
         */
        private void animateCollapse() {
            RotateAnimation rotate =
                    new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            inning.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown_arrow_down_s, 0);
            inning.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey2));
        }
    }
}
