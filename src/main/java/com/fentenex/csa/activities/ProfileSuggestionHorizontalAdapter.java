/*
 * Supplies rows for a list of suggested profiles, each with nickname, distance, online dot, reason
 * text, team flag, picture and follow and dismiss controls. getView reuses rows through a holder
 * stored as the view's tag and rebinds every field, because a recycled view may still show another
 * profile's state. The follow state comes from the data manager's pending change for that user
 * when one exists, and otherwise from the profile itself. The follow button, the dismiss button
 * and the row itself each act through the hosting activity, to follow, to remove the suggestion
 * from the shared Profiles object, or to open ProfileActivity.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.csa.R;

public class ProfileSuggestionHorizontalAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * getCount treats a null container or a null inner list as empty, but getItem and getView read
     * the list without that check.
     */
    private Profiles mProfiles;

    /**
     * context must be an FentenexBaseActivity, because the click handlers cast it to that type
     * and to Activity. profiles is kept by reference, so removals made here are visible to the
     * caller.
     */
    public ProfileSuggestionHorizontalAdapter(Context context, Profiles profiles) {
        mContext = context;
        mProfiles = profiles;
    }

    @Override
    public int getCount() {
        return mProfiles != null && mProfiles.getProfiles() != null ? mProfiles.getProfiles().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mProfiles.getProfiles().get(position));
    }


    /**
     * Holds a row's child views so getView looks them up only once per inflated row. It is stored
     * as the row's tag.
     */
    private static class ProfileSuggestionsViewHolder {
        TextView follow;
        TextView profileName;
        TextView distance;
        TextView reason;
        ImageView profileImage;
        ImageView flag;
        ImageButton cancel;
        View online;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ProfileSuggestionsViewHolder holder;

        // Read before the branch, so both the new-row path and the recycled-row path bind the same
        // item.
        final ProfileItem profile = mProfiles.getProfiles().get(position);

        if (v == null) {

            holder = new ProfileSuggestionsViewHolder();
            // Inflated without a parent, so the root's layout parameters from the layout file are
            // not applied.
            v = LayoutInflater.from(mContext).inflate(R.layout.item_profilesuggestion_list_thumb, null);
            holder.profileImage = (ImageView) v.findViewById(R.id.item_userlist_image);
            holder.flag = (ImageView) v.findViewById(R.id.item_userlist_flag);
            holder.profileName = (TextView) v.findViewById(R.id.item_userlist_name);
            holder.distance = (TextView) v.findViewById(R.id.profilesuggestion_thumb_distance);
            holder.reason = (TextView) v.findViewById(R.id.item_userlist_secondary);
            holder.follow = (TextView) v.findViewById(R.id.item_userlist_follow);
            holder.online = v.findViewById(R.id.profilesuggestion_thumb_online);
            holder.cancel = (ImageButton) v.findViewById(R.id.profilesuggestion_thumb_cancel);

            v.setTag(holder);
        } else holder = (ProfileSuggestionsViewHolder) v.getTag();

        holder.profileName.setText(profile.getNickname());
        // Hidden when the distance is null or empty, and made visible again when a recycled row
        // gets a profile that has one.
        if (!TextUtils.isEmpty(profile.getDistance())) {
            holder.distance.setText(profile.getDistance());
            holder.distance.setVisibility(View.VISIBLE);
        }
        else holder.distance.setVisibility(View.GONE);
        // The online dot shows if either the online status or the mobile status equals 1.
        holder.online.setVisibility(profile.getOnlineStatus() == 1 || profile.getMobileStatus() == 1 ? View.VISIBLE : View.GONE);

        // Codes 1 to 9 pick fixed strings, except 7, which shows the profile's own reason text.
        // Any other value clears the field so a recycled row keeps no stale text.
        switch (profile.getReasonType()) {
            case 1:
                holder.reason.setText(R.string.popular_on_app);
                break;
            case 2:
                holder.reason.setText(R.string.popular_country);
                break;
            case 3:
                holder.reason.setText(R.string.popular_globally);
                break;
            case 4:
                holder.reason.setText(R.string.wrote_interesting_posts);
                break;
            case 5:
                holder.reason.setText(R.string.well_known);
                break;
            case 6:
                holder.reason.setText(R.string.my_friend_on_facebook);
                break;
            case 7:
                holder.reason.setText(profile.getReasonText());
                break;
            case 8:
                holder.reason.setText(R.string.has_joined_app_recently);
                break;
            case 9:
                holder.reason.setText(R.string.your_followings_connection);
                break;
            default:
                holder.reason.setText("");
        }

        // A pending local change (1 = followed, 2 = unfollowed) overrides the server state
        boolean isFavorite;
        // Only a pending value of exactly 1 or 2 overrides the profile's flag. For example, a
        // pending 2 shows Follow even when the profile says favorite, while 0, a negative value or
        // any other positive value uses profile.isFavorite().
        if (FentenexBaseActivity.mDataManager.getProfileChange(profile.getUserId()) > 0) {
            if (FentenexBaseActivity.mDataManager.getProfileChange(profile.getUserId()) == 1) {
                isFavorite = true;
            } else if (FentenexBaseActivity.mDataManager.getProfileChange(profile.getUserId()) == 2) {
                isFavorite = false;
            } else
                isFavorite = profile.isFavorite();
        } else isFavorite = profile.isFavorite();

        holder.follow.setText(isFavorite ? R.string.following : R.string.follow);

        // A followed profile shows a disabled Following label.
        holder.follow.setEnabled(!isFavorite);
        // Copied to a final local so the anonymous listener can capture the state as it was when
        // the row was bound.
        final boolean finalIsFavorite = isFavorite;

        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the state captured when the row was bound, not on the current
                // profile flag.
                if (finalIsFavorite) {
                    ((FentenexBaseActivity) mContext).mDataManager.requestProfileUnFollow(profile.getUserId());
                    profile.setFavorite(false);

                    ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Profile", "UnFollow", null);
                } else {
                    ((FentenexBaseActivity) mContext).mGeneralManager.playSound(9, 1);
                    ((FentenexBaseActivity) mContext).mDataManager.requestProfileFollow(profile.getUserId(), 0);
                    // The profile object is updated right after the request, so the label and
                    // enabled state below are refreshed from it.
                    profile.setFavorite(true);
                    ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Profile", "Follow", null);
                }
                holder.follow.setEnabled(!profile.isFavorite());
                holder.follow.setText(profile.isFavorite() ? R.string.following : R.string.follow);
            }
        });

        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FentenexBaseActivity) mContext).mDataManager.requestRemoveProfileSuggested(profile.getUserId());
                // Removes the item from the Profiles object shared with the caller, and the notify
                // then shrinks getCount and redraws the rows.
                mProfiles.removeProfileItem(profile);
                notifyDataSetChanged();
            }
        });

        // An empty team id, or the literal text "null" in any letter case, hides the flag as
        // INVISIBLE, so its space is kept. The URL is the stored asset base followed by
        // teams/<teamId>/image_t_xxs.png.
        if (!TextUtils.isEmpty(profile.getTeamId()) && !profile.getTeamId().equalsIgnoreCase("null")) {
            holder.flag.setVisibility(View.VISIBLE);
            GlideApp.with(mContext)
                    .asDrawable()
                    .error(R.color.grey3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + profile.getTeamId() + "/image_t_xxs.png")
                    .into(holder.flag);
        } else holder.flag.setVisibility(View.INVISIBLE);

        // Loads the picture only when the user id and the picture id are both present and the
        // picture id is not the text "null". The URL is the user base, then userId, then
        // /profile/, then pictureId, then .jpg.
        if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId()) && !profile.getPictureId().equalsIgnoreCase("null"))
            GlideApp.with(mContext)
                    .asDrawable()
                    .error(R.drawable.ic_default_user)
                    .placeholder(R.color.grey1)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg")
                    .into(holder.profileImage);
        else {
            // Cancels any request still bound to this recycled ImageView, so a late image for an
            // earlier profile cannot replace the default.
            GlideApp.with(mContext).clear(holder.profileImage);
            holder.profileImage.setImageResource(R.drawable.ic_default_user);
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("Profile", profile);
                // The scale-up starts at the view's own top-left corner and spans its full width
                // and height, so the new screen grows out of the tapped row.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity((Activity) mContext, intent, options.toBundle());
            }
        });

        return v;
    }
}
