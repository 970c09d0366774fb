/*
 * Shows a strip of cohost video tiles for a live stream inside a sliding-up panel, reading the
 * user list, primary user and secondary user from the hosting StreamActivity. onCreateView
 * inflates the layout. initUI sizes the RecyclerView for the current orientation and attaches the
 * adapter, and initButtons wires the switcher, the slide toggle and the panel listener. The
 * adapter rebuilds a tile on bind by moving the user's SurfaceView, or a profile image, into a
 * FrameLayout with a nickname label. Tapping a tile swaps that user with the primary one in the
 * activity's shared list. setConfiguration re-lays out the strip after rotation, collapsing the
 * panel empties the tiles, and any other panel state rebinds them.
 */
package com.fentenex.csa.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.agora.openlive.model.VideoStatusData;
import com.fentenex.csa.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The host activity must be a StreamActivity, because the switcher click handler and the adapter's
 * count, bind and click code all cast getActivity() to it.
 */
public class StreamCohostFragment extends Fragment {

    private static final String TAG = "StreamCohostFragment";

    private ConstraintLayout mSlidingBottomLo;
    private ImageButton mSlideButton;

    private RecyclerView mCohostRecycler;
    private CohostAdapter mCohostAdapter;
    private LinearLayoutManagerFixed mCohostLayoutManager;

    private LottieAnimationView mBottomViewSwitcher;

    private SlidingUpPanelLayout mSlidingLo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the root's XML layout parameters are not
        // resolved against a container. initUI must run before initButtons, because the listeners
        // use the views it looks up.
        View mView = inflater.inflate(
                R.layout.fragment_stream_cohosts, null);

