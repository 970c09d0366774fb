/*
 * List adapter that shows a given GroupSuggestions list as thumbnails with name, member count and
 * image, and opens GroupJoinActivity for a tapped one. getView reuses rows through a tag-stored
 * view holder and rebinds every field each time. The context serves for inflation, strings and
 * image loading. The list object is kept, not copied, so items added to it later are read by the
 * next getCount and getView calls.
 */
package com.fentenex.csa.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.GroupSuggestions;
import com.fentenex.csa.R;

public class GroupSuggestionHorizontalAdapter extends BaseAdapter {

    private Context mContext;
    private GroupSuggestions mGroupSuggestions;

    public GroupSuggestionHorizontalAdapter(Context innerContext, GroupSuggestions suggestions) {
        this.mContext = innerContext;
        this.mGroupSuggestions = suggestions;
    }

    @Override
    public int getCount() {
        // Zero when either the wrapper or its inner list is null.
        return (mGroupSuggestions != null && mGroupSuggestions.getGroupSuggestions() != null ? mGroupSuggestions.getGroupSuggestions().size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return mGroupSuggestions.getGroupSuggestions().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list shifts.
        return position;
    }

    @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
        final GroupSuggestion suggestion = mGroupSuggestions.getGroupSuggestions().get(position);
        View rowView = convertView;

        GroupSuggestionsViewHolder holder;

        // A null convertView means a new row: it is inflated and a holder is stored in its tag;
        // otherwise the tag already holds the holder built when that row was created.
        if (convertView == null) // check if the view is being reused
        {
            holder = new GroupSuggestionsViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.item_groupsuggestion_list_thumb, null);

            holder.groupImage = (ImageView) rowView.findViewById(R.id.groupsuggestion_thumb_image);
            holder.groupName = (TextView) rowView.findViewById(R.id.groupsuggestion_thumb_name);
            holder.groupMembers = (TextView) rowView.findViewById(R.id.groupsuggestion_thumb_members);

            rowView.setTag(holder);
        } else {
            holder = (GroupSuggestionsViewHolder) convertView.getTag();
        }


        holder.groupName.setText(suggestion.getGroup().getGroupName());
        holder.groupMembers.setText(String.format(mContext.getString(R.string.x_members), suggestion.getGroup().getMembersNum()));

        if (!TextUtils.isEmpty(suggestion.getGroup().getGroupId()) && !TextUtils.isEmpty(suggestion.getGroup().getImageUrl())) {
            // mContext must be an FentenexBaseActivity. It is cast here for the preferences and
            // again for startActivity, so any other Context fails with a ClassCastException.
            GlideApp.with(mContext).
                    asDrawable()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(((FentenexBaseActivity) mContext).mPreferenceManager.getString("s3_user_url", "") + FentenexBaseActivity.getURLRelParam(4) + suggestion.getGroup().getGroupId() + "/" + suggestion.getGroup().getImageUrl() + FentenexBaseActivity.getURLEnding("image"))
                    .into(holder.groupImage);
        } else {
            holder.groupImage.setImageResource(R.drawable.ic_group_default);
        }

        // Join state 1 gets a LIGHTEN filter with black_alpha50, and other states clear it so a
        // reused row drops the last row's tint.
        if (suggestion.getGroup().getJoinState() == 1) {
            holder.groupImage.setColorFilter(ContextCompat.getColor(mContext, R.color.black_alpha50), PorterDuff.Mode.LIGHTEN);
        } else {
            holder.groupImage.setColorFilter(null);
        }

        // A new listener replaces the old one on each bind, so a reused row opens the suggestion
        // it currently shows.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext, GroupJoinActivity.class);
                i.putExtra("GroupSuggestion", suggestion);
                ((FentenexBaseActivity)mContext).startActivity(i);
            }
        });

        return rowView;
    }

    /**
     * Kept in each row's tag so findViewById runs only when the row is inflated.
     */
    private static class GroupSuggestionsViewHolder {

        ImageView groupImage;
        TextView groupName, groupMembers;
    }
}
