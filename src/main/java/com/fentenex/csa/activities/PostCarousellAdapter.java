/*
 * Shows a horizontal carousel of feed posts in a RecyclerView, keeping only posts whose media type
 * is in a fixed set, and pages in more posts as the user scrolls. New pages come through addFeed,
 * which appends filtered items and updates the paging state. The scroll listener reads that state
 * to decide when to call requestFeaturedFeed. Glide loads the post images, avatars and team flags.
 * The same image request options are shared between binding and the scroll preloader, so both
 * build the same URLs for the same item. Each bound card routes its taps to profile, hashtag,
 * video, RSS or detail screens based on fields of its FeedItem.
 */
package com.fentenex.csa.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;

import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own preload model provider, so the RecyclerViewPreloader attached in
 * onAttachedToRecyclerView asks this adapter which items to fetch and how.
 */
public class PostCarousellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<FeedItem> {

    private static final String TAG = "PostCarousellAdapter";

    /**
     * Base Glide request for post images, with a grey placeholder, center crop and cross-fade. It
     * is built once and reused by both onBindViewHolder and getPreloadRequestBuilder, so a
     * preloaded image is requested with the same options as the one later bound.
     */
    private RequestBuilder<Drawable> requestImageBuilder;
    private RequestBuilder<Drawable> requestProfileBuilder;
    /**
     * Gets its size from the first post image view handed to it in onBindViewHolder; the preloader
     * uses that size for its requests.
     */
    private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider;

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Blocks further page requests. The scroll listener sets it when a request goes out, and
     * addFeed sets it from the page counts, staying true once the last page has arrived.
     */
    private boolean isLoadingMore = false;
    /**
     * Page number passed to requestFeaturedFeed; addFeed sets it to the received page number plus
     * one.
     */
    private int mNextPage = 0;

    private Feed feed;

    /**
     * Scratch holder for the timestamp string of the item being bound; it is only read inside
     * onBindViewHolder.
     */
    private String time, readMore;


    public PostCarousellAdapter(Context context, List<FeedItem> items) {
        mContext = context;

        // The initial list is filtered in place by cleanPosts before it is wrapped, so the
        // caller's list loses the unsupported items too.
        feed = new Feed(cleanPosts(items), false, 1, 0, 0L, false, false, 7, null, null);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        requestImageBuilder = GlideApp.with(context)
                .asDrawable()
                .error(R.drawable.bg_missing_img)
                .placeholder(R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()));

        requestProfileBuilder = GlideApp.with(context)
                .asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop();

        preloadSizeProvider = new ViewPreloadSizeProvider<>();

