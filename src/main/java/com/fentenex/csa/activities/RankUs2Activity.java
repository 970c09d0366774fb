/*
 * Second step of the rating prompt: the rank button sends an analytics event and tries to open
 * this app's page through a market details URI, and the cancel button just finishes. The store is
 * opened, and the two show_rankus preference flags set to false, only when
 * mGeneralManager.isIntentValid accepts the intent. Otherwise a shutter message is shown and the
 * flags are left as they were.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.fentenex.csa.R;

public class RankUs2Activity extends FentenexBaseActivity {

    private static final String TAG = RankUs2Activity.class.getSimpleName();

    private TextView mTitle, mText1;
    private Button mRank;
    private ImageButton mCancel;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_rankus2);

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
    protected void onPause() {super.onPause();}

    private void initUI() {

        mTitle = (TextView) findViewById(R.id.rankus2_title);
        mText1 = (TextView) findViewById(R.id.rankus2_text);
        mRank = (Button) findViewById(R.id.rankus2_rank);
        mCancel = (ImageButton) findViewById(R.id.rankus2_cancel);
    }

    private void initButtons() {

        mRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                googleAnalyticsSendEvent("Settings", "Rank2", "Rank");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.fentenex.csa"));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                // The launch and both flag writes depend on this check, so when it fails the
                // prompt stays eligible to be shown again.
                boolean isIntentSafe = mGeneralManager.isIntentValid(intent);
                if (isIntentSafe) {
                    ActivityCompat.startActivity(RankUs2Activity.this, intent, options.toBundle());
                    mPreferenceManager.setBoolean("show_rankus_st1", false);
                    mPreferenceManager.setBoolean("show_rankus_st2", false);
                } else {
                    showShutterMessage(getString(R.string.rank_us), "Cannot access google Play store", 0, 0, null, null, null);
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult returns RESULT_CANCELED to RankUs1Activity, which
                // then finishes as well.
                finish();
            }
        });
    }
}
