/*
 * Shows a three-column grid of suggested profiles under a header that holds a horizontal strip of
 * teams. Both lists live on the hosting MainActivity (mProfilesAroundMe, mTeams) and the adapters
 * read them directly on every call. Requests go out through FentenexBaseActivity.mDataManager.
 * Results come back as EventBus events of type Profiles and ProfileExtendedList on the main
 * thread, where they are merged into those lists before the adapters are notified. isLoadingMore
 * gates profile requests: it is set when a request is sent and cleared when a first page arrives
 * or a later page adds items.
 */
package com.fentenex.csa.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.StartSnapHelper;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("ALL")
public class PeopleFragment extends Fragment {

	/**
	 * Grid adapter where position 0 is the header and position n shows list index n - 1.
	 */
	private UserListAdapter mUserListAdapter;
	private RecyclerView mUserListRecycler;
	private ProgressBar mProgressBar;
	/**
	 * Number of the last profile page merged; the next scroll request asks for this plus one. It
	 * is reset to 0 by any non-paged response and advanced only when a paged response actually
	 * adds items.
	 */
	private short mCurrentPageUserList = 0;
	/**
	 * True while a profile request is outstanding; it blocks the scroll, resume and visibility
	 * triggers from sending another one.
	 */
	private boolean isLoadingMore;
	/**
	 * Mirrors the last setMenuVisibility value and stands for "this page is the one shown"; no
	 * automatic load or paging happens while it is false.
	 */
	private boolean isMenuVisible;
	private GridLayoutManager mLayoutManager;
	private FentenexSwipeRefreshLayout mPullRefreshLayout;

	private TeamAdapter mTeamAdapter;
	private RecyclerView mTeamRecycler;
	private LinearLayoutManager mTeamLayoutManager;
	private ImageView mPeopleInitial;
	private ImageView mTeamsInitial;
	/**
	 * Inflated once in initUI and reused as the only header holder's view; it contains the team
	 * strip and both loading animations.
	 */
	private View mHeader;

	private static final String TAG = "PeopleFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_people, null);

		initUI(view);
		initButtons();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onResume() {

		super.onResume();

		// Cleared here because the fragment is unregistered while paused, so the response to a
		// request sent before onPause may never reach it and would otherwise leave loading
		// blocked.
		isLoadingMore = false;

		// Must stay paired with the unregister in onPause; EventBus throws if the same subscriber
		// registers twice.
		EventBus.getDefault().register(this);

		KeyboardUtils.hideKeyboard(getActivity());

		// Loads only when visible and the shared list is missing or has 4 or fewer entries, e.g. 3
		// profiles plus the invite tile gives 4 and reloads, while 5 entries are kept as they are.
		if (!isLoadingMore &&
				isMenuVisible &&
				(((MainActivity) getActivity()).mProfilesAroundMe == null ||
						((MainActivity) getActivity()).mProfilesAroundMe.getProfiles() == null ||
						((MainActivity) getActivity()).mProfilesAroundMe.getProfiles().size() <= 4)) {

			// Page 0 asks for a fresh first page, and the team strip is requested along with it.
			FentenexBaseActivity.mDataManager.requestProfilesSuggested((short) 0);
			FentenexBaseActivity.mDataManager.requestTeams();

			isLoadingMore = true;
			mProgressBar.setVisibility(View.VISIBLE);
		}

	}
	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		// May be called before the view exists, so the isResumed() check below keeps mProgressBar
		// and getActivity() from being touched too early.
		super.setMenuVisibility(menuVisible);
		isMenuVisible = menuVisible;

