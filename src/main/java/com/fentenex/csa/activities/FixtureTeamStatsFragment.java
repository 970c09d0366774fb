/*
 * Shows one team's summary statistics in a scrolling set of text views, filled from a TeamStats
 * event on the EventBus. onCreateView registers for events and asks the shared data manager for
 * team stats, and pull-to-refresh repeats the request. Each reply is stored and passed to
 * updateUI, which fills the overall, batting, bowling and top-player sections, skipping any that
 * are null. The scroll listener hides or shows MainActivity's bottom tab bar depending on scroll
 * direction, and scrollToTop returns the view to the top.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fentenex.core.model.TeamStats;
import com.fentenex.csa.R;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FixtureTeamStatsFragment extends Fragment {

    private final static String TAG = "FixtureTeamStatsFragment";
    private static final String KEY_POSITION = "position";

    private NestedScrollView mSCrollView;
    private FentenexSwipeRefreshLayout mPullRefreshLayout;
    private ProgressBar mProgressBar;

    /**
     * Latest reply; null until the first event arrives.
     */
    private TeamStats mStats;

    private TextView mTitle;
    private TextView mMatches, mMatchesWon, mMatchesLost, mHighest, mLowest;
    private TextView mTotalRuns, mFours, mSixes;
    private TextView mTotalBalls, mRuns, mWickets;
    private TextView mTopPlayers;
    private TextView mInfo;

    public FixtureTeamStatsFragment() {
    }

    static FixtureTeamStatsFragment newInstance(int position) {
        FixtureTeamStatsFragment f = new FixtureTeamStatsFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_teamstats,
                container, false);

        // Registered before the request so a quick reply is still delivered, on the main thread.
        EventBus.getDefault().register(this);
        FentenexBaseActivity.mDataManager.requestTeamStats();

        // initUI must come first, because initButtons uses the refresh layout and scroll view it
        // finds.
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
    public void onMessageEvent(TeamStats stats) {
        Log.i(TAG, "received TeamStats " + stats.toString());
        // updateUI reads this field, so it must be stored before that call.
        mStats = stats;
        // The refresh indicator always stops here; the progress bar is hidden only inside
        // updateUI.
        mPullRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void initUI(View v){
        mPullRefreshLayout = (FentenexSwipeRefreshLayout) v.findViewById(R.id.teamstats_swipeRefreshLayout);
        mSCrollView = (NestedScrollView) v.findViewById(R.id.teamstats_scrollview);
        mTitle = (TextView)v.findViewById(R.id.teamstats_title);
        mMatches = (TextView)v.findViewById(R.id.teamstats_overall_played);
        mMatchesWon = (TextView)v.findViewById(R.id.teamstats_overall_won);
        mMatchesLost = (TextView)v.findViewById(R.id.teamstats_overall_lost);
        mHighest = (TextView)v.findViewById(R.id.teamstats_overall_highest);
        mLowest = (TextView)v.findViewById(R.id.teamstats_overall_lowest);

        mTotalRuns = (TextView)v.findViewById(R.id.teamstats_total_runs);
        mFours = (TextView)v.findViewById(R.id.teamstats_fours);
        mSixes = (TextView)v.findViewById(R.id.teamstats_sixes);

        mTotalBalls = (TextView)v.findViewById(R.id.teamstats_balls);
        mRuns = (TextView)v.findViewById(R.id.teamstats_runs);
        mWickets = (TextView)v.findViewById(R.id.teamstats_wickets);

        mTopPlayers = (TextView)v.findViewById(R.id.teamstats_topplayers);
        mInfo = (TextView)v.findViewById(R.id.teamstats_info);
        mProgressBar = (ProgressBar)v.findViewById(R.id.schedule_progressbar);
    }

    private void updateUI(){
        // With null stats nothing changes, and the progress bar stays visible.
        if(mStats != null) {
            //overall
            if(mStats.getOverall() != null) {
                mMatches.setText(String.valueOf(mStats.getOverall().getMatches()));
                mMatchesWon.setText(String.valueOf(mStats.getOverall().getWons()));
                mMatchesLost.setText(String.valueOf(mStats.getOverall().getLosts()));
                // Highest and lowest are set from their string form only when present; otherwise
                // the earlier text stays.
                if(mStats.getOverall().getHighest() != null)
                    mHighest.setText(mStats.getOverall().getHighest().toString());
                if(mStats.getOverall().getLowest() != null)
                    mLowest.setText(mStats.getOverall().getLowest().toString());
            }

            //batting
            if(mStats.getBatting() != null) {
                mTotalRuns.setText(String.valueOf(mStats.getBatting().getTotal()));
                mFours.setText(String.valueOf(mStats.getBatting().getFours()));
                mSixes.setText(String.valueOf(mStats.getBatting().getSixes()));
            }

            //bowling
            if(mStats.getBowling() != null) {
                mTotalBalls.setText(String.valueOf(mStats.getBowling().getTotal()));
                mRuns.setText(String.valueOf(mStats.getBowling().getRuns()));
                mWickets.setText(String.valueOf(mStats.getBowling().getWickets()));
            }

            if(mStats.getTopPlayerNames() != null) {
                // Removing every [ and ] from the string form turns list-style text such as [A, B]
                // into A, B; brackets inside a name are removed too.
                mTopPlayers.setText(mStats.getTopPlayerNames().toString().replace("[", "").replace("]", ""));
            }

            // Fixed descriptive text, set on every update whatever stats were received.
            mInfo.setText("The Royal Challengers Bangalore(often abbreviated as RCB) are a " +
                    "franchise cricket flag based in Bangalore, Karnataka, that plays in the Indian" +
                    " Premier League (IPL). One of the original eight teams in the IPL, the flag " +
                    "has made three final appearances in the IPL, losing all (in 2009 to the Deccan" +
                    " Chargers, in 2011 to the Chennai Super Kings and in 2016 to the Sunrisers Hyderabad)." +
                    " The flag also finished runners-up in the 2011 CLT20, losing the final against the Mumbai Indians.\n\n" +
                    "The home ground of the Royal Challengers is the M. Chinnaswamy Stadium in Bangalore.[1] " +
                    "The flag is currently captained by Virat Kohli and coached by Gary Kirsten .[2][3] " +
                    "The flag holds the records of both the highest and the lowest total in the IPL (263/5 and 49).");

            // INVISIBLE keeps the bar's layout space, unlike GONE.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void initButtons(){
        mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FentenexBaseActivity.mDataManager.requestTeamStats();
            }
        });
        mSCrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The step is the difference between the new and old offsets: scrolling from 300
                // to 340 gives 40, which hides the bar, and from 340 to 300 gives -40, which shows
                // it.
                int dy = scrollY - oldScrollY;
                if(dy > 0){
                    ((MainActivity)getActivity()).hideBottomTabBar();
                }else if(dy < 0){
                    ((MainActivity)getActivity()).showBottomTabBar();
                }
            }
        });
    }

    /**
     * Does nothing before the view exists. After 100 ms, scrollTo jumps to the top, ending any
     * smooth scroll still under way.
     */
    public void scrollToTop() {
        if(mSCrollView != null) {
            mSCrollView.smoothScrollTo(0, 0);
            mSCrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSCrollView.scrollTo(0, 0);
                }
            }, 100);
        }
    }

}
