package com.fentenex.csa.activities;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.google.mlkit.nl.smartreply.SmartReplySuggestion;
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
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

public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener,
        SuggestionsVisibilityManager{

    private static final String TAG;

    private Button mSend;

    private FentenexEditText mText;

    private ImageButton mAttachment;
    private ImageButton mQuickAudio;
    private ImageButton mQuickVideo;
    private ProgressBar mProgressBar;

    private File mFile;
    private File mThumbFile;
    private int mAttachmentWidth;
    private int mAttachmentHeight;
    private boolean mGettingMediaLock;

    //ACTION BAR
    private TextView mToolbarTitle;
    private TextView mToolbarText;
    private ImageView mToolbarImage;

    //RECYCLER
    private Container mChatRecycler;
    private LinearLayoutManagerFixed mChatLayoutManager;
    private GroupChatAdapter mChatAdapter;

    private List<TextMessage> messageList = new ArrayList<>();
    private SmartReplyGenerator smartReply;
    private RecyclerView mSmartReplyRecycler;
    private SmartReplyAdapter mSmartReplyAdapter;
    private List<String> mSmartReplyMessagesList = new ArrayList<>();

    private ChatConnectionManager mChatConnectionManager;
    private ChatConversationItem mConversation;

    private String mGroupImageUrl;

    private ConversationMessages mConversationMessages;

    private interface OnItemClickListener {
        void onItemClick(ConversationMessage message, View view);
    }

    private interface OnItemLongClickListener {
        void onItemLongClick(ConversationMessage message, View view);
    }

    // Marks only the newest own message created at or before the given time as last read
    private void setLastReadTime(long lastReadTime, boolean notify) {
        if (mConversationMessages == null || mConversationMessages.getGroupMessages() == null || mConversationMessages.getGroupMessages().size() <= 0)
            return;

        boolean found = false;
        // Every message other than the single match is cleared, so at most one message carries the
        // flag. The continue skips the clearing for the match. Messages that are not mine are
        // always cleared.
        for (ConversationMessage message : mConversationMessages.getGroupMessages()) {
            if (!found && message.isMine() && TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated()) <= lastReadTime) {
                message.setLastRead(true);
                found = true;
                continue;
            }
            message.setLastRead(false);
        }

        // With notify false the flags change but nothing is redrawn until the adapter is next
        // refreshed.
        if (notify)
            mChatAdapter.notifyDataSetChanged();
    }

    private void handleGetImageError() {
        // The reset is posted to the UI thread so this can be called from a background thread. It
        // hides progress, re-enables send and frees the media lock so another attempt can start.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
                mProgressBar.setVisibility(View.GONE);
                mSend.setEnabled(true);
                mGettingMediaLock = false;
                releaseActionButtons();
            }
        });
    }

    private void updateActionBar() {
        if (mConversation == null || mConversation.getGroupItem() == null)
            return;

        mToolbarTitle.setText(mConversation.getGroupItem().getGroupName() != null ? mConversation.getGroupItem().getGroupName() : "");

        // With one member or fewer the subtitle is left as it was.
        if (mConversation.getGroupItem().getMembersNum() > 1)
            mToolbarText.setText(String.format(getString(R.string.x_members), mConversation.getGroupItem().getMembersNum()));

        // A local image file takes priority, and the remote load is skipped entirely.
        if (mGroupImageUrl != null && new File(mGroupImageUrl).isFile()) {
            mToolbarImage.setImageURI(Uri.fromFile(new File(mGroupImageUrl)));
            return;
        }

        // The remote URL needs both the group id and the image name; without either the default
        // icon is shown. Glide also shows the default icon if the load fails.
        if (!TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(mConversation.getGroupItem().getImageUrl())) {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_group_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4)
                            + mConversation.getGroupItem().getGroupId() + "/"
                            + mConversation.getGroupItem().getImageUrl() + getURLEnding("image"))
                    .into(mToolbarImage);
        } else {
            mToolbarImage.setImageResource(R.drawable.ic_group_default);
        }
    }

    private void lockActionButtons() {
        // The null checks allow calling this before the buttons are bound.
        if (mAttachment != null)
            mAttachment.setEnabled(false);
        if (mQuickAudio != null)
            mQuickAudio.setEnabled(false);
        if (mQuickVideo != null)
            mQuickVideo.setEnabled(false);
    }

    private void releaseActionButtons() {
        // Clearing the media lock here means any path that re-enables the buttons also allows a
        // new media action. lockActionButtons does not set the lock.
        mGettingMediaLock = false;
        if (mAttachment != null)
            mAttachment.setEnabled(true);
        if (mQuickAudio != null)
            mQuickAudio.setEnabled(true);
        if (mQuickVideo != null)
            mQuickVideo.setEnabled(true);
    }

    private void generateSmartReply() {
        try {
            smartReply.suggestReplies(messageList)
                    .addOnSuccessListener(new OnSuccessListener<SmartReplySuggestionResult>() {
                        @Override
                        public void onSuccess(SmartReplySuggestionResult result) {
                            // An unsupported language leaves the previous suggestions on screen.
                            // Statuses other than these two are ignored.
                            if (result.getStatus() == SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE) {
                                Log.e(TAG, "suggestion STATUS_NOT_SUPPORTED_LANGUAGE");
                            } else if (result.getStatus() == SmartReplySuggestionResult.STATUS_SUCCESS) {
                                // A new list is assigned instead of clearing the old one. The
                                // adapter reads this field on every call, so it sees the
                                // replacement.
                                mSmartReplyMessagesList = new ArrayList<>();
                                for (SmartReplySuggestion suggestion : result.getSuggestions()) {
                                    mSmartReplyMessagesList.add(suggestion.getText());
                                    Log.e(TAG, "suggestion added " + suggestion.getText());
                                }
                                mSmartReplyRecycler.setVisibility(mSmartReplyMessagesList.size() > 0 ? View.VISIBLE : View.GONE);
                                mSmartReplyAdapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "suggestion exception " + e);
                        }
                    });
        } catch (Exception e) {
            // This catch only covers exceptions thrown while starting the request. Failures of the
            // task itself reach the failure listener above.
            e.printStackTrace();
            Log.e(TAG, "suggestion ERROR " + e);
        }
    }

    private void uploadAttachment() {
        // Without a group id nothing is locked or requested.
        if (mConversation == null || mConversation.getGroupItem() == null || TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()))
            return;

        // Button state must change on the UI thread, so the lock is posted. The metadata request
        // below is issued without waiting for it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockActionButtons();
            }
        });

        mDataManager.requestUploadMetadata(7, mConversation.getGroupItem().getGroupId());
    }

    // Moves the MOOV atom to the start of the video so it can be streamed, then uploads it
    private void fastStart(File file, UploadMetadata metadata) {
        try {
            File outputFile = new File(getUploadDir(), "compressed_fs.mp4");
            // The output always has the fixed name compressed_fs.mp4 in the upload dir, so each
            // call overwrites the previous one. When fastStart returns false, the source file is
            // uploaded unchanged.
            if (QtFastStart.fastStart(file, outputFile)) {
                Log.e(TAG, "Added MOOV at beging of this file...");
                mFile = outputFile;
            } else {
                Log.e(TAG, "FAIL MOOV present in this FILE");
                mFile = file;
            }
        } catch (QtFastStart.QtFastStartException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        // Dimensions and bitrate are read from mFile, the file that is actually uploaded, not from
        // the file argument.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mFile.getPath());
        int bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        // Only 0 and 180 count as upright. Any other rotation, such as 90 or 270, swaps the sides,
        // so a 1920x1080 stream recorded at 90 degrees is stored as width 1080 and height 1920.
        boolean rotated = rotation != 0 && rotation != 180;
        mAttachmentWidth = Integer.parseInt(retriever.extractMetadata(rotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        mAttachmentHeight = Integer.parseInt(retriever.extractMetadata(rotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sizes are logged in kilobytes by integer division, so a 1500-byte file shows as 1kb.
        Log.e(TAG, "end file size = " + mFile.length() / 1024L + "kb ------- W=" + mAttachmentWidth + " H`=" + mAttachmentHeight + " bitrate`=" + bitrate + " rotation`=" + rotation);

        mGeneralManager.uploadWithTransferUtility(mFile, mThumbFile, metadata,
                new MediaMetadata(metadata.getFile_id(), 2, mAttachmentWidth, mAttachmentHeight), null, null, null);
    }

    private class GroupChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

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

        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;

        public GroupChatAdapter() {
            super();
            // Durations in milliseconds are formatted in UTC so no zone offset is added: 75000 ms
            // gives "01:15". Hours are dropped, so 3675000 ms also gives "01:15".
            timeFormat = new SimpleDateFormat("mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            mInflater = LayoutInflater.from(GroupChatActivity.this);
        }

        private void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        private void setOnItemLongClickListener(OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        public void notifyDataSetChangedAndSCroll() {
            notifyDataSetChanged();
            // Position 0 holds the newest message, so this scrolls to the latest entry.
            mChatRecycler.smoothScrollToPosition(0);
        }

        public void remove(int position){
            // Positions at or past the end of the list are ignored.
            if (mConversationMessages == null || mConversationMessages.getGroupMessages() == null || mConversationMessages.getGroupMessages().size() <= 0 || mConversationMessages.getGroupMessages().size() <= position)
                return;

            mConversationMessages.getGroupMessages().remove(position);

            notifyItemRemoved(position);

            // After a removal the list snaps to the newest message without animation.
            mChatLayoutManager.scrollToPositionWithOffset(0,0);

        }

        public void add(ConversationMessage message){
            if (mConversationMessages == null || mConversationMessages.getGroupMessages() == null || message == null)
                return;

            mConversationMessages.addGroupMessage(message,false,false);

            // This index must match where addGroupMessage places the message. Position 0 is the
            // newest row, so the view jumps there after the insert.
            notifyItemInserted(0);

            mChatLayoutManager.scrollToPositionWithOffset(0,0);

        }


        @Override
        public int getItemViewType(int position) {

            // A null entry maps to VIEW_UNKNOWN, which onCreateViewHolder draws with the time
            // layout.
            if (mConversationMessages == null || mConversationMessages.getGroupMessages() == null || mConversationMessages.getGroupMessages().get(position) == null)
                return GroupChatAdapter.VIEW_UNKNOWN;

            // Content messages pick a side by isMine. System rows (time, join, left, typing,
            // unknown) have no side. Any unrecognised type string is drawn as a text bubble.
            switch (mConversationMessages.getGroupMessages().get(position).getType()) {
                case "timeDistance":
                    return GroupChatAdapter.VIEW_TIME;
                case "chat":
                    return mConversationMessages.getGroupMessages().get(position).isMine() ? GroupChatAdapter.VIEW_TEXT_RIGHT : GroupChatAdapter.VIEW_TEXT_LEFT;
                case "image":
                    return mConversationMessages.getGroupMessages().get(position).isMine() ? GroupChatAdapter.VIEW_IMAGE_RIGHT : GroupChatAdapter.VIEW_IMAGE_LEFT;
                case "video":
                    return mConversationMessages.getGroupMessages().get(position).isMine() ? GroupChatAdapter.VIEW_VIDEO_RIGHT : GroupChatAdapter.VIEW_VIDEO_LEFT;
                case "location":
                    return mConversationMessages.getGroupMessages().get(position).isMine() ? GroupChatAdapter.VIEW_MAP_RIGHT : GroupChatAdapter.VIEW_MAP_LEFT;
                case "fast_video":
                    return mConversationMessages.getGroupMessages().get(position).isMine() ? GroupChatAdapter.VIEW_FASTVIDEO_RIGHT : GroupChatAdapter.VIEW_FASTVIDEO_LEFT;
                case "fast_voice":
                    return mConversationMessages.getGroupMessages().get(position).isMine() ? GroupChatAdapter.VIEW_FASTAUDIO_RIGHT : GroupChatAdapter.VIEW_FASTAUDIO_LEFT;
                case "emoji":
                    return mConversationMessages.getGroupMessages().get(position).isMine() ? GroupChatAdapter.VIEW_EMOTICON_RIGHT : GroupChatAdapter.VIEW_EMOTICON_LEFT;
                case "unknown":
                    return GroupChatAdapter.VIEW_UNKNOWN;
                case "left":
                    return GroupChatAdapter.VIEW_USER_LEFT;
                case "join":
                    return GroupChatAdapter.VIEW_USER_JOINED;
                case "typing":
                    return GroupChatAdapter.VIEW_TYPING;
                default:
                    return mConversationMessages.getGroupMessages().get(position).isMine() ? GroupChatAdapter.VIEW_TEXT_RIGHT : GroupChatAdapter.VIEW_TEXT_LEFT;
            }

        }

        @Override
        public int getItemCount() {
            // A missing list counts as empty.
            return mConversationMessages != null && mConversationMessages.getGroupMessages() != null && mConversationMessages.getGroupMessages().size() > 0 ? mConversationMessages.getGroupMessages().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case GroupChatAdapter.VIEW_TEXT_LEFT:
                    View viewTextLeft = mInflater.inflate(R.layout.item_chat_text_left, parent, false);
                    holder = new ChatTextViewHolder(viewTextLeft);
                    break;
                case GroupChatAdapter.VIEW_TEXT_RIGHT:
                    View viewTextRight = mInflater.inflate(R.layout.item_chat_text_right, parent, false);
                    holder = new ChatTextViewHolder(viewTextRight);
                    break;
                // Images, maps and regular videos share one layout and holder per side. Only fast
                // video and fast voice have their own.
                case GroupChatAdapter.VIEW_IMAGE_LEFT:
                case GroupChatAdapter.VIEW_MAP_LEFT:
                case GroupChatAdapter.VIEW_VIDEO_LEFT:
                    View viewImageLeft = mInflater.inflate(R.layout.item_chat_image_left, parent, false);
                    holder = new ChatImageViewHolder(viewImageLeft);
                    break;
                case GroupChatAdapter.VIEW_IMAGE_RIGHT:
                case GroupChatAdapter.VIEW_MAP_RIGHT:
                case GroupChatAdapter.VIEW_VIDEO_RIGHT:
                    View viewImageRight = mInflater.inflate(R.layout.item_chat_image_right, parent, false);
                    holder = new ChatImageViewHolder(viewImageRight);
                    break;
                case GroupChatAdapter.VIEW_FASTVIDEO_LEFT:
                    View viewFastVideoLeft = mInflater.inflate(R.layout.item_chat_video_left, parent, false);
                    holder = new ChatVideoViewHolder(viewFastVideoLeft);
                    break;
                case GroupChatAdapter.VIEW_FASTVIDEO_RIGHT:
                    View viewFastVideoRight = mInflater.inflate(R.layout.item_chat_video_right, parent, false);
                    holder = new ChatVideoViewHolder(viewFastVideoRight);
                    break;
                case GroupChatAdapter.VIEW_FASTAUDIO_LEFT:
                    View viewFastAudioLeft = mInflater.inflate(R.layout.item_chat_audio_left, parent, false);
                    holder = new ChatAudioViewHolder(viewFastAudioLeft);
                    break;
                case GroupChatAdapter.VIEW_FASTAUDIO_RIGHT:
                    View viewFastAudioRight = mInflater.inflate(R.layout.item_chat_audio_right, parent, false);
                    holder = new ChatAudioViewHolder(viewFastAudioRight);
                    break;
                case GroupChatAdapter.VIEW_EMOTICON_LEFT:
                // The typing indicator reuses the left emoticon layout and an image holder.
                case GroupChatAdapter.VIEW_TYPING:
                    View viewEmojiLeft = mInflater.inflate(R.layout.item_chat_emoticon_left, parent, false);
                    holder = new ChatImageViewHolder(viewEmojiLeft);
                    break;
                case GroupChatAdapter.VIEW_EMOTICON_RIGHT:
                    View viewEmojiRight = mInflater.inflate(R.layout.item_chat_emoticon_right, parent, false);
                    holder = new ChatImageViewHolder(viewEmojiRight);
                    break;
                case GroupChatAdapter.VIEW_USER_LEFT:
                case GroupChatAdapter.VIEW_USER_JOINED:
                    View viewUserItem = mInflater.inflate(R.layout.item_chat_user_action, parent, false);
                    holder = new ChatUserViewHolder(viewUserItem);
                    break;
                case GroupChatAdapter.VIEW_TIME:
                    View viewTimeItem = mInflater.inflate(R.layout.item_chat_time, parent, false);
                    holder = new ChatTimeViewHolder(viewTimeItem);
                    break;

                // Unknown and unlisted view types get the time row layout, so every type still
                // yields a holder.
                case GroupChatAdapter.VIEW_UNKNOWN:
                default:
                    View viewTimeDefaultItem = mInflater.inflate(R.layout.item_chat_time, parent, false);
                    holder = new ChatTimeViewHolder(viewTimeDefaultItem);
                    break;
            }

            return holder;
        }

        private class ChatUserViewHolder extends RecyclerView.ViewHolder {
            ImageView userImage;
            TextView text;

            public ChatUserViewHolder(View v) {
                super(v);
                userImage = (ImageView) v.findViewById(R.id.chat_item_user_image);
                text = (TextView) v.findViewById(R.id.chat_item_user_text);
            }

        }

        private class ChatTimeViewHolder extends RecyclerView.ViewHolder {
            TextView time;

            public ChatTimeViewHolder(View v) {
                super(v);
                time = (TextView) v.findViewById(R.id.chat_item_time);
            }

        }

    }


    private class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {

        /**
         * The 30-slot array is replaced by the constructor argument, so the item count follows the
         * array passed in.
         */
        private String[] codes = new String[30];


        public EmojiAdapter(String[] array) {
            this.codes = array;
        }

        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_emoji, parent, false);

            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmojiViewHolder holder, int position) {
            final String code = codes[position];

            // Empty codes are skipped, so that row gets no image and no click handler.
            if (TextUtils.isEmpty(code))
                return;

            // Each code is used as a drawable resource name in this package and looked up at
            // runtime.
            holder.gif.setImageResource(getResources().getIdentifier(code, "drawable", getPackageName()));

            holder.gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("GroupConversation","Emoji",code);
                    // The same random id goes to the connection manager and to the local copy, so
                    // both carry one id. The timestamp is formatted in UTC.
                    final ConversationMessage message = new ConversationMessage(UUID.randomUUID().toString(), code, "emoji", TimeFormats.FORMATTERUTC.format(new Date()), true, false);
                    mChatConnectionManager.sendGroupEmojiMessage(code, message.getId());
                    // The local copy is added before the redraw so it shows at once, without
                    // waiting for the server.
                    mConversationMessages.addGroupMessage(message, true, false);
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

    private class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView gif;

        public EmojiViewHolder(View itemView) {
            super(itemView);
            gif = itemView.findViewById(R.id.emoji_item);
        }
    }


    private class SmartReplyAdapter extends RecyclerView.Adapter<SmartReplyAdapter.MessageViewHolder> {

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_smart_reply, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            // Reads the activity field each time, so a list reassigned by generateSmartReply is
            // picked up on the next bind.
            holder.bind(mSmartReplyMessagesList.get(position));
        }

        @Override
        public int getItemCount() {
            return mSmartReplyMessagesList.size();
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            private final TextView text;

            MessageViewHolder(View view) {
                super(view);
                text = view.findViewById(R.id.item_smart_reply);
            }

            private void bind(final String message) {
                text.setText(message);

                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a suggestion only fills the input field; sending is left to the
                        // user.
                        mText.setText(message);
                    }
                });
            }
        }
    }


}
