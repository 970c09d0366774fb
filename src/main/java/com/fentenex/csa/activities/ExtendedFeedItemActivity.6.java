package com.fentenex.csa.activities;

import android.animation.Animator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.util.ArrayList;

/**
 * Shows one feed post in full, with its description text and the like, comment and share bar.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {

    private FeedItem mFeedItem;
    private boolean mIsMine;
    private String mMyUid;
    private int mScreenOrigin;
    private LickAdapter mLickAdapter;
    private int mGender;

    private View textLo;
    private ViewGroup bottomLo;
    private RelativeLayout likeLo;
    private GridView likeGrid;
    private TextView likeEmpty;
    private TextView likeOverflow;

    /**
     * Sets up the like, comment and share bar: the counters, the like button state, the share
     * enable rule, and the list screens opened from each counter.
     */
    private void buildBottom() {
        final LottieAnimationView like = bottomLo.findViewById(R.id.feeditem_like);
        final ImageButton commentButton = bottomLo.findViewById(R.id.feeditem_commentbottom_icon);
        final ImageButton repostButton = bottomLo.findViewById(R.id.feeditem_repostbottom_icon);
        final TextView likeNum = bottomLo.findViewById(R.id.feeditem_like_text);
        final TextView commentText = bottomLo.findViewById(R.id.feeditem_comment_text);
        final TextView shareNum = bottomLo.findViewById(R.id.feeditem_repost_text);

        View dv = bottomLo.findViewById(R.id.feeditem_repost_divider);
        dv.setVisibility(View.VISIBLE);

        // Each counter label is hidden at zero and shows the formatted number otherwise.
        if (mFeedItem.getLicksNumber() > 0) {
            likeNum.setText(getNumberString(mFeedItem.getLicksNumber()));
            likeNum.setVisibility(View.VISIBLE);
        } else {
            likeNum.setVisibility(View.GONE);
        }

        if (mFeedItem.getCommentNumber() > 0) {
            commentText.setText(getNumberString(mFeedItem.getCommentNumber()));
            commentText.setVisibility(View.VISIBLE);
        } else {
            commentText.setVisibility(View.GONE);
        }

        if (mFeedItem.getSharesNumber() > 0) {
            shareNum.setText(getNumberString(mFeedItem.getSharesNumber()));
            shareNum.setVisibility(View.VISIBLE);
        } else {
            shareNum.setVisibility(View.GONE);
        }

        // Your own post cannot be liked, so the button is disabled and never gets the animation or
        // click listeners.
        if (mIsMine) {
            like.setEnabled(false);
            like.setClickable(false);
            like.setImageResource(R.drawable.ic_like_m_disabled);
        } else {
            like.setImageResource(mFeedItem.isLicked() ? R.drawable.ic_like_m_clicked : R.drawable.ic_like_m);
            like.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    like.setImageResource(R.drawable.ic_like_m_clicked);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An already liked post returns here, so this handler only ever adds a like.
                    // The count goes up by one, the like request is sent and the animation plays.
                    if (mFeedItem.isLicked()) {
                        return;
                    }
                    mFeedItem.setLicksNumber(mFeedItem.getLicksNumber() + (mFeedItem.isLicked() ? -1 : 1));
                    googleAnalyticsSendPostEvent("Post_Like", mFeedItem.getId(), "Feed", mFeedItem.getMediaType(), mScreenOrigin, null);
                    if (mFeedItem.isLicked()) {
                        mDataManager.requestUnLike(mFeedItem);
                        like.setImageResource(R.drawable.ic_like_m);
                    } else {
                        mDataManager.requestLike(mFeedItem);
                        mGeneralManager.playSound(10, 1);
                        like.setAnimation("anim_like.json");
                        like.playAnimation();
                    }
                    likeNum.setText(FentenexBaseActivity.getNumberString(mFeedItem.getLicksNumber()));

                    if (mFeedItem.getLikes() == null) {
                        mFeedItem.setLikes(new ArrayList<>());
                    }

                    if (mFeedItem.isLicked()) {
                        mFeedItem.getLikes().remove(
                                new ProfileItem(mPreferenceManager.getString("user_nickname", ""),
                                        mPreferenceManager.getString("uid", ""),
                                        mPreferenceManager.getString("picture_id", ""),
                                        mPreferenceManager.getString("country_code", ""),
                                        null));
                    } else {
                        mFeedItem.getLikes().add(
                                new ProfileItem(mPreferenceManager.getString("user_nickname", ""),
                                        mPreferenceManager.getString("uid", ""),
                                        mPreferenceManager.getString("picture_id", ""),
                                        mPreferenceManager.getString("country_code", ""),
                                        null));
                    }
                    mLickAdapter = new LickAdapter();
                    // Your own post with no likes hides the like area entirely. For other posts,
                    // an empty list shows the be-the-first prompt instead.
                    if (mIsMine && mFeedItem.getLicksNumber() <= 0) {
                        likeLo.setVisibility(View.GONE);
                    } else {
                        likeLo.setVisibility(View.VISIBLE);
                        likeGrid.setAdapter(mLickAdapter);
                        likeEmpty.setVisibility(mFeedItem.getLicksNumber() <= 0 && !mIsMine ? View.VISIBLE : View.GONE);
                        // Only 1, 2 and 3 pick a prompt. Any other value leaves the empty label
                        // with its current text.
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
                        // The grid area holds six avatars, and the rest are summed in this label.
                        // For example, 9 likes shows "+3".
                        likeOverflow.setVisibility(mFeedItem.getLicksNumber() > 6 ? View.VISIBLE : View.GONE);
                        likeOverflow.setText("+" + getNumberString(mFeedItem.getLicksNumber() - 6));
                        likeOverflow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent liks = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                                liks.putExtra("State", 4);
                                liks.putExtra("Count", mFeedItem.getLicksNumber());
                                liks.putExtra("Id", mFeedItem.getId());
                                ActivityOptionsCompat options = ActivityOptionsCompat.
                                        makeScaleUpAnimation(likeOverflow, likeOverflow.getLeft(),
                                                likeOverflow.getTop(),
                                                likeOverflow.getWidth(), likeOverflow.getHeight());
                                ActivityCompat.startActivity(ExtendedFeedItemActivity.this, liks, options.toBundle());
                                googleAnalyticsSendEvent("Feed", "LikePopup", null);
                            }
                        });
                        // Flipped last, after the count, icon and like list have been updated from
                        // the old state.
                        mFeedItem.setLiked(!mFeedItem.isLicked());
                    }
                }
            });
        }

        // Sharing is allowed only for the listed media types, and never for paid or premium
        // content. Type 2 is also excluded when its relevance is 1.
        repostButton.setEnabled(!mFeedItem.isPaidContent() && !mFeedItem.isPremium() &&
                (mFeedItem.getMediaType() == 1 || mFeedItem.getMediaType() == 11 || mFeedItem.getMediaType() == 5
                        || mFeedItem.getMediaType() == 15 ||
                        mFeedItem.getMediaType() == 3 || mFeedItem.getMediaType() == 13 ||
                        mFeedItem.getMediaType() == 12 || (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() != 1) ||
                        mFeedItem.getMediaType() == 4 || mFeedItem.getMediaType() == 14 ||
                        mFeedItem.getMediaType() == 17 || mFeedItem.getMediaType() == 18 ||
                        mFeedItem.getMediaType() == 8 || mFeedItem.getMediaType() == 22 ||
                        mFeedItem.getMediaType() == 20 || mFeedItem.getMediaType() == 21 ||
                        mFeedItem.getMediaType() == 30 || mFeedItem.getMediaType() == 31
                ));
        // The icon reads isEnabled, so this line must follow setEnabled.
        repostButton.setImageResource(repostButton.isEnabled() ? R.drawable.ic_share_m : R.drawable.ic_share_m_disabled);

        likeNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero count opens nothing. The list screen gets state 4 with the like count and
                // post id.
                if (mFeedItem.getLicksNumber() > 0) {
                    Intent i = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                    i.putExtra("State", 4);
                    i.putExtra("Count", mFeedItem.getLicksNumber());
                    i.putExtra("Id", mFeedItem.getId());
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(likeNum, likeNum.getLeft(),
                                    likeNum.getTop(),
                                    likeNum.getWidth(), likeNum.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                    googleAnalyticsSendEvent("Feed", "LikePopup", null);
                }
            }
        });
        commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A repost shares the inner shared item, not the wrapper.
                FeedItem feedItem = mFeedItem.getSharedFeedItem() != null ? mFeedItem.getSharedFeedItem() : mFeedItem;
                ShareFragment.newInstance(feedItem, mScreenOrigin)
                        .show(getSupportFragmentManager(), "share_dialog_fragment");
                googleAnalyticsSendEvent("Feed", "Share", null);
            }
        });
        shareNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same list screen as for likes, with state 6 and the share count.
                Intent i = new Intent(ExtendedFeedItemActivity.this, UserListGeneralActivity.class);
                i.putExtra("State", 6);
                i.putExtra("Count", mFeedItem.getSharesNumber());
                i.putExtra("Id", mFeedItem.getId());
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(shareNum, shareNum.getLeft(),
                                shareNum.getTop(),
                                shareNum.getWidth(), shareNum.getHeight());
                ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                googleAnalyticsSendEvent("Feed", "SharePopup", null);
            }
        });

        // This block overrides every listener set above for guests. It has to stay last, or a
        // later setOnClickListener would restore the normal action.
        if (GeneralManager.isGuest) {
            like.setOnClickListener(onGuestClickListener);
            likeOverflow.setOnClickListener(onGuestClickListener);
            likeNum.setOnClickListener(onGuestClickListener);
            commentText.setOnClickListener(onGuestClickListener);
            commentButton.setOnClickListener(onGuestClickListener);
            repostButton.setOnClickListener(onGuestClickListener);
            shareNum.setOnClickListener(onGuestClickListener);
        }
    }

    /**
     * Shows the original or translated description with clickable mentions, URLs, hashtags and
     * app-scheme links, plus the translate toggle and long-press copy.
     */
    private void buildText() {
        TextView text = textLo.findViewById(R.id.feeditem_text);
        TextView translateText = textLo.findViewById(R.id.feeditem_translate_text);

        // An empty or null description hides the whole text block and skips every link setup
        // below.
        if (TextUtils.isEmpty(mFeedItem.getDescription())) {
            textLo.setVisibility(View.GONE);
            return;
        } else {
            textLo.setVisibility(View.VISIBLE);
            text.setText(mFeedItem.isTranslated() ? mFeedItem.getTranslatedDescription()
                    : mFeedItem.getDescription());
            text.setSelected(mFeedItem.isTranslated());
            // Your own posts never offer translation.
            translateText.setVisibility(mIsMine || TextUtils.isEmpty(mFeedItem.getDescription()) ? View.GONE : View.VISIBLE);
            translateText.setText(getString(mFeedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
            translateText.setSelected(mFeedItem.isTranslated());
            translateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Translate", "extended post");
                    if (TextUtils.isEmpty(mFeedItem.getDescription())) {
                        return;
                    }
                    // Switching back to the original needs no request, since the original
                    // description is always kept.
                    if (mFeedItem.isTranslated()) {
                        mFeedItem.setTranslated(false);
                        updateHeaderView();
                    } else {
                        // Without a cached translation this only sends the request, and the
                        // translated flag is left unchanged here. With one, the view switches at
                        // once.
                        if (TextUtils.isEmpty(mFeedItem.getTranslatedDescription())) {
                            mDataManager.requestFeedTranslation(mFeedItem.getDescription(), mFeedItem.getId());
                        } else {
                            mFeedItem.setTranslated(true);
                            updateHeaderView();
                        }
                    }
                }
            });

            if (mFeedItem.getUserLinks() != null && mFeedItem.getUserLinks().size() > 0) {
                // The spans index whatever text was set above, original or translated, so this
                // block must stay after the setText call.
                String stg = text.getText().toString();
                final SpannableString ss = new SpannableString(stg);
                // make each mentioned user's nickname in the description clickable
                int start = 0, nextStart = 0;
                // Each nickname is searched from where the previous mention ended, so repeated
                // names map to successive occurrences. With "hi @ann and @ann" and two links for
                // "@ann", the spans cover 3..7 and then 12..16. A nickname not found from
                // nextStart gets a span starting at 0, with its end clamped to the string length.
                for (final UserLink link : mFeedItem.getUserLinks()) {
                    String nickname = link.getNickname();
                    if (stg.indexOf(nickname, nextStart) >= 0) {
                        start = stg.indexOf(nickname, nextStart);
                    } else {
                        start = 0;
                    }
                    if (start + nickname.length() <= stg.length()) {
                        nextStart = start + nickname.length();
                    } else {
                        nextStart = stg.length();
                    }
                    ss.setSpan(new ClickableSpan() {
                        public void onClick(View tv) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            // A mention of the current user opens the own-profile screen. The
                            // comparison calls equals on mMyUid, so it must be set before a
                            // mention is tapped.
                            Intent i = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                            // Only id, nickname, picture and country come from the mention. The
                            // other profile fields are zero, false, null or empty.
                            i.putExtra("Profile", new ProfileItem(link.getUserId(),
                                    link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0,
                                    null, link.getCountryCode(), false, false, false, false, false,
                                    null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(i);
                        }
                    }, start, nextStart, 0);
                }
                text.setText(ss);
                text.setMovementMethod(new LinkMovementMethod()); // without LinkMovementMethod, link can not click
            }
            // URL, hashtag and scheme links are added after the mention spans have been put on the
            // view. Moving these calls before text.setText(ss) would lose them, because that call
            // replaces the view's text.
            Linkify.addLinks(text, Linkify.WEB_URLS);
            LinkifyHash.addLinks(text, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(text, AppRegex.SCHEME_PATTEN, "csa://");
            LinkifyHash.setListener(new ILinkifyHashListener() {
                public void onHashClicked(String hashTag) {
                    googleAnalyticsSendEvent("Feed", "hashtag", null);
                    Intent i = new Intent(ExtendedFeedItemActivity.this, HashtagActivity.class);
                    i.putExtra("HashTag", hashTag);
                    startActivity(i);
                }
            });
            text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies the text as displayed, so a shown translation is copied rather than
                    // the original.
                    ClipData clip = ClipData.newPlainText("Copied Text", text.getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        if (GeneralManager.isGuest) {
            // Guests get the guest prompt instead of translation. This only replaces the listener
            // set above, so it must stay after it.
            translateText.setOnClickListener(onGuestClickListener);
        }
    }
}
