package com.fentenex.csa.activities;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.maps.MapView;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.core.utility.TimeFormats;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat screen for a group conversation. It also receives mention queries and shows person and
 * hashtag suggestions under the input.
 */
public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {

    /**
     * Log tag for this screen.
     */
    private static final String TAG;

    private ChatConversationItem mConversation;
    private SimpleDateFormat mFormatShort;

    private FentenexEditText mText;
    private RecyclerView mUserRecycler;
    /**
     * Person mentions chosen from suggestions, each with its start and end index in the input
     * text.
     */
    private List<UserLink> mLinks;

    private interface OnItemClickListener {
        void onItemClick(ConversationMessage item, View view);
    }

    private interface OnItemLongClickListener {
        void onItemLongClick(ConversationMessage item, View view);
    }

    /**
     * Adapter for conversation rows, with one holder type per message kind: text, image, audio,
     * video, user and time.
     */
    private class GroupChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class ChatTextViewHolder extends RecyclerView.ViewHolder {

            TextView text;
            TextView translate;
            ImageView userImage;
            TextView userName;
            TextView timeAgo;
            ImageView lastRead;

            private ChatTextViewHolder(View view) {

                super(view);

                text = view.findViewById(R.id.chat_item_text);
                translate = view.findViewById(R.id.chat_item_translate);
                timeAgo = view.findViewById(R.id.chat_item_time);
                lastRead = view.findViewById(R.id.chat_item_lastread);
                userImage = view.findViewById(R.id.chat_item_user_image);
                userName = view.findViewById(R.id.chat_item_username);
            }

            /**
             * The click passes the whole row view, not the clicked child, along with the item.
             */
            public void bind(final ConversationMessage item, final OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        listener.onItemClick(item, itemView);
                    }
                });
            }
        }

        private class ChatImageViewHolder extends RecyclerView.ViewHolder {

            ImageView userImage;
            TextView userName;
            ImageView image;
            ImageView imageOverlay;
            ProgressBar progressBar;
            MapView mapView;
            TextView text;
            TextView timeAgo;
            ImageView lastRead;

            private ChatImageViewHolder(View view) {

                super(view);

                text = view.findViewById(R.id.chat_item_text);
                timeAgo = view.findViewById(R.id.chat_item_time);
                lastRead = view.findViewById(R.id.chat_item_lastread);
                image = view.findViewById(R.id.chat_item_image);
                imageOverlay = view.findViewById(R.id.chat_item_attachment_overlay);
                mapView = view.findViewById(R.id.chat_item_mapview);
                progressBar = view.findViewById(R.id.chat_item_attachment_progressbar);
                userImage = view.findViewById(R.id.chat_item_user_image);
                userName = view.findViewById(R.id.chat_item_username);
            }

            /**
             * The click reports the row view even when the image or map inside it is tapped.
             */
            public void bind(final ConversationMessage item, final OnItemClickListener listener) {

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        listener.onItemClick(item, itemView);
                    }
                });
            }
        }

        /**
         * Holds its own player and source, which stay with the holder across binds.
         */
        private class ChatAudioViewHolder extends RecyclerView.ViewHolder {

            PlayerControlView playerControlView;
            SimpleExoPlayer player;
            MediaSource mMediaSource;
            ImageView userImage;
            TextView userName;
            TextView timeAgo;
            ImageView lastRead;

            Player.EventListener playerEventListener;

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

        /**
         * Implements ToroPlayer so the container decides when this row's video plays, pauses and
         * releases.
         */
        private class ChatVideoViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {

            PlayerView video;
            FrameLayout lo;
            TextView timeAgo;
            ImageView lastRead;
            ImageView userImage;
            TextView userName;
            ProgressBar videoProgressBar;

            boolean isMuted = true;
            @Nullable
            ExoPlayerViewHelper helper;
            @Nullable Uri mediaUri; // The URI of the video.

            public ChatVideoViewHolder(View itemView) {

                super(itemView);

                lo = itemView.findViewById(R.id.chat_item_video_lo);
                video = itemView.findViewById(R.id.chat_item_video);
                videoProgressBar = itemView.findViewById(R.id.chat_item_attachment_progressbar);
                timeAgo = itemView.findViewById(R.id.chat_item_time);
                lastRead = itemView.findViewById(R.id.chat_item_lastread);
                userImage = itemView.findViewById(R.id.chat_item_user_image);
                userName = itemView.findViewById(R.id.chat_item_username);

            }

            @NonNull @Override public View getPlayerView() {
                return video;
            }

            @NonNull @Override public PlaybackInfo getCurrentPlaybackInfo() {
                // With no helper yet, SCRAP reports that there is no saved playback state.
                return helper != null ? helper.getLatestPlaybackInfo() : PlaybackInfo.SCRAP;
            }

            @Override public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {

                // The helper is built once from mediaUri and then reused, so bind() must run
                // before the first initialize(). A later URI only takes effect after release()
                // clears the helper.
                if (helper == null) {
                    helper = new ExoPlayerViewHelper(this, mediaUri);
                }

                helper.initialize(container, playbackInfo);
                // Video always starts muted at volume 0, whatever the field isMuted says.
                helper.setVolumeInfo(new VolumeInfo(true, 0.0F));

                helper.addPlayerEventListener(new EventListener() {
                    @Override public void onFirstFrameRendered() {

                    }

                    @Override public void onBuffering() {

                    }

                    @Override public void onPlaying() {

                    }

                    @Override public void onPaused() {

                    }

                    // Restarting on completion, together with REPEAT_MODE_ALL in play(), keeps the
                    // clip looping.
                    @Override public void onCompleted() {
                        play();
                    }
                });
            }

            @Override
            public void play() {

                if (helper != null) {

                    helper.play();

                    if (video != null && video.getPlayer() != null) {
                        video.getPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                    }
                }

                // The progress bar is hidden only while playing and shown again on pause and
                // release, so it marks every non-playing state.
                videoProgressBar.setVisibility(View.GONE);
            }

            @Override public void pause() {

                if (helper != null) {
                    helper.pause();
                }

                videoProgressBar.setVisibility(View.VISIBLE);
            }

            @Override public boolean isPlaying() {
                return helper != null && helper.isPlaying();
            }

            @Override public void release() {

                if (helper != null) {

                    helper.release();
                    // Clearing the helper makes the next initialize() build a fresh one with the
                    // current mediaUri.
                    helper = null;

                    videoProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean wantsToPlay() {
                // Requests playback only when at least 85% of the row is visible inside its
                // parent.
                return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
            }

            @Override
            public int getPlayerOrder() {
                // The container orders candidate players by adapter position, so earlier rows win.
                return getAdapterPosition();
            }

            @NonNull @Override
            public String toString() {
                // Identifies the holder in logs by hash and current position.
                return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
            }

            /**
             * Only stores the URI; playback picks it up when a helper is next created.
             */
            void bind(@NonNull Uri uri) {
                this.mediaUri = uri;
            }
        }

        private class ChatUserViewHolder extends RecyclerView.ViewHolder {

            ImageView userImage;
            TextView text;

            public ChatUserViewHolder(View view) {

                super(view);

                userImage = view.findViewById(R.id.chat_item_user_image);
                text = view.findViewById(R.id.chat_item_user_text);
            }
        }

        private class ChatTimeViewHolder extends RecyclerView.ViewHolder {

            TextView time;

            public ChatTimeViewHolder(View view) {

                super(view);

                time = view.findViewById(R.id.chat_item_time);
            }
        }

        /**
         * Sets up audio playback and the time label for an audio message.
         */
        private void buildFastAudio(final ChatAudioViewHolder holder, final ConversationMessage item) {

            // Builds player and source only when either is missing. A holder that already has both
            // keeps them, and this path is the only one that sets the time label.
            if (holder.player == null || holder.mMediaSource == null) {

                DataSource.Factory dataSourceFactory;

                // A message still loading plays from its local file path; otherwise the URL is
                // composed from the stored base URL, the group id and the message text as file
                // name.
                if (item.isLoading()) {

                    dataSourceFactory = new DefaultDataSourceFactory(GroupChatActivity.this, Util.getUserAgent(GroupChatActivity.this,
                            GroupChatActivity.this.getString(R.string.app_name)));
                    holder.mMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(item.getFile().getPath()));

                } else {

                    dataSourceFactory = new DefaultDataSourceFactory(GroupChatActivity.this, Util.getUserAgent(GroupChatActivity.this,
                            GroupChatActivity.this.getString(R.string.app_name)));
                    holder.mMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mPreferenceManager.getString("s3_user_url", "")
                            + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/" + item.getText() + getURLEnding(item.getType())));
                }

                holder.playerEventListener = new Player.EventListener() {
                    @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        Log.i(TAG, "onPlayerStateChanged playbackState=" + playbackState);
                    }
                };

                holder.player = ExoPlayerFactory.newSimpleInstance(GroupChatActivity.this);
                holder.player.addListener(holder.playerEventListener);
                holder.player.addListener(holder.playerEventListener);
                holder.playerControlView.setPlayer(holder.player);

                // Prepared but not started: the user starts audio from the controls, and it plays
                // once with no repeat.
                holder.player.prepare(holder.mMediaSource);
                holder.player.setRepeatMode(Player.REPEAT_MODE_OFF);
                holder.player.setPlayWhenReady(false);

                try {

                    // Parsing runs before the empty check, so an empty or malformed date throws
                    // here. The catch leaves the label unchanged.
                    long ago = TimeFormats.FORMATTERXUTC.parseMillis(item.getCreated());
                    holder.timeAgo.setText((TextUtils.isEmpty(item.getCreated()) ? "" : mFormatShort.format(new Date(ago))));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Row for message types this build cannot show; tapping it opens the app's store page.
         */
        private void buildUnknown(ChatTextViewHolder viewHolder, final ConversationMessage item) {

            // The resource string holds markup, so it is rendered through Html rather than set as
            // plain text.
            viewHolder.text.setText(Html.fromHtml(GroupChatActivity.this.getString(R.string.chat_unknown_text)));
            viewHolder.text.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final String appPackageName = GroupChatActivity.this.getPackageName(); // getPackageName() from Context or Activity object
                    // The market scheme needs a store app; without one, ActivityNotFoundException
                    // falls back to the web store page.
                    try {
                        GroupChatActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        GroupChatActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            try {

                long ago = TimeFormats.FORMATTERXUTC.parseMillis(item.getCreated());
                viewHolder.timeAgo.setText((TextUtils.isEmpty(item.getCreated()) ? "" : mFormatShort.format(new Date(ago))));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists person suggestions; choosing one inserts the mention, records it and closes the list.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PersonViewHolder viewHolder, int position) {
            final Suggestible suggestible = suggestions.get(position);
            // Suggestions of any other type are skipped, leaving the row's views as they were
            // bound before.
            if (suggestible instanceof UserLink) {
                final UserLink link = (UserLink) suggestible;
                viewHolder.name.setText(link.getNickname());
                // Location reads "country, city", with the country name looked up from its code.
                viewHolder.location.setText(mGeneralManager.getCountryName(link.getCountryCode()) + ", " + link.getCity());

                // A team id stored as the literal text "null" is treated as absent. INVISIBLE
                // keeps the flag's space so rows stay aligned.
                if (!TextUtils.isEmpty(link.getTeamId()) && !link.getTeamId().equalsIgnoreCase("null")) {

                    viewHolder.flag.setVisibility(View.VISIBLE);

                    GlideApp.with(GroupChatActivity.this)
                            .asDrawable()
                            .error(R.color.grey3)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerInside()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(mPreferenceManager.getString("s3_asset_url", "")+"teams/" + link.getTeamId() + "/image_t_xxs.png")
                            .into(viewHolder.flag);

                } else {
                    viewHolder.flag.setVisibility(View.INVISIBLE);
                }

                // Both ids are needed to build the picture URL. The fallback also resets a
                // recycled row that showed another user's image.
                if (!TextUtils.isEmpty(link.getUserId()) && !TextUtils.isEmpty(link.getPictureId())) {
                    GlideApp.with(GroupChatActivity.this)
                            .asDrawable()
                            .error(R.drawable.ic_profileimage_feed)
                            .placeholder(R.drawable.ic_profileimage_feed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .circleCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                            .load(mPreferenceManager.getString("s3_user_url", "") + link.getUserId() + "/profile/" + link.getPictureId() + "_r120.png")
                            .into(viewHolder.userImage);
                } else {
                    viewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        mText.insertMention(link);
                        // Sets the span from the caret after the mention is inserted. Example:
                        // caret at 10 and nickname length 3 give start 6 and end 10, one character
                        // wider than the nickname alone.
                        link.setStartIndex((mText.getSelectionStart() - 1) - link.getNickname().length());
                        // End is taken before the trailing space is inserted, so the stored span
                        // never includes that space.
                        link.setEndIndex(mText.getSelectionStart());
                        // Insert a space after the person mention
                        mText.getText().insert(mText.getSelectionStart(), " ");
                        // Each chosen mention is kept with its indexes; nothing here removes
                        // entries when the text is later edited.
                        mLinks.add(link);
                        // Drops the suggestion list before hiding the panel, so no stale rows
                        // reappear when it is next shown.
                        mUserRecycler.setAdapter(null);
                        displaySuggestions(false);
                        mText.requestFocus();
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    /**
     * Lists hashtag suggestions; choosing one inserts it into the input and closes the list.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public HashtagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HashtagViewHolder viewHolder, int position) {
            final Suggestible suggestible = suggestions.get(position);
            // Non-hashtag suggestions are skipped, so their rows keep whatever they last showed.
            if (suggestible instanceof HashtagItem) {
                final HashtagItem hashtag = (HashtagItem) suggestible;
                viewHolder.hashtag.setText(hashtag.getHashtag());
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Unlike person mentions, hashtags are not recorded with indexes.
                        mText.insertMention(hashtag);
                        mUserRecycler.setAdapter(null);
                        displaySuggestions(false);
                        mText.requestFocus();
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    private class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(View v) {

            super(v);

            hashtag = v.findViewById(R.id.item_hashtag_text);
        }
    }

    private class PersonViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;

        public PersonViewHolder(View v) {

            super(v);

            name = v.findViewById(R.id.user_link_name);
            location = v.findViewById(R.id.user_link_location);
            userImage = v.findViewById(R.id.user_link_image);
            flag = v.findViewById(R.id.user_link_flag);
        }
    }

    private class EmojiViewHolder extends RecyclerView.ViewHolder {

        ImageView gif;

        public EmojiViewHolder(View v) {

            super(v);

            gif = v.findViewById(R.id.emoji_item);
        }
    }

    /**
     * Grid adapter for group pictures using the classic convertView and tag holder pattern.
     */
    private class ProfileImageGalleryAdapter extends BaseAdapter {

        List<Picture> pictures;
        int rel;

        /**
         * rel selects the URL segment passed to getURLRelParam for every picture in this gallery.
         */
        public ProfileImageGalleryAdapter(List<Picture> _images, int _rel) {
            pictures = _images;
            rel = _rel;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Picture image = pictures.get(position);
            final ProfileImagesViewHolder holder;

            // Inflates only when no view is recycled; the holder rides in the view's tag so reused
            // views skip the lookups.
            if (convertView == null) {

                holder = new ProfileImagesViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.item_image, null);

                holder.image = convertView.findViewById(R.id.item_image);

                convertView.setTag(holder);

            } else {
                holder = (ProfileImagesViewHolder) convertView.getTag();
            }

            // Both the group id and the image id must be present to form the URL; otherwise the
            // image is removed from layout.
            if (!TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(image.getImageId())) {

                holder.image.setVisibility(View.VISIBLE);

                // URL is the stored user base URL, then group id, then the segment for rel, then
                // image id and ".jpg".
                GlideApp.with(GroupChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.drawable.bg_placeholder_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "")+mConversation.getGroupItem().getGroupId()+getURLRelParam(rel)+image.getImageId()+".jpg")
                        .into(holder.image);


            } else {
                holder.image.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Plain holder kept in the view tag so recycled views skip lookups.
     */
    private class ProfileImagesViewHolder {
        ImageView image;
    }
}
