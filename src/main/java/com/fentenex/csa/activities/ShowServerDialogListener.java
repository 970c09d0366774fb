/*
 * Click listener that opens ProfileSettingsActivity's server-switch dialog on the activity
 * instance it was built with.
 */
package com.fentenex.csa.activities;

import android.view.View;

class ShowServerDialogListener implements View.OnClickListener {
    final ProfileSettingsActivity activity;

    ShowServerDialogListener(ProfileSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showServerDialog();
    }
}
