package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Leaving and talking to the club: freeze and delete the account, report an issue, contact us, rate the app, feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountCareTest {

    private int[] mExits;

    @Before
    public void setUp() {
        AppTest.start();
        mExits = AccountSteps.refuseExit();
    }

    @After
    public void tearDown() {
        AccountSteps.allowExit();
    }

    /** Opens the account's leaving screen from the settings row (freeze or delete) and picks the second reason. */
    private static ProfileSettingsFreezeActivity leave(int row) {
        ProfileSettingsActivity hub = AppTest.launch(ProfileSettingsActivity.class, new Intent());
        hub.findViewById(row).performClick();
        AccountSteps.clickInDialog(R.id.dialog_general_positive);
        ProfileSettingsFreezeActivity screen = AppTest.follow(hub, ProfileSettingsFreezeActivity.class);
        ((RadioButton) screen.findViewById(R.id.profilesettingsfreeze_radiobutton2)).setChecked(true);
        ((EditText) screen.findViewById(R.id.profilesettingsfreeze_tellusmore)).setText("Busy season");
        screen.findViewById(R.id.profilesettingsfreeze_freeze).performClick();
        return screen;
    }

    /** Opens the rank-us screen from the settings row, which does not offer "don't ask me again". */
    private static RankUs1Activity rankUs() {
        ProfileSettingsActivity hub = AppTest.launch(ProfileSettingsActivity.class, new Intent());
        hub.findViewById(R.id.profilesettings_support_rankus).performClick();
        RankUs1Activity first = AppTest.follow(hub, RankUs1Activity.class);
        assertFalse(first.findViewById(R.id.rankus1_dontaskme).isShown());
        return first;
    }

    private static Map<String, Object> lastReport() {
        List<Map<String, Object>> reports = AppTest.server().reports();
        return reports.get(reports.size() - 1);
    }

    @Test
    public void freezeEndsTheSessionAndRestartsTheApp() {
        String uid = AccountSteps.member("+15550005555", "freezer");
        ProfileSettingsFreezeActivity screen = leave(R.id.profilesettings_appsettings_freeze);
        AccountSteps.clickInDialog(R.id.dialog_freeze_freeze);
        AppTest.waitFor("the end of the process", () -> mExits[0] > 0);

        assertNull(AccountSteps.prefs().getString("session_token", null));
        assertTrue(screen.isFinishing());
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertEquals("freeze", lastReport().get("kind"));
        assertEquals(uid, lastReport().get("user"));
        assertEquals("Busy season", lastReport().get("text"));
    }

    @Test
    public void deleteEndsTheSession() {
        AccountSteps.member("+15550005556", "leaver");
        ProfileSettingsFreezeActivity screen = leave(R.id.profilesettings_appsettings_deleteaccount);
        AccountSteps.clickInDialog(R.id.dialog_general_positive);
        AppTest.waitFor("the end of the process", () -> mExits[0] > 0);

        assertNull(AccountSteps.prefs().getString("session_token", null));
        assertTrue(screen.isFinishing());
        assertEquals("delete", lastReport().get("kind"));
        assertEquals(2, ((Number) lastReport().get("reason")).intValue());
    }

    @Test
    public void guestIsAskedToCreateAProfile() {
        AccountSteps.guest();
        ProfileSettingsFreezeActivity screen = leave(R.id.profilesettings_appsettings_freeze);
        AccountSteps.clickInDialog(R.id.dialog_freeze_freeze);
        String joinUs = screen.getString(R.string.join_us);
        AppTest.waitFor("the guest dialog", () -> guestDialog(joinUs) != null);
        guestDialog(joinUs).findViewById(R.id.dialog_general_positive).performClick();
        AccountSteps.pass(0);
        AppTest.follow(screen, RegisterActivity.class);
        assertEquals(0, mExits[0]);
    }

    private static Dialog guestDialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && AppTest.visibleTexts(d.getWindow().getDecorView()).contains(title)) return d;
        return null;
    }

    /** Picks the first choice of each radio group of the screen. */
    private static void pickFirst(Activity screen, int... groups) {
        for (int g : groups) ((RadioButton) ((RadioGroup) screen.findViewById(g)).getChildAt(0)).setChecked(true);
    }

    @Test
    public void reportedIssueIsThanked() {
        AccountSteps.member("+15550005557", "reporter");
        ProfileSettingsActivity hub = AppTest.launch(ProfileSettingsActivity.class, new Intent());
        hub.findViewById(R.id.profilesettings_support_reportbug).performClick();
        Intent request = AccountSteps.started(hub);
        ProfileSettingsReportIssueActivity report = AppTest.follow(hub, ProfileSettingsReportIssueActivity.class);
        pickFirst(report, R.id.profilesettingsreportissue_problemtype_radiogroup, R.id.profilesettingsreportissue_howoften_radiogroup);
        ((EditText) report.findViewById(R.id.profilesettingsreportissue_tellusmore)).setText("The feed froze");
        ((EditText) report.findViewById(R.id.profilesettingsreportissue_email)).setText("reporter@example.org");
        report.findViewById(R.id.profilesettingsreportissue_report).performClick();
        AppTest.waitFor("the answer", report::isFinishing);

        shadowOf(hub).receiveResult(request, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        assertTrue(AccountSteps.dialogTexts().contains(hub.getString(R.string.for_reporting)));
        assertEquals("The feed froze", lastReport().get("txt"));
        assertEquals("reporter@example.org", lastReport().get("email"));
    }

    @Test
    public void contactMessageIsThanked() {
        AccountSteps.member("+15550005558", "writer");
        ProfileSettingsActivity hub = AppTest.launch(ProfileSettingsActivity.class, new Intent());
        hub.findViewById(R.id.profilesettings_about_contactus).performClick();
        Intent request = AccountSteps.started(hub);
        ProfileSettingsContactUsActivity contact = AppTest.follow(hub, ProfileSettingsContactUsActivity.class);
        ((EditText) contact.findViewById(R.id.profilesettingscontuctus_tellusmore)).setText("Where do I buy tickets?");
        assertFalse(contact.findViewById(R.id.profilesettingscontuctus_send).isEnabled());
        pickFirst(contact, R.id.profilesettingscontuctus_radiogroup);
        ((EditText) contact.findViewById(R.id.profilesettingscontuctus_email)).setText("writer@example.org");
        contact.findViewById(R.id.profilesettingscontuctus_send).performClick();
        AppTest.waitFor("the answer", contact::isFinishing);

        shadowOf(hub).receiveResult(request, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());
        assertTrue(AccountSteps.dialogTexts().contains(hub.getString(R.string.for_contacting)));
        assertEquals("Where do I buy tickets?", lastReport().get("message"));
    }

    @Test
    public void rankingOpensTheStoreAndStopsAsking() {
        AccountSteps.member("+15550005559", "ranker");
        // A device with the Play Store, which opens market: links.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fentenex.csa"));
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);

        RankUs1Activity first = rankUs();
        first.findViewById(R.id.rankus1_rank).performClick();
        RankUs2Activity second = AppTest.follow(first, RankUs2Activity.class);
        second.findViewById(R.id.rankus2_rank).performClick();
        assertEquals(market.getData(), AccountSteps.started(second).getData());
        assertFalse(AccountSteps.prefs().getBoolean("show_rankus_st1", true));
        assertFalse(AccountSteps.prefs().getBoolean("show_rankus_st2", true));
    }

    @Test
    public void feedbackReachesTheClub() {
        AccountSteps.member("+15550005560", "critic");
        RankUs1Activity first = rankUs();
        first.findViewById(R.id.rankus1_feedback).performClick();
        ProfileSettingsSendFeedbackActivity feedback = AppTest.follow(first, ProfileSettingsSendFeedbackActivity.class);
        ((RadioButton) feedback.findViewById(R.id.profilesettingsfeedback_radiobutton2)).setChecked(true);
        ((EditText) feedback.findViewById(R.id.profilesettingsfeedback_tellusmore)).setText("Add a stats page");
        feedback.findViewById(R.id.profilesettingsfeedback_send).performClick();
        assertTrue(feedback.isFinishing());
        AppTest.waitFor("the feedback", () -> !AppTest.server().reports().isEmpty());
        assertEquals("Add a stats page", lastReport().get("message"));
        assertEquals("2", String.valueOf(lastReport().get("type")));
    }
}
