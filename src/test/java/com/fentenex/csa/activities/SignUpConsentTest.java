package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Completing a sign-up: a minor gives consent before the account is made. */
@RunWith(RobolectricTestRunner.class)
public class SignUpConsentTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = AppTest.start();
    }

    @Test
    public void minorConsentsAndIsSignedUp() throws Exception {
        JSONObject fbUser = new JSONObject().put("id", "fb-1001").put("name", "Ayanda").put("first_name", "Ayanda").put("last_name", "Khumalo");
        UserDetailsActivity details = AppTest.launch(UserDetailsActivity.class, new Intent(mApp, UserDetailsActivity.class)
                .putExtra("IsFacebookRegistration", true).putExtra("Facebookuser", fbUser.toString()).putExtra("accessToken", "fb-token"));
        androidx.recyclerview.widget.RecyclerView teams = details.findViewById(R.id.registerprofile_team_recycler);
        AppTest.waitFor("the teams to pick from", () -> teams.getAdapter() != null && teams.getAdapter().getItemCount() == 4);
        ((EditText) details.findViewById(R.id.registerprofile_username)).setText("Ayanda");
        int year = Calendar.getInstance().get(Calendar.YEAR) - 15;
        details.datePickerListener.onDateSet(null, year, 2, 14);
        ((CheckBox) details.findViewById(R.id.registerprofile_accept)).setChecked(true);

        details.findViewById(R.id.registerprofile_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        Intent consentIntent = request.intent;
        PopiActivity consent = AppTest.launch(PopiActivity.class, consentIntent);
        consent.findViewById(R.id.popi_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertTrue(shadowOf(consent).getResultIntent().getBooleanExtra("popi_validated", false));

        shadowOf(details).callOnActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(consent).getResultIntent());
        PreferenceManager prefs = PreferenceManager.getInstance(mApp);
        AppTest.waitFor("the account", () -> !prefs.getString("session_token", "").isEmpty());
        JSONObject me = (JSONObject) FeedSteps.me(mApp).call("API/profiles/GetFullDetails", "public_user_id", prefs.getString("uid", ""));
        assertEquals("Ayanda", me.getString("nick_name"));
        assertEquals(15, me.getInt("age"));
    }
}
