/*
 * First step of a two-screen rating prompt. From here the user can go on to the rating screen,
 * open the feedback screen, opt out for good, or cancel, and each choice sends an analytics event.
 * The "showDontAsk" intent extra is read before the layout is set, and it decides whether the
 * opt-out view is shown. The rating screen is started for a result with RANK2_CODE, so a cancelled
 * result from it closes this screen as well. The opt-out clears the same two preference flags that
 * the rating screen clears once the store opens.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.fentenex.csa.R;

public class RankUs1Activity extends FentenexBaseActivity {

    private static final String TAG = RankUs1Activity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * RankUs2Activity.
     */
    protected static final int RANK2_CODE = 222;
    private TextView mTitle, mText1, mDontAskMe;
    private Button mRank, mFeedback;
    private ImageButton mCancel;
    /**
     * Stays false unless the launching intent carries "showDontAsk" set to true.
     */
    private boolean mShowDontAsk;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Runs before initUI because initUI reads mShowDontAsk to decide whether the opt-out view
        // is shown.
        handleIntent();

        setContentView(R.layout.activity_rankus1);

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
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {
        googleAnalyticsSendEvent("Settings", "Rank1", "Cancel");
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // RankUs2Activity's cancel button and back both finish it without setting a result, which
        // Android reports as RESULT_CANCELED, so leaving step two also closes this step; any other
        // result keeps this screen open.
        if(requestCode == RANK2_CODE && resultCode == RESULT_CANCELED) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if(intent.hasExtra("showDontAsk")) mShowDontAsk = intent.getBooleanExtra("showDontAsk",false);
    }

    private void initUI() {
        
        mTitle = (TextView) findViewById(R.id.rankus1_title);
        mText1 = (TextView) findViewById(R.id.rankus1_text);
        mDontAskMe = findViewById(R.id.rankus1_dontaskme);
        mRank = (Button) findViewById(R.id.rankus1_rank);
        mFeedback = (Button) findViewById(R.id.rankus1_feedback);
        mCancel = (ImageButton) findViewById(R.id.rankus1_cancel);

        // The opt-out view is only ever made visible here; with the extra absent or false it keeps
        // whatever visibility the layout gives it.
        if(mShowDontAsk) mDontAskMe.setVisibility(View.VISIBLE);
    }

    private void initButtons() {

        mRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RankUs1Activity.this, RankUs2Activity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                // Started for a result rather than with startActivity so that onActivityResult can
                // react to RANK2_CODE.
                ActivityCompat.startActivityForResult(RankUs1Activity.this, intent, RANK2_CODE, options.toBundle());
                googleAnalyticsSendEvent("Settings", "Rank1", "LoveIt");
            }
        });

        mFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RankUs1Activity.this, ProfileSettingsSendFeedbackActivity.class);
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeScaleUpAnimation(view,
                                0, 0,
                                view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(RankUs1Activity.this, intent, options.toBundle());
                googleAnalyticsSendEvent("Settings", "Rank1", "SendFeedback");
            }
        });

        mDontAskMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Settings", "Rank1", "DontAskMeAgain");
                // Writes false to both keys so neither rank step is offered again; RankUs2Activity
                // writes the same two keys after the store opens.
                mPreferenceManager.setBoolean("show_rankus_st1", false);
                mPreferenceManager.setBoolean("show_rankus_st2", false);
                finish();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Settings", "Rank1", "Cancel");
                finish();
            }
        });
    }
}
