package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stored session at start: the handshake, and what the server's answer makes of it (expiry, maintenance, updates). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        AppTest.start();
        AccountSteps.member("+15550002222", "regular");
    }

    private static MainActivity open() {
        return AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void handshakeRefreshesTheSessionSettings() {
        AccountSteps.prefs().setString("s3_asset_url", null);
        MainActivity main = open();
        AppTest.waitFor("the handshake", () -> AccountSteps.prefs().getString("s3_asset_url", null) != null);
        assertEquals(AppTest.server().baseUrl() + "/assets/", AccountSteps.prefs().getString("s3_asset_url", null));
        assertFalse(main.isFinishing());
        assertNull(AccountSteps.started(main));
    }

    @Test
    public void expiredTokenSendsBackToSignIn() {
        AccountSteps.prefs().setString("session_token", "expired-token");
        MainActivity main = open();
        AppTest.waitFor("the sign-in screen", () -> AccountSteps.started(main) != null);
        AppTest.follow(main, RegisterActivity.class);
        assertFalse(AccountSteps.prefs().getBoolean("first_handshake", true));
        assertNull(AccountSteps.prefs().getString("session_token", null));
    }

    @Test
    public void maintenanceShowsTheMaintenanceScreen() {
        AppTest.server().setMaintenance(true);
        MainActivity main = open();
        AppTest.waitFor("the maintenance screen", () -> AccountSteps.started(main) != null);
        MaintenanceActivity screen = AppTest.follow(main, MaintenanceActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(AppTest.visibleTexts(screen.getWindow().getDecorView()).contains("Down for maintenance"));
    }

    @Test
    public void newVersionIsOfferedInADialog() {
        AppTest.server().setAppVersions("1.1", "1.0");
        MainActivity main = open();
        AppTest.waitFor("the update dialog", () -> AccountSteps.dialogTexts().contains("Version 1.1 is out."));
        AccountSteps.clickInDialog(R.id.dialog_general_positive);
        assertEquals("market://details?id=com.fentenex.csa", AccountSteps.started(main).getDataString());
    }

    @Test
    public void tooOldVersionMustUpdate() {
        AppTest.server().setAppVersions("2.0", "2.0");
        MainActivity main = open();
        AppTest.waitFor("the update screen", () -> AccountSteps.started(main) != null);
        UpdateActivity update = AppTest.follow(main, UpdateActivity.class);
        assertTrue(AppTest.visibleTexts(update.getWindow().getDecorView()).contains("Version 2.0 is out."));
        update.findViewById(R.id.update_update).performClick();
        assertEquals("market://details?id=com.fentenex.csa", AccountSteps.started(update).getDataString());
    }
}
