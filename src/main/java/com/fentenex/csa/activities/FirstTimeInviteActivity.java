/*
 * Invite landing screen that reads an invite id and a logged-in flag from the launching intent,
 * asks the data manager for the inviting profile, and fills the view once a ProfileExtended
 * arrives through EventBus on the main thread. Until that event comes, mProfile stays null and the
 * profile, image and chat taps do nothing. The Skip item in the custom action bar ends the screen,
 * first opening MainActivity in discover mode for users who are not logged in. onCreate must call
 * handleIntent before initUI, because initUI reads mIsLogged, and initUI before initButtons,
 * because the listeners attach to views that initUI looks up.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.csa.R;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirstTimeInviteActivity extends FentenexBaseActivity {
    private static final String TAG="FirstTimeInviteActivity";

    /**
     * Set only by onMessageEvent; every click handler that opens another screen checks it for null
     * first.
     */
    private ProfileExtended mProfile;
    private String mInviteId;
    /**
     * Read from the "isLogged" extra and false when absent; it picks the greeting texts in initUI
     * and whether Skip launches MainActivity.
     */
    private boolean mIsLogged;

    private TextView mSkip;
    private TextView mTitle, mText1, mText2, mEnjoy, mName;
    private FrameLayout mImageLO;
    private ImageView mImage, mFlag;
    private Button mProfileButton,mChatButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time_invite);
        // finish() inside handleIntent does not return from onCreate, so initUI and initButtons
        // still run when the invite id is missing.
        handleIntent();
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so returning from a launched profile or chat screen records the
        // screen again.
        googleAnalyticsSendScreen("/m/FirstTimeInvite");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtended profile) {
        // A null event is ignored and keeps any earlier profile and view state.
        if (profile==null) return;
        mProfile=profile;

        // The picture URL is the "s3_user_url" preference followed by userId, "/profile/",
        // pictureId and ".jpg"; for userId 42 and pictureId 7 that is base + "42/profile/7.jpg".
        // With the preference unset, only the relative part is loaded and the error drawable
        // shows.
        GlideApp
                .with(this)
                .asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .placeholder(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL )
                .circleCrop()
                .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                .load(mPreferenceManager.getString("s3_user_url", "") +
                        mProfile.getUserId() + "/profile/" + mProfile.getPictureId() + ".jpg")
                .into(mImage);
        // A team id that is empty or the literal text "null" in any case counts as no team, and
        // the flag goes INVISIBLE, which keeps its layout space.
        if (!TextUtils.isEmpty(mProfile.getTeamId()) && !mProfile.getTeamId().equalsIgnoreCase("null")) {
            mFlag.setVisibility(View.VISIBLE);
            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.color.grey3)
                    .skipMemoryCache(true)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_asset_url", "") +
                            "teams/" + mProfile.getTeamId() + "/image_t_xxs.png")
                    .into(mFlag);
        }  else {
            mFlag.setVisibility(View.INVISIBLE);
        }
        // This overwrites the title set in initUI with the hello_username format, whether or not
        // the user is logged in.
        mTitle.setText(String.format(getString(R.string.hello_username), mPreferenceManager.getString("user_nickname","")));
        mEnjoy.setText(getString(R.string.enjoy_sender));
        mName.setText(mProfile.getNickname());
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mInviteId = intent.getStringExtra("inviteID");
        mIsLogged = intent.getBooleanExtra("isLogged",false);
        // An empty or missing "inviteID" closes the screen without making any request.
        if (TextUtils.isEmpty(mInviteId)) finish();
        else mDataManager.requestProfileFollow(mInviteId, 1);
    }
    private void initUI() {
        mTitle = (TextView) findViewById(R.id.fti_title);
        mText1 = (TextView) findViewById(R.id.fti_text1);
        mText2 = (TextView) findViewById(R.id.fti_text2);
        mEnjoy = (TextView) findViewById(R.id.fti_enjoy);
        mName = (TextView) findViewById(R.id.fti_name);

        mImageLO = findViewById(R.id.fti_image_lo);
        mImage = findViewById(R.id.fti_image);
        mFlag = findViewById(R.id.fti_flag);
        mProfileButton = findViewById(R.id.fti_profile);
        mChatButton = findViewById(R.id.fti_message);

        // Logged-in users get the mutual-followers texts; the title set here is replaced once
        // onMessageEvent runs.
        if (mIsLogged) {
            mTitle.setText(String.format(getString(R.string.hello_user), mPreferenceManager.getString("user_nickname","")));
            mText1.setText(getString(R.string.thanks_we_are_mutual_followers));
            mText2.setText(getString(R.string.nice_to_get_message));
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        // Inflated with no parent; its size comes from the MATCH_PARENT params passed to
        // setCustomView below.
        final View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_imagebutton, null);

        mSkip = (TextView) customNav.findViewById(R.id.actionbar_action1);
        mSkip.setText("Skip");

        actionBar.setCustomView(customNav,new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
    }
    private void initButtons() {
        mSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Not logged in, Skip opens MainActivity with "startDiscover"; logged in, it only
                // closes this screen, and both paths finish.
                if (!mIsLogged) {
                    Intent intent = new Intent(FirstTimeInviteActivity.this, MainActivity.class);
                    intent.putExtra("startDiscover", true);
                    // The scale-up animation starts from the bounds of the tapped view, the same
                    // way as in the other handlers.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                            view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(FirstTimeInviteActivity.this, intent, options.toBundle());
                }
                finish();
            }
        });
        // The image container and the profile button do the same thing and open ProfileActivity
        // with the loaded profile.
        mImageLO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile==null) return;
                Intent intent1 = new Intent(FirstTimeInviteActivity.this, ProfileActivity.class);
                // The profile is passed as a new ProfileItem built from the ProfileExtended under
                // the "Profile" key.
                intent1.putExtra("Profile",new ProfileItem(mProfile));
                ActivityOptionsCompat options1 = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(FirstTimeInviteActivity.this, intent1, options1.toBundle());
            }
        });
        mProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile==null) return;
                Intent intent1 = new Intent(FirstTimeInviteActivity.this, ProfileActivity.class);
                intent1.putExtra("Profile",new ProfileItem(mProfile));
                ActivityOptionsCompat options1 = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(FirstTimeInviteActivity.this, intent1, options1.toBundle());
            }
        });
        mChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile!=null) {
                    // Only the partner's user id, picture id, nickname and country code come from
                    // the profile; the other arguments are empty strings, 0 and false.
                    ConversationItem conv = new ConversationItem("", "", "",
                            mProfile.getUserId(),
                            mProfile.getPictureId(),
                            mProfile.getNickname(),
                            mProfile.getCountryCode(),
                            0, false, "", "");
                    Intent intent1 = new Intent(FirstTimeInviteActivity.this, ChatActivity.class);
                    intent1.putExtra("ConversationItem", conv);
                    // ChatActivity receives the conversation under "ConversationItem" and the
                    // filter "inbox".
                    intent1.putExtra("FilterType", "inbox");
                    ActivityOptionsCompat options1 = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(FirstTimeInviteActivity.this, intent1, options1.toBundle());
                }
            }
        });

    }
}
