/*
 * Shows the user's chat inbox as a paged list of one-on-one and group conversations, topped by a
 * header row for pending message requests. Page requests go out through mDataManager on resume, on
 * a repeating timer, on pull-to-refresh and when scrolling reaches the end. The ChatConversations
 * event subscriber merges each result into mChatConversations. The inner adapter reads that object
 * directly on every count, type and bind call, so the handlers change it in place and then notify
 * the adapter. Position 0 must hold a type 0 header row, which is why the empty view appears when
 * only one row is left. Results from the chat and request screens update counters or remove rows,
 * and some system events remove conversations and show a message.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ChatConversations;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every list change goes through mChatConversations. initUI creates an empty one, and onCreate
 * replaces it with the saved copy when the screen is recreated.
 */
public class ConversationsActivity extends FentenexBaseActivity {

    /**
     * Log tag built from the simple class name. It is used by the conversations event handler.
     */
    private static final String TAG = ConversationsActivity.class.getSimpleName();

    /**
     * Bundle key for the serialized mChatConversations. onSaveInstanceState writes it and onCreate
     * reads it back, so both sides must use this same key.
     */
    static final String CONVERSATIONS = "conversations";

    /**
     * Request codes that onActivityResult compares against. Each branch also needs RESULT_OK.
     * Screens opened here with code 9309 match none of these codes, so their results only reach
     * super.
     */
    static final int CONVERSATIONREQUEST_REQUEST = 0x102;
    static final int GROUPJOIN_REQUEST = 0x103;
    static final int GROUPINVITATION_REQUEST = 0x104;
    static final int CHAT_ACTIVITY_REQUEST = 0x245;

    /**
     * Holds the rows, the unread and request counters, and the page info. Event handlers and click
     * listeners change it in place and then tell the adapter which index changed, or refresh the
     * whole list.
     */
    private ChatConversations mChatConversations;
    /**
     * Created once in initUI. Its swipe state is saved and restored through the Bundle together
     * with the list.
     */
    private ConversationAdapter mConversationAdapter;

    /**
     * Vertical layout manager. The conversations handler reads the first visible position from it,
     * and scrollToTop and the position restore both scroll through it.
     */
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Shared Glide builder with an error avatar, full disk caching, a circle crop and a crossfade.
     * createGroupView calls clone() before load() so that each row gets its own request and the
     * shared builder keeps no model.
     */
    private RequestBuilder<Drawable> imageItemRequest;
    /**
     * Size provider handed to the RecyclerViewPreloader set up in initUI.
     */
    private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider;

    /**
     * Drives the periodic refresh. initCyclicActions creates it and terminateCyclicActions sets it
     * back to null, so it exists only between onResume and onPause.
     */
    private Handler mCyclicHandler;

    /**
     * Blocks repeated next-page requests while the user keeps scrolling at the end of the list. It
     * is set when a page request goes out and cleared when a result adds rows or when the user
     * pulls to refresh.
     */
    private boolean isLoadingMore;
    /**
     * Last page requested. The scroll listener increments it before each load-more request, so the
     * first one asks for page 1. Pull-to-refresh sets it back to 0.
     */
    private int mPage;
    /**
     * Id sent back by the chat screen for a conversation deleted there. It is removed from the
     * list as soon as it arrives in onActivityResult.
     */
    private String mConverssationDeleteId;

    // ---------
    // Views
    // ---------
    private Toolbar mToolbar;
    /**
     * Custom title view. initUI writes the screen title here because the action bar's own title is
     * turned off.
     */
    private TextView mToolbarText;

    /**
     * The list itself. initUI attaches the adapter, divider, layout manager and preloader, and
     * initButtons attaches the paging scroll listener.
     */
    private RecyclerView mConversationsRecycler;

    /**
     * Empty-state block toggled by showEmpty. The image, subtext and two buttons inside it are all
     * hidden whenever it is shown.
     */
    private LinearLayout mConversationsEmptyLo;
    private ImageView mConversationsEmptyImage;
    private TextView mConversationsEmptyText, mConversationsEmptySubText;
    private Button mConversationsEmptyCreateGroup, mConversationsEmptyGroupSuggestions;

    /**
     * Shown when a next-page request goes out and hidden again at the end of every conversations
     * event.
     */
    private ProgressBar mProgressBar;
    /**
     * Pull-to-refresh layout. Its listener requests page 0, and the conversations handler stops
     * its spinner.
     */
    private FentenexSwipeRefreshLayout mPullRefreshLayout;

    /*
     *
     * Lifecycle methods - Start
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. initUI builds the views, the adapter and an empty
        // mChatConversations before initButtons attaches listeners to those views, and before the
        // restore step below touches the adapter.
        super.onCreate(savedInstanceState);

        /*1. Set content view*/
        setContentView(R.layout.activity_conversations);

        /*2. Init ui elements*/
        initUI();

        /*3. Init button listeners*/
        initButtons();

