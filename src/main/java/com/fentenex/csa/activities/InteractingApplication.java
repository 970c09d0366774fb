/*
 * Application class that sets up process-wide services at start-up: the Branch instance, the Smack
 * library, the notification channels and, when the stored flags and session token allow it, mobile
 * ads with an app-open ad manager. It also installs MultiDex as the base context attaches. killAll
 * sends the user to the home screen and ends the process.
 */
package com.fentenex.csa.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.AppOpenManager;
import com.fentenex.csa.services.FcmService;

import io.branch.referral.Branch;
import io.branch.referral.BranchApp;

import org.jivesoftware.smack.android.AndroidSmackInitializer;

public class InteractingApplication extends BranchApp {
    private static final String TAG = InteractingApplication.class.getSimpleName();


    /**
     * Static, so the manager stays referenced for the life of the process; it stays null when the
     * ad conditions below are not met.
     */
    private static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Branch object initialization
        Branch.getAutoInstance(this);


        AndroidSmackInitializer.initialize(this);

        PreferenceManager mPreferenceManager = PreferenceManager.getInstance(this);

        createNotificationChannels();

        // Ads start only when open_ad_enabled is true (default true), first_handshake is true
        // (default false) and session_token is non-empty.
        if (mPreferenceManager.getBoolean("open_ad_enabled", true) && mPreferenceManager.getBoolean("first_handshake", false) && !TextUtils.isEmpty(mPreferenceManager.getString("session_token", null))) {
            // The completion listener is empty, and the manager is built right after without
            // waiting for it.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
            appOpenManager = new AppOpenManager(this);
        }

        // Sets a VM policy built with no detections, which replaces any VM policy set earlier in
        // the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
    }

    /**
     * Creates the channels the app posts its notifications on, which Android 8 and later require:
     * pushes, quiet pushes and the radio, and upload progress.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(FcmService.NOTIFICATION_CHANNEL_ID,
                getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(FcmService.NOTIFICATION_CHANNEL_SILENT_ID,
                getString(R.string.quiet_notifications), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(FcmService.NOTIFICATION_CHANNEL_UPLOAD_ID,
                getString(R.string.uploading), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Starts the launcher as a new task, then System.exit(0) ends the whole process at once,
     * without the usual lifecycle callbacks.
     */
    public void killAll() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        System.exit(0);
    }
}
