package com.fentenex.csa.activities;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.Picture;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows one post with its comments and a comment box. The Spyglass interfaces drive @ and #
 * suggestions, which appear in mUserRecycler above the box.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener,
        SuggestionsVisibilityManager {
    private static final String TAG = ExtendedFeedItemActivity.class.getSimpleName();


    private RecyclerView mCommentRecycler;
    private RecyclerView mUserRecycler;
    private MentionsEditText mCommentEditText;
    private ImageView mAttachmentPreview;
    private FeedItem mFeedItem;
    private CommentAdapter mCommentAdapter;
    private String mCommentId;
    private QueryToken mCurrentQueryToken;
    private List<TextMessage> messageList = new ArrayList<>();
    private PersonMentionAdapter mUserAdapter;
    private UserLink.PersonLoader people;
    private String mMyUid;
    private int mGender;
    private int mCommentMode;

    private ImagePicker mImagePicker;
    private VideoPicker mVideoPicker;
    private CameraImagePicker mImageCameraPicker;
    private CameraVideoPicker mVideoCameraPicker;


    private String mPickerPath;

    private File mFile;
    private Comment mMyComment;
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    private File mThumbFile;
    private boolean mIsMine;
    private int mScreenOrigin;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press counts, not key repeats. While suggestions are shown, back
        // just hides them and the screen stays open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (isDisplayingSuggestions()) {
                mUserRecycler.setVisibility(View.GONE);
                return false;
            } else {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        // Because && binds tighter than ||, this reads: guest, or (no typed text and no
        // attachment). Only then does the screen close without asking. A picked attachment alone
        // is enough to trigger the confirmation.
        if (GeneralManager.isGuest || (mCommentEditText == null || TextUtils.isEmpty(mCommentEditText.getText())) && mPickerPath == null) {
            finishWithResult(false);
        } else {
            showGeneralDialog(getString(R.string.dialog_comment_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
                @Override
                public void run() {
                    finishWithResult(false);
                }
            }, false);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // This is a separate if, not part of the chain below. Request 6444 posts event 331
        // whatever the result code. On RESULT_OK it then also reaches the video camera branch.
        if (requestCode == 6444) {
            EventBus.getDefault().post(new SystemEvent((short) 331, "Extended"));
        }
        if ((requestCode == 9305) && resultCode == Activity.RESULT_OK) {
            FeedItem feedItem = (FeedItem) data.getSerializableExtra("FeedItem");
            if (feedItem != null) {
                mDataManager.convertToReadable(mFeedItem);
                mFeedItem = feedItem;
                mFeedItem.flattenComments();
                // setContentView replaces every view, so initUI and initButtons must run after it
                // to bind the new layout.
                setContentView(R.layout.activity_extended_feed);
                initUI();
                initButtons();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 3111) {
            if (mImagePicker == null) {
                mImagePicker = new ImagePicker(this);
                mImagePicker.setImagePickerCallback(imageChooserListener);
            }
            mImagePicker.submit(data);
            Log.w(TAG, "onActivityResult : got the Image");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 4222) {
            if (mImageCameraPicker == null) {
                mImageCameraPicker = new CameraImagePicker(this);
                mImageCameraPicker.setImagePickerCallback(imageChooserListener);
                // A newly created picker does not know where the camera wrote its file, so the
                // path kept in mPickerPath is handed back before submit.
                mImageCameraPicker.reinitialize(mPickerPath);
            }
            mImageCameraPicker.submit(data);
            Log.w(TAG, "onActivityResult : got the Image");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 5333) {
            if (mVideoPicker == null) {
                mVideoPicker = new VideoPicker(this);
                mVideoPicker.setVideoPickerCallback(videoChooserListener);
            }
            mVideoPicker.submit(data);
            Log.w(TAG, "onActivityResult : got the Video");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 6444) {
            if (mVideoCameraPicker == null) {
                // Same as the image camera: a recreated picker must be given the saved output
                // path.
                mVideoCameraPicker = new CameraVideoPicker(this, mPickerPath);
                mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
            }
            mVideoCameraPicker.submit(data);
            Log.w(TAG, "onActivityResult : got the Video");
        } else if (requestCode == 9307 && resultCode == Activity.RESULT_OK) {
            Album album = (Album) data.getSerializableExtra("Album");

            if (album != null && album.getPictures() != null && album.getPictures().size() > 0) {
                for (Picture picture : album.getPictures()) {
                    // Only the first picture matching this post updates the header; the loop stops
                    // there.
                    if (picture.getFeedItemId().equals(mFeedItem.getId())) {
                        mFeedItem.setLicksNumber(picture.getLicksNum());
                        mFeedItem.setLiked(picture.isLiked());
                        updateHeaderView();
                        break;
                    }
                }
            }


        } else if (requestCode == 9308 && resultCode == Activity.RESULT_OK) {
            Album album = (Album) data.getSerializableExtra("Album");

            if (album != null && album.getPictures() != null && album.getPictures().size() > 0) {
                for (Picture picture : album.getPictures()) {
                    // Every picture that matches a comment updates that comment. The adapter is
                    // refreshed once after the loop, and only when the album had pictures.
                    Comment comment = mFeedItem.getCommentByIds(picture.getFeedItemId());
                    if (comment != null) {
                        int id = mFeedItem.getComments().indexOf(comment);
                        comment.setLikesNum(picture.getLicksNum());
                        comment.setLiked(picture.isLiked());
                        mFeedItem.getComments().set(id, comment);


                    }
                }
                mCommentAdapter.notifyDataSetChanged();
            }


        } else if (resultCode == Activity.RESULT_OK && requestCode == 9310) {
            // The chosen attachment path also makes onBackPressed ask before leaving.
            if (data != null && data.hasExtra("AttachmentFile")) {
                mPickerPath = data.getStringExtra("AttachmentFile");
                mAttachmentPreview.setImageURI(Uri.parse(mPickerPath));
            }
        }
        // Every request code is forwarded to super after local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata uploadMetadata) {
        if (uploadMetadata != null) {
            // mMyComment, mFile and mThumbFile must already be set by the pending comment. The
            // media id is stored on the comment before the transfer starts.
            mMyComment.setMediaId(uploadMetadata.getFile_id());
            mGeneralManager.uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, new MediaMetadata(uploadMetadata, mMyComment), mFeedItem, mMyComment, null);
        }
    }

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent systemEvent) {
        switch (systemEvent.getEvent()) {
            case 73:
                mCommentAdapter.notifyDataSetChanged();
                break;
            case 56:
                // Event 56 carries the uploaded comment as JSON in its extra data.
                handleUploadedComment(new Gson().fromJson(systemEvent.getExtraData(), Comment.class));
                break;
            case 51:
                handleUploadError(null);
                break;
            case 72:
                showGeneralDialog(getString(R.string.post_has_been_removed), null, getString(R.string.ok), null, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, null, true);
                break;
            case 191:
                handleUploadError(null);
                break;
            case 45:
                try {
                    // Extra data is a JSON array of people, filtered against the current @ query.
                    // Malformed JSON is logged and the suggestions stay as they were.
                    people = new UserLink.PersonLoader(new JSONArray(systemEvent.getExtraData()));
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, suggestions), "user_link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                super.onMessageEvent(systemEvent);
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscriptionsState event) {
        Log.w(TAG, "onMessageEvent SubscriptionsState" + event + " IS_CONTENTFREE = " + GeneralManager.IS_CONTENTFREE + " IS_ADSFREE = " + GeneralManager.IS_ADSFREE);
        // Sticky as well. The header is only refreshed when content-free is on and a post is
        // loaded.
        if (GeneralManager.IS_CONTENTFREE && mFeedItem != null) {
            updateHeaderView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagRemove tagRemove) {
        if (tagRemove != null && tagRemove.getText() != null) {
            // Type 1 edits the post description. Type 2 edits the comment at getPosition(), which
            // must be a valid index into the comment list.
            if (tagRemove.getType() == 1) {
                mFeedItem.setDescription(tagRemove.getText());
                mDataManager.convertToReadable(mFeedItem);
            } else if (tagRemove.getType() == 2) {

                Comment comment = (Comment) mFeedItem.getComments().get(tagRemove.getPosition());
                if (comment != null) {
                    comment.setDescription(tagRemove.getText());
                    mDataManager.convertToReadable(comment);
                    mFeedItem.getComments().set(tagRemove.getPosition(), comment);
                    mCommentAdapter.notifyDataSetChanged();
                }
            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments tags) {
        if (tags != null && tags.getMoments() != null && tags.getMoments().size() > 0) {
            // Hashtag results reuse the mention list by swapping its adapter. An empty or missing
            // list leaves the suggestions untouched.
            mUserRecycler.setAdapter(new HashtagAdapter(tags.getMoments()));
            displaySuggestions(true);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Comment comment) {
        handleUploadedComment(comment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedItem feedItem) {
        // mFeedItem must already be set. Only updates for the same post id are applied.
        if (feedItem != null && feedItem.getId().equals(mFeedItem.getId())) {

            googleAnalyticsSendPostEvent("Post_View", feedItem.getId(), "Detailed", feedItem.getMediaType(), mScreenOrigin, null);

            // The incoming item replaces mFeedItem below, so the local classification is copied
            // over first. Pinned is only ever carried forward as true, never cleared.
            if (mFeedItem != null && !TextUtils.isEmpty(mFeedItem.getClassification())) {
                feedItem.setClassification(mFeedItem.getClassification());
            }

            if (mFeedItem != null && mFeedItem.isPinned()) {
                feedItem.setPinned(true);
            }


            mFeedItem = feedItem;


            mIsMine = feedItem.getUserId().equals(mMyUid);

            // Rebuilds the options menu now that ownership may have changed.
            invalidateOptionsMenu();

            if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
                // Falls back to 1 when the stored gender does not parse as an integer.
                mGender = 1;
                try {
                    mGender = Integer.parseInt((String) mFeedItem.getxData().get("gender"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            updateHeaderView();
            mCommentAdapter.notifyDataSetChanged();
            messageList = new ArrayList<>();
            // Feed the most recent comments (at most 11) to the smart reply conversation
            if (mFeedItem != null && mFeedItem.getComments() != null && mFeedItem.getComments().size() > 0) {
                // With 25 comments, maxIndex = min(24, 10) = 10. Indices 10 down to 0 are added,
                // so comment 0 is the last message.
                int maxIndex = Math.min((mFeedItem.getComments().size() - 1), 10);
                for (int i = maxIndex; i >= 0; i--) {
                    Comment comment = (Comment) mFeedItem.getComments().get(i);
                    if (comment != null) {
                        if (mMyUid.equals(comment.getUserId())) {
                            // Times are parsed with FORMATTERX as a local date-time in the default
                            // zone. A time that does not match the format throws.
                            messageList.add(TextMessage.createForLocalUser(comment.getDescription(), TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime()));
                        } else {
                            messageList.add(TextMessage.createForRemoteUser(comment.getDescription(), TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime(), comment.getUserId()));
                        }
                    }
                }
            }

            if (messageList.size() > 0) {
                generateSmartReply();
            }
            // A target comment id wins over the comment mode. The 500 ms delay lets the list lay
            // out before scrolling. The target is two rows past the match, capped at the last
            // child, e.g. a match at 5 scrolls to 7.
            if (!TextUtils.isEmpty(mCommentId) && mFeedItem.getComments() != null) {
                for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                    if (mCommentId.equals(((Comment) mFeedItem.getComments().get(i)).getPublicId())) {
                        final int position = i;
                        mCommentRecycler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                mCommentRecycler.smoothScrollToPosition(Math.min(position + 2, mCommentRecycler.getChildCount() - 1));

                            }
                        }, 500);
                        break;
                    }
                }
            } else {
                // Mode 2 focuses the box and opens the keyboard after 300 ms, and mode 3 hides it.
                // Any other mode leaves the keyboard alone.
                switch (mCommentMode){
                    case 2:
                        mCommentEditText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCommentEditText.requestFocus();
                                KeyboardUtils.showKeyboard(ExtendedFeedItemActivity.this, mCommentEditText);
                            }
                        }, 300);
                        break;
                    case 3:
                        KeyboardUtils.hideKeyboard(this);
                        break;
                }

            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation feedItem) {

        // Matching order: the shared post first, then comments (any id other than this post's),
        // and finally the post itself. The comment loop expects a non-null list and public ids.
        if (mFeedItem.getSharedFeedItem() != null && mFeedItem.getSharedFeedItem().getId() != null && mFeedItem.getSharedFeedItem().getId().equals(feedItem.getId())) {
            mFeedItem.getSharedFeedItem().setTranslatedDescription(feedItem.getText());
            mFeedItem.getSharedFeedItem().setTranslated(true);
            updateHeaderView();
        } else if (!mFeedItem.getId().equals(feedItem.getId())) {
            for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                Comment comment = (Comment) mFeedItem.getComments().get(i);
                if (comment.getPublicId().equals(feedItem.getId())) {
                    comment.setTranslatedDescription(feedItem.getText());
                    comment.setTranslated(true);
                    mCommentAdapter.notifyDataSetChanged();
                    break;
                }
            }


        } else {
            mFeedItem.setTranslatedDescription(feedItem.getText());
            mFeedItem.setTranslated(true);
            updateHeaderView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupJoinAnswer groupJoinAnswer) {
        Log.w(TAG, "onMessageEvent " + groupJoinAnswer);
        // Status 1 sets join state 2. Statuses 0 and 2 reset it to 0 with different messages, and
        // other statuses change nothing. The post and its shared post are checked independently,
        // so both can update.
        if (mFeedItem != null && mFeedItem.getGroupInfo() != null && mFeedItem.getGroupInfo().getGroupId() != null && mFeedItem.getGroupInfo().getGroupId().equals(groupJoinAnswer.getGroupId())) {
            switch (groupJoinAnswer.getStatus()) {
                case 1:
                    mFeedItem.getGroupInfo().setJoinState(2);
                    break;
                case 0:
                    mFeedItem.getGroupInfo().setJoinState(0);
                    showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group), 0, 0, null, null, null);
                    break;
                case 2:
                    mFeedItem.getGroupInfo().setJoinState(0);
                    showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group_full), 0, 0, null, null, null);
                    break;
            }

        }
        if (mFeedItem != null && mFeedItem.getSharedFeedItem() != null && mFeedItem.getSharedFeedItem().getGroupInfo() != null && mFeedItem.getSharedFeedItem().getGroupInfo().getGroupId() != null && mFeedItem.getSharedFeedItem().getGroupInfo().getGroupId().equals(groupJoinAnswer.getGroupId())) {
            switch (groupJoinAnswer.getStatus()) {
                case 1:
                    mFeedItem.getSharedFeedItem().getGroupInfo().setJoinState(2);
                    break;
                case 0:
                    mFeedItem.getSharedFeedItem().getGroupInfo().setJoinState(0);
                    showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group), 0, 0, null, null, null);
                    break;
                case 2:
                    mFeedItem.getSharedFeedItem().getGroupInfo().setJoinState(0);
                    showShutterMessage(getString(R.string.join_group), getString(R.string.failed_join_group_full), 0, 0, null, null, null);
                    break;
            }

        }
    }


    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        result.getSuggestions();
        // A new adapter is built for every result set rather than updating the old one.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserRecycler.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // Only the "user_link" bucket is reported, for hashtags too.
        List<String> buckets = Arrays.asList("user_link");
        // The leading @ or # is stripped before querying. A token with neither prefix leaves
        // mCurrentQueryToken and mQueryRunnable as they were, so the previous query is scheduled
        // again.
        if (queryToken.getTokenString().startsWith("@")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(mFeedItem.getId(), mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };


        } else if (queryToken.getTokenString().startsWith("#")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };

        }

        // Debounce: drop any pending query before scheduling the new one
        mQueryHandler.removeCallbacks(mQueryRunnable);
        // The delay comes from the "autosuggestions_delay" preference, 300 ms if unset.
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
        // The list is shown at once, before any results arrive.
        displaySuggestions(true);
        return buckets;


    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        } else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // onKeyDown relies on this to decide whether back hides the list or leaves the screen.
        return mUserRecycler.getVisibility() == View.VISIBLE;
    }
}
