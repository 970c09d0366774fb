package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A group's info (extra "GroupConversation", a ChatConversationItem): picture, name, description,
 * the shared pictures, the members and the mute setting, refreshed on every visit through
 * requestGroupInfo, requestGroupMembers and requestGroupMedias. Any member can invite followers
 * (GroupCreateInviteActivity) and share the group in a post (GroupCreateShareActivity), both in
 * their "FromInfo" mode. The admin can edit the name, description and picture and remove members;
 * leaving (or, for the admin, closing) the group ends the screen with RESULT_OK and the group id
 * under "conversationDeleteId", as the group chat screen reports a deleted conversation.
 */
public class GroupInfoActivity extends FentenexBaseActivity {

    private static final String TAG = GroupInfoActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mToolbarText, mToolbarAction, mMembersNum;
    private ImageView mImage;
    private EditText mName, mDescription;
    private RecyclerView mMediaList, mMemberList;
    private SwitchCompat mMute;
    private Button mInvite, mShare, mLeave;
    private ProgressBar mProgressBar;

    private ChatConversationItem mConversation;
    private boolean mIsAdmin;
    private List<ProfileItem> mMembers = new ArrayList<>();
    private List<GroupMedia> mMedias = new ArrayList<>();
    private MemberAdapter mMemberAdapter;
    private MediaAdapter mMediaAdapter;

    private ImagePicker mImagePicker;
    private File mImageFile;

