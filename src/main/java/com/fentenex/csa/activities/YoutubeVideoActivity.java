package com.fentenex.csa.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.fentenex.csa.R;

/**
 * Plays the YouTube video of a link post ("Url" extra) in a WebView: the video's embed page when
 * the URL holds a video id, else the URL itself.
 */
public class YoutubeVideoActivity extends FentenexBaseActivity {

    private Toolbar mToolbar;
    private WebView mWebview;
    private ProgressBar mProgressBar;

    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the shop layout, which provides the toolbar, shop_webview and shop_pb.
        setContentView(R.layout.activity_shop);

        mUrl = getIntent().getStringExtra("Url");
        if (TextUtils.isEmpty(mUrl)) {
            finish();
            return;
        }
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Youtube");
        // Null when onCreate finished the screen for want of a URL.
        if (mWebview != null) mWebview.onResume();
    }

    @Override
    protected void onPause() {
        // Pausing the WebView stops the video's sound when the screen is left.
        if (mWebview != null) mWebview.onPause();
        super.onPause();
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
        mWebview = (WebView) findViewById(R.id.shop_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.shop_pb);

        mWebview.getSettings().setJavaScriptEnabled(true);
        // Without this, the embed page's autoplay waits for a tap on the video.
        mWebview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        String videoId = mGeneralManager.getYoutubeVideoID(mUrl);
        mWebview.loadUrl(videoId != null ? "https://www.youtube.com/embed/" + videoId + "?autoplay=1" : mUrl);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