        // When the screen is recreated, the serialized list replaces the empty one from initUI.
        // The adapter reads the field on every call, so it picks up the restored data without
        // being rebuilt.
        if(savedInstanceState != null){
            /*Restore data for screen rotation*/
            mChatConversations = (ChatConversations) savedInstanceState.getSerializable(CONVERSATIONS);

            /*Restore adapter swipe states*/
            if(mConversationAdapter != null){
                // Restores which rows had their swipe actions open. The ViewBinderHelper reapplies
                // these states when the rows are bound.
                mConversationAdapter.restoreStates(savedInstanceState);
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * On every resume the refresh timer is restarted, and page 0 is requested at once if the app
     * is in the foreground and online.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Reports a screen view under this path on every resume, not just the first time the
        // screen opens.
        googleAnalyticsSendScreen("/m/Conversations");

        /*Start cyclic actions*/
        initCyclicActions();
    }

    /**
     * The timer is stopped before super so that no page-0 request gets posted while the screen is
     * paused.
     */
    @Override
    public void onPause(){
        /*Terminate conversation cyclic changes*/
        terminateCyclicActions();

        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // Writes the whole conversation list, including read states and counters, plus the swipe
        // states. onCreate restores them under the same keys.
        super.onSaveInstanceState(savedInstanceState);



        /*Save conversation items and read messages while screen rotating*/
        savedInstanceState.putSerializable(CONVERSATIONS, mChatConversations);

        //Save swipe states
        if(mConversationAdapter != null){
            // The swipe open/closed states go into the same Bundle, and restoreStates reads them
            // back in onCreate.
            mConversationAdapter.saveStates(savedInstanceState);
        }
    }

    /*
     *
     * Lifecycle methods - End
     */


    /*
     *
     * Menu items methods - Start
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conversations, menu);

        // Inflates menu_conversations. Its create group action is handled in
        // onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens group creation with request code 9309. No branch in onActivityResult handles
            // that code, so nothing on this screen changes when it returns.
            case R.id.action_create_group: {
                googleAnalyticsSendEvent("GroupChat", "info", "New group");
                startActivityForResult(new Intent(ConversationsActivity.this, GroupCreateMainActivity.class), 9309);
                return true;
            }
            default:
                // Any other item, such as the home arrow turned on in initUI, is left to the base
                // class.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each branch needs both its request code and RESULT_OK. The counter branches read the
     * "RequestNum" extra with a default of 0, so a result without that extra sets the matching
     * counter to 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        /*Conversations requests activated*/
        if(requestCode == CONVERSATIONREQUEST_REQUEST && resultCode == Activity.RESULT_OK){
            // The header row reads this count on its next bind. That happens with the next full
            // refresh, because no notify call is made here.
            mChatConversations.setMessageRequestNum(data.getIntExtra("RequestNum", 0));
        }

        if(requestCode == GROUPJOIN_REQUEST && resultCode == Activity.RESULT_OK){
            mChatConversations.setGroupJoinRequestNum(data.getIntExtra("RequestNum", 0));
        }

        if(requestCode == GROUPINVITATION_REQUEST && resultCode == Activity.RESULT_OK){
            mChatConversations.setGroupInvitationRequestNum(data.getIntExtra("RequestNum", 0));
        }

        /*Conversation deleted from chat screen*/
        if(requestCode == CHAT_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK){
            // The chat screen can send back the id of a conversation the user deleted there.
            // Without this step the row would stay in the list until the next page-0 merge.
            if(data.hasExtra("conversationDeleteId")){
                mConverssationDeleteId = data.getStringExtra("conversationDeleteId");
                // removeConversation gives back the removed row's index, or a negative value when
                // no row has that id. Only a valid index is passed to notifyItemRemoved.
                int index = mChatConversations.removeConversation(mConverssationDeleteId);
                if(index >= 0){
                    mConversationAdapter.notifyItemRemoved(index);
                }
            }
        }

        // super runs after this screen's own handling, so the base class also sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     *
     * Menu items methods - End
     */


    /*
     * Event bus methods - Start
     */

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent systemEvent){

        // Branches on the event's numeric code. Codes not handled here fall through to the base
        // class handler in the default case.
        switch (systemEvent.getEvent()){
            case 23:
                // Shows an error dialog titled with the delete_this_conversation string. The list
                // itself is not changed.
                showGeneralErrorDialog(getString(R.string.delete_this_conversation), "We couldn't delete this conversation", 0);

                break;
            case 22:
                // Both the list object and its inner list are checked, because this handler runs
                // on the posting thread and the list may be missing.
                if(mChatConversations != null && mChatConversations.getChatConversationList() != null){
                    String userId = systemEvent.getExtraData();
                    // Walks the list from the end so that removing row i never shifts a row that
                    // has not been checked yet. For example, with matches at 3 and 5, row 5 is
                    // removed first and index 3 is still correct for its own notifyItemRemoved.
                    for(int i = mChatConversations.getChatConversationList().size() - 1; i >= 0; i--){
                        ChatConversationItem conversationItem = mChatConversations.getChatConversationList().get(i);
                        // A row is removed when its fromUserId equals the event's extra data,
                        // ignoring case. The header row has no conversation item, so the null
                        // checks skip it.
                        if(conversationItem != null && conversationItem.getConversationItem() != null && userId != null && userId.equalsIgnoreCase(conversationItem.getConversationItem().getFromUserId())){
                            mChatConversations.getChatConversationList().remove(i);
                            mConversationAdapter.notifyItemRemoved(i);
                        }
                    }
                }

                break;
            case 139:
                if(mChatConversations != null && mChatConversations.getChatConversationList() != null && mConversationAdapter != null){
                    // The extra data holds the group's id, and the row is removed by that id.
                    String groupId = systemEvent.getExtraData();
                    int index = mChatConversations.removeConversation(groupId);
                    if(index >= 0){
                        mConversationAdapter.notifyItemRemoved(index);
                    }
                }

                // This message is shown even when no row matched the id.
                showShutterMessage(
                        getString(R.string.close_group),
                        getString(R.string.the_admin_closed_the_group),
                        0,
                        0,
                        null,
                        null,
                        null);
                break;
            case 138:
                if(mChatConversations != null && mChatConversations.getChatConversationList() != null && mConversationAdapter != null){
                    // The row is removed by the id in the extra data. The same index check as in
                    // the branch above guards the notify call.
                    int index = mChatConversations.removeConversation(systemEvent.getExtraData());
                    if(index >= 0){
                        mConversationAdapter.notifyItemRemoved(index);
                    }
                }

                // As in the branch above, the message is shown whether or not a row was removed.
                showShutterMessage(
                        getString(R.string.close_group),
                        getString(R.string.the_admin_removed_you),
                        0,
                        0,
                        null,
                        null,
                        null);
                break;
            default:
                super.onMessageEvent(systemEvent);
                break;
        }
    }

    /**
     * Runs on the main thread, so it can touch views. It merges a fetched page: it copies every
     * counter, adds the rows, keeps the user's scroll position, puts back the header row, and then
     * refreshes the empty view and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatConversations newConversations){

        // When either object is null nothing is merged, but the refresh spinner, empty view,
        // adapter and progress bar are still updated below.
        if(newConversations != null && mChatConversations != null){
            if(newConversations.getChatConversationList() != null){
                // All five counters are overwritten with the incoming values on every event,
                // whichever page it carries.
                mChatConversations.setUnreadConversations(newConversations.getUnreadConversations());
                mChatConversations.setUnreadGroupConversations(newConversations.getUnreadGroupConversations());
                mChatConversations.setMessageRequestNum(newConversations.getMessageRequestNum());
                mChatConversations.setGroupInvitationRequestNum(newConversations.getGroupInvitationRequestNum());
                mChatConversations.setGroupJoinRequestNum(newConversations.getGroupJoinRequestNum());

                // The second argument is true only for a page 0 result, which comes from refresh,
                // resume or the timer. The returned count of added rows drives both the scroll
                // shift and the load-more gate below.
                int newItems = mChatConversations.addChatConversations(newConversations.getChatConversationList(), newConversations.getPage() == 0);

                /*Preserve user position*/
                int conversationsNum = 0;
                int index = 0;
                int top = 0;
                if(mChatConversations != null && mChatConversations.getChatConversationList() != null && mChatConversations.getChatConversationList().size() > 0){
                    conversationsNum = mChatConversations.getChatConversationList().size();

                    // The first visible position and its pixel offset are read before the
                    // notifyDataSetChanged at the end of this method.
                    index = mLinearLayoutManager.findFirstVisibleItemPosition();
                    View firstChild = mConversationsRecycler.getChildAt(0);
                    // The offset is measured below the top padding. For example, a first child at
                    // top 40 with 16 px of padding gives top = 24, and that is restored as the
                    // scroll offset.
                    top = firstChild == null ? 0 : firstChild.getTop() - mConversationsRecycler.getPaddingTop();
                }

