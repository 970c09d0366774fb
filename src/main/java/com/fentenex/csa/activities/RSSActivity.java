/*
 * Shows the page of an RSS feed item in a WebView. The FeedItem comes from the launching intent
 * under the key "FeedItem". The item's URL is loaded with JavaScript on, the toolbar title shows
 * the item's source, and a progress bar stays up until shortly after the page finishes loading.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fentenex.core.model.FeedItem;
import com.fentenex.csa.R;

public class RSSActivity extends FentenexBaseActivity {


    private static final String TAG = RSSActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mToolbarText;

    private WebView mWebview;
    private ProgressBar mProgressBar;

    private FeedItem mFeedItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss);

        // handleIntent runs after setContentView and before initUI, because initUI reads mFeedItem
        // for the URL and the title.
        handleIntent();
        initUI();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
        if (mFeedItem!=null) {
            String url = mFeedItem.getUrl();
        }


    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mWebview = (WebView) findViewById(R.id.rss_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.rss_pb);
        // JavaScript is enabled because the loaded feed pages may need scripts to render.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.e(TAG, "onReceivedSslError " + error);
                // Logs the error, then keeps the default WebViewClient handling, which cancels the
                // load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e(TAG, "onReceivedError " + error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished " + url);
                // Hides the progress bar 500 ms after the page finishes. The Handler is created in
                // this callback on the UI thread, so the Runnable also runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 500);
            }
        });

        mWebview.loadUrl(mFeedItem.getUrl());

        // The toolbar must be set as the support action bar before getSupportActionBar() returns
        // it for the up-button and title settings.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbarText.setText(mFeedItem.getRssSource());
    }


}
