/*
 * Shows a notification list in a RecyclerView and keeps it filled from mDataManager. Requests go
 * out from onResume, a repeating handler task, pull-to-refresh and a scroll listener that fires
 * near the end of the list. Replies come back through the @Subscribe handlers on the main thread,
 * which merge them into the shared mNotifications model and refresh the adapter. A Profiles event
 * adds one extra aggregated profile-views row. The inner adapter picks one of seven row layouts
 * from each item's type, binds its text, images and time, and sends each row tap to another screen
 * while marking unread items read.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.NotificationItem;
import com.fentenex.core.model.Notifications;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.fentenex.csa.utility.FentenexSwipeRefreshLayout;

import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every part of the screen reads the fields below, so each event handler, listener and adapter
 * method sees the same list and paging flags.
 */
public class NotificationsActivity extends FentenexBaseActivity {

	/**
	 * The one list model shared by both event handlers, the scroll listener and the adapter. It
	 * starts empty from generateLastNotifications and then receives merged server replies and the
	 * appended profile-views row.
	 */
	private Notifications mNotifications;

	private Toolbar mToolbar;
	private TextView mToolbarText;

	/**
	 * True from the moment a page of older items is requested until a non-empty Notifications
	 * event arrives or the activity pauses. It stops repeated scroll callbacks from sending the
	 * same page request again.
	 */
	private boolean isLoadingMore;
	/**
	 * Cleared when a paged reply is empty or adds no items after aggregation. Nothing sets it back
	 * to true, so once older pages run out the scroll listener stops asking for the rest of this
	 * activity's life.
	 */
	private boolean canPage = true;

	/**
	 * Runs cyclicRunner. It is created in initCyclicActions and set to null in
	 * terminateCyclicActions, so it exists only between onResume and onPause.
	 */
	private Handler mCyclicHandler;
	private RecyclerView mNotificationsRecycler;
	private NotificationsAdapter mNotificationsAdapter;
	/**
	 * Used both by the scroll listener, to read visible positions, and by scrollToTop, for the
	 * final exact jump.
	 */
	private LinearLayoutManagerFixed mLayoutManager;
	private TextView mNotificationsEmpty;
	private FentenexSwipeRefreshLayout mPullRefreshLayout;
	private ProgressBar mProgressBar;

	/**
	 * Makes sure the profile-views row is added at most once per activity instance, because
	 * nothing resets the flag.
	 */
	private boolean hasProfileViewsNotification;
	/**
	 * Number of profiles in the accepted Profiles event. The ViewMyProfile aggregate row reads
	 * this field for its text, not anything stored on the item.
	 */
	private int mProfileViewsNum;

