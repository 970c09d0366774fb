/*
 * Shows a static maintenance screen from the activity_maintenance layout, drops any sticky
 * SystemEvent delivered to it on the main thread, and calls System.exit(0) as soon as it pauses,
 * so leaving the screen ends the whole process rather than returning to another activity.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MaintenanceActivity extends FentenexBaseActivity {
    private static final String TAG = "MaintenanceActivity";

    private TextView mTitle1;
    private TextView mText;

    /* Activity Methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintenance);
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The exit runs before super.onPause(), so that call and the later lifecycle callbacks are
        // not reached once the process has ended.
        System.exit(0);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        // Removing the sticky event keeps EventBus from replaying it to the next subscriber that
        // registers for SystemEvent.
        EventBus.getDefault().removeStickyEvent(event);
    }

    private void initUI() {
        mTitle1 = findViewById(R.id.maintenance_title);
        mText = findViewById(R.id.maintenance_text);
    }
}
