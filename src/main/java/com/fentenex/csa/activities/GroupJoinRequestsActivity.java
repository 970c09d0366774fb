package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.fentenex.core.model.GroupRequest;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.csa.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The requests of other users to join the groups the user runs, paged from
 * DataManager.requestGroupJoinRequests, in the layout of the message requests screen. Each row
 * opens the request in GroupJoinRequestExtendedActivity; its settings button reveals Accept and
 * Decline, sent through requestGroupJoinAction (answered by SystemEvent 140/141). The server's
 * counter (SystemEvent 144) is shown in the title and returned as "RequestNum" on back.
 * GroupInviteRequestsActivity reuses this screen for the invitations to the user.
 */
public class GroupJoinRequestsActivity extends FentenexBaseActivity {

    private static final String TAG = "GroupJoinRequestsActivity";
    private static final int EXTENDED_REQUEST = 0x105;

    private Toolbar mToolbar;
    protected TextView mToolbarText;
    private RecyclerView mRecycler;
    private ProgressBar mProgressBar;
    private TextView mEmptyText;

    private LinearLayoutManager mLayoutManager;
    private RequestAdapter mAdapter;
    private List<GroupRequest> mRequests = new ArrayList<>();
    private GroupRequest mOpenedRequest;
    private int mPage;
    private boolean mIsLoadingPage, mHasMore = true;
    protected int mRequestNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversationrequests);
        initUI();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen(getScreenName());

        // The list is fetched again from its first page on every visit.
        mPage = 0;
        mHasMore = true;
        mIsLoadingPage = true;
        mProgressBar.setVisibility(View.VISIBLE);
        requestPage(mPage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * A request handled in GroupJoinRequestExtendedActivity leaves the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EXTENDED_REQUEST && resultCode == RESULT_OK && mOpenedRequest != null) {
            removeRequest(mOpenedRequest);
            mOpenedRequest = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request lists are posted as bare lists (an empty ArrayList when there are none), so
     * any list reaches here; one holding anything but GroupRequests is not ours, nor is an empty
     * one that comes while no page is awaited.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<?> list) {
        if (list.isEmpty() && !mIsLoadingPage) return;
        List<GroupRequest> page = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof GroupRequest)) return;
            page.add((GroupRequest) item);
        }

        if (mPage == 0) mRequests.clear();
        mRequests.addAll(page);
        // An empty page is the end of the list.
        mHasMore = page.size() > 0;
        mIsLoadingPage = false;
        mProgressBar.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        mEmptyText.setVisibility(mRequests.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        Log.w(TAG, "onMessageEvent " + event);
        if (event.getEvent() == 144) {
            // The server's count of open requests.
            mRequestNum = event.getEnumValue();
            updateTitle();
        } else if (event.getEvent() == getActionFailEvent()) {
            // The answer did not go through: the list is fetched again to show the request.
            showShutterMessage(null, getString(R.string.an_error_occurred), 0, 0, null, null, null);
            mPage = 0;
            mHasMore = true;
            mIsLoadingPage = true;
            requestPage(mPage);
        } else if (event.getEvent() != getActionSuccessEvent()) {
            // The success code needs nothing more: the row went when the answer was sent.
            super.onMessageEvent(event);
        }
    }

    // The parts that differ for the invitations screen

    protected String getScreenName() {
        return "/m/Conversations/GroupJoinRequests";
    }

    protected void requestPage(int page) {
        mDataManager.requestGroupJoinRequests(page, mGeneralManager.getLocationManager().getLocation());
    }

    /**
     * Sends accept (1) or decline (0) for the requesting user.
     */
    protected void sendAction(GroupRequest request, int action) {
        mDataManager.requestGroupJoinAction(request.getGroup().getGroupId(), action, request.getProfile().getUserId());
        googleAnalyticsSendEvent("GroupChat", "Request", action == 1 ? "Accept" : "Decline");
    }

    /**
     * The codes that answer sendAction.
     */
    protected short getActionSuccessEvent() {
        return 140;
    }

    protected short getActionFailEvent() {
        return 141;
    }

    protected String getRequestText(GroupRequest request) {
        return String.format(getString(R.string.username_asked_to_join),
                request.getProfile() != null ? request.getProfile().getNickname() : "",
                request.getGroup() != null ? request.getGroup().getGroupName() : "");
    }

    protected void updateTitle() {
        mToolbarText.setText(String.format(getString(R.string.x_group_join_requests), mRequestNum));
    }

    /**
     * Opens the request with the requester's profile and pictures, where it can be answered too.
     * Returns false when a row has nothing to open.
     */
    protected boolean openRequest(GroupRequest request, View v) {
        mOpenedRequest = request;
        Intent intent = new Intent(this, GroupJoinRequestExtendedActivity.class);
        intent.putExtra("GroupRequest", request);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        ActivityCompat.startActivityForResult(this, intent, EXTENDED_REQUEST, options.toBundle());
        return true;
    }

    // Helpers

    private void removeRequest(GroupRequest request) {
        if (mRequests.remove(request)) {
            mAdapter.notifyDataSetChanged();
            if (mRequestNum > 0) mRequestNum--;
            updateTitle();
            mEmptyText.setVisibility(mRequests.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("RequestNum", mRequestNum);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mRecycler = findViewById(R.id.conversationrequests_recycler);
        mProgressBar = findViewById(R.id.conversationrequests_progressbar);
        mEmptyText = findViewById(R.id.conversationrequests_empty_text);

        mLayoutManager = new LinearLayoutManager(this);
        mAdapter = new RequestAdapter();
        mRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 2));
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);

        mEmptyText.setText(getString(R.string.none));
        mEmptyText.setVisibility(View.GONE);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        updateTitle();
    }

    private void initButtons() {
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The next page is asked for once the last row shows.
                if (mHasMore && !mIsLoadingPage && mRequests.size() > 5
                        && mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1) {
                    mIsLoadingPage = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    requestPage(++mPage);
                }
            }
        });
    }

    private class RequestAdapter extends RecyclerView.Adapter<RequestViewHolder> {

        @Override
        public int getItemCount() {
            return mRequests.size();
        }

        @NonNull
        @Override
        public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RequestViewHolder(getLayoutInflater().inflate(R.layout.item_conversationrequest, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final RequestViewHolder holder, int position) {
            final GroupRequest request = mRequests.get(position);

            // Accept and Decline lie under the row and show through the settings button only.
            holder.swipeLayout.setLockDrag(true);
            holder.swipeLayout.close(false);

            holder.name.setText(request.getProfile() != null ? request.getProfile().getNickname() : "");
            holder.message.setText(getRequestText(request));

            if (!TextUtils.isEmpty(request.getTeamId()) && !request.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(GroupJoinRequestsActivity.this).asDrawable()
                        .error(R.color.grey3)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + request.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            if (request.getProfile() != null && !TextUtils.isEmpty(request.getProfile().getUserId())
                    && !TextUtils.isEmpty(request.getProfile().getPictureId())) {
                GlideApp.with(GroupJoinRequestsActivity.this).asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + request.getProfile().getUserId()
                                + "/profile/" + request.getProfile().getPictureId() + "_r160.png")
                        .into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that opens nothing shows its buttons instead.
                    if (holder.swipeLayout.isOpened()) {
                        holder.swipeLayout.close(true);
                    } else if (!openRequest(request, v)) {
                        holder.swipeLayout.open(true);
                    }
                }
            });

            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.swipeLayout.isOpened()) {
                        holder.swipeLayout.close(true);
                    } else {
                        holder.swipeLayout.open(true);
                    }
                }
            });

            holder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (request.getProfile() == null) return;
                    sendAction(request, 1);
                    removeRequest(request);
                }
            });

            holder.decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (request.getProfile() == null) return;
                    sendAction(request, 0);
                    removeRequest(request);
                }
            });
        }
    }

    private static class RequestViewHolder extends RecyclerView.ViewHolder {
        ImageView image, flag;
        TextView name, message;
        View settings;
        Button accept, decline;
        SwipeRevealLayout swipeLayout;
        ConstraintLayout frontLayout;

        RequestViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.conversationrequestitem_image);
            flag = itemView.findViewById(R.id.conversationrequestitem_flag);
            name = itemView.findViewById(R.id.conversationrequestitem_name);
            message = itemView.findViewById(R.id.conversationrequestitem_message);
            settings = itemView.findViewById(R.id.conversationrequestitem_settings);
            accept = itemView.findViewById(R.id.conversationrequestitem_accept);
            decline = itemView.findViewById(R.id.conversationrequestitem_decline);
            swipeLayout = itemView.findViewById(R.id.conversationrequest_swipe_lo);
            frontLayout = itemView.findViewById(R.id.conversationrequestitem_front_lo);
        }
    }
}
