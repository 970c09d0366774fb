/*
 * Binds the first comments of one feed item into compact rows, each showing a name, text with
 * mentions and links, a relative time, a badge, an avatar, an optional media thumbnail and like
 * and translate controls. The constructor trims the list to three entries and reads the signed-in
 * uid once. onBindViewHolder styles each row by whether the comment has a parent id, then wires
 * every tap to launch another activity or send a request through the static managers on
 * FentenexBaseActivity. Like and translate taps change the shared Comment objects in place and
 * redraw the row, and a video tap raises the shared FeedItem's view count.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows at most the first three comments of a feed item under that item. Click handlers cast
 * mContext to FentenexBaseActivity and, for the whole-row tap, to Activity, so the adapter must
 * be built with such an activity as its context.
 */
public class PostsCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "PostsCommentAdapter";
    /**
     * Used to inflate rows, load images and start activities, and cast in click handlers, so it
     * must be a FentenexBaseActivity.
     */
    private Context mContext;
    /**
     * When trimmed, this is a subList view backed by the caller's list rather than a copy; it may
     * also be null.
     */
    private List<Comment> comments;
    /**
     * Read once at construction and compared with each commenter's id to hide the translate
     * control on the user's own comments.
     */
    private String mMyUid;
    /**
     * The feed item's classification, sent with every like request from these rows.
     */
    private String clasification;
    /**
     * Passed to the video and extended-feed screens, and its view count is raised in place when a
     * video thumbnail is tapped.
     */
    private FeedItem feedItem;

    /**
     * feedItem must be non-null because its classification is read here, while comments may be
     * null and then yields zero rows.
     */
    public PostsCommentAdapter(Context context, FeedItem feedItem, List<Comment> comments) {
        mContext = context;
        this.feedItem = feedItem;
        // Example: a list of five comments becomes subList(0, 3) and shows three rows; a list of
        // two, or null, is kept as it is.
        this.comments = comments != null && comments.size() > 3 ? comments.subList(0, 3) : comments;
        clasification = feedItem.getClassification();
        // Falls back to an empty string when no uid is stored, so isMe is then true only for
        // comments whose user id is also empty.
        mMyUid = FentenexBaseActivity.mPreferenceManager.getString("uid", "");
    }

    /**
     * Does no bounds or null check, so a bad position or a null list throws from List.get or a
     * null dereference.
     */
    public Comment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows, so onBindViewHolder is never reached in those cases.
        return comments != null && comments.size() > 0 ? comments.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only one view type exists, so every row inflates the same comment layout regardless of
        // viewType.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.item_feed_footer_comment, parent, false);
        return new CommentViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final Comment comment = comments.get(position);
        // Decides further down whether the translate button and its divider appear for this row.
        boolean isMe =comment.getUserId().equals(mMyUid);

        if (comment != null) {
            final CommentViewHolder commentViewHolder = (CommentViewHolder) holder;

            // A non-null parent id marks a reply, and the visible space indents the row under its
            // parent comment.
            commentViewHolder.space.setVisibility(comment.getParentId() != null ? View.VISIBLE : View.GONE);

            // Replies get the smaller cocomment avatar size; the width line below picks the same
            // size with its condition written the other way round.
            commentViewHolder.userImage.getLayoutParams().height = (int) mContext.getResources().getDimension(comment.getParentId() != null ? R.dimen.cocomment_profile_image : R.dimen.comment_profile_image);
            commentViewHolder.userImage.getLayoutParams().width = (int) mContext.getResources().getDimension(comment.getParentId() == null ? R.dimen.comment_profile_image : R.dimen.cocomment_profile_image);

            // The divider above the row gets a right margin and a thinner height for replies, and
            // no margin and the comment height for top-level comments.
            ConstraintLayout.MarginLayoutParams hrParams = (ConstraintLayout.MarginLayoutParams) commentViewHolder.divider.getLayoutParams();
            hrParams.setMargins(0, 0, comment.getParentId() != null ? (int) mContext.getResources().getDimension(R.dimen.feed_divider_height) : 0, 0);
            hrParams.height = (int) mContext.getResources().getDimension(comment.getParentId() != null ? R.dimen.feed_cocomment_divider_height : R.dimen.feed_comment_divider_height);


            // Setting the params again makes the divider lay out with the changed margin and
            // height.
            commentViewHolder.divider.setLayoutParams(hrParams);


            commentViewHolder.name.setText(comment.getUserName());
            // When the translated flag is set, the translated text replaces the original and the
            // primary colour marks it as translated.
            commentViewHolder.text.setText(comment.isTranslated() ? comment.getTranslatedDescription() : comment.getDescription());
            commentViewHolder.text.setTextColor(ContextCompat.getColor(mContext, comment.isTranslated() ? R.color.primary : R.color.grey2));

            // Mention spans are laid over whichever text was just shown, so offsets refer to the
            // translated text when that is displayed, and a nickname missing from it gets no span.
            if (comment.getUserLinks() != null) {
                int idx = 0;
                String linkText =commentViewHolder.text.getText().toString();
                SpannableString spannableString = new SpannableString(linkText);
                // Make each mentioned nickname clickable, searching forward from the previous mention
                for (final UserLink userLink : comment.getUserLinks()) {
                    final String nickname = userLink.getNickname();
                    // Each search starts where the previous mention ended, so a nickname used
                    // twice maps to its successive occurrences. If the nickname is not found, no
                    // span is set. Example: in "hi @bob" with idx 0, "@bob" gives start 3 and end 7.
                    int start = linkText.indexOf(nickname, idx);
                    if (start < 0) continue;
                    // Clamps end to the text length so setSpan never gets an end past the text.
                    int end = start + nickname.length() <= linkText.length() ? nickname.length() + start : linkText.length();
                    // Moving idx past this match makes a repeated nickname link its next
                    // occurrence instead of the same one again.
                    idx = end;

                    ClickableSpan myClickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "mention", null);
                            // The uid is read again at click time; a mention of the signed-in user
                            // opens ProfileMyActivity, any other opens ProfileActivity.
                            Intent intent = new Intent(mContext, FentenexBaseActivity.mPreferenceManager.getString("uid", "").equals(userLink.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            // Only id, nickname, picture id and country code come from the
                            // mention; the remaining profile fields are filled with zeros, false,
                            // nulls and an empty array.
                            intent.putExtra("Profile", new ProfileItem(userLink.getUserId(), userLink.getNickname(), userLink.getPictureId(),
                                    (short) 0, (short) 0, (short) 0, 0, null, userLink.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            mContext.startActivity(intent);
                        }
                    };
                    spannableString.setSpan(myClickableSpan, start, end, 0);
                }
                // Replaces the plain text with the spanned copy so the mention spans take effect;
                // without mentions the plain text set above stays.
                commentViewHolder.text.setText(spannableString);
            }

            Linkify.addLinks(commentViewHolder.text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(commentViewHolder.text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(commentViewHolder.text, AppRegex.SCHEME_PATTEN, "csa://");
            // Set again on every bind; a hashtag tap logs an event and opens HashtagActivity with
            // the tag text.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("ExtendedFeed", "hashtag", null);
                    Intent intent = new Intent(mContext, HashtagActivity.class);
                    intent.putExtra("HashTag", hash);
                    mContext.startActivity(intent);
                }
            });


            // Type 1 rows show a still image and type 2 rows show a video, marked by the overlay;
            // all other types hide both views.
            if (comment.getType() == 1 || comment.getType() == 2) {
                commentViewHolder.image.setVisibility(View.VISIBLE);
                commentViewHolder.imageOverlay.setVisibility(comment.getType() == 2 ? View.VISIBLE : View.GONE);
                // The thumbnail URL is the stored s3_user_url, the user id, "/feed/", the media id
                // and ".jpg"; a missing id shows the missing-image drawable without starting a
                // load.
                if (!TextUtils.isEmpty(comment.getUserId())&&!TextUtils.isEmpty(comment.getMediaId()))
                    GlideApp.with(mContext).asDrawable().error(R.drawable.bg_missing_img).placeholder(R.color.grey1).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build())).load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".jpg").into(commentViewHolder.image);
                else commentViewHolder.image.setImageResource(R.drawable.bg_missing_img);

                commentViewHolder.image.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (comment.getType() == 2) {

                                    // Same path as the thumbnail but ending in ".mp4".
                                    Uri mVideoUri = Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + comment.getUserId()+ "/feed/" + comment.getMediaId()+".mp4");
                                    // The view count is raised on the local FeedItem before it is
                                    // put into the intent, so the video screen receives the raised
                                    // number.
                                    feedItem.setViewsNumber(feedItem.getViewsNumber() + 1);
                                    Intent intent = new Intent(mContext, VideoAdsActivity.class);
                                    intent.putExtra("FeedItem", feedItem);
                                    intent.putExtra("VideoUrl", mVideoUri.toString());
                                    intent.putExtra("MediaId", comment.getMediaId());
                                    intent.putExtra("FeedItemId", feedItem.getId());
                                    intent.putExtra("IsLive", false);
                                    intent.putExtra("Type", 3);
                                    mContext.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(mContext, PicturesDisplayActivity.class);
                                    List<Picture> pictures = new ArrayList<>();
                                    // Wraps the comment's media in a one-picture album, using the
                                    // co-comment count as the comment count and zero when that
                                    // list is null.
                                    pictures.add(new Picture("0", comment.getMediaId(), comment.getPublicId(), comment.getDescription(), 1, comment.getCoComments() != null ? comment.getCoComments().size() : 0, comment.getLikesNum(), true, comment.isLiked(), comment.getTime(), "Comment"));
                                    Album album = new Album("Post", comment.getTime(), 1, pictures);
                                    intent.putExtra("Album", album);
                                    intent.putExtra("UID", comment.getUserId());
                                    intent.putExtra("Rel", "comment");
                                    intent.putExtra("Comment", comment);
                                    // The picture viewer starts only if the intent passes the
                                    // manager's validity check; otherwise the tap does nothing.
                                    if (FentenexBaseActivity.mGeneralManager.isIntentValid(intent)) {
                                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                                makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                        ActivityCompat.startActivity(mContext, intent, options.toBundle());
                                    }
                                }
                            }
                        });

            } else {
                // Both views are hidden explicitly because a recycled row may still show media
                // from an earlier comment.
                commentViewHolder.image.setVisibility(View.GONE);
                commentViewHolder.imageOverlay.setVisibility(View.GONE);
            }


            if (comment.getTime() != null) {
                // The time string is parsed as a local date time, and the default zone's offset at
                // that instant is added before subtracting from now.
                long timestamp = TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime();
                long diff = System.currentTimeMillis() - (timestamp + TimeZone.getDefault().getOffset(timestamp));
                // A difference of one minute or less, including a negative one, shows the "now"
                // string. Example: 90 minutes gives month 0 and day 0, then hour 1, so "1h"; 65
                // days gives "2M" because a month is counted as 30 days.
                if (diff > 60 * 1000L) {
                    long month = diff / (30 * 24 * 60 * 60 * 1000L);
                    if (month >= 1) {
                        commentViewHolder.time.setText(month + "M");
                    } else {
                        long day = diff / (24 * 60 * 60 * 1000L);
                        if (day >= 1) {
                            commentViewHolder.time.setText(day + "d");
                        } else {
                            long hour = diff / (60 * 60 * 1000L);
                            if (hour >= 1) {
                                commentViewHolder.time.setText(hour + "h");
                            } else {
                                long minute = diff / (60 * 1000L);
                                if (minute >= 1) {
                                    commentViewHolder.time.setText(minute + "m");
                                }
                            }
                        }
                    }
                } else {
                    commentViewHolder.time.setText(mContext.getString(R.string.now));
                }
            } else commentViewHolder.time.setText("");

            // A verified comment shows only the verified badge even when it is also marked
            // influencer.
            if (comment.isVerified()) {
                commentViewHolder.verified.setVisibility(View.VISIBLE);
                commentViewHolder.verified.setImageResource(R.drawable.ic_verified_s);
            }
            else if(comment.isInfluencer()){
                commentViewHolder.verified.setVisibility(View.VISIBLE);
                commentViewHolder.verified.setImageResource(R.drawable.ic_influencer_s);
            }
            else {
                commentViewHolder.verified.setVisibility(View.GONE);
            }


            // The avatar loads "_r80.png" from the user's profile folder and is cropped to a
            // circle; a missing user or picture id shows the default avatar.
            if (!TextUtils.isEmpty(comment.getUserId()) && !TextUtils.isEmpty(comment.getPictureId()))
                GlideApp.with(mContext).asDrawable().error(R.drawable.ic_profileimage_feed).placeholder(R.drawable.ic_profileimage_feed).diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop().transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build())).load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/profile/" + comment.getPictureId() + "_r80.png").into(commentViewHolder.userImage);
            else
                commentViewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);

            // Shown only for other users' comments that have original text to translate.
            commentViewHolder.translate.setVisibility(!isMe&&!TextUtils.isEmpty(comment.getDescription())?View.VISIBLE:View.GONE);
            commentViewHolder.translateDiv.setVisibility(!isMe&&!TextUtils.isEmpty(comment.getDescription())?View.VISIBLE:View.GONE);
            // Uses the primary colour while the translated text is displayed, matching the comment
            // text colour.
            commentViewHolder.translate.setTextColor(ContextCompat.getColor(mContext, comment.isTranslated() ? R.color.primary : R.color.grey2));
            commentViewHolder.translate.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Without original text there is nothing to translate, and returning
                            // here also skips the analytics event.
                            if (TextUtils.isEmpty(comment.getDescription())) return;
                            // Three cases: translated means switch back to the original; no cached
                            // translation means request one without changing the flag; a cached
                            // one means switch to it. Both switches rebind this row through
                            // notifyItemChanged at the position captured during this bind.
                            if (comment.isTranslated()) {
                                comment.setTranslated(false);
                                notifyItemChanged(position);
                            } else if (TextUtils.isEmpty(comment.getTranslatedDescription()))
                                FentenexBaseActivity.mDataManager.requestFeedTranslation(comment.getDescription(), comment.getPublicId());
                            else {
                                comment.setTranslated(true);
                                notifyItemChanged(position);
                            }
                            ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "translate", "comment");
                        }
                    });


            commentViewHolder.userImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Always opens ProfileActivity, even for the user's own comment,
                            // unlike the mention handler.
                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("Profile", new ProfileItem(comment));
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                            ActivityCompat.startActivity(mContext, intent, options.toBundle());
                        }
                    });


            // Zero likes hides the count entirely instead of showing "0".
            commentViewHolder.likeText.setText(comment.getLikesNum() > 0 ? FentenexBaseActivity.getNumberString(comment.getLikesNum()) : "");
            commentViewHolder.likeText.setVisibility(comment.getLikesNum() > 0 ? View.VISIBLE : View.GONE);
            commentViewHolder.likeText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The likers list opens only when there is at least one like, scaling
                            // up from the count text.
                            if (comment.getLikesNum() > 0) {
                                Intent intent = new Intent(mContext, UserListGeneralActivity.class);
                                intent.putExtra("State", 5);
                                intent.putExtra("Count", comment.getLikesNum());
                                intent.putExtra("Id", comment.getPublicId());
                                ActivityOptionsCompat options = ActivityOptionsCompat.
                                        makeScaleUpAnimation(((CommentViewHolder) holder).likeText, 0,
                                                0, ((CommentViewHolder) holder).likeText.getWidth(), ((CommentViewHolder) holder).likeText.getHeight());
                                ActivityCompat.startActivity(mContext, intent, options.toBundle());
                            }
                        }
                    });


            // An already liked comment shows the selected state and ignores taps.
            if (comment.isLiked()) {
                commentViewHolder.like.setSelected(true);
                commentViewHolder.like.setClickable(false);
            } else {
                // Re-enabled because a like tap on this recycled view disables it.
                commentViewHolder.like.setEnabled(true);
                commentViewHolder.like.setSelected(false);
                commentViewHolder.like.setClickable(true);
                commentViewHolder.like.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The like is applied optimistically: the button is disabled and
                                // selected, the count and flag change on the shared Comment, and
                                // only then is the request sent, so a second tap cannot count
                                // twice.
                                if (!comment.isLiked()) {
                                    ((CommentViewHolder) holder).like.setClickable(false);
                                    ((CommentViewHolder) holder).like.setEnabled(false);
                                    ((CommentViewHolder) holder).like.setSelected(true);
                                    comment.setLikesNum(comment.getLikesNum() + 1);
                                    comment.setLiked(true);
                                    ((CommentViewHolder) holder).likeText.setText(comment.getLikesNum() > 0 ? String.valueOf(comment.getLikesNum()) : "");
                                    ((CommentViewHolder) holder).likeText.setVisibility(comment.getLikesNum() > 0 ? View.VISIBLE : View.GONE);
                                    ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "LikeBtn", "comment");
                                    // The parent id is sent with the comment, so a reply's like
                                    // carries its parent, together with the feed classification.
                                    FentenexBaseActivity.mDataManager.requestLike(comment, comment.getParentId(), clasification);
                                    FentenexBaseActivity.mGeneralManager.playSound(10, 1);
                                }
                            }
                        });
            }


            // Tapping anywhere else on the row opens the extended feed screen focused on this
            // comment, with a result expected under request code 9306; this needs mContext to be
            // an Activity.
            commentViewHolder.lo.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, ExtendedFeedItemActivity.class)
                                    .putExtra("FeedItem", feedItem)
                                    .putExtra("CommentMode", 3)
                                    .putExtra("CommentId", comment.getPublicId());
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                            ActivityCompat.startActivityForResult((Activity) mContext, intent, 9306, options.toBundle());
                        }
                    });
        }
    }

    /**
     * Looks up each view of the comment row layout once so that binding does not search the view
     * tree again.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        Space space;
        View divider;
        TextView name;
        TextView text;
        TextView time;
        ConstraintLayout lo;
        TextView likeText;
        TextView like;
        TextView reply;
        TextView translate;
        View translateDiv;
        ImageView image;
        ImageView userImage;
        ImageView verified;
        ImageView imageOverlay;

        public CommentViewHolder(View convertView) {
            super(convertView);
            lo = convertView.findViewById(R.id.comment_lo);
            name = convertView.findViewById(R.id.comment_name);
            text = convertView.findViewById(R.id.comment_text);
            time = convertView.findViewById(R.id.comment_time);
            likeText = convertView.findViewById(R.id.comment_likes_text);
            like = convertView.findViewById(R.id.comment_like);
            userImage = convertView.findViewById(R.id.comment_user_image);
            image = convertView.findViewById(R.id.comment_image);
            imageOverlay = convertView.findViewById(R.id.comment_image_overlay);
            verified = convertView.findViewById(R.id.comment_icon);
            translate = convertView.findViewById(R.id.comment_translate);
            translateDiv = convertView.findViewById(R.id.comment_divider1);
            reply = convertView.findViewById(R.id.comment_reply);
            space = convertView.findViewById(R.id.comment_space);
            divider = convertView.findViewById(R.id.comment_top_divider);
        }
    }
}
