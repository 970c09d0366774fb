/*
 * Shows a suggested group passed in the launching intent (admin nickname, team flag, avatar, group
 * image, name, description and member count) and a single button whose label and action follow the
 * user's state in that group. onCreate calls handleIntent, which reads the suggestion, derives the
 * admin profile and asks the data manager for the user's group state; initUI then binds the views,
 * loads images with Glide and calls updateUi. The two EventBus handlers write a new state into the
 * shared mGroupSuggestion and call updateUi again, so the button is rebuilt whenever the state
 * changes.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.csa.R;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.SystemEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupJoinActivity extends FentenexBaseActivity {
    private static final String TAG = "GroupJoinActivity";

    private Toolbar  mToolbar;
    private TextView mToolbarTitle;
    private ImageView mGroupImage,profileImage,flag;
    private TextView ownerName, nameExplanation, groupName, members, groupDescription;
    private Button mGroupJoin;

    /**
     * Group data plus the user's state in it; read by initUI, changed by both event handlers and
     * read again by updateUi.
     */
    private GroupSuggestion mGroupSuggestion;
    /**
     * Profile of the group's admin, with its user id copied in by handleIntent, so ProfileActivity
     * receives a profile that carries an id.
     */
    private ProfileItem profileItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_groupjoin);

        handleIntent();
        // handleIntent has already called finish when the extra is missing; returning here keeps
        // initUI from reading the absent suggestion and profile.
        if (mGroupSuggestion == null) return;

        initUI();
    }

    /**
     * These lifecycle overrides only delegate to the base class and add no behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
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

        // Finishes without setResult, so a caller waiting for a result gets Android's default
        // RESULT_CANCELED rather than the bundle built by finishWithResult.
        finish();
    }

    @Override
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        // Only event code 150 with a non-negative value is applied, and only while the base
        // class's mDialog is showing; any other SystemEvent leaves the state and button unchanged.
        if (event.getEvent() == 150) {
            if (event.getEnumValue() >= 0) {
                if (mDialog != null && mDialog.isShowing()) {
                    if(mGroupSuggestion != null) {
                        mGroupSuggestion.setMyUserState(event.getEnumValue());
                        updateUi();
                    }
                }
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(GroupJoinAnswer event) {
        if (event != null) {
            // The answer's status becomes the new user state, so it must use the values updateUi
            // switches on: 0 joinable, 1 member, 2 full.
            mGroupSuggestion.setMyUserState(event.getStatus());
            // Status 0 is treated as a failed request: besides re-enabling the join button through
            // updateUi, a generic error message is shown.
            if(event.getStatus() == 0) showShutterMessage("",getString(R.string.oops_something_went_wrong),0,0,null,null,null);
            updateUi();
        }
    }
    private void handleIntent(){
        // The suggestion arrives as a Serializable extra under the key "GroupSuggestion"; a
        // missing extra yields null and ends the screen.
        mGroupSuggestion = (GroupSuggestion)getIntent().getSerializableExtra("GroupSuggestion");
        if(mGroupSuggestion == null){
            finish();
            return;
        }
        profileItem = mGroupSuggestion.getGroup().getGroupAdmin();
        profileItem.setUserId(mGroupSuggestion.getGroup().getGroupAdminId());
        // The state request uses the stored "uid" preference (empty string if unset) and the group
        // id; the resulting state is applied only when one of the onMessageEvent handlers runs.
        mDataManager.requestGroupUserState(mPreferenceManager.getString("uid",""),mGroupSuggestion.getGroup().getGroupId());

    }

/**
 * Returns the possibly updated suggestion and an Action flag as RESULT_OK; when this activity is
 * embedded in a parent activity, the result is set on the parent instead so it reaches the caller.
 */
