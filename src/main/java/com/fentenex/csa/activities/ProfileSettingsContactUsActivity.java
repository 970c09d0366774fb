/*
 * Collects a contact request made of a reason from a radio group, free text and an email address.
 * Send is enabled only once a reason has been chosen and the text is non-empty. On click, the
 * email is validated before the request goes to mDataManager.requestContactUs. The outcome comes
 * back as a SystemEvent on the event bus: success finishes with RESULT_OK, and failure re-enables
 * Send and shows an error dialog. The two listeners and checkSend share the flags
 * mIsReasonSelected and mIsTextFilled.
 */
package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileSettingsContactUsActivity extends FentenexBaseActivity {

    private static final String TAG = ProfileSettingsContactUsActivity.class.getSimpleName();

    private Toolbar                           mToolbar;
    private TextView                          mToolbarText;
    private TextView                          mPreferencesTitle;
    private RadioGroup                        mRadioGroup;
    private EditText                          mTellUsMore;
    private TextInputLayout                   mEmailLo;
    private TextInputEditText                 mEmail;
    private Button                            mSend;
    /**
     * This flag is set on the first reason selection and is never cleared afterwards.
     */
    boolean                                   mIsReasonSelected;
    /**
     * This flag tracks whether the free-text field currently holds any characters, and it is
     * updated on every edit.
     */
    boolean                                   mIsTextFilled;

    //================ Life Cycle ================//


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingscontuctus);
        initUI();
        initButtons();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event){
        Log.i(TAG, "received SystemEvent " + event);
        switch (event.getEvent()){
            // contact us request succeeded
            case 64:{
                finishWithResult(true);
            }break;

            // contact us request failed
            case 65:{
                // Send was disabled when the request went out, so re-enabling it here lets the
                // user retry after a failure.
                mSend.setEnabled(true);
                showGeneralErrorDialog(getString(R.string.report_an_issue), getString(R.string.an_error_occurred), 0);
            }break;
        }
        // The event is always forwarded to the base class after the local cases have been handled.
        super.onMessageEvent(event);
    }

    /**
     * The result code is set on the parent activity when this one is embedded, so the parent's
     * caller receives it. The Intent is empty, so only the code carries meaning.
     */
    private void finishWithResult(boolean result) {
        Intent resultIntent = new Intent();
        // If this is the only Activity
        if (this.getParent() == null) {
            this.setResult(result ? RESULT_OK : RESULT_CANCELED, resultIntent);
            // If this is a tab Activity
        } else {
            this.getParent().setResult(result ? RESULT_OK : RESULT_CANCELED, resultIntent);
        }
        this.finish();
    }

    //================ UI ================//

    private void initUI(){
        mToolbar                            = findViewById(R.id.toolbar);
        mToolbarText                        = findViewById(R.id.toolbar_title);
        mPreferencesTitle                   = findViewById(R.id.profilesettingscontuctus_title);
        mRadioGroup                         = findViewById(R.id.profilesettingscontuctus_radiogroup);
        mTellUsMore                         = findViewById(R.id.profilesettingscontuctus_tellusmore);
        mEmailLo                            = findViewById(R.id.profilesettingscontuctus_email_lo);
        mEmail                              = findViewById(R.id.profilesettingscontuctus_email);
        mSend                               = findViewById(R.id.profilesettingscontuctus_send);


        mToolbarText.setText(getString(R.string.contact_us));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    private void initButtons(){

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateEmail()) {
                    // The reason is the checked button's position among the group's children plus
                    // one, so the first child sends 1. With nothing checked, the id is -1,
                    // findViewById returns null, indexOfChild gives -1, and the reason becomes 0.
                    // The email is trimmed the same way validateEmail checked it.
                    mDataManager.requestContactUs(mTellUsMore.getText().toString(), mEmail.getText().toString().trim() , mRadioGroup.indexOfChild(findViewById(mRadioGroup.getCheckedRadioButtonId())) + 1);
                    // Disabling Send blocks repeat submissions until the failure event re-enables
                    // it. On success the screen closes instead.
                    mSend.setEnabled(false);
                }
            }
        });

        mTellUsMore.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty checks only the length, so text made only of whitespace still
                // counts as filled.
                mIsTextFilled = !TextUtils.isEmpty(s);
                checkSend();
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any check change sets the flag. There is no path that clears it, so it stays
                // true from then on.
                mIsReasonSelected = true;
                checkSend();
            }
        });
    }

    private boolean validateEmail() {
        // Trimmed so stray leading or trailing spaces do not fail the pattern. The trimmed text
        // is also what gets sent.
        String email = mEmail.getText().toString().trim();
        // An empty string fails the pattern, so the request is never sent without some text that
        // is shaped like an address.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailLo.setError(getString(R.string.email_validation));
            return false;
        } else {
            // Disabling the error on the layout removes a message left from an earlier failed
            // attempt.
            mEmailLo.setErrorEnabled(false);
            return true;
        }
    }

    private void checkSend() {
        // Both conditions are needed. For example, with a reason chosen but the text deleted, Send
        // goes back to disabled.
        mSend.setEnabled(mIsReasonSelected && mIsTextFilled);
    }
}
