package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fentenex.core.managers.RestDataManager;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/** The settings hub and the settings it leads to: log out, server choice, push, autoplay, privacy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ApiServer mOther;

    @Before
    public void setUp() {
        AppTest.start();
        AccountSteps.member("+15550004444", "setter");
    }

    @After
    public void tearDown() {
        if (mOther != null) mOther.stop();
    }

    private static ProfileSettingsActivity hub() {
        return AppTest.launch(ProfileSettingsActivity.class, new Intent());
    }

    @Test
    public void rowsOpenTheirScreensAndPages() {
        ProfileSettingsActivity hub = hub();
        int[][] rows = {{R.id.profilesettings_appsettings_subscriptions}, {R.id.profilesettings_appsettings_push},
                {R.id.profilesettings_appsettings_video_title}, {R.id.profilesettings_appsettings_privacysettings},
                {R.id.profilesettings_appsettings_blocked_title}};
        Class<?>[] screens = {ProfileSettingsSubscriptionsActivity.class, ProfileSettingsNotificationActivity.class,
                ProfileSettingsAutoplayVideoActivity.class, ProfileSettingsPrivacySettingsActivity.class, UserListGeneralActivity.class};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i][0]).performClick();
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
        hub.findViewById(R.id.profilesettings_about_about).performClick();
        String url = shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals(AppTest.server().baseUrl() + "/assets/static/about.html", url);
    }

    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void logoutReturnsToSignIn() {
        ProfileSettingsActivity hub = hub();
        hub.findViewById(R.id.profilesettings_appsettings_logout_title).performClick();
        AccountSteps.clickInDialog(R.id.dialog_general_positive);
        AppTest.waitFor("the sign-in screen", () -> AccountSteps.started(hub) != null);
        AppTest.follow(hub, RegisterActivity.class);
        assertNull(AccountSteps.prefs().getString("session_token", null));
        assertNull(AccountSteps.prefs().getString("uid", null));
    }

    @Test
    public void serverChoicePointsTheAppAtAnotherServer() {
        AccountSteps.prefs().setBoolean("influencer", true);
        // An installed app is signed; the debug tools log the signature's hash.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.fentenex.csa").signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("3082")};
        mOther = ApiServer.start(0);
        ProfileSettingsActivity hub = hub();
        hub.findViewById(R.id.profilesettings_ver).performLongClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_server_custom_edittext)).setText(mOther.baseUrl());
        AccountSteps.clickInDialog(R.id.dialog_server_custom);
        assertEquals(mOther.baseUrl(), RestDataManager.BASE_URL);
        AppTest.follow(hub, RegisterActivity.class);
        assertNull(AccountSteps.prefs().getString("session_token", null));
    }

    @Test
    public void pushSettingsAreKeptByTheServer() {
        ProfileSettingsNotificationActivity screen = AppTest.launch(ProfileSettingsNotificationActivity.class, new Intent());
        boolean commentSound = AccountSteps.prefs().getBoolean("notifications_comments_sound", true);
        ((CompoundButton) screen.findViewById(R.id.profilesettingsnotification_messages_switch)).setChecked(false);
        screen.findViewById(R.id.profilesettingsnotification_comments_sound).performClick();
        assertFalse(AccountSteps.prefs().getBoolean("notifications_messages", true));
        assertEquals(!commentSound, AccountSteps.prefs().getBoolean("notifications_comments_sound", commentSound));

        // Other values on this device, then what the server hands back at the next start (once the changes,
        // sent in the background, have reached it).
        AppTest.waitFor("the server to keep the choices", () -> {
            AccountSteps.prefs().setBoolean("notifications_messages", true);
            AccountSteps.prefs().setBoolean("notifications_comments_sound", commentSound);
            AccountSteps.handshake();
            return !AccountSteps.prefs().getBoolean("notifications_messages", true)
                    && AccountSteps.prefs().getBoolean("notifications_comments_sound", commentSound) != commentSound;
        });
        assertTrue(AccountSteps.prefs().getBoolean("notifications_comments", false));
    }

    @Test
    public void autoplayChoiceIsKeptByTheServer() {
        ProfileSettingsAutoplayVideoActivity screen = AppTest.launch(ProfileSettingsAutoplayVideoActivity.class, new Intent());
        screen.findViewById(R.id.profilesettingsautoplayvideo_wifi_rb).performClick();
        assertTrue(screen.isFinishing());
        AppTest.waitFor("the server to keep the choice", () -> {
            AccountSteps.prefs().setInt("posts_settings_autoplay_video", 0);
            AccountSteps.handshake();
            return AccountSteps.prefs().getInt("posts_settings_autoplay_video", 0) == 1;
        });
    }

    @Test
    public void privacySettingsAreSavedAndShownAgain() {
        ProfileSettingsPrivacySettingsActivity screen = AppTest.launch(ProfileSettingsPrivacySettingsActivity.class, new Intent());
        CompoundButton lastNamePublic = screen.findViewById(R.id.profilesettingsprofilesettings_lastname_public);
        CompoundButton lastNameFollowed = screen.findViewById(R.id.profilesettingsprofilesettings_lastname_followed);
        AppTest.waitFor("the stored settings", lastNamePublic::isChecked);
        lastNamePublic.setChecked(false);
        lastNameFollowed.setChecked(false);
        screen.findViewById(R.id.profilesettingsprofilesettings_save).performClick();
        AppTest.waitFor("the save", () -> {
            AccountSteps.pass(1000);
            return screen.isFinishing();
        });

        ProfileSettingsPrivacySettingsActivity again = AppTest.launch(ProfileSettingsPrivacySettingsActivity.class, new Intent());
        CompoundButton firstNamePublic = again.findViewById(R.id.profilesettingsprofilesettings_firstname_public);
        AppTest.waitFor("the stored settings", firstNamePublic::isChecked);
        assertFalse(((CompoundButton) again.findViewById(R.id.profilesettingsprofilesettings_lastname_public)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.profilesettingsprofilesettings_lastname_followed)).isChecked());
    }

    @Test
    public void minorsCannotChangePrivacy() {
        AccountSteps.prefs().setInt("my_age", 16);
        ProfileSettingsPrivacySettingsActivity screen = AppTest.launch(ProfileSettingsPrivacySettingsActivity.class, new Intent());
        assertFalse(screen.findViewById(R.id.profilesettingsprofilesettings_firstname_public).isEnabled());
        assertFalse(screen.findViewById(R.id.profilesettingsprofilesettings_save).isEnabled());
        assertTrue(AccountSteps.dialogTexts().contains(screen.getString(R.string.privacy_settings_age_restriction_description)));
    }
}