		if (!isLoadingMore &&
				isResumed() &&
				isMenuVisible &&
				(((MainActivity) getActivity()).mProfilesAroundMe == null ||
						((MainActivity) getActivity()).mProfilesAroundMe.getProfiles() == null ||
						((MainActivity) getActivity()).mProfilesAroundMe.getProfiles().size() <= 4)) {

			FentenexBaseActivity.mDataManager.requestProfilesSuggested((short) 0);
			FentenexBaseActivity.mDataManager.requestTeams();

			isLoadingMore = true;
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Profiles profilesResponse) {

		if (profilesResponse == null)
			return;

		// 11: users-around-me filter
		if(profilesResponse.getFilter() == 11) {
			Log.i(TAG, "received Event Profiles FILTER_USERS_AROUNDME");

			mProgressBar.setVisibility(View.GONE);
			mPeopleInitial.setVisibility(View.GONE);
			mTeamsInitial.setVisibility(View.GONE);

			// A paged response is appended, and the size taken before the append gives the number
			// of new items. For example, 30 entries plus a page of 15 gives 45, a difference of
			// 15, so the page counter advances. An empty page leaves isLoadingMore set, so
			// scrolling requests nothing more until onResume or a first-page response clears it.
			if (profilesResponse.isPaged()) {

				int currentSize = ((MainActivity) getActivity()).mProfilesAroundMe.getProfiles().size();
				((MainActivity) getActivity()).mProfilesAroundMe.addProfileItems(profilesResponse.getProfiles(), false);

				if (((MainActivity) getActivity()).mProfilesAroundMe.getProfiles().size() - currentSize > 0) {
					isLoadingMore = false;
					mCurrentPageUserList++;
				}

			} else {

				((MainActivity) getActivity()).mProfilesAroundMe = profilesResponse;

				// A non-paged response replaces the whole list, so paging starts over from page 0.
				mCurrentPageUserList = 0;

				// Stops the pull-to-refresh spinner, which is only ended on this branch.
				mPullRefreshLayout.setRefreshing(false);
				isLoadingMore = false;

				// The invite tile is a synthetic ProfileItem added after the server list is
				// stored; onBindViewHolder recognizes it by type 5.
				if(FentenexBaseActivity.mPreferenceManager.getBoolean("invite_enabled", true)) {
					ProfileItem inviteFriends = new ProfileItem("INVITE");
					// 5: invite item type
					inviteFriends.setType(5);
					((MainActivity) getActivity()).mProfilesAroundMe.addProfileItem(inviteFriends, true);
				}
			}

			((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Paging", "People", String.valueOf(profilesResponse.getPageNumber()));
			// Runs for both branches; getItemCount reads the activity list, so the new size is
			// picked up here.
			mUserListAdapter.notifyDataSetChanged();
			// If the event was posted as sticky, removing it stops it being delivered again the
			// next time the fragment registers.
			EventBus.getDefault().removeStickyEvent(profilesResponse);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ProfileExtendedList playersResponse) {

		if (playersResponse == null)
			return;

		// Hides the teams animation as soon as any team response arrives, even an empty one.
		Log.i(TAG, "received Event Players FILTER_VIEWERS");

		mTeamsInitial.setVisibility(View.GONE);

		((MainActivity) getActivity()).mTeams = playersResponse;
		// A null team list is replaced by an empty one so that getItemCount and onBindViewHolder
		// see a list.
		if (((MainActivity) getActivity()).mTeams.getProfiles() == null)
			((MainActivity) getActivity()).mTeams.setProfiles(new ArrayList<>());
		if(mTeamAdapter != null)
			mTeamAdapter.notifyDataSetChanged();
	}

	private void initUI(View view) {

		mUserListRecycler = view.findViewById(R.id.users_recycler);
		mPullRefreshLayout = (FentenexSwipeRefreshLayout) view.findViewById(R.id.users_swipeRefreshLayout);
		mProgressBar = view.findViewById(R.id.users_progress_bar);
		// Inflated outside the grid and handed to the header holder later, so the views found
		// below are looked up only once.
		mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_aroundme, null);
		mTeamRecycler = mHeader.findViewById(R.id.aroundme_players);
		mPeopleInitial = mHeader.findViewById(R.id.aroundme_people_initial);
		mTeamsInitial = mHeader.findViewById(R.id.aroundme_team_initial);

		// Shared options for grid images: cache on disk, center-crop and cross-fade; the preloader
		// and onBindViewHolder both build on it.
		GlideRequest<Drawable> requestBuilder = GlideApp.with(this)
				.asDrawable()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.centerCrop()
				.transition(DrawableTransitionOptions.withCrossFade());

		// Learns the target size from the image view passed to setView in onBindViewHolder; the
		// preloader uses that size for its requests.
		ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider = new ViewPreloadSizeProvider<>();

		mUserListAdapter = new UserListAdapter(requestBuilder, preloadSizeProvider);

		mLayoutManager = new GridLayoutManager(getActivity(), 3);
		// The header type takes all 3 columns and every profile takes one cell, so position 0
		// fills the first row and positions 1 to 3 form the next.
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {

				switch (mUserListAdapter.getItemViewType(position)) {
					case 0:
						return 3;
					default:
						return 1;
				}
			}
		});
		mUserListRecycler.setLayoutManager(mLayoutManager);
		mUserListRecycler.setAdapter(mUserListAdapter);

		// Preloads images for up to 4 items ahead of the scroll direction, using the adapter's
		// preload model and request methods.
		RecyclerViewPreloader<ProfileItem> preloader = new RecyclerViewPreloader<>(
						GlideApp.with(this), mUserListAdapter, preloadSizeProvider, 4);

		mUserListRecycler.addOnScrollListener(preloader);

		mTeamAdapter = new TeamAdapter(
				GlideApp.with(this)
						.asDrawable()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.error(R.drawable.bg_default_missing_img_1)
						.centerCrop()
						.transition(DrawableTransitionOptions.withCrossFade()), new ViewPreloadSizeProvider());

		// Animated placeholders in the header, hidden when the first matching response arrives.
		GlideApp.with(this)
				.asGif()
				.load(R.drawable.users_initial)
				.into(mPeopleInitial);

		GlideApp.with(this)
				.asGif()
				.load(R.drawable.teams_initial)
				.into(mTeamsInitial);

		mTeamRecycler.setHasFixedSize(true);
		mTeamLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		mTeamRecycler.setLayoutManager(mTeamLayoutManager);
		mTeamRecycler.setAdapter(mTeamAdapter);
		// Turns off nested scrolling for the horizontal strip inside the grid's header.
		mTeamRecycler.setNestedScrollingEnabled(false);


		SnapHelper snapHelper = new StartSnapHelper();
		// A SnapHelper can be attached only once; attachToRecyclerView throws if another fling
		// listener is already set.
		snapHelper.attachToRecyclerView(mTeamRecycler);

	}

