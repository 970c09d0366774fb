package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Sign-up and sign-in by phone, e-mail and Facebook: code sent, code checked, the profile form, the consent of minors. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() {
        AppTest.start();
    }

    private static RegisterActivity signInScreen() {
        return AppTest.launch(RegisterActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Types the phone number or e-mail address on the sign-in screen and goes on to the code screen. */
    private static RegisterValidateActivity askForCode(String phoneOrEmail) {
        RegisterActivity register = signInScreen();
        boolean email = phoneOrEmail.contains("@");
        ((EditText) register.findViewById(email ? R.id.register_email : R.id.register_phone)).setText(phoneOrEmail);
        register.findViewById(email ? R.id.register_email_next : R.id.register_phone_next).performClick();
        AppTest.waitFor("the code screen", () -> AccountSteps.started(register) != null);
        AccountSteps.pause(register);
        return AppTest.follow(register, RegisterValidateActivity.class);
    }

    /** Types the code and presses Next; returns the screen the code screen opens. */
    private static Intent enterCode(RegisterValidateActivity validate, String code) {
        ((EditText) validate.findViewById(R.id.register_validation_pin)).setText(code);
        validate.findViewById(R.id.register_next).performClick();
        AppTest.waitFor("the code check", () -> {
            AccountSteps.pass(800);
            return AccountSteps.started(validate) != null;
        });
        return AccountSteps.started(validate);
    }

    /** The profile form a new phone number or e-mail address is sent to once its code is entered. */
    private static UserDetailsActivity profileForm(String phoneOrEmail) {
        RegisterValidateActivity validate = askForCode(phoneOrEmail);
        enterCode(validate, AppTest.server().lastCode(phoneOrEmail));
        return AppTest.follow(validate, UserDetailsActivity.class);
    }

    /** Fills the required fields of the profile form, with a birthday the given number of years ago. */
    private static void fillForm(UserDetailsActivity form, String nickname, int age) {
        ((EditText) form.findViewById(R.id.registerprofile_username)).setText(nickname);
        ((EditText) form.findViewById(R.id.registerprofile_firstname)).setText("New");
        ((EditText) form.findViewById(R.id.registerprofile_lastname)).setText("Fan");
        form.findViewById(R.id.registerprofile_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - age - 1, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountSteps.pass(0);
        ((CheckBox) form.findViewById(R.id.registerprofile_accept)).setChecked(true);
    }

    private static FirstTimeSuggestedActivity submit(UserDetailsActivity form) {
        form.findViewById(R.id.registerprofile_next).performClick();
        AppTest.waitFor("the account", () -> AccountSteps.started(form) != null);
        return AppTest.follow(form, FirstTimeSuggestedActivity.class);
    }

    @Test
    public void newPhoneUserSignsUpThroughTheProfileForm() {
        UserDetailsActivity form = profileForm("+15550001111");

        fillForm(form, "newfan", 30);
        submit(form);
        assertEquals("newfan", AccountSteps.prefs().getString("user_nickname", null));
        assertTrue(AccountSteps.prefs().getBoolean("first_handshake", false));
    }

    @Test
    public void newEmailUserSignsUpThroughTheProfileForm() {
        UserDetailsActivity form = profileForm("new@example.org");

        fillForm(form, "mailnewfan", 30);
        submit(form);
        assertEquals("mailnewfan", AccountSteps.prefs().getString("user_nickname", null));
    }

    /** A member signed out on this device signs in again with the code sent to the address. */
    private static void signInAgain(String address) {
        String uid = AccountSteps.member(address, "returningfan");
        AccountSteps.signOut();

        RegisterValidateActivity validate = askForCode(address);
        Intent next = enterCode(validate, AppTest.server().lastCode(address));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, AccountSteps.prefs().getString("uid", null));
        assertTrue(AccountSteps.prefs().getString("session_token", "").length() > 0);
    }

    @Test
    public void registeredEmailUserSignsInWithTheCode() {
        signInAgain("fan@example.org");
    }

    @Test
    public void registeredPhoneUserSignsInWithTheCode() {
        signInAgain("+15550001119");
    }

    @Test
    public void wrongCodeIsRefused() {
        RegisterValidateActivity validate = askForCode("+15550001112");
        String code = AppTest.server().lastCode("+15550001112");
        ((EditText) validate.findViewById(R.id.register_validation_pin)).setText(code.equals("123456") ? "654321" : "123456");
        validate.findViewById(R.id.register_next).performClick();
        PinEntryEditText pin = validate.findViewById(R.id.register_validation_pin);
        AppTest.waitFor("the refusal", pin::isError);
        AccountSteps.pass(800);
        assertNull(AccountSteps.started(validate));
        assertTrue(AccountSteps.prefs().getString("session_token", "").isEmpty());
    }

    @Test
    public void resentCodeReplacesTheOldOne() {
        RegisterValidateActivity validate = askForCode("+15550001114");
        String first = AppTest.server().lastCode("+15550001114");
        android.view.View resend = validate.findViewById(R.id.register_resend);
        resend.performClick();
        assertFalse(resend.isEnabled());
        AppTest.waitFor("a new code", () -> !first.equals(AppTest.server().lastCode("+15550001114")));
        AccountSteps.pass(30000);
        assertTrue(resend.isEnabled());
        Intent next = enterCode(validate, AppTest.server().lastCode("+15550001114"));
        assertEquals(UserDetailsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void badInputIsRefusedBeforeAnyRequest() {
        RegisterActivity register = signInScreen();
        EditText phone = register.findViewById(R.id.register_phone);
        EditText email = register.findViewById(R.id.register_email);
        phone.setText("call me");
        register.findViewById(R.id.register_phone_next).performClick();
        email.setText("fan@");
        register.findViewById(R.id.register_email_next).performClick();
        assertEquals(register.getString(R.string.register_invalid_phone), String.valueOf(phone.getError()));
        assertEquals(register.getString(R.string.register_invalid_email), String.valueOf(email.getError()));

        // The profile form sends nothing until the terms are accepted.
        UserDetailsActivity form = AppTest.launch(UserDetailsActivity.class, new Intent().putExtra("Email", "fan@example.org"));
        fillForm(form, "termsless", 30);
        ((CheckBox) form.findViewById(R.id.registerprofile_accept)).setChecked(false);
        form.findViewById(R.id.registerprofile_next).performClick();
        AccountSteps.pass(100);
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.registerprofile_accept_error).getVisibility());
        assertNull(AccountSteps.started(register));
        assertNull(AccountSteps.started(form));
        assertTrue(AccountSteps.prefs().getString("session_token", "").isEmpty());
    }

    @Test
    public void signInWithoutTheServerCanBeTriedAgain() {
        RegisterActivity register = signInScreen();
        AppTest.server().stop();
        android.view.View guest = register.findViewById(R.id.register_guest);
        guest.performClick();
        assertFalse(guest.isEnabled());
        AppTest.waitFor("the network error", guest::isEnabled);
        assertTrue(AppTest.visibleTexts(register.getWindow().getDecorView()).contains(register.getString(R.string.oops_something_went_wrong)));
    }

    @Test
    public void minorSignsUpAfterConsent() {
        UserDetailsActivity form = profileForm("+15550001113");
        fillForm(form, "youngfan", 15);

        form.findViewById(R.id.registerprofile_next).performClick();
        assertTrue(AccountSteps.dialogTexts().contains(form.getString(R.string.popi_popup1_title)));
        AccountSteps.clickInDialog(R.id.dialog_general_positive);
        Intent consent = AccountSteps.started(form);
        PopiActivity popi = AppTest.follow(form, PopiActivity.class);
        popi.findViewById(R.id.popi_next).performClick();
        assertTrue(popi.isFinishing());

        shadowOf(form).receiveResult(consent, Activity.RESULT_OK, shadowOf(popi).getResultIntent());
        AppTest.waitFor("the account", () -> AccountSteps.started(form) != null);
        AppTest.follow(form, FirstTimeSuggestedActivity.class);
        assertEquals("youngfan", AccountSteps.prefs().getString("user_nickname", null));
    }

    @Test
    public void facebookUserCompletesTheForm() throws JSONException {
        RegisterActivity register = signInScreen();
        register.findViewById(R.id.register_facebook).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // What the sign-in screen hands on when Facebook returns a user the server does not know (event 501).
        JSONObject user = new JSONObject().put("id", "fb-77").put("name", "Face Fan").put("first_name", "Face")
                .put("last_name", "Fan").put("email", "face@example.org");
        Intent intent = new Intent(register.getIntent()).setClass(register, UserDetailsActivity.class).setFlags(0)
                .putExtra("IsFacebookRegistration", true).putExtra("Facebookuser", user.toString()).putExtra("accessToken", "fb-token-77");
        UserDetailsActivity form = AppTest.launch(UserDetailsActivity.class, intent);
        assertEquals("Face", ((EditText) form.findViewById(R.id.registerprofile_firstname)).getText().toString());

        fillForm(form, "facefan", 30);
        submit(form);
        assertEquals("facefan", AccountSteps.prefs().getString("user_nickname", null));
    }
}
