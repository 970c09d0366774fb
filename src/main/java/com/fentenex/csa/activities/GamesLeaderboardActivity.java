/*
 * Shows a leaderboard page from the app's server in a WebView. The toolbar offers a search box on
 * the overall board and a share icon on a single game's board. Intent extras set the filter, game
 * code and leaderboard id, generateUrl joins them into mUrl, and initUI loads it. After each page
 * finishes, generateUrlQuaries reads the game code and leaderboard id back from the shown URL, so
 * links followed inside the page change what the next search sends. Typing reloads the board after
 * a pause, while submitting or clearing the search reloads it at once.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fentenex.core.managers.RestDataManager;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

public class GamesLeaderboardActivity extends FentenexBaseActivity {

    private static final String TAG = GamesLeaderboardActivity.class.getSimpleName();
    /**
     * Query parameter names read back by generateUrlQuaries. They must match the names in the _Q
     * fragments that generateUrl writes.
     */
    private static final String LEADERBOARDID = "leaderboardid";



    private static final String GAME_CODE = "game_code";

    private static final String GAME_FILTER = "game_filter";

    private TextView mToolbarTitle;
    private SearchView mToolbarSearch;
    private ImageView mSearchClose;

    private Toolbar mToolbar;
    private WebView mLeaderboardWeb;
    private ProgressBar mProgressBar;
    private ImageView mToolbarShare;
    private String mUrl;
    /**
     * The empty defaults mean a missing extra still produces the parameter with an empty value,
     * such as game_code= .
     */
    private String mGameFilter = "";
    private String mGameCode = "";
    private String mLeaderboardId = "";

    /**
     * Path appended to the server base. It ends in public_user_id=, so the uid follows it
     * directly.
     */
    private static final String GAMEZOP_LEADERBOARD = "/api/gamezop/leaderboard?public_user_id=";

    private static final String GAME_CODE_Q = "&game_code=";
    private static final String GAME_FILTER_Q = "&game_filter=";
    private static final String LEADERBOARDID_Q = "&leaderboardid=";
    /**
     * Delay after the last keystroke before the board reloads with the typed filter.
     */
    private static final int TYPING_INTERVAL_MILISECONDS = 500;

    private String mPostText = "";
    /**
     * Holds the pending delayed reload. It is created in initUI during onCreate, so its runnables
     * run on the main thread.
     */
    private Handler mTypingHandler;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // handleIntent runs before setContentView, which works because it reads only the intent
        // and preferences and touches no views.
        handleIntent();
        setContentView(R.layout.activity_games_leaderboard);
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

        googleAnalyticsSendScreen("/m/GamesLeaderboard");

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(mLeaderboardWeb != null)
            mLeaderboardWeb.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow finishes the activity directly, unlike the back key, which first steps
            // back through the page history.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mLeaderboardWeb != null && mLeaderboardWeb.isShown() && mLeaderboardWeb.canGoBack()) {
            mLeaderboardWeb.goBack();
        } else
            super.onBackPressed();
    }

    private void handleIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("GameFilter")) {
                mGameFilter = intent.getStringExtra("GameFilter");
            }
            if (intent.hasExtra("GameCode")) {
                mGameCode = intent.getStringExtra("GameCode");
            }
            if (intent.hasExtra("LeaderboardId")) {
                mLeaderboardId = intent.getStringExtra("LeaderboardId");
            }
        }
        // The URL is built whether or not any extras were present.
        generateUrl();
    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_search_lo);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mToolbarSearch = (SearchView) findViewById(R.id.toolbar_search);
        mToolbarShare = (ImageView) findViewById(R.id.toolbar_search_icon_action);

        mLeaderboardWeb = (WebView) findViewById(R.id.leaderboard_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.leaderboard_progressbar);

        mTypingHandler = new Handler();

        // Recolours the SearchView's inner text field so the text and hint are readable on the
        // toolbar.
        EditText searchEditText = (EditText) mToolbarSearch.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(ContextCompat.getColor(this, R.color.white));
        searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.hint3));

        mSearchClose = (ImageView) mToolbarSearch.findViewById(R.id.search_close_btn);

        mToolbarSearch.setQueryHint(getString(R.string.leaderboard_search));
        // The search view is iconified by default but expanded here, and its focus is cleared so
        // it opens without taking focus.
        mToolbarSearch.setIconifiedByDefault(true);
        mToolbarSearch.setFocusable(false);
        mToolbarSearch.setIconified(false);
        mToolbarSearch.clearFocus();


        mLeaderboardWeb.setSoundEffectsEnabled(true);
        mLeaderboardWeb.getSettings().setJavaScriptEnabled(true);

        mLeaderboardWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Defers to the default handling, so links load inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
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
                mProgressBar.setVisibility(View.GONE);
                // Runs before the visibility switch below, so mGameCode holds the value just read
                // from the page URL. A page without game_code leaves it null, which
                // TextUtils.isEmpty treats as empty.
                generateUrlQuaries();

                // Search is shown on the overall board, sharing on a single game's board
                if (TextUtils.isEmpty(mGameCode)) {
                    mToolbarSearch.setVisibility(View.VISIBLE);
                    mToolbarShare.setVisibility(View.GONE);
                    mToolbarTitle.setVisibility(View.GONE);
                } else {
                    mToolbarSearch.setVisibility(View.GONE);
                    mToolbarShare.setVisibility(View.VISIBLE);
                    mToolbarTitle.setVisibility(View.VISIBLE);

                }
            }
        });

        mLeaderboardWeb.loadUrl(mUrl);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarTitle.setText(getString(R.string.leaderboard));

        // The share icon stays hidden until the first finished page decides which toolbar control
        // to show.
        mToolbarShare.setVisibility(View.GONE);
        mToolbarShare.setImageResource(R.drawable.ic_share_m_on_primary);
    }


    private void initButtons() {

        mToolbarShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a post with no description and opens ShareFragment as a dialog with it.
                FeedItem newPost = new FeedItem((short) 4);
                newPost.setUserId(mPreferenceManager.getString("uid", ""));
                newPost.setPremium(false);
                newPost.setCountryCode(mPreferenceManager.getString("country_code", ""));

                ShareFragment shareFragment = ShareFragment.newInstance(newPost, 0);
                shareFragment.show(getSupportFragmentManager(), "share_dialog_fragment");
            }
        });

        mToolbarSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The filter is stored even when it is empty, but only a non-empty query reloads
                // the board. Returning false leaves the submit to the SearchView's default
                // handling.
                mGameFilter = query;
                if (!TextUtils.isEmpty(query)) {
                    generateUrl();
                    mLeaderboardWeb.loadUrl(mUrl);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each change cancels the pending reload. Clearing the text stops there, and the
                // board stays until the close button reloads it. For example, typing a then b
                // quickly posts a reload for a, cancels it, and reloads once 500 ms after b.
                mGameFilter = newText;
                mTypingHandler.removeCallbacksAndMessages(null);
                if (TextUtils.isEmpty(newText)) {
                    return false;
                }
                mTypingHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        generateUrl();
                        mLeaderboardWeb.loadUrl(mUrl);
                    }
                }, TYPING_INTERVAL_MILISECONDS);

                return true;

            }
        });

        mSearchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty submit does not reload on its own, so the filter is reset and the
                // board is reloaded explicitly here.
                mToolbarSearch.setQuery("", true);
                mGameFilter = "";
                generateUrl();
                mLeaderboardWeb.loadUrl(mUrl);
                KeyboardUtils.hideKeyboard(GamesLeaderboardActivity.this);

            }
        });


        // Guests get onGuestClickListener instead. This must follow the listeners above so it
        // replaces them.
        if (GeneralManager.isGuest) {
            mToolbarShare.setOnClickListener(onGuestClickListener);
            mToolbarSearch.setOnClickListener(onGuestClickListener);
            mSearchClose.setOnClickListener(onGuestClickListener);
        }
    }


    /**
     * Scrolls to the top at once and again 100 ms later, so any scroll that happens in between is
     * also reset.
     */
    public void scrollToTop() {

        if (mLeaderboardWeb != null) {

            mLeaderboardWeb.scrollTo(0, 0);
            mLeaderboardWeb.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLeaderboardWeb.scrollTo(0, 0);

                }
            }, 100);
        }
    }


    /**
     * Only the filter is encoded; the game code and id go in as stored. For example, filter a b,
     * code g1 and id 7 end the URL with game_filter=a%20b&game_code=g1&leaderboardid=7.
     */
    private void generateUrl() {

        // The server is read now, as the settings can switch it after this class is loaded.
        mUrl = RestDataManager.BASE_URL + GAMEZOP_LEADERBOARD + mPreferenceManager.getString("uid", "")
                + GAME_FILTER_Q + Uri.encode(mGameFilter)
                + GAME_CODE_Q + mGameCode
                + LEADERBOARDID_Q + mLeaderboardId;

    }

    private void generateUrlQuaries() {
        // Reads the URL the WebView shows now, which may differ from mUrl after links inside the
        // page. A missing parameter sets the field to null.
        Uri uri = Uri.parse(mLeaderboardWeb.getUrl());
        if (uri != null) {
            mGameCode = uri.getQueryParameter(GAME_CODE);
            mLeaderboardId = uri.getQueryParameter(LEADERBOARDID);
        }
    }




}
