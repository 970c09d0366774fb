package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.mlkit.nl.smartreply.SmartReply;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.services.FileUploadService;
import com.fentenex.csa.utility.AppRegex;
import com.fentenex.imageedit.EditImageActivity;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG;

    private RecyclerView mCommentRecycler;
    private CommentAdapter mCommentAdapter;
    private LinearLayoutManagerFixed mCommentLayoutManager;
    private SmartReplyAdapter mSmartReplyAdapter;
    private RecyclerView mSmartReplyRecycler;
    private FeedItem mFeedItem;
    private Comment mMyComment;
    private MentionsEditText mCommentEditText;
    private List<UserLink> mLinks;
    private UserLink.PersonLoader people;

    private UserLink mUserLink;

    private ImageButton mCommentSend;
    private ImageButton mAttachment;
    private ImageButton mReplyCancel;
    private LinearLayout mReplyLo;
    private Toolbar mToolbar;
    private TextView mToolbarText;
    private ConstraintLayout mAttachmentPreviewLo;
    private ImageButton mAttachmentPreviewCancel;
    private TextView mAttachmentPreviewEdit;
    private ImageView mAttachmentPreview;
    private ImageView mAttachmentPreviewOverlay;
    private ProgressBar mAttachmentProgressBar;
    private TextView mReply;
    private RecyclerView mUserRecycler;
    private PersonMentionAdapter mUserAdapter;
    private int mScreenOrigin;
    private int mCommentMode;
    private int mGender;
    private String mCommentId;
    private SmartReplyGenerator smartReply;

    private Handler mQueryHandler;

    private String mMyUid;
    private int mPreviousCommentLength;
    private String mCommentConvertedText;
    private String mPickerPath;
    private File mFile;
    private File mThumbFile;
    private boolean mIsMine;

    private void handleIntent() {
        Intent intent = getIntent();
        mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
        // A missing item or an item without an id closes the screen. The return keeps the rest of
        // this method from running on a null item.
        if (mFeedItem == null || (mFeedItem != null && TextUtils.isEmpty(mFeedItem.getId()))) {
            finish();
            return;
        }

        mDataManager.requestFeedItem(mFeedItem.getId());
        mScreenOrigin = intent.getIntExtra("ScreenOrigin", 0);
        // Without extras, ScreenOrigin falls back to 0 and CommentMode to 3.
        mCommentMode = intent.getIntExtra("CommentMode", 3);
        mCommentId = intent.getStringExtra("CommentId");

        // mMyUid must already be set when this runs, since equals is called on it. A null user id
        // on the item makes mIsMine false.
        mIsMine = mMyUid.equals(mFeedItem.getUserId());

    }

    private void initUI() {
        mQueryHandler = new Handler();

        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mCommentRecycler = findViewById(R.id.extendedfeeditem_comment_recycler);
        mSmartReplyRecycler = findViewById(R.id.extendedfeeditem_smart_reply_rv);
        mCommentEditText = findViewById(R.id.extendedfeeditem_comment);
        mCommentSend = findViewById(R.id.extendedfeeditem_comment_send);
        mAttachment = findViewById(R.id.extendedfeeditem_comment_attachment);
        mReplyCancel = findViewById(R.id.extendedfeeditem_comment_reply_cancel);
        mAttachmentPreviewCancel = findViewById(R.id.extendedfeeditem_comment_attachment_preview_cancel);
        mAttachmentPreviewEdit = findViewById(R.id.extendedfeeditem_comment_attachment_preview_edit);
        mReplyLo = findViewById(R.id.extendedfeeditem_comment_reply_lo);
        mAttachmentPreviewLo = findViewById(R.id.extendedfeeditem_comment_attachment_preview_lo);
        mReply = findViewById(R.id.extendedfeeditem_comment_reply_text);
        mAttachmentPreview = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb);
        mAttachmentPreviewOverlay = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb_overlay);
        mAttachmentProgressBar = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb_progressbar);
        mUserRecycler = findViewById(R.id.extendedfeeditem_comment_userlist);

        smartReply = SmartReply.getClient();

        mUserRecycler.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<UserLink>());
        mUserRecycler.setAdapter(mUserAdapter);
        people = new UserLink.PersonLoader(getResources());

        FentenexTokenizerConfig.Builder tokenizerConfigBuilder = new FentenexTokenizerConfig.Builder();
        // Minimum characters before suggestions are queried come from preferences, with defaults
        // of 2 for users and 4 for hashtags.
        tokenizerConfigBuilder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        tokenizerConfigBuilder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mCommentEditText.setTokenizer(new FentenexTokenizer(tokenizerConfigBuilder.build()));
        mCommentEditText.setQueryTokenReceiver(this);
        mCommentEditText.setSuggestionsVisibilityManager(this);
        // This manager and adapter replace the ones set just above. The reverse layout puts the
        // first suggestion at the bottom.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setReverseLayout(true);
        mUserRecycler.setLayoutManager(linearLayoutManager);
        mUserAdapter = new PersonMentionAdapter(new ArrayList<UserLink>());
        mUserRecycler.setAdapter(mUserAdapter);

        // mGender stays 0 when there is no "gender" entry. It becomes 1 when the entry is present
        // but not a number. The value is cast to String, so it must be stored as text.
        if (mFeedItem != null && mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
            mGender = 1;

            try {
                mGender = Integer.parseInt((String) mFeedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The header is created before it is updated with the item's data.
        createHeaderView();
        updateHeaderView();

        mCommentLayoutManager = new LinearLayoutManagerFixed(this, LinearLayoutManager.VERTICAL, false);
        mCommentRecycler.setLayoutManager(mCommentLayoutManager);
        mCommentRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 3));
        mCommentAdapter = new CommentAdapter();
        mCommentRecycler.setAdapter(mCommentAdapter);

        // With reversed horizontal layout, the first smart reply sits at the far end of the row.
        mSmartReplyRecycler.setLayoutManager(new LinearLayoutManagerFixed(this, LinearLayoutManager.HORIZONTAL, true));
        mSmartReplyRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.HORIZONTAL, 8));
        mSmartReplyAdapter = new SmartReplyAdapter();
        mSmartReplyRecycler.setAdapter(mSmartReplyAdapter);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {
        mCommentSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommentConvertedText = mCommentEditText.getText().toString();

                // A comment is sent when it has visible text or a picked attachment. Whitespace
                // alone counts as empty.
                if (!TextUtils.isEmpty(mCommentConvertedText.trim()) || mPickerPath != null) {
                    if (mFeedItem != null && mFeedItem.getComments() != null) {
                        if (mLinks != null && mLinks.size() > 0 || mUserLink != null) {
                            String convertedString = mCommentConvertedText;
                            StringBuilder stringBuilder = new StringBuilder(convertedString);

                            // The loop runs from the last link back to the first. When mLinks is
                            // in text order, replacing a later tag with its pattern leaves the
                            // indices of earlier links unchanged. Links whose "@nickname" no
                            // longer appears in the text are skipped, so deleted mentions are not
                            // converted.
                            for (int index = mLinks.size() - 1; index >= 0; index--) {
                                if (mCommentConvertedText.contains("@" + mLinks.get(index).getNickname())) {
                                    changeTagToPattern(mLinks.get(index), stringBuilder);
                                }
                            }

                            // The reply target is prepended only after the other links are
                            // converted, because inserting at position 0 would shift every index
                            // they hold. For nickname "ann", "@ann " is inserted, with start 0 and
                            // end 4 (3 letters plus the "@").
                            if (mUserLink != null) {
                                mUserLink.setStartIndex(0);
                                mUserLink.setEndIndex(mUserLink.getNickname().length() + 1);
                                stringBuilder.insert(0, "@" + mUserLink.getNickname() + " ");

                                changeTagToPattern(mUserLink, stringBuilder);
                            }

                            mCommentConvertedText = stringBuilder.toString();
                            // Links and the reply target are cleared once converted, so the next
                            // comment starts without stale tags.
                            mLinks.clear();
                            mUserLink = null;
                        }

                        mMyComment.setDescription(mCommentConvertedText);
                        // The time is stamped in UTC at the moment of sending.
                        mMyComment.setTime(TimeFormats.FORMATTERUTC.format(new Date()));
                        mDataManager.convertToReadable(mMyComment);
                        mMyComment.setVerified(mPreferenceManager.getBoolean("verified", false));
                        mMyComment.setIsInfluencer(mPreferenceManager.getBoolean("influencer", false));
                        // Setting the description again after convertToReadable makes the stored
                        // value the converted text, whatever that call changed.
                        mMyComment.setDescription(mCommentConvertedText);
                    }

                    // A text-only comment goes out at once as type 0. The input, keyboard and
                    // reply bar are then reset.
                    if (mPickerPath == null) {
                        mMyComment.setType(0);
                        mDataManager.requestComment(mFeedItem, mMyComment, null);
                        mCommentEditText.setText("");
                        KeyboardUtils.hideKeyboard(ExtendedFeedItemActivity.this);
                        mReplyLo.setVisibility(View.GONE);
                        mGeneralManager.playSound(11, 1);

                    } else {
                        mAttachmentProgressBar.setVisibility(View.VISIBLE);
                        // Send stays disabled while an attachment is in flight. The preview cancel
                        // button re-enables it.
                        mCommentSend.setEnabled(false);

                        // Video attachments are uploaded in the background service
                        if (mMyComment.getType() == 2) {
                            Intent uploadIntent = new Intent(ExtendedFeedItemActivity.this, FileUploadService.class);
                            uploadIntent.putExtra("UploadType", 2);
                            uploadIntent.putExtra("FeedItem", mFeedItem);
                            uploadIntent.putExtra("Comment", mMyComment);
                            uploadIntent.putExtra("File", mFile);
                            uploadIntent.putExtra("ThumbFile", mThumbFile);
                            // The size limit comes from preferences and falls back to 32 when
                            // unset.
                            uploadIntent.putExtra("MaxFileSize", mPreferenceManager.getInt("max_file_size", 32));
                            FileUploadService.enqueueWork(ExtendedFeedItemActivity.this, uploadIntent);
                            showShutterMessage(getString(R.string.uploading), getString(R.string.file_upload), R.drawable.ic_uploading_s, 13, null, null, uploadIntent);

                        } else {
                            mDataManager.requestUploadMetadata((short) 4);
                        }
                    }
                }
            }
        });

        mAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attachment menu opens only when the camera permission check passes.
                if (checkCameraPermission()) {
                    PopupMenu popup = new PopupMenu(ExtendedFeedItemActivity.this, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The preview area is shown and the attachment button disabled before
                            // any picker starts, so only one attachment is taken at a time.
                            mAttachmentPreviewLo.setVisibility(View.VISIBLE);
                            mAttachment.setEnabled(false);

                            switch (item.getItemId()) {
                                case R.id.popup_gallery_photo:
                                    pickImage();
                                    return true;
                                case R.id.popup_gallery_video:
                                    pickVideo();
                                    return true;
                                case R.id.popup_camera_photo:
                                    takeImage();
                                    return true;
                                case R.id.popup_camera_video:
                                    takeVideo();
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });

                    popup.inflate(R.menu.popupmenu_comment_attachment);
                    popup.show();
                }
            }
        });

        mAttachmentPreviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttachmentPreviewLo.setVisibility(View.GONE);
                // Clearing mPickerPath is what makes the next send go out as text only.
                mPickerPath = null;
                mThumbFile = null;
                mCommentSend.setEnabled(true);
                mAttachmentPreview.setImageDrawable(null);
                mAttachmentPreviewOverlay.setVisibility(View.GONE);
                mAttachmentPreviewEdit.setVisibility(View.GONE);
                mAttachmentProgressBar.setVisibility(View.GONE);
            }
        });

        mAttachmentPreviewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExtendedFeedItemActivity.this, EditImageActivity.class);
                intent.putExtra("filePath", mPickerPath);
                // The edited image comes back as a result under request code 9310.
                startActivityForResult(intent, 9310);
            }
        });

        mReplyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReplyLo.setVisibility(View.GONE);
                mCommentEditText.setHint(R.string.add_comment);
                // Cancelling a reply detaches the pending comment from its parent, so it posts as
                // a top-level comment.
                mMyComment.setIsCoComment(false);
                mMyComment.setParentComment(null);
            }
        });

        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The length before the edit is kept so afterTextChanged can tell how many
                // characters were removed.
                mPreviousCommentLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mLinks != null && mLinks.size() > 0) {
                    // Only a removal of more than one character at once drops links, such as a
                    // whole mention going from length 12 to 7. A single backspace keeps them. Only
                    // links starting at the cursor are removed.
                    if (mPreviousCommentLength - s.length() > 1) {
                        for (int index = mLinks.size() - 1; index >= 0; index--) {
                            if (mLinks.get(index).getStartIndex() == mCommentEditText.getSelectionStart()) {
                                mLinks.remove(index);
                            }
                        }
                    }
                }

                Linkify.addLinks(s, Linkify.WEB_URLS);

                LinkifyHash.addLinks(s, GeneralManager.mTagMatcher, null);
                LinkifyHash.addLinks(s, AppRegex.SCHEME_PATTEN, "csa://");
            }
        });

        // These run after the normal listeners were set and replace them, since a view holds one
        // click listener. Moving this block earlier would let guests post.
        if (GeneralManager.isGuest) {
            mCommentSend.setOnClickListener(onGuestClickListener);
            mAttachment.setOnClickListener(onGuestClickListener);
            mAttachmentPreviewCancel.setOnClickListener(onGuestClickListener);
            mAttachmentPreviewEdit.setOnClickListener(onGuestClickListener);
            mReplyCancel.setOnClickListener(onGuestClickListener);
            mCommentEditText.setOnClickListener(onGuestClickListener);
        }
    }

    private void finishWithResult(boolean isDeleted) {
        try {
            KeyboardUtils.hideKeyboard(this);
            Bundle conData = new Bundle();
            conData.putSerializable("FeedItem", mFeedItem);
            conData.putBoolean("Deleted", isDeleted);
            Intent intent = new Intent();
            intent.putExtras(conData);

            // When the screen is embedded in a parent activity, the result is set on the parent
            // instead.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "couldn't return answer on finishWithResult " + e.getMessage());
        } finally {
            // finish runs even when building or setting the result throws.
            finish();
        }
    }

}