                if(conversationsNum > 0){
                    // For later pages the saved index moves by the number of new rows; for page 0
                    // it stays the same. The page comes from the stored mChatConversations. For
                    // example, index 7 with 10 new rows on page 2 scrolls to position 17 at the
                    // same offset.
                    final int finalIndex = index + (mChatConversations.getPage() > 0 ? newItems : 0);
                    final int finalTop = top;

                    // Posted so that the scroll runs after this handler returns, which is after
                    // the notifyDataSetChanged below.
                    mConversationsRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLinearLayoutManager.scrollToPositionWithOffset(finalIndex, finalTop);
                        }
                    });
                }

                // The gate is cleared only when rows were added. A page with no new rows leaves
                // isLoadingMore true, so no further page request is sent until pull-to-refresh
                // clears it.
                if(newItems > 0){
                    isLoadingMore = false;

                    Log.i(TAG, "onEvent Conversations newConversations > 0");

                }else {
                    Log.i(TAG, "onEvent Conversations newConversations = 0 " + newConversations.toString());
                }
            }

            /*Make sure the list starts with a header item*/
            if(mChatConversations != null && mChatConversations.getChatConversationList() != null){
                // A header is added when the list is empty or when row 0 is not type 0. If row 0
                // is null, no header is added.
                if( (mChatConversations.getChatConversationList().size() == 0) ||
                    (mChatConversations.getChatConversationList().get(0) != null && mChatConversations.getChatConversationList().get(0).getType() != 0)
                ){
                    // Synthetic header row: type 0, with null conversation and group items and a
                    // placeholder message. onCreateViewHolder turns type 0 into a
                    // HeaderViewHolder.
                    mChatConversations.getChatConversationList().add(0, new ChatConversationItem(
                            0,
                            null,
                            null,
                            new ConversationMessage(null,
                                    null,
                                    null,
                                    null,
                                    true,
                                    false)));
                }
            }
        }

        // Stops the pull-to-refresh spinner after every event, including one that was not merged.
        mPullRefreshLayout.setRefreshing(false);

        /*Toggle empty view if required: the header row alone means no conversation*/
        showEmpty(mConversationAdapter.getItemCount() <= 1);

        // A full refresh, because rows may have been added anywhere and the header inserted at
        // position 0.
        mConversationAdapter.notifyDataSetChanged();

        // Hides the load-more spinner shown by the scroll listener.
        mProgressBar.setVisibility(View.GONE);
    }
    /*
     * Event bus methods - End
     */

    private void initUI(){

        /*Toolbar*/
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        // initUI finds the views, builds the shared avatar request, creates an empty list when
        // none exists yet, and connects the adapter, divider, layout manager, preloader and
        // toolbar.
        mToolbarText = (TextView)findViewById(R.id.toolbar_title);

        mPullRefreshLayout = (FentenexSwipeRefreshLayout)findViewById(R.id.conversations_swipeRefreshLayout);

        /*Empty lo*/
        mConversationsEmptyLo = (LinearLayout)findViewById(R.id.conversations_empty_lo);
        mConversationsEmptyImage = (ImageView)findViewById(R.id.conversations_empty_image);
        mConversationsEmptyText = (TextView)findViewById(R.id.conversations_empty_text);
        mConversationsEmptySubText = (TextView)findViewById(R.id.conversations_empty_subtext);
        mConversationsEmptyCreateGroup = (Button)findViewById(R.id.conversations_empty_create_group);
        mConversationsEmptyGroupSuggestions = (Button)findViewById(R.id.conversations_empty_group_suggestions);

        mProgressBar = (ProgressBar)findViewById(R.id.conversations_round_progressbar);
        mConversationsRecycler = (RecyclerView)findViewById(R.id.conversations_recycler);

        // Glide requests are tied to this activity's lifecycle. The builder has no model yet; each
        // group row sets one on a clone.
        imageItemRequest = GlideApp.with(ConversationsActivity.this)
                .asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        preloadSizeProvider =
                new ViewPreloadSizeProvider<>();

        // On a fresh start, and also before a restore, this creates an empty list. When the screen
        // is recreated, onCreate then overwrites it with the saved copy.
        if(mChatConversations == null){
            mChatConversations = new ChatConversations(generateLastConversations());
        }

        // Adds the divider drawn between rows.
        mConversationsRecycler.addItemDecoration(new ItemDecorationDivider(ConversationsActivity.this, 1, 2));
        mLinearLayoutManager = new LinearLayoutManager(ConversationsActivity.this, LinearLayoutManager.VERTICAL, false);
        mConversationsRecycler.setLayoutManager(mLinearLayoutManager);
        mConversationAdapter = new ConversationAdapter();
        mConversationsRecycler.setAdapter(mConversationAdapter);
        // Glide preloads images for up to 4 items ahead of the scroll, using the adapter as its
        // model provider and the shared size provider.
        mConversationsRecycler.addOnScrollListener(
                new RecyclerViewPreloader(GlideApp.with(ConversationsActivity.this), mConversationAdapter, preloadSizeProvider, 4));

        setSupportActionBar(mToolbar);
        // Shows the up arrow. The default title is turned off because the text goes into
        // mToolbarText.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarText.setText(R.string.tab_conversations);
    }

    /**
     * initButtons attaches the paging scroll listener, the pull-to-refresh listener and the two
     * empty-view button listeners. It relies on initUI having found those views already.
     */
    private void initButtons(){

        /*Set on scroll listener*/
        mConversationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int firstVisibleItemPosition;
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The counts are read on every scroll callback, so they always match the current
                // layout.
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                if(mChatConversations != null && mChatConversations.getChatConversationList() != null){
                    // Paging is only considered once the list has more than 5 rows, header
                    // included. A list of 6 rows qualifies and one of 5 does not.
                    if ((mChatConversations.getChatConversationList().size() > 5)) {
                        // Fires when the last visible row reaches the end of the list. For
                        // example, first visible 15 plus 5 visible gives 20, which is at least a
                        // total of 20.
                        if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {
                            if (!isLoadingMore) {
                                // mPage is incremented before the call, so the request asks for
                                // the next page. The gate is set right after, so the next scroll
                                // callbacks send nothing more.
                                mDataManager.requestChatConversations(++mPage, mGeneralManager.getLocationManager().getLocation());
                                isLoadingMore = true;

                                mProgressBar.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                }
            }
        });

         /*Pull to refresh callback*/
        mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Refresh goes back to page 0 and clears the gate, which lets load-more fire again
                // after a page that added no rows.
                mPage = 0;

                mDataManager.requestChatConversations(0, mGeneralManager.getLocationManager().getLocation());

                isLoadingMore = false;

            }
        });

         /*Create group callback*/
        mConversationsEmptyCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("GroupChat", "info", "New group");

                // Opens group creation with request code 9309. The scale-up animation grows from
                // the tapped button's bounds.
                Intent intent = new Intent(ConversationsActivity.this, GroupCreateMainActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(v, 0, 0,
                                v.getWidth(),
                                v.getHeight());

                ActivityCompat.startActivityForResult(ConversationsActivity.this, intent, 9309, options.toBundle());

            }
        });

        /*Group suggestions callback*/
        mConversationsEmptyGroupSuggestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens group suggestions with the same 9309 code and the same kind of scale-up
                // animation from the button.
                Intent i = new Intent(ConversationsActivity.this, GroupSuggestionActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivityForResult(ConversationsActivity.this, i, 9309, options.toBundle());
            }
        });
    }

    /**
     * When shown, only the "inbox is empty" text stays visible, at 16 sp. The image, subtext and
     * both buttons are set to GONE on every call.
     */
    public void showEmpty(boolean show){
        if(show){
            mConversationsEmptyLo.setVisibility(View.VISIBLE);
            mConversationsEmptyText.setText(getString(R.string.your_inbox_is_empty));
            mConversationsEmptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            mConversationsEmptyImage.setVisibility(View.GONE);
            mConversationsEmptyCreateGroup.setVisibility(View.GONE);
            mConversationsEmptySubText.setVisibility(View.GONE);
            mConversationsEmptyGroupSuggestions.setVisibility(View.GONE);
        }else {
            mConversationsEmptyLo.setVisibility(View.GONE);
        }
    }

    /**
     * The handler is reused if one exists. Any pending runner is removed before posting, so
     * repeated resumes never queue it twice.
     */
    private void initCyclicActions(){
        if(mCyclicHandler == null){
            mCyclicHandler = new Handler();
        }

        mCyclicHandler.removeCallbacks(cyclicRunner);
        // The preference holds seconds. The default of 60 becomes a 60000 ms delay.
        mCyclicHandler.postDelayed(cyclicRunner, mPreferenceManager.getInt("feed_refresh_interval", 60)*1000);

        // Requests page 0 right away if the app is in the foreground and online, instead of
        // waiting for the first timer tick.
        if(mGeneralManager.isAppInForeground() && mGeneralManager.isOnline()){
            mDataManager.requestChatConversations(0, mGeneralManager.getLocationManager().getLocation());
        }
    }

    /**
     * Removes the pending runner and drops the handler, so the next initCyclicActions starts with
     * a new one.
     */
    private void terminateCyclicActions(){
        if(mCyclicHandler != null){
            mCyclicHandler.removeCallbacks(cyclicRunner);
            mCyclicHandler = null;
        }
    }

    /**
     * Reschedules itself on every run, whether or not a request was sent. The interval is read
     * again each time, so a changed preference takes effect from the next cycle.
     */
    private Runnable cyclicRunner = new Runnable() {

        @Override
        public void run() {

            // The request is skipped when the app is in the background or offline, but the timer
            // keeps running.
            if(mGeneralManager.isAppInForeground() && mGeneralManager.isOnline()){
                mDataManager.requestChatConversations(0, mGeneralManager.getLocationManager().getLocation());
            }

            mCyclicHandler.postDelayed(this, mPreferenceManager.getInt("feed_refresh_interval", 60)*1000);
        }
    };

    /**
     * The list always starts empty. Rows arrive only through the conversations event.
     */
    private LinkedList<ChatConversationItem> generateLastConversations(){
        return new LinkedList<>();
    }

    /**
     * Smooth-scrolls to the top, then jumps directly to position 0 after 300 ms, so the list ends
     * at the top wherever the smooth scroll stopped.
     */
    public void scrollToTop(){
        if(mConversationsRecycler != null){
            mConversationsRecycler.smoothScrollToPosition(0);
            mConversationsRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLinearLayoutManager.scrollToPosition(0);
                }
            }, 300);
        }
    }

    /**
     * Reads mChatConversations on every call. Type 0 rows are the header, type 2 rows are groups
     * and all other types are one-on-one chats. It also supplies the list to the Glide preloader.
     */
    private class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ChatConversationItem> {

        private GroupSuggestionHorizontalAdapter mSuggestionsAdapter;
        /**
         * Tracks the swipe open/closed state of each conversation id. That state goes into the
         * Bundle through saveStates and restoreStates.
         */
        private ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
        /**
         * Center crop plus rounded corners of 7 dp converted to pixels and truncated. For example,
         * at density 2.625 that is 18.375, which becomes 18 px. It is applied only to group
         * images.
         */
        private RequestOptions roundedRequestOptions;

        public ConversationAdapter(){
            roundedRequestOptions = new RequestOptions();
            roundedRequestOptions = roundedRequestOptions.transforms(new CenterCrop(), new RoundedCorners((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, getResources().getDisplayMetrics())));
        }

        public void saveStates(Bundle outState) {
            viewBinderHelper.saveStates(outState);
        }

        public void restoreStates(Bundle inState) {
            viewBinderHelper.restoreStates(inState);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the list object or its inner list is null, or when the list is empty.
            return (mChatConversations != null &&
                    mChatConversations.getChatConversationList() != null &&
                    mChatConversations.getChatConversationList().size() > 0) ?
                    mChatConversations.getChatConversationList().size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the row position.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
                // The type is read from the row itself. getItemCount is 0 whenever the list is
                // null, so binding only reaches this with a list present.
                return mChatConversations.getChatConversationList().get(position).getType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates the header layout and type 2 the group layout. Every other type uses
            // the one-on-one layout.
            switch (viewType) {
                case 0:
                    View convertView = getLayoutInflater().inflate(R.layout.item_conversation_header, parent, false);
                    return new HeaderViewHolder(convertView);
                case 2:
                    convertView = getLayoutInflater().inflate(R.layout.item_conversation_group, parent, false);
                    return new ConversationGroupViewHolder(convertView);
                default:
                    convertView = getLayoutInflater().inflate(R.layout.item_conversation, parent, false);
                    return new ConversationViewHolder(convertView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            // The row is looked up by the bound position. The click listeners created below
            // capture that position.
            final ChatConversationItem chatConversationItem = mChatConversations.getChatConversationList().get(position);

            // The default label comes before case 2 but still matches only types other than 0 and
            // 2, because Java matches case labels no matter what order they are written in.
            switch (getItemViewType(position)) {
                case 0:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    createHeaderView(headerViewHolder);

                    break;
                default:
                    final ConversationViewHolder conversationViewHolder = (ConversationViewHolder) holder;
                    final ConversationItem conversationItem = chatConversationItem.getConversationItem();
                    // Binds swipe state by conversation id, so the state follows the data instead
                    // of the recycled view.
                    viewBinderHelper.bind(
                            conversationViewHolder.swipeLayout,
                            conversationItem.getId());

                    createOneOnOneView(conversationViewHolder, conversationItem, position);

                    break;
                case 2:
                    final ConversationGroupViewHolder conversationGroupViewHolder = (ConversationGroupViewHolder) holder;
                    viewBinderHelper.bind(
                            conversationGroupViewHolder.swipeLayout,
                            chatConversationItem.getConversationItem().getId());
                    createGroupView(conversationGroupViewHolder, chatConversationItem, position);

                    break;
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            LinearLayout requestLo, groupInvitationLo, groupJoinLo;
            TextView requestText, groupInvitationText, groupJoinText;

            public HeaderViewHolder(View convertView) {
                super(convertView);

                // Each row is set to full width with wrapping height.
                convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                requestLo = (LinearLayout)convertView.findViewById(R.id.conversationitem_header_request_lo);
                requestText = (TextView) convertView.findViewById(R.id.conversationitem_header_request_text);

                groupInvitationLo = (LinearLayout)convertView.findViewById(R.id.conversationitem_header_groupinvitations_lo);
                groupJoinLo = (LinearLayout)convertView.findViewById(R.id.conversationitem_header_groupjoin_lo);
                groupInvitationText = (TextView) convertView.findViewById(R.id.conversationitem_header_groupinvitations_text);
                groupJoinText = (TextView) convertView.findViewById(R.id.conversationitem_header_groupjoin_text);
            }
        }

        private class ConversationViewHolder extends RecyclerView.ViewHolder {

            ImageView image, flag;
            TextView name, message, unread, timeAgo;
            ImageButton settings;
            Button more, delete;
            SwipeRevealLayout swipeLayout;
            ConstraintLayout frontLayout;

            public ConversationViewHolder(View convertView) {
                super(convertView);

                // Same full-width, wrapping-height layout params as the header.
                convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                image = (ImageView) convertView.findViewById(R.id.conversationitem_image);
                flag = (ImageView) convertView.findViewById(R.id.conversationitem_flag);
                name = (TextView) convertView.findViewById(R.id.conversationitem_name);
                message = (TextView) convertView.findViewById(R.id.conversationitem_message);
                unread = (TextView) convertView.findViewById(R.id.conversationitem_unread_num);
                timeAgo = (TextView) convertView.findViewById(R.id.conversationitem_time);
                settings = (ImageButton) convertView.findViewById(R.id.conversationitem_settings);
                more = (Button) convertView.findViewById(R.id.conversationitem_more);
                delete = (Button) convertView.findViewById(R.id.conversationitem_delete);
                swipeLayout = (SwipeRevealLayout) convertView.findViewById(R.id.conversationitem_swipe_lo);
                frontLayout = (ConstraintLayout) convertView.findViewById(R.id.conversationitem_front_lo);
            }

        }

        private class ConversationGroupViewHolder extends RecyclerView.ViewHolder {

            ImageView image, messageImage;
            TextView  name, messageName, messageText, unread, timeAgo, members;
            ImageButton settings, muted;
            SwipeRevealLayout swipeLayout;
            Button leave, mute, info;
            ConstraintLayout frontLayout;

            public ConversationGroupViewHolder(View convertView) {
                super(convertView);

                // Same full-width, wrapping-height layout params as the other holders.
                convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                swipeLayout = (SwipeRevealLayout) convertView.findViewById(R.id.conversationgroupitem_swipe_lo);
                frontLayout = (ConstraintLayout) convertView.findViewById(R.id.conversationgroupitem_lo);
                image = (ImageView) convertView.findViewById(R.id.conversationgroupitem_image);
                messageImage = (ImageView) convertView.findViewById(R.id.conversationgroupitem_message_image);
                name = (TextView) convertView.findViewById(R.id.conversationgroupitem_name);
                messageName = (TextView) convertView.findViewById(R.id.conversationgroupitem_message_name);
                messageText = (TextView) convertView.findViewById(R.id.conversationgroupitem_message_text);
                unread = (TextView) convertView.findViewById(R.id.conversationgroupitem_unread_num);
                timeAgo = (TextView) convertView.findViewById(R.id.conversationgroupitem_message_time);
                members = (TextView) convertView.findViewById(R.id.conversationgroupitem_members);
                settings = (ImageButton)convertView.findViewById(R.id.conversationgroupitem_settings);
                muted = (ImageButton)convertView.findViewById(R.id.conversationgroupitem_muted);
                leave = (Button)convertView.findViewById(R.id.conversationgroupitem_leave);
                mute = (Button)convertView.findViewById(R.id.conversationgroupitem_mute);
                info = (Button)convertView.findViewById(R.id.conversationgroupitem_info);

            }

        }

        private void createHeaderView(HeaderViewHolder headerViewHolder) {
            /*Messages request lo*/

            if(mChatConversations.getMessageRequestNum() > 0){
                headerViewHolder.requestLo.setVisibility(View.VISIBLE);
                // Formats the request count into its string and colors only the digits.
                Spannable spanReq = new SpannableString(String.format(getString(R.string.you_have_x_new_message_requests), mChatConversations.getMessageRequestNum()));
                // The span starts where "%d" sits in the unformatted string and is as long as the
                // count's digits. For example, with "%d" at index 9 and a count of 12, the span
                // covers characters 9 to 11.
                int indexReq = getString(R.string.you_have_x_new_message_requests).indexOf("%d");
                spanReq.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ConversationsActivity.this, R.color.secondary)), indexReq, indexReq + String.valueOf(mChatConversations.getMessageRequestNum()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                headerViewHolder.requestText.setText(spanReq);

                headerViewHolder.requestLo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the requests screen with the current count. Its RequestNum result
                        // updates the counter in onActivityResult.
                        startActivityForResult(new Intent(ConversationsActivity.this, ConversationRequestsActivity.class)
                                        .putExtra("requestNum", mChatConversations.getMessageRequestNum()),
                                CONVERSATIONREQUEST_REQUEST);
                    }
                });

            }else {
                headerViewHolder.requestLo.setVisibility(View.GONE);
            }

            // The group join and group invitation rows are always hidden here, whatever their
            // counters hold.
            headerViewHolder.groupJoinLo.setVisibility(View.GONE);
            headerViewHolder.groupInvitationLo.setVisibility(View.GONE);
            }

        /**
         * Rewrites every part of a recycled row: badge, flag, avatar, name, linked message, time
         * and all click handlers. The handlers capture this item and its position.
         */
        private void createOneOnOneView(final ConversationViewHolder holder, final ConversationItem conversationItem, final int position) {
            // Dragging is locked, so the actions open only through the settings button or a long
            // press.
            holder.swipeLayout.setLockDrag(true);

            holder.unread.setVisibility(conversationItem.getUnreadMessageNum() > 0 ? View.VISIBLE : View.GONE);
            // Counts of 100 or more show "99+". For example, 150 shows "99+" and 42 shows "42". A
            // count of 0 hides the badge.
            holder.unread.setText(conversationItem.getUnreadMessageNum() >= 100 ? "99+" : String.valueOf(conversationItem.getUnreadMessageNum()));

            // An empty team id, or the literal string "null", hides the flag but keeps its space
            // (INVISIBLE rather than GONE).
            if(!TextUtils.isEmpty(conversationItem.getTeamId()) && !conversationItem.getTeamId().equalsIgnoreCase("null")){
                holder.flag.setVisibility(View.VISIBLE);

                // The flag URL is the s3_asset_url preference plus teams/<teamId>/image_t_xxs.png.
                // A failed load shows grey3.
                GlideApp.with(ConversationsActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") +
                                "teams/" +
                                conversationItem.getTeamId() +
                                "/image_t_xxs.png")
                        .into(holder.flag);

            }else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            // The avatar loads only when both the user id and the picture id are present. The URL
            // is s3_user_url plus <userId>/profile/<pictureId>_r160.png.
            if(!TextUtils.isEmpty(conversationItem.getFromUserId()) && !TextUtils.isEmpty(conversationItem.getFromUserPictureId())){
                GlideApp.with(ConversationsActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + conversationItem.getFromUserId() + "/profile/" + conversationItem.getFromUserPictureId() + "_r160.png")
                        .into(holder.image);

            }else {
                // Clearing first cancels any load still running for this recycled view, so an
                // older image cannot replace the default one.
                GlideApp.with(ConversationsActivity.this).clear(holder.image);
                holder.image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.name.setText(conversationItem.getFromUserNickname());
            // The plain message is set first, because the mention search below reads the text back
            // from the view.
            holder.message.setText(( conversationItem.getLastMessage()));

            /*Link mentioned users*/
            if(conversationItem.getUserLinks() != null && conversationItem.getUserLinks().size() > 0){

                String message = holder.message.getText().toString();
                SpannableString spannable = new SpannableString(message);

                // end carries the search position from one nickname to the next.
                int start = 0, end = 0;

                for (final UserLink link: conversationItem.getUserLinks()) {

                    String link_name = link.getNickname();

                    // Each nickname is searched from the end of the previous match, so repeated
                    // nicknames map to successive occurrences in list order. If a name is not
                    // found, no span is set, and the end is clamped to the message length.
                    start = message.indexOf(link_name, end);
                    if (start < 0) continue;
                    // The end is clamped to the message length. If a name does not fit after its
                    // start, the span stops at the last character.
                    end = (link_name.length() + start <= message.length()) ? start + link_name.length() : message.length();
                    // A tap on a mention opens the user's own profile screen when the link's user
                    // id equals the stored uid, and the general profile screen otherwise.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent i;
                            if(mPreferenceManager.getString("uid", "").equals(link.getUserId())){
                                i = new Intent(ConversationsActivity.this, ProfileMyActivity.class);
                            }else {
                                i = new Intent(ConversationsActivity.this, ProfileActivity.class);
                            }

                            // Only the id, nickname, picture id and country code come from the
                            // link. Every other field is zero, false, null or an empty array.
                            i.putExtra("Profile", new ProfileItem
                                    (link.getUserId(),
                                            link.getNickname(),
                                            link.getPictureId(),
                                            (short) 0,
                                            (short) 0,
                                            (short) 0,
                                            0,
                                            null,
                                            link.getCountryCode(),
                                            false,
                                            false,
                                            false,
                                            false,
                                            false,
                                            null,
                                            0,
                                            0,
                                            null,
                                            0,
                                            0,
                                            0,
                                            new int[]{}
                                    ));

                            startActivity(i);
                        }
                    }, start, end, 0);
                }

                holder.message.setText(spannable);
                // LinkMovementMethod is needed for the clickable spans to receive taps on the
                // TextView.
                holder.message.setMovementMethod(LinkMovementMethod.getInstance());
            }

            Linkify.addLinks(holder.message, Linkify.ALL);
            LinkifyHash.addLinks(holder.message, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(holder.message, AppRegex.SCHEME_PATTEN, "csa://");
            // The listener is set again on each bind. A tapped hashtag opens HashtagActivity with
            // the tag.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String tag) {
                    Intent i = new Intent(ConversationsActivity.this, HashtagActivity.class);
                    i.putExtra("HashTag", tag);
                    startActivity(i);
                }
            });

            if(!TextUtils.isEmpty(conversationItem.getLastUpdated())){
                try {
                    // The timestamp is parsed as a local date-time and then shifted by the default
                    // zone's offset at that instant. For example, in a zone at +02:00 a parsed
                    // 10:00 becomes 12:00 before the comparison.
                    long lastUpdateTime = TimeFormats.FORMATTERX.parseLocalDateTime(conversationItem.getLastUpdated()).toDate().getTime();
                    long nowTime = System.currentTimeMillis();
                    int timeOffset = TimeZone.getDefault().getOffset(lastUpdateTime);

                    lastUpdateTime = lastUpdateTime + timeOffset;

                    // Anything less than a minute old shows "now". For example, 30 seconds gives
                    // "now" and 5 minutes gives the relative text.
                    if((nowTime - lastUpdateTime) > DateUtils.MINUTE_IN_MILLIS){
                        holder.timeAgo.setText(DateUtils.getRelativeTimeSpanString(lastUpdateTime));
                    }else {
                        holder.timeAgo.setText(getString(R.string.now));
                    }

                } catch (Exception e) {
                    // Any parse failure blanks the time instead of breaking the bind.
                    e.printStackTrace();
                    holder.timeAgo.setText("");
                }
            }


            // A tap opens the chat only when the row's actions are closed; otherwise it just
            // closes them. Before opening, the row is marked read and rebound so the badge
            // disappears.
            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!holder.swipeLayout.isOpened()){
                        googleAnalyticsSendEvent("Chat", "Open", null);
                        conversationItem.setRead(true);
                        conversationItem.setUnreadMessageNum(0);
                        notifyItemChanged(position);

                        Intent intent = new Intent(ConversationsActivity.this, ChatActivity.class);
                        intent.putExtra("ConversationItem", conversationItem);
                        intent.putExtra("FilterType", "inbox");

                        final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                                mConversationsRecycler,
                                0, 0,
                                mConversationsRecycler.getWidth(),
                                mConversationsRecycler.getHeight());

                        // Started with CHAT_ACTIVITY_REQUEST, so a deletion made in the chat comes
                        // back and removes this row in onActivityResult.
                        ActivityCompat.startActivityForResult(ConversationsActivity.this, intent, CHAT_ACTIVITY_REQUEST, options.toBundle());

                    }else {
                        holder.swipeLayout.close(true);
                    }
                }
            });

            holder.frontLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true, so the long press is consumed after toggling the actions.
                    holder.settings.performClick();
                    return true;
                }
            });

            // Toggles the swipe actions. This button and the long press are the only ways to
            // reveal them, because dragging is locked.
            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.swipeLayout.isOpened()){
                        holder.swipeLayout.close(true);
                    }else {
                        holder.swipeLayout.open(true);
                    }
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Chat", "Delete", null);

                    // Sends the delete request for this user's inbox conversation, then removes
                    // the row locally. A full refresh follows because no index is computed here.
                    mDataManager.requestConversationDelete("inbox", conversationItem.getFromUserId());
                    mChatConversations.removeConversation(conversationItem);
                    mConversationAdapter.notifyDataSetChanged();
                }
            });

            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is built on each tap, anchored to the more button.
                    PopupMenu popup = new PopupMenu(ConversationsActivity.this, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()){
                                case R.id.menu_view_profile:
                                    googleAnalyticsSendEvent("Conversation", "ViewProfile", null);

                                    // The profile is built from the conversation item itself.
                                    ProfileItem profileItem = new ProfileItem(conversationItem);
                                    Intent i = new Intent(ConversationsActivity.this, ProfileActivity.class);
                                    i.putExtra("Profile", profileItem);
                                    final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                    ActivityCompat.startActivity(ConversationsActivity.this, i, options.toBundle());

                                    return true;
                                case R.id.menu_follow_profile:
                                    // After sending the follow request the item is marked favorite
                                    // locally, so the popup hides its second item from then on.
                                    mDataManager.requestProfileFollow(conversationItem.getFromUserId(), 0);
                                    conversationItem.setFavorite(true);
                                    googleAnalyticsSendEvent("Chat", "invite", null);

                                    return true;
                                case R.id.menu_block_user:
                                    // Sends the block request and removes the conversation
                                    // locally, followed by a full refresh.
                                    mDataManager.requestProfileBlock(conversationItem.getFromUserId());
                                    mChatConversations.removeConversation(conversationItem);
                                    mConversationAdapter.notifyDataSetChanged();
                                    googleAnalyticsSendEvent("Chat", "BlockUser", null);

                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });

                    popup.inflate(R.menu.popupmenu_conversation);
                    // The popup's second item is visible only while the conversation is not a
                    // favorite.
                    popup.getMenu().getItem(1).setVisible( !conversationItem.isFavorite() );
                    popup.show();
                }
            });
        }

        /**
         * Returns early when the row, its group or its conversation item is missing, which leaves
         * the recycled view showing whatever it showed before.
         */
        private void createGroupView(final ConversationGroupViewHolder holder, final ChatConversationItem chatConversationItem, final int position) {
            if(chatConversationItem == null || chatConversationItem.getGroupItem() == null || chatConversationItem.getConversationItem() == null ) return ;

            // As in one-on-one rows, the actions open only through the settings button or a long
            // press.
            holder.swipeLayout.setLockDrag(true);

            /*Group image*/

            if(!TextUtils.isEmpty(chatConversationItem.getGroupItem().getGroupId()) && !TextUtils.isEmpty(chatConversationItem.getGroupItem().getImageUrl())) {

                // The image URL is s3_user_url plus groups/<groupId>/<imageUrl>.jpg. It is cloned
                // from the shared circle-crop builder, and the rounded options are applied on top.
                imageItemRequest.clone().load( mPreferenceManager.getString("s3_user_url", "") + "groups/" + chatConversationItem.getGroupItem().getGroupId() + "/" + chatConversationItem.getGroupItem().getImageUrl() + ".jpg")
                        .apply(roundedRequestOptions)
                        .into(holder.image);

            }else {

                GlideApp.with(ConversationsActivity.this).clear(holder.image);
                // Clearing first stops an earlier load for this view from replacing the default
                // group image.
                holder.image.setImageResource(R.drawable.ic_group_default);
            }

            /*Group muted*/
            holder.muted.setVisibility(chatConversationItem.getConversationItem().isPushEnabled() ? View.GONE : View.VISIBLE);

            // The label and icon name the action a tap would take: "mute" while push is enabled
            // and "unmute" while it is off.
            holder.mute.setText(getString(chatConversationItem.getConversationItem().isPushEnabled() ? R.string.mute : R.string.unmute));
            holder.mute.setCompoundDrawablesWithIntrinsicBounds(0, chatConversationItem.getConversationItem().isPushEnabled() ? R.drawable.ic_conversations_mute : R.drawable.ic_conversations_unmute, 0, 0);

            /*Group name*/
            holder.name.setText(chatConversationItem.getGroupItem().getGroupName());

            /*Group participants*/
            final boolean isAdmin = mPreferenceManager.getString("uid", "").equals(chatConversationItem.getGroupItem().getGroupAdminId());

            // The user is admin when the stored uid equals the group's admin id. Admins also see "
            // | " and the admin label after the member count.
            if(isAdmin){
                Spannable spanAdmin = new SpannableString(getString(R.string.admin));
                Spannable span = new SpannableString(String.format(getString(R.string.x_members), chatConversationItem.getGroupItem().getMembersNum()) + " | " + spanAdmin);
                // Only the last characters, as many as the admin label has, are colored grey2. For
                // example, in "12 members | Admin" that is just "Admin".
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ConversationsActivity.this, R.color.grey2)), span.length() - spanAdmin.length(), span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.members.setText(span);

            }else {
                holder.members.setText(String.format(getString(R.string.x_members), chatConversationItem.getGroupItem().getMembersNum()));
            }

            /*Group unread messages number*/
            holder.unread.setVisibility(chatConversationItem.getConversationItem().getUnreadMessageNum() > 0 ? View.VISIBLE : View.GONE);
            // Same badge rule as one-on-one rows: 100 or more shows "99+" and 0 hides it.
            holder.unread.setText(chatConversationItem.getConversationItem().getUnreadMessageNum() >= 100 ? "99+" : String.valueOf(chatConversationItem.getConversationItem().getUnreadMessageNum()));

            /*Last message*/
            if(chatConversationItem.getLastMessage() != null){
                holder.messageName.setText(chatConversationItem.getLastMessage().getUsername());
                holder.messageName.setVisibility(View.VISIBLE);
                holder.messageText.setText(chatConversationItem.getLastMessage().getText());

                /*Set conversation last update time*/

                try {
                    if(chatConversationItem.getLastMessage().getCreated() != null){
                        // Same time rule as one-on-one rows: parse, shift by the zone offset, then
                        // "now" under a minute. A null created time leaves the previous text in
                        // place.
                        long lastUpdateTime = TimeFormats.FORMATTERX.parseLocalDateTime(chatConversationItem.getLastMessage().getCreated()).toDate().getTime();
                        long nowTime = System.currentTimeMillis();
                        int timeOffset = TimeZone.getDefault().getOffset(lastUpdateTime);

                        lastUpdateTime = lastUpdateTime + timeOffset;

                        if((nowTime - lastUpdateTime) > DateUtils.MINUTE_IN_MILLIS){
                            holder.timeAgo.setText(DateUtils.getRelativeTimeSpanString(lastUpdateTime));
                        }else {
                            holder.timeAgo.setText(getString(R.string.now));
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    holder.timeAgo.setText("");
                }

                /*Last message user image*/

                holder.messageImage.setVisibility(View.VISIBLE);

                // The sender's avatar uses the shared circle-crop builder without the rounded
                // options. The URL follows the same profile pattern as one-on-one avatars.
                if(!TextUtils.isEmpty(chatConversationItem.getLastMessage().getUserId()) && !TextUtils.isEmpty(chatConversationItem.getLastMessage().getUserImageId())){

                    imageItemRequest.clone().load( mPreferenceManager.getString("s3_user_url", "") + chatConversationItem.getLastMessage().getUserId() + "/profile/"  + chatConversationItem.getLastMessage().getUserImageId() + "_r160.png")
                            .into(holder.messageImage);

                }else {
                    GlideApp.with(ConversationsActivity.this).clear(holder.messageImage);
                    holder.messageImage.setImageResource(R.drawable.ic_profileimage_feed);
                }

            }else {

                // A group with no last message shows the prompt text, hides the sender name and
                // avatar, and blanks the time.
                holder.messageText.setText(getString(R.string.be_the_first_to_chat));
                holder.messageImage.setVisibility(View.INVISIBLE);
                holder.messageName.setVisibility(View.GONE);
                holder.timeAgo.setText("");
            }

            // Admins get a close button and other members a leave button, each with its own icon.
            // The click handler below uses the same isAdmin value.
            holder.leave.setText(isAdmin ? R.string.close_group : R.string.leave_group);
            holder.leave.setCompoundDrawablesWithIntrinsicBounds(0, isAdmin ? R.drawable.ic_conversations_close : R.drawable.ic_conversations_leave, 0, 0);

            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!holder.swipeLayout.isOpened()){

                        googleAnalyticsSendEvent("Chat", "Open", null);

                        // The unread count is reset on both the group item and the conversation
                        // item, and the row is rebound so the badge disappears.
                        chatConversationItem.getGroupItem().setUnreadMessageNum(0);
                        chatConversationItem.getConversationItem().setUnreadMessageNum(0);
                        notifyItemChanged(position);

                        /*Redirect to group chat activity*/
                        Intent intent = new Intent(ConversationsActivity.this, GroupChatActivity.class);
                        // The whole row item is passed to GroupChatActivity. The result comes back
                        // under CHAT_ACTIVITY_REQUEST.
                        intent.putExtra("GroupConversation", chatConversationItem);

                        final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                                mConversationsRecycler,
                                0, 0,
                                mConversationsRecycler.getWidth(),
                                mConversationsRecycler.getHeight());

                        ActivityCompat.startActivityForResult(ConversationsActivity.this, intent, CHAT_ACTIVITY_REQUEST, options.toBundle());

                    }else {
                        holder.swipeLayout.close(true);
                    }
                }
            });

            holder.frontLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press acts like the settings button and consumes the event.
                    holder.settings.performClick();
                    return true;
                }
            });

            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the swipe actions, the same way as in one-on-one rows.
                    if(holder.swipeLayout.isOpened()){
                        holder.swipeLayout.close(true);
                    }else {
                        holder.swipeLayout.open(true);
                    }
                }
            });

            holder.leave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving or closing needs confirmation in a yes/no dialog. The message tells
                    // admins that the group will be deleted.
                    showGeneralDialog(null, getString(isAdmin ? R.string.the_group_will_be_deleted : R.string.are_you_sure_you_want_to_leave), getString(R.string.yes), getString(R.string.no),
                            new Runnable(){
                                @Override
                                public void run() {
                                    if(isAdmin) {

                                        // Only an admin sends the close request. Members send the
                                        // leave request instead.
                                        mDataManager.requestGroupClose(chatConversationItem.getGroupItem().getGroupId());
                                        googleAnalyticsSendEvent("GroupChat", "Close group", "yes");

                                    }else {

                                        mDataManager.requestGroupLeave(chatConversationItem.getGroupItem().getGroupId());
                                        googleAnalyticsSendEvent("GroupChat", "Leave group", "yes");
                                    }

                                    // Runs only after the user confirms. The local removal uses
                                    // the item's current position in the list.
                                    int index = mChatConversations.getChatConversationList().indexOf(chatConversationItem);
                                    mChatConversations.removeConversation(chatConversationItem.getConversationItem());
                                    // When the row is no longer at a known index, a full refresh
                                    // is used instead of a single removal.
                                    if(index >= 0){
                                        ConversationAdapter.this.notifyItemRemoved(index);
                                    }else {
                                        ConversationAdapter.this.notifyDataSetChanged();
                                    }
                                }
                            },
                            null ,
                            false);
                }
            });

            holder.mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The analytics label reflects the state before the toggle: "Mute" while push
                    // is still enabled.
                    googleAnalyticsSendEvent("GroupChat", "mute", chatConversationItem.getConversationItem().isPushEnabled() ? "Mute" : "Unmute");

                    // Sends the new state. For example, while push is enabled it sends false, and
                    // the local flag is flipped on the next line.
                    mDataManager.requestGroupMuteToggle(chatConversationItem.getGroupItem().getGroupId(), !chatConversationItem.getConversationItem().isPushEnabled());

                    chatConversationItem.getConversationItem().setPushEnabled(chatConversationItem.getConversationItem().isPushEnabled() ? false : true);

                    // The indicator, label and icon are updated right away from the flipped flag,
                    // without rebinding the row.
                    holder.muted.setVisibility(chatConversationItem.getConversationItem().isPushEnabled() ? View.GONE : View.VISIBLE);

                    holder.mute.setText(getString(chatConversationItem.getConversationItem().isPushEnabled() ? R.string.mute : R.string.unmute));
                    holder.mute.setCompoundDrawablesWithIntrinsicBounds(0, chatConversationItem.getConversationItem().isPushEnabled() ? R.drawable.ic_conversations_mute : R.drawable.ic_conversations_unmute, 0, 0);

                }
            });

            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("GroupChat", "info", null);

                    Intent i = new Intent(ConversationsActivity.this, GroupInfoActivity.class)
                                .putExtra("GroupConversation", chatConversationItem);
                    final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    // Opens group info with the whole row item and request code 9309. No branch in
                    // onActivityResult handles that code.
                    ActivityCompat.startActivityForResult(ConversationsActivity.this, i, 9309, options.toBundle());
                }
            });
        }

        @NonNull
        @Override
        public List<ChatConversationItem> getPreloadItems(int position) {
            // Gives the preloader the whole list, whatever position it asks about.
            return mChatConversations.getChatConversationList();
        }

        @Nullable
        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(@NonNull ChatConversationItem item) {
            // Every item gets the shared circle-crop builder.
            return imageItemRequest;
        }
    }
}