        initUI(mView);
        initButtons();
        return mView;
    }

    /**
     * In portrait this makes a full-width strip 100dp tall with a 60dp bottom margin, scrolled
     * horizontally. In landscape it makes a full-height strip 60dp wide with no bottom margin,
     * scrolled vertically. At a density of 2.0, for example, 100dp becomes 200px.
     */
    private void initUI(View v) {
        mSlidingBottomLo = v.findViewById(R.id.live_slider);
        mSlideButton = v.findViewById(R.id.live_slider_btn);
        mCohostRecycler = v.findViewById(R.id.live_cohost_rv);
        mBottomViewSwitcher = v.findViewById(R.id.live_bottom_changer);
        mSlidingLo = v.findViewById(R.id.live_layout);


        // Draws the toggle above its siblings so the strip or panel content cannot cover it.
        mSlideButton.bringToFront();

        ViewGroup.LayoutParams params = mCohostRecycler.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
                            .getDisplayMetrics()
            );
            // The cast to MarginLayoutParams below assumes the recycler's parent supplies
            // margin-capable params.
            params.height = height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = (int) TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            60,
                            getResources().getDisplayMetrics()
                    );
            mCohostRecycler.setLayoutParams(params);

            // The scroll direction matches the strip's long axis in each orientation.
            mCohostLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        } else {
            int width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                            .getDisplayMetrics()
            );

            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = width;
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = (int) TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            0,
                            getResources().getDisplayMetrics()
                    );

            mCohostRecycler.setLayoutParams(params);

            mCohostLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.VERTICAL, false);
        }

        mCohostRecycler.setLayoutManager(mCohostLayoutManager);
        mCohostRecycler.setItemAnimator(new DefaultItemAnimator());
        mCohostRecycler.setDrawingCacheEnabled(true);
        mCohostRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        mCohostRecycler.addItemDecoration(new ItemDecorationDivider(getActivity(), 0, 8));
        // The adapter holds no list of its own and reads the activity's mUsers each time it counts
        // or binds.
        mCohostAdapter = new CohostAdapter();
        mCohostRecycler.setAdapter(mCohostAdapter);
    }


    private void initButtons() {
        // Hands control back to the activity through setBottomView(0).
        mBottomViewSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((StreamActivity)getActivity()).setBottomView(0);

            }
        });

        mSlideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards against a layout that lacks the sliding panel view.
                if (mSlidingLo == null)
                    return;
                // Expanded or anchored counts as open, so a tap collapses the panel; any other
                // state, such as collapsed or hidden, makes a tap expand it.
                if (mSlidingLo.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        mSlidingLo.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });
        mSlidingLo.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(TAG, "onPanelStateChanged " + newState);
                // The toggle icon shows the open drawable while collapsed and the close drawable
                // in every other state.
                mSlideButton.setImageResource(newState == SlidingUpPanelLayout.PanelState.COLLAPSED ? R.drawable.ic_premium_open_comments : R.drawable.ic_premium_close_comments);

                // Collapsing strips the visible tiles so their SurfaceViews are detached. Any
                // other state triggers a full rebind, which rebuilds the tiles.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mCohostAdapter.clearViews();
                } else {
                    mCohostAdapter.notifyDataSetChanged();

                }

            }
        });
    }

    /**
     * Re-lays out the strip for a new orientation. It clears the tiles first so each SurfaceView
     * is free to be re-added on the rebind. Landscape gives a 120dp-wide vertical strip with a
     * 10dp left margin and a 100dp switcher margin. Portrait gives a 100dp-tall horizontal strip
     * with no left margin and a 160dp switcher margin. Any other orientation value leaves the
     * params unchanged but still relayouts and rebinds.
     */
    public void setConfiguration(Configuration newConfig) {
        mCohostAdapter.clearViews();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCohostRecycler.getLayoutParams();
        ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) mBottomViewSwitcher.getLayoutParams();


        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 120, getResources()
                            .getDisplayMetrics()
            );

            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = width;
            params.leftMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                            .getDisplayMetrics()
            );

            mCohostRecycler.setLayoutParams(params);

            // A new layout manager is built because the scroll direction changes with orientation.
            mCohostLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.VERTICAL, false);
            mCohostRecycler.setLayoutManager(mCohostLayoutManager);


            bottomParams.bottomMargin = (int) TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            100,
                            getResources().getDisplayMetrics()
                    );
            mBottomViewSwitcher.setLayoutParams(bottomParams);


        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            int height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
                            .getDisplayMetrics()
            );
            params.height = height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.leftMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                            .getDisplayMetrics()
            );


            mCohostRecycler.setLayoutParams(params);

            mCohostLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            mCohostRecycler.setLayoutManager(mCohostLayoutManager);

            bottomParams.bottomMargin = (int) TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            160,
                            getResources().getDisplayMetrics()
                    );
            mBottomViewSwitcher.setLayoutParams(bottomParams);
        }


        // The rebind is posted 300 ms later instead of running inline, so it runs after the
        // relayout has been requested and queued.
        mCohostRecycler.requestLayout();
        mCohostRecycler.postDelayed(new Runnable() {


            @Override
            public void run() {
                mCohostAdapter.notifyDataSetChanged();

            }
        }, 300);
    }

    /**
     * The holder keeps no references; its item view is the FrameLayout container that binding
     * fills with children.
     */
    private class CohostViewHolder extends RecyclerView.ViewHolder {


        public CohostViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Gives other code in the package or subclasses access to the same adapter instance, for
     * example to notify it of list changes.
     */
    protected CohostAdapter getCohostAdapter() {
        return mCohostAdapter;
    }

    class CohostAdapter extends RecyclerView.Adapter<CohostViewHolder> {
        /**
         * The 2dp tile padding is converted to pixels once, when the adapter is created, so the
         * fragment must already be attached to call getResources().
         */
        private int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
                        .getDisplayMetrics()
        );

        public CohostAdapter() {

        }

        /**
         * Walks only the child views currently attached to the RecyclerView, not every adapter
         * item. Removing their children frees each SurfaceView from its tile, since a view with a
         * parent cannot be added to another container.
         */
        public void clearViews() {
            int itemCount = mCohostRecycler.getChildCount();
            for (int i = 0; i < itemCount; i++) {
                CohostViewHolder holder = (CohostViewHolder) mCohostRecycler.getChildViewHolder(mCohostRecycler.getChildAt(i));
                if (holder != null && holder.itemView != null)
                    ((FrameLayout) holder.itemView).removeAllViews();
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the activity's list, and a null list gives an empty strip.
            return ((StreamActivity) getActivity()).mUsers != null ? ((StreamActivity) getActivity()).mUsers.size() : 0;
        }

        @Override
        public CohostViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {

            // Inflated against the parent for correct layout params but not attached, because
            // RecyclerView attaches item views itself.
            View holder = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.agora_video_view_container, parent, false);
            CohostViewHolder vHolder = new CohostViewHolder(holder);
            return vHolder;
        }

        @Override
        public void onBindViewHolder(CohostViewHolder holder, int position) {

            // A null list or a null entry returns before anything is touched, so the tile keeps
            // whatever children it already had.
            if (((StreamActivity) getActivity()).mUsers == null || ((StreamActivity) getActivity()).mUsers.get(position) == null)
                return;

            final VideoStatusData user = ((StreamActivity) getActivity()).mUsers.get(position);
            FrameLayout container = (FrameLayout) holder.itemView;
            // Recycled holders still hold the previous user's views, so the container is emptied
            // before it is rebuilt.
            container.removeAllViews();
            container.setBackgroundResource(R.color.transparent);

            // Status 1: show the profile picture instead of the video surface
            if (user.mStatus == 1) {
                // The image URL is the preference value "s3_user_url" followed by userId,
                // "/profile/", pictureId and ".jpg". With base "B/", user "u1" and picture "p9",
                // that gives "B/u1/profile/p9.jpg". Missing ids use the placeholder, a failed load
                // shows the error drawable, and the memory cache is skipped so an updated picture
                // is reloaded.
                ImageView temp = new ImageView(getActivity());
                if (user != null && user.profileItem != null && !TextUtils.isEmpty(user.profileItem.getUserId()) && !TextUtils.isEmpty(user.profileItem.getPictureId())) {
                    GlideApp.with(StreamCohostFragment.this).asDrawable()
                            .error(R.drawable.ic_profileimage_profile)
                            .skipMemoryCache(true)
                            .circleCrop()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + user.profileItem.getUserId() + "/profile/" + user.profileItem.getPictureId() + ".jpg")
                            .into(temp);
                } else {
                    temp.setImageResource(R.drawable.ic_profileimage_profile);
                }
                temp.bringToFront();
                try {
                    ((FrameLayout) holder.itemView).addView(temp, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The SurfaceView belongs to the user's VideoStatusData. Media-overlay z-order is
                // set so the tile's video draws above the primary video surface, and the view is
                // removed from any current parent before it is added here.
                SurfaceView view = user.mView;
                view.setZOrderMediaOverlay(true);

                try {
                    if (view.getParent() instanceof ViewGroup)
                        ((ViewGroup) view.getParent()).removeView(view);
                    ((FrameLayout) holder.itemView).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The label is added after the media view, so it sits on top, aligned to the bottom of
            // the tile.
            TextView nickname = new TextView(getActivity());
            nickname.setPadding(6, 0, 6, 6);
            FrameLayout.LayoutParams nicknameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            nicknameParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            container.addView(nickname, nicknameParams);
            // The 2dp padding leaves a border where the container background shows through, which
            // is how the host tile's secondary color becomes visible.
            container.setPadding(padding, padding, padding, padding);

            nickname.setTextAppearance(getActivity(), R.style.TextStyle_Text330_A);
            nickname.setMaxLines(1);
            nickname.setText(user.profileItem != null ? user.profileItem.getNickname() : "CoHost");
            nickname.bringToFront();

            // A tile counts as the host when its profile user id equals the stream host's id. A
            // tile without a profile is never the host.
            boolean isHost = user.profileItem != null && ((StreamActivity) getActivity()).mStream.getHost().getUserId().equals(user.profileItem.getUserId());

            container.setBackgroundResource(isHost ? R.color.secondary : R.color.transparent);

            // Tapping a cohost swaps it with the one shown in the primary container
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    ((StreamActivity) getActivity()).mPrimaryContainer.removeAllViews();
                    // Clearing the tiles detaches the tapped user's SurfaceView. The tapped user
                    // then leaves the list, the old primary user is inserted at index 0, and the
                    // tapped user becomes primary with overlay z-order off so it draws beneath the
                    // tiles. For example, list [A, B] with primary P becomes [P, A] with primary B
                    // after tapping B.
                    clearViews();
                    ((StreamActivity) getActivity()).mUsers.remove(user);
                    ((StreamActivity) getActivity()).mUsers.add(0, ((StreamActivity) getActivity()).mPrimeData);
                    ((StreamActivity) getActivity()).mPrimeData = user;
                    ((StreamActivity) getActivity()).mPrimeData.mView.setZOrderMediaOverlay(false);
                    // The tile stays unclickable until the delayed step finishes, which blocks a
                    // second tap in the middle of a swap.
                    v.setClickable(false);
                    mCohostRecycler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The activity may have gone during the 500 ms delay, and every
                            // following line depends on it.
                            if (getActivity() == null)
                                return;
                            try {
                                ((StreamActivity) getActivity()).mPrimaryContainer.addView
                                        (((StreamActivity) getActivity()).mPrimeData.mView, new FrameLayout.LayoutParams
                                                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The rebind runs after the new primary view is attached, so the old
                            // primary user's view gets a tile of its own.
                            notifyDataSetChanged();
                            // The host header is rebuilt from the new primary user's profile when
                            // one exists.
                            if (((StreamActivity) getActivity()).mPrimeData != null && ((StreamActivity) getActivity()).mPrimeData.profileItem != null)
                                ((StreamActivity) getActivity()).buildHost(((StreamActivity) getActivity()).mPrimeData.profileItem);
                            // If the secondary container already shows something, it is emptied
                            // and mSecondaryData's view is added again after the primary change.
                            if (((StreamActivity) getActivity()).mSecondaryContainer != null && ((StreamActivity) getActivity()).mSecondaryContainer.getChildCount() > 0) {
                                ((StreamActivity) getActivity()).mSecondaryContainer.removeAllViews();
                                ((StreamActivity) getActivity()).mSecondaryContainer.addView
                                        (((StreamActivity) getActivity()).mSecondaryData.mView, new FrameLayout.LayoutParams
                                                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            // Re-enables the tile that started the swap.
                            v.setClickable(true);
                        }
                    }, 500);


                }
            });
        }

    }


    /**
     * The null check allows calls before onCreateView has looked up the view. The animate flag
     * chooses between playing and cancelling the Lottie animation, and this happens whether the
     * view is being shown or hidden.
     */
    protected void showBottomSwitcher(boolean show, boolean animate) {
        if (mBottomViewSwitcher != null) {
            mBottomViewSwitcher.setVisibility(show ? View.VISIBLE : View.GONE);
            if (animate)
                mBottomViewSwitcher.playAnimation();
            else
                mBottomViewSwitcher.cancelAnimation();
        }
    }

}