	private void initButtons() {

		mUserListRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {



				// The end of the list counts as reached when first visible + visible count >=
				// total. For example, a header plus 45 profiles gives 46; with the first visible
				// at 40 and 6 children shown, 46 >= 46 requests the next page. RecyclerView also
				// calls onScrolled with dy 0 after layout, so a short list can trigger this
				// without any user scroll.
				int visibleItemCount = mLayoutManager.getChildCount();
				int totalItemCount = mLayoutManager.getItemCount();
				int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

				if (isMenuVisible &&
						!isLoadingMore &&
						mUserListAdapter != null &&
						(firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {

					// The page number is a short, so 32767 + 1 would wrap to -32768.
					FentenexBaseActivity.mDataManager.requestProfilesSuggested((short) (mCurrentPageUserList + 1));

					isLoadingMore = true;
					mProgressBar.setVisibility(View.VISIBLE);
				}

				// Scrolling down hides the bottom tab bar and scrolling up shows it; dy 0 leaves
				// it as it is.
				if (dy > 0) {
					((MainActivity) getActivity()).hideBottomTabBar();
				}
				else if (dy < 0) {
					((MainActivity) getActivity()).showBottomTabBar();
				}


			}
		});

		mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// Refresh asks for page 0 only. It does not set isLoadingMore or reload teams, and
				// the non-paged response branch ends the spinner.
				FentenexBaseActivity.mDataManager.requestProfilesSuggested((short) 0);

				mProgressBar.setVisibility(View.VISIBLE);
			}
		});

	}

	public void scrollToTop() {
		if (mUserListRecycler != null) {
			// The smooth scroll is followed 100 ms later by a jump, so the list ends at the top
			// even if the animation is still running or gets interrupted.
			mUserListRecycler.smoothScrollToPosition(0);

			mUserListRecycler.postDelayed(new Runnable() {
				@Override
				public void run() {

					mUserListRecycler.scrollToPosition(0);

				}
			}, 100);
		}
	}

	/**
	 * Also acts as Glide's preload model provider, so the preloader and binding must build the
	 * same image URL for the cache to match.
	 */
	private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem> {
		private static final int HEADER = 0;
		private static final int ITEM = 1;

		private RequestBuilder<Drawable> requestBuilder;
		private ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider;

		public UserListAdapter(RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider) {
			this.requestBuilder = requestBuilder;
			this.preloadSizeProvider = preloadSizeProvider;
		}

		@Override
		public int getItemCount() {

			// The header is always counted; a null or empty list gives 1, and 20 profiles give 21.
			return 1 + ((((MainActivity) getActivity()).mProfilesAroundMe != null &&
					((MainActivity) getActivity()).mProfilesAroundMe.getProfiles() != null &&
					((MainActivity) getActivity()).mProfilesAroundMe.getProfiles().size() > 0) ? ((MainActivity) getActivity()).mProfilesAroundMe.getProfiles().size() : 0);
		}

		@NonNull
		@Override
		public List<ProfileItem> getPreloadItems(int position) {
			// Preload models come from the same shared list the grid shows.
			return ((MainActivity) getActivity()).mProfilesAroundMe.getProfiles();
		}

		@Nullable
		@Override
		public RequestBuilder<?> getPreloadRequestBuilder(@NonNull ProfileItem profileItem) {
			// Returns null when there is no user id or picture id, so nothing is preloaded. The
			// URL matches onBindViewHolder: user "u1" and picture "p9" give the s3_user_url value
			// + "u1/profile/p9.jpg". clone() gives each preload its own builder with the shared
			// options.
			if (TextUtils.isEmpty(profileItem.getUserId()) || TextUtils.isEmpty(profileItem.getPictureId())) return null;
			return requestBuilder.clone().load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + profileItem.getUserId() + "/profile/" + profileItem.getPictureId() + ".jpg");
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			switch (viewType) {
				case HEADER:
					// Only position 0 has the HEADER type, and it always wraps the single
					// pre-inflated header view.
					return new HeaderViewHolder(mHeader);
				default:
					View view = getLayoutInflater().inflate(R.layout.item_profile_small, null);
					return new UserViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

			// The header needs no binding; only profile rows are filled in.
			if (getItemViewType(position) == ITEM) {

				// Subtracts the header slot to get the list index.
				final ProfileItem profile = ((MainActivity) getActivity()).mProfilesAroundMe.getProfiles().get(position - 1);

				if (profile != null && holder != null) {

					UserViewHolder userViewHolder = (UserViewHolder) holder;

					// 5: invite item type
					if(profile.getType() == 5){

						userViewHolder.name.setText("");
						userViewHolder.text.setVisibility(View.VISIBLE);
						userViewHolder.text.setText((getString(R.string.invite_friends)));
						userViewHolder.centerIcon.setVisibility(View.VISIBLE);
						userViewHolder.shadow.setVisibility(View.GONE);
						// Cancels any pending Glide load for this recycled view first, so a late
						// image from an earlier profile cannot replace the invite artwork.
						GlideApp.with(PeopleFragment.this).clear(userViewHolder.userImage);
						userViewHolder.userImage.setImageResource(R.drawable.bg_inviteafriend_people);
						userViewHolder.root.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {


								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								// The share text is the download line plus an invite link built
								// from the user's own nickname and own picture URL, which uses the
								// "_u.jpg" suffix.
								sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.click_to_download_app) + "\n" +
                                        FentenexBaseActivity.mGeneralManager.getInviteBranchURL("Invite", FentenexBaseActivity.mPreferenceManager.getString("user_nickname", ""),
                                        String.format(getString(R.string.has_invited_you_to_join), getString(R.string.app_name)),
                                        FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + FentenexBaseActivity.mPreferenceManager.getString("uid", "") + "/profile/" + FentenexBaseActivity.mPreferenceManager.getString("picture_id", "") + "_u.jpg"));
								startActivity(Intent.createChooser(sendIntent, "Invite"));
								((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("People", "InviteFriends", "More");
							}
						});

					} else {

						userViewHolder.shadow.setVisibility(View.VISIBLE);
						userViewHolder.text.setVisibility(View.GONE);
						userViewHolder.centerIcon.setVisibility(View.GONE);
						userViewHolder.name.setText(profile.getNickname());
						// The online dot shows when either the online status or the mobile status
						// equals 1.
						userViewHolder.online.setVisibility(position > 0 &&
								(profile.getOnlineStatus() == 1 ||
										profile.getMobileStatus() == 1) ? View.VISIBLE : View.GONE);

						// A team id stored as the text "null" counts as missing. INVISIBLE keeps
						// the badge's space so the layout does not shift.
						if (!TextUtils.isEmpty(profile.getTeamId()) && !profile.getTeamId().equalsIgnoreCase("null")) {

							userViewHolder.team.setVisibility(View.VISIBLE);

							requestBuilder
									.load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profile.getTeamId() + "/image_t_xs.png")
									.centerInside()
									.into(userViewHolder.team);
						} else {

							userViewHolder.team.setVisibility(View.INVISIBLE);
						}

						if(!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {

							requestBuilder
									.load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg")
									.into(userViewHolder.userImage);

							// Gives the preloader the real size of a profile image to use for its
							// requests.
							preloadSizeProvider.setView(userViewHolder.userImage);
						} else {

							// Empty profiles get a placeholder chosen by position mod 4: positions
							// 1, 2 and 3 use placeholders 3, 1 and 4, and position 4 falls to the
							// default, placeholder 2.
							switch (position%4) {
								case 1:
									userViewHolder.userImage.setBackgroundResource(R.drawable.bg_rounded_placeholder3);
									break;
								case 2:
									userViewHolder.userImage.setBackgroundResource(R.drawable.bg_rounded_placeholder1);
									break;
								case 3:
									userViewHolder.userImage.setBackgroundResource(R.drawable.bg_rounded_placeholder4);
									break;
								default:
									userViewHolder.userImage.setBackgroundResource(R.drawable.bg_rounded_placeholder2);
							}
							// Clears any pending load before setting the default icon, for the
							// same recycling reason as the invite tile.
							GlideApp.with(PeopleFragment.this).clear(userViewHolder.userImage);
							userViewHolder.userImage.setImageResource(R.drawable.ic_default_user);
						}
						userViewHolder.root.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								if (profile != null) {

									((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("PeopleAroundYou", "User Click", String.valueOf(holder.getAbsoluteAdapterPosition()));

									// Tapping your own profile (the stored uid equals the item's
									// user id) opens ProfileMyActivity; any other profile opens
									// ProfileActivity.
									Intent profileActivity = new Intent(getActivity(), ((profile != null && FentenexBaseActivity.mPreferenceManager.getString("uid", "").equals(profile.getUserId())) ? ProfileMyActivity.class : ProfileActivity.class));

									profileActivity.putExtra("Profile", profile);

									// The new screen scales up from the bounds of the tapped tile.
									ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());

									ActivityCompat.startActivity(getActivity(), profileActivity, options.toBundle());
								}
							}
						});
						// Set after the profile listener so that guests get the activity's guest
						// handler instead.
						if (GeneralManager.isGuest) {
							userViewHolder.root.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
						}
					}
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Only position 0 is the header; every other position is a profile row.
			switch (position) {
				case 0:
					return HEADER;
				default:
					return ITEM;
			}
		}
	}

	/**
	 * Binds the team strip in the header from the activity's mTeams list, which is always non-null
	 * once a team response has been handled.
	 */
	private class TeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileExtended> {

		private RequestBuilder<Drawable> requestBuilder;
		private int radius;
		private ViewPreloadSizeProvider<ProfileExtended> preloadSizeProvider;

		public TeamAdapter(RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<ProfileExtended> preloadSizeProvider) {
			this.requestBuilder = requestBuilder;
			this.preloadSizeProvider = preloadSizeProvider;
			// Corner radius read once here and passed to every holder for its clipping outline.
			this.radius = getResources().getDimensionPixelSize(R.dimen.corner_radius_7);
		}

		@Override
		public int getItemCount() {

			// Returns 0 until the first team response arrives.
			return (((MainActivity) getActivity()).mTeams != null &&
					((MainActivity) getActivity()).mTeams.getProfiles() != null) ? ((MainActivity) getActivity()).mTeams.getProfiles().size() : 0;
		}

		@NonNull
		@Override
		public List<ProfileExtended> getPreloadItems(int position) {
			return ((MainActivity) getActivity()).mTeams.getProfiles();
		}

		@Nullable
		@Override
		public RequestBuilder<?> getPreloadRequestBuilder(@NonNull ProfileExtended profile) {
			return requestBuilder;
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// Inflating with the parent but without attaching keeps the item's layout parameters.
			return new TeamProfileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_list_thumb, parent, false), radius);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

			final ProfileExtended teamItem = ((MainActivity) getActivity()).mTeams.getProfiles().get(position);

			TeamProfileHolder teamHolder = (TeamProfileHolder) holder;
			teamHolder.teamName.setText(teamItem.getNickname());
			// The follow button is hidden but keeps its space when the team's user id equals the
			// stored uid.
			teamHolder.follow.setVisibility(FentenexBaseActivity.mPreferenceManager.getString("uid", "").equals(teamItem.getUserId()) ? View.INVISIBLE : View.VISIBLE);

			boolean isFavorite;
			// A local change recorded by the data manager takes precedence over the server flag: 1
			// means following, 2 means not following, and any other value, including 0 or less,
			// falls back to teamItem.isFavorite().
			if (FentenexBaseActivity.mDataManager.getProfileChange(teamItem.getUserId()) > 0)
				isFavorite = (FentenexBaseActivity.mDataManager.getProfileChange(teamItem.getUserId()) == 1) ? true : (FentenexBaseActivity.mDataManager.getProfileChange(teamItem.getUserId()) == 2) ? false : teamItem.isFavorite();
			else
				isFavorite = teamItem.isFavorite();

			teamHolder.follow.setText((isFavorite) ? R.string.following : R.string.follow);
			teamHolder.follow.setCompoundDrawablesWithIntrinsicBounds((isFavorite) ? 0 : R.drawable.ic_follow_s, 0, 0, 0);
			// The button is disabled once the team is followed.
			teamHolder.follow.setEnabled((!isFavorite));

			// The click handler decides based on the state captured at bind time. It then updates
			// teamItem and this holder's button directly without notifying the adapter.
			final boolean existing = isFavorite;
			teamHolder.follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (existing) {

						((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("SawMyProfile", "User UnFollow From People", String.valueOf(holder.getAbsoluteAdapterPosition()));
						FentenexBaseActivity.mDataManager.requestProfileUnFollow(teamItem.getUserId());
						teamItem.setFavorite(false);
					}
					else {

						((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("SawMyProfile", "User Follow From People", String.valueOf(holder.getAbsoluteAdapterPosition()));
						FentenexBaseActivity.mGeneralManager.playSound(9, 1);
						FentenexBaseActivity.mDataManager.requestProfileFollow(teamItem.getUserId(), 0);
						teamItem.setFavorite(true);
					}
					((TeamProfileHolder) holder).follow.setEnabled(!teamItem.isFavorite());
					((TeamProfileHolder) holder).follow.setText((teamItem.isFavorite()) ? R.string.following : R.string.follow);
					((TeamProfileHolder) holder).follow.setCompoundDrawablesWithIntrinsicBounds((teamItem.isFavorite()) ? 0 : R.drawable.ic_follow_s, 0, 0, 0);
				}
			});

			// The team image loads only when the team id is present and is not the text "null";
			// otherwise the view shows the grey color resource.
			if (!TextUtils.isEmpty(teamItem.getTeamId()) && !teamItem.getTeamId().equalsIgnoreCase("null")) {

				requestBuilder
						.load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + teamItem.getUserId() + "/image_l.jpg")
						.centerInside()
						.into(teamHolder.teamImage);
			} else {

				teamHolder.teamImage.setImageResource(R.color.grey3);
			}

			teamHolder.teamImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("SawMyProfile", "User Click From People", String.valueOf(holder.getAbsoluteAdapterPosition()));

					Intent profileActivity = new Intent(getActivity(), ProfileTeamActivity.class);
					profileActivity.putExtra("Team", teamItem);
					// The team screen scales up from the bounds of the tapped image.
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
					ActivityCompat.startActivity(getActivity(), profileActivity, options.toBundle());
				}
			});
			// Guests get the activity's guest handler on both click targets; these assignments
			// replace the listeners set above.
			if (GeneralManager.isGuest) {
				teamHolder.follow.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
				teamHolder.teamImage.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
			}
		}
	}

	/**
	 * Wraps the shared header view; it holds no fields because nothing in the header is bound per
	 * position.
	 */
	public class HeaderViewHolder extends RecyclerView.ViewHolder {


		public HeaderViewHolder(View itemView) {
			super(itemView);

		}
	}

	/**
	 * Looks up each child view once per inflated tile so binding does not repeat findViewById.
	 */
	private class UserViewHolder extends RecyclerView.ViewHolder {

		CardView cardView;
		ImageView userImage;
		ImageView flag;
		ImageView team;
		ImageView shadow;
		ImageButton centerIcon;
		TextView name;
		TextView text;
		View online;

		View root;

		public UserViewHolder(View view) {
			super(view);

			cardView = (CardView) view.findViewById(R.id.item_profile_card);
			userImage = (ImageView) view.findViewById(R.id.item_profile_image);
			flag = (ImageView) view.findViewById(R.id.item_profile_flag);
			team = (ImageView) view.findViewById(R.id.item_profile_team);
			shadow = (ImageView) view.findViewById(R.id.item_profile_shadow);
			centerIcon = (ImageButton) view.findViewById(R.id.item_profile_central_icon);
			name = (TextView) view.findViewById(R.id.item_profile_name);
			text = (TextView) view.findViewById(R.id.item_profile_text);
			online = view.findViewById(R.id.item_profile_online);

			root = view;
		}
	}

	private class TeamProfileHolder extends RecyclerView.ViewHolder {
		Button follow;
		ImageView teamImage;
		TextView teamName;

		public TeamProfileHolder(View view, int radius) {
			super(view);

			teamImage = (ImageView) view.findViewById(R.id.item_team_image);
			teamName = (TextView) view.findViewById(R.id.item_team_name);
			follow = (Button) view.findViewById(R.id.item_team_follow);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				teamImage.setOutlineProvider(new ViewOutlineProvider() {
					@Override
					public void getOutline(View view, Outline outline) {
						int curveRadius = radius;

						// The outline extends below the view by the radius, so only the top
						// corners are clipped round. For example, a 100 x 80 view with radius 7
						// gets the rect 0,0,100,87, which puts its lower corners outside the view.
						outline.setRoundRect(0, 0, view.getWidth(), view.getHeight()+curveRadius, curveRadius);
					}
				});
				teamImage.setClipToOutline(true);
			}
		}
	}
}
