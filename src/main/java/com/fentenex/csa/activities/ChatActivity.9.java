package com.fentenex.csa.activities;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.managers.ChatConnectionManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import im.ene.toro.widget.Container;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.ypresto.qtfaststart.QtFastStart;

/**
 * Chat screen. The three Spyglass interfaces let the input field receive mention queries and show
 * or hide the matching suggestions.
 */
public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG;

    private FentenexEditText mText;
    private Container mChatRecycler;
    private ChatAdapter mChatAdapter;
    private LinearLayoutManagerFixed mChatLayoutManager;
    private ChatConnectionManager mChatConnectionManager;

    /**
     * The message list the chat adapter reads on every bind and count. Any code that changes it
     * must also notify the adapter, or the adapter's positions stop matching the list.
     */
    private ConversationMessages mConversationMessages;

    /**
     * mFile, the two attachment dimensions and mThumbFile are what fastStart hands to the upload;
     * fastStart sets mFile and the dimensions.
     */
    private File mFile;
    private File mThumbFile;
    private int mAttachmentHeight;
    private int mAttachmentWidth;

    /**
     * Backing list for SmartReplyAdapter, read live by position, so replace its contents only
     * together with a notify call.
     */
    private List<String> mSmartReplyMessagesList = new ArrayList<>();

    private interface OnItemClickListener {
        void onItemClick(ConversationMessage conversationMessage, View view);
    }

    private interface OnItemLongClickListener {
        void onItemLongClick(ConversationMessage conversationMessage, View view);
    }

    private static class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView gif;

        public EmojiViewHolder(View v) {
            super(v);
            gif = v.findViewById(com.fentenex.csa.R.id.emoji_item);
        }
    }

    /**
     * Moves the MP4 index to the front of the compressed video, reads its display size from the
     * resulting file, then starts the upload.
     */
    private void fastStart(File compressedFile, UploadMetadata uploadMetadata){
        // FAST START ATOM
        try {
            // The output name is fixed, so each call overwrites the previous fast-start file in
            // the upload directory.
            File outputFile = new File(getUploadDir(), "compressed_fs.mp4");
            if (QtFastStart.fastStart(compressedFile, outputFile))
            {
                Log.e(TAG, "SUCCESS moved MOOV ATOM to beginning of this file...");
                mFile = outputFile;
            }
            else
            {
                Log.e(TAG, "FAILED MOOV ATOM in this FILE");
                // A false return uploads the compressed file as it is.
                mFile = compressedFile;
            }
        }
        catch (QtFastStart.QtFastStartException e)
        {
            Log.e(TAG, e.toString());
        }
        // end FAST START ATOM
        catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        int bitrate;
        int rotation;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The metadata below is read from mFile, the file actually uploaded, so the reported size
        // matches what is sent.
        retriever.setDataSource(mFile.getPath());
        // Each key must be present. extractMetadata returns null for a missing key, and
        // Integer.valueOf then throws NumberFormatException.
        bitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        // rotated videos report width and height swapped
        if (rotation == 0 || rotation == 180) {
            mAttachmentWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mAttachmentHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } else {
            // For example, a clip stored as 1920x1080 with rotation 90 gives width 1080 and height
            // 1920, so the upload carries the size as displayed.
            mAttachmentHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mAttachmentWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "end file size = " + mFile.length() / 1024 + "kb ------- W=" + mAttachmentWidth + " H`=" + mAttachmentHeight + " bitrate`=" + bitrate+ " rotation`=" + rotation);
        // Width and height are the rotation-corrected values from above.
        MediaMetadata mediaMetadata = new MediaMetadata(uploadMetadata.getFile_id(), 2, mAttachmentWidth, mAttachmentHeight);
        mGeneralManager.uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, mediaMetadata,null, null, null);
    }

    private class SmartReplyAdapter extends RecyclerView.Adapter<SmartReplyAdapter.MessageViewHolder> {

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(com.fentenex.csa.R.layout.item_smart_reply, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            holder.bind(mSmartReplyMessagesList.get(position));
        }

        @Override
        public int getItemCount() {
            return mSmartReplyMessagesList.size();
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            private final TextView text;

            MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                text = itemView.findViewById(com.fentenex.csa.R.id.item_smart_reply);
            }

            /**
             * Tapping a suggestion only fills the input field; nothing is sent until the user
             * sends it. The listener is set again on every bind so a recycled row uses its current
             * text.
             */
            private void bind(String message) {
                text.setText(message);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mText.setText(message);
                    }
                });
            }
        }
    }

    /**
     * Emoji picker grid. Each code is a drawable resource name, the analytics label and the
     * message content all at once.
     */
    private class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {

        /**
         * The constructor always replaces this array, so the item count is the length of the array
         * passed in.
         */
        private String[] codes = new String[28];

        public EmojiAdapter(String[] codes) {
            this.codes = codes;
        }

        @NonNull
        @Override
        public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View view = mInflater.inflate(com.fentenex.csa.R.layout.item_emoji, parent, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EmojiViewHolder holder, int position) {
            final String code = codes[position];
            // Null or empty codes are left unbound.
            if (TextUtils.isEmpty(code)) {
                return;
            }
            // The code must match a drawable name in this package for an image to appear.
            holder.gif.setImageResource(getResources().getIdentifier(code, "drawable", getPackageName()));

            holder.gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Conversation", "Emoji", code);
                    // The same random id goes to the server and to the local copy, so both refer
                    // to one message.
                    ConversationMessage conversationMessage = new ConversationMessage(UUID.randomUUID().toString(), code, "emoji", TimeFormats.FORMATTERUTC.format(new Date()), true, false);
                    mChatConnectionManager.sendEmojiMessage(code, conversationMessage.getId());
                    // The message is added locally right after sending, before any reply from the
                    // server, and the list then scrolls to its newest end.
                    mConversationMessages.addMessage(conversationMessage, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();
                    mGeneralManager.playSound(7, 1);
                    closeEmojiKB();
                }
            });
        }

        @Override
        public int getItemCount() {
            return codes.length;
        }
    }

    /**
     * Chat list adapter. Position 0 is the newest message: inserts notify position 0 and every
     * scroll targets 0.
     */
    private class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;
        private static final int VIEW_TEXT_LEFT = 1;
        private static final int VIEW_TEXT_RIGHT = 2;
        private static final int VIEW_IMAGE_LEFT = 3;
        private static final int VIEW_IMAGE_RIGHT = 4;
        private static final int VIEW_VIDEO_LEFT = 5;
        private static final int VIEW_VIDEO_RIGHT = 6;
        private static final int VIEW_MAP_LEFT = 7;
        private static final int VIEW_MAP_RIGHT = 8;
        private static final int VIEW_FASTVIDEO_LEFT = 9;
        private static final int VIEW_FASTVIDEO_RIGHT = 10;
        private static final int VIEW_FASTAUDIO_LEFT = 11;
        private static final int VIEW_FASTAUDIO_RIGHT = 12;
        private static final int VIEW_EMOTICON_LEFT = 13;
        private static final int VIEW_EMOTICON_RIGHT = 14;
        private static final int VIEW_USER_LEFT = 15;
        private static final int VIEW_USER_JOINED = 16;
        private static final int VIEW_TIME = 20;
        private static final int VIEW_TYPING = 30;
        private static final int VIEW_UNKNOWN = 40;

        private SimpleDateFormat timeFormat;
        private LayoutInflater mInflater;

        public ChatAdapter() {
            // UTC keeps a millisecond count formatted as a duration from being shifted by the
            // device time zone. For example, 75,000 ms gives "01:15". Minutes wrap at an hour, so
            // 3,700,000 ms gives "01:40".
            timeFormat = new SimpleDateFormat("mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            mInflater = LayoutInflater.from(ChatActivity.this);
        }

        private void setOnItemClickListener(@NonNull OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        private void setOnItemLongClickListener(@NonNull OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        private class ChatTextViewHolder extends RecyclerView.ViewHolder {
            TextView text;
            TextView translate;
            TextView timeAgo;
            ImageView lastRead;

            private ChatTextViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(com.fentenex.csa.R.id.chat_item_text);
                translate = (TextView) itemView.findViewById(com.fentenex.csa.R.id.chat_item_translate);
                timeAgo = (TextView) itemView.findViewById(com.fentenex.csa.R.id.chat_item_time);
                lastRead = (ImageView) itemView.findViewById(com.fentenex.csa.R.id.chat_item_lastread);
            }

            /**
             * The click listener is set again on every bind so a recycled row reports the message
             * it now shows.
             */
            public void bind(ConversationMessage conversationMessage, OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(conversationMessage, itemView);
                    }
                });
            }
        }

        private class ChatTimeViewHolder extends RecyclerView.ViewHolder {
            TextView time;

            public ChatTimeViewHolder(View view) {
                super(view);
                time = (TextView) view.findViewById(com.fentenex.csa.R.id.chat_item_time);
            }
        }

        private class ChatUserViewHolder extends RecyclerView.ViewHolder {
            ImageView userImage;
            TextView text;

            public ChatUserViewHolder(View view) {
                super(view);
                userImage = view.findViewById(com.fentenex.csa.R.id.chat_item_user_image);
                text = view.findViewById(com.fentenex.csa.R.id.chat_item_user_text);
            }
        }

        public void notifyDataSetChangedAndSCroll() {
            notifyDataSetChanged();
            mChatRecycler.smoothScrollToPosition(0);
        }

        public void remove(int position) {
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {
                // Positions past the end of the list are ignored.
                if (mConversationMessages.getMessages().size() > position) {
                    mConversationMessages.getMessages().remove(position);
                    notifyItemRemoved(position);
                    // Jumps without animation to the newest message.
                    mChatLayoutManager.scrollToPositionWithOffset(0, 0);
                }
            }
        }

        public void add(ConversationMessage conversationMessage) {
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && conversationMessage != null) {
                mConversationMessages.addMessage(conversationMessage, false, false);
                // This assumes addMessage with these flags puts the message at index 0, the only
                // position that is notified.
                notifyItemInserted(0);
                mChatLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        }

        @Override
        public int getItemViewType(int position) {
            String type;
            // Null or missing data maps to VIEW_UNKNOWN without reading a type.
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().get(position) != null) {
                type = mConversationMessages.getMessages().get(position).getType();
            } else {
                return VIEW_UNKNOWN;
            }
            // A message that is present must have a non-null type; a switch on a null String
            // throws NullPointerException.
            switch (type) {
                case "chat":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_TEXT_RIGHT : VIEW_TEXT_LEFT;
                case "image":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_IMAGE_RIGHT : VIEW_IMAGE_LEFT;
                case "video":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_VIDEO_RIGHT : VIEW_VIDEO_LEFT;
                case "location":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_MAP_RIGHT : VIEW_MAP_LEFT;
                case "fast_video":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_FASTVIDEO_RIGHT : VIEW_FASTVIDEO_LEFT;
                case "fast_voice":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_FASTAUDIO_RIGHT : VIEW_FASTAUDIO_LEFT;
                case "emoji":
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_EMOTICON_RIGHT : VIEW_EMOTICON_LEFT;
                // The literals 40, 30 and 20 equal VIEW_UNKNOWN, VIEW_TYPING and VIEW_TIME. Keep
                // them in step if the constants change.
                case "unknown":
                    return 40;
                case "typing":
                    return 30;
                // Join and leave rows have no side, so isMine is not consulted.
                case "join":
                    return VIEW_USER_JOINED;
                case "left":
                    return VIEW_USER_LEFT;
                case "timeDistance":
                    return 20;
                // Unrecognised types are shown as text bubbles on the sender's side.
                default:
                    return mConversationMessages.getMessages().get(position).isMine() ? VIEW_TEXT_RIGHT : VIEW_TEXT_LEFT;
            }
        }

        @Override
        public int getItemCount() {
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {
                return mConversationMessages.getMessages().size();
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type must produce the holder class that onBindViewHolder casts it to.
            // Image, map and video rows share one image layout per side, and the typing row reuses
            // the left emoticon layout.
            switch (viewType) {
                case VIEW_TEXT_LEFT:
                    View view1 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_text_left, parent, false);
                    return new ChatTextViewHolder(view1);
                case VIEW_TEXT_RIGHT:
                    View view2 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_text_right, parent, false);
                    return new ChatTextViewHolder(view2);
                case VIEW_IMAGE_LEFT:
                case VIEW_MAP_LEFT:
                case VIEW_VIDEO_LEFT:
                    View view3 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_image_left, parent, false);
                    return new ChatImageViewHolder(view3);
                case VIEW_IMAGE_RIGHT:
                case VIEW_MAP_RIGHT:
                case VIEW_VIDEO_RIGHT:
                    View view4 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_image_right, parent, false);
                    return new ChatImageViewHolder(view4);
                case VIEW_FASTVIDEO_LEFT:
                    View view5 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_video_left, parent, false);
                    return new ChatVideoViewHolder(view5);
                case VIEW_FASTVIDEO_RIGHT:
                    View view6 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_video_right, parent, false);
                    return new ChatVideoViewHolder(view6);
                case VIEW_FASTAUDIO_LEFT:
                    View view7 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_audio_left, parent, false);
                    return new ChatAudioViewHolder(view7);
                case VIEW_FASTAUDIO_RIGHT:
                    View view8 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_audio_right, parent, false);
                    return new ChatAudioViewHolder(view8);
                case VIEW_EMOTICON_LEFT:
                    View view9 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_emoticon_left, parent, false);
                    return new ChatImageViewHolder(view9);
                case VIEW_EMOTICON_RIGHT:
                    View view10 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_emoticon_right, parent, false);
                    return new ChatImageViewHolder(view10);
                case VIEW_TYPING:
                    View view11 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_emoticon_left, parent, false);
                    return new ChatImageViewHolder(view11);
                case VIEW_USER_LEFT:
                case VIEW_USER_JOINED:
                    View view12 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_user_action, parent, false);
                    return new ChatUserViewHolder(view12);
                case VIEW_TIME:
                    View view13 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_time, parent, false);
                    return new ChatTimeViewHolder(view13);
                // Other view types get the time layout.
                default:
                    View view14 = mInflater.inflate(com.fentenex.csa.R.layout.item_chat_time, parent, false);
                    return new ChatTimeViewHolder(view14);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are pooled by view type, so each type's holder only ever receives rows of
            // that same type.
            final ConversationMessage conversationMessage = mConversationMessages.getMessages().get(position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TEXT_LEFT:
                    buildText((ChatTextViewHolder) holder, conversationMessage);
                    buildTranslate((ChatTextViewHolder) holder, conversationMessage);
                    ((ChatTextViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_TEXT_RIGHT:
                    // Only the sender's own rows show the last-read marker and, for image and
                    // video, the upload progress.
                    buildText((ChatTextViewHolder) holder, conversationMessage);
                    ((ChatTextViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    ((ChatTextViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_IMAGE_LEFT:
                    buildImage((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).imageOverlay.setVisibility(View.GONE);
                    ((ChatImageViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_IMAGE_RIGHT:
                    buildImage((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    ((ChatImageViewHolder) holder).imageOverlay.setVisibility(View.GONE);
                    ((ChatImageViewHolder) holder).progressBar.setVisibility(conversationMessage.isLoading() ? View.VISIBLE : View.GONE);
                    ((ChatImageViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_VIDEO_LEFT:
                    // The overlay is what tells a video row apart from an image row in the shared
                    // layout, so both cases set it.
                    buildImage((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).imageOverlay.setVisibility(View.VISIBLE);
                    ((ChatImageViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                case VIEW_VIDEO_RIGHT:
                    buildImage((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    ((ChatImageViewHolder) holder).imageOverlay.setVisibility(View.VISIBLE);
                    ((ChatImageViewHolder) holder).progressBar.setVisibility(conversationMessage.isLoading() ? View.VISIBLE : View.GONE);
                    ((ChatImageViewHolder) holder).bind(conversationMessage, clickListener);
                    break;
                // Map rows get no click binding.
                case VIEW_MAP_LEFT:
                    buildMap((ChatImageViewHolder) holder, conversationMessage);
                    break;
                case VIEW_MAP_RIGHT:
                    buildMap((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case VIEW_FASTVIDEO_LEFT:
                    buildFastVideo((ChatVideoViewHolder) holder, conversationMessage);
                    break;
                case VIEW_FASTVIDEO_RIGHT:
                    buildFastVideo((ChatVideoViewHolder) holder, conversationMessage);
                    ((ChatVideoViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case VIEW_FASTAUDIO_LEFT:
                    buildFastAudio((ChatAudioViewHolder) holder, conversationMessage);
                    break;
                case VIEW_FASTAUDIO_RIGHT:
                    buildFastAudio((ChatAudioViewHolder) holder, conversationMessage);
                    ((ChatAudioViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case VIEW_EMOTICON_LEFT:
                    buildEmoticon((ChatImageViewHolder) holder, conversationMessage);
                    break;
                case VIEW_TYPING:
                    buildTyping((ChatImageViewHolder) holder, conversationMessage);
                    break;
                case VIEW_EMOTICON_RIGHT:
                    buildEmoticon((ChatImageViewHolder) holder, conversationMessage);
                    ((ChatImageViewHolder) holder).lastRead.setVisibility(conversationMessage.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case VIEW_UNKNOWN:
                    buildUnknown((ChatTextViewHolder) holder, conversationMessage);
                    break;
                case VIEW_TIME:
                    // A missing created time becomes 0, the epoch, which always falls in the
                    // relative-span branch.
                    long time = 0;
                    if (conversationMessage.getCreated() == null) {
                        time = 0;
                    } else {
                        time = TimeFormats.FORMATTERXUTC.parseMillis(conversationMessage.getCreated());
                    }
                    // The device zone offset is added before comparing with now. "Today" means
                    // within the last 24 hours, not the same calendar day, so a message 20 hours
                    // old from the previous evening still shows "Today".
                    if (System.currentTimeMillis() - (time + TimeZone.getDefault().getOffset(time)) > DateUtils.DAY_IN_MILLIS) {
                        ((ChatTimeViewHolder) holder).time.setText(DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time)));
                    } else {
                        ((ChatTimeViewHolder) holder).time.setText("Today");
                    }
                    break;
            }
        }
    }
}
