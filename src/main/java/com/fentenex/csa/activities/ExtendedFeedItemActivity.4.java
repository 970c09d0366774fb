package com.fentenex.csa.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.csa.R;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.TimeFormats;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExtendedFeedItemActivity extends FentenexBaseActivity implements
        QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG;
    private String mMyUid;
    private CommentAdapter mCommentAdapter;
    private LinearLayoutManagerFixed mCommentLayoutManager;
    private FeedItem mFeedItem;
    private int mGender;
    private Comment mMyComment;
    private int mScreenOrigin;
    private ViewGroup headerLo;
    private ViewGroup topLo;
    private ViewGroup bottomLo;
    private LinearLayout centerLo;
    private LinearLayout sharedCenterLo;
    private View textLo;
    private ViewGroup sharedHeaderLo;
    private ViewGroup sharedTopLo;
    private ViewGroup sharedTextLo;
    private TextView sharedTitleText;
    private TextView headerTitle;
    private RecyclerView mCommentRecycler;
    private List<UserLink> mLinks;
    private View header;
    private boolean mIsMine;
    private TextView likeEmpty;
    private TextView likeOverflow;
    private GridView likeGrid;
    private RelativeLayout likeLo;
    private LickAdapter mLickAdapter;
    private String mPickerPath;
    private LinearLayout mReplyLo;
    private File mThumbFile;
    private List<TextMessage> messageList = new ArrayList<>();
    private ImageButton mAttachment;
    private ImageView mAttachmentPreview;
    private ImageView mAttachmentPreviewOverlay;
    private ConstraintLayout mAttachmentPreviewLo;
    private ProgressBar mAttachmentProgressBar;
    private MentionsEditText mCommentEditText;
    private ImageButton mCommentSend;
    /**
     * Finishes a comment the server has accepted. It fills in the author fields from stored
     * preferences, adds the comment to the feed item, resets the composer and scrolls to the new
     * comment.
     */
    private void handleUploadedComment(Comment comment) {
        Log.e(TAG, "uploadComment end");

        comment.setUserId(mMyUid);
        comment.setUserName(mPreferenceManager.getString("user_nickname", ""));
        comment.setPictureId(mPreferenceManager.getString("picture_id", ""));
        comment.setCountryCode(mPreferenceManager.getString("country_code", ""));
        comment.setVerified(mPreferenceManager.getBoolean("verified", false));
        comment.setIsInfluencer(mPreferenceManager.getBoolean("influencer", false));

        mDataManager.convertToReadable(comment);

        // It is treated as a reply only when both the parent object and the parent id are set.
        // Otherwise it is a top-level comment and goes first, at index 0.
        if (comment.getParentComment() != null && comment.getParentId() != null) {
            // Only top-level comments are searched for the parent. If no public id matches, the
            // reply is not inserted anywhere, but the comment count below is still raised.
            for (Comment c : mFeedItem.getComments()) {
                if (comment.getParentId().equals(c.getPublicId())) {
                    c.getCoComments().add(comment);
                    // The flattened list is rebuilt after each reply is added. The break means
                    // that with duplicate public ids only the first match gets the reply.
                    mFeedItem.flattenComments();
                    break;
                }
            }
        } else {
            mFeedItem.getComments().add(0, comment);
        }
        // Records the comment as a local-user message for smart reply, using its server time in
        // epoch milliseconds.
        messageList.add(TextMessage.createForLocalUser(comment.getDescription(), TimeFormats.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime()));
        if (messageList.size() > 0) generateSmartReply();
        // Incremented before the bottom bar is rebuilt on the next line.
        mFeedItem.setCommentNumber(mFeedItem.getCommentNumber() + 1);

        buildBottom();

        mCommentEditText.setText("");
        KeyboardUtils.hideKeyboard(this);
        mGeneralManager.playSound(11, 1);
        googleAnalyticsSendPostEvent("Post_Comment",
                mFeedItem.getId(), "Detailed",
                mFeedItem.getMediaType(), mScreenOrigin, null);
        // Clears the pending attachment and re-enables sending, so the next comment starts from an
        // empty composer that is not in reply mode.
        mPickerPath = null;
        mThumbFile = null;
        mCommentSend.setEnabled(true);
        mAttachmentPreview.setImageDrawable(null);
        mAttachmentPreviewOverlay.setVisibility(View.GONE);
        mAttachmentPreviewLo.setVisibility(View.GONE);
        mAttachmentProgressBar.setVisibility(View.GONE);
        mAttachment.setEnabled(true);
        mReplyLo.setVisibility(View.GONE);
        mCommentEditText.setHint(R.string.add_comment);
        mCommentAdapter.notifyDataSetChanged();

        // Past position 20 it jumps instead of smooth-scrolling. The target depends on mMyComment,
        // the draft from before this upload, so this must run before the draft is replaced below.
        // For a reply the target is one past the last fully visible row, clamped to the last
        // index. For example, with 30 items and row 29 fully visible, min(29, 30) gives 29. For a
        // top-level comment the target is 0, where it was inserted.
        if (mCommentLayoutManager.findFirstVisibleItemPosition() > 20) {
            mCommentLayoutManager.scrollToPosition(mMyComment != null && mMyComment.getParentComment() != null ? Math.min(mCommentAdapter.getItemCount() - 1, mCommentLayoutManager.findLastCompletelyVisibleItemPosition() + 1) : 0);
        } else {
            mCommentLayoutManager.smoothScrollToPosition(mCommentRecycler, new RecyclerView.State(), mMyComment != null && mMyComment.getParentComment() != null ? Math.min(mCommentAdapter.getItemCount() - 1, mCommentLayoutManager.findLastCompletelyVisibleItemPosition() + 1) : 0);
        }

        // A fresh empty draft stamped with the current UTC time. It becomes the mMyComment that
        // the next upload's scroll check reads.
        mMyComment = new Comment("", mPreferenceManager.getString("user_nickname", ""), mMyUid, mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("country_code", ""), TimeFormats.FORMATTERUTC.format(new Date()), null, 0, false, mLinks);
    }
    private void createHeaderView() {
        // Inflated without a parent and kept in header. The fields below are looked up once and
        // reused by every later updateHeaderView() call.
        header = getLayoutInflater().inflate(R.layout.item_extendedfeed_base, null);
        headerLo = header.findViewById(R.id.feed_header);
        topLo = header.findViewById(R.id.feed_top);
        textLo = header.findViewById(R.id.feed_text);
        centerLo = header.findViewById(R.id.feed_center);
        bottomLo = header.findViewById(R.id.feed_bottom);
        sharedTitleText = header.findViewById(R.id.feed_shared_text);
        headerTitle = headerLo.findViewById(R.id.feeditem_header_title);
        likeLo = header.findViewById(R.id.extendedfeeditem_bottom_actions_lo);
        likeOverflow = header.findViewById(R.id.extendedfeeditem_lick_extend);
        likeGrid = header.findViewById(R.id.extendedfeeditem_lick_grid);
        likeEmpty = header.findViewById(R.id.extendedfeeditem_lick_empty);
    }
    private void createSharedLo() {
        // Passing centerLo as root attaches the layout to it and returns centerLo, so the repost
        // views are found inside it. Call this only after centerLo has been cleared, or the views
        // are added twice.
        View shared = getLayoutInflater().inflate(R.layout.item_feed_share_base, centerLo);
        sharedHeaderLo = shared.findViewById(R.id.feed_repost_header);
        sharedTopLo = shared.findViewById(R.id.feed_repost_top);
        sharedTextLo = shared.findViewById(R.id.feed_repost_text);
        sharedCenterLo = shared.findViewById(R.id.feed_repost_center);
    }

    /**
     * Rebuilds the header for mFeedItem's media type and does nothing while mFeedItem is null. It
     * can be called again, because the center containers are emptied first. A type with no case
     * below gets an empty center and only the shared-title, pinned and lick sections.
     */
    private void updateHeaderView() {
        if (mFeedItem == null) return;

        short type = mFeedItem.getMediaType();

        if (centerLo != null) {
            centerLo.removeAllViews();
        }
        if (sharedCenterLo != null) {
            sharedCenterLo.removeAllViews();
        }

        switch (type) {
            case 1:
                buildTop();
                buildBottom();
                buildText();
                break;
            case 2:
                buildTop();
                buildBottom();
                buildText();

                // The image is added only when both the author id and the media URL are non-empty.
                if (!TextUtils.isEmpty(mFeedItem.getUserId())
                        && !TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
                    View im = View.inflate(this, R.layout.item_feed_image, centerLo);
                    ImageView image = im.findViewById(R.id.feeditem_image);
                    buildImage(image, mFeedItem);
                }
                break;
            case 3:
            case 4:
                buildTop();
                buildBottom();
                buildText();
                buildUrl();
                break;
            case 5:
            case 24:
                buildTop();
                buildBottom();
                buildText();
                buildVideo();
                break;
            case 8:
                topLo.setVisibility(View.GONE);
                textLo.setVisibility(View.GONE);
                buildBottom();
                buildWelcome();
                break;
            case 9:
            case 10:
                buildTop();
                buildBottom();
                textLo.setVisibility(View.GONE);

                View im = View.inflate(this, R.layout.item_feed_user_newimage, centerLo);
                TextView ttext = im.findViewById(R.id.feeditem_text);
                ImageView timage = im.findViewById(R.id.feeditem_image);
                buildImage(timage, mFeedItem);

                // Defaults to 1 when xData has no gender or it does not parse as an integer. The
                // value is cast to String, so any other stored type throws ClassCastException. A
                // gender outside 1–3 leaves ttext unset.
                int gender = 1;
                if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
                    try {
                        gender = Integer.parseInt((String) mFeedItem.getxData().get("gender"));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
                // Type 9 is a profile-picture change and type 10 a new profile image. The gender
                // picks the pronoun wording.
                if (type == 9) {
                    switch (gender) {
                        case 1:
                            ttext.setText(getString(R.string.changed_his_profile_picture));
                            break;
                        case 2:
                            ttext.setText(getString(R.string.changed_her_profile_picture));
                            break;
                        case 3:
                            ttext.setText(getString(R.string.changed_their_profile_picture));
                            break;
                    }
                } else if (type == 10) {
                    switch (gender) {
                        case 1:
                            ttext.setText(getString(R.string.added_new_image_to_his_profile));
                            break;
                        case 2:
                            ttext.setText(getString(R.string.added_new_image_to_her_profile));
                            break;
                        case 3:
                            ttext.setText(getString(R.string.added_new_image_to_their_profile));
                            break;
                    }
                }
                break;
            case 22:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();
                    sharedTopLo.setVisibility(View.GONE);
                    sharedTextLo.setVisibility(View.GONE);
                    buildSharedWelcome(mFeedItem.getSharedFeedItem());
                }
                break;
            case 20:
                topLo.setVisibility(View.GONE);
                textLo.setVisibility(View.GONE);
                buildBottom();
                buildBirthday();
                break;
            case 21:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();
                    sharedTopLo.setVisibility(View.GONE);
                    sharedTextLo.setVisibility(View.GONE);
                    buildSharedBirthday(mFeedItem.getSharedFeedItem());
                }
                break;
            case 13:
            case 14:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    // isMine is true when the shared item's author is the current user. It is
                    // passed to the shared top and text builders.
                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedUrl(mFeedItem.getSharedFeedItem());
                }
                break;
            case 15:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), isMine);

                    // As for type 2, shared media is built only when the shared item has both an
                    // author id and a media URL.
                    if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId())
                            && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
                        buildSharedVideo(mFeedItem.getSharedFeedItem());
                    }

                }
                break;
            case 12:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), isMine);

                    if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId())
                            && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
                        View sim = View.inflate(this, R.layout.item_feed_image, sharedCenterLo);
                        ImageView simage = sim.findViewById(R.id.feeditem_image);
                        buildImage(simage, mFeedItem.getSharedFeedItem());
                    }
                }
                break;
            case 11:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), isMine);
                }
                break;
            case 17:
                buildTop();
                buildBottom();
                buildText();
                buildGroupInvite();
                break;
            case 18:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();

                    boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
                    buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedText(mFeedItem.getSharedFeedItem(), isMine);
                    buildSharedGroupInvite(mFeedItem.getSharedFeedItem(), isMine);
                }
                break;
            case 23:
                topLo.setVisibility(View.GONE);
                textLo.setVisibility(View.GONE);
                buildBottom();
                buildRSS(mFeedItem);
                break;
            case 19:
                buildTop();
                buildBottom();
                buildText();

                // The quiz body is added only when quiz data is present. The background colours
                // below are applied either way.
                if (mFeedItem.getQuizXtraData() != null) {
                    buildQuiz();
                }

                headerLo.setBackgroundColor(ContextCompat.getColor(this, R.color.primary100));
                topLo.setBackgroundColor(ContextCompat.getColor(this, R.color.primary100));
                textLo.setBackgroundColor(ContextCompat.getColor(this, R.color.primary100));
                centerLo.setBackgroundColor(ContextCompat.getColor(this, R.color.primary100));
                break;
            case 30:
                topLo.setVisibility(View.GONE);
                textLo.setVisibility(View.GONE);
                buildCustomRSS(mFeedItem);
                buildBottom();
                break;
            case 31:
                buildTop();
                buildBottom();
                buildText();

                if (mFeedItem.getSharedFeedItem() != null) {
                    createSharedLo();
                    sharedTopLo.setVisibility(View.GONE);
                    sharedTextLo.setVisibility(View.GONE);
                    buildCustomRSS(mFeedItem.getSharedFeedItem());
                }
                break;
        }

        // Media types that show a shared (reposted) feed item
        boolean shared = type == 11
                || type == 12
                || type == 15
                || type == 14
                || type == 13
                || type == 18
                || type == 21
                || type == 22
                || type == 31;

        // This list must match the cases above that call createSharedLo(), so the shared title
        // appears only for reposts.
        sharedTitleText.setVisibility(shared ? View.VISIBLE : View.GONE);

        // The header row shows only for pinned items and then reads "trending".
        headerLo.setVisibility(mFeedItem.isPinned() ? View.VISIBLE : View.GONE);
        if (mFeedItem.isPinned()) {
            headerTitle.setText(getString(R.string.trending));
        }

        // A new adapter is created on every rebuild.
        mLickAdapter = new LickAdapter();
        // On the user's own post with no licks, the whole lick section is hidden. Other viewers
        // still see it, with a "be the first" prompt when the count is zero or below.
        if (mIsMine && mFeedItem.getLicksNumber() <= 0) {
            likeLo.setVisibility(View.GONE);
        } else {
            likeLo.setVisibility(View.VISIBLE);
            likeGrid.setAdapter(mLickAdapter);

            likeEmpty.setVisibility(mFeedItem.getLicksNumber() <= 0 && !mIsMine ? View.VISIBLE : View.GONE);
            // A gender outside 1–3 leaves the prompt text unchanged.
            switch (mGender) {
                case 1:
                    likeEmpty.setText(R.string.be_the_first_one_male);
                    break;
                case 2:
                    likeEmpty.setText(R.string.be_the_first_one_female);
                    break;
                case 3:
                    likeEmpty.setText(R.string.be_the_first_one_non_binary);
                    break;
            }

            // The grid covers up to 6 licks and anything beyond that goes into the overflow label.
            // For example, 10 licks gives "+4". The text is set even while hidden, so at 3 licks
            // it would read "+-3" but is not shown.
            likeOverflow.setVisibility(mFeedItem.getLicksNumber() > 6 ? View.VISIBLE : View.GONE);
            likeOverflow.setText("+" + getNumberString(mFeedItem.getLicksNumber() - 6));
            likeOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the general user list in state 4 for this item, passing the total lick
                    // count and the item id.
                    Intent i = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                    i.putExtra("State", 4);
                    i.putExtra("Count", mFeedItem.getLicksNumber());
                    i.putExtra("Id", mFeedItem.getId());
                    // The new screen scales up from the overflow label's own bounds.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(likeOverflow, likeOverflow.getLeft(), likeOverflow.getTop(), likeOverflow.getWidth(), likeOverflow.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                }
            });
        }
    }
}
