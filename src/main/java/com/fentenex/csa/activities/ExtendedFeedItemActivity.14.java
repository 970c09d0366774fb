package com.fentenex.csa.activities;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.csa.R;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import java.util.ArrayList;
import java.util.List;

public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    /**
     * Users mentioned in the comment, each carrying the start and end index of its mention in the
     * text.
     */
    private List<UserLink> mLinks;
    private MentionsEditText mCommentEditText;
    private RecyclerView mUserRecycler;

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public long getItemId(int position) {
            // The id is the position, so an item's id changes whenever rows before it are inserted
            // or removed.
            return position;
        }


        // The first row is the header, every other row is a comment
        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            else return 1;
        }
    }

    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView text;
        TextView time;
        TextView likeText;
        TextView like;
        ImageView userImage;
        ImageView userImageFlag;
        ImageView verified;
        TextView translate;
        View translateDiv;
        ImageButton menu;
        ImageView image;
        ImageView imageOverlay;
        TextView reply;
        Space space;
        View divider;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.comment_name);
            text = itemView.findViewById(R.id.comment_text);
            time = itemView.findViewById(R.id.comment_time);
            likeText = itemView.findViewById(R.id.comment_likes_text);
            like = itemView.findViewById(R.id.comment_like);
            userImage = itemView.findViewById(R.id.comment_user_image);
            userImageFlag = itemView.findViewById(R.id.comment_user_image_flag);
            verified = itemView.findViewById(R.id.comment_icon);
            translate = itemView.findViewById(R.id.comment_translate);
            translateDiv = itemView.findViewById(R.id.comment_divider1);
            menu = itemView.findViewById(R.id.comment_menu);
            image = itemView.findViewById(R.id.comment_image);
            imageOverlay = itemView.findViewById(R.id.comment_image_overlay);
            reply = itemView.findViewById(R.id.comment_reply);
            space = itemView.findViewById(R.id.comment_space);
            divider = itemView.findViewById(R.id.comment_top_divider);
        }
    }

    private static class PersonViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;


        public PersonViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.user_link_name);
            location = itemView.findViewById(R.id.user_link_location);
            userImage = itemView.findViewById(R.id.user_link_image);
            flag = itemView.findViewById(R.id.user_link_flag);
        }
    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {
        TextView hashtag;

        public HashtagViewHolder(@NonNull View itemView) {
            super(itemView);
            hashtag = itemView.findViewById(R.id.item_hashtag_text);
        }
    }

    /**
     * Lists hashtag suggestions. Tapping one inserts it into the comment and closes the list.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public HashtagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.item_hashtag, parent, false);

            return new HashtagViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull HashtagViewHolder holder, int position) {
            Suggestible suggestible = suggestions.get(position);
            // Items that are not HashtagItem bind nothing, so the holder keeps whatever it last
            // showed.
            if (!(suggestible instanceof HashtagItem)) return;
            HashtagItem hashtag = (HashtagItem) suggestible;
            holder.hashtag.setText(hashtag.getHashtag());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike a user pick, a hashtag records no start or end index and is not added
                    // to mLinks.
                    mCommentEditText.insertMention(hashtag);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);

                    mCommentEditText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }


    /**
     * Lists user suggestions. Tapping one inserts the mention, records where it sits and remembers
     * the user in mLinks.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.item_user_link, parent, false);

            return new PersonViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PersonViewHolder holder, int position) {
            Suggestible suggestible = suggestions.get(position);
            // Items that are not UserLink bind nothing, so the holder keeps whatever it last
            // showed.
            if (!(suggestible instanceof UserLink)) return;
            UserLink link = (UserLink) suggestible;
            holder.name.setText(link.getNickname());
            holder.location.setText(mGeneralManager.getCountryName(link.getCountryCode()) + ", " + link.getCity());
            // An empty team id or the literal text "null" counts as no team. The flag is made
            // INVISIBLE rather than GONE, so the row keeps the same layout.
            if (!TextUtils.isEmpty(link.getTeamId()) && !link.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                // The URL starts with the "s3_asset_url" preference, or with nothing when that
                // preference is unset.
                GlideApp.with(ExtendedFeedItemActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + link.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else holder.flag.setVisibility(View.INVISIBLE);

            // A picture needs both a user id and a picture id other than "null". Otherwise the
            // default image is set directly, which also replaces any picture left in a recycled
            // row.
            if (!TextUtils.isEmpty(link.getUserId()) && !TextUtils.isEmpty(link.getPictureId()) && !link.getPictureId().equalsIgnoreCase("null")) {
                GlideApp.with(ExtendedFeedItemActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + link.getUserId() + "/profile/" + link.getPictureId() + "_r120.png")
                        .into(holder.userImage);
            } else holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCommentEditText.insertMention(link);
                    // Remember where the mention sits in the text (the leading "@" included)
                    link.setStartIndex(mCommentEditText.getSelectionStart() - 1 - link.getNickname().length());
                    link.setEndIndex(mCommentEditText.getSelectionStart());
                    // The space goes in only after both indices are read, so the stored end index
                    // stops before the space and does not cover it.
                    mCommentEditText.getText().insert(mCommentEditText.getSelectionStart(), " ");
                    // Picking the same user twice keeps a single entry in mLinks.
                    if (!mLinks.contains(link))
                        mLinks.add(link);
                    // The suggestion list is emptied and hidden once a pick is made, and focus
                    // goes back to the edit text so typing can continue.
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);

                    mCommentEditText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }
}
