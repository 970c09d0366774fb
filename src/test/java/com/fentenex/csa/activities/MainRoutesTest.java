package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What the main screen routes: unread badges, in-app banners, invites, and what guests and lapsed sessions get. */
@RunWith(RobolectricTestRunner.class)
public class MainRoutesTest {

    private Application mApp;
    private FeedSteps.Person mSipho;

    @Before
    public void setUp() {
        mApp = AppTest.start();
        mSipho = FeedSteps.person("Sipho");
    }

    private MainActivity openMain() {
        return AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void unreadNotificationsShowOnTheBadge() {
        String uid = FeedSteps.signInMember(mApp, "Thandi");
        mSipho.call("API/Profiles/AddToFavorites", "user_id_favorite", uid);
        MainActivity main = openMain();
        TextView badge = main.findViewById(R.id.ab_notification_badge);
        AppTest.waitFor("the badge", () -> badge.isShown() && "1".equals(badge.getText().toString()));
    }

    @Test
    public void followBannerOpensTheFollowersProfile() {
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = openMain();
        Intent push = new Intent("com.fentenex.csa.SERVICE_BROADCAST").addCategory("com.fentenex.csa.BASE")
                .putExtra("Type", 3).putExtra("profileID", mSipho.uid).putExtra("FollowTitle", "Sipho").putExtra("FollowText", "started following you");
        LocalBroadcastManager.getInstance(main).sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        View banner = main.getWindow().getDecorView().findViewById(R.id.crouton_lo);
        assertTrue(AppTest.visibleTexts(banner).contains("started following you"));
        banner.performClick();
        ProfileActivity profile = AppTest.follow(main, ProfileActivity.class);
        AppTest.waitFor("Sipho's profile", () -> FeedSteps.rowTexts(profile.findViewById(R.id.profile_recycler)).contains("Sipho"));
    }

    @Test
    public void inviteLinkOffersTheShareSheet() {
        FeedSteps.signInMember(mApp, "Thandi");
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("csa://inviteScreen")));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The link itself comes from Branch's servers, which are not had here.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.click_to_download_app)));
    }

    @Test
    public void linksWithoutAValueLeaveTheMainScreenOpen() {
        FeedSteps.signInMember(mApp, "Thandi");
        for (String link : new String[]{"csa://profile?id=", "csa://feeditem?id=", "csa://premium"}) {
            MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertFalse(link, main.isFinishing());
        }
    }

    @Test
    public void guestIsAskedToSignUpForPremium() {
        // A guest signs in as the sign-in screen's guest button does.
        DataManager.getInstance(mApp).requestGuestLogin("device-guest", null);
        AppTest.waitFor("the guest session", () -> !PreferenceManager.getInstance(mApp).getString("session_token", "").isEmpty());
        MainActivity main = openMain();
        ShadowDialog.reset();

        main.findViewById(R.id.main_bottom_tabbar_icon2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppTest.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.feature_unavailable)));
    }

    @Test
    public void lapsedSessionGoesBackToSignIn() {
        FeedSteps.signInMember(mApp, "Thandi");
        PreferenceManager.getInstance(mApp).setString("session_token", "no-longer-valid");
        MainActivity main = openMain();
        AppTest.waitFor("the sign-in screen", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && RegisterActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