private void finishWithResult(boolean action){
    Bundle conData = new Bundle();
    conData.putBoolean("Action",action);
    conData.putSerializable("GroupSuggestion",mGroupSuggestion);
    Intent intent = new Intent();
    intent.putExtras(conData);
    if (getParent() == null) {
        setResult(Activity.RESULT_OK,intent);
    } else {
        getParent().setResult(Activity.RESULT_OK,intent);
    }
    finish();
}
 //--------------------------------------------------------------------------------------------------
    /**
     * Init UI
     */
    private void initUI() {
        mToolbar       = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle  = (TextView) findViewById(R.id.toolbar_title);
        mGroupImage = (ImageView) findViewById(R.id.groupjoin_image);
        profileImage = (ImageView) findViewById(R.id.groupjoin_ownerimage);
        flag = (ImageView) findViewById(R.id.groupjoin_flag);
        ownerName = (TextView) findViewById(R.id.groupjoin_owner_name);
        nameExplanation = (TextView) findViewById(R.id.groupjoin_owner_name_explanation);
        groupName = (TextView) findViewById(R.id.groupjoin_groupname);
        members = (TextView) findViewById(R.id.groupjoin_members);
        groupDescription = (TextView) findViewById(R.id.groupjoin_description);
        mGroupJoin  = (Button) findViewById(R.id.groupjoin_join);

        setSupportActionBar(mToolbar);
        // The title is hidden because the toolbar's own TextView shows it; updateUi sets that text
        // according to the user state.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ownerName.setText(profileItem.getNickname());
        groupName.setText(mGroupSuggestion.getGroup().getGroupName());
        groupDescription.setText(mGroupSuggestion.getGroup().getGroupDescription());
        members.setText(String.format(getString(R.string.x_members), mGroupSuggestion.getGroup().getMembersNum()));
        // The team id is treated as missing both when empty and when it holds the literal text
        // "null" in any letter case; in that case the flag is hidden but still takes its space.
        if (TextUtils.isEmpty(profileItem.getTeamId()) || profileItem.getTeamId().equalsIgnoreCase("null")) {
            flag.setVisibility(View.INVISIBLE);
        } else {
            flag.setVisibility(View.VISIBLE);
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.color.grey3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profileItem.getTeamId() + "/image_t_xxs.png")
                    .into(flag);
        }
        // The avatar is loaded only when both the admin id and the picture id are present;
        // otherwise the default profile drawable is shown with no network request.
        if(profileItem != null && !TextUtils.isEmpty(mGroupSuggestion.getGroup().getGroupAdminId()) && !TextUtils.isEmpty(profileItem.getPictureId())) {
            GlideApp.with(this)
                    .asDrawable()
                    .circleCrop()
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.ic_profileimage_feed)
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true)
                            .build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + mGroupSuggestion.getGroup().getGroupAdminId() + "/profile/" + profileItem.getPictureId() + ".jpg")
                    .into(profileImage);
        }
        else {
            profileImage.setImageResource(R.drawable.ic_profileimage_feed);
        }

        // The group image needs both the group id and the image name; the URL is the user base URL
        // plus the base-class path segment, group id, image name and the base-class ending.
        if (!TextUtils.isEmpty(mGroupSuggestion.getGroup().getGroupId()) && !TextUtils.isEmpty(mGroupSuggestion.getGroup().getImageUrl())) {
            GlideApp.with(this)
                    .asDrawable()
                    .centerCrop()
                    .error(R.drawable.bg_info_group)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) +mGroupSuggestion.getGroup().getGroupId()+ "/"+mGroupSuggestion.getGroup().getImageUrl() + getURLEnding("image"))
                    .into(mGroupImage);
        }
        else {
            mGroupImage.setImageResource(R.drawable.bg_info_group);
        }

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent prof = new Intent(GroupJoinActivity.this, ProfileActivity.class);
                prof.putExtra("Profile", profileItem);

                // The profile screen scales up from the avatar's own bounds, from offset 0,0 to
                // its full width and height.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(profileImage, 0, 0, profileImage.getWidth(), profileImage.getHeight());

                ActivityCompat.startActivity(GroupJoinActivity.this, prof, options.toBundle());

            }
        });
        mGroupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the same check as the image load above, so tapping the placeholder
                // opens nothing.
                if (!TextUtils.isEmpty(mGroupSuggestion.getGroup().getGroupId()) && !TextUtils.isEmpty(mGroupSuggestion.getGroup().getImageUrl())) {
                    Intent intent = new Intent(GroupJoinActivity.this, PicturesDisplayActivity.class);

                    List<GroupMedia> medias = new ArrayList<GroupMedia>();
                    // The viewer gets a one-item list at position 0 with isAdmin false, built from
                    // the group id, image name and creation time.
                    medias.add(new GroupMedia(mGroupSuggestion.getGroup().getGroupId(), mGroupSuggestion.getGroup().getImageUrl(), 0,mGroupSuggestion.getGroup().getCreated()));

                    intent.putExtra("Medias", (Serializable) medias);
                    intent.putExtra("Rel","group-image");
                    intent.putExtra("Position",0);
                    intent.putExtra("isAdmin",false);

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mGroupImage,
                            0, 0, mGroupImage.getWidth(), mGroupImage.getHeight());

                    ActivityCompat.startActivity(GroupJoinActivity.this, intent, options.toBundle());

                }


            }
        });

        updateUi();
    }
    //--------------------------------------------------------------------------------------------------
    /**
     * Update Ui
     */
    private void updateUi() {
        // Each call replaces the button's click listener. State 2 sets none, so the old listener
        // stays but the button is disabled. Any value other than 0, 1 or 2 leaves the button as it
        // was.
        switch(mGroupSuggestion.getMyUserState()) {
            case 0:
                mGroupJoin.setText(R.string.join_group);
                mGroupJoin.setEnabled(true);
                mToolbarTitle.setText(getString(R.string.join_group));
                mGroupJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // After sending the join request, the button is disabled with a sent label at
                    // once. It changes again only when a later event runs updateUi, for example a
                    // GroupJoinAnswer with status 0 makes it joinable again.
                    mDataManager.requestGroupJoin(mGroupSuggestion.getGroup().getGroupId());
                    mGroupJoin.setText(getString(R.string.you_sent_request));
                    mGroupJoin.setEnabled(false);
                    }
                });
                break;
            case 1:
                mGroupJoin.setText(R.string.open_group_chat);
                mGroupJoin.setEnabled(true);
                mGroupJoin.setFocusable(true);
                mGroupJoin.setFocusableInTouchMode(true);
                // Making the button focusable and requesting focus puts the focus on "open group
                // chat" once the user is a member.
                mGroupJoin.requestFocus();
                mToolbarTitle.setText(getString(R.string.group_info));
                mGroupJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent chat = new Intent(GroupJoinActivity.this, GroupChatActivity.class);
                        // The chat screen gets a ChatConversationItem built from the current
                        // suggestion and scales up from the pressed button's bounds.
                        chat.putExtra("GroupConversation", new ChatConversationItem(mGroupSuggestion));

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());

                        GroupJoinActivity.this.startActivity(chat, options.toBundle());

                    }
                });
                break;
            case 2:
                mGroupJoin.setText(R.string.group_full);
                mGroupJoin.setEnabled(false);

                break;
        }

    }




}
