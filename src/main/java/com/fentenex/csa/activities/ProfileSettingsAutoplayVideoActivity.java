/*
 * Shows the video autoplay setting as three radio buttons. It reads the stored choice into the
 * buttons when the screen is created. When the user picks a new choice, it stores the value, sends
 * an analytics event, passes the value to mDataManager.requestUpdateProfileSettings and closes the
 * screen. onCreate must inflate the layout before initUI looks up views, and initUI must run
 * before initButtons because the listener goes on the group found there. The stored integer uses
 * the 0/1/2 mapping noted in initUI, and the read path and the write path share it under the same
 * preference key.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fentenex.csa.R;

public class ProfileSettingsAutoplayVideoActivity extends FentenexBaseActivity {

    private static final String TAG = ProfileSettingsAutoplayVideoActivity.class.getSimpleName();

    private Toolbar                               mToolbar;
    private TextView                              mToolbarText;
    private RadioGroup                            mRadioGroup;
    private RadioButton                           mAllways;
    private RadioButton                           mWifi;
    private RadioButton                           mNever;

    //================ Life Cycle ================//


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingsautoplayvideo);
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
        // This runs on every return to the foreground, so the screen path is reported each time
        // the screen becomes visible, not only once per creation.
        googleAnalyticsSendScreen("/m/Settings/AutoplayVideo");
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
            // The toolbar Up arrow is handled like Back, and then the activity is finished
            // explicitly.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //================ UI ================//

    private void initUI(){
        mToolbar                            = findViewById(R.id.toolbar);
        mToolbarText                        = findViewById(R.id.toolbar_title);

        mRadioGroup                         = findViewById(R.id.profilesettingsautoplayvideo_rg);
        mAllways                            = findViewById(R.id.profilesettingsautoplayvideo_always_rb);
        mWifi                               = findViewById(R.id.profilesettingsautoplayvideo_wifi_rb);
        mNever                              = findViewById(R.id.profilesettingsautoplayvideo_never_rb);

        // 0 = always, 1 = wifi only, 2 = never
        int autoplayValue                   = mPreferenceManager.getInt("posts_settings_autoplay_video", 0);
        // A missing key reads as 0, so "always" is checked by default. A stored value outside 0 to
        // 2 matches no case and leaves every button unchecked.
        switch (autoplayValue){
            case 0:
                mAllways.setChecked(true);
                break;

            case 1:
                mWifi.setChecked(true);
                break;

            case 2:
                mNever.setChecked(true);
                break;
        }

        // The built-in title is hidden so that only the custom toolbar TextView shows the heading.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbarText.setText(getString(R.string.videos_settings));
    }

    private void initButtons(){
        // The listener is attached only after initUI has checked the saved button, so restoring
        // the state at startup does not trigger a write, a request or finish().
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // This returns false only when the id resolves to a RadioButton that is not checked. A
            // cleared group (-1) or an id that is not a RadioButton passes through as true.
            private boolean isChecked(RadioGroup radioGroup, int checkedId) {
                if (checkedId == -1) {
                    return true;
                }
                View checkedRadioButton = radioGroup.findViewById(checkedId);
                if (checkedRadioButton instanceof RadioButton) {
                    return ((RadioButton) checkedRadioButton).isChecked();
                }
                return true;
            }

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!isChecked(group, checkedId)) return;
                switch (checkedId) {
                    case R.id.profilesettingsautoplayvideo_always_rb:
                        mPreferenceManager.setInt("posts_settings_autoplay_video", 0);
                        googleAnalyticsSendEvent("Settings", "AutoplayVideo", "always");
                        break;

                    case R.id.profilesettingsautoplayvideo_never_rb:
                        mPreferenceManager.setInt("posts_settings_autoplay_video", 2);
                        googleAnalyticsSendEvent("Settings", "AutoplayVideo", "never");
                        break;

                    case R.id.profilesettingsautoplayvideo_wifi_rb:
                        mPreferenceManager.setInt("posts_settings_autoplay_video", 1);
                        googleAnalyticsSendEvent("Settings", "AutoplayVideo", "wifi_only");
                        break;
                }
                // The value is read back from preferences rather than taken from the matched case.
                // For example, picking Wi-Fi stores 1 and then sends 1. If no case matched, the
                // previously stored value is sent, with 2 used when the key is absent.
                mDataManager.requestUpdateProfileSettings(10, mPreferenceManager.getInt("posts_settings_autoplay_video", 2));
                // The screen closes right after the first accepted change.
                finish();
            }
        });

    }

}
