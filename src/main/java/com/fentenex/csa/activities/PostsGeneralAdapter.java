package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.GroupSuggestions;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Stories;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.google.android.exoplayer2.ui.PlayerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import im.ene.toro.CacheManager;
import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

import static com.fentenex.csa.activities.FentenexBaseActivity.mDataManager;
import static com.fentenex.csa.activities.FentenexBaseActivity.mGeneralManager;
import static com.fentenex.csa.activities.FentenexBaseActivity.mPreferenceManager;

/**
 * The list of posts shown by the home, premium, discover, hashtag and profile screens. The view
 * type of a row is its FeedItem media type (the ad wrappers are told 34 is the largest), with an
 * optional header view at position 0. Posts draw a top bar, their text, a center part chosen by
 * the media type (a shared post draws the shared one inside), a like/comment/share bar and the
 * first comments and shares; carousel items (28 posts, 29 stories, 34 profiles) and the group
 * suggestions row (33) become horizontal lists. Taps that may change a post open it for result 9306 (pictures for 9307) through the
 * fragment or activity that built the adapter, so that host updates its list. As the Container's
 * CacheManager it keys video positions by the post id.
 */
public class PostsGeneralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CacheManager {

    private static final int VIEW_TYPE_HEADER = 0;

    private final Fragment mFragment;
    private final FentenexBaseActivity mActivity;
    private final int mFeedType;
    private final String mMyUid;
    private List<FeedItem> mFeedItems;
    private View mHeader;
    private PostCarousellAdapter mPostCarousellAdapter;
    private ProfileCarousellAdapter mProfileCarousellAdapter;
    private FeedItem mPostCarousellItem, mProfileCarousellItem;
    private final GroupSuggestions mGroupSuggestions = new GroupSuggestions();
    private boolean isGroupSuggestionsAsked;

    public PostsGeneralAdapter(Activity activity, List<FeedItem> feedItems, int feedType) {
        this(null, activity, feedItems, feedType);
    }

    /**
     * fragment, when given, receives the results of the screens the rows open.
     */
    public PostsGeneralAdapter(Fragment fragment, Activity activity, List<FeedItem> feedItems, int feedType) {
        mFragment = fragment;
        mActivity = (FentenexBaseActivity) activity;
        mFeedItems = feedItems != null ? feedItems : new ArrayList<>();
        mFeedType = feedType;
        mMyUid = mPreferenceManager.getString("uid", "");
    }

    /**
     * Shows the view above the first post, at adapter position 0.
     */
    public void addHeaderView(View header) {
        mHeader = header;
        notifyDataSetChanged();
    }