    /**
     * A new group picture (png, jpg or jpeg, renamed to jpg) is shown at once and uploaded; the
     * upload sets it as the group's image.
     */
    private ImagePickerCallback imageChooserListener = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> images) {
            if (images == null || images.size() == 0 || images.get(0) == null) return;

            File file = new File(images.get(0).getOriginalPath());
            String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            if (!extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("jpg")
                    && !extension.equalsIgnoreCase("jpeg")) {
                showShutterMessage(null, getString(R.string.image_format_error_msg), 0, 0, null, null, null);
                return;
            }
            if (!extension.equalsIgnoreCase("jpg")) {
                file = mGeneralManager.renameFileExtensionToJpg(file, extension);
            }
            mImageFile = file;
            mImage.setImageURI(Uri.fromFile(file));
            mProgressBar.setVisibility(View.VISIBLE);
            mDataManager.requestUploadMetadata(8, getGroup().getGroupId());
        }

        @Override
        public void onError(String message) {
            Log.e(TAG, "Image picker error " + message);
            showShutterMessage(null, getString(R.string.unable_to_select_image), 0, 0, null, null, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConversation = (ChatConversationItem) getIntent().getSerializableExtra("GroupConversation");
        // Without a group there is nothing to show.
        if (mConversation == null || mConversation.getGroupItem() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_groupinfo);
        initUI();
        initButtons();
        bindGroup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/GroupInfo");
        if (mConversation == null) return;

        String groupId = getGroup().getGroupId();
        mDataManager.requestGroupInfo(groupId);
        mDataManager.requestGroupMembers(groupId, mGeneralManager.getLocationManager().getLocation());
        mDataManager.requestGroupMedias(groupId, null);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Picker.PICK_IMAGE_DEVICE && resultCode == RESULT_OK) {
            if (mImagePicker == null) {
                mImagePicker = new ImagePicker(this);
                mImagePicker.ensureMaxSize(1080, 1080);
                mImagePicker.shouldGenerateThumbnails(false);
                mImagePicker.setImagePickerCallback(imageChooserListener);
            }
            mImagePicker.submit(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region Events

    /**
     * The group as the server has it now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatConversationItem conversation) {
        if (conversation != null && conversation.getGroupItem() != null) {
            mConversation = conversation;
            bindGroup();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        if (profiles != null && profiles.getProfiles() != null) {
            mMembers = new ArrayList<>(profiles.getProfiles());
            mMemberAdapter.notifyDataSetChanged();
            mMembersNum.setText(String.format(getString(R.string.x_members), mMembers.size()));
        }
    }

    /**
     * The group's pictures come as a bare list; a list of anything else is not ours.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<?> list) {
        List<GroupMedia> medias = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof GroupMedia)) return;
            medias.add((GroupMedia) item);
        }
        mMedias = medias;
        mMediaAdapter.notifyDataSetChanged();
        mMediaList.setVisibility(mMedias.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Uploads the new group picture; its completion sets the group image (SystemEvent 147).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata metadata) {
        if (metadata != null && mImageFile != null) {
            mGeneralManager.uploadWithTransferUtility(mImageFile, null, metadata,
                    new MediaMetadata(mImageFile, metadata.getFile_id(), metadata.getType()), null, null, getGroup().getGroupId());
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        Log.w(TAG, "onMessageEvent " + event);
        switch (event.getEvent()) {
            // left or closed
            case 76:
            case 78:
                finishWithResult();
                break;
            // edited, or the new picture set: the group is fetched again
            case 134:
            case 147:
                mProgressBar.setVisibility(View.GONE);
                mImageFile = null;
                mDataManager.requestGroupInfo(getGroup().getGroupId());
                break;
            case 135:
            case 191:
                mProgressBar.setVisibility(View.GONE);
                showShutterMessage(null, getString(R.string.an_error_occurred), 0, 0, null, null, null);
                break;
            // the info could not be fetched: what the caller gave stays
            case 131:
                mProgressBar.setVisibility(View.GONE);
                break;
            default:
                super.onMessageEvent(event);
        }
    }

    //endregion

    private GroupItem getGroup() {
        return mConversation.getGroupItem();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("conversationDeleteId", getGroup().getGroupId());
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
        mToolbarAction = findViewById(R.id.toolbar_action);
        mImage = findViewById(R.id.groupinfo_image);
        mName = findViewById(R.id.groupinfo_name);
        mDescription = findViewById(R.id.groupinfo_description);
        mMembersNum = findViewById(R.id.groupinfo_members_num);
        mMediaList = findViewById(R.id.groupinfo_medias);
        mMemberList = findViewById(R.id.groupinfo_members);
        mMute = findViewById(R.id.groupinfo_mute);
        mInvite = findViewById(R.id.groupinfo_invite);
        mShare = findViewById(R.id.groupinfo_share);
        mLeave = findViewById(R.id.groupinfo_leave);
        mProgressBar = findViewById(R.id.groupinfo_progressbar);

        mMediaAdapter = new MediaAdapter();
        mMediaList.setLayoutManager(new LinearLayoutManagerFixed(this, LinearLayoutManager.HORIZONTAL, false));
        mMediaList.setAdapter(mMediaAdapter);
        mMediaList.setVisibility(View.GONE);

        mMemberAdapter = new MemberAdapter();
        mMemberList.setLayoutManager(new LinearLayoutManagerFixed(this));
        mMemberList.setNestedScrollingEnabled(false);
        mMemberList.setAdapter(mMemberAdapter);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarAction.setText(getString(R.string.update));
        mMute.setText(getString(R.string.mute));
        mInvite.setText(getString(R.string.invite_users));
        mShare.setText(getString(R.string.share_your_group));
    }

    /**
     * Shows the group and what the user may do with it; only the admin edits.
     */
    private void bindGroup() {
        GroupItem group = getGroup();
        mIsAdmin = mPreferenceManager.getString("uid", "").equals(group.getGroupAdminId());

        mToolbarText.setText(group.getGroupName());
        mName.setText(group.getGroupName());
        mDescription.setText(group.getGroupDescription());
        mName.setEnabled(mIsAdmin);
        mDescription.setEnabled(mIsAdmin);
        mToolbarAction.setVisibility(mIsAdmin ? View.VISIBLE : View.GONE);
        mMembersNum.setText(String.format(getString(R.string.x_members), group.getMembersNum()));
        mLeave.setText(getString(mIsAdmin ? R.string.close_group : R.string.leave_group));
        mMute.setChecked(mConversation.getConversationItem() != null && !mConversation.getConversationItem().isPushEnabled());

        // A picture being uploaded stays shown until the group has it.
        if (mImageFile != null) return;
        if (TextUtils.isEmpty(group.getGroupId()) || TextUtils.isEmpty(group.getImageUrl())) {
            mImage.setImageResource(R.drawable.bg_info_group);
        } else {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_info_group)
                    .placeholder(R.color.grey3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4)
                            + group.getGroupId() + "/" + group.getImageUrl() + getURLEnding("image"))
                    .into(mImage);
        }
    }

    private void initButtons() {
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsAdmin) return;
                mImagePicker = new ImagePicker(GroupInfoActivity.this);
                mImagePicker.ensureMaxSize(1080, 1080);
                mImagePicker.shouldGenerateThumbnails(false);
                mImagePicker.setImagePickerCallback(imageChooserListener);
                mImagePicker.pickImage();
            }
        });

        mToolbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mName.getText().toString().trim();
                if (name.isEmpty()) {
                    mName.setError(getString(R.string.group_name));
                    return;
                }
                closeIME(mName);
                googleAnalyticsSendEvent("GroupChat", "Edit group", null);
                mProgressBar.setVisibility(View.VISIBLE);
                mDataManager.requestGroupEdit(name, mDescription.getText().toString().trim(),
                        getGroup().getGroupId(), getGroup().getImageUrl());
            }
        });

        // The switch is on for a muted group; the server is told whether to send pushes.
        mMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean muted = mMute.isChecked();
                googleAnalyticsSendEvent("GroupChat", "mute", muted ? "Mute" : "Unmute");
                mDataManager.requestGroupMuteToggle(getGroup().getGroupId(), !muted);
                if (mConversation.getConversationItem() != null) {
                    mConversation.getConversationItem().setPushEnabled(!muted);
                }
            }
        });

        mInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInfoActivity.this, GroupCreateInviteActivity.class);
                intent.putExtra("Group", getGroup());
                intent.putExtra("FromInfo", true);
                intent.putExtra("MembersNum", mMembers.isEmpty() ? getGroup().getMembersNum() : mMembers.size());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(GroupInfoActivity.this, intent, options.toBundle());
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInfoActivity.this, GroupCreateShareActivity.class);
                intent.putExtra("Group", getGroup());
                intent.putExtra("FromInfo", true);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(GroupInfoActivity.this, intent, options.toBundle());
            }
        });

        mLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeneralDialog(null, getString(mIsAdmin ? R.string.the_group_will_be_deleted : R.string.are_you_sure_you_want_to_leave),
                        getString(R.string.yes), getString(R.string.no),
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mIsAdmin) {
                                    mDataManager.requestGroupClose(getGroup().getGroupId());
                                    googleAnalyticsSendEvent("GroupChat", "Close group", "yes");
                                } else {
                                    mDataManager.requestGroupLeave(getGroup().getGroupId());
                                    googleAnalyticsSendEvent("GroupChat", "Leave group", "yes");
                                }
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                        },
                        null, false);
            }
        });
    }

    //region Adapters

    /**
     * The members, the admin marked; the admin can remove the others (the server posts no answer,
     * so the row goes at once).
     */
    private class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {

        @Override
        public int getItemCount() {
            return mMembers.size();
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MemberViewHolder(getLayoutInflater().inflate(R.layout.item_userlist_general, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
            final ProfileItem profile = mMembers.get(position);
            final String myUid = mPreferenceManager.getString("uid", "");
            boolean isGroupAdmin = profile.getUserId() != null && profile.getUserId().equals(getGroup().getGroupAdminId());

            holder.name.setText(profile.getNickname());
            holder.secondary.setVisibility(isGroupAdmin ? View.VISIBLE : View.GONE);
            holder.secondary.setText(getString(R.string.admin));

            if (!TextUtils.isEmpty(profile.getTeamId()) && !profile.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(GroupInfoActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profile.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
                GlideApp.with(GroupInfoActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId()
                                + "/profile/" + profile.getPictureId() + "_r120.png")
                        .into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profile.getUserId() == null) return;
                    Intent intent = new Intent(GroupInfoActivity.this,
                            profile.getUserId().equals(myUid) ? ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", profile);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(GroupInfoActivity.this, intent, options.toBundle());
                }
            });

            boolean canRemove = mIsAdmin && profile.getUserId() != null && !profile.getUserId().equals(myUid);
            holder.action.setVisibility(canRemove ? View.VISIBLE : View.GONE);
            holder.action.setText(getString(R.string.remove));
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGeneralDialog(null, String.format(getString(R.string.remove_x_from_group), profile.getNickname()),
                            getString(R.string.yes), getString(R.string.no),
                            new Runnable() {
                                @Override
                                public void run() {
                                    googleAnalyticsSendEvent("GroupChat", "Remove member", null);
                                    mDataManager.requestGroupMemberRemove(getGroup().getGroupId(), profile.getUserId());
                                    mMembers.remove(profile);
                                    notifyDataSetChanged();
                                    mMembersNum.setText(String.format(getString(R.string.x_members), mMembers.size()));
                                }
                            },
                            null, false);
                }
            });
        }
    }

    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView image, flag;
        TextView name, secondary, action;

        MemberViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_userlist_image);
            flag = view.findViewById(R.id.item_userlist_flag);
            name = view.findViewById(R.id.item_userlist_name);
            secondary = view.findViewById(R.id.item_userlist_secondary);
            action = view.findViewById(R.id.item_userlist_action);
        }
    }

    /**
     * The pictures shared in the group; a tap opens them in the viewer, where the admin can delete
     * them.
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaViewHolder> {

        @Override
        public int getItemCount() {
            return mMedias.size();
        }

        @NonNull
        @Override
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_image, parent, false);
            // Square tiles in the horizontal strip, whatever size the shared row layout has.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
            view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            return new MediaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MediaViewHolder holder, final int position) {
            GroupMedia media = mMedias.get(position);
            GlideApp.with(GroupInfoActivity.this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4)
                            + media.getGroupId() + "/" + media.getMediaId() + getURLEnding("image"))
                    .into(holder.image);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GroupInfoActivity.this, PicturesDisplayActivity.class);
                    intent.putExtra("Medias", new ArrayList<>(mMedias));
                    intent.putExtra("Rel", "group-chat");
                    intent.putExtra("Position", position);
                    intent.putExtra("isAdmin", mIsAdmin);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(GroupInfoActivity.this, intent, options.toBundle());
                }
            });
        }
    }

    private static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        MediaViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_image);
        }
    }

    //endregion
}
