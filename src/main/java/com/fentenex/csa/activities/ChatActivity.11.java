package com.fentenex.csa.activities;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.csa.R;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen that also drives the @-mention and hashtag suggestion list below the input field.
 */
public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private RecyclerView mUserRecycler;
    private FentenexEditText mText;
    private List<UserLink> mLinks;
    private ConversationItem mConversation;

    /**
     * Grid adapter for the sender's pictures. rel picks the URL segment through getURLRelParam.
     */
    private class ProfileImageGalleryAdapter extends BaseAdapter {

        List<Picture> pictures;
        int rel;

        public ProfileImageGalleryAdapter(List<Picture> pictures, int rel) {
            this.pictures = pictures;
            this.rel = rel;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int i) {
            return pictures.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they are not stable across list changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Picture pictureData = pictures.get(i);
            ProfileImagesViewHolder holder;
            if (view == null) {
                holder = new ProfileImagesViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_image, null);
                holder.image = view.findViewById(R.id.item_image);
                view.setTag(holder);
            } else {
                // A recycled view keeps its holder in the tag, so findViewById runs only once per
                // view.
                holder = (ProfileImagesViewHolder) view.getTag();
            }

            // The image is loaded only when both the sender id and the image id are present.
            // Otherwise the cell is hidden, not left showing a recycled image.
            if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(pictureData.getImageId()))
            {
                holder.image.setVisibility(View.VISIBLE);
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.drawable.bg_placeholder_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(
                                new DrawableCrossFadeFactory.Builder()
                                        .setCrossFadeEnabled(true)
                                        .build()
                        ))
                        .load(mPreferenceManager.getString("s3_user_url", "") + mConversation.getFromUserId() + getURLRelParam(rel) + pictureData.getImageId() + ".jpg")
                        .into(holder.image);
            } else
                holder.image.setVisibility(View.GONE);
            return view;
        }
    }

    private static class ProfileImagesViewHolder {
        ImageView image;
    }

    private class ChatAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

        private class ChatTimeViewHolder extends RecyclerView.ViewHolder {
            public ChatTimeViewHolder(View itemView) {
                super(itemView);
                time = itemView.findViewById(R.id.chat_item_time);
            }
            TextView time;
        }

        /**
         * Video row driven by Toro: the container calls initialize, play, pause and release as the
         * row scrolls in and out.
         */
        private class ChatVideoViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {

            FrameLayout lo;
            ProgressBar videoProgressBar;
            ImageView lastRead;

            TextView timeAgo;
            Uri mediaUri;
            ExoPlayerViewHelper helper;
            PlayerView video;
            boolean isMuted = true;

            public ChatVideoViewHolder(View itemView) {
                super(itemView);
                lo = itemView.findViewById(R.id.chat_item_video_lo);
                video = itemView.findViewById(R.id.chat_item_video);
                videoProgressBar = itemView.findViewById(R.id.chat_item_attachment_progressbar);
                timeAgo = itemView.findViewById(R.id.chat_item_time);
                lastRead = itemView.findViewById(R.id.chat_item_lastread);
            }

            /**
             * Only stores the URI. It takes effect the next time a helper is created in
             * initialize.
             */
            void bind(Uri mediaUri) {
                this.mediaUri = mediaUri;
            }

            @NonNull
            @Override
            public View getPlayerView() {
                return video;
            }

            @NonNull
            @Override
            public PlaybackInfo getCurrentPlaybackInfo() {
                // With no helper yet, or after release, the container gets SCRAP instead of a
                // stale position.
                return helper != null ? helper.getLatestPlaybackInfo() : PlaybackInfo.SCRAP;
            }

            @Override
            public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
                // The helper is built once per initialize cycle from the current mediaUri.
                // release() sets it back to null, so bind() must run before the next initialize or
                // the old URI is reused.
                if (helper == null) {
                    helper = new ExoPlayerViewHelper(this, mediaUri);
                }

                helper.initialize(container, playbackInfo);
                // Playback always starts muted, in line with isMuted defaulting to true.
                helper.setVolumeInfo(new VolumeInfo(true, 0));
                helper.addPlayerEventListener(new EventListener() {
                    @Override
                    public void onFirstFrameRendered() {

                    }

                    @Override
                    public void onPlaying() {

                    }

                    @Override
                    public void onPaused() {

                    }

                    @Override
                    public void onBuffering() {

                    }

                    // Restarting here works together with the repeat-all mode set in play().
                    @Override
                    public void onCompleted() {
                        // Start again when the clip ends
                        play();
                    }
                });
            }

            @Override
            public void play() {
                if (helper != null) {
                    helper.play();
                    // getPlayer() can be null until the helper has attached a player, hence the
                    // check before setting repeat-all.
                    if (video != null && video.getPlayer() != null)
                        video.getPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                }
                // The progress bar doubles as the "not playing" overlay. It is hidden on play and
                // shown again on pause and release.
                videoProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void pause() {
                if (helper != null)
                    helper.pause();
                videoProgressBar.setVisibility(View.VISIBLE);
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
                    // The bar is reset only when a helper existed. Releasing an uninitialized
                    // holder leaves the view untouched.
                    videoProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean wantsToPlay() {
                // Play only once most of the item is on screen
                return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
            }

            @Override
            public int getPlayerOrder() {
                // Playback order follows list position. A detached holder reports NO_POSITION
                // (-1).
                return getAdapterPosition();
            }

            @Override
            public String toString() {
                // Hash code plus position tells recycled holders apart in logs.
                return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
            }
        }

        private class ChatUserViewHolder extends RecyclerView.ViewHolder {

            ImageView userImage;
            TextView text;
            public ChatUserViewHolder(View itemView) {
                super(itemView);
                userImage = itemView.findViewById(R.id.chat_item_user_image);
                text = itemView.findViewById(R.id.chat_item_user_text);
            }
        }

        private class ChatAudioViewHolder extends RecyclerView.ViewHolder {
            ImageView userImage;
            PlayerControlView playerControlView;
            MediaSource mMediaSource;
            SimpleExoPlayer player;
            TextView timeAgo;
            ImageView lastRead;
            Player.EventListener playerEventListener;
            TextView userName;
            private ChatAudioViewHolder(View view) {
                super(view);
                timeAgo = view.findViewById(R.id.chat_item_time);
                lastRead = view.findViewById(R.id.chat_item_lastread);
                userImage = view.findViewById(R.id.chat_item_user_image);
                userName = view.findViewById(R.id.chat_item_username);
                userName = view.findViewById(R.id.chat_item_username);
                playerControlView = view.findViewById(R.id.chat_item_audio_exo_controller);
            }
        }
    }

    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        /**
         * The given list is used as is, not copied, so later changes to it show up on the next
         * bind.
         */
        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_user_link, viewGroup, false);
            return new PersonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PersonViewHolder viewHolder, int i) {
            Suggestible suggestion = suggestions.get(i);
            // Only UserLink entries are bound. Any other Suggestible returns early and leaves the
            // row as it was.
            if (!(suggestion instanceof UserLink)) {
                return;
            }

            UserLink userLink = (UserLink) suggestion;

            viewHolder.name.setText(userLink.getNickname());
            // Shown as "Country, City", with the country name resolved from the code.
            viewHolder.location.setText(String.format("%s, %s", mGeneralManager.getCountryName(userLink.getCountryCode()), userLink.getCity()));
            // A team id of the text "null", in any letter case, counts as no team.
            if (!TextUtils.isEmpty(userLink.getTeamId()) && !userLink.getTeamId().equalsIgnoreCase("null"))
            {
                viewHolder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + userLink.getTeamId() + "/image_t_xxs.png")
                        .into(viewHolder.flag);
            } else
                viewHolder.flag.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId()))
            {
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(
                                new DrawableCrossFadeFactory.Builder()
                                        .setCrossFadeEnabled(true)
                                        .build()
                        ))
                        .load(mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(viewHolder.userImage);
            }else
                viewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mText.insertMention(userLink);
                    // After insertMention the cursor sits right after the nickname, so the start
                    // is one character before the nickname. For example, cursor 10 and nickname
                    // "ana" (3) give start 6 and end 10. Both are read before the trailing space
                    // goes in, so the space is never part of the range.
                    userLink.setStartIndex(mText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mText.getSelectionStart());
                    // The space goes in only after the indices are stored. Inserting it first
                    // would move the cursor and shift the end index by one.
                    mText.getText().insert(mText.getSelectionStart(), " ");
                    // mLinks keeps each picked mention with its range. The same UserLink picked
                    // twice is added twice.
                    mLinks.add(userLink);
                    // Dropping the adapter clears the old suggestion rows, so they don't stay on
                    // screen after a pick.
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }


    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public HashtagViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_hashtag, viewGroup, false);
            return new HashtagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HashtagViewHolder viewHolder, int i) {
            Suggestible suggestion = suggestions.get(i);
            // Only HashtagItem entries are bound. Other types return early.
            if (!(suggestion instanceof HashtagItem)) {
                return;
            }

            HashtagItem hashtag = (HashtagItem) suggestion;
            viewHolder.hashtag.setText(hashtag.getHashtag());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hashtags get no start or end index and are not added to mLinks. Only user
                    // mentions are tracked that way.
                    mText.insertMention(hashtag);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    private interface OnItemClickListener {
        public void onItemClick(ConversationMessage message, View view);
    }

    private interface OnItemLongClickListener {
        public void onItemLongClick(ConversationMessage message, View view);
    }

    private static class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView gif;
        public EmojiViewHolder(@NonNull View itemView) {
            super(itemView);
            gif = itemView.findViewById(R.id.emoji_item);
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

        public HashtagViewHolder(View itemView) {
            super(itemView);
            hashtag = itemView.findViewById(R.id.item_hashtag_text);
        }
    }

}
