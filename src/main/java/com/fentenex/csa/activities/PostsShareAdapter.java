/*
 * A RecyclerView adapter that shows up to three shares of a post, one row each. Each row holds the
 * sharer's name, the share text, a relative time, a team flag and a profile picture. Rows have tap
 * handlers. The picture opens the sharer's profile, the translate label switches between original
 * and translated text, and the row opens the share in a detail screen. Images load through Glide
 * from base URLs read from the preference manager. The context must be an Activity, because the
 * click handlers cast it.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;

import java.util.List;
import java.util.TimeZone;

/**
 * Binds FeedItem shares to ShareViewHolder rows, all built from the same layout.
 */
public class PostsShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = PostsShareAdapter.class.getSimpleName();

    private Context mContext;
    private List<FeedItem> shares;
    private FeedItem feedItem;

    public FeedItem getItem(int index) { return shares.get(index); }

    public PostsShareAdapter(Context context, FeedItem feedItem, List<FeedItem> shares) {
        mContext = context;
        this.feedItem = feedItem;
        // Caps the rows at three by keeping a subList view of the caller's list, so later changes
        // to the caller's list show through. For example, 5 shares give rows 0 to 2, and a null
        // list stays null.
        this.shares = shares != null && shares.size() > 3 ? shares.subList(0, 3) : shares;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never called for it.
        return shares != null && shares.size() > 0 ? shares.size() : 0;
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_feed_header_share, parent, false);
        return new ShareViewHolder(view);
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final FeedItem share = shares.get(position);

        if (share != null) {
            final ShareViewHolder h = (ShareViewHolder) holder;
            // The sharer's name is filled into the format string resource.
            h.title.setText(String.format(mContext.getString(R.string.user_shared_your_post), share.getUserName()));
            // The text colour marks translated text apart from the original.
            h.text.setText(share.isTranslated() ? share.getTranslatedDescription() : share.getDescription());
            h.text.setTextColor(ContextCompat.getColor(mContext, share.isTranslated() ? R.color.primary : R.color.grey2));

            // An edited share shows its edit time instead of its creation time. If neither time is
            // there, the time label is blanked, so a recycled row keeps no old value.
            String s = share.isEdited() ? share.getTimeEdited() : share.getTimeCreated();
            if (s != null) {
                long time = TimeFormats.FORMATTERX.parseLocalDateTime(s).toDate().getTime();
                // shift the parsed time by the local timezone offset
                long reloadTime = time + TimeZone.getDefault().getOffset(time);
                // Anything up to one minute old, and any time in the future, shows the "now"
                // string. For example, a share 30 s old gives 30000 < 60000, so it shows "now".
                // One 5 minutes old gives a relative span string instead.
                if (System.currentTimeMillis() - reloadTime > 1 * DateUtils.MINUTE_IN_MILLIS)
                    h.time.setText(DateUtils.getRelativeTimeSpanString(reloadTime));
                else h.time.setText(mContext.getString(R.string.now));
            } else h.time.setText("");

            // A team id given as the literal string "null" counts as no team. INVISIBLE keeps the
            // flag's space, so the row layout does not shift.
            if (!TextUtils.isEmpty(share.getTeamId()) && !share.getTeamId().equalsIgnoreCase("null")) {
                h.flag.setVisibility(View.VISIBLE);
                GlideApp.with(mContext).asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + share.getTeamId() + "/image_t_xxs.png")
                        .into(h.flag);
            } else h.flag.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(share.getUserId()) && !TextUtils.isEmpty(share.getPictureId())) {
                GlideApp.with(mContext).asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + share.getUserId() + "/profile/" + share.getPictureId() + "_r80.png")
                        .into(h.image);
            } else {
                // Clearing cancels any Glide load still pending for this recycled view, so an
                // earlier user's picture cannot arrive after the default icon is set.
                GlideApp.with(mContext).clear(h.image);
                h.image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            h.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (TextUtils.isEmpty(share.getUserId())) return;
                    // The user's own id, stored under "uid", routes to the own-profile screen. Any
                    // other id opens the general profile screen.
                    Intent intent = new Intent(mContext, share.getUserId().equals(FentenexBaseActivity.mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("FeedItem", share);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    // The cast requires mContext to be an Activity.
                    ActivityCompat.startActivity((Activity) mContext, intent, options.toBundle());
                }
            });

            h.translate.setText(mContext.getString(share.isTranslated() ? R.string.see_original : R.string.see_translation));
            h.translate.setTextColor(ContextCompat.getColor(mContext, share.isTranslated() ? R.color.primary : R.color.grey2));
            h.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A share with no description does nothing and sends no analytics event.
                    // Otherwise there are three cases. A translated share goes back to its
                    // original text. An untranslated share with no cached translation sends a
                    // translation request. One with a cached translation shows it. The event is
                    // sent in all three cases.
                    if (TextUtils.isEmpty(share.getDescription())) return;
                    if (share.isTranslated()) {
                        share.setTranslated(false);
                        notifyItemChanged(position);
                    } else if (TextUtils.isEmpty(share.getTranslatedDescription())) {
                        // No flag changes here, so the row keeps showing the original text until
                        // the flag is set elsewhere.
                        FentenexBaseActivity.mDataManager.requestFeedTranslation(share.getDescription(), share.getId());
                    } else {
                        share.setTranslated(true);
                        notifyItemChanged(position);
                    }
                    ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "translate", "share");
                }
            });

            h.lo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ExtendedFeedItemActivity.class).putExtra("FeedItem", share).putExtra("CommentMode", 3);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    // The result comes back to the hosting activity under request code 9306.
                    ActivityCompat.startActivityForResult((Activity) mContext, intent, 9306, options.toBundle());
                }
            });
        }
    }

    /**
     * Holds the row's views, looked up once when the holder is created.
     */
    public class ShareViewHolder extends RecyclerView.ViewHolder {

        TextView time, title, text, translate;
        ImageView image, flag;
        ConstraintLayout lo;

        public ShareViewHolder(final View itemView) {
            super(itemView);
            lo = itemView.findViewById(R.id.item_feed_header_share_lo);
            image = itemView.findViewById(R.id.item_feed_header_share_image);
            flag = itemView.findViewById(R.id.item_feed_header_share_flag);
            title = itemView.findViewById(R.id.item_feed_header_share_title);
            text = itemView.findViewById(R.id.item_feed_header_share_text);
            translate = itemView.findViewById(R.id.item_feed_header_share_translate);
            time = itemView.findViewById(R.id.item_feed_header_share_time);
        }
    }
}
