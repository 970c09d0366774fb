package com.fentenex.csa.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentenex.csa.R;

public class UpdateActivity extends FentenexBaseActivity {

    private static final String TAG = "UpdateActivity";

    private ImageView mIcon;
    private TextView mTitle, mText;
    private Button mUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        initUI();
        initButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is sent through onBackPressed so that it takes the same exit path as system
        // back, and returning true stops super from handling it again.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back does not use the default behaviour in super; it calls backToInitialScreen first and
        // then finish.
        backToInitialScreen();
        finish();
    }

    private void initUI() {
        /*
         * Views
         */
        mIcon = findViewById(R.id.update_icon);
        mTitle = findViewById(R.id.update_title);
        mText = findViewById(R.id.update_text);
        mUpdate = findViewById(R.id.update_update);

        // Each getString call takes the stored value for its key, or the localized resource string
        // as the fallback.
        mTitle.setText(mPreferenceManager.getString("update_title", getString(R.string.app_update)));
        mText.setText(mPreferenceManager.getString("update_text", getString(R.string.update_the_app)));
        mUpdate.setText(mPreferenceManager.getString("update_button", getString(R.string.update)));
    }

    private void initButtons() {
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fentenex.csa"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can open the store link; stay on this screen.
                }
            }
        });
    }
}
