/*
 * Links a Facebook account using only the public_profile permission, then reports whether there
 * are new friends to show. onCreate logs out any existing session so each login starts fresh. A
 * successful login stores the token, its expiry and the current time in preferences, then passes
 * the token and user id to mDataManager.requestFacebookConnect. The outcome comes back as a
 * SystemEvent with code 7, and its enum value chooses an error shutter, a refusal dialog or a
 * friends request. The friends reply, a Profiles message, switches the screen to its invite state.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;

import java.util.Arrays;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FacebookConnectActivity extends FentenexBaseActivity {

    private static final String TAG = "FacebookConnectActivity";

    private ProgressBar mProgressBar;

    private Button mFacebookInvite;
    private LoginButton mFacebookLogin;
    /**
     * Created in onCreate before initButtons registers the login callback, and used by
     * onActivityResult.
     */
    public CallbackManager mCallbackManager;
    private TextView mTopTitle1;
    private TextView mTopTitle2;
    private TextView mTopTitle3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_connect);

        mCallbackManager = CallbackManager.Factory.create();

        if (AccessToken.getCurrentAccessToken() != null) {
            mGeneralManager.requestFacebookLogout();
        }

        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        googleAnalyticsSendScreen("/m/FacebookConnect");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the login result never reaches the FacebookCallback registered
        // in initButtons.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent systemEvent) {

        // Only code 7 is handled here, and every other event goes to the base activity's handler.
        if (systemEvent.getEvent() == 7) {
            switch (systemEvent.getEnumValue()) {
                case 3:
                    showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                    break;
                case 2:
                    showGeneralDialog(null, getString(R.string.you_cannot_add_facebook_account), getString(R.string.dialog_ok), null, null, null, false);
                    break;
                case 1:
                    // Code 7 with value 1 asks for the friends list, whose reply lands in
                    // onMessageEvent(Profiles), and records the signed-in flag.
                    mDataManager.requestProfilesFacebookFriends();
                    mPreferenceManager.setBoolean("facebook_signedin", true);
                    break;
            }

            // Removing the sticky event stops EventBus from delivering it again when a subscriber
            // registers later. This runs for every enum value, including unlisted ones.
            EventBus.getDefault().removeStickyEvent(systemEvent);

        } else {
            super.onMessageEvent(systemEvent);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles message) {

        // The message contents are not read, so any Profiles arrival switches the screen to the
        // invite state.
        mProgressBar.setVisibility(View.GONE);

        mTopTitle1.setText(getString(R.string.no_new_facebook_friends));
        mTopTitle2.setVisibility(View.GONE);
        mTopTitle3.setVisibility(View.GONE);
        mFacebookLogin.setVisibility(View.GONE);
        mFacebookInvite.setVisibility(View.VISIBLE);
    }

    private void initUI() {

        mFacebookLogin = findViewById(R.id.facebookconnect_login_button);
        mFacebookInvite = findViewById(R.id.facebookconnect_invite_button);

        mTopTitle1 = findViewById(R.id.facebookconnect_title1);
        mTopTitle2 = findViewById(R.id.facebookconnect_title2);
        mTopTitle3 = findViewById(R.id.facebookconnect_title3);

        mProgressBar = findViewById(R.id.facebookconnect_progress_bar);

        mFacebookLogin.setPermissions(Arrays.asList("public_profile"));
    }

    private void initButtons() {

        mFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Register", "Register", "facebook");
                // The spinner shows on tap and is hidden again by onCancel, onError or the friends
                // reply.
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });

        mFacebookLogin.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                mPreferenceManager.setString("facebook_access_token", loginResult.getAccessToken().getToken());
                // The expiry is stored as epoch milliseconds, and facebook_last_time records when
                // this login happened.
                mPreferenceManager.setLong("facebook_expiration_time", loginResult.getAccessToken().getExpires().getTime());
                mPreferenceManager.setLong("facebook_last_time", new Date().getTime());

                mDataManager.requestFacebookConnect(loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId());

                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                Log.w(TAG, "FacebookLogin onCancel");
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(FacebookException exception) {
                Log.w(TAG, "FacebookLogin onError " + exception.getMessage());
                mProgressBar.setVisibility(View.GONE);
            }
        });

        mFacebookInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an enabled button starts the invite image request and shows the spinner.
                if (view.isEnabled()) {
                    mDataManager.requestInviteImage(6);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