        readMore = context.getString(R.string.read_more);
    }

    /**
     * Reads straight from the backing list, so position must be within getItemCount.
     */
    public FeedItem getItem(int position) {
        return feed.getFeedItems().get(position);
    }

    /**
     * Removes, from the given list itself, every item whose media type is not one of 1, 2, 5, 23,
     * 24 or 30, then returns that same list. A null or empty list is returned unchanged.
     */
    private List<FeedItem> cleanPosts(List<FeedItem> list) {
        if (list != null && list.size() > 0) {
            // Walks backwards so a removal never shifts items not yet checked. Example: types [1,
            // 7, 2] → i=2 keeps 2, i=1 removes 7, i=0 keeps 1, leaving [1, 2].
            for (int i = list.size() - 1; i >= 0; i--) {
                short mediaType = list.get(i).getMediaType();
                // Keep only the media types the carousel can show
                if (!(
                        mediaType == 1 ||
                                mediaType == 2 ||
                                mediaType == 5 ||
                                mediaType == 23 ||
                                mediaType == 30 ||
                                mediaType == 24)
                ) {
                    list.remove(i);
                }
            }
        }

        return list;
    }

    /**
     * Appends one received page. Example: pageNum 0 of 3 pages gives mNextPage 1 and isLoadingMore
     * false, so loading can resume. pageNum 2 of 3 gives mNextPage 3, and 3 >= 3 leaves
     * isLoadingMore true, so no more requests are made.
     */
    public void addFeed(Feed feed) {
        if (feed != null) {
            mNextPage = feed.getPageNum() + 1;
            isLoadingMore = mNextPage >= feed.getPages();
        }
        if (feed != null && feed.getFeedItems() != null) {
            // Appends only the filtered items, then redraws the whole list, because the positions
            // of the new items are not tracked.
            this.feed.addFeedItems(cleanPosts(feed.getFeedItems()), false);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the contents with a filtered list but leaves mNextPage and isLoadingMore untouched;
     * a null list is ignored.
     */
    public void setFeedItems(List<FeedItem> feedItems) {
        if (feedItems != null) {
            this.feed.setFeedItems(cleanPosts(feedItems));
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Prefetches images for up to 4 items ahead of the scroll position, using getPreloadItems
        // and getPreloadRequestBuilder below.
        recyclerView.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(mContext), this, preloadSizeProvider, 4/*maxPreload*/));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int firstVisibleItemPosition, totalItemCount, visibleItemCount;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                // The cast requires the RecyclerView to use a LinearLayoutManager (or a subclass).
                firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                if (feed != null && feed.getFeedItems() != null && feed.getFeedItems().size() > 0) {
                    // Fires once the last item is on screen. Example: first visible 5, 3 visible,
                    // 8 total gives 5 + 3 >= 8, so the next page is requested. isLoadingMore then
                    // blocks repeat requests on later scroll events until addFeed clears it.
                    if ((firstVisibleItemPosition + visibleItemCount >= totalItemCount) && !isLoadingMore) {
                        FentenexBaseActivity.mDataManager.requestFeaturedFeed(mNextPage);
                        isLoadingMore = true;
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        short type = 1;
        if (feed != null && feed.getFeedItems() != null && feed.getFeedItems().get(position) != null) {
            type = feed.getFeedItems().get(position).getMediaType();
        }
        // Type 2 items with relevance 1 report type 10 instead of 2.
        if (type == 2) {
            // Relevance 1 gets its own view type
            if (feed.getFeedItems().get(position).getRelevance() == 1) {
                return 10;
            }
            return 2;
        }
        return type;
    }

    @NonNull
    @Override
    public List<FeedItem> getPreloadItems(int position) {
        // Returns the whole backing list whatever the position.
        return feed.getFeedItems();
    }

    @Nullable
    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull FeedItem item) {
        // Returning null tells the preloader to skip this item, matching the fallback drawables
        // used when binding.
        if (TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getMediaUrl())) {
            return null;
        }
        // Must build the same URL string as onBindViewHolder for the item to be served from the
        // cache when bound. The URL is the s3_user_url preference, then user id, relevance part,
        // media URL and media-type ending.
        return requestImageBuilder.load(
                FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") +
                        item.getUserId() +
                        FentenexBaseActivity.getURLRelParam(item.getRelevance()) +
                        item.getMediaUrl() +
                        FentenexBaseActivity.getURLEnding(item.getMediaType(), true));
    }

    @Override
    public int getItemCount() {
        // Reports 0 when the feed or its list is null, so an empty adapter never reaches getItem.
        return (feed != null && feed.getFeedItems() != null && feed.getFeedItems().size() > 0) ? feed.getFeedItems().size() : 0;
    }

    /**
     * Caches the views of one carousel card; every view type uses this holder and the
     * item_feed_carousel layout.
     */
    public class CarouselViewHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView image, imageOverlay, profileImage, profileImageFlag, nameIcon, rssIcon;
        TextView name, text, time;

        public CarouselViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            profileImage = root.findViewById(R.id.item_feedcarousel_profile_image);
            profileImageFlag = root.findViewById(R.id.item_feedcarousel_profile_image_flag);
            image = root.findViewById(R.id.item_feedcarousel_image);
            imageOverlay = root.findViewById(R.id.item_feedcarousel_image_overlay);
            nameIcon = root.findViewById(R.id.item_feedcarousel_profile_name_icon);
            rssIcon = root.findViewById(R.id.item_feedcarousel_rss_icon);
            name = root.findViewById(R.id.item_feedcarousel_profile_name);
            time = root.findViewById(R.id.item_feedcarousel_time);
            text = root.findViewById(R.id.item_feedcarousel_text);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_feed_carousel, parent, false);

        return new CarouselViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        final FeedItem feedItem = getItem(position);

        CarouselViewHolder carouselHolder = (CarouselViewHolder) holder;

        carouselHolder.name.setText(feedItem.getUserName());
        if (feedItem.isInfluencer()) {
            carouselHolder.nameIcon.setImageResource(R.drawable.ic_influencer_s);
        } else if (feedItem.isVerified()) {
            carouselHolder.nameIcon.setImageResource(R.drawable.ic_verified_s);
        } else {
            carouselHolder.nameIcon.setImageDrawable(null);
        }

        // Edited posts show their edit time instead of their creation time.
        time = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();

        if (!TextUtils.isEmpty(time)) {
            // Parses the timestamp as a local date-time, converts it to epoch millis, and adds the
            // device's default zone offset at that instant before comparing and formatting.
            // Example: with a +2h offset, the shown time is moved two hours later.
            long javaDate = TimeFormats.FORMATTERX.parseLocalDateTime(time).toDate().getTime();
            // Show x time ago
            if ((System.currentTimeMillis() - (javaDate + TimeZone.getDefault().getOffset(javaDate))) > 1000 * 60) {
                carouselHolder.time.setText(DateUtils.getRelativeTimeSpanString(javaDate + TimeZone.getDefault().getOffset(javaDate)));
            }
            // Show now
            else {
                carouselHolder.time.setText(mContext.getString(R.string.now));
            }
        } else {
            carouselHolder.time.setText("");
        }

        // A non-empty preview title takes priority over the description.
        carouselHolder.text.setText(TextUtils.isEmpty(feedItem.getPreviewTitle()) ? feedItem.getDescription() : feedItem.getPreviewTitle());

        if (feedItem.getUserLinks() != null && feedItem.getUserLinks().size() > 0) {
            int startSpan = 0, endSpan = 0;
            // Mention spans are applied to the text just set, so their offsets refer to the
            // preview title or the description, whichever was chosen.
            String title = carouselHolder.text.getText().toString();
            SpannableString spanString = new SpannableString(title);
            for (final UserLink link : feedItem.getUserLinks()) {
                String nickname = link.getNickname();

                // The search starts at the end of the previous span, so repeated nicknames match
                // successive occurrences. Example: in "@a hi @a" with two "@a" links, the spans
                // are 0–2 and 6–8. If the nickname isn't found, no span is set.
                if (title.indexOf(nickname, endSpan) >= 0) {
                    startSpan = title.indexOf(nickname, endSpan);
                } else {
                    continue;
                }

                // Clamp the span end so setSpan never goes past the text.
                if ((startSpan + nickname.length()) <= title.length()) {
                    endSpan = startSpan + nickname.length();
                } else {
                    endSpan = title.length();
                }

                // Each mention opens a profile built from the link's fields. The user's own uid
                // preference selects ProfileMyActivity; any other id selects ProfileActivity.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "mention", null);
                        Intent profile = new Intent(mContext, FentenexBaseActivity.mPreferenceManager.getString("uid", "").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                        profile.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[]{}));
                        mContext.startActivity(profile);
                    }
                };

                // Flag 0 gives no inclusive/exclusive span mode.
                spanString.setSpan(clickableSpan, startSpan, endSpan, 0);
            }
            carouselHolder.text.setText(spanString);
            // Without a LinkMovementMethod the ClickableSpans would not receive taps.
            carouselHolder.text.setMovementMethod(new LinkMovementMethod());
        }

        // Runs after the mention spans are set, adding web URL links to the same text.
        Linkify.addLinks(carouselHolder.text, Linkify.WEB_URLS);
        LinkifyHash.addLinks(carouselHolder.text, GeneralManager.mTagMatcher, null);
        LinkifyHash.addLinks(carouselHolder.text, AppRegex.SCHEME_PATTEN, "csa://");
        // The hashtag click listener is registered again on every bind; a click logs an analytics
        // event and opens HashtagActivity with the tag.
        LinkifyHash.setListener(new ILinkifyHashListener() {
            @Override
            public void onHashClicked(String hash) {
                ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "hashtag", null);
                Intent hashIntent = new Intent(mContext, HashtagActivity.class);
                hashIntent.putExtra("HashTag", hash);
                mContext.startActivity(hashIntent);
            }
        });
        carouselHolder.text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the displayed text, as it stands after the mention and link spans were
                // added.
                ClipData clip = ClipData.newPlainText("Copied Text", ((CarouselViewHolder) holder).text.getText());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, mContext.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        // Without a user id or media URL no request is made. Type 24 then shows the
        // video-available drawable and every other type shows the missing-image drawable.
        if (TextUtils.isEmpty(feedItem.getUserId()) || TextUtils.isEmpty(feedItem.getMediaUrl())) {
            carouselHolder.image.setImageResource(feedItem.getMediaType() == 24 ? R.drawable.bg_video_available : R.drawable.bg_missing_img);
        } else {
            // The two branches build the same URL and differ only in the error drawable: type 24
            // falls back to the video-available image.
            if (feedItem.getMediaType() == 24) {
                requestImageBuilder
                        .error(R.drawable.bg_video_available)
                        .load(
                                FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") +
                                        feedItem.getUserId() +
                                        FentenexBaseActivity.getURLRelParam(feedItem.getRelevance()) +
                                        feedItem.getMediaUrl() +
                                        FentenexBaseActivity.getURLEnding(feedItem.getMediaType(), true)
                        )
                        .into(carouselHolder.image);
            } else {
                requestImageBuilder
                        .error(R.drawable.bg_missing_img)
                        .load(
                                FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") +
                                        feedItem.getUserId() +
                                        FentenexBaseActivity.getURLRelParam(feedItem.getRelevance()) +
                                        feedItem.getMediaUrl() +
                                        FentenexBaseActivity.getURLEnding(feedItem.getMediaType(), true)
                        )
                        .into(carouselHolder.image);
            }

            // Gives the preloader the real view size, so preloaded requests match the size of
            // bound images.
            preloadSizeProvider.setView(carouselHolder.image);
        }

        // The overlay is shown only for types 5 and 24. It shows a lock when the post is paid and
        // GeneralManager.IS_CONTENTFREE is false, and a play icon otherwise.
        carouselHolder.imageOverlay.setVisibility((feedItem.getMediaType() == 5 || feedItem.getMediaType() == 24) ? View.VISIBLE : View.GONE);
        carouselHolder.imageOverlay.setImageResource((feedItem.isPaidContent() && !GeneralManager.IS_CONTENTFREE) ? R.drawable.ic_lock_on_featured_video : R.drawable.ic_play_on_featured_video);

        carouselHolder.rssIcon.setVisibility(feedItem.getMediaType() == 23 ? View.VISIBLE : View.GONE);

        // A team id equal to the string "null", in any case, counts as missing, as does an empty
        // one.
        if (!TextUtils.isEmpty(feedItem.getTeamId()) && !feedItem.getTeamId().equalsIgnoreCase("null")) {
            carouselHolder.profileImageFlag.setVisibility(View.VISIBLE);

            GlideApp.with(mContext)
                    .asDrawable()
                    .error(R.color.grey3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + feedItem.getTeamId() + "/image_t_xxs.png")
                    .into(carouselHolder.profileImageFlag);
        } else {
            // INVISIBLE rather than GONE keeps the flag's space, so the card layout does not shift
            // between items.
            carouselHolder.profileImageFlag.setVisibility(View.INVISIBLE);
        }

        // The avatar URL is the user path, /profile/, the picture id and the _r80.png suffix. An
        // empty or "null" picture id falls back to the default avatar drawable.
        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null")) {
            requestProfileBuilder.load(
                    FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") +
                            feedItem.getUserId() +
                            "/profile/" +
                            feedItem.getPictureId() +
                            "_r80.png"
            ).into(carouselHolder.profileImage);
        } else {
            carouselHolder.profileImage.setImageResource(R.drawable.ic_profileimage_feed);
        }

        carouselHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stream states 3 and 4 get an .m3u8 URL; every other state gets .mp4.
                String videoUrl = FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() +
                        FentenexBaseActivity.getURLRelParam(feedItem.getRelevance()) +
                        feedItem.getMediaUrl() +
                        ((feedItem.getStreamState() == 3 || feedItem.getStreamState() == 4) ?
                                ".m3u8" :
                                ".mp4");

                // Destinations are checked in this order: premium items first (video chat or video
                // ads), then type 24 with stream state 4, then type 30 (RSS), and otherwise the
                // extended item screen. Premium items also bump their local view count before
                // opening.
                if (feedItem.isPremium()) {
                    feedItem.setViewsNumber(feedItem.getViewsNumber() + 1);
                    if (feedItem.isChat()) {
                        // Send to Video Chat screen
                        Intent videoChatIntent = new Intent(mContext, VideoChatActivity.class);
                        videoChatIntent.putExtra("VideoUrl", videoUrl);
                        videoChatIntent.putExtra("FeedItem", feedItem);
                        videoChatIntent.putExtra("MediaId", feedItem.getMediaUrl());
                        videoChatIntent.putExtra("FeedItemId", feedItem.getId());
                        mContext.startActivity(videoChatIntent);
                    } else {
                        Intent videoAdsIntent = new Intent(mContext, VideoAdsActivity.class);
                        videoAdsIntent.putExtra("FeedItem", feedItem);
                        videoAdsIntent.putExtra("VideoUrl", videoUrl);
                        videoAdsIntent.putExtra("MediaId", feedItem.getMediaUrl());
                        videoAdsIntent.putExtra("FeedItemId", feedItem.getId());
                        videoAdsIntent.putExtra("FeedItem", feedItem);
                        videoAdsIntent.putExtra("Type", 2);
                        videoAdsIntent.putExtra("SteamState", feedItem.getStreamState());
                        videoAdsIntent.putExtra("Origin", "Post");
                        mContext.startActivity(videoAdsIntent);
                    }
                } else if (feedItem.getMediaType() == 24 && feedItem.getStreamState() == 4) {
                    Intent intent = new Intent(mContext, VideoChatActivity.class);
                    intent.putExtra("VideoUrl", videoUrl);
                    intent.putExtra("FeedItem", feedItem);
                    intent.putExtra("MediaId", feedItem.getMediaUrl());
                    intent.putExtra("FeedItemId", feedItem.getId());
                    mContext.startActivity(intent);

                } else if (feedItem.getMediaType() == 30) {

                    Intent rssDetailsIntent = new Intent(mContext, RSSActivity.class).putExtra("FeedItem", feedItem);
                    // Scales the new screen up from the tapped card's bounds.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(mContext, rssDetailsIntent, options.toBundle());
                } else {
                    Intent extendedFeedIntent = new Intent(mContext, ExtendedFeedItemActivity.class)
                            .putExtra("FeedItem", feedItem)
                            .putExtra("CommentMode", 3);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(mContext, extendedFeedIntent, options.toBundle());
                }
            }
        });

        // Runs after the regular root listener is set, so for guests with paid content the guest
        // listener replaces it.
        if (GeneralManager.isGuest && feedItem.isPaidContent()) {
            carouselHolder.root.setOnClickListener(((FentenexBaseActivity) mContext).onGuestClickListener);
        }

        carouselHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CarouselViewHolder) holder).profileImage.performClick();
            }
        });

        carouselHolder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Items without a user id ignore the tap.
                if (TextUtils.isEmpty(feedItem.getUserId())) return;
                // The user's own uid opens ProfileMyActivity. Otherwise profile type 4 opens
                // ProfileTeamActivity and everything else opens ProfileActivity.
                Intent profileIntent = new Intent(mContext, feedItem.getUserId().equals(FentenexBaseActivity.mPreferenceManager.getString("uid", "")) ?
                        ProfileMyActivity.class :
                        (feedItem.getProfileType() == 4 ? ProfileTeamActivity.class : ProfileActivity.class));

                // Team profiles receive a ProfileExtended built from the item under "Team"; all
                // others receive the FeedItem itself.
                if (feedItem.getProfileType() == 4) {
                    profileIntent.putExtra("Team", new ProfileExtended(feedItem));
                } else {
                    profileIntent.putExtra("FeedItem", feedItem);
                }

                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(mContext, profileIntent, options.toBundle());
            }
        });

        // Applied last, so for any guest the guest listener replaces the card's root click
        // handler, paid or not.
        if (GeneralManager.isGuest) {
            carouselHolder.root.setOnClickListener(((FentenexBaseActivity) mContext).onGuestClickListener);
        }
    }
}
