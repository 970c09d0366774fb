/*
 * Runs the general settings screen. onCreate inflates the layout, initUI binds the rows and fills
 * in the version label and toolbar, and initButtons then attaches the handlers. Most rows open
 * another activity, some after a confirmation dialog. The information rows show a remote HTML page
 * in a WebView dialog. The report-issue and contact screens are started for a result, and
 * onActivityResult turns their RESULT_OK into a thank-you dialog. A long press on the version
 * label can open a dialog that repoints the REST base URL or replaces the stored session token.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.fentenex.core.managers.RestDataManager;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.TestManager;

public class ProfileSettingsActivity extends FentenexBaseActivity {

    private static final String TAG = "ProfileSettingsActivity";

    /**
     * Request codes for the two screens started for a result. Their values only need to differ
     * from each other: onActivityResult maps REPORT_ISSUE to thanks type 0 and CONTACT_US to type
     * 1.
     */
    private static final int CONTACT_US = 598;
    private static final int REPORT_ISSUE = 599;

    /**
     * Replaced by a new WebView on each call of showAnimateWebview. The delayed scroll in
     * onPageFinished reads this field, so it acts on the most recently created WebView.
     */
    private WebView mWebview;
    /**
     * Shared by the log-out, web page and server dialogs, each of which assigns it just before
     * show(). Dismiss handlers read the field when clicked, so they close whichever dialog was
     * assigned last.
     */
    private Dialog mDialog;

    private Toolbar mToolbar;
    private TextView mToolbarText;

    private TextView mAppSettingsTitle;
    private TextView mSubscriptions, mPushNotifications;
    private TextView mVideo;
    private TextView mBlocked;
    private TextView mPrivacySettings;
    private TextView mLogout;
    private TextView mFreeze;
    private TextView mDeleteAccount;
    private TextView mQA, mReportBug, mRankUs;
    private TextView mAbout, mContactUs, mAdvertising, mTermsNConditions, mPrivacyPolicy;
    private TextView mVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, or the findViewById calls find nothing. initUI
        // must run before initButtons, because the listeners are attached to the fields initUI
        // fills.
        setContentView(R.layout.activity_profilesettings);
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so coming back from any sub-screen records the settings screen
        // view again.
        googleAnalyticsSendScreen("/m/Settings");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu. The toolbar's up arrow still arrives in
        // onOptionsItemSelected as android.R.id.home.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves exactly like Back; any other item returns false and is left to
        // default handling.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results produce a dialog. For example, the report screen finishing with
        // RESULT_OK gives requestCode 599, then type 0, then showThanksDialog(0). A cancelled
        // result, or an OK for an unknown request code (type stays -1), shows nothing.
        if (resultCode == Activity.RESULT_OK) {
            int type = -1;
            switch (requestCode) {
                case REPORT_ISSUE:
                    type = 0;
                    break;
                case CONTACT_US:
                    type = 1;
                    break;
                default:
                    break;
            }

            if (type != -1) {
                showThanksDialog(type);
            }
        }
        
        // Called after the local handling and for every result code, so the superclass still
        // receives all results, including those handled here.
        super.onActivityResult(requestCode, resultCode, data);
        
    }

    /**
     * Looks up every row view and then sets the parts of the screen that depend on runtime data:
     * the section title, the installed version name, whether the subscriptions row is shown, and
     * the toolbar.
     */
    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);

        mAppSettingsTitle = findViewById(R.id.profilesettings_appsettings_title);
        mSubscriptions = findViewById(R.id.profilesettings_appsettings_subscriptions);
        mPushNotifications = findViewById(R.id.profilesettings_appsettings_push);
        mVideo = findViewById(R.id.profilesettings_appsettings_video_title);
        mBlocked = findViewById(R.id.profilesettings_appsettings_blocked_title);
        mPrivacySettings = findViewById(R.id.profilesettings_appsettings_privacysettings);

        mLogout = findViewById(R.id.profilesettings_appsettings_logout_title);

        mFreeze = findViewById(R.id.profilesettings_appsettings_freeze);
        mDeleteAccount = findViewById(R.id.profilesettings_appsettings_deleteaccount);

        mQA = findViewById(R.id.profilesettings_support_qa);
        mReportBug = findViewById(R.id.profilesettings_support_reportbug);
        mRankUs = findViewById(R.id.profilesettings_support_rankus);
        mAbout = findViewById(R.id.profilesettings_about_about);
        mContactUs = findViewById(R.id.profilesettings_about_contactus);
        mAdvertising = findViewById(R.id.profilesettings_about_advertising);
        mTermsNConditions = findViewById(R.id.profilesettings_about_termsnconditions);
        mPrivacyPolicy = findViewById(R.id.profilesettings_about_privacypolicy);

        mVer = findViewById(R.id.profilesettings_ver);

        mAppSettingsTitle.setText(getString(R.string.general));

        try {
            PackageManager manager = getPackageManager();
            // Flags 0 is enough to read versionName for this app's own package.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            mVer.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the exception is only printed and the version label keeps its
            // layout text.
            e.printStackTrace();
        }

        // The default of true means a missing "subscription_enabled" preference shows the row;
        // only an explicit false hides it (GONE, so it takes no space).
        mSubscriptions.setVisibility(mPreferenceManager.getBoolean("subscription_enabled", true)
                ? View.VISIBLE
                : View.GONE);

        // The toolbar must become the action bar before getSupportActionBar() is used. The
        // built-in title is hidden so that the custom toolbar_title TextView is the only title
        // shown.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbarText.setText(getString(R.string.general_settings));
    }

    /**
     * Attaches a click handler to each row, plus a long-click handler to the version label.
     * Several handlers send an analytics event before acting; the subscriptions, push, report and
     * rank rows send none.
     */
    private void initButtons() {

        mSubscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsSubscriptionsActivity.class);
                startActivity(intent);
            }
        });

        mPushNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsNotificationActivity.class);
                startActivity(intent);
            }
        });

        mVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "AutoplayVideo", null);
                Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsAutoplayVideoActivity.class);
                startActivity(intent);
            }
        });

        mBlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "Blocked", null);
                Intent intent = new Intent(ProfileSettingsActivity.this, UserListGeneralActivity.class);
                // The blocked-users row reuses UserListGeneralActivity and passes it the number 2
                // under the "State" extra.
                intent.putExtra("State", 2);
                startActivity(intent);
            }
        });

        mPrivacySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "PrivacySettings", null);
                Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsPrivacySettingsActivity.class);
                startActivity(intent);
            }
        });

        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "LogOff", null);
                // Builds the log-out confirmation from the shared dialog_general layout rather
                // than the builder's own buttons. mDialog is assigned before show(), so both
                // buttons' dismiss calls reach this dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettingsActivity.this);

                final LayoutInflater inflater = getLayoutInflater();
                final View dialogLayout = inflater.inflate(R.layout.dialog_general, null);

                final TextView title = dialogLayout.findViewById(R.id.dialog_general_title);
                final TextView text = dialogLayout.findViewById(R.id.dialog_general_text);
                final Button cancelButton = dialogLayout.findViewById(R.id.dialog_general_negative);
                final Button okButton = dialogLayout.findViewById(R.id.dialog_general_positive);

                title.setText(getString(R.string.log_out));
                text.setText(getString(R.string.log_out_sure));
                cancelButton.setText(getString(R.string.cancel));
                okButton.setText(getString(R.string.bye));

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("Settings", "LogOff", "Cancel");
                        mDialog.dismiss();
                    }
                });

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the choice and closes the dialog before the logout request is
                        // made; Cancel only records its choice and closes.
                        googleAnalyticsSendEvent("Settings", "LogOff", "Ok");
                        mDialog.dismiss();
                        mDataManager.requestLogout();
                    }
                });

                builder.setView(dialogLayout);
                mDialog = builder.create();
                mDialog.show();
            }
        });

        mFreeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freeze and delete both confirm through showGeneralDialog. The Runnable given
                // after the two button labels opens ProfileSettingsFreezeActivity with "Type" 1
                // here; the delete row passes "Type" 2, and that extra is the only difference
                // between the two flows.
                showGeneralDialog(getString(R.string.freeze_account)
                        , getString(R.string.no_longer_be_visible)
                        , getString(R.string.ok)
                        , getString(R.string.cancel)
                        , new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsFreezeActivity.class);
                                intent.putExtra("Type", 1);
                                startActivity(intent);
                            }
                        }
                        , null
                        , false);
            }
        });

        mDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeneralDialog(getString(R.string.delete_account)
                        , getString(R.string.no_longer_be_available)
                        , getString(R.string.ok)
                        , getString(R.string.cancel)
                        , new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ProfileSettingsActivity.this,ProfileSettingsFreezeActivity.class);
                                intent.putExtra("Type", 2);
                                startActivity(intent);
                            }
                        }
                        , null
                        , false);
            }
        });

        mAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "about", null);
                showAnimateWebview(mPreferenceManager.getString("s3_asset_url", null) + "static/about.html", getString(R.string.about_us));
            }
        });

        mQA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "Q&A", null);
                showAnimateWebview(mPreferenceManager.getString("s3_asset_url", null) + "static/qna.html", getString(R.string.qna));
            }
        });

        mAdvertising.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "Advertising", null);
                showAnimateWebview(mPreferenceManager.getString("s3_asset_url", null) + "static/advertise.html", getString(R.string.advertising));
            }
        });

        mTermsNConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "terms", null);
                showAnimateWebview(mPreferenceManager.getString("s3_asset_url", null) + "static/terms.html", getString(R.string.terms_of_use));
                // Terms and privacy also record a screen view of their own; about, Q&A and
                // advertising only send the event.
                googleAnalyticsSendScreen("/m/Terms");
            }
        });

        mPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "privacy", null);
                showAnimateWebview(mPreferenceManager.getString("s3_asset_url", null) + "static/privacy.html", getString(R.string.privacy_policy));
                googleAnalyticsSendScreen("/m/Privacy");
            }
        });

        mReportBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsReportIssueActivity.class);
                // Started for a result so that onActivityResult can show the thanks dialog when
                // the report screen finishes with RESULT_OK.
                startActivityForResult(intent, REPORT_ISSUE);
            }
        });

        mRankUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileSettingsActivity.this, RankUs1Activity.class);
                startActivity(intent);
            }
        });

        mContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "contact", null);
                Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsContactUsActivity.class);
                // Likewise started for a result; a CONTACT_US result maps to thanks type 1.
                startActivityForResult(intent, CONTACT_US);
            }
        });

        // Long press on the version label: debug hashes, and the server switch for influencers
        mVer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TestManager testManager = TestManager.getInstance(ProfileSettingsActivity.this);
                testManager.showKeyHash();
                // The key hash is shown on every long press; the signature hash only on KitKat and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    testManager.showSignatureHash();
                }
                // The server dialog is offered only when the "influencer" preference is true; its
                // default of false hides it when the key is missing.
                if (mPreferenceManager.getBoolean("influencer", false)) {
                    showServerDialog();
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    /**
     * Shows a remote page in a fresh, JavaScript-enabled WebView inside a themed dialog with no
     * title. The client keeps only plain navigation inside the WebView: mailto links go to a mail
     * app through ACTION_VIEW, and http or https links open in an external viewer. Returning true
     * for these tells the WebView not to load them itself.
     */
    private void showAnimateWebview(String url, String title) {
        mWebview = new WebView(this);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                if (url != null && url.startsWith("mailto:")){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With no app for mailto, the exception is printed and the link is still
                        // reported as handled, so the WebView does not try to load it.
                        e.printStackTrace();
                    }

                    return true;
                }

                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    return true;
                }

                // Any other scheme, and a null URL, returns false, so the WebView loads it in
                // place.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 500 ms after a page finishes, the view is scrolled back to the top. The
                // no-argument Handler posts to the thread calling onPageFinished, which is the UI
                // thread for WebViewClient callbacks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.scrollTo(0, 0);
                    }
                }, 500);
            }
        });
        // Loading starts before the dialog is built; the page fills the WebView while the dialog
        // opens.
        mWebview.loadUrl(url);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettingsActivity.this, R.style.DialogTheme);
        builder.setTitle(null)
                .setView(mWebview);
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Package-private so that ShowServerDialogListener can call it. Production, QA and dev write a
     * fixed address into the static RestDataManager.BASE_URL, request logout, return to the
     * initial screen and then close the dialog. Custom does the same with the typed address. The
     * token button replaces the stored credentials without logging out.
     */
    final void showServerDialog() {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_server_settings, null);

        TextView title = dialogLayout.findViewById(R.id.dialog_server_title);

        Button production = dialogLayout.findViewById(R.id.dialog_server_production);
        Button qa = dialogLayout.findViewById(R.id.dialog_server_qa);
        Button dev = dialogLayout.findViewById(R.id.dialog_server_dev);
        Button custom = dialogLayout.findViewById(R.id.dialog_server_custom);

        final EditText serverCustom = dialogLayout.findViewById(R.id.dialog_server_custom_edittext);

        Button token = dialogLayout.findViewById(R.id.dialog_server_token);
        final EditText tokenText = dialogLayout.findViewById(R.id.dialog_server_token_edittext);
        final EditText useridText = dialogLayout.findViewById(R.id.dialog_server_userid_edittext);

        production.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestDataManager.BASE_URL = "https://app.server.example:443";
                mDataManager.requestLogout();
                backToInitialScreen();
                mDialog.dismiss();
            }
        });

        qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestDataManager.BASE_URL = "http://203.0.113.10:15249";
                mDataManager.requestLogout();
                backToInitialScreen();
                mDialog.dismiss();
            }
        });

        dev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestDataManager.BASE_URL = "http://203.0.113.10:15248";
                mDataManager.requestLogout();
                backToInitialScreen();
                mDialog.dismiss();
            }
        });

        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = serverCustom.getText().toString();
                // An empty field only closes the dialog and leaves the base URL unchanged. The
                // text is not trimmed here, unlike the token fields, so input made only of spaces
                // counts as non-empty.
                if (!TextUtils.isEmpty(url)) {
                    RestDataManager.BASE_URL = url;
                    mDataManager.requestLogout();
                    backToInitialScreen();
                }
                mDialog.dismiss();
            }
        });

        token.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tokenString = tokenText.getText().toString().trim();
                String userID = useridText.getText().toString().trim();
                // Both trimmed values must be non-empty. Otherwise the dialog closes with
                // "session_token" and "uid" unchanged; there is no partial update.
                if (!TextUtils.isEmpty(tokenString)
                        && !TextUtils.isEmpty(userID)) {
                    mPreferenceManager.setString("session_token", tokenString);
                    mPreferenceManager.setString("uid", userID);
                    // The toast echoes both new values so the change can be confirmed on screen.
                    Toast.makeText(ProfileSettingsActivity.this, "Changed Token to " + tokenString + " userID to " + userID, Toast.LENGTH_LONG).show();
                }
                mDialog.dismiss();
            }
        });

        // Content must be set before the window attributes are read. The current attributes are
        // copied and only the size is changed, making the dialog full width and as tall as its
        // content.
        mDialog.setContentView(dialogLayout);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        mDialog.show();
    }
}
