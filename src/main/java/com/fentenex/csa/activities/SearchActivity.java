/*
 * Shows a search screen whose results come from one of four sources picked by a radio group: the
 * user's recent picks, people, moments (hashtags) or groups. Typing in the toolbar SearchView
 * either filters the saved recent list locally through ResultFilter or, after a short debounce,
 * asks mDataManager for a remote search. Remote pages come back through the EventBus handler
 * onMessageEvent, which fills mSearchResults, the one list SearchAdapter reads for every row.
 * Tapping a row opens the matching screen and adds that result to mRecentResults, which is read
 * from the "search_last" preference in handleIntent and written back in onDestroy. onCreate must
 * build the views and adapter before handleIntent runs, because handleIntent sets mSearchResults
 * and updates mListEmpty.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.SearchResult;
import com.fentenex.core.model.SearchResults;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps two result sets: mSearchResults is what the list shows at any moment, and mRecentResults
 * is the history of tapped results that the recent tab and its filter read from.
 */
public class SearchActivity extends FentenexBaseActivity {

    private static final String TAG = "SearchActivity";
    /**
     * Debounce delay for remote searches while typing; each keystroke cancels the pending request
     * and restarts this wait.
     */
    private static final int TYPING_INTERVAL_MILISECONDS = 500; // 500ms
    /**
     * Cap on history entries written to preferences in onDestroy; with 130 entries only the first
     * 100 are saved.
     */
    private static final int MAX_RECENT_RESULTS = 100;

    /**
     * Backing list for SearchAdapter; it is replaced with a new object on tab switches and empty
     * queries, and stays null until handleIntent runs, which is why the adapter checks it for
     * null.
     */
    private SearchResults mSearchResults;
    /**
     * Tapped results history, loaded from the "search_last" JSON preference and extended by row
     * clicks.
     */
    private SearchResults mRecentResults;
    /**
     * Allows only one next-page request at a time while scrolling; set when a page is requested,
     * cleared by a non-empty response, onResume, a new query or a tab switch.
     */
    private boolean isLoadingMore = false;
    /**
     * Current query text; the adapter also uses it to colour the matching part of each name, so it
     * is kept non-null ("" when there is no query).
     */
    public String mSearchString;
    /**
     * Page number of the last response; scroll paging asks for mCurrentPage + 1.
     */
    private int mCurrentPage;

    /**
     * Main-thread handler that holds the delayed search runnables so they can be cancelled
     * together.
     */
    private Handler mTypingHandler;

    private SearchView mToolbarSearch;
    private RecyclerView mSearchRecyclerView;
    private TextView mListEmpty;
    private RadioGroup mSearchRG;
    private RadioButton mRecentRB;
    private RadioButton mPeopleRB;
    private RadioButton mMomentRB;
    private RadioButton mGroupRB;
    private ProgressBar mProgressBar;

    private LinearLayoutManager mSearchLinearLayoutManager;
    private SearchAdapter mSearchAdapter;
    private Toolbar mToolbar;

    /**
     * Shared Gson used to read and write the history JSON and to rebuild group objects from maps.
     */
    private Gson mGson;

