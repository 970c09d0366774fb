package com.fentenex.csa.activities;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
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
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ExtendedFeedItemActivity extends FentenexBaseActivity implements
                                                                      QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private String mMyUid;
    private FeedItem mFeedItem;
    private Comment mMyComment;
    private UserLink mUserLink;

    private LinearLayout mReplyLo;
    private TextView mReply;
    private MentionsEditText mCommentEditText;


    private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        // Binds one comment row: layout, text with mentions and links, media, badges and all actions.
        private void buildComment(final CommentViewHolder holder, final Comment comment, final int position) {

            // Both the comment's and the post's user ids must be non-null, because equals is
            // called on them directly.
            final boolean isCommentMine = comment.getUserId().equals(mMyUid);
            final boolean isPostMine = mFeedItem.getUserId().equals(mMyUid);

            if (comment.getParentId() != null) {
                holder.space.setVisibility(View.VISIBLE);
            } else {
                holder.space.setVisibility(View.GONE);

            }

            // Replies, which have a parent id, use the smaller avatar size for both height and
            // width. The two conditions are written inversely but choose the same size.
            holder.userImage.getLayoutParams().height = (int) getResources().getDimension((comment.getParentId() != null) ? R.dimen.cocomment_profile_image : R.dimen.comment_profile_image);
            holder.userImage.getLayoutParams().width = (int) getResources().getDimension((comment.getParentId() == null) ? R.dimen.comment_profile_image : R.dimen.cocomment_profile_image);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.divider.getLayoutParams();
            // Only reply rows get an end margin, equal to feed_divider_height, and the thinner
            // reply divider height.
            layoutParams.setMargins(0, 0, (comment.getParentId() != null) ? (int) getResources().getDimension(R.dimen.feed_divider_height) : 0, 0);
            layoutParams.height = (int) getResources().getDimension((comment.getParentId() != null) ? R.dimen.feed_cocomment_divider_height : R.dimen.feed_comment_divider_height);

            holder.divider.setLayoutParams(layoutParams);


            holder.name.setText(comment.getUserName());

            // Visibility follows the original description, even when the translated text is shown.
            holder.text.setVisibility(TextUtils.isEmpty(comment.getDescription()) ? View.GONE : View.VISIBLE);
            holder.text.setText(comment.isTranslated() ? comment.getTranslatedDescription() : comment.getDescription());
            holder.text.setSelected(comment.isTranslated());

            // Type 2 shows the play overlay. Types 1 and 2 both show the media image.
            holder.imageOverlay.setVisibility((comment.getType() == 2) ? View.VISIBLE : View.GONE);
            holder.image.setVisibility((comment.getType() == 1 || comment.getType() == 2) ? View.VISIBLE : View.GONE);

            if (comment.getType() == 1 || comment.getType() == 2) {

                // Without both a user id and a media id, no request is made and the missing-image
                // drawable is shown.
                if (TextUtils.isEmpty(comment.getUserId()) || TextUtils.isEmpty(comment.getMediaId())) {
                    holder.image.setImageResource(R.drawable.bg_missing_img);
                }
                else {
                    GlideApp.with(ExtendedFeedItemActivity.this).asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".jpg")
                        .into(holder.image);
                }


                holder.image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Type 2 opens the .mp4 at the same path as the thumbnail. The view count
                        // is raised locally before the feed item is passed on.
                        if (comment.getType() == 2) {
                            final Uri uri = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".mp4");

                            mFeedItem.setViewsNumber(mFeedItem.getViewsNumber() + 1);

                            Intent oIntent = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                            oIntent.putExtra("FeedItem", mFeedItem);
                            oIntent.putExtra("VideoUrl", uri.toString());
                            oIntent.putExtra("MediaId", comment.getMediaId());
                            oIntent.putExtra("FeedItemId", comment.getPublicId());
                            oIntent.putExtra("IsLive", false);
                            oIntent.putExtra("Type", 1);
                            oIntent.putExtra("Origin", "Comment");
                            startActivity(oIntent);
                        }
                        else {
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, PicturesDisplayActivity.class);
                            final List<Picture> oList = new ArrayList<>();
                            // The media is wrapped as a one-picture album. The co-comment count is
                            // 0 when the list is null.
                            oList.add(new Picture("0", comment.getMediaId(), comment.getPublicId(), comment.getDescription(), 1, (comment.getCoComments()!=null) ? comment.getCoComments().size() : 0, comment.getLikesNum(), true, comment.isLiked(), comment.getTime(), "Comment"));
                            intent.putExtra("Album", new Album("Post", comment.getTime(),1, oList));
                            intent.putExtra("UID", comment.getUserId());
                            intent.putExtra("Rel", "comment");
                            // The feed item id is set on the comment before the comment is put in
                            // the intent, so the receiver gets it. The result comes back under
                            // request code 9308.
                            comment.setFeedItemId(mFeedItem.getId());
                            intent.putExtra("Comment", comment);
                            if (mGeneralManager.isIntentValid(intent)) {
                                ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                                ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, intent, 9308, compat.toBundle());
                            }
                        }
                    }
                });
            }

            if (comment.getUserLinks() != null) {
                final String textView = holder.text.getText().toString();
                final SpannableString spannableString = new SpannableString(textView);
                int startIndex = 0;
                int endIndex;

                for (final UserLink link : comment.getUserLinks()) {

                    // Each search starts where the previous mention ended, so the same nickname
                    // mentioned twice links its two occurrences in turn. This relies on the links
                    // being listed in text order. A nickname that is not found falls back to index
                    // 0.
                    int startNameIndex = textView.indexOf(link.getNickname(), startIndex) >= 0 ? textView.indexOf(link.getNickname(), startIndex) : 0;
                    // The end is clamped only when a nickname was not found and is longer than the
                    // text. For example, a 12-character nickname in an 8-character text gives a
                    // span of 0..8.
                    if ((startNameIndex + link.getNickname().length()) <= textView.length()) {
                        endIndex = startNameIndex + link.getNickname().length();
                    } else {
                        endIndex = textView.length();
                    }

                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            // A mention of oneself opens the own-profile screen.
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(),
                                    (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false,
                                    false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(intent);
                        }
                    }, startNameIndex, endIndex, 0);

                    startIndex = endIndex;
                }

                holder.text.setText(spannableString);
                holder.text.setMovementMethod(new LinkMovementMethod());
            }

            Linkify.addLinks(holder.text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(holder.text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(holder.text, AppRegex.SCHEME_PATTEN, "csa://");
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    googleAnalyticsSendEvent("ExtendedFeed", "hashtag", null);
                    Intent intent = new Intent(ExtendedFeedItemActivity.this, HashtagActivity.class);
                    intent.putExtra("HashTag", hash);
                    startActivity(intent);
                }
            });

            // The comment time is parsed without a zone, and the device's offset at that instant
            // is then added, so daylight-saving changes are covered. For example, with a +2h
            // offset, 7,200,000 ms are added before the elapsed time is measured.
            long milliseconds = TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime();
            long gmtv = TimeZone.getDefault().getOffset(milliseconds);
            milliseconds = (milliseconds + gmtv);
            long elapsed = System.currentTimeMillis() - milliseconds;
            // Units are cut down in order: 43,200 minutes is 30 days and shows "1M", 1,440 minutes
            // shows "1d", and 60 minutes shows "1h".
            long minutes = elapsed / 60000;
            // a month is counted as 30 days
            long months = minutes / 43200;
            long days = minutes / 1440;
            long hours = minutes / 60;

            // Anything up to one full minute, including a time slightly in the future, shows
            // "now". For example, 90,000 ms elapsed gives minutes = 1 and shows "1m".
            if (elapsed > 60000) {
                if (months >= 1) {
                    holder.time.setText(months + "M");
                } else if (days >= 1) {
                    holder.time.setText(days + "d");
                } else if (hours >= 1) {
                    holder.time.setText(hours + "h");
                } else if (minutes >= 1) {
                    holder.time.setText(minutes + "m");
                }
            } else {
                holder.time.setText(getString(R.string.now));
            }




            holder.verified.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "verified", null);
                    // Verified takes priority over influencer, matching the badge choice below.
                    if (comment.isInfluencer() && !comment.isVerified())
                        showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                    else if (comment.isVerified())
                        showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            });

            if (comment.isVerified()) {
                holder.verified.setVisibility(View.VISIBLE);
                holder.verified.setImageResource(R.drawable.ic_verified_s);
            } else if (comment.isInfluencer()) {
                holder.verified.setVisibility(View.VISIBLE);
                holder.verified.setImageResource(R.drawable.ic_influencer_s);
            } else {
                holder.verified.setVisibility(View.GONE);
            }

            // The literal string "null" is treated like an empty team id. INVISIBLE keeps the
            // flag's space in the layout.
            if (TextUtils.isEmpty(comment.getTeamId()) || comment.getTeamId().equalsIgnoreCase("null")) {
                holder.userImageFlag.setVisibility(View.INVISIBLE);
            } else {
                holder.userImageFlag.setVisibility(View.VISIBLE);
                GlideApp.with(ExtendedFeedItemActivity.this).asDrawable()
                    .error(R.color.transparent)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_asset_url","") + "teams/" + comment.getTeamId() + "/image_t_s.png")
                    .into(holder.userImageFlag);
            }







            // Without both ids, the default avatar is shown and no request is made.
            if (TextUtils.isEmpty(comment.getUserId()) || TextUtils.isEmpty(comment.getPictureId())) {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                GlideApp.with(ExtendedFeedItemActivity.this.getApplicationContext()).asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/profile/" + comment.getPictureId() + "_r80.png").into(holder.userImage);
            }

            // Translate is offered only for other users' comments that have text.
            holder.translate.setVisibility(!isCommentMine && !TextUtils.isEmpty(comment.getDescription()) ? View.VISIBLE : View.GONE);
            holder.translateDiv.setVisibility(!isCommentMine && !TextUtils.isEmpty(comment.getDescription()) ? View.VISIBLE : View.GONE);
            holder.translate.setSelected(comment.isTranslated());
            holder.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TextUtils.isEmpty(comment.getDescription()))
                        return;
                    if (comment.isTranslated())
                        comment.setTranslated(false);
                    else {
                        // The first translation is fetched from the server and the translated flag
                        // is not set here. After that, later taps only toggle the cached
                        // translation.
                        if (TextUtils.isEmpty(comment.getTranslatedDescription()))
                            mDataManager.requestFeedTranslation(comment.getDescription(), comment.getPublicId());
                        else
                            comment.setTranslated(true);
                    }
                    // All rows are rebound, not just this one.
                    notifyDataSetChanged();
                    googleAnalyticsSendEvent("Feed", "Translate", "comment");
                }
            });

            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int sdk = Build.VERSION.SDK_INT;
                    // Before Honeycomb only the older text clipboard API exists.
                    if (sdk < Build.VERSION_CODES.HONEYCOMB)
                        ((android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(comment.getDescription());
                    else
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("App chat", comment.getDescription()));
                    mGeneralManager.playSound(-1, 1);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PopupMenu popupMenu = new PopupMenu(ExtendedFeedItemActivity.this, view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem aoMenuItem) {
                            switch (aoMenuItem.getItemId()) {
                                case R.id.popup_abuse:
                                    googleAnalyticsSendEvent("Feed", "ReportAbuse", null);
                                    showAbuseDialog(comment.getUserId(), comment.getPublicId(), 9, null);
                                    return true;
                                case R.id.popup_delete:
                                    googleAnalyticsSendEvent("Feed", "DeleteComment", null);
                                    mDataManager.requestFeedItemCommentDelete(mFeedItem.getId(), comment.getPublicId());
                                    removeItem(comment);
                                    // The comment count is read from the feed item's comment list
                                    // after removeItem has run. The delete request is sent before
                                    // the local removal.
                                    mFeedItem.setCommentNumber(mFeedItem.getComments().size());
                                    return true;
                                case R.id.popup_remove_tag:
                                    googleAnalyticsSendEvent("Feed", "RemoveTagComment", null);
                                    // This is the position captured when the row was bound.
                                    mDataManager.requestRemoveMyTag(comment.getPublicId(), position, 2);
                                    return true;
                            }
                            return false;
                        }
                    });
                    // Menu priority: own comment first, then a comment on one's own post, then
                    // everything else.
                    popupMenu.inflate(isCommentMine ? R.menu.popupmenu_commentmine : isPostMine ? R.menu.popupmenu_comment_postmine : R.menu.popupmenu_comment);
                    // Every menu resource inflated here must contain popup_remove_tag, because
                    // findItem's result is used without a null check.
                    popupMenu.getMenu().findItem(R.id.popup_remove_tag).setVisible(comment.isTagged());
                    popupMenu.show();
                }
            });

            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent oIntent = new Intent(ExtendedFeedItemActivity.this, isCommentMine ? ProfileMyActivity.class : ProfileActivity.class);
                    oIntent.putExtra("Profile", new ProfileItem(comment));
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, oIntent, compat.toBundle());
                }
            });

            holder.likeText.setText((comment.getLikesNum() > 0) ? getNumberString(comment.getLikesNum()) : "");
            holder.likeText.setVisibility((comment.getLikesNum() > 0) ? View.VISIBLE : View.GONE);
            holder.likeText.setSelected(comment.isLiked());
            // With zero likes, the count has no click action.
            holder.likeText.setOnClickListener((comment.getLikesNum() < 1) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                    intent.putExtra("State", 5);
                    intent.putExtra("Count", comment.getLikesNum());
                    intent.putExtra("Id", comment.getPublicId());
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(holder.likeText,
                            holder.likeText.getLeft(), holder.likeText.getTop(), holder.likeText.getWidth(), holder.likeText.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, intent, compat.toBundle());
                }
            });

            // Users cannot like their own comments, so the button is disabled and shown
            // unselected.
            if (isCommentMine) {
                holder.like.setEnabled(false);
                holder.like.setClickable(false);
                holder.like.setSelected(false);
            } else {
                holder.like.setSelected(comment.isLiked());

                holder.like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The count and the like/unlike choice both read the old liked state.
                        // setLiked must therefore stay after the request, or the wrong call would
                        // be sent.
                        comment.setLikesNum(comment.getLikesNum() + (comment.isLiked() ? -1 : 1));
                        googleAnalyticsSendEvent("Feed", "LikeBtn", "comment");
                        if (comment.isLiked()) {
                            mDataManager.requestUnLike(comment, comment.getParentId(), mFeedItem.getClassification());
                        } else {
                            mDataManager.requestLike(comment, comment.getParentId(), mFeedItem.getClassification());
                            mGeneralManager.playSound(10, 1);
                        }

                        comment.setLiked(!comment.isLiked());
                        // Only this row is rebound, using the position captured at bind time.
                        notifyItemChanged(position);
                    }
                });
            }

            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replies are attached to the top-level comment. Replying to a reply reuses
                    // that reply's parent, so threads stay two levels deep.
                    mMyComment.setIsCoComment(comment.getParentComment() != null);
                    mMyComment.setParentComment((comment.getParentComment() != null) ? comment.getParentComment() : comment);
                    mReplyLo.setVisibility(View.VISIBLE);
                    final String str = String.format(getString(R.string.replying_to_username), comment.getUserName());
                    final SpannableString spannableString = new SpannableString(str);
                    // The grey span covers the last userName-length characters of the formatted
                    // string. The name must therefore be the last thing in the
                    // replying_to_username text.
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ExtendedFeedItemActivity.this, R.color.grey2)),
                            str.length() - comment.getUserName().length(),
                            str.length(),
                            0);
                    mReply.setText(spannableString);
                    mCommentEditText.setHint(R.string.add_reply);

                    // A mention link is prepared only when replying to someone else's reply.
                    // Replying to a top-level comment, or to one's own reply, leaves mUserLink
                    // untouched.
                    if (comment.getParentComment() != null && !mMyUid.equals(comment.getUserId()))
                        mUserLink = new UserLink(comment.getUserId(), comment.getUserName(), comment.getPictureId(), comment.getCountryCode(), "", 0, 1);
                    KeyboardUtils.showKeyboard(ExtendedFeedItemActivity.this, mCommentEditText);
                }
            });


            //GUEST
            if(GeneralManager.isGuest){
                holder.translate.setOnClickListener(onGuestClickListener);
                holder.menu.setOnClickListener(onGuestClickListener);
                holder.userImage.setOnClickListener(onGuestClickListener);
                holder.likeText.setOnClickListener(onGuestClickListener);
                holder.like.setOnClickListener(onGuestClickListener);
                holder.reply.setOnClickListener(onGuestClickListener);
            }
        }

}
}
