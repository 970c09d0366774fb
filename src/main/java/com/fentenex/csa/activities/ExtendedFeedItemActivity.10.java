package com.fentenex.csa.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Screen showing one feed item expanded. The item's own card goes into centerLo, and a shared
 * item's card goes into sharedCenterLo.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private LinearLayout sharedCenterLo;
    private LinearLayout centerLo;
    private String timeString;
    private boolean mIsMine;
    private FeedItem mFeedItem;


    /**
     * Builds the welcome card for mFeedItem. The last step swaps the click listeners for guests.
     */
    private void buildWelcome(){

        // With a non-null root, View.inflate attaches the layout to centerLo and returns centerLo
        // itself. So view is the container: the background below colours centerLo, and each lookup
        // returns the first matching id in it.
        View view = View.inflate(this, R.layout.item_feed_welcome, centerLo);
        final TextView name = (TextView) view.findViewById(R.id.feeditem_name);
        final ImageView nameIcon = (ImageView) view.findViewById(R.id.feeditem_name_icon);
        TextView theText = (TextView) view.findViewById(R.id.feeditem_text);
        TextView secondLine = (TextView) view.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) view.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) view.findViewById(R.id.feeditem_distance);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.feeditem_user_image);
        final ImageView flag = (ImageView) view.findViewById(R.id.feeditem_flag);
        final TextView follow = (TextView) view.findViewById(R.id.feeditem_follow);
        Button chat = (Button) view.findViewById(R.id.feeditem_chat);
        ImageButton menu = (ImageButton) view.findViewById(R.id.feeditem_menu);

        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // INVISIBLE rather than GONE, so the menu keeps its space in the row.
        menu.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.GONE);

        name.setText(mFeedItem.getUserName());

        // Influencer takes precedence over verified when both flags are set.
        if ( mFeedItem.isInfluencer() ){
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.ic_influencer_s);
        }
        else if ( mFeedItem.isVerified() ){
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.ic_verified_s);
        }
        else {
            nameIcon.setVisibility(View.GONE);
        }

        nameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                // The flags are read again when clicked, so the dialog matches the item's current
                // state.
                if ( mFeedItem.isInfluencer() ) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                }
                else if ( mFeedItem.isVerified() ) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });

        // An edited item shows its edit time instead of its creation time.
        timeString = mFeedItem.isEdited() ? mFeedItem.getTimeEdited() : mFeedItem.getTimeCreated();
        if ( ! TextUtils.isEmpty( timeString ) ) {
            long mills = TimeFormats.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            // Adds the default zone's offset at that instant before comparing with now. For
            // example, at an offset of +3600000 ms a parsed 12:00 counts as 13:00. Anything under
            // 60000 ms old, or in the future, shows "now".
            if ( (System.currentTimeMillis() - (mills + TimeZone.getDefault().getOffset(mills))) > 60000L ){
                time.setText(DateUtils.getRelativeTimeSpanString(mills + TimeZone.getDefault().getOffset(mills)));
            }
            else {
                time.setText(getString(R.string.now));
            }
        }

        // INVISIBLE keeps the layout steady on one's own posts.
        chat.setVisibility(mIsMine ? View.INVISIBLE :View.VISIBLE);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View chat) {
                Intent chatIntent = new Intent(ExtendedFeedItemActivity.this, ChatActivity.class);
                // Only the other user's identity fields are filled in; the rest are null, 0 or
                // false.
                ConversationItem ci = new ConversationItem(null, null, null, mFeedItem.getUserId(), mFeedItem.getPictureId() , mFeedItem.getUserName(), mFeedItem.getCountryCode(), 0, false, null, null);
                chatIntent.putExtra("ConversationItem", ci );
                // The chat screen scales up from the button's bounds.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                        chat, chat.getLeft(), chat.getTop(),
                        chat.getWidth(), chat.getHeight()
                );
                ActivityCompat.startActivity(ExtendedFeedItemActivity.this, chatIntent, options.toBundle());
            }
        });

        // Follow is offered only on pinned posts by someone else. It stays disabled once the item
        // is a favourite.
        if ( mFeedItem.isPinned() && !mIsMine ){
            follow.setVisibility(View.VISIBLE);
            follow.setEnabled(!mFeedItem.isFavorite());
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleAnalyticsSendEvent("Feed", "Follow", "post");
                    // Marking the favourite first disables the button, so this screen sends at
                    // most one follow request per item.
                    mFeedItem.setFavorite(true);
                    follow.setEnabled(!mFeedItem.isFavorite());
                    mDataManager.requestProfileFollow(mFeedItem.getUserId(), 0, mFeedItem.getClassification());
                    mGeneralManager.playSound(9,1);
                }
            });
        }
        else {
            follow.setVisibility(View.GONE);
            // Clears any listener so a hidden follow view does nothing.
            follow.setOnClickListener(null);
        }

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to whatever listener the profile image holds at click time, so the
                // order relative to addProfileImage does not matter.
                profileImage.performClick();
            }
        });

        addProfileImage(profileImage, flag, mFeedItem, "_r160.png");

        // Must run after every listener above is set, because it replaces them for guests.
        if ( GeneralManager.isGuest ){
            nameIcon.setOnClickListener(onGuestClickListener);
            chat.setOnClickListener(onGuestClickListener);
            follow.setOnClickListener(onGuestClickListener);
            name.setOnClickListener(onGuestClickListener);
        }
    }


    /**
     * Welcome card for a shared item: no chat or follow, and the menu is hidden but keeps its
     * space.
     */
    private void buildSharedWelcome(final FeedItem feedItem){

        // As in buildWelcome, view is sharedCenterLo itself.
        View view = View.inflate(this, R.layout.item_feed_welcome, sharedCenterLo);
        final TextView name = (TextView) view.findViewById(R.id.feeditem_name);
        final ImageView nameIcon = (ImageView) view.findViewById(R.id.feeditem_name_icon);
        TextView theText = (TextView) view.findViewById(R.id.feeditem_text);
        TextView secondLine = (TextView) view.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) view.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) view.findViewById(R.id.feeditem_distance);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.feeditem_user_image);
        final ImageView flag = (ImageView) view.findViewById(R.id.feeditem_flag);
        final TextView follow = (TextView) view.findViewById(R.id.feeditem_follow);
        Button chat = (Button) view.findViewById(R.id.feeditem_chat);
        ImageButton menu = (ImageButton) view.findViewById(R.id.feeditem_menu);

        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        menu.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.GONE);

        name.setText(feedItem.getUserName());

        if ( feedItem.isInfluencer() ){
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.ic_influencer_s);
        }
        else if ( feedItem.isVerified() ){
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.ic_verified_s);
        }
        else {
            nameIcon.setVisibility(View.GONE);
        }

        nameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if ( feedItem.isInfluencer() ) {
                    showGeneralDialog(getString(R.string.influencer_popup_title), getString(R.string.influencer_popup_body), "OK", null, null, null, false);
                }
                else if ( feedItem.isVerified() ) {
                    showGeneralDialog(getString(R.string.verified_popup_title), getString(R.string.verified_popup_body), "OK", null, null, null, false);
                }
            }
        });


        timeString = mFeedItem.isEdited() ? mFeedItem.getTimeEdited() : mFeedItem.getTimeCreated();
        if ( ! TextUtils.isEmpty( timeString ) ) {
            long mills = TimeFormats.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            if ( (System.currentTimeMillis() - (mills + TimeZone.getDefault().getOffset(mills))) > 60000L ){
                time.setText(DateUtils.getRelativeTimeSpanString(mills + TimeZone.getDefault().getOffset(mills)));
            }
            else {
                time.setText(getString(R.string.now));
            }
        }

        // Hidden unconditionally for the shared card.
        chat.setVisibility(View.GONE);
        follow.setVisibility(View.GONE);

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileImage.performClick();
            }
        });

        addProfileImage(profileImage, flag, feedItem, "_r160.png");

        // Runs after the listeners above so it overrides them.
        if ( GeneralManager.isGuest ){
            nameIcon.setOnClickListener(onGuestClickListener);
            name.setOnClickListener(onGuestClickListener);
        }
    }


    /**
     * Birthday card for mFeedItem, attached to centerLo.
     */
    private void buildBirthday(){

        View view = View.inflate(this, R.layout.item_feed_birthday, centerLo);
        TextView theText = (TextView) view.findViewById(R.id.feeditem_text);
        TextView secondLine = (TextView) view.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) view.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) view.findViewById(R.id.feeditem_distance);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.feeditem_user_image);
        final ImageView flag = (ImageView) view.findViewById(R.id.feeditem_flag);
        ImageView birthdayGif = (ImageView) view.findViewById(R.id.feeditem_birthday_gif);

        distance.setVisibility(View.GONE);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));


        addProfileImage(profileImage, flag, mFeedItem, "_r160.png");

        theText.setText(String.format(getString(R.string.its_username_birthday), mFeedItem.getUserName()));

        // Defaults to 1 when xData has no gender or the value is not a number.
        int gender = 1;
        if ( mFeedItem.getxData()!= null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender")!=null ) {
            try {
                // Only NumberFormatException is caught, so a non-String value in xData is not
                // handled here.
                gender = Integer.parseInt((String)mFeedItem.getxData().get("gender"));
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }
        }

        // Values other than 1, 2 or 3 leave the second line as the layout supplies it.
        switch (gender){
            case 1:
                secondLine.setText(getString(R.string.wish_him));
                break;
            case 2:
                secondLine.setText(getString(R.string.wish_her));
                break;
            case 3:
                secondLine.setText(getString(R.string.wish_them));
                break;
        }

        // On a parse failure the time view keeps its layout text.
        if ( ! TextUtils.isEmpty( mFeedItem.getBirthdate() ) ) {
            try {
                Date date = TimeFormats.FORMATTER.parse(mFeedItem.getBirthdate());
                // The month name follows the device's default locale.
                time.setText(new SimpleDateFormat("MMM dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Birthday card for a shared item, attached to sharedCenterLo.
     */
    private void buildSharedBirthday(FeedItem feedItem){

        View view = View.inflate(this, R.layout.item_feed_birthday, sharedCenterLo);
        TextView theText = (TextView) view.findViewById(R.id.feeditem_text);
        TextView secondLine = (TextView) view.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) view.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) view.findViewById(R.id.feeditem_distance);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.feeditem_user_image);
        final ImageView flag = (ImageView) view.findViewById(R.id.feeditem_flag);
        ImageView birthdayGif = (ImageView) view.findViewById(R.id.feeditem_birthday_gif);

        distance.setVisibility(View.GONE);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));


        addProfileImage(profileImage, flag, feedItem, "_r160.png");

        theText.setText(String.format(getString(R.string.its_username_birthday), feedItem.getUserName()));

        int gender = 1;
        if ( feedItem.getxData()!= null && feedItem.getxData().containsKey("gender") && feedItem.getxData().get("gender")!=null ) {
            try {
                gender = Integer.parseInt((String)feedItem.getxData().get("gender"));
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }
        }

        switch (gender){
            case 1:
                secondLine.setText(getString(R.string.wish_him));
                break;
            case 2:
                secondLine.setText(getString(R.string.wish_her));
                break;
            case 3:
                secondLine.setText(getString(R.string.wish_them));
                break;
        }

        if ( ! TextUtils.isEmpty( feedItem.getBirthdate() ) ) {
            try {
                // Parsed with FORMATTERUTC here, unlike FORMATTER in buildBirthday.
                Date date = TimeFormats.FORMATTERUTC.parse(feedItem.getBirthdate());
                time.setText(new SimpleDateFormat("MMM dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Quiz card: optional image, an answer grid and a thank-you line.
     */
    private void buildQuiz(){

        View view = View.inflate(this, R.layout.item_feed_quiz, centerLo);
        ImageView image = (ImageView) view.findViewById(R.id.feeditem_image);
        RecyclerView answers = (RecyclerView) view.findViewById(R.id.feeditem_quiz_recyclerview);
        TextView thanks = (TextView) view.findViewById(R.id.feeditem_quiz_text);

        QuizAnswerAdapter adapter = new QuizAnswerAdapter(mFeedItem.getQuizXtraData(), mFeedItem.getUserId(), new QuizAnswerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Only the first tap sends a vote. The flag is set locally so later taps are
                // ignored, whatever the request's outcome.
                if ( !mFeedItem.getQuizXtraData().isVoted() ) {
                    googleAnalyticsSendEvent("Quiz", mFeedItem.getId(), getNumberString(index));
                    mDataManager.requestQuizVote(mFeedItem, index);
                    mFeedItem.getQuizXtraData().setVoted(true);
                }
            }
        });


        // Exactly three answers get one row of three columns; any other count uses two columns.
        int span = 2;
        if ( mFeedItem.getQuizXtraData()!= null && mFeedItem.getQuizXtraData().getAnswers() != null && mFeedItem.getQuizXtraData().getAnswers().length == 3 ) {
            span = 3;
        }

        StaggeredGridLayoutManager sgLayoutManager = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);
        answers.setLayoutManager(sgLayoutManager);

        answers.setAdapter(adapter);

        // The image URL is built from both the user id and the media URL, so the image is hidden
        // if either is empty.
        if ( TextUtils.isEmpty(mFeedItem.getUserId()) || TextUtils.isEmpty(mFeedItem.getMediaUrl()) ){
            image.setVisibility(View.GONE);
        }
        else {
            image.setVisibility(View.VISIBLE);

            // The URL is the "s3_user_url" preference, then the user id, the relevance part, the
            // media URL and the type-dependent ending.
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "")+mFeedItem.getUserId()+getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+getURLEnding(mFeedItem.getMediaType(), true))
                    .into(image);
        }


        // Above 99 votes the count is shown minus one, for the viewer; 150 votes gives "you and
        // 149". At 99 or fewer a generic line is used. An expired quiz always uses the "voting is
        // over" wording.
        thanks.setText(mFeedItem.getQuizXtraData().getTotalVotes() > 99 ? String.format( mFeedItem.getQuizXtraData().isExpired() ? getString(R.string.the_voting_is_over) : getString(R.string.you_and_x_have_voted), mFeedItem.getQuizXtraData().getTotalVotes() - 1) : (getString(mFeedItem.getQuizXtraData().isExpired() ? R.string.the_voting_is_over_thank_to_all : R.string.thanks_for_voting)));
        // The line is shown only after voting or once the quiz has expired.
        thanks.setVisibility( mFeedItem.getQuizXtraData().isVoted() || mFeedItem.getQuizXtraData().isExpired() ? View.VISIBLE : View.GONE);

    }

}
