package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.fentenex.core.managers.DataManager;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Facebook connect. The Facebook SDK is a sign-in service not rebuilt here: the login button hands over to its
 * login screen, and where the SDK would answer, the test makes the call the screen's login callback makes.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookConnectTest {

    @Before
    public void setUp() {
        AppTest.start();
    }

    /** What the screen's Facebook callback does with the token of a successful login. */
    private static void facebookAnswers(FacebookConnectActivity screen, String facebookUserId) {
        DataManager.getInstance(screen).requestFacebookConnect("fb-token-" + facebookUserId, facebookUserId);
    }

    @Test
    public void connectingShowsTheInviteInsteadOfTheLogin() {
        AccountSteps.member("+15550003333", "fbfan");
        FacebookConnectActivity screen = AppTest.launch(FacebookConnectActivity.class, new Intent());
        View login = screen.findViewById(R.id.facebookconnect_login_button);
        View invite = screen.findViewById(R.id.facebookconnect_invite_button);
        assertEquals(View.GONE, invite.getVisibility());
        login.performClick();
        assertEquals("com.facebook.FacebookActivity", AccountSteps.started(screen).getComponent().getClassName());

        facebookAnswers(screen, "fb-1001");
        AppTest.waitFor("the friends list", () -> invite.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.getVisibility());
        assertTrue(AppTest.visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.no_new_facebook_friends)));
        assertTrue(AccountSteps.prefs().getBoolean("facebook_signedin", false));
    }

    @Test
    public void facebookAccountOfAnotherUserIsRefused() {
        AccountSteps.member("+15550003334", "first");
        FacebookConnectActivity first = AppTest.launch(FacebookConnectActivity.class, new Intent());
        facebookAnswers(first, "fb-2002");
        AppTest.waitFor("the first link", () -> AccountSteps.prefs().getBoolean("facebook_signedin", false));

        AccountSteps.member("+15550003335", "second");
        FacebookConnectActivity second = AppTest.launch(FacebookConnectActivity.class, new Intent());
        facebookAnswers(second, "fb-2002");
        String refused = second.getString(R.string.you_cannot_add_facebook_account);
        AppTest.waitFor("the refusal", () -> AccountSteps.dialogTexts().contains(refused));
        assertEquals(View.VISIBLE, second.findViewById(R.id.facebookconnect_login_button).getVisibility());
    }
}
