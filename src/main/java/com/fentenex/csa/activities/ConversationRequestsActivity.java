/*
 * Shows the user's pending conversation requests as a list with a fixed header row, and lets them
 * open, accept or decline each one. onResume asks mDataManager for the first page, and the reply
 * arrives through the EventBus subscriber onMessageEvent, which merges it into
 * mConvesationRequests, the list the adapter reads. A scroll listener asks for further pages,
 * using the last item's update time as the cursor and mIsLoadingPage to block overlapping
 * requests. Opening, accepting or declining a row removes it locally and lowers mRequestNum.
 * finishWithResult hands that count back to the caller.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConversationRequestsActivity extends FentenexBaseActivity {
    //Global Variables
    private static final String TAG = "ConversationRequestsActivity";
    /**
     * Request code passed to ActivityCompat.startActivityForResult when a row opens ChatActivity.
     */
    private static final int CHAT_ACTIVITY_REQUEST = 726;


    //UI
    private Toolbar mToolbar;
    private TextView mToolbarText;
    private RecyclerView mConversationsRecycler;
    private ProgressBar mProgressBar;
    private TextView mEmptyText;

    //Data
    private LinearLayoutManager mLinearLayoutManager;
    private ConversationRequestAdapter mConversationAdapter;
    /**
     * Backing list for the adapter, shared with onMessageEvent and the row listeners; adapter
     * position p maps to index p - 1 because position 0 is the header.
     */
    private List<ConversationItem> mConvesationRequests;
    /**
     * Paging cursor: the getLastUpdated value of the last list item after each merge, or null when
     * the list is empty, which is the same value the first-page request sends.
     */
    private String mLastRequestTime;
    /**
     * True while a scroll-triggered page request is outstanding. It blocks further page requests,
     * picks the merge order in onMessageEvent and is cleared by every event.
     */
    private boolean mIsLoadingPage;
    /**
     * Count shown in the title, taken from the "requestNum" extra, lowered once per opened,
     * accepted or declined row, and returned under "RequestNum".
     */
    private int mRequestNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversationrequests);

        // Must run before initUI, because updateTitle inside initUI formats mRequestNum.
        handleIntent();
        initUI();
        // Runs after initUI because it attaches listeners to mEmptyText and mConversationsRecycler
        // and reads mLinearLayoutManager, all assigned there.
        initButtons();
        // The spinner stays until the first onMessageEvent hides it, whether or not that event
        // carries a list.
        mProgressBar.setVisibility(View.VISIBLE);
        if (savedInstanceState != null && mConversationAdapter != null) {
            // Reopens the swipe menus recorded by saveStates in onSaveInstanceState; the adapter
            // already exists because initUI created it.
            mConversationAdapter.restoreStates(savedInstanceState);
        }

        // Initialize the conversation list
        mConvesationRequests = new ArrayList<>();
        ConversationItem ci = new ConversationItem();
        ci.setId("POST_HEADER");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through onBackPressed so the result bundle is still set.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume logs the screen and requests the first page (null cursor) with the current
        // location. The reply is merged into the list rather than replacing it, so rows already
        // held stay.
        googleAnalyticsSendScreen("/m/Conversations/ConversationRequests");

        // fetch conversation requests
        mDataManager.requestConversationRequests(null, mGeneralManager.getLocationManager().getLocation());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour so the lowered request count reaches the caller
        // before finishing.
        finishWithResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mConversationAdapter != null) {
            mConversationAdapter.saveStates(outState);
        }
    }

    /**
     * Receives any posted List of ConversationItem on the main thread, so it can touch the adapter
     * and views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<ConversationItem> conversationRequests) {
        if (conversationRequests != null) {
            LinkedHashSet<ConversationItem> hashSet = new LinkedHashSet<>();
            // Merge order depends on the kind of load, and items that compare equal keep their
            // first position. For a page load, held [A,B] plus reply [B,C] gives [A,B,C]. For a
            // refresh, held [A,B] plus reply [C,A] gives [C,A,B], with new items first.
            if (mIsLoadingPage) {
                if (mConvesationRequests != null) {
                    hashSet.addAll(mConvesationRequests);
                }
                hashSet.addAll(conversationRequests);
            } else {
                hashSet.addAll(conversationRequests);
                if (mConvesationRequests != null) {
                    hashSet.addAll(mConvesationRequests);
                }
            }

            // update the conversation list
            mConvesationRequests = new ArrayList<>(hashSet);

            // update the last request time used for pagination
            String lastRequestTime = null;
            // The cursor always comes from the last element after merging, so appended pages move
            // it forward.
            if (mConvesationRequests.size() > 0) {
                lastRequestTime = mConvesationRequests.get(mConvesationRequests.size() - 1).getLastUpdated();
            }
            mLastRequestTime = lastRequestTime;
            // Full refresh, because a merge can insert rows anywhere.
            mConversationAdapter.notifyDataSetChanged();
        }
        mProgressBar.setVisibility(View.GONE);
        // Cleared even when the event list is null, so a later scroll can request the page again.
        mIsLoadingPage = false;
    }

    // HELPER FUNCTIONS
    private void handleIntent() {
        // Falls back to 1 when the caller passed no "requestNum" extra.
        mRequestNum = this.getIntent().getIntExtra("requestNum",1);
    }

    private void finishWithResult(){
        Bundle conData = new Bundle();
        // The outgoing key is "RequestNum", capitalised unlike the incoming "requestNum" extra.
        conData.putInt("RequestNum", mRequestNum);
        Intent intent = new Intent();
        intent.putExtras(conData);
        // When this activity is hosted inside a parent activity, the result must be set on the
        // parent to reach the caller.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        this.finish();
    }

    private void initUI() {
        // find the references
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mConversationsRecycler = findViewById(R.id.conversationrequests_recycler);
        mProgressBar = findViewById(R.id.conversationrequests_progressbar);
        mEmptyText = findViewById(R.id.conversationrequests_empty_text);

        // setup the requests list
        mLinearLayoutManager = new LinearLayoutManager(ConversationRequestsActivity.this);
        mConversationAdapter = new ConversationRequestAdapter();

        // set the recycler view
        mConversationsRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 2));
        mConversationsRecycler.setLayoutManager(mLinearLayoutManager);
        mConversationsRecycler.setAdapter(mConversationAdapter);

        // use the toolbar as action bar
        setSupportActionBar(mToolbar);

        // hide the default title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        updateTitle();
    }

    private void initButtons() {
        // A tap on the empty-state text leaves the screen the same way back does, returning the
        // count.
        mEmptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        mConversationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount = 0;
            int totalItemCount = 0;
            int firstVisibleItemPosition = 0;
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll callback. For example, with 10 requests there are 11 items,
                // so first visible 6 plus 5 visible gives 11 >= 11 and a request is made. Lists of
                // 5 or fewer requests never page.
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                if ((mConvesationRequests != null && mConvesationRequests.size() > 5) && (firstVisibleItemPosition + visibleItemCount >= totalItemCount)) {
                    if (!mIsLoadingPage) {
                        // Sends the current cursor. Setting the flag and showing the spinner keeps
                        // the following scroll callbacks from sending duplicate requests.
                        mDataManager.requestConversationRequests(mLastRequestTime, mGeneralManager.getLocationManager().getLocation());
                        mIsLoadingPage = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            }
        });

    }

    private void updateTitle(){
        mToolbarText.setText(String.format(getString(R.string.x_message_request),mRequestNum));
    }

    // ADAPTERS
    private class ConversationRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Tracks the swipe open state per conversation id; setOpenOnlyOne(true) closes the other
         * row when one opens.
         */
        private ViewBinderHelper viewBinderHelper;

        public ConversationRequestAdapter() {
            viewBinderHelper = new ViewBinderHelper();
            viewBinderHelper.setOpenOnlyOne(true);
        }

        public void saveStates(Bundle outState) {
            viewBinderHelper.saveStates(outState);
        }

        public void restoreStates(Bundle inState) {
            viewBinderHelper.restoreStates(inState);
        }

        @Override
        public int getItemCount() {
            // Always at least 1 for the header; n requests give n + 1 items.
            return mConvesationRequests != null && mConvesationRequests.size() > 0 ? 1 + mConvesationRequests.size() : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // View type 0 is the header, returned only for position 0 by getItemViewType;
            // everything else is a request row.
            if (viewType != 0) {
                view = getLayoutInflater().inflate(R.layout.item_conversationrequest, parent, false);
                return new ConversationRequestViewHolder(view);
            } else {
                view =  getLayoutInflater().inflate(R.layout.item_conversationrequest_header, parent, false);
                return new HeaderViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != 0) {
                // Subtracts one for the header row at position 0.
                final ConversationItem conversation = mConvesationRequests.get(position - 1);

                // bind the view for swipe helper
                viewBinderHelper.bind(((ConversationRequestViewHolder) holder).swipeLayout, conversation.getId());

                // create the view now
                createRequestView((ConversationRequestViewHolder) holder, conversation, position);
            } else {
                createHeaderView((HeaderViewHolder) holder);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView headerText;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                headerText = itemView.findViewById(R.id.conversationrequest_header_text);
                // The header text is set once when the holder is created; createHeaderView adds
                // nothing on bind.
                headerText.setText(getString(R.string.message_requests_not_connected));
            }
        }

        private class ConversationRequestViewHolder extends RecyclerView.ViewHolder{
            ImageView image, flag;
            TextView name, message, distance, timeAgo;
            View settings;
            Button accept, decline;
            SwipeRevealLayout swipeLayout;
            ConstraintLayout frontLayout;

            public ConversationRequestViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.conversationrequestitem_image);
                flag = itemView.findViewById(R.id.conversationrequestitem_flag);
                name = itemView.findViewById(R.id.conversationrequestitem_name);
                message = itemView.findViewById(R.id.conversationrequestitem_message);
                distance = itemView.findViewById(R.id.conversationrequestitem_distance);
                timeAgo = itemView.findViewById(R.id.conversationrequestitem_time);
                settings = itemView.findViewById(R.id.conversationrequestitem_settings);
                accept = itemView.findViewById(R.id.conversationrequestitem_accept);
                decline = itemView.findViewById(R.id.conversationrequestitem_decline);
                swipeLayout = itemView.findViewById(R.id.conversationrequest_swipe_lo);
                frontLayout = itemView.findViewById(R.id.conversationrequestitem_front_lo);
            }
        }

        private void createHeaderView(final HeaderViewHolder holder) {
        }

        /**
         * Runs on every bind and fills the row's images, text, links and timestamp. It installs
         * fresh listeners that capture this conversationItem, so recycled views never act on an
         * earlier item.
         */
        private void createRequestView( final ConversationRequestViewHolder holder, final ConversationItem conversationItem, final int position) {
            // default lock their views
            holder.swipeLayout.setLockDrag(true);

            // set the flag view
            if (!TextUtils.isEmpty(conversationItem.getTeamId()) && !conversationItem.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(ConversationRequestsActivity.this).asDrawable()
                        .error(R.color.grey3)
                        .skipMemoryCache(true)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + conversationItem.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            // Image
            if (!TextUtils.isEmpty(conversationItem.getFromUserId()) && !TextUtils.isEmpty(conversationItem.getFromUserPictureId())) {
                GlideApp.with(ConversationRequestsActivity.this).asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + conversationItem.getFromUserId() + "/profile/" + conversationItem.getFromUserPictureId() + "_r160.png")
                        .into(holder.image);
            } else {
                GlideApp.with(ConversationRequestsActivity.this).clear(holder.image);
                holder.image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            // Name
            holder.name.setText(conversationItem.getFromUserNickname());

            // Message
            holder.message.setText(conversationItem.getLastMessage());
            // Links each sender nickname in order, searching only after the previous match. For
            // "hi Ann and Bo" with links [Ann, Bo], Ann spans 3 to 6, then the search for Bo
            // starts at 6 and finds 11 to 13. A nickname not found after index is skipped.
            if(conversationItem.getUserLinks() != null && conversationItem.getUserLinks().size() > 0) {
                String user_nickname = "";
                String text = holder.message.getText().toString();
                SpannableString ss = new SpannableString(text);
                int index = 0;

                // loop through each nickname to linkify
                for (final UserLink link : conversationItem.getUserLinks()) {
                    user_nickname = link.getNickname();

                    int startPos = 0;
                    int subLen = 0;
                    if (text.indexOf(user_nickname, index) >= 0) {
                        startPos = text.indexOf(user_nickname, index);
                    } else {
                        continue;
                    }
                    subLen = startPos + user_nickname.length();

                    // prepare to set the index for next one if any
                    if (subLen <= text.length()) {
                        index = subLen;
                    } else {
                        index = text.length();
                    }

                    // attach clickable span
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent intent;
                            // The tapped user is compared with the stored "uid" preference to
                            // choose the own-profile screen or another user's profile.
                            if(mPreferenceManager.getString("uid", "").equals(link.getUserId())){
                                intent = new Intent(ConversationRequestsActivity.this, ProfileMyActivity.class);
                            }else{
                                intent = new Intent(ConversationRequestsActivity.this, ProfileActivity.class);
                            }
                            // Only the id, nickname, picture id and country code come from the
                            // link; all other profile fields are zero, false, null or empty.
                            ProfileItem item = new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short)0, (short)0, (short)0, 0, null, link.getCountryCode(), false, false, false, false, false, null,0,0,null,0,0,0, new int[]{});
                            intent.putExtra("Profile", item);
                            startActivity(intent);
                        }
                    }, startPos, index, 0);
                }
                holder.message.setText(ss);
                // LinkMovementMethod is what delivers taps to the ClickableSpans set above.
                holder.message.setMovementMethod(new LinkMovementMethod());
            }

            Linkify.addLinks(holder.message, Linkify.ALL);
            // hashtags linkify
            LinkifyHash.addLinks(holder.message, GeneralManager.mTagMatcher, null);
            // scheme csa:// linkify
            LinkifyHash.addLinks(holder.message, AppRegex.SCHEME_PATTEN, "csa://");
            // The hashtag listener opens HashtagActivity with the tag under "HashTag".
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hashtag) {
                    Intent hashtagIntent = new Intent(ConversationRequestsActivity.this, HashtagActivity.class);
                    hashtagIntent.putExtra("HashTag", hashtag);
                    startActivity(hashtagIntent);
                }
            });


            // Timestamp
            if(!TextUtils.isEmpty(conversationItem.getLastUpdated())){
                try {
                    // Parses lastUpdated with TimeFormats.FORMATTERX, then adds the default zone's
                    // offset at that instant before comparing with now. If the adjusted time is
                    // more than 60000 ms old it shows a relative span; 90 s ago gives a relative
                    // span, 30 s gives the "now" string. A parse failure blanks the field.
                    long utcCreated = TimeFormats.FORMATTERX.parseLocalDateTime(conversationItem.getLastUpdated()).toDate().getTime();

                    if(System.currentTimeMillis() - (utcCreated + TimeZone.getDefault().getOffset(utcCreated)) > 60000){
                        holder.timeAgo.setText(DateUtils.getRelativeTimeSpanString(utcCreated + TimeZone.getDefault().getOffset(utcCreated)));
                    }else{
                        holder.timeAgo.setText(getString(R.string.now));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.timeAgo.setText("");
                }
            }

            // Front Layout click listener
            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a row whose menu is open only closes the menu and does not open the
                    // chat.
                    if(holder.swipeLayout.isOpened()){
                        holder.swipeLayout.close(true);
                    }else{
                        googleAnalyticsSendEvent("Chat", "Open", null);
                        // update the target item read
                        conversationItem.setRead(true);
                        conversationItem.setUnreadMessageNum(0);

                        // remove the item from the list
                        mConvesationRequests.remove(conversationItem);

                        // notify adapter
                        mConversationAdapter.notifyItemRemoved(holder.getBindingAdapterPosition());

                        // update item total count
                        mRequestNum--;

                        // launch the conversation
                        Intent intent = new Intent(ConversationRequestsActivity.this, ChatActivity.class);
                        intent.putExtra("ConversationItem", conversationItem);
                        intent.putExtra("FilterType", "inbox");
                        intent.putExtra("IsRequest", true);
                        // The chat opens with a scale-up animation from the list's bounds, and its
                        // result comes back under CHAT_ACTIVITY_REQUEST.
                        ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(mConversationsRecycler, 0, 0, mConversationsRecycler.getWidth(), mConversationsRecycler.getHeight());
                        ActivityCompat.startActivityForResult(ConversationRequestsActivity.this, intent, CHAT_ACTIVITY_REQUEST, opts.toBundle());
                    }
                }
            });

            // Front Layout Long press
            holder.frontLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // delegate the event to settings button
                    holder.settings.performClick();
                    // Returning true consumes the long press after the settings toggle has run.
                    return true;
                }
            });

            // Settings Button click listener
            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.swipeLayout.isOpened()){
                        holder.swipeLayout.close(true);
                    }else{
                        holder.swipeLayout.open(true);
                    }
                }
            });

            // Accept Button click listener
            holder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends action 1 for the sender's request, then removes the row at once
                    // without waiting for a reply; decline below does the same with action 0.
                    mDataManager.requestConversationRequestAction(conversationItem.getFromUserId(), 1);
                    googleAnalyticsSendEvent("Chat", "Request", "Accept");

                    // remove the item from the list
                    mConvesationRequests.remove(conversationItem);

                    // notify adapter
                    mConversationAdapter.notifyItemRemoved(holder.getBindingAdapterPosition());

                    // update item total count
                    mRequestNum--;
                }
            });

            // Decline Button click listener
            holder.decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Action 0 marks the request declined; the local removal and count update
                    // match accept.
                    mDataManager.requestConversationRequestAction(conversationItem.getFromUserId(), 0);
                    googleAnalyticsSendEvent("Chat", "Request", "Decline");

                    // remove the item from the list
                    mConvesationRequests.remove(conversationItem);

                    // notify adapter
                    mConversationAdapter.notifyItemRemoved(holder.getBindingAdapterPosition());

                    // update item total count
                    mRequestNum--;
                }
            });
        }
    }
}
