package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.csa.R;

import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The sign-in screen, started by backToInitialScreen with the launch intent's extras when there is
 * no session. The user signs in or up by phone or e-mail (a code is sent, then
 * RegisterValidateActivity checks it), with Facebook or Google (a registered account logs in, a new
 * one goes on to UserDetailsActivity), or goes on as a guest. Every outcome arrives as a
 * SystemEvent; the next screen gets a copy of this screen's intent, so the launch extras travel on.
 */
public class RegisterActivity extends FentenexBaseActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 9312;
    private static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";

    private EditText mPhone, mEmail;
    private Button mPhoneNext, mEmailNext, mFacebook, mGoogle, mGuest;
    private ProgressBar mProgressBar;

    private CallbackManager mCallbackManager;
    private String mCurrentPhoneString, mCurrentEmailString;
    private JSONObject mFBUser;
    private String mFBAccessToken;
    private GoogleSignInAccount mGoogleAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mCallbackManager = CallbackManager.Factory.create();

        initUI();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/login");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            try {
                mGoogleAccount = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                // The answer (502 registered, 503 new) decides between login and registration.
                mDataManager.requestCheckGoogleStatus(mGoogleAccount.getId());
            } catch (ApiException e) {
                Log.w(TAG, "Google sign-in failed, code " + e.getStatusCode());
                setLoading(false);
            }
        } else {
            // The Facebook login screen answers through the CallbackManager.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(SystemEvent event) {
        switch (event.getEvent()) {
            // SMS code sent
            case 302:
                setLoading(false);
                Intent smsIntent = nextIntent(RegisterValidateActivity.class);
                smsIntent.putExtra("ValidationState", RegisterValidateActivity.VALIDATE_SMS);
                smsIntent.putExtra("Phone", mCurrentPhoneString);
                // UserDetailsActivity registers a new phone user only when Credentials is present.
                smsIntent.putExtra("Credentials", new Credential.Builder(mCurrentPhoneString).build());
                startActivity(smsIntent);
                break;
            // e-mail code sent
            case 17:
                setLoading(false);
                Intent emailIntent = nextIntent(RegisterValidateActivity.class);
                emailIntent.putExtra("ValidationState", RegisterValidateActivity.VALIDATE_EMAIL);
                emailIntent.putExtra("Email", mCurrentEmailString);
                startActivity(emailIntent);
                break;
            case 303:
            case 18:
                setLoading(false);
                Snackbar.make(mGuest, getString(R.string.register_code_not_sent), Snackbar.LENGTH_LONG).show();
                break;
            // Facebook user registered: log in with the same profile
            case 500:
                mDataManager.requestFacebookRegister(mFBUser, mFBAccessToken, null, null, null, null, null, 0, null,
                        mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                break;
            // Facebook user not registered: the profile form completes the registration
            case 501:
                setLoading(false);
                Intent fbIntent = nextIntent(UserDetailsActivity.class);
                fbIntent.putExtra("IsFacebookRegistration", true);
                fbIntent.putExtra("Facebookuser", mFBUser.toString());
                fbIntent.putExtra("accessToken", mFBAccessToken);
                startActivity(fbIntent);
                break;
            case 502:
                mDataManager.requestGoogleRegister(mGoogleAccount, null, null, null, null, null, 0, null,
                        mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                break;
            case 503:
                setLoading(false);
                Intent googleIntent = nextIntent(UserDetailsActivity.class);
                googleIntent.putExtra("googleUser", mGoogleAccount);
                startActivity(googleIntent);
                break;
            // Signed in (1) or signed in as a guest (601): MainActivity becomes the only task
            case 1:
            case 601:
                Intent mainIntent = getIntent();
                mainIntent.setClass(RegisterActivity.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                finish();
                break;
            // Failures: the base class shows the message, the buttons work again
            case 2:
            case 6:
            case 8:
            case 90:
            case 92:
            case 93:
            case 94:
            case 97:
            case 100:
                setLoading(false);
                break;
        }
        super.onMessageEvent(event);
    }

    private void initUI() {
        mPhone = findViewById(R.id.register_phone);
        mEmail = findViewById(R.id.register_email);
        mPhoneNext = findViewById(R.id.register_phone_next);
        mEmailNext = findViewById(R.id.register_email_next);
        mFacebook = findViewById(R.id.register_facebook);
        mGoogle = findViewById(R.id.register_google);
        mGuest = findViewById(R.id.register_guest);
        mProgressBar = findViewById(R.id.register_pb);
        setLoading(false);
    }

    private void initButtons() {
        mPhoneNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = mPhone.getText().toString().trim();
                if (!Patterns.PHONE.matcher(phone).matches()) {
                    mPhone.setError(getString(R.string.register_invalid_phone));
                    return;
                }
                googleAnalyticsSendEvent("Register", "Register", "phone");
                KeyboardUtils.hideKeyboard(RegisterActivity.this);
                mCurrentPhoneString = phone;
                setLoading(true);
                mDataManager.requestSendAuthSMS(phone);
            }
        });

        mEmailNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEmail.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    mEmail.setError(getString(R.string.register_invalid_email));
                    return;
                }
                googleAnalyticsSendEvent("Register", "Register", "email");
                KeyboardUtils.hideKeyboard(RegisterActivity.this);
                mCurrentEmailString = email;
                setLoading(true);
                mDataManager.requestSendVerificationEmail(email, mGeneralManager.getDeviceId());
            }
        });

        mFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Register", "Register", "facebook");
                setLoading(true);
                LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        requestFacebookUser(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        setLoading(false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.w(TAG, "FacebookLogin onError " + exception.getMessage());
                        setLoading(false);
                    }
                });
                LoginManager.getInstance().logInWithReadPermissions(RegisterActivity.this, Arrays.asList("public_profile", "email"));
            }
        });

        mGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Register", "Register", "google");
                setLoading(true);
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                        .requestEmail()
                        .build();
                startActivityForResult(GoogleSignIn.getClient(RegisterActivity.this, options).getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
            }
        });

        mGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Register", "Register", "guest");
                setLoading(true);
                mDataManager.requestGuestLogin(mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
            }
        });
    }

    /**
     * Fetches the Facebook profile (id, names, e-mail) that FacebookLogin and UserDetailsActivity
     * read, then asks the server whether that Facebook user is registered.
     */
    private void requestFacebookUser(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                if (user == null || TextUtils.isEmpty(user.optString("id"))) {
                    setLoading(false);
                    showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                    return;
                }
                mFBUser = user;
                mFBAccessToken = accessToken.getToken();
                mDataManager.requestCheckFacebookStatus(user.optString("id"));
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * A copy of this screen's intent, launch extras included, for the next sign-in screen. The
     * flags backToInitialScreen set are cleared, so this screen stays beneath it.
     */
    private Intent nextIntent(Class<?> next) {
        Intent intent = new Intent(getIntent());
        intent.setClass(this, next);
        intent.setFlags(0);
        return intent;
    }

    /**
     * While a request runs the buttons are disabled and the progress bar shows.
     */
    private void setLoading(boolean isLoading) {
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mPhoneNext.setEnabled(!isLoading);
        mEmailNext.setEnabled(!isLoading);
        mFacebook.setEnabled(!isLoading);
        mGoogle.setEnabled(!isLoading);
        mGuest.setEnabled(!isLoading);
    }
}
