/*
 * One screen serves two account actions, chosen by the "Type" intent extra, which swaps the texts
 * and the analytics path. Picking a reason enables the action button. A click maps the checked
 * button to a reason code of 1 to 5, or 999 otherwise, then asks for confirmation: a custom dialog
 * for freeze or a general dialog for delete. The confirmed request is sent with the free text.
 * Results come back as SystemEvents. On success, the handshake flag and session token are cleared
 * and the process ends, and for freeze a relaunch is scheduled one second later. On failure, an
 * error dialog is shown.
 */
package com.fentenex.csa.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileSettingsFreezeActivity extends FentenexBaseActivity {

    //Extra
    public static final int                                 TYPE_FREEZE = 1;
    /**
     * These are the values for the "Type" extra. Any value other than TYPE_FREEZE is treated as
     * delete by the ternaries below.
     */
    public static final int                                 TYPE_DELETE = 2;

    //Arguments
    private int                                             mType;
    /**
     * The reason is recomputed on every action click, before the dialog opens, and the dialog
     * callbacks read it later.
     */
    private int                                             mReason;

    //Views
    private static final String TAG = ProfileSettingsFreezeActivity.class.getSimpleName();

    private Toolbar                                         mToolbar;
    private TextView                                        mToolbarText;
    private TextView                                        mMainText;
    private TextView                                        mWhyFreezeText;
    private TextView                                        mTellUsMoreText;
    private TextView                                        mActionExplenation;
    private EditText                                        mTellUsMore;
    private RadioGroup                                      mRadioGroup;
    private Button                                          mAction;

    //Utils
    private Dialog                                          mDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent must run before initUI, because every text initUI sets depends on mType.
        handleIntent();
        setContentView(R.layout.activity_profilesettingsfreeze);
        initUI();
        initButtons();
    }

    private void handleIntent() {
        // A missing extra falls back to freeze.
        mType = getIntent().getIntExtra("Type", TYPE_FREEZE);
    }

    //================ Life Cycle ================//


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen(mType == TYPE_FREEZE ? "/m/Settings/FreezeAccount" : "/m/Settings/DeleteAccount");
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
            // account frozen: relaunch the app one second later
            case 9:{
                mPreferenceManager.setBoolean("first_handshake", false);
                mPreferenceManager.setString("session_token", null);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // NEW_TASK together with CLEAR_TASK starts the relaunched app in a fresh task with
                // no old activities.
                Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // An RTC alarm fires at wall-clock time now + 1000 ms, and it does not wake a
                // sleeping device. The alarm is held by AlarmManager, so it outlives the process
                // exit below.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L,
                        PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
                // finishAffinity closes every activity in the task, and System.exit then ends the
                // process.
                finishAffinity();
                System.exit(0);
            }
            break;

            case 10:{
                // This case shows a fixed failure message. The user stays on the screen and can
                // try again.
                showGeneralErrorDialog("Freeze", "We could'nt freeze your account.", 0);
            }break;

            // account deleted
            case 11:{
                // This is the same cleanup as a successful freeze, but no relaunch is scheduled,
                // so the app simply closes.
                mPreferenceManager.setBoolean("first_handshake", false);
                mPreferenceManager.setString("session_token", null);
                finishAffinity();
                System.exit(0);
            }break;

            case 12:{
                showGeneralErrorDialog("Delete", "We could'nt delete your account.", 0);
            }break;
        }
        super.onMessageEvent(event);
    }

    //================ UI ================//

    private void initUI(){
        mToolbar                            = findViewById(R.id.toolbar);
        mToolbarText                        = findViewById(R.id.toolbar_title);
        mMainText                           = findViewById(R.id.profilesettingsfreeze_text);
        mWhyFreezeText                      = findViewById(R.id.profilesettingsfreeze_secondarytext);
        mTellUsMoreText                     = findViewById(R.id.profilesettingsfreeze_thirdtext);
        mActionExplenation                  = findViewById(R.id.profilesettingsfreeze_fourthtext);
        mTellUsMore                         = findViewById(R.id.profilesettingsfreeze_tellusmore);
        mRadioGroup                         = findViewById(R.id.profilesettingsfreeze_radiogroup);
        mAction                             = findViewById(R.id.profilesettingsfreeze_freeze);

        // Each visible string is picked by mType, so one layout serves both actions.
        mAction.setText(getString(mType == TYPE_FREEZE ? R.string.freeze_account : R.string.delete_account));
        mMainText.setText(getString(mType == TYPE_FREEZE ? R.string.sorry_freeze_account : R.string.sorry_delete_account));
        mWhyFreezeText.setText(getString(mType == TYPE_FREEZE ? R.string.please_tell_why_freeze : R.string.please_tell_why_delete));
        mActionExplenation.setText(getString(mType == TYPE_FREEZE ? R.string.no_longer_be_visible : R.string.no_longer_be_available));
        mToolbarText.setText(getString(mType == TYPE_FREEZE ? R.string.freeze_account : R.string.delete_account));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons(){
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default case covers -1 when nothing is checked, and any other id, giving
                // 999.
                switch(mRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.profilesettingsfreeze_radiobutton1: {
                        mReason = 1;
                    }break;
                    case R.id.profilesettingsfreeze_radiobutton2: {
                        mReason = 2;
                    }break;
                    case R.id.profilesettingsfreeze_radiobutton3: {
                        mReason = 3;
                    }break;
                    case R.id.profilesettingsfreeze_radiobutton4: {
                        mReason = 4;
                    }break;
                    case R.id.profilesettingsfreeze_radiobutton5: {
                        mReason = 5;
                    }break;
                    default:{
                        mReason = 999;
                    }break;
                }

                if (mType == TYPE_FREEZE){
                    showFreezeDialog();
                } else {
                    // The Runnable holds the delete request, which shows a toast and sends the
                    // free text together with the reason captured above.
                    showGeneralDialog(getString(R.string.delete_account), getString(R.string.delete_account_popup), getString(R.string.delete)
                            , getString(R.string.cancel), new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ProfileSettingsFreezeActivity.this, "Thanks, Goodbye", Toast.LENGTH_SHORT).show();
                                    mDataManager.requestProfileDelete(mTellUsMore.getText().toString(), mReason);
                                }
                            }, null, false);
                }
            }
        });
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The button is enabled on the first selection and never disabled again
                // afterwards.
                mAction.setEnabled(true);
            }
        });
    }

    /**
     * A new AlertDialog with a custom layout is built on each call. The listeners read mDialog at
     * click time, so assigning it after they are attached is fine.
     */
    private void showFreezeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View v = getLayoutInflater().inflate(R.layout.dialog_freeze, null);

        TextView title                                          = v.findViewById(R.id.dialog_freeze_title);
        TextView text                                           = v.findViewById(R.id.dialog_freeze_text);
        Button cancel                                           = v.findViewById(R.id.dialog_freeze_cancel);
        Button freeze                                           = v.findViewById(R.id.dialog_freeze_freeze);
        builder.setView(v);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing()){
                    mDialog.dismiss();
                }
            }
        });
        freeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes out only while the dialog is showing. The dialog is not
                // dismissed here, so it stays open until the result event arrives.
                if (mDialog != null && mDialog.isShowing()){
                    googleAnalyticsSendEvent("Settings", "freeze", null);
                    mDataManager.requestProfileFreeze(mTellUsMore.getText().toString(), mReason);
                }
            }
        });
        // The field is overwritten on each call, so it always refers to the newest dialog.
        mDialog = builder.create();
        mDialog.show();
    }

}
