/*
 * Runs a game page in a WebView and gives the toolbar a share icon and a leaderboard icon.
 * onCreate sets the layout and then calls handleIntent, initUI and initButtons in that order.
 * handleIntent must come first because initUI loads the mUrl it builds, and initButtons must come
 * after initUI because it uses the views found there. The WebView client sorts every link by host:
 * listed hosts load in place, and anything else is handed to another app. The back key first steps
 * back through the WebView history, and a switch to landscape hides the toolbar and status bar.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.fentenex.core.model.FeedItem;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class GamesActivity extends FentenexBaseActivity {

    private static final String TAG = GamesActivity.class.getSimpleName();

    private TextView mToolbarTitle;
    private ImageView mToolbarShare;
    private ImageView mToolbarLeaderboard;
    private WebView mGameWeb;
    private ProgressBar mProgressBar;
    /**
     * Built once by handleIntent and loaded once by initUI; later navigation never writes it back.
     */
    private String mUrl;

    private Toolbar mToolbar;

    /**
     * Base game address; the stored uid is appended straight after its trailing sub= to form the
     * start URL.
     */
    private static final String GAMEZOP_GAME = "https://www.gamezop.com/?id=YOUR_GAMEZOP_ID&sub=";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_games);

        handleIntent();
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

        // Sent on every resume, so returning from the leaderboard or another app counts as a new
        // screen view.
        googleAnalyticsSendScreen("/m/Games");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // mGameWeb is assigned only in initUI, so it is still null if the activity is destroyed
        // before that point.
        if(mGameWeb != null)
            mGameWeb.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in initUI follows the same path as the back key, so it also walks
        // back through the page history first.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // isShown keeps a hidden WebView from taking back presses; once there is no history, the
        // activity closes normally.
        if (mGameWeb != null && mGameWeb.isShown() && mGameWeb.canGoBack()) {
            mGameWeb.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides both bars for a full-screen game, and portrait restores them. Any other
        // orientation value leaves the UI as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            mToolbar.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // An unset uid still gives a usable address that simply ends in sub=.
        mUrl = GAMEZOP_GAME +mPreferenceManager.getString("uid","");
        if (intent.hasExtra("GameId")) {
            String gameId = intent.getStringExtra("GameId");
            // With a GameId, only the path is replaced and the query is kept. For example, an id
            // of abc gives the same host with path /abc and the same id and sub parameters.
            Uri uri = Uri.parse(mUrl);
            mUrl = uri.buildUpon().path(gameId).build().toString();

        }
    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mToolbarShare = (ImageView) findViewById(R.id.toolbar_icon_action2);
        mToolbarLeaderboard = (ImageView) findViewById(R.id.toolbar_icon_action1);
        mGameWeb = (WebView) findViewById(R.id.game_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.games_progressbar);

        // Turns on scripts, pop-up windows, geolocation, wide viewport, overview zoom, database
        // and image loading for the pages shown here.
        mGameWeb.setSoundEffectsEnabled(true);
        mGameWeb.getSettings().setJavaScriptEnabled(true);
        mGameWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mGameWeb.getSettings().setGeolocationEnabled(true);
        mGameWeb.getSettings().setUseWideViewPort(true);
        mGameWeb.getSettings().setLoadWithOverviewMode(true);
        mGameWeb.getSettings().setAllowContentAccess(true);
        mGameWeb.getSettings().setDatabaseEnabled(true);
        mGameWeb.getSettings().setLoadsImagesAutomatically(true);

        CookieManager.getInstance().setAcceptCookie(true);

        // An alpha of 1 out of 255 makes the background almost fully transparent, so the layout
        // behind the WebView shows through until the page paints.
        mGameWeb.setBackgroundColor(Color.argb(1, 0, 0, 0));

        mGameWeb.getSettings().setDomStorageEnabled(true);
        mGameWeb.getSettings().setDatabaseEnabled(true);

        // Third-party cookies and the mixed-content setting are available only from API 21, so
        // older devices skip both. With NEVER_ALLOW, http resources inside an https page are
        // refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mGameWeb, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mGameWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mGameWeb.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mGameWeb.getSettings().setAllowFileAccessFromFileURLs(true);
            mGameWeb.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // Pages draw on a hardware layer from API 19 and on a software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mGameWeb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mGameWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mGameWeb.getSettings().setAllowFileAccess(true);
        mGameWeb.setHapticFeedbackEnabled(false);

        // Every navigation is intercepted and returns true, so the WebView never follows a link by
        // itself. Allowed hosts are reloaded explicitly through loadUrl.
        mGameWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                URL u = null;
                String host = "";
                try {
                    u = new URL(url);
                    host = u.getHost();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Game and payment hosts stay in the WebView, anything else opens externally
                if (isHostOrSubdomain(host, getString(R.string.gamezop_host_name))
                        || isHostOrSubdomain(host, getString(R.string.paytm_transaction_url))
                        || isHostOrSubdomain(host, getString(R.string.hdfcbank_url))) {
                    view.loadUrl(url);
                } else {
                    loadOutsideWebview(view, url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                Log.e("onReceivedError ", description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar is hidden after the first page finishes, and this class never
                // shows it again.
                mProgressBar.setVisibility(View.GONE);
            }


        });

        mGameWeb.loadUrl(mUrl);

        // The title is drawn in a separate TextView, so the action bar's own title is turned off.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarTitle.setText(getString(R.string.games));

    }


    private void initButtons() {

        mToolbarShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FeedItem newPost = new FeedItem((short) 1);
                newPost.setUserId(mPreferenceManager.getString("uid", ""));

                newPost.setDescription("I am playing this great game, join me by clicking the link: csa://games?url=" + Uri.parse(mGameWeb.getUrl()).getPath());
                newPost.setPremium(false);
                newPost.setCountryCode(mPreferenceManager.getString("country_code", ""));

                mDataManager.requestSendNewPost(newPost);
                Toast.makeText(GamesActivity.this, "Game Shared", Toast.LENGTH_SHORT).show();

            }
        });

        mToolbarLeaderboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GamesActivity.this, GamesLeaderboardActivity.class));
            }
        });


        // Guests get onGuestClickListener on both icons. This must run after the listeners above,
        // because each setOnClickListener call replaces the previous one.
        if (GeneralManager.isGuest) {
            mToolbarShare.setOnClickListener(onGuestClickListener);
            mToolbarLeaderboard.setOnClickListener(onGuestClickListener);
        }
    }

    /**
     * Scrolls to the top at once and again 100 ms later, so any scroll that happens in between is
     * also reset.
     */
    public void scrollToTop() {

        if (mGameWeb != null) {

            mGameWeb.scrollTo(0, 0);
            mGameWeb.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGameWeb.scrollTo(0, 0);

                }
            }, 100);
        }
    }

    /**
     * Compares hosts case-insensitively and matches either the exact domain or a subdomain of it.
     * For domain example.com, EXAMPLE.com and a.example.com match, but badexample.com does not,
     * because the dot before the domain is required. Null or empty input gives false.
     */
    private static boolean isHostOrSubdomain(String host, String domain) {
        if (host == null || domain == null || host.isEmpty() || domain.isEmpty()) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        return h.equals(d) || h.endsWith("." + d);
    }

    private void loadOutsideWebview(WebView view, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // ACTION_VIEW is started only when at least one activity can resolve it; otherwise the
        // user sees an error toast instead of a crash from the missing handler.
        boolean internalActivity = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        if (internalActivity)
            startActivity(intent);
        else
            Toast.makeText(GamesActivity.this, getString(R.string.oops_something_went_wrong), Toast.LENGTH_LONG).show();
    }

}
