/*
 * Shows one match as a ticker card: team names, logos, scores, current run rate, super-over
 * figures, a live animation, or a countdown to the start. newInstance packs the match and a
 * multi-match flag into the arguments, which onCreateView reads before finding the views and
 * wiring the clicks. onResume and any outside caller then go through updateUI, which redraws
 * everything from mMatch and may replace it with a newer match. Before a match starts, a single
 * CountDownTimer stored in mCountDownTimer counts down and asks the data manager for updates when
 * it ends; onPause cancels it. Taps open the live chat screen or toggle pinning through the host,
 * which must be MainActivity.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.Match;
import com.fentenex.core.model.Team;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;

import java.util.concurrent.TimeUnit;

public class MatchTickerFragment extends Fragment {
    private static final String TAG = "MatchTickerFragment";

    private Match mMatch;
    private boolean mHasMultiMatches;

    private ConstraintLayout mTickerLiveLo;
    private ImageButton mTickerPin;
    private TextView mTickerTeamAResult;
    private TextView mTickerTeamAResultSecondary;
    private TextView mTickerTeamAName;
    private TextView mTickerTeamBResult;
    private TextView mTickerTeamBResultSecondary;
    private TextView mTickerTeamBName;
    private ImageView mTickerTeamAIcon;
    private ImageView mTickerTeamBIcon;
    private ImageView mTickerLive;
    private TextView mTickerLabel;
    private TextView mTickerTime;
    private TextView mTickerSession;
    private TextView mTickerTeamASO;
    private TextView mTickerTeamBSO;
    private TextView mTickerTeamASOResult;
    private TextView mTickerTeamASOOver;
    private TextView mTickerTeamBSOResult;
    private TextView mTickerTeamBSOOver;

    /**
     * Holds at most one running countdown; it is cancelled before a new one is made and again in
     * onPause.
     */
    private CountDownTimer mCountDownTimer;

    /* Fragment Constructor Methods */
    public static MatchTickerFragment newInstance(Match match, boolean hasMultiMatches) {
        // A null match is replaced with a placeholder Match built from fixed values, so fragments
        // created here always carry a non-null match and updateUI can read it without null checks.
        Match m = match != null ? match : new Match("Empty", 0, true, false, new Team("keyA", "", "", true, false, true), new Team("keyB", "", "", false, true, false), "0", "Empty", "Over", "0", 0);
        Bundle args = new Bundle();
        args.putSerializable("match", m);
        args.putBoolean("hasMultiMatches", hasMultiMatches);
        MatchTickerFragment fragment = new MatchTickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /* Fragment Life Cycle Methods */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout parameters on the layout's root are not
        // applied against the container.
        View root = inflater.inflate(R.layout.layout_ticker_live, null);
        // instantiateData must run before updateUI, which onResume calls, because updateUI reads
        // mMatch and mHasMultiMatches.
        instantiateData();
        initUI(root);
        initButtons();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing null redraws from the match already held, which restarts the countdown that
        // onPause cancelled.
        updateUI(null);
    }

    @Override
    public void onPause() {
        if(mCountDownTimer != null)
            mCountDownTimer.cancel();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /* Private Helper Methods */
    private void instantiateData() {
        // getArguments() is set only by newInstance; a fragment created any other way has no
        // arguments here.
        mMatch = (Match) getArguments().getSerializable("match");
        mHasMultiMatches = getArguments().getBoolean("hasMultiMatches");
    }

    private void initUI(View rootView) {
        mTickerLiveLo = rootView.findViewById(R.id.ticker_inner_live_lo);
        mTickerTeamAResult = rootView.findViewById(R.id.ticker_team1_result);
        mTickerPin = rootView.findViewById(R.id.ticker_pin);
        mTickerTeamAResultSecondary = rootView.findViewById(R.id.ticker_team1_result_secondary);
        mTickerTeamAName = rootView.findViewById(R.id.ticker_team1_name);
        mTickerTeamBResult = rootView.findViewById(R.id.ticker_team2_result);
        mTickerTeamBResultSecondary = rootView.findViewById(R.id.ticker_team2_result_secondary);
        mTickerTeamBName = rootView.findViewById(R.id.ticker_team2_name);
        mTickerTeamAIcon = rootView.findViewById(R.id.ticker_team1_image);
        mTickerTeamBIcon = rootView.findViewById(R.id.ticker_team2_image);
        mTickerLive = rootView.findViewById(R.id.ticker_state_anim);
        mTickerLabel = rootView.findViewById(R.id.ticker_state);
        mTickerTime = rootView.findViewById(R.id.ticker_time);
        mTickerSession = rootView.findViewById(R.id.ticker_session);
        mTickerTeamASO = rootView.findViewById(R.id.ticker_team1_superover);
        mTickerTeamBSO = rootView.findViewById(R.id.ticker_team2_superover);
        mTickerTeamASOResult = rootView.findViewById(R.id.ticker_team1_superover_result);
        mTickerTeamASOOver = rootView.findViewById(R.id.ticker_team1_superover_overs);
        mTickerTeamBSOResult = rootView.findViewById(R.id.ticker_team2_superover_result);
        mTickerTeamBSOOver = rootView.findViewById(R.id.ticker_team2_superover_overs);
    }

    private void initButtons() {
        mTickerLiveLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host activity to be MainActivity; any other host throws
                // ClassCastException on tap.
                Intent intent = new Intent((MainActivity) getActivity(), LiveGameChatActivity.class);
                intent.putExtra("Match", mMatch);
                // The shared element name "tickerIcon" links the ticker layout to the matching
                // view in LiveGameChatActivity for the transition.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((MainActivity)getActivity(), mTickerLiveLo, "tickerIcon");
                ActivityCompat.startActivity((MainActivity)getActivity(), intent, options.toBundle());

            }
        });
        mTickerPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pin's selected state is kept only on the button; it is flipped locally and
                // the new value is passed on to MainActivity.pinTicker.
                final boolean isSelected = mTickerPin.isSelected();
                mTickerPin.setSelected(!isSelected);
                ((MainActivity)getActivity()).pinTicker(!isSelected);
            }
        });
    }

    /* Custom Interface Methods */
    public void updateUI(Match theMatch) {
        // A non-null argument replaces the stored match, so later calls with null keep drawing
        // this newer match.
        if (theMatch != null)
            mMatch = theMatch;

        // The pin is offered only when the fragment was created with hasMultiMatches set.
        mTickerPin.setVisibility(mHasMultiMatches ? View.VISIBLE : View.GONE);

        // status 1 and 2 show results; any other status shows the countdown to the start
        if(mMatch.getStatus() == 1 || mMatch.getStatus() == 2) {
            mTickerTime.setVisibility(View.GONE);
            mTickerLabel.setVisibility(View.VISIBLE);
            mTickerTeamAResult.setVisibility(View.VISIBLE);
            mTickerTeamBResult.setVisibility(View.VISIBLE);
            mTickerLabel.setText(mMatch.getLabel());
            // Status 1 with no break gets the Q style; finished matches and breaks get the B
            // style.
            mTickerLabel.setTextAppearance(getActivity(), mMatch.getStatus() == 1 && !mMatch.isGameOnBreak() ? R.style.TextStyle_Text395_Q : R.style.TextStyle_Text395_B);
            if (mMatch.getTeamA() != null) {
                mTickerTeamAResult.setText(mMatch.getTeamA().getResult());
                mTickerTeamAResultSecondary.setText(String.format(getString(R.string.crr), mMatch.getTeamA().getCrr()));
                // The run-rate line shows only for the batting team outside a super over, and only
                // when the value is neither empty nor the text "null".
                mTickerTeamAResultSecondary.setVisibility((mMatch.getTeamA().isBatting() && !mMatch.isSuperOver() && !TextUtils.isEmpty(mMatch.getTeamA().getCrr()) && !"null".equalsIgnoreCase(mMatch.getTeamA().getCrr())) ? View.VISIBLE : View.GONE);
                // A team that is neither batting nor the winner gets the B styles for its run rate
                // and score.
                mTickerTeamAResultSecondary.setTextAppearance(getActivity(), (!mMatch.getTeamA().isBatting() && !mMatch.getTeamA().isWinner()) ? R.style.TextStyle_Text331_B : R.style.TextStyle_Text331);
                mTickerTeamAResult.setTextAppearance(getActivity(), (!mMatch.getTeamA().isBatting() && !mMatch.getTeamA().isWinner()) ? R.style.TextStyle_Text420_B : R.style.TextStyle_Text422);
                if (mMatch.isSuperOver()) {
                    mTickerTeamASOResult.setText(mMatch.getTeamA().getResultSO());
                    mTickerTeamASOOver.setText(mMatch.getTeamA().getOversSO());
                }
            }
            if (mMatch.getTeamB() != null) {
                mTickerTeamBResult.setText(mMatch.getTeamB().getResult());
                mTickerTeamBResultSecondary.setText(String.format(getString(R.string.crr), mMatch.getTeamB().getCrr()));
                mTickerTeamBResultSecondary.setVisibility((mMatch.getTeamB().isBatting() && !mMatch.isSuperOver() && !TextUtils.isEmpty(mMatch.getTeamB().getCrr()) && !"null".equalsIgnoreCase(mMatch.getTeamB().getCrr())) ? View.VISIBLE : View.GONE);
                // Written the other way round from team A's check, but by De Morgan it picks the
                // same styles under the same conditions.
                mTickerTeamBResultSecondary.setTextAppearance(getActivity(), (mMatch.getTeamB().isBatting() || mMatch.getTeamB().isWinner()) ? R.style.TextStyle_Text331 : R.style.TextStyle_Text331_B);
                mTickerTeamBResult.setTextAppearance(getActivity(), (!mMatch.getTeamB().isBatting() && !mMatch.getTeamB().isWinner()) ? R.style.TextStyle_Text420_B : R.style.TextStyle_Text422);
                if (mMatch.isSuperOver()) {
                    mTickerTeamBSOResult.setText(mMatch.getTeamB().getResultSO());
                    mTickerTeamBSOOver.setText(mMatch.getTeamB().getOversSO());
                }
            }
            // INVISIBLE rather than GONE keeps the super-over views' space in the layout, so the
            // card does not shift when a super over starts.
            mTickerTeamASO.setVisibility(mMatch.isSuperOver() ? View.VISIBLE : View.INVISIBLE);
            mTickerTeamBSO.setVisibility(mMatch.isSuperOver() ? View.VISIBLE : View.INVISIBLE);
            mTickerTeamASOResult.setVisibility(mMatch.isSuperOver() ? View.VISIBLE : View.INVISIBLE);
            mTickerTeamASOOver.setVisibility(mMatch.isSuperOver() ? View.VISIBLE : View.INVISIBLE);
            mTickerTeamBSOResult.setVisibility(mMatch.isSuperOver() ? View.VISIBLE : View.INVISIBLE);
            mTickerTeamBSOOver.setVisibility(mMatch.isSuperOver() ? View.VISIBLE : View.INVISIBLE);
        } else {
            // Any status other than 1 or 2 hides the scores and label and shows the countdown text
            // instead.
            mTickerTime.setVisibility(View.VISIBLE);
            mTickerLabel.setVisibility(View.GONE);
            mTickerTeamAResult.setVisibility(View.GONE);
            mTickerTeamAResultSecondary.setVisibility(View.GONE);
            mTickerTeamBResult.setVisibility(View.GONE);
            mTickerTeamBResultSecondary.setVisibility(View.GONE);

            // The match time is parsed with the shared FORMATTERXUTC formatter into epoch
            // milliseconds.
            long time = TimeFormats.FORMATTERXUTC.parseMillis(mMatch.getTime());
            // Cancelling first stops an earlier timer from also writing to mTickerTime after
            // repeated updateUI calls.
            if (mCountDownTimer != null)
                mCountDownTimer.cancel();
            // Integer division by 1000 rounds toward zero, so a start less than a second away
            // gives 0 and shows "starting now" with no timer.
            long timeDiff = (time - System.currentTimeMillis()) / 1000;
            Log.i(TAG, "Time to game = " + timeDiff + " sec");
            if(timeDiff > 0)
                mCountDownTimer = new CountDownTimer(time - System.currentTimeMillis(), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if(getActivity()!=null && isAdded()) {
                            // Example: 5,430,000 ms left is 1 whole hour and 90 whole minutes; 90
                            // minus 60 gives "01h 30m".
                            mTickerTime.setText(String.format("%02dh %02dm",
                                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Ticks and finish may fire after the fragment is detached, so the
                        // activity and isAdded checks guard getString and the view.
                        if(getActivity()!=null && isAdded()) {
                            mTickerTime.setText(getString(R.string.starting_now));
                            // When the countdown ends, new data is requested so a later updateUI
                            // can switch the card to the live state.
                            FentenexBaseActivity.mDataManager.requestUpdates();
                            cancel();
                        }
                    }
                }.start();
            else
                mTickerTime.setText(getString(R.string.starting_now));
        }

        // Only a live match that is not on a break shows the GIF in place of the text label,
        // overriding the label visibility set above.
        if (mMatch.getStatus() == 1 && !mMatch.isGameOnBreak()) {
            mTickerLive.setVisibility(View.VISIBLE);
            mTickerLabel.setVisibility(View.GONE);
            GlideApp.with(this).asGif().load(R.drawable.ic_live_anim_on_white).into(mTickerLive);
        }
        else {
            mTickerLive.setVisibility(View.GONE);
            mTickerLabel.setVisibility(View.VISIBLE);
        }

        // Only in status 2 is a losing team's name dimmed; in every other status both names use
        // the normal style.
        mTickerTeamAName.setTextAppearance(getActivity(), (mMatch.getStatus() == 2 && mMatch.getTeamA() != null && !mMatch.getTeamA().isWinner()) ? R.style.TextStyle_Text420_B : R.style.TextStyle_Text421);
        mTickerTeamBName.setTextAppearance(getActivity(), (mMatch.getStatus() == 2 && mMatch.getTeamB() != null && !mMatch.getTeamB().isWinner()) ? R.style.TextStyle_Text420_B : R.style.TextStyle_Text421);
        mTickerSession.setText(mMatch.getTitle());

        // One cross-fade factory serves both logo requests; cross-fade is enabled so the
        // placeholder fades out under the loaded logo.
        DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        if (mMatch.getTeamA() != null) {
            mTickerTeamAName.setText(mMatch.getTeamA().getShortName());
            // Home or away artwork is both the placeholder and the error image, so a failed logo
            // load still shows a team graphic.
            GlideApp.with(this)
                    .asDrawable()
                    .error(mMatch.getTeamA().isHomeTeam() ? R.drawable.image_t_home : R.drawable.image_t_away)
                    .placeholder(mMatch.getTeamA().isHomeTeam() ? R.drawable.image_t_home : R.drawable.image_t_away)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .load(MainActivity.mPreferenceManager.getString("s3_asset_url", "") + "stats_new/img/" + mMatch.getTeamA().getShortName() + "/image_t_ms.png")
                    .into(mTickerTeamAIcon);
        }
        if(mMatch.getTeamB() != null) {
            // Team B's name and logo follow the same rules as team A's above.
            mTickerTeamBName.setText(mMatch.getTeamB().getShortName());
            GlideApp.with(this)
                    .asDrawable()
                    .error(mMatch.getTeamB().isHomeTeam() ? R.drawable.image_t_home : R.drawable.image_t_away)
                    .placeholder(mMatch.getTeamB().isHomeTeam() ? R.drawable.image_t_home : R.drawable.image_t_away)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .load(MainActivity.mPreferenceManager.getString("s3_asset_url", "") + "stats_new/img/" + mMatch.getTeamB().getShortName() + "/image_t_ms.png")
                    .into(mTickerTeamBIcon);
        }
    }
}
