/*
 * Lets the user pick followers to invite into a group, either while creating a new group or, with
 * the "FromInfo" extra, while adding members to an existing one. onCreate reads the required
 * "Group" extra and asks mDataManager for the first page of candidates. Results come back through
 * the EventBus onMessageEvent handlers on the main thread. updateChosenList keeps the result rows,
 * the chosen strip, the group's user-id list and the counter text in step. The toolbar action then
 * either adds members or creates the group. A created group (GroupItem event) may first upload its
 * image (UploadMetadata event) and then hands over to GroupCreateShareActivity.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.csa.R;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupCreateInviteActivity extends FentenexBaseActivity {

	private static final String TAG = GroupCreateInviteActivity.class.getSimpleName();
	/**
	 * Request code for the share screen; onActivityResult finishes this screen with RESULT_OK when
	 * a request with this code comes back with RESULT_OK.
	 */
	private static final int INVITE_TO_POST = 786;

	private Toolbar mToolbar;
	private TextView mToolbarText, mToolbarAction, mGroupInviteNum;
	private EditText mGroupInviteSearch;
	private ImageButton mGroupInviteSearchCancel;
	private RecyclerView mGroupInviteUserList, mChosenUserList;
	private ProgressBar mProgressBar;

	/**
	 * The group being built; ids of chosen users are added to and removed from its user-id list,
	 * which is what requestGroupCreate and requestAddGroupMembers send.
	 */
	private GroupItem mGroup;
	/**
	 * True when opened with "FromInfo"; it changes the toolbar labels, the counter format and what
	 * the toolbar action does.
	 */
	private boolean mIsInfoMode;

	/**
	 * Search text and page index sent with every follow-list request; a new search resets the page
	 * to 0, and scrolling near the end increments it.
	 */
	private String mCurrentSearchString = "";
	private int mPageNum = 0;
	private UserAdapter mInviteAdapter;
	private ChosenAdapter mChosenAdapter;
	private LinearLayoutManagerFixed mLayoutManager, mChosenLayoutManager;
	/**
	 * mProfiles holds the listed candidates and, in its available counter, the group size limit;
	 * mChosenProfiles holds the selected items, which are the same objects that sit in mProfiles.
	 */
	private Profiles mProfiles, mChosenProfiles;

	/**
	 * Blocks further next-page requests while one is pending; it is cleared when a page with items
	 * or a non-paged list arrives.
	 */
	private boolean isLoadingMore;

	/**
	 * Members already in the group ("MembersNum" extra, default 0); updateChosenList counts them
	 * against the size limit.
	 */
	private int mCurrentMembersNum = 0;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent();
		// handleIntent has already called finish() when the extra is missing, and returning here
		// skips the layout and requests for that case.
		if (mGroup == null) return;

		setContentView(R.layout.activity_groupcreate_invite);
		// The results arrive in onMessageEvent(Profiles), which uses mProgressBar, mProfiles and
		// the adapters that initUI creates.
		mDataManager.requestGroupCreateFollowList(mCurrentSearchString,mGroup!=null?mGroup.getGroupId():null ,mPageNum, true );

		initUI();
		initButtons();
	}


	@Override
	protected void onStart () {
		super.onStart();
	}

	@Override
	protected void onResume () {
		super.onResume();
		googleAnalyticsSendScreen("/m/CreateNewGroupInvite");
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {

		// No items are inflated; the toolbar's up arrow is still delivered to
		// onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Routing the up arrow through onBackPressed logs the same "back" analytics event
				// as the system back key.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed () {
		googleAnalyticsSendEvent("Newgroup", "back", "invite friends");
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);
		switch (requestCode) {
			case INVITE_TO_POST:
				// Passes the share screen's success up the chain, so whoever started this screen
				// also receives RESULT_OK.
				if (resultCode == RESULT_OK) {
					finishWithResult();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onMessageEvent (Profiles event) {
		mProgressBar.setVisibility(View.GONE);

		if (event != null) {
			// Paged results are appended; a non-paged result replaces the whole list.
			if (event.isPaged()) {
				if (event.getProfiles() != null && event.getProfiles().size() > 0) {
					// Size before appending, so the loop below checks only the new rows; for
					// example, with 12 held and 12 arriving, it visits indices 12 to 23.
					int added = mProfiles.getProfiles().size();
					mProfiles.addProfileItems(event.getProfiles(), false);
					// Users already chosen keep their chosen item, so they stay checked on the added page.
					for (int i = added; i < mProfiles.getProfiles().size(); i++) {
						ProfileItem p = mProfiles.getProfiles().get(i);
						for (Object c : mChosenProfiles.getProfiles()) {
							if (TextUtils.equals(((ProfileItem)c).getUserId(), p.getUserId())) {
								// Putting the chosen object into the list means later toggles
								// change the very object held in mChosenProfiles, so remove(pi) in
								// updateChosenList finds it.
								mProfiles.getProfiles().set(i, (ProfileItem)c);
								break;
							}
						}
					}
					mInviteAdapter.notifyDataSetChanged();
					isLoadingMore = false;
				}
				// An empty list after a paged result records a total of zero profiles.
				if (mProfiles.getProfiles().size() <= 0) {
					mProfiles.setTotalProfilesNum(0);
				}
			}
			else {
				mProfiles.setProfiles(event.getProfiles());
				// Users already chosen keep their chosen item, so they stay checked after a reload.
				if (mProfiles.getProfiles() != null) {
					for (int i = 0; i < mProfiles.getProfiles().size(); i++) {
						ProfileItem p = mProfiles.getProfiles().get(i);
						for (Object c : mChosenProfiles.getProfiles()) {
							if (TextUtils.equals(((ProfileItem)c).getUserId(), p.getUserId())) {
								mProfiles.getProfiles().set(i, (ProfileItem)c);
								break;
							}
						}
					}
				}
				mInviteAdapter.notifyDataSetChanged();
				isLoadingMore = false;
			}
			// Page info is stored from every non-null result, paged or not.
			mProfiles.setPages(event.getPages());
		}
	}


	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onMessageEvent (GroupItem event) {
		mProgressBar.setVisibility(View.GONE);

		if(event!=null){
			// In create mode the member count becomes 1; in info mode it is left as received.
			if(!mIsInfoMode)mGroup.setMembersNum(1);
			mGroup.setGroupId(event.getGroupId());

			// With an image path set, the flow continues in onMessageEvent(UploadMetadata) once
			// the metadata arrives; without one, it goes straight to the share screen.
			if(mGroup.getImageUrl() != null){
				mDataManager.requestUploadMetadata(8, mGroup.getGroupId());
				mProgressBar.setVisibility(View.VISIBLE);
			}
			else{
				Intent goToShare = new Intent(GroupCreateInviteActivity.this, GroupCreateShareActivity.class);
				goToShare.putExtra("Group",mGroup);
				startActivity(goToShare);
				finishWithResult();
			}

		}
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onMessageEvent (UploadMetadata event) {
		if (event != null) {
			// The group's image URL is used as a local file path; the metadata pairs that file
			// with the file id and type from the reply.
			MediaMetadata metadata = new MediaMetadata(new File((mGroup.getImageUrl())),event.getFile_id(),event.getType());
			mGeneralManager.uploadWithTransferUtility(new File((mGroup.getImageUrl())), null,event,
					metadata,null, null, mGroup.getGroupId());
			mGeneralManager.playSound(7,1);
			// Re-enables the action that was disabled when group creation was requested.
			mToolbarAction.setEnabled(true);
			mProgressBar.setVisibility(View.GONE);
			Intent goToShare = new Intent(GroupCreateInviteActivity.this, GroupCreateShareActivity.class);
			goToShare.putExtra("Group", mGroup);
			// This screen finishes with RESULT_OK right after starting the share screen, without
			// waiting for the upload.
			startActivityForResult(goToShare, INVITE_TO_POST);
			finishWithResult();
		}
	}

	@Override
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onMessageEvent (SystemEvent event) {
		Log.w(TAG, "onMessageEvent " + event);

		switch (event.getEvent()) {
			// group creation failed
			case 131:
			case 191:
				showGeneralDialog("Error creating group", null, getString(R.string.dialog_ok), null, null, null, false);
				mProgressBar.setVisibility(View.GONE);
				// Only event 131 re-enables the toolbar action; after 191 it stays disabled.
				if (event.getEvent() == 131) mToolbarAction.setEnabled(true);
				break;

			// adding members failed
			case 137:
				showGeneralDialog("Error sending group invitation", null, getString(R.string.dialog_ok), null, null, null, false);
				mProgressBar.setVisibility(View.GONE);
				break;

			// members added; the event's enum value holds their count
			case 136:
				// The string's format argument receives the enum value, i.e. the number of users
				// added, before the screen closes with RESULT_OK.
				showShutterMessage(null, String.format(getString(R.string.x_users_added_to_group), event.getEnumValue()), 0, 2, null, null,null);
				finishWithResult();
				break;
		}

		// The base class still gets every system event after the cases above.
		super.onMessageEvent(event);
	}


	/**
	 * The "Group" extra is required. Without it the activity finishes and onCreate stops.
	 */
	private void handleIntent () {
		Intent serIntent = getIntent();

		if (serIntent.hasExtra("Group")) {
			// "FromInfo" defaults to false (create mode) and "MembersNum" defaults to 0 when
			// absent.
			mGroup = (GroupItem)serIntent.getSerializableExtra("Group");
			mIsInfoMode = serIntent.getBooleanExtra("FromInfo", false);
			mCurrentMembersNum = serIntent.getIntExtra("MembersNum", 0);
		}
		else {
			finish();
		}

	}

	private void finishWithResult(){
		Intent resultIntent = new Intent();
		// An activity embedded in a parent reports its result through the parent; otherwise the
		// result goes on this activity.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, resultIntent);
		}
		else {
			getParent().setResult(Activity.RESULT_OK, resultIntent);
		}
		finish();
	}

	private void initUI () {
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		mToolbarText = (TextView)findViewById(R.id.toolbar_title);
		mToolbarAction = (TextView)findViewById(R.id.toolbar_action);
		mGroupInviteSearch = (EditText)findViewById(R.id.groupcreateinvite_search);
		mGroupInviteSearchCancel = (ImageButton)findViewById(R.id.groupcreateinvite_search_cancel);
		mGroupInviteNum = (TextView)findViewById(R.id.groupcreateinvite_selected_num);
		mGroupInviteUserList = (RecyclerView)findViewById(R.id.groupcreateinvite_userlist);
		mChosenUserList = (RecyclerView)findViewById(R.id.groupcreateinvite_selected_list);
		mProgressBar = (ProgressBar)findViewById(R.id.groupinvite_progressbar);

		mProfiles = new Profiles(new ArrayList<ProfileItem>(), false, false, 1, 0,(short)12);
		// The group size limit comes from the "group_max_size" preference; with the default 0, the
		// check in updateChosenList never lets anyone be added.
		mProfiles.setAvailableCounter(mPreferenceManager.getInt("group_max_size", 0));
		mChosenProfiles = new Profiles(new ArrayList<ProfileItem>(), false, false, 1, 0,(short)12);
		// Info mode shows members over the limit, e.g. "4/10"; create mode shows chosen over the
		// limit minus one, e.g. "0/9" for a limit of 10.
		if(mIsInfoMode)mGroupInviteNum.setText(mCurrentMembersNum + "/"+ mProfiles.getAvailableCounter());
		else mGroupInviteNum.setText((mChosenProfiles != null && mChosenProfiles.getProfiles() != null?mChosenProfiles.getProfiles().size():0) + "/" + (mProfiles.getAvailableCounter()-1));

		mInviteAdapter = new UserAdapter();
		mGroupInviteUserList.addItemDecoration(new ItemDecorationDivider(this, 1, 2));
		mLayoutManager = new LinearLayoutManagerFixed (this);
		mGroupInviteUserList.setLayoutManager(mLayoutManager);
		mGroupInviteUserList.setAdapter(mInviteAdapter);

		mChosenAdapter = new ChosenAdapter();
		mChosenLayoutManager = new LinearLayoutManagerFixed(this, RecyclerView.HORIZONTAL, false);
		mChosenUserList.setLayoutManager(mChosenLayoutManager);
		mChosenUserList.setAdapter(mChosenAdapter);


		// The toolbar acts as the action bar with an up arrow, and its built-in title is hidden
		// because mToolbarText shows the title.
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Create mode starts with "skip"; updateChosenList switches it to "create" once someone is
		// chosen and back when the selection empties.
		mToolbarAction.setText(mIsInfoMode?getString(R.string.invite_users):getString(R.string.skip));
		mToolbarText.setText(getString(R.string.invite_users) + ": "+mGroup.getGroupName());

	}

	private void initButtons () {

		mToolbarAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				if(mIsInfoMode){
					// Sends the group's full user-id list, which holds the chosen ids; the outcome
					// arrives as SystemEvent 136 or 137.
					mDataManager.requestAddGroupMembers(mGroup.getGroupId(), mGroup.getGroupUserIdList());
					mProgressBar.setVisibility(View.VISIBLE);
				}
				else if(mChosenProfiles.getProfiles().size()<=0){

					// With nobody chosen, the dialog's Runnable opens the share screen for a
					// result, scaling up from the tapped action view.
					showGeneralDialog(getString(R.string.you_havent_chosen_followers), getString(R.string.go_back_to_invite_friends), getString(R.string.create_a_post),
							getString(R.string.invite_a_friend), new Runnable() {
					@Override
					public void run () {
						googleAnalyticsSendEvent("Newgroup", "skip", "create post");

						Intent goToShare = new Intent(GroupCreateInviteActivity.this, GroupCreateShareActivity.class);
						goToShare.putExtra("Group", mGroup);
						ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v , 0, 0, v.getWidth(), v.getHeight());
						ActivityCompat.startActivityForResult(GroupCreateInviteActivity.this,goToShare, INVITE_TO_POST, options.toBundle());
					}
				},null,false);
				}
				else{
					googleAnalyticsSendEvent("Newgroup", "create", String.valueOf(mGroup.getGroupUserIdList().size()));
					// Creates the group with the chosen ids; disabling the action keeps a second
					// tap from sending a second create request until a reply or error 131
					// re-enables it.
					mDataManager.requestGroupCreate(mGroup.getGroupName(), mGroup.getGroupDescription(), mGroup.getGroupUserIdList(),"",0);
					mProgressBar.setVisibility(View.VISIBLE);
					mToolbarAction.setEnabled(false);
				}
			}
		});
		mGroupInviteSearchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Clearing only happens when there is text; the list then reloads unfiltered from
				// page 0.
				if(mGroupInviteSearch.getText().length()>0){
					mGroupInviteSearch.setText("");
					mCurrentSearchString = "";
					mPageNum = 0;
					mDataManager.requestGroupCreateFollowList(mCurrentSearchString,mGroup!=null?mGroup.getGroupId():null ,mPageNum, false);
				}
			}
		});

		mGroupInviteSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged (Editable s) {
				// Each edit trims the text and requests page 0 again, and the non-paged reply
				// replaces the list.
				mCurrentSearchString = s.toString().trim();
				mPageNum = 0;
				mDataManager.requestGroupCreateFollowList(mCurrentSearchString,mGroup!=null?mGroup.getGroupId():null , mPageNum, false);
			}
		});


		mGroupInviteUserList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			private int visibleItemCount, firstVisibleItemPosition, totalItemCount;

			@Override
			public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
			}

			@Override
			public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
				// Paging is only checked once some results are listed.
				if (mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 0) {
					visibleItemCount = mLayoutManager.getChildCount();
					totalItemCount = mLayoutManager.getItemCount();
					firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

					// load the next page when close to the end of the list
					if (mProfiles.getProfiles().size() > 8 && (firstVisibleItemPosition + visibleItemCount) >= totalItemCount - 5 && !isLoadingMore) {
						mDataManager.requestGroupCreateFollowList(mCurrentSearchString,mGroup!=null?mGroup.getGroupId():null
								, ++mPageNum, true);
						// Set right after the request, so further scroll callbacks do not request
						// the same page again.
						isLoadingMore = true;
					}
				}
			}
		});
	}


	private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

		@Override
		public int getItemCount () {
			return (mProfiles != null && mProfiles.getProfiles() != null) ? mProfiles.getProfiles().size() : 0;
		}

		@Override
		public UserViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
			View android_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userlist, parent, false);
			return new UserViewHolder(android_view);
		}

		@Override
		public void onBindViewHolder (@NonNull UserViewHolder holder, int position) {
			final ProfileItem profile = mProfiles.getProfiles().get(position);
			holder.name.setText(profile.getNickname());
			// Joins age (left out when 0), city and country code with ", "; age 25, no city and
			// country "DE" gives "25, DE".
			holder.info.setText((profile.getAge()>0?profile.getAge():"") + (!TextUtils.isEmpty(profile.getCityName())?", "+profile.getCityName():"")
					+ (!TextUtils.isEmpty(profile.getCountryCode())?", "+profile.getCountryCode():""));

			// A team id that is empty or the text "null" hides the flag; INVISIBLE keeps its space
			// so the row layout does not shift.
			if(!TextUtils.isEmpty(profile.getTeamId())&&!profile.getTeamId().equalsIgnoreCase("null")){
				holder.flag.setVisibility(View.VISIBLE);
				GlideApp.with(GroupCreateInviteActivity.this)
						.asDrawable()
						.error(R.color.grey3)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.centerInside()
						.transition(DrawableTransitionOptions.withCrossFade())
						.load(mPreferenceManager.getString("s3_asset_url","") + "teams/" + profile.getTeamId() + "/image_t_xxs.png")
						.into(holder.flag);
			}
			else {
				holder.flag.setVisibility(View.INVISIBLE);
			}

			// Both ids are needed to build the picture URL; otherwise the default image is set so
			// a recycled row does not keep the previous user's picture.
			if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
				GlideApp.with(GroupCreateInviteActivity.this)
						.asDrawable()
						.error(R.drawable.ic_profileimage_feed)
						.placeholder(R.drawable.ic_profileimage_feed)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.circleCrop()
						.transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
						.load(mPreferenceManager.getString("s3_user_url","") + profile.getUserId() + "/profile/" + profile.getPictureId() + "_r120.png")
						.into(holder.userImage);
			}
			else {
				holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
			}

			// The previous bind's listener, with its old profile, is still attached when
			// setChecked runs, and the isPressed check below keeps it from acting.
			holder.invite.setChecked(profile.isChecked());

			holder.lo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row tap toggles from the item's stored state, so a tap never adds
					// someone already chosen.
					updateChosenList(profile,!profile.isChecked());
				}
			});

			holder.invite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
					// only react to user taps, not to setChecked during binding
					if(buttonView.isPressed())updateChosenList(profile,isChecked);
				}
			});
		}
	}

	private static class UserViewHolder extends RecyclerView.ViewHolder {

		ConstraintLayout lo;
		ImageView userImage;
		ImageView flag;
		TextView name, info;
		CheckBox invite;

		public UserViewHolder (View convertView) {
			super(convertView);

			lo = (ConstraintLayout) convertView.findViewById(R.id.item_userlist_lo);
			name = (TextView)convertView.findViewById(R.id.item_userlist_name);
			info = (TextView)convertView.findViewById(R.id.item_userlist_secondary);
			userImage = (ImageView)convertView.findViewById(R.id.item_userlist_image);
			flag = (ImageView)convertView.findViewById(R.id.item_userlist_flag);
			invite = (CheckBox)convertView.findViewById(R.id.item_userlist_cb);
		}
	}

	/**
	 * Central selection step: adding needs free room, computed as limit - (existing members +
	 * chosen) > 0; with a limit of 10, 4 members and 5 chosen it is 1, so the user is added; with
	 * 6 chosen it is 0, and a snackbar is shown instead.
	 */
	private void updateChosenList(ProfileItem pi,boolean checked){
		if(checked){
			if (mProfiles.getAvailableCounter() - (mCurrentMembersNum+mChosenProfiles.getProfiles().size()) > 0) {
				mChosenUserList.setVisibility(View.VISIBLE);
				mChosenProfiles.addProfileItem(pi, true);
				pi.setChecked(true);
				mToolbarAction.setText(getString(mIsInfoMode?R.string.invite_users:R.string.create));
				mGroup.addUserId(pi.getUserId());
			}
			else {
				// The item stays unchecked; the refresh below rebinds the row, so a checkbox the
				// user just ticked is reset.
				Snackbar.make(findViewById(android.R.id.content),getString(R.string.group_size_limit),Snackbar.LENGTH_LONG).show();
			}
		}
		else{
			mChosenProfiles.getProfiles().remove(pi);
			pi.setChecked(false);
			mGroup.removeUserId(pi.getUserId());
			if(mChosenProfiles.getProfiles().size()<=0){
				mChosenUserList.setVisibility(View.GONE);
				mToolbarAction.setText(mIsInfoMode?getString(R.string.invite_users):getString(R.string.skip));
			}
		}

		// Both lists are refreshed after every change, since the same item appears in each.
		mInviteAdapter.notifyDataSetChanged();
		mChosenAdapter.notifyDataSetChanged();

		// Info mode adds chosen to existing members, e.g. 4 + 2 shows "6/10"; create mode shows
		// "2/9" for a limit of 10.
		if(mIsInfoMode)mGroupInviteNum.setText((mCurrentMembersNum+(mChosenProfiles != null && mChosenProfiles.getProfiles() != null?mChosenProfiles.getProfiles().size():0)) + "/" + (mProfiles.getAvailableCounter()));
		else mGroupInviteNum.setText((mChosenProfiles != null && mChosenProfiles.getProfiles() != null?mChosenProfiles.getProfiles().size():0) + "/" + (mProfiles.getAvailableCounter()-1));

	}

	private class ChosenAdapter extends RecyclerView.Adapter<ChosenViewHolder>{

		@Override
		public int getItemCount () {
			return (mChosenProfiles != null&&mChosenProfiles!=null) ? mChosenProfiles.getProfiles().size() : 0;
		}

		@Override
		public ChosenViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
			View android_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groupcreate_user_chosen, parent, false);
			return new ChosenViewHolder(android_view);
		}

		@Override
		public void onBindViewHolder (ChosenViewHolder holder, int position) {
			final ProfileItem pi = mChosenProfiles.getProfiles().get(position);
			if (!TextUtils.isEmpty(pi.getUserId()) && !TextUtils.isEmpty(pi.getPictureId())) {
				GlideApp.with(GroupCreateInviteActivity.this)
						.asDrawable()
						.error(R.drawable.ic_profileimage_feed)
						.placeholder(R.drawable.ic_profileimage_feed)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.circleCrop()
						.transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
						.load(mPreferenceManager.getString("s3_user_url","") + pi.getUserId() + getURLRelParam(1) + pi.getPictureId() + "_r120.png")
						.into(holder.image);
			}
			else {
				holder.image.setImageResource(R.drawable.ic_profileimage_feed);
			}

			holder.cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					// updateChosenList unchecks pi, drops its id from the group and refreshes both
					// lists and the counter, so this user's checkbox in the result list clears
					// too.
					updateChosenList(pi,false);
					mChosenProfiles.getProfiles().remove(pi);
					notifyDataSetChanged();
				}
			});


		}


	}

	private static class ChosenViewHolder extends RecyclerView.ViewHolder {

		ImageView image;
		ImageButton cancel;

		public ChosenViewHolder (View convertView) {
			super(convertView);

			image  = (ImageView)convertView.findViewById(R.id.groupcreate_user_chosen_image);
			cancel = (ImageButton)convertView.findViewById(R.id.groupcreate_user_chosen_cancel);
		}
	}
}
