package com.fentenex.csa.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.fentenex.csa.R;

/**
 * Explains the badges shown beside a user's name on profiles and posts: one row per badge level,
 * with the same icons the profile header uses.
 */
public class BadgeActivity extends FentenexBaseActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badge);

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Badges");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        ((ImageView) findViewById(R.id.badge_image1)).setImageResource(getProfileBadgeRes(1));
        ((ImageView) findViewById(R.id.badge_image2)).setImageResource(getProfileBadgeRes(2));
        ((ImageView) findViewById(R.id.badge_image3)).setImageResource(getProfileBadgeRes(3));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
