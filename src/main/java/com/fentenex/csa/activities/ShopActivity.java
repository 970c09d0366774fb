/*
 * Shows one of four web pages in a WebView under a toolbar, chosen by the "type" intent extra.
 * handleIntent copies that extra into state, initUI then picks the URL and toolbar title from
 * state, and the progress bar is hidden half a second after each page finishes loading. The
 * URL_TYPE constants are public so that callers can use them as the extra's value.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fentenex.csa.R;

public class ShopActivity extends FentenexBaseActivity {
    /**
     * Values for the "type" extra; each one has a matching case in initUI's switch.
     */
    public static final int URL_TYPE_SHIRT = 1;
    public static final int URL_TYPE_TICKETS = 2;
    public static final int URL_TYPE_TNC = 3;
    public static final int URL_TYPE_PP = 4;
    private static final String SHOP_SHIRT_URL = "store.example";
    private static final String SHOP_TICKET_URL = "store.example";
    /**
     * Starts as URL_TYPE_SHIRT, and handleIntent falls back to the same value when the extra is
     * absent.
     */
    private int state;

    private Toolbar mToolbar;
    private TextView mToolbarText;
    private WebView mWebview;
    public ProgressBar mProgressBar;

    public ShopActivity() {
        state = URL_TYPE_SHIRT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        // Must run before initUI, because the URL switch reads state.
        handleIntent();

        initUI();

        initButtons();
    }

    private void handleIntent() {
        state = getIntent().getIntExtra("type", URL_TYPE_SHIRT);
    }

    /**
     * Find and cache views
     */
    private void initUI()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mWebview = (WebView) findViewById(R.id.shop_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.shop_pb);

        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The Handler is bound to the main thread's looper, so after 500 ms the bar is
                // hidden on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 500);

            }
        });

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Terms and privacy append a fixed path to the "s3_asset_url" preference. Shirt uses the
        // "static_shop_url" preference with SHOP_SHIRT_URL as fallback, and tickets loads
        // SHOP_TICKET_URL directly. A state outside 1 to 4 matches no case, so no page is loaded
        // and no title is set.
        switch (state) {
            case URL_TYPE_TNC:
                mWebview.loadUrl(mPreferenceManager.getString("s3_asset_url", null)+"static/terms.html");
                mToolbarText.setText(getString(R.string.terms_of_use));
                break;
            case URL_TYPE_PP:
                mWebview.loadUrl(mPreferenceManager.getString("s3_asset_url", null)+"static/privacy.html");
                mToolbarText.setText(getString(R.string.privacy_policy));
                break;
            case URL_TYPE_SHIRT:
                String shopUrl = mPreferenceManager.getString("static_shop_url", SHOP_SHIRT_URL);
                mWebview.loadUrl(shopUrl);
                mToolbarText.setText("Shop");
                break;
            case URL_TYPE_TICKETS:
                mWebview.loadUrl(SHOP_TICKET_URL);
                mToolbarText.setText("Shop");
                break;
        }

        // The up arrow is shown, and the built-in title is hidden because mToolbarText carries the
        // title.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons()
    {

    }
}