    /**
     * --------------------------------------------------
     * ACTIVITY LIFE AND EVENTS
     * *
     * --------------------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mTypingHandler = new Handler();
        mGson = new Gson();

        // initUI must run first because initButtons attaches listeners to the views and adapter it
        // creates; handleIntent runs last since it fills mSearchResults and writes to mListEmpty.
        initUI();
        initButtons();

        handleIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Google Analytics
        googleAnalyticsSendScreen("/m/NewSearch");

        // Clears a flag that may have been left set, so scroll paging can request pages again
        // after the screen comes back.
        isLoadingMore = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the history as a JSON array under "search_last", the key handleIntent reads with
     * default "[]". Only the head of the list is kept: with 130 entries subList(0, 100) stores the
     * first 100. This runs before super.onDestroy.
     */
    @Override
    public void onDestroy() {

        // update in pref only the top MAX RECENT RESULTS
        mPreferenceManager.setString("search_last", mGson.toJson(mRecentResults.getSearchResults().size()> MAX_RECENT_RESULTS?mRecentResults.getSearchResults().subList(0, MAX_RECENT_RESULTS): mRecentResults.getSearchResults()));

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up arrow: the keyboard is hidden first so it does not stay open over the previous
            // screen, then the activity goes back and finishes.
            case android.R.id.home:
                KeyboardUtils.hideKeyboard(SearchActivity.this);
                onBackPressed();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * EVENTBUS & WEBSERVICES RESPONSES HANDLING
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchResults searchResults) {

        // Receives search pages posted by the data layer on the main thread; a null payload or
        // null list is ignored, so the progress bar stays visible in that case.
        if (searchResults != null && searchResults.getSearchResults() != null) {

            // Only a non-empty page clears isLoadingMore, so after an empty page the scroll
            // listener makes no more page requests until something else resets the flag.
            if (searchResults.getSearchResults().size() > 0) {
                isLoadingMore = false;
            }

            mProgressBar.setVisibility(View.GONE);
            mCurrentPage = searchResults.getPageNum();
            // Page 0 replaces the shown list and later pages append to it; for example, a response
            // with pageNum 2 adds its rows after the rows already shown from pages 0 and 1.
            if (mCurrentPage == 0) {
                mSearchResults.setSearchResults(searchResults.getSearchResults());
            } else {
                mSearchResults.addResults(searchResults.getSearchResults());
            }
            mSearchAdapter.notifyDataSetChanged();

            // Checks the count after the merge so the "no results" text reflects the whole list,
            // not only this page.
            if (mSearchAdapter.getItemCount() == 0) {
                mListEmpty.setVisibility(View.VISIBLE);
                mListEmpty.setText(getString(R.string.no_search_results_have_been_found));
            } else {
                mListEmpty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * --------------------------------------------------
     * METHODS
     * *
     * --------------------------------------------------
     */

    private void handleIntent() {

        // An optional "searchString" extra from the caller starts a people search right away;
        // without it the screen opens on the saved history.
        mSearchString = getIntent().getStringExtra("searchString");
        //retrieve recent results from pref
        ArrayList<SearchResult> arrayList = new ArrayList<SearchResult>(Arrays.asList((mGson.fromJson(mPreferenceManager.getString("search_last", "[]"), SearchResult[].class))));
        // The history is rebuilt from the preference JSON; the default "[]" gives an empty list on
        // first use.
        mRecentResults = new SearchResults(arrayList);
        // With a caller query the list starts empty and is filled when the response reaches
        // onMessageEvent.
        if (mSearchString != null) {
            mSearchResults = new SearchResults(new ArrayList<SearchResult>());
            mDataManager.requestProfileList((short) 60, (short) 0, (short) 0, false, mSearchString, null, mGeneralManager.getLocationManager().getLocation());
        } else {
            // Without a query the shown list starts from the history entries, and the prompt
            // appears only when there are none.
            mSearchResults = new SearchResults(mRecentResults.getSearchResults());
            if (mSearchResults.getSearchResults() == null || mSearchResults.getSearchResults().size() == 0) {
                mListEmpty.setVisibility(View.VISIBLE);
                mListEmpty.setText(getString(R.string.see_your_previous_searches));
            } else {
                mListEmpty.setVisibility(View.GONE);
            }
            // Setting "" rather than leaving null lets the adapter's indexOf highlighting and the
            // TextUtils checks in the listeners run without a null check.
            mSearchString = "";
        }
    }

    private void initUI() {

        // Looks up each view once; the rest of the class reads these fields and never looks the
        // views up again.
        mToolbar = findViewById(R.id.toolbar_search_lo);
        mToolbarSearch = findViewById(R.id.toolbar_search);
        mSearchRecyclerView = findViewById(R.id.search_recycler);
        mSearchRG = findViewById(R.id.search_radiogroup);
        mRecentRB = findViewById(R.id.search_recent);
        mPeopleRB = findViewById(R.id.search_people);
        mMomentRB = findViewById(R.id.search_moments);
        mGroupRB = findViewById(R.id.search_groups);
        mListEmpty = findViewById(R.id.search_empty_text);
        mProgressBar = findViewById(R.id.search_progressbar);

        // Set view elements
        EditText searchEditText = mToolbarSearch.findViewById(R.id.search_src_text);
        // search_src_text is the SearchView's inner text field; it is styled here because
        // SearchView offers no direct setter for text colour or size.
        searchEditText.setTextColor(ContextCompat.getColor(this, R.color.white));
        searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.hint3));
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        // search_plate is the SearchView's underline background; MULTIPLY tints it with the hint
        // colour.
        View underline = mToolbarSearch.findViewById(R.id.search_plate);
        underline.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.hint3), PorterDuff.Mode.MULTIPLY);
        // Expands the SearchView, then clears focus and requests focus from touch, so it shows as
        // an open field on entry.
        mToolbarSearch.setIconifiedByDefault(true);
        mToolbarSearch.setFocusable(true);
        mToolbarSearch.setIconified(false);
        mToolbarSearch.clearFocus();
        mToolbarSearch.requestFocusFromTouch();

