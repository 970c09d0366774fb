/*
 * Lets the user write an opening post for a group, with @person and #hashtag suggestions, then
 * either creates the group or posts to it and opens its chat. onCreate reads the group from the
 * intent, and initUI attaches a tokenizer so typing a token calls onQueryReceived, which posts a
 * delayed search request. Results come back as event-bus events (a SystemEvent for people, Moments
 * for hashtags) and refill the suggestion list. Picked mentions are kept in mLinks with text
 * offsets, and the toolbar action rewrites them before sending. A returned GroupItem, then
 * UploadMetadata for an image, lead to the chat screen.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This activity manages the group share.
 */

public class GroupCreateShareActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    /**
     * Log tag; only the SystemEvent handler writes with it.
     */
    private static final String TAG = GroupCreateShareActivity.class.getSimpleName();

    //region Display objects
    private Toolbar mToolbar;
    private TextView mToolbarText, mToolbarAction;
    private TextView mGroupName, mGroupPostETCounter;
    private ImageView mGroupPostImage;
    private MentionsEditText mGroupPostET;
    private ProgressBar mProgressBar;
    private RecyclerView mUserRecycler;
    //endregion

    //region Adapter
    private PersonMentionAdapter mUserAdapter;
    /**
     * Source of person suggestions. It starts from resources and is replaced each time event 45
     * delivers a JSON array of people.
     */
    private UserLink.PersonLoader people;
    //endregion

    //region Variables
    private GroupItem mGroup;
    /**
     * Mentions picked from the suggestion list, each with start and end offsets into the edit
     * text. The text watcher shifts the offsets on each edit, the send action rewrites them, and
     * they are cleared once a post succeeds.
     */
    private List<UserLink> mLinks;
    /**
     * Set only when the group image is a local file path shown outside info mode; otherwise it
     * stays null. It is passed to the chat screen as "GroupImageUrl".
     */
    private String mGroupImageUrl;

    /**
     * Runs the delayed suggestion request on the main thread; it is null if onCreate returned
     * early.
     */
    private Handler mQueryHandler;
    /**
     * Latest query with its leading "@" or "#" removed; both search runnables and both result
     * handlers read it.
     */
    private QueryToken mCurrentQueryToken;
    private Runnable mQueryRunnable;

    /**
     * mIsInfoMode comes from the "FromInfo" extra. In that mode the image loads from the server,
     * sending always posts to the existing group, and a successful post only finishes this screen.
     */
    private boolean mIsEditMode, mIsInfoMode;
    //endregion

    //region Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() inside handleIntent does not stop onCreate, so the null check below is what
        // keeps initUI from dereferencing a missing group.
        handleIntent();
        if (mGroup == null) return;
        setContentView(R.layout.activity_groupcreate_post);
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is reported on every resume, not once per creation.
        googleAnalyticsSendScreen("/m/NewGroupExpose");
    }

    @Override
    public void onDestroy() {
        // Drops a pending suggestion request so it cannot reach mDataManager after the screen is
        // gone.
        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacks(mQueryRunnable);
        }
        super.onDestroy();
    }

    //endregion

    //region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A non-empty member list marks a group that already exists. The same test picks the
        // toolbar label in initUI and the post-or-create branch in initButtons.
        if (mGroup != null && mGroup.getGroupUserIdList() != null && mGroup.getGroupUserIdList().size() > 0) {
            getMenuInflater().inflate(R.menu.menu_skip, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_blank, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_skip:
                // Skip opens the group chat without posting anything. The ConversationItem carries
                // only the group id and name, with the same arguments used in the three other
                // places that open the chat.
                Intent intentChat = new Intent(this, GroupChatActivity.class);
                ConversationItem mConversationItem = new ConversationItem(mGroup.getGroupId(),
                        "",
                        null,
                        null,
                        null,
                        mGroup.getGroupName(), "", 0, false, "", "");
                intentChat.putExtra("GroupConversation", new ChatConversationItem(2, mGroup, mConversationItem, null));
                intentChat.putExtra("GroupImageUrl", mGroupImageUrl);
                startActivity(intentChat);
                // Reports RESULT_OK before closing, so the caller can tell this screen completed.
                finishWithResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //endregion

    //region Events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata uploadMetadata) {
        // Arrives after the GroupItem handler requests upload metadata. mGroup's image URL still
        // holds the local file path here, so the upload reads that file before the next steps
        // replace the URL with the returned file id.
        if (uploadMetadata != null) {
            mGeneralManager.uploadWithTransferUtility(new File(mGroup.getImageUrl()), null,
                    uploadMetadata,
                    new MediaMetadata(new File(mGroup.getImageUrl()), uploadMetadata.getFile_id(),
                            uploadMetadata.getType()), null, null, mGroup.getGroupId());

            mGeneralManager.playSound(7, 1);

            // After this line the group image refers to the uploaded file id rather than the local
            // path.
            mGroup.setImageUrl(uploadMetadata.getFile_id());

            Intent intentChat = new Intent(this, GroupChatActivity.class);
            ConversationItem mConversationItem = new ConversationItem(mGroup.getGroupId(),
                    "",
                    null,
                    null,
                    null,
                    mGroup.getGroupName(), "", 0, false, "", "");
            intentChat.putExtra("GroupConversation", new ChatConversationItem(2, mGroup, mConversationItem, null));
            intentChat.putExtra("GroupImageUrl", mGroupImageUrl);
            startActivity(intentChat);
            finishWithResult();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SystemEvent systemEvent) {

        // Every system event is logged, including codes this class does not handle.
        Log.w(TAG, "onMessageEvent " + systemEvent);

        switch (systemEvent.getEvent()) {

            case 45: {
                try {
                    // The extra data must parse as a JSON array. A malformed payload is only
                    // printed, and the shown suggestions stay as they were.
                    people = new UserLink.PersonLoader(new JSONArray(systemEvent.getExtraData()));
                    mUserAdapter.notifyDataSetChanged();
                    // Suggestions are filtered against the current query token.
                    // onReceiveSuggestionsResult then installs a fresh adapter, replacing the one
                    // notified just above.
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, suggestions), "user_link");

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                break;
            }
            case 131:
            case 191:
                // Both codes end in the same dialog. The progress bar is hidden; after 131 the group
                // does not exist yet, so the toolbar action is enabled again to retry.
                showGeneralDialog("Error creating group", null, getString(R.string.dialog_ok), null, null, null, false);
                if (systemEvent.getEvent() == 131) mToolbarAction.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                break;
            case 133:
                // The post could not be sent; re-enabling the action lets the user retry with the
                // same text.
                showGeneralDialog(null, getString(R.string.cant_send_the_post_now), getString(R.string.dialog_ok), null, null, null, false);
                mToolbarAction.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                break;
            case 132: {
                // The post went through, so the mentions are not applied again.
                mLinks.clear();
                // Outside info mode the chat is opened before finishing. In info mode the screen
                // only returns its result.
                if (!mIsInfoMode) {
                    Intent intent = new Intent(this, GroupChatActivity.class);
                    ConversationItem mConversationItem = new ConversationItem(mGroup.getGroupId(),
                            "",
                            null,
                            null,
                            null,
                            mGroup.getGroupName(), "", 0, false, "", "");
                    intent.putExtra("GroupConversation", new ChatConversationItem(2, mGroup, mConversationItem, null));
                    intent.putExtra("GroupImageUrl", mGroupImageUrl);
                    startActivity(intent);
                }
                finishWithResult();
                break;
            }
        }
        // Runs after the switch for every code, handled here or not.
        super.onMessageEvent(systemEvent); // let the base class handle the event too
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final GroupItem groupItem) {

        // The busy state is cleared even when the event carries no group.
        mToolbarAction.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);

        if (groupItem != null) {
            if (!mIsInfoMode) {
                // Outside info mode the incoming group gets a member count of 1.
                groupItem.setMembersNum(1);
            }
            // The incoming group replaces mGroup, so the local image path is copied onto it first;
            // otherwise the upload step below would have no file to send.
            groupItem.setImageUrl(mGroup.getImageUrl());
            mGroup = groupItem;

            if (mGroup.getImageUrl() != null) {
                // An image means another round trip: the busy state is shown again and the flow
                // continues in the UploadMetadata handler, which opens the chat.
                mDataManager.requestUploadMetadata(8, mGroup.getGroupId());
                mToolbarAction.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                Intent intentChat = new Intent(this, GroupChatActivity.class);
                ConversationItem mConversationItem = new ConversationItem(mGroup.getGroupId(),
                        "",
                        null,
                        null,
                        null,
                        mGroup.getGroupName(), "", 0, false, "", "");
                intentChat.putExtra("GroupConversation", new ChatConversationItem(2, mGroup, mConversationItem, null));
                intentChat.putExtra("GroupImageUrl", mGroupImageUrl);
                startActivity(intentChat);
                finishWithResult();
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Moments moments) {
        if (moments != null && moments.getMoments() != null) {
            // Hashtag matches are filtered by the current token and shown in a new HashtagAdapter.
            // mUserAdapter still holds the person adapter afterwards.
            List<HashtagItem> suggestions = moments.getSuggestions(mCurrentQueryToken);
            mUserRecycler.setAdapter(new HashtagAdapter(suggestions));
            // Visibility follows the size of the unfiltered moments list, not the filtered
            // suggestions. For example, ten moments with no match still leave the list visible but
            // empty.
            mUserRecycler.setVisibility(moments != null && moments.getMoments() != null && moments.getMoments().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    //endregion

    //region Private methods
    private void handleIntent() {
        final Intent intent = getIntent();
        // Without a "Group" extra, mGroup stays null and the activity finishes; onCreate checks
        // for that.
        if (intent.hasExtra("Group")) {
            mGroup = (GroupItem) intent.getSerializableExtra("Group");
            mIsInfoMode = intent.getBooleanExtra("FromInfo", false);
        } else {
            finish();
        }
    }

    private void finishWithResult() {
        Intent returnIntent = new Intent();
        // When this activity is embedded in a parent, the result is set on the parent instead.
        if (getParent() == null) {
            setResult(RESULT_OK, returnIntent);
        } else {
            getParent().setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    /**
     * The PersonMentionAdapter is used to provide possible auto-complete suggestions for Persons.
     * It displays their avatar, nickname, location and team flag
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {

        /**
         * The constructor replaces this initial empty list with the list passed in, and the
         * adapter reads that list directly.
         */
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PersonViewHolder holder, int position) {
            Suggestible someSuggestion = suggestions.get(position);

            if (!(someSuggestion instanceof UserLink)) {
                // This should never happen
                return;
            }

            final UserLink userLink = (UserLink) someSuggestion;

            holder.name.setText(userLink.getNickname());

            // Location text is the country name from the user's country code, then ", ", then the
            // city.
            holder.location.setText(mGeneralManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());

            // A team id spelled "null" counts as absent. INVISIBLE rather than GONE keeps the
            // flag's space, so rows stay aligned.
            if (!TextUtils.isEmpty(userLink.getTeamId()) && !userLink.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(GroupCreateShareActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "")
                                + "teams/" + userLink.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            // Without both a user id and a picture id, the default image is set explicitly, so a
            // recycled row never keeps another user's avatar.
            if (!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId())) {
                GlideApp.with(GroupCreateShareActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "")
                                + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(holder.userImage);
            } else {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The offsets assume the cursor sits right after the inserted mention and that
                    // the mention is one character longer than the nickname. For example, nickname
                    // "ana" with the cursor at 10 gives start 6 and end 10.
                    mGroupPostET.insertMention(userLink);
                    userLink.setStartIndex(mGroupPostET.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mGroupPostET.getSelectionStart());
                    // The space is inserted before the link is added to mLinks, so the text
                    // watcher's shift for this insertion cannot move the new link's offsets.
                    mGroupPostET.getText().insert(mGroupPostET.getSelectionStart(), " ");
                    mLinks.add(userLink);
                    // Clearing the adapter and hiding the list removes stale suggestions until the
                    // next query.
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mGroupPostET.requestFocus();
                }
            });
        }
    }

    /**
     * Caches the four views of one item_user_link row, so binding does not look them up again.
     */
    private static class PersonViewHolder extends RecyclerView.ViewHolder {

        TextView name, location;
        ImageView userImage, flag;

        public PersonViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.user_link_name);
            location = (TextView) view.findViewById(R.id.user_link_location);
            userImage = (ImageView) view.findViewById(R.id.user_link_image);
            flag = (ImageView) view.findViewById(R.id.user_link_flag);
        }
    }

    /**
     * Shows hashtag suggestions. A picked hashtag is inserted into the text but not recorded in
     * mLinks; the send action collects hashtags from the text with the tag matcher instead.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position) {
            Suggestible somehashtag = suggestions.get(position);

            if (!(somehashtag instanceof HashtagItem)) {
                // This should never happen
                return;
            }

            final HashtagItem hashtag = (HashtagItem) somehashtag;

            holder.hashtag.setText(hashtag.getHashtag());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mGroupPostET.insertMention(hashtag);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mGroupPostET.requestFocus();
                }
            });

        }
    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(View view) {
            super(view);
            hashtag = (TextView) view.findViewById(R.id.item_hashtag_text);
        }
    }
    //endregion

    //region FenteNex - Public methods
    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        result.getSuggestions();
        // Each result builds a new adapter rather than updating the existing one, and the bucket
        // name is ignored.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserRecycler.setAdapter(mUserAdapter);
    }

    //endregion

    //region SpyGlass Interfaces

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // Only the "user_link" bucket is reported, matching the bucket used when event 45 feeds
        // results back.
        List<String> buckets = Arrays.asList("user_link");
        if (queryToken.getTokenString().startsWith("@")) {
            // The leading "@" is removed, so the search runs on the bare name; "@ann" searches
            // "ann".
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };

        } else if (queryToken.getTokenString().startsWith("#")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }

        // The delay comes from the "autosuggestions_delay" preference, 300 ms by default. The
        // runnable reads mCurrentQueryToken when it runs, so the request uses the latest token
        // rather than the one current when it was posted.
        mQueryHandler.removeCallbacks(mQueryRunnable);
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
        // The list is shown at once, before results arrive; the result handlers then fill it.
        displaySuggestions(true);
        return buckets;

    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        } else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // The mentions edit text asks this to decide whether suggestions are currently on screen.
        return (mUserRecycler.getVisibility() == View.VISIBLE);
    }

    //endregion

    //region Init methods
    private void initUI() {

        // A Handler created without arguments is bound to the looper of the thread creating it,
        // here the main thread.
        mQueryHandler = new Handler();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mToolbarAction = (TextView) findViewById(R.id.toolbar_action);

        mGroupName = (TextView) findViewById(R.id.groupcreatepost_name);
        mGroupPostImage = (ImageView) findViewById(R.id.groupcreatepost_image);

        mGroupPostET = (MentionsEditText) findViewById(R.id.groupcreatepost_et);
        mGroupPostETCounter = (TextView) findViewById(R.id.groupcreatepost_et_counter);

        mUserRecycler = (RecyclerView) findViewById(R.id.groupcreatepost_userlist);
        mProgressBar = (ProgressBar) findViewById(R.id.groupcreatepost_progressbar);

        // Three image sources are tried in order. In info mode, a group id plus an image name is
        // loaded from the server URL built from the preference base and helper parts. Otherwise a
        // non-empty image URL is treated as a local file path, and without one the default picture
        // is shown.
        if (mIsInfoMode && !TextUtils.isEmpty(mGroup.getGroupId()) && !TextUtils.isEmpty(mGroup.getImageUrl())) {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_info_group)
                    .placeholder(R.color.grey3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mGroup.getGroupId() + "/" + mGroup.getImageUrl() + getURLEnding("image"))
                    .into(mGroupPostImage);
        } else if (!TextUtils.isEmpty(mGroup.getImageUrl())) {
            mGroupPostImage.setImageURI(Uri.fromFile(new File(mGroup.getImageUrl())));
            mGroupImageUrl = mGroup.getImageUrl();
        } else {
            mGroupPostImage.setImageResource(R.drawable.bg_info_group);
        }

        mGroupName.setText(mGroup.getGroupName());

        // Starts from the group's stored links only in edit mode; otherwise it starts from an
        // empty list.
        mLinks = mIsEditMode ? mGroup.getUserLinks() : new ArrayList<UserLink>();

        people = new UserLink.PersonLoader(getResources());

        FentenexTokenizerConfig.Builder configBuilder = new FentenexTokenizerConfig.Builder();
        // Both thresholds are read from preferences, with defaults 2 and 4, and decide when the
        // tokenizer hands a token to onQueryReceived.
        configBuilder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        configBuilder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));

        mGroupPostET.setTokenizer(new FentenexTokenizer(configBuilder.build()));
        mGroupPostET.setQueryTokenReceiver(this);
        mGroupPostET.setSuggestionsVisibilityManager(this);

        mUserRecycler.setLayoutManager(new LinearLayoutManager(this));
        // An empty person adapter is installed so the list has an adapter before any query runs.
        mUserAdapter = new PersonMentionAdapter(new ArrayList<>());
        mUserRecycler.setAdapter(mUserAdapter);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Same member-list test as the menu: an existing group shows "share", a new one shows
        // "create".
        mToolbarAction.setText(getString((mGroup.getGroupUserIdList() != null && mGroup.getGroupUserIdList().size() > 0) ? R.string.share : R.string.create));

        mToolbarText.setText(getString(R.string.share_your_group));


    }

    private void initButtons() {
        mToolbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Newgroup", "expose", null);
                // The action stays disabled until an event re-enables it, such as 131, 133 or a
                // GroupItem, which prevents a second create or post while one is pending.
                mToolbarAction.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                String message = mGroupPostET.getText().toString();
                // The raw text is stored first, so an empty message is still sent as the group's
                // last message.
                mGroup.setLastMessage(message);
                if (!TextUtils.isEmpty(message)) {

                    googleAnalyticsSendEvent("Newgroup", "Post description", null);

                    // Each tag-matcher hit in the message is recorded as a recent hashtag.
                    Matcher mentionMatcher = GeneralManager.mTagMatcher.matcher(message);
                    while (mentionMatcher.find()) {
                        mGeneralManager.addLastHashtag(mentionMatcher.group());
                    }

                    if (mLinks != null && mLinks.size() > 0) {
                        StringBuilder builder = new StringBuilder(message);
                        UserLink.sortByStart(mLinks);
                        // Walks from the mention nearest the end of the text back to the first.
                        // Rewriting a later one leaves the stored indices of earlier ones valid.
                        for (int i = mLinks.size() - 1; i >= 0; i--) {
                            // The check looks for "@nickname" anywhere in the message, not at the
                            // stored offsets. A mention whose text was deleted is skipped, while
                            // another matching occurrence elsewhere still lets the link be
                            // rewritten.
                            if (message.contains("@" + mLinks.get(i).getNickname())) {
                                changeTagToPattern(mLinks.get(i), builder);
                            }
                        }
                        message = builder.toString();
                    }
                    mGroup.setLastMessage(message);
                }

                // Members present or info mode means the group exists, so only a post is sent.
                // Otherwise the group is created along with the message, with the last argument
                // fixed at 1.
                if ((mGroup.getGroupUserIdList() != null && mGroup.getGroupUserIdList().size() > 0) || mIsInfoMode) {
                    mDataManager.requestGroupPostCreate(mGroup.getGroupId(), mGroup.getLastMessage());
                } else {
                    mDataManager.requestGroupCreate(mGroup.getGroupName(), mGroup.getGroupDescription(), mGroup.getGroupUserIdList(), mGroup.getLastMessage(), 1);
                }
            }
        });

        mGroupPostET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the stored offsets of mentions after the edited range in step with the text.
                UserLink.shiftAfterEdit(mLinks, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows 500 minus the current length; 120 characters shows 380.
                mGroupPostETCounter.setText(String.valueOf(500 - s.length()));
                Linkify.addLinks(s, Linkify.WEB_URLS);
                LinkifyHash.addLinks(s, GeneralManager.mTagMatcher, null);
                LinkifyHash.addLinks(s, AppRegex.SCHEME_PATTEN, "csa://");
            }
        });
    }
    //endregion

}
