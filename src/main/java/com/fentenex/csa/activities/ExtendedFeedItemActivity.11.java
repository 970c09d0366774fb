package com.fentenex.csa.activities;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.util.TimeZone;

/**
 * Shows a single feed item in expanded form, building a card for each content kind into the center
 * containers.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity implements
        QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private FeedItem mFeedItem;

    /**
     * When true, the group invite always offers the chat, whatever the join state.
     */
    private boolean mIsMine;


    /**
     * Container that receives the main item's card; each build call appends to it.
     */
    private LinearLayout centerLo;
    /**
     * Container that receives the card of a shared item.
     */
    private LinearLayout sharedCenterLo;

    /**
     * Builds the invite card for the feed item's own group. It sets the label, overlay and click
     * action from ownership and join state, and is replaced by the guest handler for guests.
     */
    private void buildGroupInvite() {
        // With a root given, View.inflate attaches the layout to centerLo and returns centerLo
        // itself. The lookups below therefore search the whole container and return the first view
        // with each id.
        View v = View.inflate(ExtendedFeedItemActivity.this, R.layout.item_feed_group_expose, centerLo);
        TextView feeditem_text = v.findViewById(R.id.feeditem_text);
        ImageView feeditem_image = v.findViewById(R.id.feeditem_image);
        TextView feeditem_image_overlay = v.findViewById(R.id.feeditem_image_overlay);
        Button feeditem_join = v.findViewById(R.id.feeditem_join);
        if (null != mFeedItem.getGroupInfo()) {
            feeditem_text.setText(mFeedItem.getGroupInfo().getGroupName());
            // The image URL is built only when both the group id and the image name are non-empty;
            // otherwise a fixed group background is shown.
            if (!TextUtils.isEmpty(mFeedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(mFeedItem.getGroupInfo().getImageUrl())) {
                GlideApp.with(ExtendedFeedItemActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mFeedItem.getGroupInfo().getGroupId() + "/" + mFeedItem.getGroupInfo().getImageUrl() + ".jpg")
                        .into(feeditem_image);
            } else {
                feeditem_image.setImageResource(R.drawable.bg_info_group);
            }

            if (mIsMine) {
                feeditem_join.setText(getString(R.string.chat_with_group));
                feeditem_join.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_with_group, 0, 0, 0);
                feeditem_image_overlay.setVisibility(View.GONE);
            } else {

                // States 0 and 1 both show the join label with the overlay hidden. State 2 shows
                // the chat label and the animated overlay. Other values leave the layout as
                // inflated.
                switch (mFeedItem.getGroupInfo().getJoinState()) {
                    case 0:
                        feeditem_image_overlay.setVisibility(View.GONE);
                        feeditem_join.setText(getString(R.string.join_group));
                        break;
                    case 1:
                        feeditem_image_overlay.setVisibility(View.GONE);
                        feeditem_join.setText(getString(R.string.join_group));
                        break;
                    case 2:
                        feeditem_join.setText(getString(R.string.chat_with_group));
                        feeditem_join.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_with_group, 0, 0, 0);
                        feeditem_image_overlay.setVisibility(View.VISIBLE);
                        // The start action puts the overlay back to 0.2 scale and 0.1 alpha just
                        // before it grows to full size. This way the 800 ms bounce always starts
                        // small, even if the overlay was already fully shown.
                        feeditem_image_overlay.animate().scaleY(1.0F).scaleX(1.0F).alpha(1.0f).setInterpolator(new BounceInterpolator()).setDuration(800L).withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                feeditem_image_overlay.setScaleX(0.2F);
                                feeditem_image_overlay.setScaleY(0.2F);
                                feeditem_image_overlay.setAlpha(0.1F);
                            }
                        }).start();
                        break;
                    default:
                        break;
                }
            }
            feeditem_join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Own groups and join state 2 open the chat. State 0 sends a join request.
                    // State 1 and any other value do nothing on click.
                    if (mFeedItem.getGroupInfo().getJoinState() == 2 || mIsMine) {
                        Intent i = new Intent(ExtendedFeedItemActivity.this, GroupChatActivity.class);
                        // If GroupChatActivity is already on top of the task, that instance
                        // receives the intent instead of a new one being created.
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Builds a minimal group and conversation from the feed's group info;
                        // fields not known here are passed as 0, empty, false or null.
                        GroupItem group = new GroupItem(mFeedItem.getGroupInfo().getGroupId(), mFeedItem.getGroupInfo().getUserId(), mFeedItem.getGroupInfo().getGroupAdminId(), 0, 0, mFeedItem.getGroupInfo().getImageUrl(), mFeedItem.getGroupInfo().getGroupName(), "", null, null, false, null, null, null, null);
                        ConversationItem conv = new ConversationItem(mFeedItem.getGroupInfo().getGroupId(), null, null, null, null, null, null, 0, false, null, null);
                        i.putExtra("GroupConversation", new ChatConversationItem(2, group, conv, null));
                        i.putExtra("LoadGroup", true);
                        // Here v is the clicked button, not the inflated container, so the chat
                        // screen scales up from the button's bounds.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                                v, v.getLeft(), v.getTop(), v.getWidth(),
                                v.getHeight());
                        ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                    } else if (mFeedItem.getGroupInfo().getJoinState() == 0) {
                        mDataManager.requestGroupJoin(mFeedItem.getGroupInfo().getGroupId());
                    }
                }
            });
        }
        // This replaces the listener set above, since a view keeps only its last click listener,
        // so it must stay after it. It runs even when the feed item has no group info.
        if (GeneralManager.isGuest) {
            feeditem_join.setOnClickListener(onGuestClickListener);
        }
    }

    /**
     * The mIsMine parameter hides the field of the same name. Nothing is inflated when the shared
     * item has no group info.
     */
    private void buildSharedGroupInvite(final FeedItem sharedFeedItem, boolean mIsMine) {
        if (null != sharedFeedItem.getGroupInfo()) {

            View v = View.inflate(ExtendedFeedItemActivity.this, R.layout.item_feed_group_expose, sharedCenterLo);
            TextView feeditem_text = v.findViewById(R.id.feeditem_text);
            ImageView feeditem_image = v.findViewById(R.id.feeditem_image);
            TextView feeditem_image_overlay = v.findViewById(R.id.feeditem_image_overlay);
            Button feeditem_join = v.findViewById(R.id.feeditem_join);
            if (null != sharedFeedItem.getGroupInfo()) {
                feeditem_text.setText(sharedFeedItem.getGroupInfo().getGroupName());
                if (!TextUtils.isEmpty(sharedFeedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(sharedFeedItem.getGroupInfo().getImageUrl())) {
                    GlideApp.with(ExtendedFeedItemActivity.this)
                            .asDrawable()
                            .error(R.drawable.ic_profileimage_feed)
                            .placeholder(R.drawable.ic_profileimage_feed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                            .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + sharedFeedItem.getGroupInfo().getGroupId() + "/" + sharedFeedItem.getGroupInfo().getImageUrl() + ".jpg")
                            .into(feeditem_image);
                } else {
                    feeditem_image.setImageResource(R.drawable.bg_info_group);
                }

                if (mIsMine) {
                    feeditem_join.setText(getString(R.string.chat_with_group));
                    feeditem_join.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_with_group, 0, 0, 0);
                    feeditem_image_overlay.setVisibility(View.GONE);
                } else {

                    // Uses the same join-state mapping as the main group invite.
                    switch (sharedFeedItem.getGroupInfo().getJoinState()) {
                        case 0:
                            feeditem_image_overlay.setVisibility(View.GONE);
                            feeditem_join.setText(getString(R.string.join_group));
                            break;
                        case 1:
                            feeditem_image_overlay.setVisibility(View.GONE);
                            feeditem_join.setText(getString(R.string.join_group));
                            break;
                        case 2:
                            feeditem_join.setText(getString(R.string.chat_with_group));
                            feeditem_join.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_with_group, 0, 0, 0);
                            feeditem_image_overlay.setVisibility(View.VISIBLE);
                            feeditem_image_overlay.animate().scaleY(1.0F).scaleX(1.0F).alpha(1.0f).setInterpolator(new BounceInterpolator()).setDuration(800L).withStartAction(new Runnable() {
                                @Override
                                public void run() {
                                    feeditem_image_overlay.setScaleX(0.2F);
                                    feeditem_image_overlay.setScaleY(0.2F);
                                    feeditem_image_overlay.setAlpha(0.1F);
                                }
                            }).start();
                            break;
                        default:
                            break;
                    }
                }
                feeditem_join.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only join state 2 opens the chat here; the mIsMine argument changes the
                        // label but not the click. State 0 sends a join request; other states do
                        // nothing.
                        if (sharedFeedItem.getGroupInfo().getJoinState() == 2) {
                            Intent i = new Intent(ExtendedFeedItemActivity.this, GroupChatActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            GroupItem group = new GroupItem(sharedFeedItem.getGroupInfo().getGroupId(), sharedFeedItem.getGroupInfo().getUserId(), sharedFeedItem.getGroupInfo().getGroupAdminId(), 0, 0, sharedFeedItem.getGroupInfo().getImageUrl(), sharedFeedItem.getGroupInfo().getGroupName(), "", null, null, false, null, null, null, null);
                            ConversationItem conv = new ConversationItem(sharedFeedItem.getGroupInfo().getGroupId(), null, null, null, null, null, null, 0, false, null, null);
                            i.putExtra("GroupConversation", new ChatConversationItem(2, group, conv, null));
                            i.putExtra("LoadGroup", true);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                                    v, v.getLeft(), v.getTop(), v.getWidth(),
                                    v.getHeight());
                            ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                        } else if (sharedFeedItem.getGroupInfo().getJoinState() == 0) {
                            mDataManager.requestGroupJoin(sharedFeedItem.getGroupInfo().getGroupId());
                        }
                    }
                });
            }
            if (GeneralManager.isGuest) {
                feeditem_join.setOnClickListener(onGuestClickListener);
            }
        }
    }

    /**
     * Builds an RSS card with the title, source, age, a shortened description, a source image and
     * an optional article image. Tapping the card opens RSSActivity with the item.
     */
    private void buildRSS(final FeedItem feedItem) {
        View v = View.inflate(ExtendedFeedItemActivity.this, R.layout.item_feed_rss, centerLo);
        ImageView feeditem_rss_source_image = v.findViewById(R.id.feeditem_rss_source_image);
        ImageView feeditem_rss_image = v.findViewById(R.id.feeditem_rss_image);
        TextView feeditem_rss_title = v.findViewById(R.id.feeditem_rss_title);
        TextView feeditem_rss_subtitle = v.findViewById(R.id.feeditem_rss_subtitle);
        TextView feeditem_rss_time = v.findViewById(R.id.feeditem_rss_time);
        TextView feeditem_rss_text = v.findViewById(R.id.feeditem_rss_text);
        String read_more = getString(R.string.read_more);

        feeditem_rss_title.setText(feedItem.getRssTitle());
        feeditem_rss_subtitle.setText(feedItem.getRssSource());

        if (!TextUtils.isEmpty(feedItem.getTimeCreated())) {
            long timeCreatedLong = TimeFormats.FORMATTERX.parseLocalDateTime(feedItem.getTimeCreated()).toDate().getTime();
            // The zone offset at that instant is added to the parsed time before it is compared
            // with now. With a +1h zone, 3,600,000 ms are added. Anything older than 60,000 ms
            // (one minute) gets a relative span. Newer times, and times in the future, show "now".
            if ((System.currentTimeMillis() - (timeCreatedLong + TimeZone.getDefault().getOffset(timeCreatedLong))) > 60000L) {
                feeditem_rss_time.setText(DateUtils.getRelativeTimeSpanString(timeCreatedLong + TimeZone.getDefault().getOffset(timeCreatedLong)));
            } else {
                feeditem_rss_time.setText(getString(R.string.now));
            }
        }

        // The description is cut to at most 86 characters and the read-more text is appended, with
        // no ellipsis added. A 200-character description keeps 86 characters; a 40-character one
        // is kept whole. An empty description leaves only the read-more text.
        Spannable spannable = new SpannableString((feedItem.getDescription().substring(0, Math.min(feedItem.getDescription().length(), 86))) + read_more);
        // Only the last read-more length minus 3 characters are coloured, so the first 3
        // characters of the read-more string keep the default colour. With a 12-character
        // read-more string, the last 9 characters get the secondary colour.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ExtendedFeedItemActivity.this, R.color.secondary)), spannable.length() - (read_more.length() - 3), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        feeditem_rss_text.setText(spannable);

        // A picture id that is the literal text "null", in any case, counts as missing, the same
        // as an empty one.
        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null")) {
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_system_story_owner)
                    .placeholder(R.drawable.ic_system_story_owner)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() +  "_r80.png")
                    .into(feeditem_rss_source_image);
        } else {
            feeditem_rss_source_image.setImageResource(R.drawable.ic_system_story_owner);
        }

        // This loads into the same view as the profile image above. When a logo exists, this later
        // request takes over the view, so the logo is shown.
        if (!TextUtils.isEmpty(feedItem.getRssLogo())) {
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(feedItem.getRssLogo())
                    .into(feeditem_rss_source_image);
        }

        if (!TextUtils.isEmpty(feedItem.getRssImage())) {
            feeditem_rss_image.setVisibility(View.VISIBLE);
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(feedItem.getRssImage())
                    .into(feeditem_rss_image);
        } else {
            feeditem_rss_image.setVisibility(View.GONE);
        }

        // Because v is the returned container, this listener is set on all of centerLo, not only
        // on the inflated card.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExtendedFeedItemActivity.this, RSSActivity.class);
                i.putExtra("FeedItem", feedItem);
                startActivity(i);
            }
        });
    }

    /**
     * Builds a custom RSS card from the user's own media. Like buildRSS, tapping it opens
     * RSSActivity with the item.
     */
    private void buildCustomRSS(final FeedItem feedItem) {
        View v = View.inflate(ExtendedFeedItemActivity.this, R.layout.item_feed_custom_rss, centerLo);
        ImageView feeditem_rss_source_image = (ImageView) v.findViewById(R.id.feeditem_rss_source_image);
        ImageView feeditem_rss_image = (ImageView) v.findViewById(R.id.feeditem_rss_image);
        TextView feeditem_rss_title = (TextView) v.findViewById(R.id.feeditem_rss_title);
        TextView feeditem_rss_time = (TextView) v.findViewById(R.id.feeditem_rss_time);
        String read_more = getString(R.string.read_more);

        // The custom RSS card uses the full description as its title, with no cutting and no
        // read-more text.
        feeditem_rss_title.setText(feedItem.getDescription());

        if (!TextUtils.isEmpty(feedItem.getTimeCreated())) {
            long timeCreatedLong = TimeFormats.FORMATTERX.parseLocalDateTime(feedItem.getTimeCreated()).toDate().getTime();
            if ((System.currentTimeMillis() - (timeCreatedLong + TimeZone.getDefault().getOffset(timeCreatedLong))) > 60000L) {
                feeditem_rss_time.setText(DateUtils.getRelativeTimeSpanString(timeCreatedLong + TimeZone.getDefault().getOffset(timeCreatedLong)));
            } else {
                feeditem_rss_time.setText(getString(R.string.now));
            }
        }

        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null")) {
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_system_story_owner)
                    .placeholder(R.drawable.ic_system_story_owner)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() +  "_r80.png")
                    .into(feeditem_rss_source_image);
        } else {
            feeditem_rss_source_image.setImageResource(R.drawable.ic_system_story_owner);
        }

        // The media image is shown only when both the user id and the media URL are present. Its
        // path also depends on relevance and media type, and while loading it shows plain colours
        // instead of an icon.
        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getMediaUrl())) {
            feeditem_rss_image.setVisibility(View.VISIBLE);
            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.color.grey1)
                    .placeholder(R.color.white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + getURLEnding(feedItem.getMediaType(), true))
                    .into(feeditem_rss_image);
        } else {
            feeditem_rss_image.setVisibility(View.GONE);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExtendedFeedItemActivity.this, RSSActivity.class);
                i.putExtra("FeedItem", feedItem);
                startActivity(i);
            }
        });
    }

}
