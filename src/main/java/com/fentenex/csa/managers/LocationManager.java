package com.fentenex.csa.managers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fentenex.csa.activities.FentenexBaseActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * this manager is for all location management
 */
public class LocationManager {

    // Log tag
    private final static String TAG = LocationManager.class.getSimpleName();
    private static LocationManager mInstance = null;

    // Static for google connection resolution
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * This request code comes back in the Activity's onActivityResult for both the Play services
     * error dialog and the connection resolution.
     */
    public static final int GOOGLE_CONNECTION_FAILURE_RESOLUTION_REQUEST = 9305;

    // Private object for interface implementation of location listener
    private static LocationListener mLoctionListener = null;
    private Context mContext = null;
    private Address mAddress = null;

    // Location local variables
    private GoogleApiClient mLocationClient = null;

    // Update interval, defined in minutes
    public static final int UPDATE_INTERVAL_IN_MINUTES = 5;

    // A fast ceiling of update intervals, defined in minutes
    public static final int FAST_CEILING_IN_MINUTES = 1;

    /**
     * Get instance of singleton
     *
     * @param listener - set location listener
     * @return Instance of Location manager
     */
    public static LocationManager getInstance(Context context, LocationListener listener) {
        // Only the first caller's context is kept; later calls reuse that instance whatever
        // context they pass.
        if (mInstance == null) {
            mInstance = new LocationManager(context);
        }
        // The listener is replaced on every call, so updates started after this go to the most
        // recent caller's listener.
        mLoctionListener = listener;
        return mInstance;
    }

    /**
     * Private CTOR, use getInstance
     *
     * @param context
     */
    private LocationManager(Context context) {
        mContext = context;
        initManager();
    }