        // Set RecyclerView
        mSearchLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // The same layout manager is read by the scroll listener to decide when the end of the
        // list is reached.
        mSearchRecyclerView.setLayoutManager(mSearchLinearLayoutManager);
        mSearchRecyclerView.addItemDecoration(new ItemDecorationDivider(this, 1, 2));

        // Set Adapter
        mSearchAdapter = new SearchAdapter();
        mSearchRecyclerView.setAdapter(mSearchAdapter);

        // Change actionBar
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // Showing the up arrow makes presses arrive as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {

        // SearchView
        mToolbarSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // On submit the current tab decides the action: the recent tab filters locally,
                // and the other tabs start a page-0 remote request.
                mSearchString = query;
                if (!TextUtils.isEmpty(mSearchString)) {
                    switch (mSearchRG.getCheckedRadioButtonId()) {
                        case R.id.search_recent:
                            // If no history entry matches, clicking the people button switches
                            // tabs, and the tab listener then runs a people search with the same
                            // text.
                            mSearchAdapter.getFilter().filter(mSearchString, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int count) {
                                    if (count == 0) {
                                        mPeopleRB.performClick();
                                    }
                                }
                            });
                            break;

                        case R.id.search_people:
                            mDataManager.requestSearchProfiles(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                            mProgressBar.setVisibility(View.VISIBLE);
                            break;

                        case R.id.search_moments:
                            // A query that is only "#" is not sent as a hashtag search, and the
                            // progress bar stays hidden.
                            if (!mSearchString.equals("#")) {
                                mDataManager.requestSearchHashtags(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                            break;

                        case R.id.search_groups:
                            mDataManager.requestSearchGroups(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                            mProgressBar.setVisibility(View.VISIBLE);
                            break;
                    }
                    // Any new query restarts paging from page 0 and allows the next scroll
                    // request.
                    isLoadingMore = false;
                    mCurrentPage = 0;
                    return true;

                } else {
                    // An empty submit only reloads the full history in the recent tab; returning
                    // false leaves the submit to the SearchView's default handling.
                    if (mSearchRG.getCheckedRadioButtonId() == R.id.search_recent) {
                        mSearchResults = new SearchResults(mRecentResults.getSearchResults());
                        mSearchAdapter.getFilter().filter(mSearchString);
                    }
                    return false;
                }
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Stores each keystroke, and cancels every delayed search still pending from
                // earlier keystrokes.
                mSearchString = query;
                // With null as the token, removeCallbacksAndMessages drops every pending runnable;
                // typing "abc" quickly sends a single search for "abc" 500 ms after the last key.
                mTypingHandler.removeCallbacksAndMessages(null);

                if (!TextUtils.isEmpty(mSearchString)) {
                    switch (mSearchRG.getCheckedRadioButtonId()) {
                        case R.id.search_recent:
                            // Recent results are filtered at once with no delay because no network
                            // call is involved.
                            mSearchAdapter.getFilter().filter(mSearchString);
                            break;

                        case R.id.search_people:
                            mTypingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable reads mSearchString when it runs rather than
                                    // when it is posted, so it always searches the latest text.
                                    mDataManager.requestSearchProfiles(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                                    mProgressBar.setVisibility(View.VISIBLE);
                                }
                            }, TYPING_INTERVAL_MILISECONDS);
                            break;

                        case R.id.search_moments:
                            mTypingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Same rule as on submit: a bare "#" starts no hashtag
                                    // request.
                                    if (!mSearchString.equals("#")) {
                                        mDataManager.requestSearchHashtags(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                                        mProgressBar.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, TYPING_INTERVAL_MILISECONDS);
                            break;

                        case R.id.search_groups:
                            mTypingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mDataManager.requestSearchGroups(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                                    mProgressBar.setVisibility(View.VISIBLE);
                                }
                            }, TYPING_INTERVAL_MILISECONDS);
                            break;
                    }
                    isLoadingMore = false;
                    mCurrentPage = 0;
                    return true;

                } else {
                    // Clearing the text resets the shown list for the current tab and shows that
                    // tab's prompt: the full history for recent, and an empty list with a "type to
                    // search" message for the others.
                    switch (mSearchRG.getCheckedRadioButtonId()) {
                        case R.id.search_recent:
                            mSearchResults = new SearchResults(mRecentResults.getSearchResults());
                            // The prompt text is set in every case, but it is visible only when
                            // the history is empty.
                            mListEmpty.setVisibility(mSearchResults.getSearchResults().size() > 0 ? View.GONE : View.VISIBLE);
                            mListEmpty.setText(getString(R.string.see_your_previous_searches));
                            break;

                        case R.id.search_people:
                            mSearchResults = new SearchResults(new ArrayList<SearchResult>());
                            mListEmpty.setVisibility(View.VISIBLE);
                            mListEmpty.setText(getString(R.string.type_to_search_people));
                            break;

                        case R.id.search_moments:
                            mSearchResults = new SearchResults(new ArrayList<SearchResult>());
                            mListEmpty.setVisibility(View.VISIBLE);
                            mListEmpty.setText(getString(R.string.type_to_search_hashtags));
                            break;

                        case R.id.search_groups:
                            mSearchResults = new SearchResults(new ArrayList<SearchResult>());
                            mListEmpty.setVisibility(View.VISIBLE);
                            mListEmpty.setText(getString(R.string.type_to_search_groups));
                            break;
                    }

                    // Needed because each branch assigns a new list object that the adapter has
                    // not yet been told about.
                    mSearchAdapter.notifyDataSetChanged();
                    return false;
                }
            }
        });

        // SearchRecylclerView Scroll Listener
        mSearchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Scroll metrics, refreshed on every scroll callback and read only inside onScrolled.
            int firstVisibleItemPosition;
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = mSearchLinearLayoutManager.getChildCount();
                totalItemCount = mSearchLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mSearchLinearLayoutManager.findFirstVisibleItemPosition();

                // Scrolling down once the first row has left the top hides the keyboard to free
                // space for results.
                if (dy > 0 && firstVisibleItemPosition > 0) {
                    KeyboardUtils.hideKeyboard(SearchActivity.this);
                }

                // Paging is considered only once more than 10 results are shown, so short result
                // lists never trigger page requests.
                if (mSearchResults != null && mSearchResults.getSearchResults() != null && mSearchResults.getSearchResults().size() > 10) {
                    // End-of-list test: with 5 visible rows starting at position 20 and 25 rows in
                    // total, 5 + 20 >= 25, so the next page is requested.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && !isLoadingMore) {
                        // The recent tab has no case here, so no request is made for it, yet the
                        // flag below is still set.
                        switch (mSearchRG.getCheckedRadioButtonId()) {

                            case R.id.search_people:
                                mDataManager.requestSearchProfiles(mSearchString, mCurrentPage + 1, mGeneralManager.getLocationManager().getLocation());
                                mProgressBar.setVisibility(View.VISIBLE);
                                break;

                            case R.id.search_moments:
                                mDataManager.requestSearchHashtags(mSearchString, mCurrentPage + 1, mGeneralManager.getLocationManager().getLocation());
                                mProgressBar.setVisibility(View.VISIBLE);
                                break;

                            case R.id.search_groups:
                                mDataManager.requestSearchGroups(mSearchString, mCurrentPage + 1, mGeneralManager.getLocationManager().getLocation());
                                mProgressBar.setVisibility(View.VISIBLE);
                                break;
                        }
                        // Set right after the request so later scroll callbacks do not send the
                        // same page again before the response arrives.
                        isLoadingMore = true;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        mSearchRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The callback fires for state changes, and this check skips the call unless the
                // reported button is checked; an id of -1 (nothing checked) passes the check,
                // matches none of the branches, and only the reset steps run.
                if (!isChecked(group, checkedId)) {
                    return;
                }

                // reset and delete previous results
                mSearchResults = new SearchResults();

                if (checkedId == R.id.search_recent) {
                    googleAnalyticsSendEvent("NewSearch", "Toggle", "recent");
                    // The recent tab starts from the full history, and the current text is then
                    // applied through the filter, which publishes its list later on the UI thread.
                    mSearchResults = new SearchResults(mRecentResults.getSearchResults());
                    mSearchAdapter.getFilter().filter(mSearchString);

                    if (mSearchResults.getSearchResults() == null || mSearchResults.getSearchResults().size() == 0) {
                        mListEmpty.setVisibility(View.VISIBLE);
                        mListEmpty.setText(getString(R.string.see_your_previous_searches));
                    } else {
                        mListEmpty.setVisibility(View.GONE);
                    }

                } else if (checkedId == R.id.search_people) {
                    googleAnalyticsSendEvent("NewSearch", "Toggle", "people");
                    // Each remote tab starts empty and searches at once only if text is already
                    // typed; otherwise it shows its prompt.
                    mSearchResults = new SearchResults();
                    if (!TextUtils.isEmpty(mSearchString)) {
                        mDataManager.requestSearchProfiles(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mListEmpty.setVisibility(View.VISIBLE);
                        mListEmpty.setText(getString(R.string.type_to_search_people));
                    }

                } else if (checkedId == R.id.search_moments) {
                    googleAnalyticsSendEvent("NewSearch", "Toggle", "moments");
                    mSearchResults = new SearchResults();
                    if (!TextUtils.isEmpty(mSearchString)) {
                        mDataManager.requestSearchHashtags(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mListEmpty.setVisibility(View.VISIBLE);
                        mListEmpty.setText(getString(R.string.type_to_search_hashtags));
                    }

                } else if (checkedId == R.id.search_groups) {
                    googleAnalyticsSendEvent("NewSearch", "Toggle", "groups");
                    mSearchResults = new SearchResults();
                    if (!TextUtils.isEmpty(mSearchString)) {
                        mDataManager.requestSearchGroups(mSearchString, 0, mGeneralManager.getLocationManager().getLocation());
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mListEmpty.setVisibility(View.VISIBLE);
                        mListEmpty.setText(getString(R.string.type_to_search_groups));
                    }
                }

                // Drops cached row views kept from the previous tab before the new list is bound.
                mSearchRecyclerView.getRecycledViewPool().clear();
                mSearchAdapter.notifyDataSetChanged();
                // Switching tabs restarts paging so the new source begins again at page 0.
                isLoadingMore = false;
                mCurrentPage = 0;
            }

            private boolean isChecked(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    View radio = group.findViewById(checkedId);
                    if (radio instanceof RadioButton) {
                        return ((RadioButton) radio).isChecked();
                    }
                }
                return true;
            }
        });

        // Tapping this tab's button while it is checked scrolls the list back to the first row.
        mRecentRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecentRB.isChecked()) {
                    mSearchRecyclerView.smoothScrollToPosition(0);
                }
            }
        });

        mPeopleRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPeopleRB.isChecked()) {
                    mSearchRecyclerView.smoothScrollToPosition(0);
                }
            }
        });

        mMomentRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMomentRB.isChecked()) {
                    mSearchRecyclerView.smoothScrollToPosition(0);
                }
            }
        });

        mGroupRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGroupRB.isChecked()) {
                    mSearchRecyclerView.smoothScrollToPosition(0);
                }
            }
        });
    }

    /**
     * --------------------------------------------------
     * INNER CLASSES
     * *
     * --------------------------------------------------
     */

    // ADAPTER
    private class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> implements Filterable {

        /**
         * Inflater taken from the activity so row layouts use the activity's theme.
         */
        private LayoutInflater mInflater = LayoutInflater.from(SearchActivity.this);
        private ResultFilter resultFilter;

        /**
         * The result's type is used directly as the view type; onCreateViewHolder maps 1 to the
         * hashtag layout, 2 to the group layout, and any other value, such as 0 or 3, to the user
         * layout.
         */
        @Override
        public int getItemViewType(int position) {
            SearchResult result = mSearchResults.getSearchResults().get(position);
            return result.getType();
        }

        @NonNull
        @Override
        public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            switch (i) {
                case 1:
                    View viewHashtag = mInflater.inflate(R.layout.item_search_hashtag, viewGroup, false);
                    return new SearchViewHolder(viewHashtag);

                case 2:
                    View viewGroup2 = mInflater.inflate(R.layout.item_search_group, viewGroup, false);
                    return new SearchViewHolder(viewGroup2);

                default:
                    View viewUser = mInflater.inflate(R.layout.item_search_user, viewGroup, false);
                    return new SearchViewHolder(viewUser);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull SearchViewHolder holder, int i) {
            // The index is checked against the current list because the list object can be swapped
            // between a data change and the bind; an unmatched index leaves the row as it is.
            SearchResult searchResult = null;
            if (mSearchResults != null && mSearchResults.getSearchResults() != null && mSearchResults.getSearchResults().size() > i) {
                searchResult = mSearchResults.getSearchResults().get(i);
            }

            if (searchResult == null) {
                return;
            }

            switch (searchResult.getType()) {
                // Hashtag rows load an image from the asset URL preference when one is set, and
                // fall back to a picture generated from the row position when no image is set or
                // the load fails.
                case 1: // HASHTAG
                    holder.secondaryText.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(searchResult.getImageId())) {
                        GlideApp.with(SearchActivity.this).asDrawable()
                                .error(GeneralManager.generateHashtagPic(i))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_asset_url", "") + "img/misc/" + searchResult.getImageId())
                                .into(holder.image);
                    } else {
                        holder.image.setImageResource(GeneralManager.generateHashtagPic(i));
                    }
                    break;

                case 0: // PROFILE
                    holder.secondaryText.setVisibility(View.GONE);

                    // The team flag is shown only when the team id is non-empty and is not the
                    // literal text "null"; otherwise the view is made invisible rather than gone,
                    // so it keeps its space.
                    if (!TextUtils.isEmpty(searchResult.getTeamId()) && !searchResult.getTeamId().equalsIgnoreCase("null")) {
                        holder.flag.setVisibility(View.VISIBLE);
                        GlideApp.with(SearchActivity.this).asDrawable()
                                .error(R.color.grey3)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerInside()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + searchResult.getTeamId() + "/image_t_xxs.png")
                                .into(holder.flag);
                    } else {
                        holder.flag.setVisibility(View.INVISIBLE);
                    }

                    // A profile picture needs both the user id and the image id to build its path;
                    // if either is missing, the default avatar is used.
                    if (!TextUtils.isEmpty(searchResult.getId()) && !TextUtils.isEmpty(searchResult.getImageId())) {
                        GlideApp.with(SearchActivity.this).asDrawable()
                                .error(R.drawable.ic_profileimage_feed)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_user_url", "") + searchResult.getId() + "/profile/" + searchResult.getImageId() + "_r120.png")
                                .into(holder.image);
                    } else {
                        holder.image.setImageResource(R.drawable.ic_profileimage_feed);
                    }
                    break;

                // Team profiles bind the same way as plain profiles; they differ only in the
                // screen opened on click.
                case 3: // PROFILE TEAM
                    holder.secondaryText.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(searchResult.getTeamId()) && !searchResult.getTeamId().equalsIgnoreCase("null")) {
                        holder.flag.setVisibility(View.VISIBLE);
                        GlideApp.with(SearchActivity.this).asDrawable()
                                .error(R.color.grey3)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerInside()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + searchResult.getTeamId() + "/image_t_xxs.png")
                                .into(holder.flag);
                    } else {
                        holder.flag.setVisibility(View.INVISIBLE);
                    }

                    if (!TextUtils.isEmpty(searchResult.getId()) && !TextUtils.isEmpty(searchResult.getImageId())) {
                        GlideApp.with(SearchActivity.this).asDrawable()
                                .error(R.drawable.ic_profileimage_feed)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_user_url", "") + searchResult.getId() + "/profile/" + searchResult.getImageId() + "_r120.png")
                                .into(holder.image);
                    } else {
                        holder.image.setImageResource(R.drawable.ic_profileimage_feed);
                    }
                    break;

                case 2: // GROUP
                    holder.secondaryText.setVisibility(View.VISIBLE);
                    // Only group rows show the secondary line, filled with the member count
                    // through a format string.
                    holder.secondaryText.setText(String.format(getString(R.string.x_members), searchResult.getMembersNum()));

                    if (!TextUtils.isEmpty(searchResult.getId()) && !TextUtils.isEmpty(searchResult.getImageId())) {
                        GlideApp.with(SearchActivity.this).asDrawable()
                                .error(R.drawable.ic_group_default)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + searchResult.getId() + "/" + searchResult.getImageId() + getURLEnding("image"))
                                .into(holder.image);
                    } else {
                        holder.image.setImageResource(R.drawable.ic_group_default);
                    }
                    break;
            }

            // The match colouring repeats the case-insensitive search used by the filter: for the
            // name "Barcelona" and the query "cel", indexOf gives 3, so characters 3 to 5 are
            // coloured.
            if (!TextUtils.isEmpty(searchResult.getName())) {
                holder.name.setText(searchResult.getName());
                int matchIndex = searchResult.getName().toLowerCase().indexOf(mSearchString.toLowerCase());
                if (matchIndex >= 0) {
                    // Any exception from building the span is printed and the plain name set above
                    // stays.
                    try {
                        Spannable colorSpan = new SpannableString(searchResult.getName());
                        colorSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SearchActivity.this, R.color.primary)), matchIndex, matchIndex + mSearchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.name.setText(colorSpan, TextView.BufferType.SPANNABLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Trailing badge: the influencer icon wins over the verified icon, and 0 removes
                // any badge left on a recycled row.
                holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, searchResult.isInfluencer() ? R.drawable.ic_influencer_s : searchResult.isVerified() ? R.drawable.ic_verified_s : 0, 0);
            }

            // Final copy so the click listener captures this row's result and not a later one.
            final SearchResult result = searchResult;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (result != null) {
                        // The next screen scales up from the tapped row's bounds.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        switch (result.getType()) {
                            case 0:
                                googleAnalyticsSendEvent("NewSearch", "ViewProfile", "search");
                                // A profile whose id equals the stored "uid" opens the user's own
                                // profile screen instead of the generic one.
                                Intent intentProfile = new Intent(SearchActivity.this, result.getId().equals(mPreferenceManager.getString("uid", ""))? ProfileMyActivity.class:ProfileActivity.class);
                                intentProfile.putExtra("Profile", new ProfileItem(result));
                                ActivityCompat.startActivity(SearchActivity.this, intentProfile, options.toBundle());
                                break;

                            case 3:
                                googleAnalyticsSendEvent("NewSearch", "ViewProfile", "search");
                                Intent intentProfileTeam = new Intent(SearchActivity.this, ProfileTeamActivity.class);
                                intentProfileTeam.putExtra("Team", new ProfileItem(result));
                                ActivityCompat.startActivity(SearchActivity.this, intentProfileTeam, options.toBundle());
                                break;

                            case 1:
                                googleAnalyticsSendEvent("NewSearch", "Moment", "search");
                                Intent intentMoment = new Intent(SearchActivity.this, HashtagActivity.class);
                                intentMoment.putExtra("HashTag", result.getName());
                                ActivityCompat.startActivity(SearchActivity.this, intentMoment, options.toBundle());
                                break;

                            case 2:
                                googleAnalyticsSendEvent("NewSearch", "Group", "search");
                                GroupSuggestion groupSuggestion;
                                // The original object is a GroupSuggestion when it came straight
                                // from the search, but after Gson reads it back from saved history
                                // it is a LinkedTreeMap; the map is converted to a JSON tree and
                                // read again as a GroupSuggestion.
                                if (result.getOriginalObj() instanceof GroupSuggestion) {
                                    groupSuggestion = (GroupSuggestion) result.getOriginalObj();
                                    if (groupSuggestion.getGroup() != null) {
                                        groupSuggestion.getGroup().setJoinState(0);
                                    }
                                } else {
                                    LinkedTreeMap originalMap = (LinkedTreeMap) result.getOriginalObj();
                                    JsonObject object = mGson.toJsonTree(originalMap).getAsJsonObject();
                                    groupSuggestion = mGson.fromJson(object, GroupSuggestion.class);
                                    if (groupSuggestion.getGroup() != null) {
                                        groupSuggestion.getGroup().setJoinState(0);
                                    }
                                }
                                Intent intentGroupSuggestion = new Intent(SearchActivity.this, GroupJoinActivity.class);
                                intentGroupSuggestion.putExtra("GroupSuggestion", groupSuggestion);
                                ActivityCompat.startActivity(SearchActivity.this, intentGroupSuggestion, options.toBundle());
                                break;
                        }
                        // The history is updated after the next screen is launched, and for every
                        // row type, so onDestroy can save it.
                        mRecentResults.addResult(result, true);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returning 0 while mSearchResults or its list is null keeps RecyclerView from calling
            // getItemViewType, which has no null check.
            return mSearchResults != null && mSearchResults.getSearchResults() != null ? mSearchResults.getSearchResults().size() : 0;
        }

        @Override
        public Filter getFilter() {
            // One filter is created on first use and reused, so earlier filter requests on the
            // same instance can be superseded by newer ones.
            if (resultFilter == null) {
                resultFilter = new ResultFilter();
            }
            return resultFilter;
        }
    }

    // FILTER
    private class ResultFilter extends Filter {

        /**
         * Runs on the filter's worker thread; a non-empty constraint keeps history entries whose
         * name contains it, ignoring case, and an empty or null constraint returns the whole
         * history.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();

            if (constraint != null && constraint.length() > 0) {
                ArrayList<SearchResult> filterList = new ArrayList<>();

                for (SearchResult searchResult : mRecentResults.getSearchResults()) {
                    // Each entry's getName() is called here without a null check, unlike in the
                    // adapter, which checks the name before using it.
                    if (searchResult.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterList.add(searchResult);
                    }
                }

                filterResults.count = filterList.size();
                filterResults.values = filterList;

            } else {
                filterResults.count = mRecentResults.getSearchResults().size();
                filterResults.values = mRecentResults.getSearchResults();
            }

            return filterResults;
        }

        /**
         * Runs on the UI thread and puts the filtered list into the shared mSearchResults, so the
         * adapter shows only the matches.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            mSearchResults.setSearchResults((ArrayList<SearchResult>) results.values);
            mSearchAdapter.notifyDataSetChanged();

            // In the recent tab with typed text and no match, the empty view becomes a link that
            // switches to the people tab to search the server.
            if (mSearchRG.getCheckedRadioButtonId() == R.id.search_recent && !TextUtils.isEmpty(mSearchString) && mSearchResults != null && (mSearchResults.getSearchResults() == null || mSearchResults.getSearchResults().size() == 0)) {
                mListEmpty.setVisibility(View.VISIBLE);

                Spannable span = Spannable.Factory.getInstance().newSpannable(String.format(getString(R.string.click_to_see_more_search_results), mSearchString));
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        googleAnalyticsSendEvent("NewSearch", "Search", "link");
                        mPeopleRB.performClick();
                    }
                }, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mListEmpty.setText(span);
                // LinkMovementMethod is required for the ClickableSpan to receive taps on a
                // TextView.
                mListEmpty.setMovementMethod(LinkMovementMethod.getInstance());
                // A transparent highlight hides the coloured box the link would otherwise show
                // while pressed.
                mListEmpty.setHighlightColor(ContextCompat.getColor(SearchActivity.this, R.color.transparent));

            } else {
                mListEmpty.setVisibility(View.GONE);
            }
        }
    }

    // VIEWHOLDER
    private static class SearchViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView secondaryText;
        TextView follow;
        ImageView image;
        ImageView flag;
        ConstraintLayout LO;

        /**
         * The same ids are looked up in each of the three row layouts; views missing from a layout
         * come back as null, so onBindViewHolder uses flag only for profile types, which use the
         * user layout.
         */
        public SearchViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.search_name);
            secondaryText = itemView.findViewById(R.id.search_secondary);
            follow = itemView.findViewById(R.id.search_follow);
            image = itemView.findViewById(R.id.search_image);
            flag = itemView.findViewById(R.id.search_flag);
            LO = itemView.findViewById(R.id.search_lo);
        }
    }
}
