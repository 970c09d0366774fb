/*
 * Fragment that shows the shop page in a WebView. The URL comes from the "static_shop_url"
 * preference, with SHOP_URL as fallback. The progress bar is hidden 500 ms after each page
 * finishes loading, and scrollToTop lets a host return the page to its top.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.fentenex.csa.R;

/**
 * Show the shop
 */
public class ShopFragment extends Fragment {
    private static final String TAG = "ShopFragment";
    private static final String SHOP_URL = "https://shop.example/";

    private WebView mWebview;
    public ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root's layout params are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_shop, null);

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
    public void onStop() {
        super.onStop();
    }

    private void initUI(View view) {
        mWebview = (WebView) view.findViewById(R.id.shop_webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.shop_pb);

        WebSettings websettings = mWebview.getSettings();
        // JavaScript is enabled so that scripted shop pages work inside the WebView.
        websettings.setJavaScriptEnabled(true);

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The delay keeps the bar visible for half a second after the page reports it has
                // finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 500);

            }
        });

        // Reads the static preference manager on FentenexBaseActivity. A stored
        // "static_shop_url" overrides SHOP_URL.
        String shopUrl = FentenexBaseActivity.mPreferenceManager.getString("static_shop_url", SHOP_URL);
        mWebview.loadUrl(shopUrl);
    }

    /**
     * Does nothing if onCreateView has not yet assigned mWebview.
     */
    public void scrollToTop() {
        if(mWebview != null) {
            // scroll after 100ms to wait for page rendering to finish
            mWebview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Scrolls to the page origin, both horizontally and vertically.
                    mWebview.scrollTo(0, 0);
                }
            }, 100);
        }
    }

    private void initButtons() {
    }
}
