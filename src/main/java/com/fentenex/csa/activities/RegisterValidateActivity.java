/*
 * Verifies a six-digit code sent by SMS or e-mail during sign-in; the "ValidationState" extra
 * chooses the channel and the address comes from "Phone" or "Email". The next button is enabled
 * only when six digits are entered, and it sends the code through mDataManager. Results come back
 * as SystemEvent codes on the event bus, where onMessageEvent marks the PIN invalid, requests the
 * phone or e-mail login, or ends by opening MainActivity or UserDetailsActivity. In SMS mode the
 * SMS Retriever is started, and event 304 fills the PIN and submits it without user input. Each
 * onResume also starts a Branch session that copies deep-link parameters into this activity's
 * intent, which endWithAnimation later reuses to carry them to the next screen.
 */
package com.fentenex.csa.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.dx.dxloadingbutton.lib.LoadingButton;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.csa.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterValidateActivity extends FentenexBaseActivity {

    private static final String TAG = RegisterValidateActivity.class.getSimpleName();

    /**
     * Values of the "ValidationState" extra; they select which request the next and resend buttons
     * send.
     */
    public static final int VALIDATE_SMS     = 0x01;
    public static final int VALIDATE_EMAIL   = 0x02;

    public TextView mLearnMore, mResend, mText;
    private ImageButton mBack;
    private LoadingButton mNext;
    private PinEntryEditText mPin;
    private int mValidateState;
    private String mCurrentPhoneString, mCurrentEmailString;
    /**
     * Filled from Branch deep-link parameters in onResume and copied into the activity's intent as
     * extras.
     */
    public String mProfileID, mHashtag, mInviteID, mFeedItemID;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_registervalidate);

        // Runs after setContentView but before initUI, because initUI builds the instruction text
        // from mValidateState and the phone or e-mail string.
        handleIntent();
        initUI();
        initButtons();

        // Only the SMS channel starts the retriever; its success and failure listeners just log,
        // and any code handed over later is dealt with in onMessageEvent.
        if(mValidateState == VALIDATE_SMS) {
            SmsRetrieverClient client = SmsRetriever.getClient(this);
            // Starts SmsRetriever, which waits for ONE matching SMS message until timeout
            Task<Void> task = client.startSmsRetriever();

            // Listen for success/failure of the start Task.
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "SmsRetrieverClient onSuccess ");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "SmsRetrieverClient onFailure " + e);
                }
            });
        }

    }

    @Override
    protected void onResume(){
        super.onResume();

        googleAnalyticsSendScreen("/m/login/verfication code");

        // Branch init tree.
        Branch.InitSessionBuilder branch = Branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                        if (error == null) {
                            // params are the deep linked params associated with the link that the user clicked before showing up
                            try {
                                Log.w(TAG, "Loginactivity onResume Received Branch link with referringParams=" + referringParams.toString());
                                if (referringParams.has("invite")) mInviteID = referringParams.getString("invite");
                                if (referringParams.has("feeditem")) mFeedItemID = referringParams.getString("feeditem");
                                if (referringParams.has("profile")) mProfileID = referringParams.getString("profile");
                                if (referringParams.has("hashtag")) mHashtag = referringParams.getString("hashtag");
                                // The extras go on the same Intent object that onMessageEvent
                                // later fetches and passes to endWithAnimation, so the deep-link
                                // ids reach MainActivity or UserDetailsActivity; a key whose
                                // parameter was absent is still written, holding the field's
                                // previous value, which is null unless an earlier session set it.
                                Intent intent = getIntent();
                                if(intent != null){
                                    intent.putExtra("inviteID", mInviteID);
                                    intent.putExtra("feeditemID", mFeedItemID);
                                    intent.putExtra("profileID", mProfileID);
                                    intent.putExtra("hashtag", mHashtag);
                                    intent.putExtra("loadFeeds", true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.i("MyApp", error.getMessage());
                        }
                    }
                });
        Intent mainActivityIntent = getIntent();
        // The intent's data URI, when present, is handed to the Branch session so the link that
        // opened this activity can be read; with no intent, null is passed.
        branch.withData(mainActivityIntent != null ? mainActivityIntent.getData() : null);

        branch.init();

    }

    @Override
    public void onBackPressed() {
        googleAnalyticsSendEvent("Verification", "clicked back", null);
        super.onBackPressed();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event){
        // Fetched once here so every branch that ends the screen hands the same intent, with any
        // Branch extras, to endWithAnimation.
        Intent intent = getIntent();
        switch (event.getEvent()) {
            // code validation failed
            case 505:
            case 307:
                mNext.loadingFailed();
                // Both the boolean and the message form are set here; afterTextChanged calls
                // setError(false) on the next edit, so the error lasts only until the user types.
                mPin.setError(true);
                mPin.setError(getString(R.string.invalid_code));

                Snackbar.make(mNext, getString(R.string.error_validation_code), Snackbar.LENGTH_LONG).show();
                break;
            // code received by SMS
            case 304:
                mPin.setText(event.getExtraData());
                mGeneralManager.playSound(12, 2);
                // setText above already runs afterTextChanged, but the button is enabled here
                // whatever the length; performClick then runs the next button's listener, which
                // sends the code as if the user had tapped it.
                mNext.setEnabled(true);
                mNext.performClick();
                break;
            case 305:
                Snackbar.make(mNext, "SMS Timeout!!! please try again.", Snackbar.LENGTH_LONG).show();
                break;
            // SMS code verified
            case 306:
                if (event.isBoolValue()) {
                    mDataManager.requestPhoneLogin(mCurrentPhoneString,mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                } else {
                    // A false value ends at UserDetailsActivity, since endWithAnimation is called
                    // with isRegistered false.
                    endWithAnimation(intent, false);
                }
                break;
            // e-mail code verified
            case 504:
                if (event.isBoolValue()) {
                    mDataManager.requestEmailLogin(mCurrentEmailString, mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                } else {
                    endWithAnimation(intent, false);
                }
                break;
            // This is the only case that calls endWithAnimation with true, so it is the only path
            // from here to MainActivity.
            case 1:
                endWithAnimation(intent, true);
                break;
        }
        // The base handler still runs for every event, including the ones handled above.
        super.onMessageEvent(event);
    }

    private void handleIntent() {

        if (getIntent() != null) {
            Intent intent = getIntent();
            // Defaults to VALIDATE_SMS when the extra is missing; a value matching neither
            // constant selects no request in the next or resend buttons.
            mValidateState = intent.getIntExtra("ValidationState", VALIDATE_SMS);
            if (intent.hasExtra("Phone")) {
                mCurrentPhoneString = getIntent().getStringExtra("Phone");
            }
            if (intent.hasExtra("Email")) {
                mCurrentEmailString = getIntent().getStringExtra("Email");
            }
        } else
            finish();
    }

    private void initUI() {

        mBack = findViewById(R.id.register_validation_back);
        mNext = findViewById(R.id.register_next);
        mPin = findViewById(R.id.register_validation_pin);
        mLearnMore = findViewById(R.id.register_learn_more);
        mResend = findViewById(R.id.register_resend);
        mText = findViewById(R.id.register_validation_text);
        mText.setText( (mValidateState == VALIDATE_SMS) ?
                "In the next few moments you will receive a 6 digits code sent to " + mCurrentPhoneString + " Please enter the 6 digits code in the boxes below." :
                "In the next few moments you will receive a 6 digits code sent to " + mCurrentEmailString + ". Please enter the 6 digits code in the boxes below." );
        // Starts disabled and dimmed to 30% opacity; afterTextChanged restores full opacity only
        // at exactly six characters.
        mNext.setEnabled(false);
        mNext.setAlpha(0.3f);
        mNext.setTypeface(ResourcesCompat.getFont(this, R.font.bebasneue_bold));
    }

    private void initButtons(){
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                googleAnalyticsSendEvent("Verification", "entered code", null);

                KeyboardUtils.hideKeyboard(RegisterValidateActivity.this);
                mNext.startLoading();
                switch (mValidateState){
                    case VALIDATE_SMS:
                        // The PIN text is sent as it stands; the user can only tap next at six
                        // characters, but the automatic click from event 304 submits whatever text
                        // the event supplied.
                        mDataManager.requestSendVerifySMS(mCurrentPhoneString, mPin.getText().toString());
                        break;
                    case VALIDATE_EMAIL:
                        mDataManager.requestValidateEmailCode(mCurrentEmailString,mPin.getText().toString(), mGeneralManager.getDeviceId());
                        break;
                }
            }
        });

        mPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, five digits leave the button disabled at alpha 0.3, the sixth
                // enables it at 1.0, and deleting one returns it to disabled at 0.3.
                mNext.setEnabled((s.length() == 6));
                mNext.setAlpha((s.length() == 6) ? 1.0f : 0.3f);
                mPin.setError(false);
            }
        });

        mLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_MAIN with CATEGORY_APP_EMAIL opens the device's mail app rather than a
                // compose screen; if no such app exists the ActivityNotFoundException is only
                // logged.
                Intent emailIntent = new Intent(Intent.ACTION_MAIN);

                emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL);

                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No e-mail application available " + e);
                }
            }
        });

        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Verification", "resend code", null);
                switch (mValidateState){
                    case VALIDATE_SMS:
                        // An empty or null address skips the request, but the toast and the
                        // 30-second lockout below still happen.
                        if (!TextUtils.isEmpty(mCurrentPhoneString)) {
                            mDataManager.requestSendAuthSMS(mCurrentPhoneString);
                        }
                        break;
                    case VALIDATE_EMAIL:
                        if (!TextUtils.isEmpty(mCurrentEmailString)) {
                            mDataManager.requestSendVerificationEmail(mCurrentEmailString, mGeneralManager.getDeviceId());
                        }
                        break;
                }

                Toast.makeText(RegisterValidateActivity.this, "Resending Validation Code...", Toast.LENGTH_LONG).show();
                mResend.setEnabled(false);
                mResend.setClickable(false);
                // 30000 ms keeps the resend link disabled for 30 seconds; the Runnable is posted
                // through the view, so it runs on the main thread.
                mResend.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mResend.setEnabled(true);
                        mResend.setClickable(true);
                    }
                }, 30000);
            }
        });
    }

    /**
     * Marks the loading button as successful, then after 800 ms retargets the given intent to the
     * next screen, starts it and finishes this one.
     */
    private void endWithAnimation(final Intent intent, final boolean isRegistered){
        mNext.loadingSuccessful();
        mNext.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isRegistered) {
                    mNext.loadingSuccessful();
                    intent.setClass(RegisterValidateActivity.this, MainActivity.class);
                    // addFlags keeps any flags the incoming intent already had, while the other
                    // branch uses setFlags and replaces them; both clear the task so back does not
                    // return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.setClass(RegisterValidateActivity.this,UserDetailsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(intent);
                finish();
            }
        },800);
    }
}
