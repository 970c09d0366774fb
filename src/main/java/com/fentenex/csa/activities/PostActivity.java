package com.fentenex.csa.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.services.FileUploadService;
import com.fentenex.csa.utility.AppRegex;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Writes a new post, or edits one (extras FeedItem and isEditMode), with "@" mentions and "#"
 * hashtags suggested while typing, and optionally a picture or a video (also when text or media
 * are shared into the app: extras text and type 2/5 with the media Uri as data). Text posts go
 * to API/Feed/CreateFeedItem, pictures through the upload metadata and the S3 upload, videos
 * through FileUploadService. An edit returns RESULT_OK with the edited FeedItem. While the
 * handshake's "streamable" feature is on, a new post's screen also offers going live
 * (StreamSetupActivity).
 */
public class PostActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private final static String TAG = PostActivity.class.getSimpleName();
    private static final int PICK_IMAGE = 3111;
    private static final int PICK_VIDEO = 5333;

    private TextView mToolbarPost;
    private MentionsEditText mPostText;
    private RecyclerView mSuggestionsRecycler;
    private ProgressBar mProgressBar;
    private ImageView mAttachmentImage;
    private ImageButton mAttachmentRemove, mAddImage, mAddVideo, mGoLive;

    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    private QueryToken mCurrentQueryToken;
    private UserLink.PersonLoader people;
    /**
     * Mentions placed in the text, each with its start and end index in mPostText.
     */
    private List<UserLink> mLinks = new ArrayList<>();

    private FeedItem mFeedItem;
    private boolean mIsEditMode;
    private boolean mIsSending;
    private String mInitialText;
    /**
     * The attached media: a picture (type 2) or a video (type 5) with its thumbnail; null when none.
     */
    private File mFile, mThumbFile;
    private short mMediaType = FeedItem.MEDIATYPE_TEXT;
    private int mWidth, mHeight, mDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        initUI();
        handleIntent();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen(mIsEditMode ? "/m/EditPost" : "/m/NewPost");
    }

    @Override
    public void onDestroy() {
        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            KeyboardUtils.hideKeyboard(this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isDisplayingSuggestions()) {
            displaySuggestions(false);
            return;
        }
        showGeneralDialog(getString(R.string.dialog_post_back), null, getString(R.string.dialog_no_stay),
                getString(R.string.dialog_yes_leave), null, this::finish, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null && (requestCode == PICK_IMAGE || requestCode == PICK_VIDEO)) {
            attach(data.getData(), requestCode == PICK_VIDEO);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Edit mode takes the post and its mentions; otherwise text and media shared into the app are
     * taken over.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        mIsEditMode = intent.getBooleanExtra("isEditMode", false);
        if (mIsEditMode) {
            mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
            if (mFeedItem == null) {
                finish();
                return;
            }
            // Stored mentions carry their "@"; they are kept without it, over the same range.
            if (mFeedItem.getUserLinks() != null) {
                for (UserLink link : mFeedItem.getUserLinks()) {
                    mLinks.add(new UserLink(link.getUserId(), link.getNickname().replaceFirst("@", ""), link.getPictureId(),
                            link.getCountryCode(), link.getCity(), link.getStartIndex(), link.getStartIndex() + link.getNickname().length()));
                }
            }
            mInitialText = mFeedItem.getDescription();
            // The media of an edited post stays as it is.
            mAddImage.setVisibility(View.GONE);
            mAddVideo.setVisibility(View.GONE);
        } else {
            mInitialText = intent.getStringExtra("text");
            if (intent.getData() != null) {
                attach(intent.getData(), intent.getShortExtra("type", FeedItem.MEDIATYPE_IMAGE) == FeedItem.MEDIATYPE_VIDEO);
            }
        }
        if (!TextUtils.isEmpty(mInitialText)) {
            mPostText.setText(mInitialText);
            mPostText.setSelection(mPostText.getText().length());
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText(mIsEditMode ? R.string.edit_post : R.string.create_a_post);
    }

    private void initUI() {
        mQueryHandler = new Handler();
        Toolbar toolbar = findViewById(R.id.toolbar);
        mToolbarPost = findViewById(R.id.toolbar_action);
        mPostText = findViewById(R.id.post_et);
        mSuggestionsRecycler = findViewById(R.id.post_userlist);
        mProgressBar = findViewById(R.id.post_pb);
        mAttachmentImage = findViewById(R.id.post_attachment_image);
        mAttachmentRemove = findViewById(R.id.post_attachment_remove);
        mAddImage = findViewById(R.id.post_add_image);
        mAddVideo = findViewById(R.id.post_add_video);
        mGoLive = findViewById(R.id.post_go_live);

        people = new UserLink.PersonLoader(getResources());
        FentenexTokenizerConfig.Builder config = new FentenexTokenizerConfig.Builder();
        config.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        config.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mPostText.setTokenizer(new FentenexTokenizer(config.build()));
        mPostText.setQueryTokenReceiver(this);
        mPostText.setSuggestionsVisibilityManager(this);
        mSuggestionsRecycler.setLayoutManager(new LinearLayoutManager(this));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbarPost.setText(getString(R.string.post));
        showAttachment();
    }

    private void initButtons() {
        mToolbarPost.setOnClickListener(v -> {
            if (mIsSending) return;
            if (TextUtils.isEmpty(mPostText.getText().toString().trim()) && mFile == null) return;
            KeyboardUtils.hideKeyboard(this);
            sendPost();
        });
        mAddImage.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
        mAddVideo.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK_VIDEO));
        // The signed-in user hosts the new stream; the setup screen takes it from there.
        mGoLive.setVisibility(!mIsEditMode && mPreferenceManager.getBoolean(PreferenceManager.PREF_STREAM_ENABLED, true) ? View.VISIBLE : View.GONE);
        mGoLive.setOnClickListener(v -> startActivity(new Intent(this, StreamSetupActivity.class).putExtra("StreamItem",
                new StreamItem(null, null, null, null, 0, false, false, false, false, new ProfileItem(mPreferenceManager.getString("uid", ""),
                        mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("user_nickname", ""), mPreferenceManager.getString("team", ""))))));
        mAttachmentRemove.setOnClickListener(v -> {
            mFile = null;
            mThumbFile = null;
            mMediaType = FeedItem.MEDIATYPE_TEXT;
            showAttachment();
        });

        mPostText.addTextChangedListener(new TextWatcher() {
            private int previousLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the stored offsets of mentions after the edited range in step with the text.
                UserLink.shiftAfterEdit(mLinks, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A deletion of more than one character drops the mentions that started where the
                // cursor now is.
                if (previousLength - editable.length() > 1) {
                    for (int i = mLinks.size() - 1; i >= 0; i--) {
                        if (mLinks.get(i).getStartIndex() == mPostText.getSelectionStart()) {
                            mLinks.remove(i);
                        }
                    }
                }
                Linkify.addLinks(editable, Linkify.WEB_URLS);
                LinkifyHash.addLinks(editable, GeneralManager.mTagMatcher, null);
                LinkifyHash.addLinks(editable, AppRegex.SCHEME_PATTEN, "csa://");
            }
        });
    }

    /**
     * Copies the chosen or shared media into the upload folder and reads its size (and, for a
     * video, its length and a thumbnail frame).
     */
    private void attach(Uri uri, boolean isVideo) {
        mFile = null;
        mThumbFile = null;
        mMediaType = FeedItem.MEDIATYPE_TEXT;
        showAttachment();
        File file = new File(getUploadDir(), isVideo ? "PostVideo.mp4" : "PostImage.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            showShutterMessage(getString(R.string.unable_to_select_image), null, 0, 0, null, null, null);
            return;
        }

        if (isVideo) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                mDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                mThumbFile = new File(getUploadDir(), "PostVideoThumb.jpg");
                try (OutputStream out = new FileOutputStream(mThumbFile)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                mWidth = frame.getWidth();
                mHeight = frame.getHeight();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                showShutterMessage(getString(R.string.an_error_occurred), null, 0, 0, null, null, null);
                return;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mMediaType = FeedItem.MEDIATYPE_VIDEO;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                showShutterMessage(getString(R.string.image_format_error_msg), null, 0, 0, null, null, null);
                return;
            }
            mWidth = options.outWidth;
            mHeight = options.outHeight;
            mThumbFile = null;
            mMediaType = FeedItem.MEDIATYPE_IMAGE;
        }
        mFile = file;
        showAttachment();
    }

    private void showAttachment() {
        boolean attached = mFile != null;
        mAttachmentImage.setVisibility(attached ? View.VISIBLE : View.GONE);
        mAttachmentRemove.setVisibility(attached && !mIsEditMode ? View.VISIBLE : View.GONE);
        if (attached) {
            GlideApp.with(this).asDrawable().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).centerCrop()
                    .load(mMediaType == FeedItem.MEDIATYPE_VIDEO ? mThumbFile : mFile)
                    .into(mAttachmentImage);
        }
    }

    /**
     * Turns the mentions into the server's pattern and sends the post (see the class comment).
     */
    private void sendPost() {
        mIsSending = true;
        mToolbarPost.setEnabled(false);
        mPostText.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        String str = mPostText.getText().toString();
        Matcher matcher = GeneralManager.mTagMatcher.matcher(str);
        while (matcher.find()) {
            mGeneralManager.addLastHashtag(matcher.group());
        }
        // Mentions are replaced from the last to the first so earlier indexes stay valid.
        Collections.sort(mLinks, (a, b) -> a.getStartIndex() - b.getStartIndex());
        StringBuilder sb = new StringBuilder(str);
        for (int i = mLinks.size() - 1; i >= 0; i--) {
            if (str.contains("@" + mLinks.get(i).getNickname())) {
                changeTagToPattern(mLinks.get(i), sb);
            }
        }
        str = sb.toString();
        googleAnalyticsSendEvent("Feed", mIsEditMode ? "EditPost" : "NewPost", String.valueOf(mMediaType));

        if (mIsEditMode) {
            mFeedItem.setDescription(str);
            mDataManager.requestEditPost(mFeedItem, false);
            return;
        }

        mFeedItem = new FeedItem();
        mFeedItem.setUserId(mPreferenceManager.getString("uid", ""));
        mFeedItem.setDescription(str);
        mFeedItem.setCountryCode(mPreferenceManager.getString("country_code", ""));
        mFeedItem.setMediaType(mMediaType);
        mFeedItem.setMediaWidth(mWidth);
        mFeedItem.setMediaHeight(mHeight);
        switch (mMediaType) {
            case FeedItem.MEDIATYPE_IMAGE:
                // The upload starts in onMessageEvent(UploadMetadata).
                mDataManager.requestUploadMetadata((short) 3);
                break;
            case FeedItem.MEDIATYPE_VIDEO:
                mFeedItem.setVideoDuration(mDuration);
                Intent uploadIntent = new Intent(this, FileUploadService.class)
                        .putExtra("UploadType", FileUploadService.TYPE_FEEDITEM)
                        .putExtra("FeedItem", mFeedItem)
                        .putExtra("File", mFile)
                        .putExtra("ThumbFile", mThumbFile)
                        .putExtra("MaxFileSize", mPreferenceManager.getInt("max_file_size", 32));
                FileUploadService.enqueueWork(this, uploadIntent);
                showShutterMessage(getString(R.string.uploading), getString(R.string.file_upload), R.drawable.ic_uploading_s, 13, null, null, null);
                finishPosted();
                break;
            default:
                mDataManager.requestSendNewPost(mFeedItem);
        }
    }

    /**
     * Closes the screen once the post is on its way; an edit returns the edited post.
     */
    private void finishPosted() {
        mGeneralManager.playSound(7, 1);
        mPreferenceManager.setInt("post_counter", mPreferenceManager.getInt("post_counter", 0) + 1);
        if (mIsEditMode) {
            setResult(RESULT_OK, new Intent().putExtra("FeedItem", mFeedItem));
        }
        finish();
    }

    private void handleUploadError() {
        mProgressBar.setVisibility(View.GONE);
        mIsSending = false;
        mToolbarPost.setEnabled(true);
        mPostText.setEnabled(true);
        showShutterMessage(getString(R.string.an_error_occurred), getString(R.string.cant_send_the_post_now), 0, 0, null, null, null);
    }

    /* ====== EVENT BUS ====== */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata metadata) {
        if (mIsSending && metadata != null && metadata.getType() == 3 && mFile != null) {
            mGeneralManager.uploadWithTransferUtility(mFile, null, metadata, new MediaMetadata(metadata, mFeedItem), mFeedItem, null, null);
            showShutterMessage(getString(R.string.uploading), getString(R.string.file_upload), R.drawable.ic_uploading_s, 13, null, null, null);
            finishPosted();
        }
    }

    /**
     * The created or edited post (posted sticky; the feeds show it too, so it stays).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedItem feedItem) {
        if (mIsSending && feedItem != null && (!mIsEditMode || feedItem.equals(mFeedItem))) {
            PostsGeneralAdapter.makeReadable(feedItem);
            mFeedItem = feedItem;
            finishPosted();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments queryResult) {
        if (queryResult != null && queryResult.getMoments() != null) {
            List<HashtagItem> hashtags = queryResult.getSuggestions(mCurrentQueryToken);
            mSuggestionsRecycler.setAdapter(new SuggestionAdapter(hashtags));
            displaySuggestions(hashtags.size() > 0);
        }
    }

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        switch (event.getEvent()) {
            case 45: // user suggestions, as a JSON array
                try {
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, people.getSuggestions(mCurrentQueryToken)), "user_link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 191: // no upload metadata
                if (mIsSending) handleUploadError();
                break;
            case 100: // request failed
                if (mIsSending) handleUploadError();
                super.onMessageEvent(event);
                break;
            default:
                super.onMessageEvent(event);
        }
    }

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        mSuggestionsRecycler.setAdapter(new SuggestionAdapter(result.getSuggestions()));
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        String token = queryToken.getTokenString();
        if (token.startsWith("@") || token.startsWith("#")) {
            // The query is sent after the typing pause set in the preferences; "@" asks for
            // people, "#" for hashtags.
            mCurrentQueryToken = new QueryToken(token.substring(1));
            mQueryHandler.removeCallbacks(mQueryRunnable);
            mQueryRunnable = token.startsWith("@")
                    ? () -> mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100)
                    : () -> mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
            mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
            displaySuggestions(true);
        }
        return Collections.singletonList("user_link");
    }

    @Override
    public void displaySuggestions(boolean display) {
        mSuggestionsRecycler.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return mSuggestionsRecycler.getVisibility() == View.VISIBLE;
    }

    /**
     * People (item_user_link) or hashtags (item_hashtag) matching what is typed; a tap puts the
     * mention into the text.
     */
    private class SuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<? extends Suggestible> suggestions;

        SuggestionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions != null ? suggestions : new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        @Override
        public int getItemViewType(int position) {
            return suggestions.get(position) instanceof UserLink ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 1 ? R.layout.item_user_link : R.layout.item_hashtag, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Suggestible suggestion = suggestions.get(position);
            if (suggestion instanceof UserLink) {
                final UserLink userLink = (UserLink) suggestion;
                ((TextView) holder.itemView.findViewById(R.id.user_link_name)).setText(userLink.getNickname());
                ((TextView) holder.itemView.findViewById(R.id.user_link_location)).setText(mGeneralManager.getCountryName(userLink.getCountryCode())
                        + (TextUtils.isEmpty(userLink.getCity()) ? "" : ", " + userLink.getCity()));
                holder.itemView.findViewById(R.id.user_link_flag).setVisibility(View.INVISIBLE);
                ImageView image = holder.itemView.findViewById(R.id.user_link_image);
                if (TextUtils.isEmpty(userLink.getUserId()) || TextUtils.isEmpty(userLink.getPictureId())) {
                    image.setImageResource(R.drawable.ic_profileimage_feed);
                } else {
                    GlideApp.with(PostActivity.this).asDrawable().error(R.drawable.ic_profileimage_feed).circleCrop()
                            .load(mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                            .into(image);
                }
                holder.itemView.setOnClickListener(v -> {
                    mPostText.insertMention(userLink);
                    // The mention covers "@" and the nickname, just before the cursor.
                    userLink.setStartIndex(mPostText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mPostText.getSelectionStart());
                    mPostText.getText().insert(mPostText.getSelectionStart(), " ");
                    mLinks.add(userLink);
                    closeSuggestions();
                });
            } else if (suggestion instanceof HashtagItem) {
                final HashtagItem hashtag = (HashtagItem) suggestion;
                ((TextView) holder.itemView.findViewById(R.id.item_hashtag_text)).setText(hashtag.getHashtag());
                holder.itemView.setOnClickListener(v -> {
                    mPostText.insertMention(hashtag);
                    closeSuggestions();
                });
            }
        }

        private void closeSuggestions() {
            mSuggestionsRecycler.setAdapter(null);
            displaySuggestions(false);
            mPostText.requestFocus();
        }
    }
}
