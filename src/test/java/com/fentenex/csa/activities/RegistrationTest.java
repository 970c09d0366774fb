package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Sign-up and sign-in by phone and e-mail: code sent, code checked, the profile form, the first screens after it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() {
        AppTest.start();
    }

    private static RegisterActivity signInScreen() {
        return AppTest.launch(RegisterActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Types the code the stand-in sent and presses Next. */
    private static void enterCode(RegisterValidateActivity validate, String code) {
        ((EditText) validate.findViewById(R.id.register_validation_pin)).setText(code);
        validate.findViewById(R.id.register_next).performClick();
    }

    @Test
    public void newPhoneUserSignsUpThroughTheProfileForm() {
        RegisterActivity register = signInScreen();
        ((EditText) register.findViewById(R.id.register_phone)).setText("+15550001111");
        register.findViewById(R.id.register_phone_next).performClick();
        AppTest.waitFor("the code screen", () -> AccountSteps.started(register) != null);
        RegisterValidateActivity validate = AppTest.follow(register, RegisterValidateActivity.class);

        enterCode(validate, AppTest.server().lastCode("+15550001111"));
        AppTest.waitFor("the code check", () -> { AccountSteps.pass(800); return AccountSteps.started(validate) != null; });
        UserDetailsActivity form = AppTest.follow(validate, UserDetailsActivity.class);

        ((EditText) form.findViewById(R.id.registerprofile_username)).setText("newfan");
        ((EditText) form.findViewById(R.id.registerprofile_firstname)).setText("New");
        ((EditText) form.findViewById(R.id.registerprofile_lastname)).setText("Fan");
        form.findViewById(R.id.registerprofile_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 30, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountSteps.pass(0);
        ((android.widget.CheckBox) form.findViewById(R.id.registerprofile_accept)).setChecked(true);
        form.findViewById(R.id.registerprofile_next).performClick();

        AppTest.waitFor("the account", () -> AccountSteps.started(form) != null);
        FirstTimeSuggestedActivity next = AppTest.follow(form, FirstTimeSuggestedActivity.class);
        assertEquals("newfan", AccountSteps.prefs().getString("user_nickname", null));
        assertTrue(AccountSteps.prefs().getBoolean("first_handshake", false));
    }
}
