package com.fentenex.csa.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.util.TimeZone;

/**
 * Detail screen for one feed item. It builds the header of the item and, for a share, the header
 * of the shared post. It implements the Spyglass mention interfaces for query tokens and
 * suggestions.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private ViewGroup topLo;
    private ViewGroup sharedTopLo;

    private FeedItem mFeedItem;
    private boolean mIsMine;
    private String timeString;

    /**
     * Fills the header in topLo from mFeedItem, and uses mIsMine to decide whether the follow
     * button shows. mFeedItem must be set before this runs. It also overwrites the timeString
     * field.
     */
    private void buildTop() {

        TextView name = topLo.findViewById(R.id.feeditem_name);
        ImageView userImage = topLo.findViewById(R.id.feeditem_user_image);
        ImageView flag = topLo.findViewById(R.id.feeditem_flag);
        final TextView following = topLo.findViewById(R.id.feeditem_follow);
        ImageButton menu = topLo.findViewById(R.id.feeditem_menu);
        TextView edited = topLo.findViewById(R.id.feeditem_edited);
        TextView time = topLo.findViewById(R.id.feeditem_time);
        ImageView verified = topLo.findViewById(R.id.feeditem_name_icon);
        final ImageView badge1 = topLo.findViewById(R.id.feeditem_badge1);
        final ImageView badge2 = topLo.findViewById(R.id.feeditem_badge2);
        final ImageView badge3 = topLo.findViewById(R.id.feeditem_badge3);
        final ImageView badge4 = topLo.findViewById(R.id.feeditem_badge4);

        // The overflow menu is always hidden in this header.
        menu.setVisibility(View.GONE);

        // details
        name.setText(mFeedItem.getUserName());

        // An edited item shows its edit time instead of its creation time.
        if (mFeedItem.isEdited()) {
            timeString = mFeedItem.getTimeEdited();
        } else {
            timeString = mFeedItem.getTimeCreated();
        }
        // If the time string is empty, the time view keeps whatever text it already had.
        if (!TextUtils.isEmpty(timeString)) {
            // The string is parsed as a local date-time and then shifted by the default zone's
            // offset at that instant. The one-minute check and the relative span both use the
            // shifted value. With an offset of +2h, t1 + 7,200,000 ms is compared with now. A
            // difference above 60,000 ms gives text like "5 minutes ago"; 60,000 ms or less shows
            // the "now" string.
            long t1 = TimeFormats.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            long t = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            long offsetFromUtc = tz.getOffset(t1);
            if ((t - (t1 + offsetFromUtc)) > (60000)) {
                CharSequence ago =
                        DateUtils.getRelativeTimeSpanString(t1 + TimeZone.getDefault().getOffset(t1));
                time.setText(ago);
            } else {
                time.setText(getString(R.string.now));
            }
        }
        edited.setVisibility((mFeedItem.isEdited()) ? View.VISIBLE : View.GONE);


        // Influencer takes precedence over verified, both for the icon and for the dialog in the
        // click handler. Badges are only handled when neither flag is set.
        if (mFeedItem.isInfluencer()) {
            verified.setImageResource(R.drawable.ic_influencer_s);
        } else if (mFeedItem.isVerified()) {
            verified.setImageResource(R.drawable.ic_verified_s);
        } else {
            verified.setImageDrawable(null);
            if (mFeedItem.getBadges() != null && mFeedItem.getBadges().length > 0) {
                // All four badge views are hidden first, so an item with fewer badges leaves none
                // showing from an earlier state.
                badge1.setVisibility(View.GONE);
                badge2.setVisibility(View.GONE);
                badge3.setVisibility(View.GONE);
                badge4.setVisibility(View.GONE);
                // Only the first four badges have views. Indexes 4 and up match no case and are
                // skipped.
                for (int i = 0; i < mFeedItem.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            badge1.setVisibility(View.VISIBLE);
                            badge1.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
                            break;
                        case 1:
                            badge2.setVisibility(View.VISIBLE);
                            badge2.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
                            break;
                        case 2:
                            badge3.setVisibility(View.VISIBLE);
                            badge3.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
                            break;
                        case 3:
                            badge4.setVisibility(View.VISIBLE);
                            badge4.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
                            break;
                    }
                }
                // Every badge opens the same badge screen, and badge2 to badge4 forward to badge1.
                // The analytics event and the scale-up animation are therefore defined once. The
                // animation starts from badge1's bounds even when another badge was tapped.
                badge1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        googleAnalyticsSendEvent("Feed", "Badges", null);
                        Intent i = new Intent(ExtendedFeedItemActivity.this, BadgeActivity.class);
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                    }
                });
                badge2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        badge1.performClick();
                    }
                });
                badge3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        badge1.performClick();
                    }
                });
                badge4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        badge1.performClick();
                    }
                });
            }
        }



        // The click only opens a dialog for influencer or verified items; for other items it just
        // sends the analytics event.
        verified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if (mFeedItem.isInfluencer()) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                } else if (mFeedItem.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });

        // The follow button shows only for pinned items that are not the viewer's own. It is
        // enabled exactly while the item is not a favorite, and its label follows that state:
        // "follow" when enabled, "following" when disabled.
        if (mFeedItem.isPinned() && !mIsMine) {
            following.setVisibility(View.VISIBLE);
            following.setEnabled(!mFeedItem.isFavorite());
            following.setText(getString(following.isEnabled() ? R.string.follow : R.string.following));
            following.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Follow", "post");
                    // The item is marked favorite before the button is refreshed, so the button
                    // disables itself and a second tap cannot repeat the follow request.
                    mFeedItem.setFavorite(true);
                    following.setEnabled(!mFeedItem.isFavorite());
                    following.setText(getString(following.isEnabled() ? R.string.follow : R.string.following));
                    mDataManager.requestProfileFollow(mFeedItem.getUserId(), 0, mFeedItem.getClassification());
                    mGeneralManager.playSound(9, 1);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.started_following), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            following.setVisibility(View.GONE);
            // The hidden button keeps no handler from an earlier build.
            following.setOnClickListener(null);
        }

        // The name forwards to the profile image's click handler, so both trigger the same action.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userImage.performClick();
            }
        });

        addProfileImage(userImage, flag, mFeedItem, "_r80.png");

        // Guests get the guest listener on badges, icon, follow button and name. This block must
        // stay after every listener above, because it replaces them.
        if (GeneralManager.isGuest) {
            badge1.setOnClickListener(onGuestClickListener);
            badge2.setOnClickListener(onGuestClickListener);
            badge3.setOnClickListener(onGuestClickListener);
            badge4.setOnClickListener(onGuestClickListener);
            verified.setOnClickListener(onGuestClickListener);
            following.setOnClickListener(onGuestClickListener);
            name.setOnClickListener(onGuestClickListener);
        }
    }

    /**
     * This Method is for the top toolbar of the post that was shared.
     */
    private void buildSharedTop(final FeedItem feedItemOfSharedMessage, boolean isItemMine) {

        // Same header layout as buildTop, filled from the shared post in sharedTopLo. isItemMine
        // plays the role of mIsMine, and the follow state is kept on feedItemOfSharedMessage.
        TextView name = sharedTopLo.findViewById(R.id.feeditem_name);
        final ImageView userImage = sharedTopLo.findViewById(R.id.feeditem_user_image);
        ImageView flag = sharedTopLo.findViewById(R.id.feeditem_flag);
        final TextView following = sharedTopLo.findViewById(R.id.feeditem_follow);
        ImageButton menu = sharedTopLo.findViewById(R.id.feeditem_menu);
        TextView edited = sharedTopLo.findViewById(R.id.feeditem_edited);
        TextView time = sharedTopLo.findViewById(R.id.feeditem_time);
        ImageView verified = sharedTopLo.findViewById(R.id.feeditem_name_icon);
        final ImageView badge1 = sharedTopLo.findViewById(R.id.feeditem_badge1);
        final ImageView badge2 = sharedTopLo.findViewById(R.id.feeditem_badge2);
        final ImageView badge3 = sharedTopLo.findViewById(R.id.feeditem_badge3);
        final ImageView badge4 = sharedTopLo.findViewById(R.id.feeditem_badge4);

        menu.setVisibility(View.GONE);

        // details
        name.setText(feedItemOfSharedMessage.getUserName());

        if (feedItemOfSharedMessage.isEdited()) {
            timeString = feedItemOfSharedMessage.getTimeEdited();
        } else {
            timeString = feedItemOfSharedMessage.getTimeCreated();
        }
        if (!TextUtils.isEmpty(timeString)) {
            long t1 = TimeFormats.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            long t = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            long offsetFromUtc = tz.getOffset(t1);
            // The same shifted-time rule as the main header applies: more than 60,000 ms after the
            // shifted time shows a relative span, otherwise the "now" string.
            if ((t - (t1 + offsetFromUtc)) > (60000)) {
                CharSequence ago =
                        DateUtils.getRelativeTimeSpanString(t1 + TimeZone.getDefault().getOffset(t1));
                time.setText(ago);
            } else {
                time.setText(getString(R.string.now));
            }
        }
        edited.setVisibility((feedItemOfSharedMessage.isEdited()) ? View.VISIBLE : View.GONE);


        if (feedItemOfSharedMessage.isInfluencer()) {
            // Here the icon view is shown or removed from layout, not just cleared of its
            // drawable.
            verified.setVisibility(View.VISIBLE);
            verified.setImageResource(R.drawable.ic_influencer_s);
        } else if (feedItemOfSharedMessage.isVerified()) {
            verified.setVisibility(View.VISIBLE);
            verified.setImageResource(R.drawable.ic_verified_s);
        } else {
            verified.setVisibility(View.GONE);
            if (feedItemOfSharedMessage.getBadges() != null) {
                // All four badges are hidden before the first four are shown, so stale badges do
                // not stay visible.
                badge1.setVisibility(View.GONE);
                badge2.setVisibility(View.GONE);
                badge3.setVisibility(View.GONE);
                badge4.setVisibility(View.GONE);
                for (int i = 0; i < feedItemOfSharedMessage.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            badge1.setVisibility(View.VISIBLE);
                            badge1.setImageResource(getFeedBadgeRes(feedItemOfSharedMessage.getBadges()[i]));
                            break;
                        case 1:
                            badge2.setVisibility(View.VISIBLE);
                            badge2.setImageResource(getFeedBadgeRes(feedItemOfSharedMessage.getBadges()[i]));
                            break;
                        case 2:
                            badge3.setVisibility(View.VISIBLE);
                            badge3.setImageResource(getFeedBadgeRes(feedItemOfSharedMessage.getBadges()[i]));
                            break;
                        case 3:
                            badge4.setVisibility(View.VISIBLE);
                            badge4.setImageResource(getFeedBadgeRes(feedItemOfSharedMessage.getBadges()[i]));
                            break;
                    }
                }
            }
            // Badge listeners are attached whenever neither flag is set, even when there are no
            // badges. badge2 to badge4 forward to badge1.
            badge1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleAnalyticsSendEvent("Feed", "Badges", null);
                    Intent i = new Intent(ExtendedFeedItemActivity.this, BadgeActivity.class);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
                }
            });
            badge2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    badge1.performClick();
                }
            });
            badge3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    badge1.performClick();
                }
            });
            badge4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    badge1.performClick();
                }
            });

        }


        verified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if (feedItemOfSharedMessage.isInfluencer()) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                } else if (feedItemOfSharedMessage.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });


        // The follow button shows only for a pinned shared post that isItemMine marks as not the
        // viewer's own. Its enabled state is the inverse of the post's favorite flag.
        if (feedItemOfSharedMessage.isPinned() && !isItemMine) {
            following.setVisibility(View.VISIBLE);
            following.setEnabled(!feedItemOfSharedMessage.isFavorite());
            following.setText(getString(following.isEnabled() ? R.string.follow : R.string.following));
            following.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Follow", "post");
                    // The flag is set first so the refreshed button is disabled before the follow
                    // request goes out.
                    feedItemOfSharedMessage.setFavorite(true);
                    following.setEnabled(!feedItemOfSharedMessage.isFavorite());
                    following.setText(getString(following.isEnabled() ? R.string.follow : R.string.following));
                    mDataManager.requestProfileFollow(feedItemOfSharedMessage.getUserId(), 0, feedItemOfSharedMessage.getClassification());
                    mGeneralManager.playSound(9, 1);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.started_following), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            following.setVisibility(View.GONE);
            following.setOnClickListener(null);
        }

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userImage.performClick();
            }
        });

        addProfileImage(userImage, flag, feedItemOfSharedMessage, "_r80.png");

        // This must remain the last listener setup in this method, because it replaces the
        // handlers above for guests.
        if (GeneralManager.isGuest) {
            badge1.setOnClickListener(onGuestClickListener);
            badge2.setOnClickListener(onGuestClickListener);
            badge3.setOnClickListener(onGuestClickListener);
            badge4.setOnClickListener(onGuestClickListener);
            verified.setOnClickListener(onGuestClickListener);
            following.setOnClickListener(onGuestClickListener);
            name.setOnClickListener(onGuestClickListener);
        }
    }
}