    /**
     * init the manager
     */
    private void initManager() {
        Log.i(TAG, "Location Manager init");
        // The client is built only for an FentenexBaseActivity context; any other context
        // leaves mLocationClient null, and getLocation and generateAddress then return null.
        if (mContext instanceof FentenexBaseActivity) {
            FentenexBaseActivity baseFragment = (FentenexBaseActivity) mContext;
            // Below API 23 location permission is granted at install; from API 23 coarse location
            // must have been granted at runtime.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (baseFragment != null && baseFragment.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                mLocationClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).addConnectionCallbacks(mConnectionCallback).addOnConnectionFailedListener(mOnConnectionFailedListener).build();
                // connect returns at once; periodic updates start later from onConnected.
                mLocationClient.connect();
            }
        }
    }

    /**
     * re init the manager if needed
     */
    public void reInitManager() {
        Log.i(TAG, "Location Manager re-init");
        if (mContext instanceof FentenexBaseActivity) {
            FentenexBaseActivity baseFragment = (FentenexBaseActivity) mContext;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (baseFragment != null && baseFragment.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                // Each successful pass replaces mLocationClient with a newly built client.
                mLocationClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).addConnectionCallbacks(mConnectionCallback).addOnConnectionFailedListener(mOnConnectionFailedListener).build();
                mLocationClient.connect();
            }
        }
    }

    /**
     * shut down manager
     */
    public void killManager() {
        Log.i(TAG, "Location Manager kill");
        disconnect();
    }

    /**
     * connect with google location services client
     */
    public void connect() {
        Log.i(TAG, "Location Manager call connect");
        if (mLocationClient != null) {
            mLocationClient.connect();
        }
        else {
            // A null client means init was skipped, so this retries the build, letting a
            // permission granted since then take effect.
            reInitManager();
        }
    }

    /**
     * disconnect from google location services client
     */
    public void disconnect() {
        Log.i(TAG, "Location Manager call disconnect");
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    /**
     * Is connected to google location services client
     *
     * @return true / false for connection state
     */
    public boolean isConnected() {
        // Reports false when no client was ever built.
        return mLocationClient == null ? false : mLocationClient.isConnected();
    }

    /**
     * Get the current location
     *
     * @return the current Location or null if could not get it
     */
    public Location getLocation() {
        Location currentLocation = null;
        // servicesConnected may show the Play services error dialog, so this getter can bring up
        // UI.
        if (servicesConnected()) {
            // Get the current location
            if (mLocationClient != null && mLocationClient.isConnected()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Returns the last cached fix, which can be null when no fix has been obtained
                    // yet.
                    currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
                }
            }
        }
        return currentLocation;
    }

    /**
     * Request the last known location from the fused location provider
     * and deliver it to the given success listener
     */
    public void getNextLocation(FragmentActivity fragmentActivity, OnSuccessListener successListener) {
        // This client works without mLocationClient, so it can run even when the GoogleApiClient
        // was never built.
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(fragmentActivity);
        if (servicesConnected() && mFusedLocationClient != null) {
            // Get the current location
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The listener is bound to the activity and is removed when the activity stops;
                // the delivered location can be null.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(fragmentActivity, successListener);
            }
        }
    }

    /**
     * Starts periodic updates of the Geo-Location from google play services
     */
    public void startPeriodicUpdates() {
        // Create the location request
        // Location request configuration
        LocationRequest mLocationRequest = LocationRequest.create();

        // Set the update interval to 5 minutes
        mLocationRequest.setInterval(300000);

        // Balanced power accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Set the fastest update interval to 1 minute
        mLocationRequest.setFastestInterval(60000);
        // 300000 ms is UPDATE_INTERVAL_IN_MINUTES (5) × 60000 and 60000 ms is
        // FAST_CEILING_IN_MINUTES (1) × 60000; the constants are not read here, so editing them
        // alone changes nothing.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Called from onConnected, so the client is connected at this point.
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, mLoctionListener);
        }
    }

    /**
     * stop geo-location updates
     *
     * @param locationListener
     */
    public void stopPeriodicUpdates(LocationListener locationListener) {
        // The listener removed is the one passed in.
        if (mLocationClient != null && mLocationClient.isConnected() && locationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, locationListener);
        }
    }

    /**
     * Generate a Geocoder address
     *
     * @return the geocoder address
     */
    public Address generateAddress() {
        Address m_adress = null;
        // Get current location
        if (Build.VERSION.SDK_INT >= 9 && !Geocoder.isPresent()) {
            Toast.makeText(mContext, "no_geocoder_available", Toast.LENGTH_LONG).show();
            return m_adress;
        }

        if (servicesConnected() && mLocationClient != null && mLocationClient.isConnected()) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
                // Locale.ENGLISH makes the address fields come back in English whatever the device
                // locale.
                Geocoder geocoder = new Geocoder(mContext, Locale.ENGLISH);
                List<Address> addresses = null;
                if (location != null) {
                    try {
                        // getFromLocation does network I/O and blocks until it returns; maxResults
                        // 1 asks for at most one address.
                        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {
                        // On failure addresses stays null and the method returns null.
                        Log.e(TAG, "IO_Exception_getFromLocation");
                        e.printStackTrace();
                    } catch (IllegalArgumentException ex) {
                        // Latitude and longitude are joined with no separator, e.g. 32.1 and
                        // -117.5 give "32.1-117.5".
                        String errorString = ("illegal_argument_exception" + location.getLatitude() + location.getLongitude());
                        // Errors could still arise from bad latitude / longitude values
                        Log.e(TAG, errorString);
                        ex.printStackTrace();

                    }
                }

                // The geocoder can return an empty list when nothing matches the point.
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    m_adress = address;
                }
            }
        }
        return m_adress;
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean servicesConnected() {

        // Check that Google Play services is available
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // In debug mode, log the status
            Log.d(TAG, "Google Play services is available.");
            // Continue
            return true;
            // Google Play services was not available for some reason
        }
        // Google Play services error
        else {
            // The error dialog is shown only when mContext is an Activity.
            Log.w(TAG, "Google Play services is UNavailable.");
            // Try and get the error dialog

            Dialog errorDialog = mContext instanceof Activity ? GoogleApiAvailability.getInstance().getErrorDialog((Activity) mContext, resultCode, GOOGLE_CONNECTION_FAILURE_RESOLUTION_REQUEST) : null;
            // If there was an error dialog
            if (errorDialog != null) {
                // Try and show it
                try {
                    // Any exception from show is ignored, so the check still returns false.
                    errorDialog.show();
                } catch (Exception ex) {
                }
            }
        }
        return false;
    }

    // Connection failed listener
    GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // A resolution launches a system activity whose result returns with
            // GOOGLE_CONNECTION_FAILURE_RESOLUTION_REQUEST.
            Log.e(TAG, "Location Manager connection failed");
            // If the result has a resolution
            if (result.hasResolution()) {
                // Try to resolve the error
                try {
                    // Start an Activity that tries to resolve the error
                    result.startResolutionForResult((Activity) mContext, GOOGLE_CONNECTION_FAILURE_RESOLUTION_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
            // If no resolution is available, display dialog to the user
            else {
                // Without a resolution, only a plain error dialog is shown and no retry follows.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                alertBuilder.setMessage("Location Error").setTitle("Error").setNegativeButton("OK", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                try {
                    // If the context cannot show a window, the failure is only logged.
                    alertBuilder.create().show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    // Connection callbacks
    GoogleApiClient.ConnectionCallbacks mConnectionCallback = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnectionSuspended(int cause) {
            // Suspension is only logged; nothing here restarts updates.
            Log.i(TAG, "Location Manager Dissconnected " + cause);
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            // Updates start only while the current client reports connected.
            if (mLocationClient != null && mLocationClient.isConnected()) {
                Log.i(TAG, "Location Manager connected");
                startPeriodicUpdates();
            }
        }
    };

    /**
     * A subclass of AsyncTask that calls getFromLocation() in the background.
     * The class uses the following generic types:
     * Location - A {@link Location} object containing the current location.
     * Void     - indicates that progress units are not used
     * Void     - the resulting address is stored in the manager instead of being returned
     */
    protected class GetAddressTask extends AsyncTask<Location, Void, Void> {
        /*
         * A handle to an Activity or a Fragment. Need it as a Context to create a Geocoder.
         */
        Context localContext;


        /**
         * @param activityContext The calling Activity.
         */
        public GetAddressTask(Context activityContext) {
            // A Geocoder needs a Context, so the caller's is kept for doInBackground.
            localContext = activityContext;
        }


        /**
         * Get a geocoding service instance, pass latitude and longitude to it
         * and store the first returned address.
         */
        @Override
        protected Void doInBackground(Location... params) {
            /*
             * Get a new geocoding service instance
             */
            Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

            // Get the current location from the input parameter list
            Location location;
            // Create a list to contain the result address
            List<Address> addresses = null;

            // Try to get an address for the current location. Catch IO or network problems
            try {
                // At least one Location must be passed; an empty argument list throws here and is
                // not caught.
                location = params[0];
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                Log.e(TAG, "IO_Exception_getFromLocation");
                e.printStackTrace();
            }

            // An error occurred
            catch (IllegalArgumentException ex) {
                Location loc = params[0];
                String errorString = ("illegal_argument_exception" + loc.getLatitude() + loc.getLongitude());
                // Errors could still arise from bad latitude / longitude values
                Log.e(TAG, errorString);
                ex.printStackTrace();

            }


            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                // Stores the match in the enclosing manager's mAddress; with no match the previous
                // value stays.
                mAddress = address;
            }

            // The result type is Void, so null is the only value to return.
            return null;
        }


    }
}
