/*
 * Shows and edits how visible five profile items are (first name, last name, gender, date of
 * birth, joined date). Each item is a pair of "public" and "followed" switches backed by one
 * integer level. onCreate binds the views, wires the switch rules and asks mDataManager for the
 * stored settings. The reply arrives later as a SystemEvent whose JSON extra data sets the
 * switches. Pressing save folds each pair back into a level and sends all five through
 * mDataManager, and the reply event either finishes the screen or re-enables the button.
 */
package com.fentenex.csa.activities;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dx.dxloadingbutton.lib.LoadingButton;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingsPrivacySettingsActivity extends FentenexBaseActivity {
    private static final String TAG = ProfileSettingsPrivacySettingsActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mToolbarText;

    /**
     * Each item has a public and a followed switch: level 2 means both on, 1 means only followed,
     * and 0 means neither. The listeners from initButtons keep followed on and locked while public
     * is on.
     */
    private SwitchCompat mFirstNamePublic, mFirstNameFollowed, mLastNamePublic, mLastNameFollowed, mGenderPublic, mGenderFollowed, mDobPublic, mDobFollowed, mJoindedPublic, mJoinedFollowed;
    private LoadingButton mSave;
    private TextView mFirstName;
    private TextView mPublicTitle, mFollowedTitle, mTitle;

    @Override
    protected void onCreate(Bundle params) {
        super.onCreate(params);

        setContentView(R.layout.activity_profilesettingsprivacysettings);

        initUI();
        initButtons();

        // The fetch starts after initButtons, so the listeners are already in place when the reply
        // fills the switches. A public switch that changes state there also updates its followed
        // switch.
        mDataManager.requestPrivacySettings();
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

        googleAnalyticsSendScreen("/m/Settings/PrivacySettings");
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
     * Runs on the main thread because every branch touches views; the event number picks the
     * branch, and any other number is ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(SystemEvent pEvent) {
        Log.i(TAG, "received SystemEvent " + pEvent);

        switch (pEvent.getEvent()) {
            case 610:
                try {
                    // Null extra data leaves the switches as they were, and malformed JSON is only
                    // printed as a stack trace.
                    if (pEvent.getExtraData() != null) {
                        JSONObject p = new JSONObject(pEvent.getExtraData());

                        // A missing key reads as level 0, so both switches of that item go off.
                        // For example, first_name_prefs 1 turns public off and followed on, and 2
                        // turns both on.
                        int firstNamePrefs = p.optInt("first_name_prefs", 0);
                        mFirstNamePublic.setChecked(firstNamePrefs == 2);
                        mFirstNameFollowed.setChecked(firstNamePrefs >= 1);

                        int lastNamePrefs = p.optInt("last_name_prefs", 0);
                        mLastNamePublic.setChecked(lastNamePrefs == 2);
                        mLastNameFollowed.setChecked(lastNamePrefs >= 1);

                        int genderPrefs = p.optInt("gender_prefs", 0);
                        mGenderPublic.setChecked(genderPrefs == 2);
                        mGenderFollowed.setChecked(genderPrefs >= 1);

                        int dobPrefs = p.optInt("dob_prefs", 0);
                        mDobPublic.setChecked(dobPrefs == 2);
                        mDobFollowed.setChecked(dobPrefs >= 1);

                        int joinedPrefs = p.optInt("joined_prefs", 0);
                        mJoindedPublic.setChecked(joinedPrefs == 2);
                        mJoinedFollowed.setChecked(joinedPrefs >= 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case 611:
                showGeneralErrorDialog("Privacy Settings",
                        "We could not load your privacy settings.", 0);

                break;

            case 612:
                // Shows the success state, then finishes the screen after a 1000 ms delay posted
                // on the button.
                mSave.loadingSuccessful();
                mSave.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProfileSettingsPrivacySettingsActivity.this.finish();
                    }
                }, 1000);
                break;

            case 613:
                // The click handler disabled the button, so enabling it here allows another save
                // attempt.
                mSave.loadingFailed();
                mSave.setEnabled(true);

                showGeneralErrorDialog("Privacy Settings Update",
                        "We could not save your privacy settings.", 0);

                break;
        }
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);

        mFirstNamePublic = findViewById(R.id.profilesettingsprofilesettings_firstname_public);
        mFirstNameFollowed = findViewById(R.id.profilesettingsprofilesettings_firstname_followed);
        mLastNamePublic = findViewById(R.id.profilesettingsprofilesettings_lastname_public);
        mLastNameFollowed = findViewById(R.id.profilesettingsprofilesettings_lastname_followed);
        mGenderPublic = findViewById(R.id.profilesettingsprofilesettings_gender_public);
        mGenderFollowed = findViewById(R.id.profilesettingsprofilesettings_gender_followed);
        mDobPublic = findViewById(R.id.profilesettingsprofilesettings_dob_public);
        mDobFollowed = findViewById(R.id.profilesettingsprofilesettings_dob_followed);
        mJoindedPublic = findViewById(R.id.profilesettingsprofilesettings_joined_public);
        mJoinedFollowed = findViewById(R.id.profilesettingsprofilesettings_joined_followed);

        mSave = findViewById(R.id.profilesettingsprofilesettings_save);
        mSave.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_medium));
        // Both gradient colors are the same secondary color, so the button background is a solid
        // fill of that color.
        mSave.setBackgroundShader(new LinearGradient(0, 0, 0, 0,
                ContextCompat.getColor(this, R.color.secondary),
                ContextCompat.getColor(this, R.color.secondary),
                Shader.TileMode.CLAMP));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarText.setText(getString(R.string.privacy_settings));

        // A missing my_age value reads as 13, so users with no stored age also fall into this
        // under-18 branch.
        if (mPreferenceManager.getInt("my_age", 13) < 18) {
            mFirstNamePublic.setChecked(false);
            mFirstNamePublic.setEnabled(false);
            mFirstNameFollowed.setChecked(false);
            mFirstNameFollowed.setEnabled(false);

            mLastNamePublic.setChecked(false);
            mLastNamePublic.setEnabled(false);
            mLastNameFollowed.setChecked(false);
            mLastNameFollowed.setEnabled(false);

            mGenderPublic.setChecked(false);
            mGenderPublic.setEnabled(false);
            mGenderFollowed.setChecked(false);
            mGenderFollowed.setEnabled(false);

            mDobPublic.setChecked(false);
            mDobPublic.setEnabled(false);
            mDobFollowed.setChecked(false);
            mDobFollowed.setEnabled(false);

            mJoindedPublic.setChecked(false);
            mJoindedPublic.setEnabled(false);
            mJoinedFollowed.setChecked(false);
            mJoinedFollowed.setEnabled(false);

            // With save disabled, changes on this screen cannot be sent.
            mSave.setEnabled(false);

            showGeneralDialog(getString(R.string.privacy_settings),
                    getString(R.string.privacy_settings_age_restriction_description),
                    getString(R.string.dialog_ok),
                    null, null, null, false);
        }
    }

    /**
     * Ties each followed switch to its public switch. Turning public on forces followed on and
     * disables it. Turning public off only re-enables followed and leaves it checked, so public
     * without followed cannot be picked.
     */
    private void initButtons() {
        mFirstNamePublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mFirstNameFollowed.setChecked(true);
                }

                mFirstNameFollowed.setEnabled(!b);
            }
        });
        mLastNamePublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mLastNameFollowed.setChecked(true);
                }

                mLastNameFollowed.setEnabled(!b);
            }
        });
        mGenderPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mGenderFollowed.setChecked(true);
                }

                mGenderFollowed.setEnabled(!b);
            }
        });
        mDobPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mDobFollowed.setChecked(true);
                }

                mDobFollowed.setEnabled(!b);
            }
        });
        mJoindedPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mJoinedFollowed.setChecked(true);
                }

                mJoinedFollowed.setEnabled(!b);
            }
        });

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until a reply event arrives: 612 finishes the screen
                // and 613 re-enables the button.
                mSave.setEnabled(false);
                mSave.startLoading();

                // Each pair folds into a level with public taking precedence: public on gives 2,
                // otherwise followed on gives 1, otherwise 0. For example, public off and followed
                // on sends 1. The arguments go in the order first name, last name, gender, date of
                // birth, joined.
                mDataManager.requestSetPrivacySettings(
                        mFirstNamePublic.isChecked() ? 2 : mFirstNameFollowed.isChecked() ? 1 : 0,
                        mLastNamePublic.isChecked() ? 2 : mLastNameFollowed.isChecked() ? 1 : 0,
                        mGenderPublic.isChecked() ? 2 : mGenderFollowed.isChecked() ? 1 : 0,
                        mDobPublic.isChecked() ? 2 : mDobFollowed.isChecked() ? 1 : 0,
                        mJoindedPublic.isChecked() ? 2 : mJoinedFollowed.isChecked() ? 1 : 0);
            }
        });
    }
}
