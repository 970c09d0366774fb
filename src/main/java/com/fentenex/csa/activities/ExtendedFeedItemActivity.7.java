package com.fentenex.csa.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.Picture;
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
import java.util.List;

public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private String mMyUid;

    private ViewGroup sharedTextLo;

    /**
     * Fills the shared-post text block, or hides it when the post has no description;
     * translationEnabled only controls whether the translate toggle is shown.
     */
    private void buildSharedText(final FeedItem sharedFeedItem, boolean translationEnabled) {
        final TextView sharedText = sharedTextLo.findViewById(R.id.feeditem_text);
        final TextView translateView = sharedTextLo.findViewById(R.id.feeditem_translate_text);

        if (TextUtils.isEmpty(sharedFeedItem.getDescription())) {
            sharedTextLo.setVisibility(View.GONE);
        } else {
            sharedTextLo.setVisibility(View.VISIBLE);

            sharedText.setText(sharedFeedItem.isTranslated() ? sharedFeedItem.getTranslatedDescription() : sharedFeedItem.getDescription());
            sharedText.setSelected(sharedFeedItem.isTranslated());
            translateView.setVisibility(translationEnabled && !TextUtils.isEmpty(sharedFeedItem.getDescription()) ? View.VISIBLE : View.GONE);
            translateView.setText(getString(sharedFeedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
            translateView.setSelected(sharedFeedItem.isTranslated());

            translateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Translate", "extended post");

                    if (TextUtils.isEmpty(sharedFeedItem.getDescription())) {
                        return;
                    }

                    // Turning translation off only clears the flag. Turning it on uses the cached
                    // translation, or asks for one when none exists yet.
                    if (sharedFeedItem.isTranslated()) {
                        sharedFeedItem.setTranslated(false);
                    } else {
                        if (TextUtils.isEmpty(sharedFeedItem.getTranslatedDescription())) {
                            mDataManager.requestFeedTranslation(sharedFeedItem.getDescription(), sharedFeedItem.getId());

                        } else {
                            sharedFeedItem.setTranslated(true);
                        }
                    }
                }
            });

            if (sharedFeedItem.getUserLinks() != null && sharedFeedItem.getUserLinks().size() > 0) {
                // Offsets are taken from the text already shown, so mentions are matched in the
                // translated text when the translated description is displayed.
                String htmlString = sharedText.getText().toString();
                SpannableString spannableString = new SpannableString(htmlString);

                int startIndex = 0;
                int endIndex = 0;

                // Each mention is searched after the end of the previous one
                for (final UserLink link : sharedFeedItem.getUserLinks()) {
                    String searchFor = link.getNickname();

                    // If the nickname is not found after the previous mention, the span starts at
                    // 0 instead of failing.
                    startIndex = htmlString.indexOf(searchFor, endIndex) >= 0 ? htmlString.indexOf(searchFor, endIndex) : 0;
                    // End is clamped to the text length. Example: in "hi @ann and @bob", "@ann"
                    // gives 3..7, then "@bob" is searched from 7 and gives 12..16.
                    endIndex = (startIndex + searchFor.length()) <= htmlString.length() ? (startIndex + searchFor.length()) : htmlString.length();

                    spannableString.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            // mMyUid must be non-null here. The user's own mention opens their own
                            // profile screen.
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            // Only the fields a UserLink carries are filled; the rest are zero,
                            // null or false.
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(intent);
                        }
                    }, startIndex, endIndex, 0);
                }

                sharedText.setText(spannableString);
                sharedText.setMovementMethod(new LinkMovementMethod());
            }

            Linkify.addLinks(sharedText, Linkify.WEB_URLS);
            LinkifyHash.addLinks(sharedText, GeneralManager.mTagMatcher, null);
            LinkifyHash.addLinks(sharedText, AppRegex.SCHEME_PATTEN, "csa://");

            LinkifyHash.setListener(new ILinkifyHashListener() {

                @Override
                public void onHashClicked(String hash) {
                    googleAnalyticsSendEvent("Feed", "hashtag", null);
                    startActivity(new Intent(ExtendedFeedItemActivity.this, HashtagActivity.class).putExtra("HashTag", hash));
                }
            });

            sharedText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Copied Text", sharedText.getText());
                    clipboardManager.setPrimaryClip(clipData);

                    Toast.makeText(ExtendedFeedItemActivity.this, "Text Copied", Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long press so no click follows the copy.
                    return true;
                }
            });

            if (GeneralManager.isGuest) {
                // Must run after the translate listener above is set, because it replaces that
                // listener for guests.
                translateView.setOnClickListener(onGuestClickListener);
            }
        }
    }

    private void buildImage(final ImageView imageView, final FeedItem feedItem) {
        // Width is the full screen and height keeps the media aspect ratio, with a zero width
        // treated as 1. Example: a 1080px screen and 600x400 media give 1080 * 400 / 600 = 720px.
        // The multiply comes before the integer divide to keep precision.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels, (Resources.getSystem().getDisplayMetrics().widthPixels * feedItem.getMediaHeight()) / (feedItem.getMediaWidth() == 0 ? 1 : feedItem.getMediaWidth()));
        imageView.setLayoutParams(params);
        // Shows the loading placeholder at once so the view never shows an earlier image while
        // Glide loads.
        imageView.setImageResource(R.drawable.bg_placeholder_loading);

        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_missing_img)
                .placeholder(R.drawable.bg_placeholder_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + getURLEnding(feedItem.getMediaType(), true))
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "ImageClicked", null);
                Intent intent = new Intent(ExtendedFeedItemActivity.this, PicturesDisplayActivity.class);
                List<Picture> gallery = new ArrayList<>();
                // The post's single image is wrapped as a one-picture album for the gallery
                // screen.
                gallery.add(new Picture("0", feedItem.getMediaUrl(), feedItem.getId(), feedItem.getDescription(), 1, feedItem.getCommentNumber(), feedItem.getLicksNumber(), true, feedItem.isLicked(), feedItem.getTimeCreated(), feedItem.getClassification()));
                intent.putExtra("Album", new Album("Post", feedItem.getTimeCreated(), 1, gallery));
                intent.putExtra("UID", feedItem.getUserId());
                intent.putExtra("Rel", "post");
                // The gallery is started only if the intent passes isIntentValid, and it scales up
                // from the tapped view's bounds.
                if (mGeneralManager.isIntentValid(intent)) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                    ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, intent, 9307, options.toBundle());
                }
            }
        });
    }
}
