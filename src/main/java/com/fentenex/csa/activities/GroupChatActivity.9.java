package com.fentenex.csa.activities;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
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
import java.util.TimeZone;

/**
 * Group conversation screen. It also acts as the query, suggestion and visibility callback of the
 * mention input.
 */
public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private ConversationMessages mConversationMessages;
    private SimpleDateFormat mFormatShort;
    private ChatConversationItem mConversation;

    private AudioManager audio;

    /**
     * Binds every message row. The view type chosen per position decides which holder cast and
     * which builders run, so a type and its holder must stay paired.
     */
    private class GroupChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private OnItemClickListener clickListener;

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The position indexes the message list directly, so headers, typing and join/leave
            // rows are themselves entries of that list.
            final ConversationMessage groupMessage = mConversationMessages.getGroupMessages().get(position);
            int viewType = getItemViewType(position);
            // view types as returned by getItemViewType
            switch (viewType) {
                case 11: // received audio
                    final ChatAudioViewHolder mChatAudioViewHolder = (ChatAudioViewHolder) holder;
                    buildUserImage(mChatAudioViewHolder.userImage, groupMessage);
                    mChatAudioViewHolder.userName.setVisibility(View.VISIBLE);
                    mChatAudioViewHolder.userName.setText(groupMessage.getUsername());
                    buildFastAudio(mChatAudioViewHolder, groupMessage);
                    break;
                case 9: // received video
                    final ChatVideoViewHolder mChatVideoViewHolder = (GroupChatActivity.ChatVideoViewHolder) holder;
                    buildUserImage(mChatVideoViewHolder.userImage, groupMessage);
                    mChatVideoViewHolder.userName.setVisibility(View.VISIBLE);
                    mChatVideoViewHolder.userName.setText(groupMessage.getUsername());
                    buildFastVideo(mChatVideoViewHolder, groupMessage);
                    break;
                case 2: // sent text
                    final ChatTextViewHolder mChatTextViewHolder = (ChatTextViewHolder) holder;
                    buildText(mChatTextViewHolder, groupMessage);
                    // INVISIBLE rather than GONE keeps the read marker's space, so sent rows keep
                    // the same width whether read or not.
                    mChatTextViewHolder.lastRead.setVisibility(groupMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    mChatTextViewHolder.bind(groupMessage, clickListener);
                    break;
                case 1: // received text
                    final ChatTextViewHolder mChatTextViewHolderU = (ChatTextViewHolder) holder;
                    buildUserImage(mChatTextViewHolderU.userImage, groupMessage);
                    mChatTextViewHolderU.userName.setVisibility(View.VISIBLE);
                    mChatTextViewHolderU.userName.setText(groupMessage.getUsername());
                    buildText(mChatTextViewHolderU, groupMessage);
                    buildTranslate(mChatTextViewHolderU, groupMessage);
                    mChatTextViewHolderU.bind(groupMessage, clickListener);
                    break;
                case 3: // received image
                case 5:
                    final ChatImageViewHolder mChatImageViewHolderU = (GroupChatActivity.ChatImageViewHolder) holder;
                    buildUserImage(mChatImageViewHolderU.userImage, groupMessage);
                    mChatImageViewHolderU.userName.setVisibility(View.VISIBLE);
                    mChatImageViewHolderU.userName.setText(groupMessage.getUsername());
                    buildImage(mChatImageViewHolderU, groupMessage);
                    // Types 5 and 3 share one layout. The overlay is shown only for 5.
                    mChatImageViewHolderU.imageOverlay.setVisibility(viewType == 5 ? View.VISIBLE : View.GONE);
                    mChatImageViewHolderU.bind(groupMessage, clickListener);
                    break;
                case 6: // sent image
                case 4:
                    final ChatImageViewHolder mChatImageViewHolderS = (GroupChatActivity.ChatImageViewHolder) holder;
                    buildImage(mChatImageViewHolderS, groupMessage);
                    mChatImageViewHolderS.lastRead.setVisibility(groupMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    // Types 6 and 4 share one layout. The overlay is shown only for 6, and a
                    // progress bar is shown while the message is still uploading.
                    mChatImageViewHolderS.imageOverlay.setVisibility(viewType == 6 ? View.VISIBLE : View.GONE);
                    mChatImageViewHolderS.progressBar.setVisibility(groupMessage.isLoading() ? View.VISIBLE : View.GONE);
                    mChatImageViewHolderS.bind(groupMessage, clickListener);
                    break;
                case 7: // received location
                    final GroupChatActivity.ChatImageViewHolder mChatMapViewHolderU = (GroupChatActivity.ChatImageViewHolder) holder;
                    buildUserImage(mChatMapViewHolderU.userImage, groupMessage);
                    mChatMapViewHolderU.userName.setVisibility(View.VISIBLE);
                    mChatMapViewHolderU.userName.setText(groupMessage.getUsername());
                    buildMap(mChatMapViewHolderU, groupMessage);
                    break;
                case 8: // sent location
                    final GroupChatActivity.ChatImageViewHolder mChatMapViewHolderS = (GroupChatActivity.ChatImageViewHolder) holder;
                    buildMap(mChatMapViewHolderS, groupMessage);
                    mChatMapViewHolderS.lastRead.setVisibility(groupMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 10: // sent video
                    final GroupChatActivity.ChatVideoViewHolder mChatVideoViewHolderS = (GroupChatActivity.ChatVideoViewHolder) holder;
                    buildFastVideo(mChatVideoViewHolderS, groupMessage);
                    mChatVideoViewHolderS.lastRead.setVisibility(groupMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 12: // sent audio
                    final GroupChatActivity.ChatAudioViewHolder mChatAudioViewHolderS = (GroupChatActivity.ChatAudioViewHolder) holder;
                    buildFastAudio(mChatAudioViewHolderS, groupMessage);
                    mChatAudioViewHolderS.lastRead.setVisibility(groupMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 40: // unknown type
                    final GroupChatActivity.ChatTextViewHolder mChatViewHolderUnd = (GroupChatActivity.ChatTextViewHolder) holder;
                    buildUnknown(mChatViewHolderUnd,groupMessage);
                    break;
                case 13: // received emoticon
                    final GroupChatActivity.ChatImageViewHolder mChatEmoticonViewHolderU = (GroupChatActivity.ChatImageViewHolder) holder;
                    buildUserImage(mChatEmoticonViewHolderU.userImage, groupMessage);
                    mChatEmoticonViewHolderU.userName.setVisibility(View.VISIBLE);
                    mChatEmoticonViewHolderU.userName.setText(groupMessage.getUsername());
                    buildEmoticon(mChatEmoticonViewHolderU,groupMessage);
                    break;
                case 14: // sent emoticon
                    final GroupChatActivity.ChatImageViewHolder mChatEmoticonViewHolderS = (GroupChatActivity.ChatImageViewHolder) holder;
                    buildEmoticon(mChatEmoticonViewHolderS,groupMessage);
                    mChatEmoticonViewHolderS.lastRead.setVisibility(groupMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 16: // user joined or left
                case 15:
                    final ChatUserViewHolder chatUserViewHolder = (ChatUserViewHolder) holder;
                    buildUserAction(chatUserViewHolder, groupMessage);
                    break;
                case 20: // day header
                    final ChatTimeViewHolder chatTimeViewHolder = (ChatTimeViewHolder) holder;
                    long time;
                    if (groupMessage.getCreated() == null){
                        time = 0L;
                    } else {
                        time = TimeFormats.FORMATTERXUTC.parseMillis(groupMessage.getCreated());
                    }
                    // A row counts as "Today" only if its shifted time is within the last 24 h
                    // (86,400,000 ms), not within the current calendar day. The local zone offset
                    // is added to the parsed millis both here and when formatting. With a +1 h
                    // zone that offset is 3,600,000 ms. A null created time gives 0, which is
                    // always older than a day, so the header then shows a relative span.
                    if ((System.currentTimeMillis() - (time + TimeZone.getDefault().getOffset(time))) > 24*60*60*1000) {
                        chatTimeViewHolder.time.setText(DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time)));
                    } else {
                        chatTimeViewHolder.time.setText("Today");
                    }
                    break;
                case 30: // typing indicator
                    buildTyping((GroupChatActivity.ChatImageViewHolder) holder, groupMessage);
                    break;
            }
        }

        @Override
        public void onViewRecycled(final RecyclerView.ViewHolder holder) {
            // release the audio player of a recycled row
            if (holder instanceof ChatAudioViewHolder){
                final ChatAudioViewHolder toroPlayerViewHolder = (ChatAudioViewHolder) holder;
                if (toroPlayerViewHolder.player != null) {
                    toroPlayerViewHolder.player.release();
                    toroPlayerViewHolder.player = null;
                }
            }
            super.onViewRecycled(holder);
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

        private class ChatTimeViewHolder extends RecyclerView.ViewHolder {
            TextView time;

            public ChatTimeViewHolder(View itemView) {
                super(itemView);
                time = itemView.findViewById(R.id.chat_item_time);
            }
        }

        private void buildUserImage(ImageView imageView, final ConversationMessage conversationMessage) {
            imageView.setVisibility(View.VISIBLE);
            // An avatar is loaded only when both the user id and the image id are present.
            // Otherwise the default profile drawable is shown.
            if (!TextUtils.isEmpty(conversationMessage.getUserId()) && !TextUtils.isEmpty(conversationMessage.getUserImageId())) {
                GlideApp.with(GroupChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.color.transparent)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + conversationMessage.getUserId() + getURLRelParam(1) + conversationMessage.getUserImageId() + "_r80.png")
                        .into(imageView);
            }else
                imageView.setImageResource(R.drawable.ic_profileimage_feed);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("GroupConversation", "ViewProfile", null);
                    Intent profileIntent;
                    // Tapping one's own avatar opens the own-profile screen. Everyone else opens
                    // the public profile.
                    if (mPreferenceManager.getString("uid", "").equals(conversationMessage.getUserId())) {
                        profileIntent = new Intent(GroupChatActivity.this, ProfileMyActivity.class);
                    } else {
                        profileIntent = new Intent(GroupChatActivity.this, ProfileActivity.class);
                    }
                    // Only the id, name and image id are filled. All other profile fields are
                    // passed as zero, null or false.
                    ProfileItem mProfileItem = new ProfileItem(conversationMessage.getUserId(), conversationMessage.getUsername(), conversationMessage.getUserImageId(), (short) 0, (short) 0, (short) 0, 0, null, null, false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]);
                    profileIntent.putExtra("Profile", mProfileItem);
                    GroupChatActivity.this.startActivity(profileIntent);
                }
            });
        }

        private void buildText(ChatTextViewHolder chatTextViewHolder, final ConversationMessage groupMessage) {
            if (groupMessage.isTranslated()){
                chatTextViewHolder.text.setText(groupMessage.getTranslatedDescription());
            }else {
                chatTextViewHolder.text.setText(groupMessage.getText());
            }
            if (groupMessage.getUserLinks() != null) {
                String text = chatTextViewHolder.text.getText().toString();
                SpannableString spannableString = new SpannableString(text);
                int last = 0;
                int start, end;
                // Each nickname is searched from the end of the previous match, so repeated
                // nicknames bind to successive occurrences in the order of getUserLinks. For
                // example, "hi Ann and Ann" with two "Ann" links gives spans 3–6 and 11–14.
                for (final UserLink link : groupMessage.getUserLinks()) {
                    String nick = link.getNickname();
                    if (text.indexOf(nick, last) >= 0) {
                        start = text.indexOf(nick, last);
                    } else {
                        start = 0;
                    }
                    // The end is clamped to the text length so setSpan never goes past the text. A
                    // 5-char nick in a 3-char text starting at 0 gives the span 0–3.
                    if ((start + nick.length()) <= (int) text.length()) {
                        end = start + nick.length();
                    } else {
                        end = text.length();
                    }
                    // Moving last to the end of this span is what makes the next search skip past
                    // it. Reordering these steps would attach every duplicate nickname to its
                    // first occurrence.
                    last = end;
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            googleAnalyticsSendEvent("GroupConversation", "userTag", null);
                            Intent profileIntent;
                            if(mPreferenceManager.getString("uid","").equals(link.getUserId()))
                                profileIntent = new Intent(GroupChatActivity.this, ProfileMyActivity.class);
                            else
                                profileIntent = new Intent(GroupChatActivity.this, ProfileActivity.class);
                            // A mention builds the same minimal profile, adding only the country
                            // code from the link.
                            ProfileItem mProfileItem = new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]);
                            profileIntent.putExtra("Profile", mProfileItem);
                            startActivity(profileIntent);
                        }
                    };
                    spannableString.setSpan(clickableSpan, start, end, 0);
                }
                chatTextViewHolder.text.setText(spannableString);
                chatTextViewHolder.text.setMovementMethod(new LinkMovementMethod());
            }

            // The URL, tag and scheme passes run after the mention spans are set, so they work on
            // the already-spanned text of the view.
            Linkify.addLinks(chatTextViewHolder.text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(chatTextViewHolder.text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(chatTextViewHolder.text, AppRegex.SCHEME_PATTEN, "csa://");
            // The listener is set through the class, not on this view, so each bind replaces one
            // shared hashtag listener.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String tag) {
                    googleAnalyticsSendEvent("GroupConversation", "Hashtag", null);
                    Intent hashtagIntent = new Intent(GroupChatActivity.this, HashtagActivity.class);
                    hashtagIntent.putExtra("HashTag", tag);
                    startActivity(hashtagIntent);
                }
            });

            chatTextViewHolder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied text is always the original getText, even while the translation
                    // is shown.
                    ClipData clip = ClipData.newPlainText("App chat", groupMessage.getText());
                    clipboard.setPrimaryClip(clip);
                    mGeneralManager.playSound(-1, 1);
                    Toast.makeText(GroupChatActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                    // Returns false, so the long press is not reported as consumed.
                    return false;
                }
            });

            // Parsing runs before the empty check. If it throws, the label is left as it was,
            // which on a recycled row is the previous message's time.
            try {
                final long time_utc2 = TimeFormats.FORMATTERXUTC.parseMillis(groupMessage.getCreated());
                chatTextViewHolder.timeAgo.setText(TextUtils.isEmpty(groupMessage.getCreated()) ? "" :
                        mFormatShort.format(new Date(time_utc2)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildTranslate(ChatTextViewHolder mChatTextViewHolderU, final ConversationMessage message) {

            mChatTextViewHolderU.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Conversation", "translate", null);
                    // An empty message is never translated, although the first analytics event is
                    // still sent.
                    if (TextUtils.isEmpty(message.getText()))
                        return;
                    // A tap toggles between the original and the translation. If no translation is
                    // cached yet, it only requests one and leaves the flag unchanged. The flag is
                    // never switched on with an empty description.
                    if (message.isTranslated()) {
                        message.setTranslated(false);
                        // notifyDataSetChanged rebinds every row, so the button label below is
                        // refreshed from the new flag.
                        notifyDataSetChanged();
                    } else {
                        if (TextUtils.isEmpty(message.getTranslatedDescription())) {
                            mDataManager.requestFeedTranslation(message.getText(), message.getId());
                        } else {
                            message.setTranslated(true);
                            notifyDataSetChanged();
                        }
                        googleAnalyticsSendEvent("Chat", "Translate", null);
                    }
                }
            });

            if (message.isTranslated()){
                mChatTextViewHolderU.translate.setText(R.string.see_original);
            }else {
                mChatTextViewHolderU.translate.setText(R.string.see_translation);
            }
        }

        private void buildImage(ChatImageViewHolder chatImageViewHolder, ConversationMessage groupMessage) {

            // While an upload is in progress a flat grey fill stands in for the image.
            if (groupMessage.isLoading()){
                chatImageViewHolder.image.setImageResource(R.color.grey3);
            } else {
                // The image URL needs both the group id and the file key kept in getText. If
                // either is empty, nothing is loaded and the view keeps whatever it held before.
                if ((mConversation.getGroupItem() != null) && !TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(groupMessage.getText())) {
                    GlideApp.with(GroupChatActivity.this)
                            .asDrawable()
                            .error(R.drawable.bg_missing_img)
                            .placeholder(R.color.grey3)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                            .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/" + groupMessage.getText() + getURLEnding(groupMessage.getType()))
                            .into(chatImageViewHolder.image);

                }
            }

            try {
                final long time_utc2 = TimeFormats.FORMATTERXUTC.parseMillis(groupMessage.getCreated());
                chatImageViewHolder.timeAgo.setText(TextUtils.isEmpty(groupMessage.getCreated()) ? "" :
                        mFormatShort.format(new Date(time_utc2)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildMap(ChatImageViewHolder chatImageViewHolder, ConversationMessage groupMessage) {
            chatImageViewHolder.image.setVisibility(View.GONE);
            chatImageViewHolder.text.setVisibility(View.VISIBLE);
            chatImageViewHolder.text.setText(groupMessage.getAddress());

            // Location rows without a map view show only the address text.
            if (chatImageViewHolder.mapView != null) {
                chatImageViewHolder.mapView.setVisibility(View.VISIBLE);
                // onCreate is called on every bind before getMapAsync, with no saved state.
                chatImageViewHolder.mapView.onCreate(null);

                chatImageViewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        MapsInitializer.initialize(getApplicationContext());
                        googleMap.addMarker(new MarkerOptions().position(new LatLng(groupMessage.getLatitude(), groupMessage.getLongitude())).title(groupMessage.getAddress()));
                        // Zoom level 15 centred on the message's coordinates, the same point as
                        // the marker.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(groupMessage.getLatitude(), groupMessage.getLongitude()), 15));
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                });
            }

            try {
                final long time_utc2 = TimeFormats.FORMATTERXUTC.parseMillis(groupMessage.getCreated());
                chatImageViewHolder.timeAgo.setText(TextUtils.isEmpty(groupMessage.getCreated()) ? "" :
                        mFormatShort.format(new Date(time_utc2)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildEmoticon(ChatImageViewHolder chatImageViewHolder, ConversationMessage groupMessage) {
            int size = getResources().getDimensionPixelSize(R.dimen.chat_emoji_size);
            // The size is set on every bind because the same holder type is reused for pictures,
            // maps and typing rows with other sizes.
            chatImageViewHolder.image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            GlideApp.with(GroupChatActivity.this)
                    .asDrawable()
                    .load(getResources().getIdentifier(groupMessage.getText(), "drawable", getPackageName()))
                    .into(chatImageViewHolder.image);

            try {
                final long time_utc2 = TimeFormats.FORMATTERXUTC.parseMillis(groupMessage.getCreated());
                chatImageViewHolder.timeAgo.setText(TextUtils.isEmpty(groupMessage.getCreated()) ? "" :
                        mFormatShort.format(new Date(time_utc2)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void buildUserAction(ChatUserViewHolder chatUserViewHolder, ConversationMessage groupMessage) {

            // Only the type "join" gives the joined text. Any other type in these rows shows the
            // left text.
            chatUserViewHolder.text.setText(groupMessage.getType().equals("join") ? String.format(getString(R.string.username_joind_the_group), groupMessage.getUsername()) : String.format(getString(R.string.username_has_left_the_group), groupMessage.getUsername()));

            if (!TextUtils.isEmpty(groupMessage.getUserId()) && !TextUtils.isEmpty(groupMessage.getUserImageId())) {
                GlideApp.with(GroupChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "") + groupMessage.getUserId() + getURLRelParam(1) + groupMessage.getUserImageId() + "_r80.png")
                        .into(chatUserViewHolder.userImage);

            }else
                chatUserViewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
        }

        // shows the animated "is typing" indicator
        private void buildTyping(ChatImageViewHolder chatImageViewHolder, ConversationMessage groupMessage) {
            // The typing row resizes the shared image view to its own width and height before
            // loading the animated indicator as a GIF.
            chatImageViewHolder.image.setLayoutParams(new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.chat_typing_width),
                    getResources().getDimensionPixelSize(R.dimen.chat_typing_height)));
            GlideApp.with(GroupChatActivity.this)
                    .asGif()
                    .load(R.drawable.animated_message_indicator)
                    .into(chatImageViewHolder.image);
        }

        private void buildFastVideo(final ChatVideoViewHolder chatVideoViewHolder, final ConversationMessage groupMessage) {

            // While loading, the video plays from the local file. Once it is sent, it plays from
            // the group URL built the same way as for images. If neither applies, the holder is
            // not rebound.
            if (groupMessage.isLoading()) {
                chatVideoViewHolder.bind(Uri.fromFile(groupMessage.getFile()));
            } else if ((mConversation.getGroupItem() != null) && !TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(groupMessage.getText())) {
                chatVideoViewHolder.bind(Uri.parse(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/" + groupMessage.getText() + getURLEnding(groupMessage.getType())));
            }

            // toggles the video sound
            chatVideoViewHolder.lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VolumeInfo takes the mute flag first. The current system stream volume is
                    // passed in both branches, and only the flag changes.
                    if (chatVideoViewHolder.isMuted) {
                        chatVideoViewHolder.helper.setVolumeInfo(new VolumeInfo(false, audio.getStreamVolume(AudioManager.STREAM_SYSTEM)));
                    } else {
                        chatVideoViewHolder.helper.setVolumeInfo(new VolumeInfo(true, audio.getStreamVolume(AudioManager.STREAM_SYSTEM)));
                    }
                    // The flag is flipped after the new volume is applied, so it always describes
                    // the state just set.
                    chatVideoViewHolder.isMuted = !chatVideoViewHolder.isMuted;
                }
            });

            try {
                final long time_utc2 = TimeFormats.FORMATTERXUTC.parseMillis(groupMessage.getCreated());
                chatVideoViewHolder.timeAgo.setText(!TextUtils.isEmpty(groupMessage.getCreated()) ?
                        mFormatShort.format(new Date(time_utc2)) : "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
