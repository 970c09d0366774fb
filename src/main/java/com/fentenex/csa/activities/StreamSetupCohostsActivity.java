package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Picks the co-hosts of a live stream from the user's followers, searched by name and paged like
 * the group invite list (whose layout it shares). The toolbar action returns the chosen profiles
 * to StreamSetupActivity as the Profiles extra "Cohosts"; back returns nothing.
 */
public class StreamSetupCohostsActivity extends FentenexBaseActivity {

    private Toolbar mToolbar;
    private TextView mToolbarText, mToolbarAction, mChosenNum;
    private EditText mSearch;
    private ImageButton mSearchCancel;
    private RecyclerView mUserList, mChosenList;
    private ProgressBar mProgressBar;

    private LinearLayoutManagerFixed mLayoutManager;
    private UserAdapter mUserAdapter;
    private ChosenAdapter mChosenAdapter;
    private Profiles mProfiles, mChosenProfiles;

    private String mCurrentSearchString = "";
    private int mPageNum = 0;
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupcreate_invite);

        initUI();
        initButtons();

        mProgressBar.setVisibility(View.VISIBLE);
        mDataManager.requestGroupCreateFollowList(mCurrentSearchString, null, mPageNum, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/StreamSetup/Cohosts");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A paged reply is appended; an unpaged one (first page or a new search) replaces the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles event) {
        mProgressBar.setVisibility(View.GONE);
        if (event == null || event.getProfiles() == null) return;

        if (event.isPaged()) {
            // An empty page leaves isLoadingMore set, so the end of the list asks for no more.
            if (event.getProfiles().size() > 0) {
                mProfiles.addProfileItems(event.getProfiles(), false);
                isLoadingMore = false;
            }
        } else {
            mProfiles.setProfiles(new ArrayList<>(event.getProfiles()));
            isLoadingMore = false;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mToolbarAction = findViewById(R.id.toolbar_action);
        mSearch = findViewById(R.id.groupcreateinvite_search);
        mSearchCancel = findViewById(R.id.groupcreateinvite_search_cancel);
        mChosenNum = findViewById(R.id.groupcreateinvite_selected_num);
        mUserList = findViewById(R.id.groupcreateinvite_userlist);
        mChosenList = findViewById(R.id.groupcreateinvite_selected_list);
        mProgressBar = findViewById(R.id.groupinvite_progressbar);

        mProfiles = new Profiles(new ArrayList<ProfileItem>(), false, false, 1, 0, (short) 12);
        mChosenProfiles = new Profiles(new ArrayList<ProfileItem>(), false, false, 1, 0, (short) 12);

        mUserAdapter = new UserAdapter();
        mLayoutManager = new LinearLayoutManagerFixed(this);
        mUserList.addItemDecoration(new ItemDecorationDivider(this, 1, 2));
        mUserList.setLayoutManager(mLayoutManager);
        mUserList.setAdapter(mUserAdapter);

        mChosenAdapter = new ChosenAdapter();
        mChosenList.setLayoutManager(new LinearLayoutManagerFixed(this, RecyclerView.HORIZONTAL, false));
        mChosenList.setAdapter(mChosenAdapter);
        mChosenList.setVisibility(View.GONE);
        mChosenNum.setText("0");

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarText.setText(getString(R.string.choose_cohosts));
        mToolbarAction.setText(getString(R.string.ok));
    }

    private void initButtons() {
        mToolbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("StreamSetup", "cohosts", String.valueOf(mChosenProfiles.getProfiles().size()));
                Intent data = new Intent();
                data.putExtra("Cohosts", mChosenProfiles);
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, data);
                } else {
                    getParent().setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        });

        mSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearch.getText().length() > 0) {
                    // The text watcher reloads the unfiltered list.
                    mSearch.setText("");
                }
            }
        });

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mCurrentSearchString = s.toString().trim();
                mPageNum = 0;
                mDataManager.requestGroupCreateFollowList(mCurrentSearchString, null, mPageNum, false);
            }
        });

        mUserList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The next page is asked for once, when the list nears its end.
                if (mProfiles.getProfiles().size() > 8 && !isLoadingMore
                        && mLayoutManager.findFirstVisibleItemPosition() + mLayoutManager.getChildCount() >= mLayoutManager.getItemCount() - 5) {
                    isLoadingMore = true;
                    mDataManager.requestGroupCreateFollowList(mCurrentSearchString, null, ++mPageNum, true);
                }
            }
        });
    }

    /**
     * Chosen profiles are matched by user id, so a profile stays ticked when a new search brings
     * it back as another object.
     */
    private ProfileItem findChosen(ProfileItem profile) {
        for (ProfileItem chosen : mChosenProfiles.getProfiles()) {
            if (chosen.getUserId() != null && chosen.getUserId().equals(profile.getUserId())) return chosen;
        }
        return null;
    }

    private void updateChosenList(ProfileItem profile, boolean checked) {
        ProfileItem chosen = findChosen(profile);
        if (checked && chosen == null) {
            mChosenProfiles.getProfiles().add(profile);
        } else if (!checked && chosen != null) {
            mChosenProfiles.getProfiles().remove(chosen);
        }
        mChosenList.setVisibility(mChosenProfiles.getProfiles().size() > 0 ? View.VISIBLE : View.GONE);
        mChosenNum.setText(String.valueOf(mChosenProfiles.getProfiles().size()));
        mUserAdapter.notifyDataSetChanged();
        mChosenAdapter.notifyDataSetChanged();
    }

    private void loadProfileImage(ProfileItem profile, ImageView image) {
        if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId()
                            + getURLRelParam(1) + profile.getPictureId() + "_r120.png")
                    .into(image);
        } else {
            image.setImageResource(R.drawable.ic_profileimage_feed);
        }
    }

    private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

        @Override
        public int getItemCount() {
            return mProfiles != null && mProfiles.getProfiles() != null ? mProfiles.getProfiles().size() : 0;
        }

        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userlist, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
            final ProfileItem profile = mProfiles.getProfiles().get(position);
            holder.name.setText(profile.getNickname());
            holder.info.setText((profile.getAge() > 0 ? profile.getAge() : "")
                    + (!TextUtils.isEmpty(profile.getCityName()) ? ", " + profile.getCityName() : "")
                    + (!TextUtils.isEmpty(profile.getCountryCode()) ? ", " + profile.getCountryCode() : ""));

            if (!TextUtils.isEmpty(profile.getTeamId()) && !profile.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(StreamSetupCohostsActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profile.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }
            loadProfileImage(profile, holder.image);

            final boolean chosen = findChosen(profile) != null;
            holder.check.setChecked(chosen);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateChosenList(profile, !chosen);
                }
            });
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateChosenList(profile, holder.check.isChecked());
                }
            });
        }
    }

    private static class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView image, flag;
        TextView name, info;
        CheckBox check;

        UserViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_userlist_image);
            flag = view.findViewById(R.id.item_userlist_flag);
            name = view.findViewById(R.id.item_userlist_name);
            info = view.findViewById(R.id.item_userlist_secondary);
            check = view.findViewById(R.id.item_userlist_cb);
        }
    }

    /**
     * The strip of chosen co-hosts; each one's cancel button takes it off the list.
     */
    private class ChosenAdapter extends RecyclerView.Adapter<ChosenViewHolder> {

        @Override
        public int getItemCount() {
            return mChosenProfiles.getProfiles().size();
        }

        @NonNull
        @Override
        public ChosenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChosenViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groupcreate_user_chosen, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChosenViewHolder holder, int position) {
            final ProfileItem profile = mChosenProfiles.getProfiles().get(position);
            loadProfileImage(profile, holder.image);
            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateChosenList(profile, false);
                }
            });
        }
    }

    private static class ChosenViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageButton cancel;

        ChosenViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.groupcreate_user_chosen_image);
            cancel = view.findViewById(R.id.groupcreate_user_chosen_cancel);
        }
    }
}
