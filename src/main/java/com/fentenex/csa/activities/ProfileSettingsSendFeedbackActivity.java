/*
 * Shows a feedback form with a group of reason radio buttons and a free-text field, sends the
 * chosen reason and the text through the shared data manager when the send button is pressed, and
 * then closes. A flag set by the radio group listener and a flag set by the text watcher are
 * combined in checkSendEnabled to decide whether send is enabled. onCreate must inflate the layout
 * before initUI looks up the views, and initUI must run before initButtons attaches listeners to
 * those views.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentenex.csa.R;

public class ProfileSettingsSendFeedbackActivity extends FentenexBaseActivity {

    private static final String TAG = ProfileSettingsSendFeedbackActivity.class.getSimpleName();

    /**
     * Both flags start false. mIsReasonSelected is set true on any check change and is never reset
     * here, while mIsTextFilled is recomputed after every edit.
     */
    boolean mIsReasonSelected, mIsTextFilled;

    private TextView mPreferencesTitle;
    private RadioGroup mRadioGroup;
    private EditText mTellUsMore;
    private Button mSend;
    private RadioButton mRadioButton1, mRadioButton2, mRadioButton3, mRadioButton4, mRadioButton5, mRadioButton6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profilesettings_sendfeedback);


        // Order matters: initUI needs the views inflated by setContentView, and initButtons uses
        // the fields that initUI fills.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like back, and finish() is also called, so the activity ends whatever
        // onBackPressed does.
        if (id == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up and caches the views from the inflated layout, so it must run after setContentView.
     */
    private void initUI() {
        mPreferencesTitle = (TextView) findViewById(R.id.profilesettingsfeedback_title);

        mRadioGroup = (RadioGroup) findViewById(R.id.profilesettingsfeedback_radiogroup);
        mRadioButton1 = (RadioButton) findViewById(R.id.profilesettingsfeedback_radiobutton1);
        mRadioButton2 = (RadioButton) findViewById(R.id.profilesettingsfeedback_radiobutton2);
        mRadioButton3 = (RadioButton) findViewById(R.id.profilesettingsfeedback_radiobutton3);
        mRadioButton4 = (RadioButton) findViewById(R.id.profilesettingsfeedback_radiobutton4);
        mRadioButton5 = (RadioButton) findViewById(R.id.profilesettingsfeedback_radiobutton5);
        mRadioButton6 = (RadioButton) findViewById(R.id.profilesettingsfeedback_radiobutton6);

        mTellUsMore = (EditText) findViewById(R.id.profilesettingsfeedback_tellusmore);
        mSend = (Button) findViewById(R.id.profilesettingsfeedback_send);
    }

    private void initButtons() {
        mSend.setOnClickListener(new View.OnClickListener() {
            // The index counts every direct child of the group, so the third child gives 3; if
            // nothing is checked, findViewById(-1) gives null, indexOfChild returns -1 and the
            // reason sent is 0.
            public void onClick(View view) {
                // Reason index is 1-based position of the checked button within the group
                mDataManager.requestSendFeedback(mTellUsMore.getText().toString(), mRadioGroup.indexOfChild(findViewById(mRadioGroup.getCheckedRadioButtonId())) + 1);
                // The screen closes right after the request is made and does not wait for any
                // result.
                finish();
            }
        });


        mTellUsMore.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable e) {
                // TextUtils.isEmpty is true only for null or zero length, so text made only of
                // spaces still counts as filled.
                mIsTextFilled = !TextUtils.isEmpty(e);
                checkSendEnabled();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });



        mRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any change, including one reported with checkedId -1, marks a reason as
                        // selected.
                        mIsReasonSelected = true;
                        checkSendEnabled();
                    }
                });
    }

    /**
     * Send is enabled only when both flags are true. Both listeners call this, so the button
     * follows whichever input changed last.
     */
    private void checkSendEnabled() {
        mSend.setEnabled(mIsReasonSelected && mIsTextFilled);
    }
}
