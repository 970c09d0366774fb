package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.Volley.VolleyMultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * DataManager - Manages the REST calls
 * Handles validation of requests and data
 */

public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    private Handler mHandler;
    private PreferenceManager mPreferenceManager;
    private static DataManager mInstance;
    private static Context mContext;

    private Gson gson;

    public RestDataManager mRestDataManager;


    /**
     * Singleton access point
     */
    public static DataManager getInstance(Context context) {
        // Only the first call builds the instance. Later calls just replace the static context, so
        // the managers fetched in initManager keep the first context they were given.
        if (mInstance == null) mInstance = new DataManager(context);
        else mContext = context;

        return mInstance;
    }
    private DataManager(Context context) {
        mContext = context;
        initManager();
    }

    private void initManager() {

        mPreferenceManager = PreferenceManager.getInstance(mContext);
        mRestDataManager = RestDataManager.getInstance(mContext);
        gson = new Gson();


        // A Handler needs a Looper on the calling thread. On a thread without one mHandler stays
        // null, which is why killManager checks it.
        if (Looper.myLooper() != null) {
            mHandler = new Handler();
        }
    }


    public void killManager()
    {
        Log.w(TAG, "killManager on DataManager called");
        if (mRestDataManager != null)
            mRestDataManager.killManager();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }


        if (mContext != null)
        {
            mContext = null;
        }

        // Clearing the singleton makes the next getInstance build a fresh manager and run
        // initManager again.
        mInstance = null;
    }


    /**
     * Only code 0 returns true. A missing "code", an unlisted code, a null response or any thrown
     * exception all end in false, so callers must treat false as a failure of any kind.
     */
    private boolean validateServerMessage(JSONObject response, String sourceMethod, boolean dropEvent)
    {

        try {

            // The maintenance flag is checked before the code and posts its sticky event whatever
            // the code is, even on a successful response.
            if (response.optBoolean("is_maintenance", false)) {
                EventBus.getDefault().postSticky(new SystemEvent((short) 99));
            }


            if (response.has("code")) {
                switch (response.getInt("code")) {
                    case 0:
                        return true;
                    case 1:
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - SERVER_RESULT_CODE_INVALID_TOKEN");
                        // Clears the stored "first_handshake" flag. The event is sticky so that a
                        // subscriber registering after this call still receives it.
                        mPreferenceManager.setBoolean("first_handshake", false);
                        if (dropEvent)
                            EventBus.getDefault().postSticky(new SystemEvent((short) 95));
                        return false;
                    case 2:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 92));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - NOT_ALLOWED");
                        return false;
                    case 3:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 93));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " -UNEXPECTED_ERROR");
                        return false;
                    case 4:
                        // The event is posted only when "data" is absent or null. The log line and
                        // the false result apply either way.
                        if (!response.has("data") || response.isNull("data"))
                            if (dropEvent)
                                EventBus.getDefault().post(new SystemEvent((short) 90));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - INVALID_REQUEST");
                        return false;
                    case 5:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 94));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - VELOCITY_BLOCKED");
                        return false;
                    case 6:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 91));
                        Log.e(TAG, "validateServerMessage - MOBILE_APP_VERSION_EXCEPTION");
                        return false;
                    case 9:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 96));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - USER_IS_GUEST");
                        return false;
                    case 10:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 97));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - REGISTER_USER_EXISTS");
                        return false;
                    case 11:
                        // This is the only case that forwards the response's "data" string with
                        // the event.
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 98, (response != null)?response.optString("data"):null));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - SERVER_RESULT_CODE_ERROR_WITH_POPUP");
                        return false;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Null or empty parts yield BASE_URL alone. Parts are joined without encoding:
     * ["API/Core/GuestLogin"] gives BASE_URL + "/API/Core/GuestLogin".
     */
    private String buildURL(List<String> parts) {

        StringBuilder sb = new StringBuilder();
        sb.append(RestDataManager.BASE_URL);
        if (parts != null && parts.size() > 0) {
            sb.append("/");
            sb.append(TextUtils.join("/", parts));
        }
        return sb.toString();
    }


    //Keep track of changes to profile without actually reloading
    private Map<String, Integer> mProfileChanges;
    public void addProfileChange(String change, int visible)
    {
        if (mProfileChanges == null)
            mProfileChanges = new HashMap<>();

        mProfileChanges.put(change, visible);
    }
    /**
     * Returns -1 when nothing was recorded, so a stored -1 cannot be told apart from an absent
     * entry. A repeated key overwrites the earlier value.
     */
    public int getProfileChange(String change)
    {
        if ((mProfileChanges != null) && mProfileChanges.containsKey(change))
        {
            return mProfileChanges.get(change);
        }
        else
            return -1;
    }
    private Map<String, Integer> mFeedItemChanges;
    public void addFeedITemChange(String change, int visible)
    {
        if (mFeedItemChanges == null)
            mFeedItemChanges = new HashMap<>();

        mFeedItemChanges.put(change, visible);
    }
    /**
     * Returns -1 when nothing was recorded, the same rule as getProfileChange.
     */
    public int getFeedItemChange(String change)
    {
        if ((mFeedItemChanges!= null) && mFeedItemChanges.containsKey(change))
        {
            return mFeedItemChanges.get(change);
        }
        else
            return -1;
    }







    public void requestGuestLogin(String deviceId, Location location) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("API/Core/GuestLogin");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("origin", "MobileApplication");
            json.put("device_id", deviceId);
            // The device id is saved before the request is even built, so it is stored even if the
            // request later fails.
            mPreferenceManager.setString("uuid",deviceId);
            Log.e(TAG,"logging in with device_id="+deviceId);


            json.put("is_android", true);
            json.put("is_ios", false);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("os", Build.VERSION.SDK_INT);
            json.put("screen_dpi", ((int)mContext.getResources().getDisplayMetrics().density * 160.0F));
            json.put("device_model",Build.MODEL );
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            json.put("screen_resolution", display.getWidth() + "X" + display.getHeight());

            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            } else {
                // Without a fix, the last stored coordinates are sent as strings, or "" if none
                // were stored, so the server may see a number or a string here.
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;

                json.put("mobile_version",version);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            json.put("lang", Locale.getDefault().toString());

            // The whole JSON body goes as a single form field named "parameters". Any exception
            // before this point means no request is queued at all.
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, buildURL(parts), loginListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("parameters", json.toString());
                    return params;
                }

                @Override
                protected Map<String, DataPart> getByteData() {
                    return new HashMap<>();
                }
            };
            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void requestPhoneLogin(String phone, String deviceId, Location location)
    {
         // Passing gender 0 keeps "gender" out of the body, since only values above 0 are sent.
         // With org.json, putting a null value removes the key, so the null fields are omitted
         // rather than sent as null.
         requestPhoneLogin(phone, null,null, null, null, null, null, null, null, null, 0, null, deviceId, location);
    }

    public void requestPhoneLogin(String phone, String nickname, String firstname, String lastname, Date birthdate, String country, String state, String city, String about, String email, int gender, Uri imageUri, String deviceId, Location location) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("API/Core/PhoneLogin");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("phone_number", phone);
            json.put("nick_name", nickname);
            json.put("first_name", firstname);
            json.put("last_name", lastname);
            // The stored team is skipped when it is empty, null or the literal text "null" in any
            // case.
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team", null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team", null)) )
            {
                json.put("team_id", mPreferenceManager.getString("team", null));
            }
            if (birthdate != null )
                json.put("birthdate", TimeFormats.FORMATTERUTC.format(birthdate));
            json.put("country", country);
            json.put("state", state);
            json.put("city_id", city);
            json.put("about", about);
            json.put("email_text", email);
            if (gender > 0) {
                json.put("gender", gender);
            }
            json.put("interface_lang", Locale.getDefault().toString());

            json.put("is_android", true);
            json.put("is_ios", false);
            // This is sent as true whether or not a location was given.
            json.put("gps_enabled", true);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("os", Build.VERSION.SDK_INT);
            json.put("device_model", Build.MODEL);
            json.put("screen_dpi",((int)mContext.getResources().getDisplayMetrics().density * 160.0F));
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            json.put("screen_resolution", display.getWidth() + "X" + display.getHeight());
            json.put("device_id", deviceId);
            mPreferenceManager.setString("uuid", deviceId);

            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            } else {
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version", version);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "requestPhoneLogin "+json);

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, buildURL(parts), loginListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("parameters", json.toString());
                    return params;
                }

                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<String, DataPart>();
                    // The image file is read only when getByteData is called, not when the request
                    // is queued.
                    if (imageUri != null)
                        params.put("image", new DataPart("image.jpg", getByteArray(imageUri), "image/jpeg"));
                    return params;
                }
            };

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Reads the file at the image URI into a byte[]
     */
    private byte[] getByteArray(Uri mUri)
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try (FileInputStream fis = new FileInputStream(new File(mUri.getPath())))
        {
            byte[] buf = new byte[1024];
            int n;
            while (-1 != (n = fis.read(buf))) {
                bo.write(buf, 0, n);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return bo.toByteArray();
    }

}
