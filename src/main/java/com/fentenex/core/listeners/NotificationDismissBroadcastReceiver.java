package com.fentenex.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the broadcast that a notification sends when it is swiped away or its button is
 * tapped, and hands its action on to the app's service that declares it. The radio notification
 * sends "action_pause", which the radio service declares and stops on.
 */
public class NotificationDismissBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationDismissBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        Log.i(TAG, "onReceive " + intent.getAction());

        Intent serviceIntent = new Intent(intent.getAction());
        serviceIntent.setPackage(context.getPackageName());
        try {
            context.startService(serviceIntent);
        } catch (RuntimeException e) {
            // No service declares the action, or the app may not start one now.
            Log.e(TAG, "Could not pass on " + intent.getAction(), e);
        }
    }
}
