package com.fentenex.csa.activities;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import im.ene.toro.media.VolumeInfo;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatActivity extends FentenexBaseActivity
        implements  QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG;

    private AudioManager audio;

    private ConversationItem mConversation;

    private SimpleDateFormat mFormatShort;

    /**
     * Binds chat messages to text, image, map, emoticon, typing, video and audio rows. Each build
     * method sets up one row kind and also its timestamp.
     */
    private class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class ChatTextViewHolder extends RecyclerView.ViewHolder {
            TextView text;
            TextView translate;
            TextView timeAgo;
            ImageView lastRead;

            private ChatTextViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.chat_item_text);
                translate = itemView.findViewById(R.id.chat_item_translate);
                timeAgo = itemView.findViewById(R.id.chat_item_time);
                lastRead = itemView.findViewById(R.id.chat_item_lastread);
            }

            /**
             * The whole row forwards taps to the listener along with the bound message.
             */
            public void bind(final ConversationMessage item, final OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(item, itemView);
                    }
                });
            }
        }

        private class ChatImageViewHolder extends RecyclerView.ViewHolder {
            TextView text;
            TextView timeAgo;
            ImageView lastRead;
            ImageView image;
            ImageView imageOverlay;
            MapView mapView;
            ProgressBar progressBar;

            private ChatImageViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.chat_item_text);
                timeAgo = itemView.findViewById(R.id.chat_item_time);
                lastRead = itemView.findViewById(R.id.chat_item_lastread);
                image = itemView.findViewById(R.id.chat_item_image);
                imageOverlay = itemView.findViewById(R.id.chat_item_attachment_overlay);
                mapView = itemView.findViewById(R.id.chat_item_mapview);
                progressBar = itemView.findViewById(R.id.chat_item_attachment_progressbar);
            }

            public void bind(final ConversationMessage item, final OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(item, itemView);
                    }
                });
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Releasing here frees the audio player of a holder leaving the screen. Nulling it
            // matters because buildFastAudio returns early while both player and source are set,
            // so a rebound holder gets a fresh player only after this.
            if (holder instanceof ChatAudioViewHolder) {
                ChatAudioViewHolder vh = (ChatAudioViewHolder) holder;
                if (vh.player != null) {
                    vh.player.release();
                    vh.player = null;
                }
            }
            super.onViewRecycled(holder);
        }

        private void buildText(ChatTextViewHolder holder, final ConversationMessage message) {
            holder.text.setText(message.isTranslated() ?
                    message.getTranslatedDescription():message.getText());
            if (message.getUserLinks() != null) {
                int start = 0;
                int end = 0;
                // Spans are matched against the text just set on the view, so offsets follow
                // whichever of the translation or the original is shown.
                String text = holder.text.getText().toString();

                // Create a new SpannableString
                SpannableString spannableStr = new SpannableString(text);

                for (final UserLink link : message.getUserLinks()) {
                    String name = link.getNickname();
                    // Each nickname is searched from the end of the previous match, so repeated
                    // names get spans in link order. For "hi Ann and Ann" with links [Ann, Ann],
                    // the first span is 3–6 and the second search starts at 6, giving 11–14. If a
                    // name is not found, start falls back to 0.
                    start = text.indexOf(name, end) >= 0 ? text.indexOf(name, end) : 0;
                    // End is clamped to the text length so setSpan is never given an end past the
                    // string.
                    end = start + name.length() <= text.length() ? start + name.length(): text.length();

                    ClickableSpan clickable = new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            googleAnalyticsSendEvent("GroupConversation", "userTag", null);
                            Class<?> cls = ProfileActivity.class;
                            // Opens the user's own profile screen when the tagged id equals the
                            // stored uid, and the public profile screen otherwise.
                            if (mPreferenceManager.getString("uid", "").equals(link.getUserId()))
                                cls = ProfileMyActivity.class;
                            Intent intent = new Intent(ChatActivity.this, cls);
                            intent.putExtra("Profile",
                                    new ProfileItem(link.getUserId(),
                                            link.getNickname(),
                                            link.getPictureId(),
                                            (short) 0,
                                            (short) 0,
                                            (short) 0,
                                            (int) 0,
                                            null,
                                            link.getCountryCode(),
                                            false,
                                            false,
                                            false,
                                            false,
                                            false,
                                            null,
                                            (int) 0,
                                            (int) 0,
                                            null,
                                            0,
                                            0,
                                            0,
                                            new int[0]));
                            startActivity(intent);
                        }
                    };
                    spannableStr.setSpan(clickable, start, end, 0);
                }

                holder.text.setText(spannableStr);
                // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
                holder.text.setMovementMethod(new LinkMovementMethod());
            }

            Linkify.addLinks(holder.text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(holder.text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(holder.text, AppRegex.SCHEME_PATTEN, "csa://");
            // Set again on every bind; a hashtag tap opens HashtagActivity with the tapped tag.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String tag) {
                    googleAnalyticsSendEvent("GroupConversation", "Hashtag", null);
                    Intent intent = new Intent(ChatActivity.this,
                            HashtagActivity.class);
                    intent.putExtra("HashTag", tag);
                    startActivity(intent);
                }
            });

            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the original text even while the translation is displayed.
                    ClipData clip = ClipData.newPlainText("App chat", message.getText());
                    clipboard.setPrimaryClip(clip);
                    mGeneralManager.playSound(-1, 1);
                    Toast.makeText(ChatActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long press unconsumed, so lifting the finger can
                    // still deliver a normal click after the copy.
                    return false;
                }
            });

            // Any failure to parse the creation time is caught and printed so the rest of the bind
            // still runs; timeAgo then keeps its previous text.
            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildTranslate(ChatTextViewHolder holder, final ConversationMessage message) {
            holder.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleAnalyticsSendEvent("Conversation", "translate", null);
                    // With no text there is nothing to translate, so the tap only logs the event.
                    if (TextUtils.isEmpty(message.getText()))
                        return;

                    // Going back to the original needs no request; flipping the flag and
                    // refreshing the list redraws the row.
                    if (message.isTranslated()) { /* see original */
                        message.setTranslated(false);
                        notifyDataSetChanged();
                    } else {
                        // With no cached translation a request is sent and the flag is left
                        // unchanged. A cached one is shown at once.
                        if (TextUtils.isEmpty(message.getTranslatedDescription()))
                            mDataManager.requestFeedTranslation(message.getText(), message.getId());
                        else {
                            message.setTranslated(true);
                            notifyDataSetChanged();
                        }
                        googleAnalyticsSendEvent("Chat", "Translate", null);
                    }
                }
            });
            // The label offers the opposite of what is displayed.
            if (message.isTranslated()) {
                holder.translate.setText(R.string.see_original);
            } else {
                holder.translate.setText(R.string.see_translation);
            }
        }

        private void buildImage(final ChatImageViewHolder holder, final ConversationMessage message) {
            // A loading message shows a grey placeholder. A remote image loads only when both the
            // sender id and the file name in the text are present; otherwise the image is left as
            // it was.
            if (message.isLoading()) {
                holder.image.setImageResource(R.color.grey3);
            } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_missing_img)
                        .placeholder(R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) +
                                getURLRelParam(3) + message.getText() + getURLEnding(message.getType()))
                        .into(holder.image);
            }

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildMap(ChatImageViewHolder holder, final ConversationMessage message) {
            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(message.getAddress());
            // Some layouts have no map view, so the map part is skipped there.
            if (holder.mapView != null) {
                holder.mapView.setVisibility(View.VISIBLE);
                // A MapView must get onCreate before getMapAsync; null because there is no saved
                // state for a list row.
                holder.mapView.onCreate(null);
                holder.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        MapsInitializer.initialize(getApplicationContext());
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(message.getLatitude(), message.getLongitude()))
                                .title(message.getAddress())
                        );
                        // Zoom 15 centres the camera on the same point as the marker.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(message.getLatitude(), message.getLongitude()), 15));
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                });
            }

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildEmoticon(ChatImageViewHolder holder, final ConversationMessage message) {
            // Emoticons are drawn as a square sized by chat_emoji_size.
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_emoji_size)
                    , getResources().getDimensionPixelSize(R.dimen.chat_emoji_size)));

            GlideApp.with(ChatActivity.this)
                    .asDrawable()
                    .load(getResources().getIdentifier(message.getText(), "drawable", getPackageName()))
                    .into(holder.image);

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "" :
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Typing indicator: an animated GIF at a fixed size, with no timestamp because it is not a
         * stored message.
         */
        private void buildTyping(ChatImageViewHolder holder, final ConversationMessage message) {
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_typing_width)
                    , getResources().getDimensionPixelSize(R.dimen.chat_typing_height)));
            GlideApp.with(ChatActivity.this)
                    .asGif()
                    .load(R.drawable.animated_message_indicator)
                    .into(holder.image);
        }

        private void buildFastVideo(final ChatVideoViewHolder holder, final ConversationMessage message) {
            if (message.isLoading()) {
                // A message still loading plays from its local file; otherwise from the remote
                // URL, built the same way as for images.
                holder.bind(Uri.fromFile(message.getFile()));
            } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                holder.bind(Uri.parse(mPreferenceManager.getString("s3_user_url", "") +
                        (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) +
                        getURLRelParam(3) + message.getText() + getURLEnding(message.getType())));
            }
            holder.lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles mute and keeps the current system stream volume as the level. The
                    // flag flips after the new volume is applied.
                    if (holder.isMuted) {
                        holder.helper.setVolumeInfo(new VolumeInfo(false, audio.getStreamVolume(AudioManager.STREAM_SYSTEM)));
                    } else {
                        holder.helper.setVolumeInfo(new VolumeInfo(true, audio.getStreamVolume(AudioManager.STREAM_SYSTEM)));
                    }
                    holder.isMuted = !holder.isMuted;
                }
            });

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildFastAudio(final ChatAudioViewHolder holder, final ConversationMessage message) {
            // A holder that still has its player and source keeps them. Rebinding it to a
            // different message does not replace the media.
            if (holder.player != null && holder.mMediaSource != null)
                return;

            // A message still loading plays from its local file. Otherwise the URL is the stored
            // base, then the owner's id (own uid when mine, else the conversation's other user),
            // then getURLRelParam(3), the message text and the type ending.
            if (message.isLoading()) {
                holder.mMediaSource = new ExtractorMediaSource.Factory(
                        new DefaultDataSourceFactory(ChatActivity.this, Util.getUserAgent(ChatActivity.this, ChatActivity.this.getString(R.string.app_name)))).
                        createMediaSource(Uri.parse(message.getFile().getPath()));

            } else {
                // Produces DataSource instances through which media data is loaded.
                holder.mMediaSource = new ExtractorMediaSource.Factory(
                        new DefaultDataSourceFactory(ChatActivity.this, Util.getUserAgent(ChatActivity.this, ChatActivity.this.getString(R.string.app_name)))).
                        createMediaSource(Uri.parse(mPreferenceManager.getString("s3_user_url", "") +
                                (message.isMine() ?  mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) +
                                getURLRelParam(3) + message.getText() + getURLEnding(message.getType())));
            }

            holder.playerEventListener = new Player.EventListener() {

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.i(TAG, "onPlayerStateChanged playbackState=" + playbackState);
                }

            };
            // Create the player
            holder.player =
                    ExoPlayerFactory.newSimpleInstance(ChatActivity.this);
            holder.player.addListener(holder.playerEventListener);
            holder.player.addListener(holder.playerEventListener);


            // Controls are attached before prepare so they show the player state from the start.
            holder.playerControlView.setPlayer(holder.player); // add ui controls

            // Prepare the player with the source.
            holder.player.prepare(holder.mMediaSource);
            holder.player.setRepeatMode(Player.REPEAT_MODE_OFF);
            // Prepared but paused; playback starts only from the control view.
            holder.player.setPlayWhenReady(false);

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildUnknown(ChatTextViewHolder holder, final ConversationMessage message) {
            // Unknown message types show a prompt from resources. Tapping it opens this app's Play
            // Store page.
            holder.text.setText(Html.fromHtml(getString(R.string.chat_unknown_text)));
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String appPackageName = getPackageName();
                    try {
                        // The market: scheme needs the store app; without it
                        // ActivityNotFoundException is thrown and the web page is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            try {
                long millis = TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
                holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "":
                        mFormatShort.format(new Date(millis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the tapped message and the row view it was bound to.
     */
    private interface OnItemClickListener {
        void onItemClick(ConversationMessage item, View view);
    }
}
