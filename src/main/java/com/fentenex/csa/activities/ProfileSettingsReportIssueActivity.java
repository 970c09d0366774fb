/*
 * Collects a bug report made of a problem type, how often it happens, free text, a required email
 * and, optionally, a dump of the device log. The report button is enabled only after both radio
 * groups have a pick. A click first checks the email, then writes the log to a file in the logs
 * directory if asked, reads it back as text, and hands everything to mDataManager with a progress
 * bar shown. The result comes back as a SystemEvent: one code closes the screen with RESULT_OK,
 * and another shows an error dialog and leaves the form open.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileSettingsReportIssueActivity extends FentenexBaseActivity {
    private static final String TAG = ProfileSettingsReportIssueActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mToolbarText;

    private TextView mMainText;
    private EditText mTellUsMore;
    private TextView mProblemTypeText, mHowOftenText, mDetailsText;
    private RadioGroup mProblemTypeRadioGroup, mHowOftenRadioGroup;
    private TextInputLayout mEmailLo;
    private TextInputEditText mEmail;
    private CheckBox mSendLog;
    private ProgressBar mProgressBar;
    private Button mReport;

    /**
     * Set on the first pick in the matching radio group and never reset here; the report button
     * needs both flags true.
     */
    private boolean mTypeChosen = false;
    private boolean mHowOftenChosen = false;

    @Override
    protected void onCreate(Bundle pParams) {
        super.onCreate(pParams);
        setContentView(R.layout.activity_profilesettingsreportissue);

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

        googleAnalyticsSendScreen("/m/Settings/ReportBug");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_blank, pMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        switch (pItem.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(pItem);
        }
    }

    /**
     * POSTING runs this on whatever thread posted the event, with no switch to the main thread.
     * After its own cases, the event is still passed to the base class handler.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    @Override
    public void onMessageEvent(SystemEvent pEvent) {
        Log.i(TAG, "received SystemEvent " + pEvent);

        switch (pEvent.getEvent()) {
            case 62:
                // Success closes the screen with RESULT_OK; the failure case below only shows a
                // dialog and keeps the form open.
                finishWithResult(true);
                break;

            case 63:
                showGeneralErrorDialog("Report Bug", "We could'nt send your bug report.", 0);
                break;
        }

        super.onMessageEvent(pEvent);
    }

    /**
     * Sets the result on the parent activity when this one is embedded in a parent, otherwise on
     * itself, then finishes. The result intent carries no extras.
     */
    private void finishWithResult(boolean pResult) {
        Intent lResultData = new Intent();
        Activity parent = getParent();
        if (parent == null)
            setResult(pResult ? Activity.RESULT_OK : Activity.RESULT_CANCELED, lResultData);
        else
            getParent().setResult(pResult ? Activity.RESULT_OK : Activity.RESULT_CANCELED, lResultData);


        finish();
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);

        mMainText = findViewById(R.id.profilesettingsreportissue_text);
        mTellUsMore = findViewById(R.id.profilesettingsreportissue_tellusmore);
        mProblemTypeText = findViewById(R.id.profilesettingsreportissue_problemtype_text);
        mHowOftenText = findViewById(R.id.profilesettingsreportissue_howoften_text);
        mDetailsText = findViewById(R.id.profilesettingsreportissue_details_text);

        mProblemTypeRadioGroup = findViewById(R.id.profilesettingsreportissue_problemtype_radiogroup);
        mEmailLo = findViewById(R.id.profilesettingsreportissue_email_lo);
        mEmail = findViewById(R.id.profilesettingsreportissue_email);
        mHowOftenRadioGroup = findViewById(R.id.profilesettingsreportissue_howoften_radiogroup);

        mSendLog = findViewById(R.id.profilesettingsreportissue_sendlog);

        mProgressBar = findViewById(R.id.profilesettingsreportissue_pb);

        mReport = findViewById(R.id.profilesettingsreportissue_report);

        mToolbarText.setText(getString(R.string.report_an_issue));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {
        // Any selection change sets the flag, so the first pick counts; the button stays off until
        // both groups have one.
        mProblemTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mTypeChosen = true;
                mReport.setEnabled(mTypeChosen && mHowOftenChosen);
            }
        });

        mHowOftenRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mHowOftenChosen = true;
                mReport.setEnabled(mTypeChosen && mHowOftenChosen);
            }
        });

        mReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateEmail()) {
                    // Stays null when the log box is unchecked, and an empty string is then sent
                    // in place of the log.
                    File out = null;

                    if (mSendLog.isChecked())
                        try {
                            // The file is named by the current time in milliseconds, and waitFor
                            // blocks the click handler until logcat exits. Failures are ignored,
                            // so out can point to a missing or partial file, which getFileAsString
                            // reads as empty or short text.
                            out = new File(getLogsDir(), String.valueOf(System.currentTimeMillis()));
                            // "-d" dumps the current log buffer and exits instead of following it,
                            // and "-f" writes the dump to the file. The file is read once logcat
                            // has exited.
                            Runtime.getRuntime().exec("logcat -d -v timeDistance -f " + out.getAbsolutePath()).waitFor();
                        } catch (IOException | InterruptedException e) {
                        }

                    mProgressBar.setVisibility(View.VISIBLE);
                    mDataManager.requestReportBug(mTellUsMore.getText().toString(),
                            mEmail.getText().toString().trim(),
                            mProblemTypeRadioGroup.indexOfChild(findViewById(mProblemTypeRadioGroup.getCheckedRadioButtonId())) + 1,
                            mHowOftenRadioGroup.indexOfChild(findViewById(mHowOftenRadioGroup.getCheckedRadioButtonId())) + 1,
                            out != null ? getFileAsString(out) : "");
                }
            }
        });
    }

    /**
     * Sizes the buffer from File.length, which is 0 for a missing file, so a missing file gives an
     * empty string. Open and read errors are only printed, and the buffer is returned as it
     * stands, decoded with the platform default charset.
     */
    private String getFileAsString(File pFile) {
        byte[] data = new byte[(int) pFile.length()];
        try {
            FileInputStream fis = new FileInputStream(pFile);
            try {
                fis.read(data);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return new String(data);
    }

    /**
     * An email is required: empty text fails the pattern. The trimmed text is checked, and the
     * caller sends the trimmed text too.
     */
    private boolean validateEmail() {
        String email = mEmail.getText().toString().trim();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailLo.setError(getString(R.string.email_validation));
            return false;
        } else {
            // Clears any error message left by an earlier failed attempt.
            mEmailLo.setErrorEnabled(false);
        }

        return true;
    }
}