    /**
     * Shows this list from now on (the host's list, usually the same object after a change).
     */
    public void updatePosts(List<FeedItem> feedItems) {
        mFeedItems = feedItems != null ? feedItems : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Drops the post from the shown list, if it is still there.
     */
    public void removeItem(FeedItem feedItem) {
        int index = mFeedItems.indexOf(feedItem);
        if (index >= 0) {
            mFeedItems.remove(index);
            notifyItemRemoved(index + headerCount());
        } else {
            // The host removed it from the shared list already.
            notifyDataSetChanged();
        }
    }

    /**
     * Applies what a post screen returned: 9306 a deleted or changed post, 9307 the likes of the
     * pictures seen. Used by the screens that show their whole list with this adapter.
     */
    public void applyResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == 9306 && data.getSerializableExtra("FeedItem") != null) {
            FeedItem feedItem = (FeedItem) data.getSerializableExtra("FeedItem");
            int index = mFeedItems.indexOf(feedItem);
            if (data.getBooleanExtra("Deleted", false)) {
                removeItem(feedItem);
            } else if (index >= 0) {
                feedItem.setRelatedData(mFeedItems.get(index).getRelatedData());
                feedItem.setTaggedProfiles(mFeedItems.get(index).getTaggedProfiles());
                mFeedItems.set(index, feedItem);
                notifyItemChanged(index + headerCount());
            }
        } else if (requestCode == 9307 && data.getSerializableExtra("Album") != null) {
            Album album = (Album) data.getSerializableExtra("Album");
            if (album.getPictures() == null) return;
            for (Picture picture : album.getPictures()) {
                for (FeedItem item : mFeedItems) {
                    if (item.getId() != null && item.getId().equals(picture.getFeedItemId())) {
                        item.setLicksNumber(picture.getLicksNum());
                        item.setLiked(picture.isLiked());
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Shows a post the user just created (at the top) or edited (in its place, if listed).
     */
    public void applyPostedItem(FeedItem feedItem) {
        makeReadable(feedItem);
        int index = mFeedItems.indexOf(feedItem);
        if (index >= 0) {
            feedItem.setRelatedData(mFeedItems.get(index).getRelatedData());
            mFeedItems.set(index, feedItem);
        } else if (!feedItem.isEdited()) {
            mFeedItems.add(0, feedItem);
        }
        notifyDataSetChanged();
    }

    /**
     * Turns the mention markers of a post the server sent back into names, once: a second pass
     * would find no markers and drop the mentions.
     */
    static void makeReadable(FeedItem feedItem) {
        if (feedItem.getDescription() != null && feedItem.getDescription().indexOf('\u2037') >= 0) {
            mDataManager.convertToReadable(feedItem);
        }
    }

    /**
     * Shows a translation that arrived for a post, or for the post a post shares.
     */
    public void applyTranslation(Translation translation) {
        for (FeedItem item : mFeedItems) {
            FeedItem target = translation.getId().equals(item.getId()) ? item
                    : item.getSharedFeedItem() != null && translation.getId().equals(item.getSharedFeedItem().getId()) ? item.getSharedFeedItem() : null;
            if (target != null) {
                target.setTranslatedDescription(translation.getText());
                target.setTranslated(true);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Applies the answer to a join request to every post inviting to that group: status 1 joined,
     * 0 failed, 2 group full.
     */
    public void applyGroupJoinAnswer(GroupJoinAnswer answer) {
        for (FeedItem item : mFeedItems) {
            FeedItem target = item.getSharedFeedItem() != null ? item.getSharedFeedItem() : item;
            if (target.getGroupInfo() != null && answer.getGroupId() != null && answer.getGroupId().equals(target.getGroupInfo().getGroupId())) {
                target.getGroupInfo().setJoinState(answer.getStatus() == 1 ? 2 : 0);
            }
        }
        if (answer.getStatus() == 0 || answer.getStatus() == 2) {
            mActivity.showShutterMessage(mActivity.getString(R.string.join_group), mActivity.getString(answer.getStatus() == 0 ? R.string.failed_join_group : R.string.failed_join_group_full), 0, 0, null, null, null);
        }
        notifyDataSetChanged();
    }

    /**
     * Shows a post's text without the user's tag; the position is the one the menu sent.
     */
    public void applyTagRemove(TagRemove tagRemove) {
        if (tagRemove.getType() == 1 && tagRemove.getPosition() >= 0 && tagRemove.getPosition() < mFeedItems.size()) {
            FeedItem item = mFeedItems.get(tagRemove.getPosition());
            item.setDescription(tagRemove.getText());
            item.setTagged(false);
            mDataManager.convertToReadable(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Hands a page of the featured feed (type 7, asked for by the posts carousel) to that carousel.
     */
    public void addFeaturedFeed(Feed feed) {
        if (mPostCarousellAdapter != null) {
            mPostCarousellAdapter.addFeed(feed);
        }
    }

    /**
     * Hands more suggested profiles (asked for by the profiles carousel) to that carousel.
     */
    public void addSuggestedProfiles(List<ProfileItem> profiles) {
        if (mProfileCarousellAdapter != null) {
            mProfileCarousellAdapter.addProfiles(profiles);
        }
    }

    /**
     * Shows the suggested groups (asked for when the group suggestions row is first shown) in
     * that row.
     */
    public void setGroupSuggestions(GroupSuggestions suggestions) {
        if (suggestions.getGroupSuggestions() != null) {
            mGroupSuggestions.addAll(suggestions.getGroupSuggestions());
            notifyDataSetChanged();
        }
    }

    private int headerCount() {
        return mHeader != null ? 1 : 0;
    }

    private FeedItem getItem(int position) {
        return mFeedItems.get(position - headerCount());
    }

    @Override
    public int getItemCount() {
        return headerCount() + mFeedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return VIEW_TYPE_HEADER;
        }
        FeedItem item = getItem(position);
        return item != null ? item.getMediaType() : FeedItem.MEDIATYPE_TEXT;
    }

    @Nullable
    @Override
    public Object getKeyForOrder(int order) {
        if (order < headerCount() || order >= getItemCount()) {
            return null;
        }
        FeedItem item = getItem(order);
        return item != null ? item.getId() : null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return new RecyclerView.ViewHolder(mHeader) { };
            case FeedItem.MEDIATYPE_INITIAL:
                FrameLayout loading = new FrameLayout(parent.getContext());
                loading.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getResources().getDimensionPixelSize(R.dimen.feed_loading_height)));
                loading.addView(new ProgressBar(parent.getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                return new RecyclerView.ViewHolder(loading) { };
            case FeedItem.MEDIATYPE_GROUP_SUGGESTIONS:
                HorizontalScrollView groups = new HorizontalScrollView(parent.getContext());
                groups.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout groupsLo = new LinearLayout(parent.getContext());
                groupsLo.setOrientation(LinearLayout.HORIZONTAL);
                groups.addView(groupsLo);
                return new RecyclerView.ViewHolder(groups) { };
            case FeedItem.MEDIATYPE_MULTI_POST:
            case FeedItem.MEDIATYPE_MULTI_STORY:
            case FeedItem.MEDIATYPE_PROFILE_SUGGESTIONS:
                RecyclerView carousel = new RecyclerView(parent.getContext());
                carousel.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                carousel.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
                return new RecyclerView.ViewHolder(carousel) { };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_post, parent, false);
        return viewType == FeedItem.MEDIATYPE_VIDEO || viewType == FeedItem.MEDIATYPE_PREMIUM_VIDEO
                ? new VideoViewHolder(view, viewType) : new PostViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == VIEW_TYPE_HEADER || viewType == FeedItem.MEDIATYPE_INITIAL) {
            return;
        }
        FeedItem item = getItem(position);
        switch (viewType) {
            case FeedItem.MEDIATYPE_GROUP_SUGGESTIONS:
                // The suggestions arrive as a GroupSuggestions event, which the host hands back.
                if (!isGroupSuggestionsAsked) {
                    mDataManager.requestGroupSuggestions(0);
                    isGroupSuggestionsAsked = true;
                }
                LinearLayout groupsLo = (LinearLayout) ((ViewGroup) holder.itemView).getChildAt(0);
                groupsLo.removeAllViews();
                GroupSuggestionHorizontalAdapter groups = new GroupSuggestionHorizontalAdapter(mActivity, mGroupSuggestions);
                for (int i = 0; i < groups.getCount(); i++) {
                    groupsLo.addView(groups.getView(i, null, groupsLo));
                }
                return;
            case FeedItem.MEDIATYPE_MULTI_POST:
                // Kept while the same item is shown, so the pages it loaded stay when it is rebound.
                if (mPostCarousellAdapter == null || mPostCarousellItem != item) {
                    mPostCarousellAdapter = new PostCarousellAdapter(mActivity, item.getFeatured());
                    mPostCarousellItem = item;
                }
                ((RecyclerView) holder.itemView).setAdapter(mPostCarousellAdapter);
                return;
            case FeedItem.MEDIATYPE_MULTI_STORY:
                ((RecyclerView) holder.itemView).setAdapter(new StoryCarousellAdapter(mActivity, new Stories(item.getStories(), false, false, false, null)));
                return;
            case FeedItem.MEDIATYPE_PROFILE_SUGGESTIONS:
                if (mProfileCarousellAdapter == null || mProfileCarousellItem != item) {
                    mProfileCarousellAdapter = new ProfileCarousellAdapter(mActivity, item.getProfiles());
                    mProfileCarousellItem = item;
                }
                ((RecyclerView) holder.itemView).setAdapter(mProfileCarousellAdapter);
                return;
        }
        ((PostViewHolder) holder).bind(item);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).release();
        }
        super.onViewRecycled(holder);
    }

    /**
     * The media type a shared post (11-15, 18, 21, 22, 31) draws its shared item with; other types
     * are returned as they are.
     */
    private static short baseType(int mediaType) {
        switch (mediaType) {
            case 11: return 1;
            case 12: return 2;
            case 13: return 3;
            case 14: return 4;
            case 15: return 5;
            case 18: return 17;
            case 21: return 20;
            case 22: return 8;
            case 31: return 30;
            default: return (short) mediaType;
        }
    }

    private static boolean isShared(int mediaType) {
        return baseType(mediaType) != mediaType;
    }

    /**
     * Types whose card carries its own author line, so the row's top bar and text are hidden.
     */
    private static boolean isCard(int mediaType) {
        return mediaType == 8 || mediaType == 20 || mediaType == 23 || mediaType == 30;
    }

    private static int centerLayout(int baseType) {
        switch (baseType) {
            case 2: return R.layout.item_feed_image;
            case 3:
            case 4: return R.layout.item_feed_url;
            case 5:
            case 24:
            case 27: return R.layout.item_feed_video_extended;
            case 8: return R.layout.item_feed_welcome;
            case 9:
            case 10: return R.layout.item_feed_user_newimage;
            case 17: return R.layout.item_feed_group_expose;
            case 19: return R.layout.item_feed_quiz;
            case 20: return R.layout.item_feed_birthday;
            case 23: return R.layout.item_feed_rss;
            case 30: return R.layout.item_feed_custom_rss;
            default: return 0;
        }
    }

    /**
     * Starts the screen for a result, through the fragment when there is one so that it gets the
     * result, else through the activity.
     */
    private void startForResult(Intent intent, int requestCode, View v) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode, options.toBundle());
        } else {
            ActivityCompat.startActivityForResult(mActivity, intent, requestCode, options.toBundle());
        }
    }

    /**
     * Opens the post in detail; commentMode 1 opens the keyboard on the comment field, 3 does not.
     */
    private void openPost(View v, FeedItem item, int commentMode) {
        Intent intent = new Intent(mActivity, ExtendedFeedItemActivity.class)
                .putExtra("FeedItem", item)
                .putExtra("CommentMode", commentMode)
                .putExtra("ScreenOrigin", mFeedType);
        startForResult(intent, 9306, v);
    }

    /**
     * Own posts open the user's profile, team accounts (profile type 4) the team page, others
     * the profile screen.
     */
    private void openProfile(View v, FeedItem item) {
        Intent intent;
        if (mMyUid.equals(item.getUserId())) {
            intent = new Intent(mActivity, ProfileMyActivity.class).putExtra("FeedItem", item);
        } else if (item.getProfileType() == 4) {
            intent = new Intent(mActivity, ProfileTeamActivity.class).putExtra("Team", new ProfileExtended(item));
        } else {
            intent = new Intent(mActivity, ProfileActivity.class).putExtra("FeedItem", item);
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        ActivityCompat.startActivity(mActivity, intent, options.toBundle());
    }

    /**
     * Plays the post's video: chats and live streams in state 4 in the video chat screen, other
     * streams in the stream screen, everything else in the video screen (type 2 for premium).
     */
    private void openVideo(View v, FeedItem item) {
        boolean hls = item.getStreamState() == 3 || item.getStreamState() == 4;
        String videoUrl = mPreferenceManager.getString("s3_user_url", "") + item.getUserId()
                + FentenexBaseActivity.getURLRelParam(item.getRelevance()) + item.getMediaUrl() + (hls ? ".m3u8" : ".mp4");
        mActivity.googleAnalyticsSendEvent("Feed", "VideoClicked", null);
        Intent intent;
        if (item.isChat() || (item.getMediaType() == FeedItem.MEDIATYPE_STREAM && item.getStreamState() == 4)) {
            intent = new Intent(mActivity, VideoChatActivity.class)
                    .putExtra("VideoUrl", videoUrl)
                    .putExtra("FeedItem", item)
                    .putExtra("MediaId", item.getMediaUrl())
                    .putExtra("FeedItemId", item.getId());
        } else if (item.getMediaType() == FeedItem.MEDIATYPE_STREAM) {
            intent = new Intent(mActivity, StreamActivity.class)
                    .putExtra("StreamItem", new StreamItem(item))
                    .putExtra("FeedItem", item)
                    .putExtra("role", 2);
        } else {
            item.setViewsNumber(item.getViewsNumber() + 1);
            intent = new Intent(mActivity, VideoAdsActivity.class)
                    .putExtra("FeedItem", item)
                    .putExtra("VideoUrl", videoUrl)
                    .putExtra("MediaId", item.getMediaUrl())
                    .putExtra("FeedItemId", item.getId())
                    .putExtra("Type", item.isPremium() ? 2 : 1)
                    .putExtra("SteamState", item.getStreamState())
                    .putExtra("Origin", "Post");
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        ActivityCompat.startActivity(mActivity, intent, options.toBundle());
    }

    private static String mediaUrl(FeedItem item) {
        return mPreferenceManager.getString("s3_user_url", "") + item.getUserId()
                + FentenexBaseActivity.getURLRelParam(item.getRelevance()) + item.getMediaUrl()
                + FentenexBaseActivity.getURLEnding(item.getMediaType(), true);
    }

    private void loadImage(String url, ImageView imageView, int errorRes) {
        GlideApp.with(mActivity)
                .asDrawable()
                .error(errorRes)
                .placeholder(R.drawable.bg_placeholder_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(url)
                .into(imageView);
    }

    /**
     * Round profile picture (suffix such as "_r80.png") and the team flag above it.
     */
    private void loadProfileImage(ImageView image, ImageView flag, FeedItem item, String suffix) {
        if (flag != null) {
            if (!TextUtils.isEmpty(item.getTeamId()) && !item.getTeamId().equalsIgnoreCase("null")) {
                flag.setVisibility(View.VISIBLE);
                GlideApp.with(mActivity).asDrawable().error(R.color.grey3).diskCacheStrategy(DiskCacheStrategy.ALL).centerInside()
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + item.getTeamId() + "/image_t_xxs.png")
                        .into(flag);
            } else {
                flag.setVisibility(View.INVISIBLE);
            }
        }
        if (TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getPictureId()) || item.getPictureId().equalsIgnoreCase("null")) {
            image.setImageResource(R.drawable.ic_profileimage_feed);
        } else {
            GlideApp.with(mActivity).asDrawable().error(R.drawable.ic_profileimage_feed).placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop()
                    .load(mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + "/profile/" + item.getPictureId() + suffix)
                    .into(image);
        }
        image.setOnClickListener(v -> openProfile(v, item));
        if (GeneralManager.isGuest) {
            image.setOnClickListener(mActivity.onGuestClickListener);
        }
    }

    /**
     * "now" within a minute, else the time since the post (or its last edit). Times are UTC.
     */
    private void setTime(TextView time, FeedItem item) {
        String s = item.isEdited() ? item.getTimeEdited() : item.getTimeCreated();
        if (TextUtils.isEmpty(s)) {
            time.setText("");
            return;
        }
        long t = TimeFormats.FORMATTERX.parseLocalDateTime(s).toDate().getTime();
        t += TimeZone.getDefault().getOffset(t);
        time.setText(System.currentTimeMillis() - t > DateUtils.MINUTE_IN_MILLIS ? DateUtils.getRelativeTimeSpanString(t) : mActivity.getString(R.string.now));
    }

    /**
     * The gender kept in the post's extra data: 1 male, 2 female, 3 other; 1 when missing.
     */
    private static int gender(FeedItem item) {
        if (item.getxData() != null && item.getxData().get("gender") != null) {
            try {
                return Integer.parseInt(item.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Author line of a post: name, verified/influencer icon, flag, picture and time.
     */
    private void bindTop(View top, FeedItem item) {
        TextView name = top.findViewById(R.id.feeditem_name);
        ImageView image = top.findViewById(R.id.feeditem_user_image);
        ImageView nameIcon = top.findViewById(R.id.feeditem_name_icon);
        name.setText(item.getUserName());
        nameIcon.setImageResource(item.isInfluencer() ? R.drawable.ic_influencer_s : item.isVerified() ? R.drawable.ic_verified_s : 0);
        top.findViewById(R.id.feeditem_edited).setVisibility(item.isEdited() ? View.VISIBLE : View.GONE);
        setTime(top.findViewById(R.id.feeditem_time), item);
        loadProfileImage(image, top.findViewById(R.id.feeditem_flag), item, "_r80.png");
        name.setOnClickListener(v -> image.performClick());
    }

    /**
     * The post's text (or its translation) with its mentions, links and hashtags, and the
     * translate switch for posts of others. Hidden when there is no text.
     */
    private void bindText(View textLo, FeedItem item) {
        TextView text = textLo.findViewById(R.id.feeditem_text);
        TextView translate = textLo.findViewById(R.id.feeditem_translate_text);
        if (TextUtils.isEmpty(item.getDescription())) {
            textLo.setVisibility(View.GONE);
            return;
        }
        textLo.setVisibility(View.VISIBLE);
        String str = item.isTranslated() ? item.getTranslatedDescription() : item.getDescription();
        SpannableString spannable = new SpannableString(str);
        if (!item.isTranslated() && item.getUserLinks() != null) {
            int to = 0;
            for (final UserLink link : item.getUserLinks()) {
                int from = str.indexOf(link.getNickname(), to);
                if (from < 0) continue;
                to = from + link.getNickname().length();
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        mActivity.googleAnalyticsSendEvent("Feed", "mention", null);
                        Intent intent = new Intent(mActivity, mMyUid.equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                        intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[]{}));
                        mActivity.startActivity(intent);
                    }
                }, from, to, 0);
            }
        }
        text.setText(spannable);
        text.setSelected(item.isTranslated());
        text.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(text, Linkify.WEB_URLS);
        LinkifyHash.addLinks(text, GeneralManager.mTagMatcher, null);
        LinkifyHash.addLinks(text, AppRegex.SCHEME_PATTEN, "csa://");
        LinkifyHash.setListener(hash -> {
            mActivity.googleAnalyticsSendEvent("Feed", "hashtag", null);
            mActivity.startActivity(new Intent(mActivity, HashtagActivity.class).putExtra("HashTag", hash));
        });

        translate.setVisibility(mMyUid.equals(item.getUserId()) ? View.GONE : View.VISIBLE);
        translate.setText(item.isTranslated() ? R.string.see_original : R.string.see_translation);
        translate.setOnClickListener(v -> {
            mActivity.googleAnalyticsSendEvent("Feed", "Translate", "feed");
            // The translation arrives as a Translation event, which the host applies to its list.
            if (item.isTranslated() || !TextUtils.isEmpty(item.getTranslatedDescription())) {
                item.setTranslated(!item.isTranslated());
                notifyDataSetChanged();
            } else {
                mDataManager.requestFeedTranslation(item.getDescription(), item.getId());
            }
        });
    }

    /**
     * Fills the center part of a post of the given (unshared) media type.
     */
    private void bindCenter(View center, final FeedItem item, int type) {
        switch (type) {
            case 2:
            case 9:
            case 10: {
                ImageView image = center.findViewById(R.id.feeditem_image);
                loadImage(mediaUrl(item), image, R.drawable.bg_missing_img);
                if (type != 2) {
                    int g = gender(item);
                    ((TextView) center.findViewById(R.id.feeditem_text)).setText(type == 9
                            ? (g == 2 ? R.string.changed_her_profile_picture : g == 3 ? R.string.changed_their_profile_picture : R.string.changed_his_profile_picture)
                            : (g == 2 ? R.string.added_new_image_to_her_profile : g == 3 ? R.string.added_new_image_to_their_profile : R.string.added_new_image_to_his_profile));
                }
                image.setOnClickListener(v -> {
                    mActivity.googleAnalyticsSendEvent("Feed", "ImageClicked", null);
                    List<Picture> pictures = new ArrayList<>();
                    pictures.add(new Picture("0", item.getMediaUrl(), item.getId(), item.getDescription(), 1, item.getCommentNumber(), item.getLicksNumber(), true, item.isLicked(), item.getTimeCreated(), item.getClassification()));
                    Intent intent = new Intent(mActivity, PicturesDisplayActivity.class)
                            .putExtra("Album", new Album("Post", item.getTimeCreated(), 1, pictures))
                            .putExtra("UID", item.getUserId())
                            .putExtra("Rel", type == 2 ? "post" : "profile-gallery");
                    startForResult(intent, 9307, v);
                });
                break;
            }
            case 3:
            case 4: {
                ImageView image = center.findViewById(R.id.feeditem_image);
                boolean hasImage = !TextUtils.isEmpty(item.getUserId()) && !TextUtils.isEmpty(item.getMediaUrl());
                image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
                if (hasImage) loadImage(mediaUrl(item), image, R.drawable.bg_missing_img);
                center.findViewById(R.id.feeditem_image_overlay).setVisibility(hasImage && type == 3 ? View.VISIBLE : View.GONE);
                ((ImageView) center.findViewById(R.id.feeditem_image_url_icon)).setImageResource(type == 3 ? R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link);
                ((TextView) center.findViewById(R.id.feeditem_text)).setText(item.getMediaTitle());
                ((TextView) center.findViewById(R.id.feeditem_text_url)).setText(mGeneralManager.getBaseUrl(item.getUrl()));
                center.setOnClickListener(v -> {
                    Intent intent = type == 3
                            ? new Intent(mActivity, YoutubeVideoActivity.class).putExtra("Url", item.getUrl())
                            : new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
                    if (mGeneralManager.isIntentValid(intent)) mActivity.startActivity(intent);
                });
                break;
            }
            case 5:
            case 24:
            case 27: {
                ImageView image = center.findViewById(R.id.feeditem_image);
                boolean locked = item.isPaidContent() && !GeneralManager.IS_CONTENTFREE;
                image.setVisibility(View.VISIBLE);
                center.findViewById(R.id.feeditem_video).setVisibility(View.GONE);
                loadImage(mediaUrl(item), image, type == 24 ? R.drawable.bg_video_available : R.drawable.bg_missing_img);
                ImageView overlay = center.findViewById(R.id.feeditem_image_overlay);
                overlay.setVisibility(View.VISIBLE);
                overlay.setImageResource(locked ? R.drawable.ic_lock_on_video : R.drawable.ic_play_on_video);
                center.findViewById(R.id.feeditem_unlocked).setVisibility(item.isPaidContent() && GeneralManager.IS_CONTENTFREE ? View.VISIBLE : View.GONE);
                center.findViewById(R.id.feeditem_liveText).setVisibility(type == 24 && (item.getStreamState() == 3 || item.getStreamState() == 4) ? View.VISIBLE : View.GONE);
                center.setOnClickListener(v -> openVideo(v, item));
                if (GeneralManager.isGuest && item.isPaidContent()) {
                    center.setOnClickListener(mActivity.onGuestClickListener);
                }
                break;
            }
            case 8: {
                ((TextView) center.findViewById(R.id.feeditem_name)).setText(item.getUserName());
                ((ImageView) center.findViewById(R.id.feeditem_name_icon)).setImageResource(item.isInfluencer() ? R.drawable.ic_influencer_s : item.isVerified() ? R.drawable.ic_verified_s : 0);
                setTime(center.findViewById(R.id.feeditem_time), item);
                center.findViewById(R.id.feeditem_distance).setVisibility(View.GONE);
                center.findViewById(R.id.feeditem_follow).setVisibility(View.GONE);
                center.findViewById(R.id.feeditem_menu).setVisibility(View.INVISIBLE);
                loadProfileImage(center.findViewById(R.id.feeditem_user_image), center.findViewById(R.id.feeditem_flag), item, "_r160.png");
                Button chat = center.findViewById(R.id.feeditem_chat);
                chat.setVisibility(mMyUid.equals(item.getUserId()) ? View.INVISIBLE : View.VISIBLE);
                chat.setOnClickListener(v -> {
                    ConversationItem conversation = new ConversationItem(null, null, null, item.getUserId(), item.getPictureId(), item.getUserName(), item.getCountryCode(), 0, false, null, null);
                    mActivity.startActivity(new Intent(mActivity, ChatActivity.class).putExtra("ConversationItem", conversation));
                });
                if (GeneralManager.isGuest) {
                    chat.setOnClickListener(mActivity.onGuestClickListener);
                }
                break;
            }
            case 20: {
                loadProfileImage(center.findViewById(R.id.feeditem_user_image), center.findViewById(R.id.feeditem_flag), item, "_r160.png");
                center.findViewById(R.id.feeditem_distance).setVisibility(View.GONE);
                ((TextView) center.findViewById(R.id.feeditem_text)).setText(String.format(mActivity.getString(R.string.its_username_birthday), item.getUserName()));
                int g = gender(item);
                ((TextView) center.findViewById(R.id.feeditem_text_secondary)).setText(g == 2 ? R.string.wish_her : g == 3 ? R.string.wish_them : R.string.wish_him);
                TextView date = center.findViewById(R.id.feeditem_time);
                date.setText("");
                if (!TextUtils.isEmpty(item.getBirthdate())) {
                    try {
                        date.setText(new SimpleDateFormat("MMM dd").format(TimeFormats.FORMATTERUTC.parse(item.getBirthdate())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 17: {
                if (item.getGroupInfo() == null) break;
                boolean mine = mMyUid.equals(item.getUserId());
                ((TextView) center.findViewById(R.id.feeditem_text)).setText(item.getGroupInfo().getGroupName());
                ImageView image = center.findViewById(R.id.feeditem_image);
                if (TextUtils.isEmpty(item.getGroupInfo().getGroupId()) || TextUtils.isEmpty(item.getGroupInfo().getImageUrl())) {
                    image.setImageResource(R.drawable.bg_info_group);
                } else {
                    loadImage(mPreferenceManager.getString("s3_user_url", "") + FentenexBaseActivity.getURLRelParam(4) + item.getGroupInfo().getGroupId() + "/" + item.getGroupInfo().getImageUrl() + ".jpg", image, R.drawable.bg_info_group);
                }
                boolean joined = mine || item.getGroupInfo().getJoinState() == 2;
                center.findViewById(R.id.feeditem_image_overlay).setVisibility(!mine && joined ? View.VISIBLE : View.GONE);
                Button join = center.findViewById(R.id.feeditem_join);
                join.setText(joined ? R.string.chat_with_group : R.string.join_group);
                join.setCompoundDrawablesWithIntrinsicBounds(joined ? R.drawable.ic_chat_with_group : 0, 0, 0, 0);
                // Joining answers with a GroupJoinAnswer, which the host applies to its list; a
                // joined group is opened from the post's detail screen.
                join.setOnClickListener(v -> {
                    if (joined) {
                        openPost(v, item, 3);
                    } else if (item.getGroupInfo().getJoinState() == 0) {
                        mDataManager.requestGroupJoin(item.getGroupInfo().getGroupId());
                    }
                });
                if (GeneralManager.isGuest) {
                    join.setOnClickListener(mActivity.onGuestClickListener);
                }
                break;
            }
            case 19: {
                if (item.getQuizXtraData() == null) break;
                ImageView image = center.findViewById(R.id.feeditem_image);
                boolean hasImage = !TextUtils.isEmpty(item.getUserId()) && !TextUtils.isEmpty(item.getMediaUrl());
                image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
                if (hasImage) loadImage(mediaUrl(item), image, R.drawable.bg_missing_img);
                RecyclerView answers = center.findViewById(R.id.feeditem_quiz_recyclerview);
                int span = item.getQuizXtraData().getAnswers() != null && item.getQuizXtraData().getAnswers().length == 3 ? 3 : 2;
                answers.setLayoutManager(new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL));
                answers.setAdapter(new QuizAnswerAdapter(item.getQuizXtraData(), item.getUserId(), index -> {
                    if (!item.getQuizXtraData().isVoted()) {
                        mActivity.googleAnalyticsSendEvent("Quiz", item.getId(), FentenexBaseActivity.getNumberString(index));
                        mDataManager.requestQuizVote(item, index);
                        item.getQuizXtraData().setVoted(true);
                        notifyDataSetChanged();
                    }
                }));
                TextView thanks = center.findViewById(R.id.feeditem_quiz_text);
                thanks.setText(item.getQuizXtraData().isExpired() ? R.string.the_voting_is_over_thank_to_all : R.string.thanks_for_voting);
                thanks.setVisibility(item.getQuizXtraData().isVoted() || item.getQuizXtraData().isExpired() ? View.VISIBLE : View.GONE);
                break;
            }
            case 23:
            case 30: {
                ImageView source = center.findViewById(R.id.feeditem_rss_source_image);
                ImageView image = center.findViewById(R.id.feeditem_rss_image);
                setTime(center.findViewById(R.id.feeditem_rss_time), item);
                loadProfileImage(source, null, item, "_r80.png");
                String imageUrl;
                if (type == 23) {
                    ((TextView) center.findViewById(R.id.feeditem_rss_title)).setText(item.getRssTitle());
                    ((TextView) center.findViewById(R.id.feeditem_rss_subtitle)).setText(item.getRssSource());
                    ((TextView) center.findViewById(R.id.feeditem_rss_text)).setText(item.getDescription());
                    if (!TextUtils.isEmpty(item.getRssLogo())) loadImage(item.getRssLogo(), source, R.drawable.ic_system_story_owner);
                    imageUrl = item.getRssImage();
                } else {
                    ((TextView) center.findViewById(R.id.feeditem_rss_title)).setText(item.getDescription());
                    imageUrl = TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getMediaUrl()) ? null : mediaUrl(item);
                }
                image.setVisibility(TextUtils.isEmpty(imageUrl) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(imageUrl)) loadImage(imageUrl, image, R.drawable.bg_missing_img);
                center.setOnClickListener(v -> mActivity.startActivity(new Intent(mActivity, RSSActivity.class).putExtra("FeedItem", item)));
                break;
            }
        }
    }

    /**
     * Like, comment and share bar. Own posts can't be liked; sharing is offered for the types
     * the share screen takes, and never for paid or premium posts.
     */
    private void bindBottom(PostViewHolder h, final FeedItem item) {
        boolean mine = mMyUid.equals(item.getUserId());
        h.likeNum.setText(FentenexBaseActivity.getNumberString(item.getLicksNumber()));
        h.likeNum.setVisibility(item.getLicksNumber() > 0 ? View.VISIBLE : View.GONE);
        h.commentNum.setText(FentenexBaseActivity.getNumberString(item.getCommentNumber()));
        h.commentNum.setVisibility(item.getCommentNumber() > 0 ? View.VISIBLE : View.GONE);
        h.shareNum.setText(FentenexBaseActivity.getNumberString(item.getSharesNumber()));
        h.shareNum.setVisibility(item.getSharesNumber() > 0 ? View.VISIBLE : View.GONE);

        h.like.setEnabled(!mine);
        h.like.setImageResource(mine ? R.drawable.ic_like_m_disabled : item.isLicked() ? R.drawable.ic_like_m_clicked : R.drawable.ic_like_m);
        h.like.setOnClickListener(v -> {
            if (item.isLicked()) {
                mDataManager.requestUnLike(item);
                item.setLicksNumber(item.getLicksNumber() - 1);
            } else {
                mDataManager.requestLike(item);
                mGeneralManager.playSound(10, 1);
                item.setLicksNumber(item.getLicksNumber() + 1);
                mActivity.googleAnalyticsSendPostEvent("Post_Like", item.getId(), "Feed", item.getMediaType(), mFeedType, null);
            }
            item.setLiked(!item.isLicked());
            notifyItemChanged(h.getBindingAdapterPosition());
        });

        short type = item.getMediaType();
        short base = baseType(type);
        h.repost.setEnabled(!item.isPaidContent() && !item.isPremium() && (base == 1 || base == 3 || base == 4 || base == 5
                || (base == 2 && (type == 12 || item.getRelevance() != 1)) || base == 8 || base == 17 || base == 20 || base == 30));
        h.repost.setImageResource(h.repost.isEnabled() ? R.drawable.ic_share_m : R.drawable.ic_share_m_disabled);
        h.repost.setOnClickListener(v -> {
            mActivity.googleAnalyticsSendEvent("Feed", "Share", null);
            ShareFragment.newInstance(item.getSharedFeedItem() != null ? item.getSharedFeedItem() : item, mFeedType)
                    .show(((FragmentActivity) mActivity).getSupportFragmentManager(), "share_dialog_fragment");
        });

        h.comment.setOnClickListener(v -> openPost(v, item, 1));
        h.commentNum.setOnClickListener(v -> openPost(v, item, 1));
        h.likeNum.setOnClickListener(v -> openUserList(v, 4, item.getLicksNumber(), item.getId()));
        h.shareNum.setOnClickListener(v -> openUserList(v, 6, item.getSharesNumber(), item.getId()));

        if (GeneralManager.isGuest) {
            h.like.setOnClickListener(mActivity.onGuestClickListener);
            h.repost.setOnClickListener(mActivity.onGuestClickListener);
            h.comment.setOnClickListener(mActivity.onGuestClickListener);
            h.commentNum.setOnClickListener(mActivity.onGuestClickListener);
            h.likeNum.setOnClickListener(mActivity.onGuestClickListener);
            h.shareNum.setOnClickListener(mActivity.onGuestClickListener);
        }
    }

    private void openUserList(View v, int state, int count, String id) {
        Intent intent = new Intent(mActivity, UserListGeneralActivity.class)
                .putExtra("State", state)
                .putExtra("Count", count)
                .putExtra("Id", id);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        ActivityCompat.startActivity(mActivity, intent, options.toBundle());
    }

    /**
     * The post menu: report, delete (own posts), edit (own posts), remove my tag, repost.
     */
    private void showMenu(View anchor, final FeedItem item, final int listIndex) {
        boolean mine = mMyUid.equals(item.getUserId());
        PopupMenu popup = new PopupMenu(mActivity, anchor);
        popup.inflate(mine ? R.menu.menu_post_extended_mine : R.menu.menu_post_extended);
        MenuItem removeTag = popup.getMenu().findItem(R.id.menu_remove_tag);
        if (removeTag != null) removeTag.setVisible(item.isTagged());
        MenuItem edit = popup.getMenu().findItem(R.id.menu_edit);
        if (edit != null) edit.setVisible(mine && !(item.getMediaType() == 8 || item.getMediaType() == 9 || item.getMediaType() == 10
                || item.getMediaType() == 19 || (item.getMediaType() == 2 && item.getRelevance() == 1)));
        MenuItem repost = popup.getMenu().findItem(R.id.menu_repost);
        if (repost != null) repost.setVisible(false);
        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.menu_abuse) {
                mActivity.showAbuseDialog(item.getUserId(), item.getId(), 1, null);
            } else if (id == R.id.menu_delete) {
                mActivity.googleAnalyticsSendEvent("Feed", "DeletePost", null);
                mDataManager.requestFeedItemDelete(item.getId());
                removeItem(item);
            } else if (id == R.id.menu_edit) {
                // The edit screens return the changed post for 9306 like the detail screen.
                Intent intent = new Intent(mActivity, isShared(item.getMediaType()) ? PostShareActivity.class : PostActivity.class)
                        .putExtra("FeedItem", item)
                        .putExtra("isEditMode", true);
                startForResult(intent, 9306, anchor);
            } else if (id == R.id.menu_remove_tag) {
                // Answered with a TagRemove carrying listIndex, which the host applies to its list.
                mDataManager.requestRemoveMyTag(item.getId(), listIndex, 1);
            }
            return true;
        });
        popup.show();
    }

    /**
     * Row of one post; the center part is inflated once for the row's media type.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {

        final int type;
        final TextView header, likeNum, commentNum, shareNum;
        final View top, textLo;
        final ImageButton menu, like, comment, repost;
        final LinearLayout centerLo;
        final RecyclerView comments, shares;
        View center, sharedTop, sharedText;

        PostViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            header = itemView.findViewById(R.id.feeditem_header_title);
            top = itemView.findViewById(R.id.feed_top);
            textLo = itemView.findViewById(R.id.feed_text);
            centerLo = itemView.findViewById(R.id.feed_center);
            menu = itemView.findViewById(R.id.feeditem_menu);
            like = itemView.findViewById(R.id.feeditem_like);
            likeNum = itemView.findViewById(R.id.feeditem_like_text);
            comment = itemView.findViewById(R.id.feeditem_commentbottom_icon);
            commentNum = itemView.findViewById(R.id.feeditem_comment_text);
            repost = itemView.findViewById(R.id.feeditem_repostbottom_icon);
            shareNum = itemView.findViewById(R.id.feeditem_repost_text);
            comments = itemView.findViewById(R.id.feed_post_comments);
            shares = itemView.findViewById(R.id.feed_post_shares);
            comments.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            shares.setLayoutManager(new LinearLayoutManager(itemView.getContext()));

            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            ViewGroup parent = centerLo;
            if (isShared(type)) {
                View shared = inflater.inflate(R.layout.item_feed_share_base, centerLo, true);
                sharedTop = shared.findViewById(R.id.feed_repost_top);
                sharedText = shared.findViewById(R.id.feed_repost_text);
                parent = shared.findViewById(R.id.feed_repost_center);
            }
            int layout = centerLayout(baseType(type));
            if (layout != 0) {
                center = inflater.inflate(layout, parent, false);
                parent.addView(center);
            }
            boolean card = isCard(type);
            top.setVisibility(card ? View.GONE : View.VISIBLE);
            textLo.setVisibility(card ? View.GONE : View.VISIBLE);
        }

        void bind(final FeedItem item) {
            header.setVisibility(item.isPinned() ? View.VISIBLE : View.GONE);
            header.setText(R.string.trending);
            if (!isCard(type)) {
                bindTop(top, item);
                bindText(textLo, item);
            }
            FeedItem shared = item.getSharedFeedItem();
            if (sharedTop != null) {
                boolean showShared = shared != null && !isCard(baseType(type));
                sharedTop.setVisibility(showShared ? View.VISIBLE : View.GONE);
                sharedText.setVisibility(showShared ? View.VISIBLE : View.GONE);
                if (showShared) {
                    sharedTop.findViewById(R.id.feeditem_menu).setVisibility(View.GONE);
                    sharedTop.findViewById(R.id.feeditem_follow).setVisibility(View.GONE);
                    bindTop(sharedTop, shared);
                    bindText(sharedText, shared);
                }
            }
            if (center != null) {
                FeedItem centerItem = isShared(type) ? shared : item;
                center.setVisibility(centerItem != null ? View.VISIBLE : View.GONE);
                if (centerItem != null) bindCenter(center, centerItem, baseType(type));
            }

            bindBottom(this, item);
            menu.setOnClickListener(v -> showMenu(v, item, getBindingAdapterPosition() - headerCount()));

            List<Comment> relatedComments = item.getRelatedData() != null ? item.getRelatedData().getRelatedComments() : null;
            List<FeedItem> relatedShares = item.getRelatedData() != null ? item.getRelatedData().getRelatedShares() : null;
            comments.setVisibility(relatedComments != null && relatedComments.size() > 0 ? View.VISIBLE : View.GONE);
            comments.setAdapter(new PostsCommentAdapter(mActivity, item, relatedComments));
            shares.setVisibility(relatedShares != null && relatedShares.size() > 0 ? View.VISIBLE : View.GONE);
            shares.setAdapter(new PostsShareAdapter(mActivity, item, relatedShares));

            itemView.setOnClickListener(v -> openPost(v, item, 3));
            if (GeneralManager.isGuest) {
                menu.setOnClickListener(mActivity.onGuestClickListener);
            }
        }
    }

    /**
     * Row of an own video post: when autoplay is allowed it plays a muted preview in place
     * while most of it is on screen (driven by the Container), else it shows the still.
     */
    class VideoViewHolder extends PostViewHolder implements ToroPlayer {

        final PlayerView playerView;
        Uri previewUri;
        ExoPlayerViewHelper helper;

        VideoViewHolder(View itemView, int type) {
            super(itemView, type);
            playerView = center.findViewById(R.id.feeditem_video);
        }

        @Override
        void bind(FeedItem item) {
            super.bind(item);
            boolean hls = item.getStreamState() == 3 || item.getStreamState() == 4;
            previewUri = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + item.getUserId()
                    + FentenexBaseActivity.getURLRelParam(item.getRelevance()) + item.getMediaUrl() + (hls ? "_preview.m3u8" : "_preview.mp4"));
        }

        @NonNull
        @Override
        public View getPlayerView() {
            return playerView;
        }

        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            return helper != null ? helper.getLatestPlaybackInfo() : PlaybackInfo.SCRAP;
        }

        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            if (helper == null) {
                helper = new ExoPlayerViewHelper(this, previewUri);
            }
            helper.initialize(container, playbackInfo);
            helper.setVolumeInfo(new VolumeInfo(true, 0));
        }

        @Override
        public void play() {
            if (helper != null) {
                playerView.setVisibility(View.VISIBLE);
                center.findViewById(R.id.feeditem_image).setVisibility(View.GONE);
                helper.play();
            }
        }

        @Override
        public void pause() {
            if (helper != null) helper.pause();
        }

        @Override
        public boolean isPlaying() {
            return helper != null && helper.isPlaying();
        }

        @Override
        public void release() {
            if (helper != null) {
                helper.release();
                helper = null;
            }
            playerView.setVisibility(View.GONE);
            center.findViewById(R.id.feeditem_image).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean wantsToPlay() {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION || position >= getItemCount()) return false;
            FeedItem item = getItem(position);
            return mGeneralManager.canPlayVideo() && !(item.isPaidContent() && !GeneralManager.IS_CONTENTFREE)
                    && ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        @Override
        public int getPlayerOrder() {
            return getBindingAdapterPosition();
        }
    }
}
