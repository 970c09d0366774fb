package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.Volley.VolleyMultipartRequest;

import io.branch.referral.Branch;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies for the account, login and device endpoints and queues them on
 * mRestDataManager; results reach the UI only as SystemEvent posts on the default EventBus.
 * Authenticated calls read "session_token" and "uid" from preferences when the body is built, so a
 * call made right after logout sends empty strings.
 */
public class DataManager {

    private static final String TAG;
    private PreferenceManager mPreferenceManager;
    private static Context mContext;
    public RestDataManager mRestDataManager;
    /**
     * Registers or logs in with a Facebook profile. userProfile must carry "id", "name",
     * "first_name" and "last_name"; if any is missing, getString throws, the outer catch posts
     * SystemEvent 8 and no request is queued. "email" is optional.
     */
    public void requestFacebookRegister(final JSONObject userProfile,final String access_token,final String country  ,final  String state ,final String city,final String about ,final Date birthdate,final  int gender ,final Uri photo_url ,final  String device_id ,final
    Location location) {
        try {

            List<String> path = new ArrayList<>();
            path.add("API/Core/FacebookLogin");
            final JSONObject json = new JSONObject();

            // Every body carries the send time in epoch milliseconds under "ts".
            json.put("ts", System.currentTimeMillis());
            json.put("access_token", access_token);
            json.put("fb_user_id", userProfile.getString("id"));
            json.put("nick_name", userProfile.getString("name"));
            json.put("first_name", userProfile.getString("first_name"));
            json.put("last_name", userProfile.getString("last_name"));
            if (userProfile.has("email"))
                json.put("email_text", userProfile.getString("email"));
            // The stored team can be the literal text "null" as well as empty, so both are skipped
            // to keep a bogus team_id out of the body.
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team",null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team",null)))
                json.put("team_id", mPreferenceManager.getString("team",null));
            if(photo_url != null)  json.put("img_url",photo_url.toString());
            json.put("origin", "MobileApplication");
            // Zero or negative gender leaves the key out rather than sending it.
            if(gender > 0)json.put("gender",gender);
            json.put("interface_lang", Locale.getDefault().toString());
            // Android's JSONObject.put removes the key when the value is null, so a null country,
            // state, city, about or device_id is simply absent from the body.
            json.put("country", country);
            json.put("state", state);
            json.put("city_id", city);
            json.put("about", about);
            if(birthdate != null)json.put("birthdate", TimeFormats.FORMATTERUTC.format(birthdate));
            json.put("device_id", device_id);
            // The device id is stored before the request is queued, so it stays saved even when
            // the login fails.
            mPreferenceManager.setString("uuid",device_id);
            json.put("is_android", true);
            json.put("is_ios", false);
            json.put("manufacturer",android.os.Build.MANUFACTURER);
            json.put("os",android.os.Build.VERSION.SDK_INT);
            json.put("screen_dpi",(int)mContext.getResources().getDisplayMetrics().density * 160.0F);
            json.put("device_model",android.os.Build.MODEL);
            WindowManager windowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Sent as width, capital X, height, e.g. "1080X1920".
            json.put("screen_resolution",display.getWidth() + "X" + display.getHeight());
            // A live fix is sent as numbers; otherwise the last stored coordinates are sent as
            // strings, or "" when none were stored, so the server can get either type.
            if(location != null) {
                json.put("latitude",location.getLatitude());
                json.put("longitude",location.getLongitude());
            }
            else {
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            // A missing package entry only drops mobile_version; the request is still sent.
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "FacebookLogin - sending request");


            // Sent as multipart: the whole JSON travels as one form field named "parameters", next
            // to an optional image part.
            mRestDataManager.addRequestToQueue(new VolleyMultipartRequest(Request.Method.POST, buildURL(path),
                    loginListener,errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("parameters", json.toString());
                    return params;
                }

                @Override
                protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                    Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();

                    // When the photo is not uploaded here, only img_url in the JSON carries it.
                    if(photo_url != null) {
                        // Do not set imageDataPart if image uri is pointing to FB url
                        if(!photo_url.toString().contains("graph.facebook.com")) {
                            params.put("image", new DataPart("image.jpg", getByteArray(photo_url), "image/jpeg"));
                        }
                    }

                    return params;
                }
            },false);
        } catch (Exception e) {
            // Any failure while building or queuing the request ends up here.
            EventBus.getDefault().post(new SystemEvent((short) 8) );
            e.printStackTrace();
        }
    }

    /**
     * Copies the fields out of the signed-in account and delegates; acct must not be null. A null
     * id token or name ends up as a missing key, as described at the put calls below.
     */
    public void requestGoogleRegister(GoogleSignInAccount acct,final String country  ,final  String state ,final String city,final String about ,final Date birthdate,final  int gender ,final Uri photo_url ,final  String device_id ,final
    Location location){
        requestGoogleRegister(acct.getId(),acct.getIdToken(),acct.getDisplayName(),acct.getGivenName(),acct.getFamilyName(),acct.getEmail(),country,
                state,city,about,birthdate,gender,photo_url,device_id,location);
    }

    /**
     * Same body and multipart layout as the Facebook path, keyed by google_user_id and
     * identity_token; email_text is always put, so a null email just leaves the key out.
     */
    public void requestGoogleRegister(final String google_user_id,final  String identity_token ,final String display_name ,final  String firstname ,final String surname,final String email,final String country  ,final  String state ,final String city,final String about ,final Date birthdate,final  int gender ,final Uri photo_url ,final  String device_id ,final
    Location location){
        try {

            List<String> path = new ArrayList<>();
            path.add("API/Core/GoogleLogin");
            final JSONObject json = new JSONObject();

            json.put("ts", System.currentTimeMillis());
            json.put("identity_token",identity_token);
            json.put("google_user_id", google_user_id);
            json.put("nick_name", display_name);
            json.put("first_name", firstname);
            json.put("last_name", surname);
            json.put("email_text", email);
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team",null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team",null)))
                json.put("team_id", mPreferenceManager.getString("team",null));
            if(photo_url != null)  json.put("img_url",photo_url.toString());
            json.put("origin", "MobileApplication");
            if(gender > 0)json.put("gender",gender);
            json.put("interface_lang", Locale.getDefault().toString());
            json.put("country", country);
            json.put("state", state);
            json.put("city_id", city);
            json.put("about", about);
            if(birthdate != null)json.put("birthdate", TimeFormats.FORMATTERUTC.format(birthdate));
            json.put("device_id", device_id);
            mPreferenceManager.setString("uuid",device_id);
            json.put("is_android", true);
            json.put("is_ios", false);
            json.put("manufacturer",android.os.Build.MANUFACTURER);
            json.put("os",android.os.Build.VERSION.SDK_INT);
            json.put("screen_dpi",(int)mContext.getResources().getDisplayMetrics().density * 160.0F);
            json.put("device_model",android.os.Build.MODEL);
            WindowManager windowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            json.put("screen_resolution",display.getWidth() + "X" + display.getHeight());
            if(location != null) {
                json.put("latitude",location.getLatitude());
                json.put("longitude",location.getLongitude());
            }
            else {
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
            Log.i(TAG, "requestGoogleRegister - sending request");


            // As in the Facebook path, JSON goes in the "parameters" field and the photo is
            // attached only when the URI is not a Google-hosted one.
            mRestDataManager.addRequestToQueue(new VolleyMultipartRequest(Request.Method.POST, buildURL(path),
                    loginListener,errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("parameters", json.toString());
                    return params;
                }

                @Override
                protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                    Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();

                    if(photo_url != null) {
                        // Do not set imageDataPart if image uri is pointing to Google url
                        if(!photo_url.toString().contains("googleusercontent")) {
                            params.put("image", new DataPart("image.jpg", getByteArray(photo_url), "image/jpeg"));
                        }
                    }

                    return params;
                }
            },false);
        } catch (Exception e) {
            // Build or queue failures post SystemEvent 6 here, not 8 as on the Facebook path.
            EventBus.getDefault().post(new SystemEvent((short) 6) );
            e.printStackTrace();
        }
    }

    /*
    * Requests an auth SMS for the phone number.
    */
    public void requestSendAuthSMS(String phoneNumber) {

        // Nothing is posted when building fails here, so listeners get no event in that case.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Auth/SendSMS");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("phone_number", phoneNumber);
            json.put("is_android", true);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "SendSMS - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestSendAuthSMS message from server: " + response);

                        // The third argument matches the other authenticated calls in this class.
                        boolean okStatus = validateServerMessage(response, "requestSendAuthSMS",true);
                        if(okStatus) {
                            try {
                                // Only a true "data" value posts 302. A missing, false or
                                // non-boolean value, or a failed validation, falls through to 303;
                                // getBoolean also accepts the strings "true" and "false".
                                if (response.has("data") && response.getBoolean("data")) {
                                    EventBus.getDefault().post(new SystemEvent((short) 302));
                                    return;
                                }
                            } catch(JSONException jsonEx) {
                                jsonEx.printStackTrace();
                            }
                        }
                        // Reached for every non-null response that did not return above; a null
                        // response posts nothing.
                        EventBus.getDefault().post(new SystemEvent((short) 303));
                    }
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Sends auth SMS verify param.
    */
    public void requestSendVerifySMS(String phoneNumber, String smsVerifyParam) {

        // Unlike the send call, every failure path here posts 307, including a null response and a
        // failed build.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Auth/VerifySMSCode");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("phone_number", phoneNumber);
            json.put("code", smsVerifyParam);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestSendVerifySMS message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestSendVerifySMS",true);
                        if(okStatus) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // Throws when "data" is not an object; the catch then leads to
                                    // 307.
                                    JSONObject data = response.getJSONObject("data");
                                    // Read before the success check so the flag can ride on the
                                    // 306 event; it defaults to false when absent.
                                    boolean isRegistered = data.optBoolean("is_registered", false);
                                    // Only an explicit true verify_succeeded posts 306; a response
                                    // with is_registered alone still posts 307.
                                    if (data.has("verify_succeeded") && data.optBoolean("verify_succeeded")) {
                                        EventBus.getDefault().post(new SystemEvent((short) 306, null, isRegistered));
                                        return;
                                    }
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 307));
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 307));
        }
    }

    /*
   * Adds an email account to current user
   */
    public void requestAddEmailAccount(String email, String code, String deviceId) {

        // Success posts 114; every other outcome of a response posts 115 with an error text. Build
        // failures post nothing.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Core/AddEmailAccount");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("email_text", email);
            json.put("code", code);
            json.put("device_id", deviceId);

            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "requestAddEmailAccount - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String errorMsg = "";
                    if(response != null) {
                        Log.i(TAG, "Received requestAddEmailAccount message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestAddEmailAccount",true);
                        if(okStatus) {
                            EventBus.getDefault().post(new SystemEvent((short) 114));
                            return;
                        } else if (response.has("data") && !response.isNull("data") ){
                            // On a failed validation, the "data" field, converted to text by
                            // optString, becomes the error message; otherwise the message stays
                            // "".
                            errorMsg = response.optString("data","");
                        }
                    }
                    // A null response also reaches this point and posts 115 with an empty message.
                    EventBus.getDefault().post(new SystemEvent((short) 115, errorMsg ));
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
* Adds an google account to current user
*/
    public void requestAddGoogleAccount(final String google_user_id,final  String identity_token  ) {
        // Same 114/115 outcome rules as requestAddEmailAccount.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Core/AddGoogleAccount");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("google_user_id", google_user_id);
            json.put("identity_token", identity_token);
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "requestAddGoogleAccount - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String errorMsg = "";
                    if(response != null) {
                        Log.i(TAG, "Received requestAddGoogleAccount message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestAddGoogleAccount",true);
                        if(okStatus) {
                            EventBus.getDefault().post(new SystemEvent((short) 114));
                            return;
                        } else if (response.has("data") && !response.isNull("data") ){
                            errorMsg = response.optString("data","");
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 115, errorMsg ));
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
* Adds an Facebook account to current user
*/
    public void requestAddFacebookAccount(final String fb_user_id,final  String access_token  ) {
        // Same 114/115 outcome rules as requestAddEmailAccount; this body also sends origin.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Core/AddFacebookAccount");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("fb_user_id", fb_user_id);
            json.put("access_token", access_token);
            json.put("origin", "MobileApplication");
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "requestAddFacebookAccount - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String errorMsg = "";
                    if(response != null) {
                        Log.i(TAG, "Received requestAddFacebookAccount message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestAddFacebookAccount",true);
                        if(okStatus) {
                            EventBus.getDefault().post(new SystemEvent((short) 114));
                            return;
                        } else if (response.has("data") && !response.isNull("data") ){
                            errorMsg = response.optString("data","");
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 115, errorMsg ));
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
    * Sends the logout request.
    */
    public void requestLogout() {

        // Local session data is cleared only after the server confirms; a rejected or null
        // response leaves the user signed in and posts no event.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Core/Logout");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestLogout message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestLogout",true);
                        if(okStatus) {
                            // clear the stored user session before posting the logout event
                            Branch branch = Branch.getInstance();
                            branch.logout();
                            mPreferenceManager.setString("email", "");
                            mPreferenceManager.setString("uid", "");
                            mPreferenceManager.setString("session_token", "");
                            mPreferenceManager.setString("user_nickname", "");
                            mPreferenceManager.setBoolean("first_handshake", false);
                            mPreferenceManager.setBoolean("facebook_signedin", false);
                            mPreferenceManager.setString("preffered_country", "");
                            mPreferenceManager.setString("preffered_country_code", "");
                            mPreferenceManager.setString("preffered_city", "");
                            mPreferenceManager.setString("preffered_city_code", "");
                            mPreferenceManager.setString("preffered_state", "");
                            mPreferenceManager.setInt("following_count", 0);
                            // Reset to false, so the next start is treated as not a guest until
                            // set again.
                            mPreferenceManager.setBoolean("is_guest", false);
                            // Posted last so subscribers already see the cleared preferences.
                            EventBus.getDefault().post(new SystemEvent((short) 3));
                        }
                    }
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /*
 * Sends the facebook connect request to the server with FB user access token.
 */
    public void requestFacebookConnect(String accessToken,String userId) {

        // An accepted response posts SystemEvent 7 with an int status; a rejected one posts 8; a
        // null response posts nothing.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<>();
            path.add("API/Profiles/ConnectFacebook");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("fb_token", accessToken);
            json.put("fb_user_id", userId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "requestFacebookConnect - sending request");
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestFacebookConnect message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestFacebookConnect",true);
                        if(okStatus) {
                            // Used when "data" is absent, null or not convertible to an int;
                            // getInt also accepts numeric strings such as "2".
                            int status = 3;
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    status = response.getInt("data");
                                }
                            } catch (JSONException jsonEx) {
                                jsonEx.printStackTrace();
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 7,status));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 8));
                        }
                    }
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the push registration id for this device. The response is only logged, so no event
     * tells the caller whether the server accepted it.
     */
    public void requestUpdateGCMKey(final String gcmKey, String deviceId) {

        // Stored before the request is built, so the key is kept locally even if building, sending
        // or the server fails.
        mPreferenceManager.setString("apn_key",gcmKey);

        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<>();
            path.add("API/MobileAPI/UpdateDevicePushRegistrationId");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("device_id", deviceId);
            json.put("registration_id", gcmKey);
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "requestUpdateGCMKey - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestUpdateGCMKey message from server: " + response);
                    }
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