	private static final String TAG = NotificationsActivity.class.getSimpleName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notifications);

		// initUI has to run before initButtons, because the listeners are attached to views it
		// looks up and use the layout manager it creates.
		initUI();
		initButtons();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the screen is reported again each time the user comes back, not
		// only on creation.
		googleAnalyticsSendScreen("/m/Notifications");

		// Starts the repeating refresh and, when the app is in the foreground and online, an
		// immediate full fetch. onPause undoes this through terminateCyclicActions.
		initCyclicActions();
	}

	@Override
	public void onPause() {
		// Stops the repeating fetch first, so no scheduled request fires while the screen is
		// paused.
		terminateCyclicActions();

		// Clearing the flag lets the scroll listener ask for a page again after resume, even if
		// the reply to an earlier page request never arrived.
		isLoadingMore = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Notifications event) {
		// Every reply ends the spinner and the pull-to-refresh animation, including an empty or
		// null one.
		mProgressBar.setVisibility(View.GONE);
		mPullRefreshLayout.setRefreshing(false);

		// Only a reply with at least one notification changes the list. An empty reply is handled
		// by the branch below or ignored.
		if ((event != null)&&(event.getNotifications().size() > 0)) {
			if(mNotifications == null)
				mNotifications		= new Notifications();

			// prevCount lets a paged reply be checked for growth after aggregation. With 20 items
			// before and 20 after merging, nothing new arrived, so paging stops.
			int prevCount			= mNotifications.getNotifications().size();
			// The model takes the paged flag of the latest reply before the new items are merged
			// in.
			mNotifications.setIsPaged(event.isPaged());
			mNotifications.addAndAggregateNotifications(event.getNotifications());
			if(event.isPaged()&&(prevCount >= mNotifications.getNotifications().size()))
				canPage				= false;

			mNotificationsAdapter.notifyDataSetChanged();

			// isLoadingMore is cleared only in this branch, after a non-empty reply.
			isLoadingMore			= false;
		} else if ((event != null)&&event.isPaged()&&(event.getNotifications().size() == 0)) {
			// An empty paged reply means no older items remain. An empty reply that is not paged
			// leaves the list, canPage and isLoadingMore unchanged.
			canPage					= false;
		}

		// The empty-state text follows the adapter count after every reply, so it shows only while
		// the list has zero rows.
		mNotificationsEmpty.setVisibility((mNotificationsAdapter.getItemCount() == 0) ?
				View.VISIBLE : View.GONE);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Profiles event) {
		// Accepts only the first Profiles event whose filter is 15 and that holds at least one
		// profile. Later or different Profiles events do nothing here.
		if((!hasProfileViewsNotification)&&
				(event != null)&&(event.getFilter() == 15)&&
				(event.getProfiles() != null)&&(event.getProfiles().size() > 0)) {
			if(mNotifications == null)
				mNotifications		= new Notifications();

			// This count drives the ViewMyProfile row text: 1 picks the singular string and any
			// other value is formatted into the plural string.
			mProfileViewsNum		= (event.getProfiles() != null) ?
					event.getProfiles().size() : 0;
			// Folds all profiles into one item. The first profile builds it and each further
			// profile is merged in, so 3 profiles give one item after two merge calls.
			NotificationItem profileViewsItem	= new NotificationItem(
					event.getProfiles().get(0));
			if(event.getProfiles().size() > 1)
				for(ProfileItem prof : event.getProfiles().subList(1,
						event.getProfiles().size()))
					profileViewsItem.merge(new NotificationItem(prof));
			hasProfileViewsNotification	= true;
			// Stamped with the current time in TimeFormats.FORMATTER, so the row's time is when
			// the event arrived, not when the profiles were viewed.
			profileViewsItem.setTime(TimeFormats.FORMATTER.format(new Date()));
			// Appended at the end of the list without aggregation or sorting, then shown by a full
			// adapter refresh. getItemViewType maps ViewMyProfile to the aggregate layout whether
			// or not the item is aggregated.
			mNotifications.getNotifications().add(profileViewsItem);

			mNotificationsAdapter.notifyDataSetChanged();

			googleAnalyticsSendEvent("SawMyProfile", "Impression", "Notifications");
		}
	}


	/////////////////////////////
	// Initialisation
	/////////////////////////////

	private void initUI() {
		// UI pointers
		mToolbar			= findViewById(R.id.toolbar);
		mToolbarText		= findViewById(R.id.toolbar_title);

		mPullRefreshLayout	= findViewById(R.id.notification_swipeRefreshLayout);

		mNotificationsRecycler = findViewById(R.id.notification_recycler);

		mProgressBar		= findViewById(R.id.notifications_progressbar);
		mNotificationsEmpty = findViewById(R.id.notifications_empty_text);

		// Init adapters, datamodels, layout managers
		mNotifications		= generateLastNotifications();

		// The model set just above is empty, so this adapter reports zero rows until the first
		// reply arrives.
		mNotificationsAdapter = new NotificationsAdapter();
		mLayoutManager		= new LinearLayoutManagerFixed(this,
				RecyclerView.VERTICAL, false);
		RecyclerView.ItemDecoration itemDecoration = new ItemDecorationDivider(this,
				DividerItemDecoration.VERTICAL, 12);
		mNotificationsRecycler.addItemDecoration(itemDecoration);
		mNotificationsRecycler.setLayoutManager(mLayoutManager);
		mNotificationsRecycler.setAdapter(mNotificationsAdapter);

		// The toolbar becomes the action bar with the Up arrow shown. Its default title is hidden,
		// and the text goes into the separate toolbar_title view.
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		mToolbarText.setText(R.string.notifications);
	}

	private void initButtons() {
		// Drives paging: each scroll checks whether the user is close enough to the end to load
		// older items.
		mNotificationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

			private int visibleItemCount;
			private int totalItemCount;
			private int firstVisibleItemPosition;

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Visible count, total count and first visible position are read fresh on every
				// scroll callback, because the list size changes as replies merge in.
				visibleItemCount	= mLayoutManager.getChildCount();
				totalItemCount		= mLayoutManager.getItemCount();
				firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

				// Asks for the next page when the list has more than three items, the last visible
				// row is within five of the end, no page is loading and paging is still allowed.
				// Example: 20 items, first visible 12 and 4 visible give 16 >= 15, so a request
				// goes out.
				if((mNotifications != null)&&(mNotifications.getNotifications() != null)&&
						(mNotifications.getNotifications().size() > 0)&&
						(mNotifications.getNotifications().size() > 3)&&
						(firstVisibleItemPosition + visibleItemCount >= (totalItemCount - 5))&&
						(!isLoadingMore)&&canPage) {
					// Each page starts from the oldest notification time held so far. The paged
					// flag is set, so onMessageEvent treats the reply as a page and can stop
					// paging.
					mDataManager.requestNotifications(
							mNotifications.getOldestNotificationTime(), true);
					// Set right after the request, so further scroll callbacks before the reply do
					// not send it again.
					isLoadingMore	= true;

					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		});

		// Pull-to-refresh asks for a full reload that is not paged. onMessageEvent merges the
		// reply and stops the refresh animation.
		mPullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				googleAnalyticsSendEvent("Notification", "PullRefresh", null);

				// A null anchor time with paging off is the same request the cyclic runner and
				// initCyclicActions send.
				mDataManager.requestNotifications(null, false);

				if (mProgressBar != null)
					mProgressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Restarts the repeating refresh. Terminating first removes the pending run from the old
	 * handler, so two cyclicRunner chains never run at once.
	 */
	public void reInitCyclicActions() {
		terminateCyclicActions();
		initCyclicActions();
	}

	private void initCyclicActions() {
		// A new Handler is made on each start. The no-argument constructor binds it to the calling
		// thread's looper, here the main thread.
		mCyclicHandler		= new Handler();
		// The interval preference is in seconds and is multiplied by 1000. The default of 60
		// therefore gives a first run after 60000 ms.
		mCyclicHandler.postDelayed(cyclicRunner,
				FentenexBaseActivity.mPreferenceManager.getInt(
						"feed_refresh_interval", 60)*1000);

		// An immediate fetch is also made on start, but only when the app is in the foreground and
		// online. The spinner stays visible until onMessageEvent hides it.
		if(mGeneralManager.isAppInForeground()&&
				mGeneralManager.isOnline()) {
			mDataManager.requestNotifications(null, false);

			if(mProgressBar != null)
				mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private void terminateCyclicActions() {
		if(mCyclicHandler != null) {
			// The pending cyclicRunner is removed before the handler is dropped. cyclicRunner
			// reschedules itself through mCyclicHandler, so a run left pending would keep the
			// chain going.
			mCyclicHandler.removeCallbacks(cyclicRunner);
			mCyclicHandler	= null;
		}
	}


	/////////////////////////////
	// Generic Functions
	/////////////////////////////

	private Notifications generateLastNotifications() {
		// Builds an empty Notifications with paging off by aggregating an empty list. This gives
		// initUI a model that is never null and has zero items.
		java.util.List<NotificationItem> notifications		= new LinkedList<>();
		Notifications lastNotifications = new Notifications();
		lastNotifications.setIsPaged(false);
		lastNotifications.addAndAggregateNotifications(notifications);

		return lastNotifications;
	}

	/////////////////////////////
	// UI manipulation
	/////////////////////////////

	public void scrollToTop() {
		// Does nothing until initUI has looked up the recycler.
		if(mNotificationsRecycler != null) {
			// The smooth scroll animates toward the first row. The delayed jump below then pins
			// the list at offset 0, in case the animation stops short.
			mNotificationsRecycler.smoothScrollToPosition(0);

			// After 300 ms, scrollToPositionWithOffset(0, 0) places row 0 exactly at the top edge,
			// whatever the smooth scroll managed by then.
			mNotificationsRecycler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mLayoutManager.scrollToPositionWithOffset(0, 0);
				}
			}, 300);
		}

	}

	/**
	 * Reads mNotifications directly on every call, so the activity's notifyDataSetChanged calls
	 * are the only way new data reaches the screen.
	 */
	private class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private LayoutInflater mInflater;
		private RequestOptions roundedRequestOptions;

		public NotificationsAdapter() {
			mInflater = LayoutInflater.from(NotificationsActivity.this);

			// Options for the story thumbnail: centre crop, then rounded corners of 7 dp converted
			// to pixels. On a display density of 3.0 that is 21 px.
			roundedRequestOptions = new RequestOptions();
			roundedRequestOptions = roundedRequestOptions.transforms(
					new CenterCrop(),new RoundedCorners((int)
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									7.0f,
							getResources().getDisplayMetrics())));
		}

		@Override
		public int getItemCount() {
			// Returns zero while the model or its list is null, so the recycler can attach before
			// any data exists.
			return (mNotifications != null)&&(mNotifications.getNotifications() != null) ?
					mNotifications.getNotifications().size() : 0;
		}

		@Override
		public int getItemViewType(int position) {
			// The aggregated test covers the six types listed inside the inner parentheses.
			// ViewMyProfile sits outside that group, so it returns 2 even when it is not
			// aggregated.
			NotificationItem notification = mNotifications.getNotifications().get(position);

			// A friendsBirthday item therefore gets code 2 when aggregated and 6 otherwise. Any
			// type not matched by a test falls back to 0.
			if((notification.isAggregated())&&
					((notification.getType() == (NotificationItem.NotificationType.Lick.getValue()))||
							(notification.getType() == (NotificationItem.NotificationType.LickMyImage.getValue()))||
							(notification.getType() == (NotificationItem.NotificationType.CoComment.getValue()))||
							(notification.getType() == (NotificationItem.NotificationType.LikedMyComment.getValue()))||
							(notification.getType() == (NotificationItem.NotificationType.friendsBirthday.getValue()))||
							(notification.getType() == (NotificationItem.NotificationType.yourBirthdayReceivedWish.getValue())))||
							(notification.getType() == (NotificationItem.NotificationType.ViewMyProfile.getValue())))

				return 2;
			else if(notification.getType() == NotificationItem.NotificationType.UploadDone.getValue())
				return 1;
			else if(notification.getType() == NotificationItem.NotificationType.announcement.getValue())
				return 3;
			else if(notification.getType() == NotificationItem.NotificationType.yourBirthday.getValue())
				return 4;
			else if(notification.getType() == NotificationItem.NotificationType.storyLikes.getValue())
				return 5;
			else if(notification.getType() == NotificationItem.NotificationType.friendsBirthday.getValue())
				return 6;

			return 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			// Each layout code gets its own layout and holder class. Unknown codes share the plain
			// notification row.
			switch(viewType) {
				case 6:
					view		= mInflater.inflate(R.layout.item_notification_friends_birthday, parent, false);
					return new FriendsBirthdayViewHolder(view);
				case 5:
					view		= mInflater.inflate(R.layout.item_notification_story_likes, parent, false);
					return new StoryLikesViewHolder(view);
				case 4:
					view		= mInflater.inflate(R.layout.item_notification_birthday, parent, false);
					return new BirthdayViewHolder(view);
				case 3:
					view		= mInflater.inflate(R.layout.item_notification_announcment, parent, false);
					return new AnnouncmentViewHolder(view);
				case 2:
					view		= mInflater.inflate(R.layout.item_notification_aggregate, parent, false);
					return new AggregateViewHolder(view);
				case 1:
					view		= mInflater.inflate(R.layout.item_notification_upload, parent, false);
					return new UploadViewHolder(view);
				case 0:
				default:
					view		= mInflater.inflate(R.layout.item_notification, parent, false);
					return new NotificationsViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			// The item is read once and captured as final by the click listeners below, which
			// later act on this same object, for example when setting favorite or unread.
			final NotificationItem notificationItem = mNotifications.getNotifications().get(position);

			// The switch uses getItemViewType again, so each case can safely cast holder to the
			// class onCreateViewHolder made for that code.
			switch(getItemViewType(position)) {
				case 6:
					// The team flag is skipped when the team id is empty or is the literal text
					// "null". The flag is then made INVISIBLE, so the row keeps its space.
					if((!TextUtils.isEmpty(notificationItem.getTeamId()))&&
							(!notificationItem.getTeamId().equalsIgnoreCase("null"))) {
						((FriendsBirthdayViewHolder) holder).userFlag.setVisibility(View.VISIBLE);
						// Flag URL: the s3_asset_url preference, then "teams/", the team id and
						// "/image_t_xxs.png". A failed load shows grey3.
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.color.grey3)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.centerInside()
								.transition(DrawableTransitionOptions.withCrossFade(
										new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
								.load(FentenexBaseActivity.mPreferenceManager.getString(
										"s3_asset_url", "") +
										"teams/" +
										notificationItem.getTeamId() +
										"/image_t_xxs.png")
								.into(((FriendsBirthdayViewHolder) holder).userFlag);
					} else
						((FriendsBirthdayViewHolder) holder).userFlag.setVisibility(View.INVISIBLE);

					// A profile picture needs both a user id and a picture id. Otherwise the
					// default avatar drawable is set directly, which also replaces a picture left
					// on a recycled row.
					if((!TextUtils.isEmpty(notificationItem.getUserId()))&&
							(!TextUtils.isEmpty(notificationItem.getPictureId())))
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.drawable.ic_profileimage_feed)
								.placeholder(R.drawable.ic_profileimage_feed)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.circleCrop()
								.transition(DrawableTransitionOptions.withCrossFade(
										new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
								.load(FentenexBaseActivity.mPreferenceManager.getString(
												"s3_user_url", "") +
										notificationItem.getUserId() + "/profile/" +
										notificationItem.getPictureId() +
										"_r80.png")
								.into(((FriendsBirthdayViewHolder) holder).userImage);
					else
						((FriendsBirthdayViewHolder) holder).userImage.setImageResource(
								R.drawable.ic_profileimage_feed);

					((FriendsBirthdayViewHolder) holder).name.setText(notificationItem.getContent());
					((FriendsBirthdayViewHolder) holder).text.setText(notificationItem.getxData().getSubText());
					break;
				// Story likes: the counter from xData is formatted into the text, with 0 used when
				// xData is null.
				case 5:
					((StoryLikesViewHolder) holder).text.setText(
							String.format(getString(R.string.your_story_has_reached),
									(notificationItem.getxData() != null) ?
											notificationItem.getxData().getCounter() : 0
							));
					// The time string is parsed as a local date-time, and the default zone's
					// offset at that instant is added before comparing with now. More than 60000
					// ms ago gives a relative span; anything newer shows "now". Example: with
					// offset 0 and a time 5 minutes old, the difference is 300000, so the relative
					// text is used.
					long ts				= TimeFormats.FORMATTERX.parseLocalDateTime(notificationItem
							.getTime()).toDate().getTime();
					if((System.currentTimeMillis() - (ts +
							TimeZone.getDefault().getOffset(ts))) >
							60000L)
						((StoryLikesViewHolder) holder).time.setText(DateUtils.getRelativeTimeSpanString(
								ts + TimeZone.getDefault().getOffset(ts)));
					else
						((StoryLikesViewHolder) holder).time.setText(getString(
								R.string.now));

					// The story image comes from the current uid's stories folder, named by
					// contentId with ".jpg". It uses the rounded options built in the constructor,
					// with transparent placeholder and error images.
					GlideApp.with(NotificationsActivity.this)
							.asDrawable()
							.error(R.color.transparent)
							.placeholder(R.color.transparent)
							.apply(roundedRequestOptions)
							.transition(DrawableTransitionOptions.withCrossFade(
									new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
							.load(FentenexBaseActivity.mPreferenceManager.getString(
											"s3_user_url", "") +
									FentenexBaseActivity.mPreferenceManager.getString(
											"uid", "") + "/stories/" +
									notificationItem.getContentId() +
									".jpg")
							.into(((StoryLikesViewHolder) holder).image);
					break;
				// Birthday row: the content becomes the name line and the xData sub-text the body.
				// This reads xData without a null check.
				case 4:
					((BirthdayViewHolder) holder).name.setText(notificationItem.getContent());
					((BirthdayViewHolder) holder).text.setText(notificationItem.getxData().getSubText());

					// Uses the larger "_r160" picture, where the other rows use "_r80".
					if((!TextUtils.isEmpty(notificationItem.getUserId()))&&
							(!TextUtils.isEmpty(notificationItem.getPictureId())))
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.drawable.ic_profileimage_feed)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.circleCrop()
								.transition(DrawableTransitionOptions.withCrossFade(
										new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
								.load(FentenexBaseActivity.mPreferenceManager.getString(
												"s3_user_url", "") +
										notificationItem.getUserId() + "/profile/" +
										notificationItem.getPictureId() +
										"_r160.png")
								.into(((BirthdayViewHolder) holder).image);
					else
						((BirthdayViewHolder) holder).image.setImageResource(
								R.drawable.ic_profileimage_feed);
					break;
				case 3:
					// The time is set only when the item has one, using the same offset and 60000
					// ms rule as the story row.
					if((!TextUtils.isEmpty(notificationItem.getTime()))) {
						ts		= TimeFormats.FORMATTERX.parseLocalDateTime(
								notificationItem.getTime()).toDate().getTime();
						if((System.currentTimeMillis() - (ts +
								TimeZone.getDefault().getOffset(ts))) >
								60000L)
							((AnnouncmentViewHolder) holder).time.setText(DateUtils.getRelativeTimeSpanString(
									ts + TimeZone.getDefault().getOffset(ts)));
						else
							((AnnouncmentViewHolder) holder).time.setText(getString(
									R.string.now));
					}

					((AnnouncmentViewHolder) holder).title.setText(notificationItem.getContent());
					((AnnouncmentViewHolder) holder).text.setText(notificationItem.getxData().getSubText());

					Linkify.addLinks(((AnnouncmentViewHolder) holder).text, Linkify.ALL);
					LinkifyHash.addLinks(((AnnouncmentViewHolder) holder).text,
							GeneralManager.mTagMatcher, null);
					LinkifyHash.addLinks(((AnnouncmentViewHolder) holder).text,
							AppRegex.SCHEME_PATTEN, "csa://");
					// setListener is called on the LinkifyHash class, not on this view, and is set
					// again on every announcement bind. Tapping a hashtag opens HashtagActivity
					// with the tag under "HashTag".
					LinkifyHash.setListener(new ILinkifyHashListener() {
						@Override
						public void onHashClicked(String hashtag) {
							googleAnalyticsSendEvent("Feed",
									"hashtag", null);

							Intent intent = new Intent(NotificationsActivity.this,
									HashtagActivity.class);
							intent.putExtra("HashTag", hashtag);
							startActivity(intent);
						}
					});

					// With a sender id, the sender's name and picture are shown. Without one, the
					// app name and the logo drawable are shown instead.
					if(!TextUtils.isEmpty(notificationItem.getUserId())) {
						((AnnouncmentViewHolder) holder).name.setText(
								notificationItem.getUserName());

						if((!TextUtils.isEmpty(notificationItem.getUserId()))&&
								(!TextUtils.isEmpty(notificationItem.getPictureId())))
							GlideApp.with(NotificationsActivity.this)
									.asDrawable()
									.error(R.drawable.ic_profileimage_feed)
									.placeholder(R.drawable.ic_profileimage_feed)
									.diskCacheStrategy(DiskCacheStrategy.ALL)
									.circleCrop()
									.transition(DrawableTransitionOptions.withCrossFade(
											new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
									.load(FentenexBaseActivity.mPreferenceManager.getString(
													"s3_user_url", "") +
											notificationItem.getUserId() + "/profile/" +
											notificationItem.getPictureId() +
											"_r80.png")
									.into(((AnnouncmentViewHolder) holder).image);
						else
							((AnnouncmentViewHolder) holder).image.setImageResource(
									R.drawable.ic_profileimage_feed);
					} else {
						((AnnouncmentViewHolder) holder).name.setText(getString(
								R.string.app_name));
						((AnnouncmentViewHolder) holder).image.setImageResource(
								R.drawable.ic_logo_m);
					}

					// The bottom image shows only when xData carries an image path. Otherwise both
					// the image and its overlay are hidden, so a recycled row does not keep an old
					// picture.
					if((notificationItem.getxData() != null)&&
							(!TextUtils.isEmpty(notificationItem.getxData().getImageUrl()))) {
						((AnnouncmentViewHolder) holder).bottomImage.setVisibility(View.VISIBLE);
						ViewGroup.LayoutParams params = ((AnnouncmentViewHolder) holder).bottomImage.getLayoutParams();
						// The height keeps a 1380:768 ratio to the screen width. A 1080 px wide
						// screen gives 1080 / 1380 * 768 = 601 px after the int cast.
						params.height	= (int)((double)getResources()
								.getDisplayMetrics().widthPixels/1380.0*
								768.0);
						((AnnouncmentViewHolder) holder).bottomImage.setLayoutParams(params);
						// Loaded from the s3_asset_url preference plus the xData image path. The
						// overlay on top shows only when mediaType is 1.
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.drawable.bg_missing_img)
								.placeholder(R.color.transparent)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.centerCrop()
								.transition(DrawableTransitionOptions.withCrossFade(
										new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
								.load(FentenexBaseActivity.mPreferenceManager.getString(
										"s3_asset_url", "") +
										notificationItem.getxData().getImageUrl())
								.into(((AnnouncmentViewHolder) holder).bottomImage);
						((AnnouncmentViewHolder) holder).bottomImageOverlay.setVisibility(
								(notificationItem.getxData().getMediaType() == 1) ?
										View.VISIBLE : View.GONE);
					} else {
						((AnnouncmentViewHolder) holder).bottomImage.setVisibility(View.GONE);
						((AnnouncmentViewHolder) holder).bottomImageOverlay.setVisibility(View.GONE);
					}
					break;
				case 2:
					// The grid shows up to six people, and the overflow label counts aggregated
					// ids plus one. So 8 ids mean 9 people and the label reads "+3" and is
					// visible; with 5 ids the count is 6 and the label is hidden.
					if(((AggregateViewHolder) holder).likeOverflowText != null) {
						((AggregateViewHolder) holder).likeOverflowText.setVisibility(
								((notificationItem != null)&&(notificationItem.getAggregatedUserIds() != null)&&
										((notificationItem.getAggregatedUserIds().size()+1) > 6)) ?
										View.VISIBLE : View.GONE);
						((AggregateViewHolder) holder).likeOverflowText.setText("+"+
								((notificationItem.getAggregatedUserIds() != null) ?
										(notificationItem.getAggregatedUserIds().size()+1)-6 : ""));
					}

					// ViewMyProfile takes its count from mProfileViewsNum and adds a leading icon
					// through setCompoundDrawablesWithIntrinsicBounds.
					if(notificationItem.getType() == NotificationItem.NotificationType.ViewMyProfile.getValue()) {
						((AggregateViewHolder) holder).text.setText(
								(mProfileViewsNum == 1) ?
										getString(R.string.there_is_one_new_people) :
										String.format(
												getString(R.string.there_are_x_new_people), mProfileViewsNum)
						);
						((AggregateViewHolder) holder).text.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_traces, 0, 0, 0);
					} else if(notificationItem.getType() == NotificationItem.NotificationType.LickMyImage.getValue())
						((AggregateViewHolder) holder).text.setText(
								(notificationItem.getAggregatedUserNames().size() >= 1) ?
										getString(R.string.liked_your_picture_plural) :
										getString(R.string.liked_your_picture_singular));
					else if(notificationItem.getType() == NotificationItem.NotificationType.CoComment.getValue())
						((AggregateViewHolder) holder).text.setText(String.format(
								getString(R.string.also_commented_on_post),
								notificationItem.getOwnerUserName()));
					else
					if(notificationItem.getAggregatedOwnerUserNames() != null)
						((AggregateViewHolder) holder).text.setText(getString(
								(notificationItem.getAggregatedUserNames().size() >= 1) ?
										R.string.liked_your_post_plural :
										R.string.liked_your_post_singular));
					// Both branches load the same thumbnail, from the owner id, xData rel,
					// contentPicId, "_t." and postfix. They differ only when there is no picture:
					// CoComment and LikedMyComment use GONE so the space collapses, and every
					// other type uses INVISIBLE so the space is kept.
					if((notificationItem.getType() != NotificationItem.NotificationType.CoComment.getValue())&&
							(notificationItem.getType()!=NotificationItem.NotificationType.LikedMyComment.getValue())) {
						if((notificationItem.getxData() != null)&&
								(!TextUtils.isEmpty(notificationItem.getxData().getContentPicId()))) {
							((AggregateViewHolder) holder).image.setVisibility(View.VISIBLE);
							GlideApp.with(NotificationsActivity.this)
									.asDrawable()
									.error(R.color.transparent)
									.placeholder(R.color.grey4)
									.diskCacheStrategy(DiskCacheStrategy.ALL)
									.centerCrop()
									.transition(DrawableTransitionOptions.withCrossFade(
											new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
									.load(FentenexBaseActivity.mPreferenceManager.getString(
											"s3_user_url", "")+
											notificationItem.getOwnerUserId()+"/"+notificationItem.getxData().getRel()+"/"+
											notificationItem.getxData().getContentPicId()+
											"_t."+
											notificationItem.getxData().getPostfix())
									.into(((AggregateViewHolder) holder).image);
						} else
							((AggregateViewHolder) holder).image.setVisibility(View.INVISIBLE);
					} else {
						// Only CoComment and LikedMyComment reach this branch, because of the type
						// test above.
						if((notificationItem.getxData() != null)&&
								(!TextUtils.isEmpty(notificationItem.getxData().getContentPicId()))) {
							((AggregateViewHolder) holder).image.setVisibility(View.VISIBLE);
							GlideApp.with(NotificationsActivity.this)
									.asDrawable()
									.error(R.color.transparent)
									.placeholder(R.color.grey4)
									.diskCacheStrategy(DiskCacheStrategy.ALL)
									.centerCrop()
									.transition(DrawableTransitionOptions.withCrossFade(
											new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
									.load(FentenexBaseActivity.mPreferenceManager.getString(
											"s3_user_url", "")+
											notificationItem.getOwnerUserId()+"/"+notificationItem.getxData().getRel()+"/"+
											notificationItem.getxData().getContentPicId()+
											"_t."+notificationItem.getxData().getPostfix())
									.into(((AggregateViewHolder) holder).image);
						} else
							((AggregateViewHolder) holder).image.setVisibility(View.GONE);
					}

					// The secondary text is cleared when empty, so a recycled row does not keep
					// the previous item's text.
					if(!TextUtils.isEmpty(notificationItem.getContent()))
						((AggregateViewHolder) holder).secondaryText.setText(notificationItem.getContent());
					else
						((AggregateViewHolder) holder).secondaryText.setText("");

					// A new LickAdapter is built on every bind, from a FeedItem made from this
					// notification and the current uid. Its likes, capped at six, fill the grid.
					LickAdapter lickAdapter = new LickAdapter(
							new FeedItem(notificationItem,
									FentenexBaseActivity.mPreferenceManager.getString("uid", "")));
					((AggregateViewHolder) holder).grid.setAdapter(lickAdapter);
					((AggregateViewHolder) holder).grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						// Tapping any grid cell opens ProfileViewsActivity, scaling up from that
						// cell, whatever the notification's type.
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							googleAnalyticsSendEvent("SawMyProfile",
									"Open Saw My Profile pageFwd", "Notifications");

							Intent intent = new Intent(NotificationsActivity.this, ProfileViewsActivity.class);
							ActivityOptionsCompat options = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this, intent, options.toBundle());
						}
					});

					((AggregateViewHolder) holder).likeOverflowText.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// For ViewMyProfile, tapping the overflow label only reports
									// an event. Other types open UserListGeneralActivity with
									// State 4, the aggregated id count and the content id.
									if(notificationItem.getType() == NotificationItem.NotificationType.ViewMyProfile.getValue()) {
										googleAnalyticsSendEvent("SawMyProfile",
												"Open Saw My Profile pageFwd", "Notifications");
									} else {
										Intent intent = new Intent(NotificationsActivity.this,
												UserListGeneralActivity.class);
										intent.putExtra("State", 4);
										intent.putExtra("Count", (notificationItem.getAggregatedUserIds() != null) ?
												notificationItem.getAggregatedUserIds().size() : 0);
										intent.putExtra("Id", notificationItem.getContentId());
										ActivityOptionsCompat options = ActivityOptionsCompat.
												makeScaleUpAnimation(
														((AggregateViewHolder)holder).likeOverflowText,
														0,
														0,
														((AggregateViewHolder)holder).likeOverflowText.getWidth(),
														((AggregateViewHolder)holder).likeOverflowText.getHeight());
										ActivityCompat.startActivity(NotificationsActivity.this, intent,
												options.toBundle());
									}
								}
							});
					break;
				// Upload row: fixed processing text, plus a time only when the item has one.
				case 1:
					((UploadViewHolder) holder).text.setText(getString(R.string.were_processing_your_video));

					if(!TextUtils.isEmpty(notificationItem.getTime())) {
						ts		= TimeFormats.FORMATTERX.parseLocalDateTime(
								notificationItem.getTime()).toDate().getTime();
						if((System.currentTimeMillis() - (ts + TimeZone.getDefault().getOffset(ts))) >
								60000L)
							((UploadViewHolder) holder).time.setText(DateUtils.getRelativeTimeSpanString(
									ts + TimeZone.getDefault().getOffset(ts)));
						else
							((UploadViewHolder) holder).time.setText(getString(R.string.now));
					}
					break;
				case 0:
				default:
					// Plain row, used for layout code 0 and any unmapped code. It sets the flag
					// and avatar the same way as the friends-birthday row.
					if((!TextUtils.isEmpty(notificationItem.getTeamId()))&&
							(!notificationItem.getTeamId().equalsIgnoreCase("null"))) {
						((NotificationsViewHolder) holder).userFlag.setVisibility(View.VISIBLE);
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.color.grey3)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.centerInside()
								.transition(DrawableTransitionOptions.withCrossFade())
								.load(FentenexBaseActivity.mPreferenceManager.getString(
										"s3_asset_url", "") +
										"teams/" +
										notificationItem.getTeamId() +
										"/image_t_xxs.png")
								.into(((NotificationsViewHolder) holder).userFlag);
					} else
						((NotificationsViewHolder) holder).userFlag.setVisibility(View.INVISIBLE);

					if((!TextUtils.isEmpty(notificationItem.getUserId()))&&
							(!TextUtils.isEmpty(notificationItem.getPictureId())))
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.drawable.ic_profileimage_feed)
								.placeholder(R.drawable.ic_profileimage_feed)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.circleCrop()
								.transition(DrawableTransitionOptions.withCrossFade(
										new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
								.load(FentenexBaseActivity.mPreferenceManager.getString(
												"s3_user_url", "") +
										notificationItem.getUserId() + "/profile/" +
										notificationItem.getPictureId() +
										"_r80.png")
								.into(((NotificationsViewHolder) holder).userImage);
					else
						((NotificationsViewHolder) holder).userImage.setImageResource(
								R.drawable.ic_profileimage_feed);

					// Order for the right image: type 36 with a content picture and a parent owner
					// loads from the parent owner's folder. Otherwise a content picture loads from
					// the item's owner. Otherwise a group image loads through getURLRelParam(4)
					// and getURLEnding("image"). If none applies, the image is hidden.
					if((notificationItem.getType() == 36)&&
							(notificationItem.getxData() != null)&&
							(!TextUtils.isEmpty(notificationItem.getxData().getContentPicId()))&&
							(!TextUtils.isEmpty(notificationItem.getxData().getParentOwner()))) {
						((NotificationsViewHolder) holder).image.setVisibility(View.VISIBLE);
						// In this branch and the next, the play badge shows only for feed item
						// types 13, 15, 5 and 3, and is hidden for any other value.
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.color.transparent)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.centerCrop()
								.transition(DrawableTransitionOptions.withCrossFade(
										new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
								.load(FentenexBaseActivity.mPreferenceManager.getString(
										"s3_user_url", "") +
										notificationItem.getxData().getParentOwner() +
										"/" + notificationItem.getxData().getRel() + "/" +
										notificationItem.getxData().getContentPicId() + "_t." +
										notificationItem.getxData().getPostfix())
								.into(((NotificationsViewHolder) holder).image);
						((NotificationsViewHolder) holder).imagePlay.setVisibility((
								(notificationItem.getxData() != null)&&
										(notificationItem.getxData().getFeedItemType() > 0)&&
										((notificationItem.getxData().getFeedItemType() == 13)||
												(notificationItem.getxData().getFeedItemType() == 15)||
												(notificationItem.getxData().getFeedItemType() == 5)||
												(notificationItem.getxData().getFeedItemType() == 3))) ?
								View.VISIBLE : View.GONE);
					} else if((notificationItem.getxData() != null)&&
							(!TextUtils.isEmpty(notificationItem.getxData().getContentPicId()))) {
						((NotificationsViewHolder) holder).image.setVisibility(View.VISIBLE);
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.color.transparent)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.centerCrop()
								.transition(DrawableTransitionOptions.withCrossFade(
										new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
								.load(FentenexBaseActivity.mPreferenceManager.getString(
										"s3_user_url", "") +
										notificationItem.getOwnerUserId() +
										"/" + notificationItem.getxData().getRel() + "/" +
										notificationItem.getxData().getContentPicId() + "_t." +
										notificationItem.getxData().getPostfix())
								.into(((NotificationsViewHolder) holder).image);
						((NotificationsViewHolder) holder).imagePlay.setVisibility((
								(notificationItem.getxData() != null)&&
										(notificationItem.getxData().getFeedItemType() > 0)&&
										((notificationItem.getxData().getFeedItemType() == 13)||
												(notificationItem.getxData().getFeedItemType() == 15)||
												(notificationItem.getxData().getFeedItemType() == 5)||
												(notificationItem.getxData().getFeedItemType() == 3))) ?
								View.VISIBLE : View.GONE);
					} else if((notificationItem.getxData() != null)&&
							(notificationItem.getxData().getGroupId() != null)&&
							(notificationItem.getxData().getGroupImage() != null)) {
						((NotificationsViewHolder) holder).image.setVisibility(View.VISIBLE);
						// Group thumbnails never show the play badge, which is hidden here
						// explicitly.
						GlideApp.with(NotificationsActivity.this)
								.asDrawable()
								.error(R.color.transparent)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.centerCrop()
								.transition(DrawableTransitionOptions.withCrossFade(
										new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
								.load(FentenexBaseActivity.mPreferenceManager.getString(
										"s3_user_url", "") +
										FentenexBaseActivity.getURLRelParam(4) +
										notificationItem.getxData().getGroupId() + "/" +
										notificationItem.getxData().getGroupImage() +
										"_t" +
										FentenexBaseActivity.getURLEnding("image"))
								.into(((NotificationsViewHolder) holder).image);
						((NotificationsViewHolder) holder).imagePlay.setVisibility(View.GONE);
					} else
						((NotificationsViewHolder) holder).image.setVisibility(View.GONE);

					// LiveStream and CohostInvitation rows override the image chosen above. An
					// animated GIF goes into the name icon on a red background. The right image
					// becomes a camera on red for CohostInvitation, or the live background with no
					// backing for LiveStream.
					if((notificationItem.getType() == NotificationItem.NotificationType.LiveStream.getValue())||
							(notificationItem.getType() == NotificationItem.NotificationType.CohostInvitation.getValue())) {
						((NotificationsViewHolder) holder).nameIcon.setVisibility(View.VISIBLE);
						((NotificationsViewHolder) holder).nameIcon.setBackgroundResource(R.drawable.bg_rounded_red);
						GlideApp.with(NotificationsActivity.this)
								.asGif()
								.centerInside()
								.load(R.drawable.ic_live_anim_notification)
								.into(((NotificationsViewHolder) holder).nameIcon);
						((NotificationsViewHolder) holder).image.setVisibility(View.VISIBLE);
						((NotificationsViewHolder) holder).image.setBackgroundResource(
								(notificationItem.getType() == NotificationItem.NotificationType.CohostInvitation.getValue()) ?
										R.drawable.bg_rounded_red : 0);
						((NotificationsViewHolder) holder).image.setImageResource(
								(notificationItem.getType() == NotificationItem.NotificationType.CohostInvitation.getValue()) ?
										R.drawable.ic_newlivepost_camera : R.drawable.bg_live_notifications_s);
					} else
						((NotificationsViewHolder) holder).nameIcon.setVisibility(View.GONE);

					((NotificationsViewHolder) holder).name.setText(notificationItem.getUserName());

					((NotificationsViewHolder) holder).image.setClickable(false);
					((NotificationsViewHolder) holder).image.setFocusable(false);
					((NotificationsViewHolder) holder).text.setBackground(null);
					((NotificationsViewHolder) holder).text.setPadding(0, 0, 0, 0);
					((NotificationsViewHolder) holder).follow.setVisibility(View.GONE);
					// The lines just above reset clickable, focus, text background, padding and
					// follow visibility on every bind, because holders are recycled across types.
					// Case 4 is the only one that shows the follow button again. The switch picks
					// the text by raw type number; an unknown number only logs an error and leaves
					// the text unchanged.
					switch(notificationItem.getType()) {
						case 1:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.liked_your_post_singular));
							break;
						case 2:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.commented_on_your_post));
							break;
						case 3:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.viewed_profile));
							break;
						case 4:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.started_following_you));

							((NotificationsViewHolder) holder).image.setVisibility(View.GONE);
							((NotificationsViewHolder) holder).follow.setVisibility(
									notificationItem.isFavorite() ? View.GONE : View.VISIBLE);
							((NotificationsViewHolder) holder).follow.setText(
									getString(R.string.follow));
							((NotificationsViewHolder) holder).follow.setEnabled(true);
							((NotificationsViewHolder) holder).follow.setOnClickListener(
									new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Sends the follow request, then disables the button, shows
									// "following" and sets favorite on the item, so a later bind
									// of this row hides the button.
									mDataManager.requestProfileFollow(notificationItem.getUserId(), 0);
									((NotificationsViewHolder) holder).follow.setEnabled(false);
									((NotificationsViewHolder) holder).follow.setText(
											getString(R.string.following));
									notificationItem.setFavorite(true);
								}
							});
							break;
						case 5:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.saved_posts));
							break;
						case 6:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.interaction));
							break;
						case 8:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.new_post));
							break;
						case 9:
							((NotificationsViewHolder) holder).text.setText(String.format(
									getString(R.string.also_commented_on_post),
									notificationItem.getOwnerUserName()));
							break;
						case 10:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.liked_your_picture_singular));
							break;
						case 11:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.commented_on_your_picture));
							break;
						case 12:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.mentioned_you_post));
							break;
						case 13:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.mentioned_you_comment));
							break;
						case 14:
							((NotificationsViewHolder) holder).text.setText(notificationItem.getTitle());
							break;
						case 15:
							((NotificationsViewHolder) holder).text.setText(getString(
									R.string.username_shared_your_post));
							break;
						case 17:
							((NotificationsViewHolder) holder).text.setText(String.format(
									getString(R.string.sent_you_invitation_to_join),
									notificationItem.getxData().getGroupName()));
							break;
						case 18:
							((NotificationsViewHolder) holder).text.setText(String.format(
									getString(R.string.sent_you_request_to_join),
									notificationItem.getxData().getGroupName()));
							break;
						case 19:
							((NotificationsViewHolder) holder).text.setText(String.format(
									getString(R.string.the_admin_removed_you_name),
									notificationItem.getxData().getGroupName()));
							break;
						case 20:
							((NotificationsViewHolder) holder).text.setText(String.format(
									getString(R.string.username_accepted_your_requests_to_join),
									notificationItem.getUserName(), notificationItem.getxData().getGroupName()));
							break;
						case 21:
							((NotificationsViewHolder) holder).text.setText(String.format(
									getString(R.string.the_admin_closed_the_name),
									notificationItem.getxData().getGroupName()));
							break;
						// Type 32 puts the content in the name line and the sub-text in the body.
						// This is why the secondary line below is hidden for type 32.
						case 32:
							((NotificationsViewHolder) holder).name.setText(notificationItem.getContent());
							((NotificationsViewHolder) holder).text.setText(notificationItem.getxData().getSubText());
							break;
						case 33: // fall through
						case 34: // fall through
						case 35: // fall through
						case 36: // fall through
						case 37:
							((NotificationsViewHolder) holder).text.setText(notificationItem.getTitle());
							break;
						case 39:
							((NotificationsViewHolder) holder).text.setText(String.format(
									getString(R.string.x_joined_group_x),
									notificationItem.getUserName(), notificationItem.getxData().getGroupName()));
							break;
						case 40:
							((NotificationsViewHolder) holder).text.setText(String.format(
									getString(R.string.added_to_group_x),
									notificationItem.getxData().getGroupName()));
							break;
						// Types 81 and 82 use fixed English strings rather than string resources.
						case 81:
							((NotificationsViewHolder) holder).text.setText("Has a new Image Post");
							break;
						case 82:
							((NotificationsViewHolder) holder).text.setText("Has a new Video Post");
							break;
						case 83:
							((NotificationsViewHolder) holder).text.setText(notificationItem.getTitle());
							break;
						default:
							Log.e(TAG, "GOT a Notification i don't know");
					}

					// Content of exactly "&nbsp;" gives a visible but empty secondary line.
					if((!TextUtils.isEmpty(notificationItem.getContent()))&&
							(notificationItem.getType() != 32)) {
						((NotificationsViewHolder) holder).secondaryText.setVisibility(View.VISIBLE);
						((NotificationsViewHolder) holder).secondaryText.setText(
								(notificationItem.getContent() != null)&&
										notificationItem.getContent().equals("&nbsp;") ?
										"" : notificationItem.getContent());
					} else {
						((NotificationsViewHolder) holder).secondaryText.setVisibility(View.GONE);

					}

					// Same time rule as the other rows: the local time plus the zone offset is
					// compared with now against a 60000 ms threshold.
					ts						= TimeFormats.FORMATTERX.parseLocalDateTime(
							notificationItem.getTime()).toDate().getTime();
					if((System.currentTimeMillis() - (ts + TimeZone.getDefault().getOffset(ts))) >
							60000L)
						((NotificationsViewHolder) holder).time.setText(DateUtils.getRelativeTimeSpanString(
								ts + TimeZone.getDefault().getOffset(ts)));
					else
						((NotificationsViewHolder) holder).time.setText(getString(
								R.string.now));

					((NotificationsViewHolder) holder).userImage.setOnClickListener(
							new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the avatar builds a ProfileItem from the notification and
							// opens ProfileActivity, scaling up from the tapped view.
							ProfileItem profileItem = new ProfileItem(notificationItem);

							Intent intent = new Intent(NotificationsActivity.this, ProfileActivity.class);
							intent.putExtra("Profile", profileItem);

							ActivityOptionsCompat options = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this, intent, options.toBundle());
						}
					});
					break;
			}

			// Applied after every layout, through the base holder fields. Unread rows get a grey4
			// background and dark text; read rows get white and grey2. Both branches set every
			// colour, because recycled rows carry over the previous state. Friends-birthday rows
			// (code 6) keep their own text colour.
			if((notificationItem.isUnread())) {
				((BaseNotificationViewHolder) holder).lo.setBackgroundColor(ContextCompat.
						getColor(NotificationsActivity.this, R.color.grey4));
				if(((BaseNotificationViewHolder) holder).name != null)
					((BaseNotificationViewHolder) holder).name.setTextColor(ContextCompat.
							getColor(NotificationsActivity.this, R.color.dark));
				// For AnnouncmentViewHolder this base text field is the title view, because that
				// class declares its own text field, which hides this one.
				if((((BaseNotificationViewHolder) holder).text != null)&&
						(getItemViewType(position) != 6))
					((BaseNotificationViewHolder) holder).text.setTextColor(ContextCompat.
							getColor(NotificationsActivity.this, R.color.dark));
			} else {
				((BaseNotificationViewHolder) holder).lo.setBackgroundColor(ContextCompat.
						getColor(NotificationsActivity.this, R.color.white));
				if(((BaseNotificationViewHolder) holder).name != null)
					((BaseNotificationViewHolder) holder).name.setTextColor(ContextCompat.
							getColor(NotificationsActivity.this, R.color.grey2));
				if((((BaseNotificationViewHolder) holder).text != null)&&
						(getItemViewType(position) != 6))
					((BaseNotificationViewHolder) holder).text.setTextColor(ContextCompat.
							getColor(NotificationsActivity.this, R.color.grey2));
			}

			((BaseNotificationViewHolder) holder).lo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Routing uses the raw type number, not the layout code, so a type behaves the
					// same in whichever layout it is drawn.
					switch (notificationItem.getType()) {
						case 2: // fall through
						case 9: // fall through
						case 11: // fall through
						case 13: // fall through
						case 14:
							// The event label is the name of the NotificationType constant whose
							// ordinal equals the type number.
							googleAnalyticsSendEvent("Notifications", "ExtendedPost",
									NotificationItem.NotificationType.values()[notificationItem.getType()].name());

							Intent commentIntent = new Intent(NotificationsActivity.this,
									ExtendedFeedItemActivity.class);
							// The FeedItem's owner falls back to the current uid when the item has
							// no owner id. CommentMode 1 and the comment id go with it.
							commentIntent.putExtra("FeedItem", new FeedItem(notificationItem,
									TextUtils.isEmpty(notificationItem.getOwnerUserId()) ?
											FentenexBaseActivity.mPreferenceManager.getString(
													"uid", "") : notificationItem.getOwnerUserId()));
							commentIntent.putExtra("CommentMode", 1);
							commentIntent.putExtra("CommentId", notificationItem.getCommentId());
							commentIntent.putExtra("RebuildLayout", true);
							ActivityOptionsCompat options = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this, commentIntent, options.toBundle());
							break;
						case 1: // fall through
						case 5: // fall through
						case 8: // fall through
						case 10: // fall through
						case 12: // fall through
						case 15: // fall through
						case 81: // fall through
						case 82:
							googleAnalyticsSendEvent("Notifications", "ExtendedPost",
									NotificationItem.NotificationType.values()[notificationItem.getType()].name());

							Intent picIntent = new Intent(NotificationsActivity.this, ExtendedFeedItemActivity.class);
							picIntent.putExtra("FeedItem", new FeedItem(notificationItem,
									TextUtils.isEmpty(notificationItem.getOwnerUserId()) ?
											FentenexBaseActivity.mPreferenceManager.getString(
													"uid", "") : notificationItem.getOwnerUserId()));
							// These post and picture types open the same screen but with
							// CommentMode 3.
							picIntent.putExtra("CommentMode", 3);
							picIntent.putExtra("CommentId", notificationItem.getCommentId());
							picIntent.putExtra("RebuildLayout", true);
							ActivityOptionsCompat optionsPic = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this,
									picIntent, optionsPic.toBundle());
							break;
						case 3:
							googleAnalyticsSendEvent("SawMyProfile",
									"Open Saw My Profile pageFwd", "Notifications");

							Intent viewsIntent = new Intent(NotificationsActivity.this,
									ProfileViewsActivity.class);
							ActivityOptionsCompat optionsViews = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this,
									viewsIntent, optionsViews.toBundle());
							break;
						case 4:
							// A follow notification opens the follower's profile, built from the
							// notification itself.
							googleAnalyticsSendEvent("Notifications", "Profile",	null);

							Intent profIntent = new Intent(NotificationsActivity.this,
									ProfileActivity.class);
							profIntent.putExtra("Profile", new ProfileItem(notificationItem));

							ActivityOptionsCompat optionsProfile = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this,
									profIntent, optionsProfile.toBundle());
							break;
						case 16:
							googleAnalyticsSendEvent("Notifications", "Announcement", null);

							Intent announcementIntent;
							// Announcements with mediaType 3 open a target chosen by linkType;
							// link types 5, 8 and 9 do nothing, and unknown ones go to
							// MainActivity. Any other mediaType opens AnnouncementActivity and
							// then finishes this screen.
							if(notificationItem.getxData().getMediaType() == 3) {
								switch(notificationItem.getxData().getLinkType()) {
									case 1:
										// The invite screen opens only when link data is present,
										// with the link data as inviteID and isLogged set to true.
										if(!TextUtils.isEmpty(notificationItem.getxData().getLinkData())) {
											announcementIntent = new Intent(NotificationsActivity.this,
													FirstTimeInviteActivity.class);
											announcementIntent.putExtra("inviteID",
													notificationItem.getxData().getLinkData());
											announcementIntent.putExtra("isLogged", true);
											startActivity(announcementIntent);
										}
										break;
									case 2:
										announcementIntent = new Intent(NotificationsActivity.this,
												ExtendedFeedItemActivity.class);
										// Only the id is set on this FeedItem, taken from the link
										// data.
										FeedItem itemLick = new FeedItem();
										itemLick.setId(notificationItem.getxData().getLinkData());
										announcementIntent.putExtra("FeedItem", itemLick);
										startActivity(announcementIntent);
										break;
									case 3:
										announcementIntent = new Intent(NotificationsActivity.this,
												ProfileActivity.class);
										ProfileItem profileItem = new ProfileItem();
										profileItem.setUserId(notificationItem.getxData().getLinkData());
										announcementIntent.putExtra("Profile", profileItem);
										startActivity(announcementIntent);
										break;
									case 4:
										announcementIntent = new Intent(NotificationsActivity.this,
												HashtagActivity.class);
										announcementIntent.putExtra("HashTag",
												notificationItem.getxData().getLinkData());
										startActivity(announcementIntent);
										break;
									case 5: // fall through
									case 8: // fall through
									case 9:
										break;
									case 6:
										announcementIntent = new Intent(NotificationsActivity.this,
												UserDetailsActivity.class);
										// The extended profile gets the current uid from
										// preferences, not the link data.
										ProfileExtended profileExtended = new ProfileExtended();
										profileExtended.setUserId(
												FentenexBaseActivity.mPreferenceManager.getString(
														"uid", ""));
										announcementIntent.putExtra("ProfileExtended", profileExtended);
										startActivity(announcementIntent);
										break;
									case 7:
										startActivity(new Intent(NotificationsActivity.this,
												GroupSuggestionActivity.class));
										break;
									case 10:
										startActivity(new Intent(NotificationsActivity.this,
												ShopActivity.class));
										break;
									case 14:
										if(!TextUtils.isEmpty(notificationItem.getxData().getLinkData())) {
											announcementIntent = new Intent(NotificationsActivity.this,
													VideoChatActivity.class);
											announcementIntent.putExtra("FeedItemId",
													notificationItem.getxData().getLinkData());
											startActivity(announcementIntent);
										}
										break;
									case 19:
										announcementIntent = new Intent(NotificationsActivity.this, GamesActivity.class);
										announcementIntent.putExtra("GameId", notificationItem.getxData().getLinkData());
										startActivity(announcementIntent);
										break;
									default:
										// getIntent().setClass changes and returns this activity's
										// own launch intent. Its existing extras go along with
										// Type 5 and the link fields, which are passed as strings
										// here.
										announcementIntent = getIntent().setClass(NotificationsActivity.this,
												MainActivity.class);
										announcementIntent.putExtra("Type", 5);
										announcementIntent.putExtra("attachment_type", "3");
										announcementIntent.putExtra("link_data",
												notificationItem.getxData().getLinkData());
										announcementIntent.putExtra("link_type",
												String.valueOf(notificationItem.getxData().getLinkType()));
										startActivity(announcementIntent);
										break;
								}
							} else {
								// The non-link announcement passes its data, media and link
								// fields, title, text and sender details as separate extras.
								announcementIntent = new Intent(NotificationsActivity.this,
										AnnouncementActivity.class);
								announcementIntent.putExtra("data",
										notificationItem.getxData().getData());
								announcementIntent.putExtra("attachment_type",
										notificationItem.getxData().getMediaType());
								announcementIntent.putExtra("link_type",
										notificationItem.getxData().getLinkType());
								announcementIntent.putExtra("link_data",
										notificationItem.getxData().getLinkData());
								announcementIntent.putExtra("title",
										notificationItem.getContent());
								announcementIntent.putExtra("text",
										notificationItem.getxData().getSubText());
								announcementIntent.putExtra("sender_nickname",
										notificationItem.getUserName());
								announcementIntent.putExtra("from_id",
										notificationItem.getUserId());
								announcementIntent.putExtra("pic",
										notificationItem.getPictureId());
								ActivityOptionsCompat optionsAnnouncement = ActivityOptionsCompat.
										makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
								ActivityCompat.startActivity(NotificationsActivity.this,
										announcementIntent, optionsAnnouncement.toBundle());
								// This is the only route that closes the notifications screen
								// after opening the next one.
								finish();
							}
							break;
						case 17:
							Intent groupAIntent = new Intent(NotificationsActivity.this,
									GroupInviteRequestsActivity.class);
							ActivityOptionsCompat groupAOptions = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this,
									groupAIntent, groupAOptions.toBundle());
							break;
						case 18:
							Intent groupRIntent = new Intent(NotificationsActivity.this,
									GroupJoinRequestsActivity.class);
							ActivityOptionsCompat groupROptions = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this,
									groupRIntent, groupROptions.toBundle());
							break;
						case 19: // fall through
						case 20: // fall through
						case 21:
							Intent groupIntent = new Intent(NotificationsActivity.this,
									ConversationsActivity.class);
							ActivityOptionsCompat groupOptions = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this,
									groupIntent, groupOptions.toBundle());
							break;
						case 30: // fall through
						case 31: // fall through
						case 32:
							Intent postIntent = new Intent(NotificationsActivity.this, ExtendedFeedItemActivity.class);
							postIntent.putExtra("FeedItem", new FeedItem(notificationItem,
									TextUtils.isEmpty(notificationItem.getOwnerUserId()) ?
											FentenexBaseActivity.mPreferenceManager.getString(
													"uid", "") : notificationItem.getOwnerUserId()));
							// Among types 30 to 32, only 32 opens in CommentMode 1; the others
							// open in mode 3 and pass no comment id.
							postIntent.putExtra("CommentMode", (notificationItem.getType() == 32) ? 1 : 3);
							postIntent.putExtra("RebuildLayout", true);
							ActivityOptionsCompat optionsPost = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this, postIntent, optionsPost.toBundle());
							break;
						case 33: // fall through
						case 34: // fall through
						case 35: // fall through
						case 36: // fall through
						case 37:
							Intent replyIntent = new Intent(NotificationsActivity.this, ExtendedFeedItemActivity.class);
							replyIntent.putExtra("FeedItem", new FeedItem(notificationItem,
									TextUtils.isEmpty(notificationItem.getOwnerUserId()) ?
											FentenexBaseActivity.mPreferenceManager.getString(
													"uid", "") : notificationItem.getOwnerUserId()));
							replyIntent.putExtra("CommentMode", 1);
							replyIntent.putExtra("CommentId", notificationItem.getCommentId());
							replyIntent.putExtra("RebuildLayout", true);
							ActivityOptionsCompat optionsReply = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this, replyIntent, optionsReply.toBundle());
							break;
						case 38:
							Intent videoIntent = new Intent(NotificationsActivity.this,
									StoryViewActivity.class);
							// The story opens for the current uid, with the reward flag set, as a
							// launch that returns a result.
							videoIntent.putExtra("StoryId", notificationItem.getStoryId());
							videoIntent.putExtra("isRewardStory", true);
							videoIntent.putExtra("UserId", FentenexBaseActivity.mPreferenceManager.
									getString("uid", ""));
							ActivityOptionsCompat optionsVideo = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight());
							ActivityCompat.startActivityForResult(NotificationsActivity.this,
									videoIntent, 9303, optionsVideo.toBundle());
							break;
						case 39: // fall through
						case 40:
							// Group chat opens only when xData has a group id. Without one the tap
							// does nothing beyond the unread handling below.
							if((notificationItem != null)&&
									(notificationItem.getxData() != null)&&
									(notificationItem.getxData().getGroupId() != null)) {
								Intent chatIntent = new Intent(NotificationsActivity.this,
										GroupChatActivity.class);
								chatIntent.putExtra("GroupConversation",
										new ChatConversationItem(
												2,
												(new GroupItem(notificationItem.getxData().getGroupId())),
												(new ConversationItem()),
												null));
								chatIntent.putExtra("LoadGroup", true);
								ActivityOptionsCompat optionsChat = ActivityOptionsCompat.
										makeScaleUpAnimation(v, 0, 0,
												v.getWidth(), v.getHeight());
								ActivityCompat.startActivity(NotificationsActivity.this, chatIntent, optionsChat.toBundle());
							}
							break;
						case 83:
							Intent intent = new Intent(NotificationsActivity.this,
									StreamActivity.class);
							// Type 83 opens the stream built from the notification, with role 2.
							intent.putExtra("StreamItem", new StreamItem(notificationItem));
							intent.putExtra("role", 2);
							ActivityOptionsCompat optionsIntent = ActivityOptionsCompat.
									makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(NotificationsActivity.this,
									intent, optionsIntent.toBundle());
							break;
						default:
							break;
					}

					// After routing, an unread item is marked read on the server by its time and
					// cleared locally at once. So any rebind before the delayed refresh already
					// draws it as read.
					if((notificationItem.isUnread())) {
						mDataManager.requestMarkNotificationsRead(notificationItem.getTime());
						notificationItem.setUnread(false);

						Handler handler = new Handler();
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								mNotificationsAdapter.notifyDataSetChanged();
							}
						};

						// The full adapter refresh that repaints the row in read colours runs 2000
						// ms later, not right away.
						handler.postDelayed(runnable, 2000);
					}
				}
			});
		}
	}

	/**
	 * Adds only the time view. Name and text come from the base holder.
	 */
	private class UploadViewHolder extends BaseNotificationViewHolder {

		TextView time;

		public UploadViewHolder(View itemView) {
			super(itemView);

			time			= itemView.findViewById(R.id.notification_item_time);
		}
	}

	/**
	 * Binds the aggregate row's thumbnail, people grid, overflow counter and secondary line.
	 */
	private class AggregateViewHolder extends BaseNotificationViewHolder {

		ImageView image;
		ImageView imagePlay;
		GridView grid;
		TextView likeOverflowText;
		TextView secondaryText;

		public AggregateViewHolder(View itemView) {
			super(itemView);

			image			= itemView.findViewById(R.id.notification_item_right_image);
			imagePlay		= itemView.findViewById(R.id.notification_item_right_image_play);
			grid			= itemView.findViewById(R.id.notification_aggregate_item_bottom_grid);
			likeOverflowText = itemView.findViewById(R.id.notification_aggregate_item_overflow_text);
			secondaryText		= itemView.findViewById(R.id.notification_item_secondarytext);
		}
	}

	/**
	 * Declares its own name and text fields, which hide the base ones. name looks up the same id
	 * as the base, title is the base text view, and text is the secondary line.
	 */
	private class AnnouncmentViewHolder extends BaseNotificationViewHolder {

		ImageView image;
		TextView name;
		TextView title;
		TextView text;
		TextView time;
		ImageView bottomImageOverlay;
		ImageView bottomImage;

		public AnnouncmentViewHolder(View itemView) {
			super(itemView);

			image			= itemView.findViewById(R.id.notification_announcement_item_image);

			name			= itemView.findViewById(R.id.notification_item_name);
			title			= itemView.findViewById(R.id.notification_item_text);
			text			= itemView.findViewById(R.id.notification_item_secondarytext);

			time			= itemView.findViewById(R.id.notification_item_time);

			bottomImage 	= itemView.findViewById(R.id.notification_item_bottom_image);
			bottomImageOverlay 	= itemView.findViewById(R.id.notification_item_bottom_image_overlay);
		}
	}

	/**
	 * Only adds the larger profile picture. Name and text come from the base holder.
	 */
	private class BirthdayViewHolder extends BaseNotificationViewHolder {

		ImageView image;

		public BirthdayViewHolder(View itemView) {
			super(itemView);

			image			= itemView.findViewById(R.id.notification_item_image);
		}
	}

	/**
	 * Story thumbnail and time. The story text is set through the base text field.
	 */
	private class StoryLikesViewHolder extends BaseNotificationViewHolder {

		ImageView image;
		TextView time;

		public StoryLikesViewHolder(View itemView) {
			super(itemView);

			image			= itemView.findViewById(R.id.notification_item_image);

			time			= itemView.findViewById(R.id.notification_item_time);
		}
	}

	/**
	 * Uses userImage and userFlag for the avatar and team flag, and the base name and text for the
	 * content and sub-text.
	 */
	private class FriendsBirthdayViewHolder extends BaseNotificationViewHolder {

		ImageView userImage, image;
		TextView follow;
		TextView time;
		ImageView userFlag;

		public FriendsBirthdayViewHolder(View itemView) {
			super(itemView);

			userImage		= itemView.findViewById(R.id.notification_item_image);
			userFlag		= itemView.findViewById(R.id.notification_item_flag);

			image			= itemView.findViewById(R.id.notification_item_right_image);

			time			= itemView.findViewById(R.id.notification_item_time);
			follow			= itemView.findViewById(R.id.notification_item_follow);
		}
	}

	/**
	 * The widest holder, covering avatar, flag, right image with play badge, name icon, secondary
	 * line, time and follow button.
	 */
	private class NotificationsViewHolder extends BaseNotificationViewHolder {

		ImageView image;
		ImageView imagePlay;
		ImageView userImage;
		ImageView userFlag;
		ImageView nameIcon;
		TextView secondaryText;
		TextView time;
		TextView follow;

		public NotificationsViewHolder(View itemView) {
			super(itemView);

			userImage		= itemView.findViewById(R.id.notification_item_image);
			userFlag		= itemView.findViewById(R.id.notification_item_flag);
			image			= itemView.findViewById(R.id.notification_item_right_image);
			imagePlay		= itemView.findViewById(R.id.notification_item_right_image_play);
			nameIcon		= itemView.findViewById(R.id.notification_item_name_icon);

			secondaryText	= itemView.findViewById(R.id.notification_item_secondarytext);

			time			= itemView.findViewById(R.id.notification_item_time);

			follow			= itemView.findViewById(R.id.notification_item_follow);
		}
	}

	/**
	 * Holds the views every row layout shares. The unread styling and row click in
	 * onBindViewHolder use only these fields.
	 */
	private class BaseNotificationViewHolder extends RecyclerView.ViewHolder {

		ConstraintLayout lo;
		TextView name;
		TextView text;

		public BaseNotificationViewHolder(final View itemView) {
			super(itemView);

			// Every item layout's root must be a ConstraintLayout, because of this cast. name and
			// text are null in layouts without those ids, which the unread styling checks for.
			lo				= (ConstraintLayout) itemView;
			name			= itemView.findViewById(R.id.notification_item_name);
			text			= itemView.findViewById(R.id.notification_item_text);
		}
	}

	/**
	 * Feeds the aggregate row's GridView with the likes of the FeedItem it was built with, capped
	 * at six cells.
	 */
	private class LickAdapter extends BaseAdapter {

		private FeedItem mFeedItem;

		LickAdapter(FeedItem feedItem) {
			mFeedItem		= feedItem;
		}

		@Override
		public int getCount() {
			// Shows at most six likes. With ten likes, subList(0, 6) gives 6; with fewer than six
			// it gives their count; with a null item or null likes it gives 0.
			return ((mFeedItem != null)&&(mFeedItem.getLikes() != null)) ?
					(((mFeedItem.getLikes().size() >= 6) ?
							mFeedItem.getLikes().subList(0, 6) :
							mFeedItem.getLikes()).size()) : 0;
		}

		@Override
		public Object getItem(int position) {
			// Uses the same six-item cap as getCount, so every position the grid asks for is
			// inside the list.
			return ((mFeedItem.getLikes().size() >= 6) ?
					mFeedItem.getLikes().subList(0, 6) :
					mFeedItem.getLikes()).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Each like is expected to be a ProfileItem, which supplies the user and picture ids
			// for the thumbnail.
			final ProfileItem profileItem = ((ProfileItem) getItem(position));

			// The recycled cell is reused when the grid passes one in, so only the image is set
			// again.
			if (view == null)
				view		= LayoutInflater.from(NotificationsActivity.this).inflate(
						R.layout.item_lick_image, parent, false);
			ImageView img	= view.findViewById(R.id.item_lick_image);

			// The thumbnail needs both ids. It loads the "_t.jpg" profile picture as a circle;
			// otherwise the default avatar is set directly.
			if((!TextUtils.isEmpty(profileItem.getUserId()))&&
					(!TextUtils.isEmpty(profileItem.getPictureId())))
				GlideApp.with(NotificationsActivity.this)
						.asDrawable()
						.error(R.drawable.bg_missing_img)
						.placeholder(R.color.transparent)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.circleCrop()
						.transition(DrawableTransitionOptions.withCrossFade(
								new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
						.load(FentenexBaseActivity.mPreferenceManager.getString(
								"s3_user_url", "") +
								profileItem.getUserId() + "/profile/" +
								profileItem.getPictureId() +
								"_t.jpg")
						.into(img);
			else
				img.setImageResource(R.drawable.ic_profileimage_feed);

			return view;
		}
	}

	/**
	 * Runs on mCyclicHandler every feed_refresh_interval seconds, posted first by
	 * initCyclicActions.
	 */
	private Runnable cyclicRunner = new Runnable() {
		@Override
		public void run() {
			// The fetch also requires MainActivity.ISALIVE. The next run is scheduled whether or
			// not a fetch went out, so the loop continues until terminateCyclicActions removes it.
			if(mGeneralManager.isAppInForeground()&&
					mGeneralManager.isOnline()&&
					MainActivity.ISALIVE)
				mDataManager.requestNotifications(null, false);

			// schedule next
			mCyclicHandler.postDelayed(this,
					mPreferenceManager.getInt(
							"feed_refresh_interval", 60)*1000);
		}
	};

}
