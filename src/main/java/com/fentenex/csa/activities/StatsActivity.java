/*
 * Shows a stats web page for a profile or a team in a WebView, reusing the shop layout.
 * handleIntent resolves the URL, which initUI then loads. initUI also intercepts links that use
 * the csa scheme and opens the matching team or player screen. The toolbar's home button behaves
 * like back.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.fentenex.csa.R;

import java.util.Set;

public class StatsActivity extends FentenexBaseActivity {
    private static final String TAG = "StatsActivity";
    /**
     * Values for the "StatsType" extra; they choose the "profiles/" or "teams/" path segment when
     * the URL is built.
     */
    static final int STATS_PROFILE = 1;
    static final int STATS_TEAM = 2;

    private String mExternalKey;
    private String mUrl;
    private String mTeamColor;
    private int mType;

    private Toolbar mToolbar;
    private WebView mWebview;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        handleIntent();

        initUI();

        initButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    private void handleIntent()
    {
        Intent intent = getIntent();

        // finish only marks the activity to close; the remaining steps of this method still run.
        if (!intent.hasExtra("ExternalKey") && !intent.hasExtra("StatsUrl"))
        {
            finish();
        }

        if (intent.hasExtra("StatsUrl")) mUrl = intent.getStringExtra("StatsUrl");

        mExternalKey = intent.getStringExtra("ExternalKey");
        mTeamColor = intent.getStringExtra("TeamColor");
        mType = intent.getIntExtra("StatsType", STATS_PROFILE);

        // The "StatsUrl" extra wins unless it is empty or the text "null". Otherwise the URL is
        // built; for example, asset prefix P with STATS_TEAM and key abc gives P +
        // "teams/abc/stats.html".
        if(TextUtils.isEmpty(mUrl) || mUrl.equalsIgnoreCase("null")) {
            mUrl = mPreferenceManager.getString("s3_asset_url", "")
                    + (mType == STATS_PROFILE ? "profiles/" : "teams/") + mExternalKey + "/stats.html";
        }
    }

    /**
     * Find and cache views
     */
    private void initUI()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mWebview = (WebView) findViewById(R.id.shop_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.shop_pb);

        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Hidden as soon as the page finishes, without a delay.
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                final String authority = uri.getAuthority();
                final String scheme = uri.getScheme();
                // Opaque URIs have no query parameters. Otherwise the value of the first query
                // parameter is used as the key, whatever its name.
                Set<String> query = uri.isOpaque() ? null : uri.getQueryParameterNames();
                final String host = (query != null && query.size() > 0) ? uri.getQueryParameter((String)query.toArray()[0]) : null;

                if("csa".equalsIgnoreCase(scheme)) {
                    if ("flag".equalsIgnoreCase(authority) && !TextUtils.isEmpty(host)) {
                        Intent intent = new Intent(StatsActivity.this, ProfileTeamActivity.class);
                        intent.putExtra("TeamKey", host);
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(StatsActivity.this, intent, options.toBundle());
                        return true;
                    } else if ("player".equalsIgnoreCase(authority) && !TextUtils.isEmpty(host)) {
                        Intent intent = new Intent(StatsActivity.this, ProfileActivity.class);
                        intent.putExtra("PlayerKey", host);
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(StatsActivity.this, intent, options.toBundle());
                        return true;
                    }
                }

                return false;
            }
        });

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebview.loadUrl(mUrl);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons()
    {

    }
}
