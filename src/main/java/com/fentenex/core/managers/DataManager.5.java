package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fentenex.core.model.Captcha;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.Volley.VolleyMultipartRequest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

// Request methods that build JSON payloads, send them through the REST layer and post the outcome as events.
public class DataManager {
    private static final String TAG;

    /**
     * Used for the package manager, display metrics and the window service when building payloads.
     */
    private static Context mContext;
    private PreferenceManager mPreferenceManager;
    public RestDataManager mRestDataManager;

    /**
     * Sends the stored session identifiers and the app version. The reply is only logged. Missing
     * preferences are sent as empty strings.
     */
    public void requestSendPong() {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/PingBack");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("token", mPreferenceManager.getString("session_token", ""));
            jObj.put("userid", mPreferenceManager.getString("uid", ""));
            jObj.put("fb_user_id", mPreferenceManager.getString("facebook_id", ""));
            jObj.put("email", mPreferenceManager.getString("email", ""));
            // If the package lookup fails, the request is still sent, just without mobile_version.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
                final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                        jObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response!=null) {
                            Log.i(TAG, "Received requestSendPong message from server: " + response);
                        }
                    }
                },
                        this.errorListener
                );
                mRestDataManager.addRequestToQueue(volleyCustomRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
	* API/Core/GetAssetsUrl
	*/
    public void requestAssetsURL() {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/GetAssetsUrl");
            final JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            // Logged before mobile_version is added, so the log line never shows it.
            Log.w(TAG, "Sending requestAssetsURL message to server: " + jObj.toString());
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestAssetsURL message from server: " + response);
                        // Nothing is posted on any path. Callers learn the result only through the
                        // stored preferences.
                        if (validateServerMessage(response,"requestAssetsURL",true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    // optString returns "" for a missing key, so a reply without
                                    // one of these fields overwrites the stored URL with an empty
                                    // string.
                                    mPreferenceManager.setString("s3_asset_url", jObj2.optString("itech_assets_url"));
                                    mPreferenceManager.setString("s3_user_url", jObj2.optString("user_assets_url"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            },this.errorListener);
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
	* API/Auth/SendRegistrationEmail
	*/
    public void requestSendVerificationEmail(String email,String deviceUuid) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Auth/SendRegistrationEmail");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("token", mPreferenceManager.getString("session_token", ""));
            jObj.put("userid", mPreferenceManager.getString("uid", ""));
            jObj.put("email", email);
            jObj.put("device_id", deviceUuid);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestSendVerificationEmail message from server: " + response);
                        if (validateServerMessage(response,"requestSendVerificationEmail",true)) {
                            // 17 on a validated reply, 18 on a rejected or null one. Transport
                            // failures go only to errorListener, and a failure while building the
                            // request posts nothing.
                            EventBus.getDefault().post(new SystemEvent((short)17));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short)18));
                        }
                    } else {
                        EventBus.getDefault().post(new SystemEvent((short)18));
                    }
                }
            },
                this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
	* API/Auth/VerifyEmailCode
	*/
    public void requestValidateEmailCode(String email,String code,String deviceUuid) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Auth/VerifyEmailCode");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("email", email);
            jObj.put("code", code);
            jObj.put("device_id", deviceUuid);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestValidateEmailCode message from server: " + response);
                        if (validateServerMessage(response,"requestValidateEmailCode",true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    boolean isRegister = jObj2.optBoolean("is_registered",false);
                                    // Success needs verify_succeeded to be present and true.
                                    // is_registered travels with event 504 and defaults to false.
                                    if (jObj2.has("verify_succeeded") && jObj2.optBoolean("verify_succeeded")) {
                                        EventBus.getDefault().post(new SystemEvent((short) 504, null, isRegister));
                                    } else {
                                        EventBus.getDefault().post(new SystemEvent((short) 505));
                                    }
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 505));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(new SystemEvent((short) 505));
                            }

                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 505));
                        }

                    } else {
                        EventBus.getDefault().post(new SystemEvent((short) 505));
                    }
                }
            },
                this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            // Every failure in this method, including building the request, ends in 505, so a
            // subscriber always gets either 504 or 505 unless Volley reports a transport error.
            EventBus.getDefault().post(new SystemEvent((short) 505));
            e.printStackTrace();
        }
    }

    public void requestEmailLogin(String email, String deviceUuid, Location location) {
        // Passes null for every profile field and 0 for gender, so only email, device and location
        // data go out and no image part is attached.
        requestEmailLogin(email,null,null,null,null,null,null,null,null,0,null,deviceUuid,location);
    }
    /**
     * Registers or logs in by email together with device, locale, screen and location details.
     * Null profile fields are omitted from the payload.
     */
    public void requestEmailLogin(String email, String userName, String firstName, String lastName, Date date, String country, String state, String city, String sAbout, int gender, Uri imageFile, String deviceId, Location location) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/EmailLogin");
            final JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            // In the Android JSONObject, putting a null value removes the key, so when the short
            // overload passes null, the nick_name, first_name, last_name, country, state, city_id
            // and about fields are left out of the payload rather than sent as null.
            jObj.put("nick_name", userName);
            jObj.put("first_name", firstName);
            jObj.put("last_name",lastName);
            // Skips a missing team, an empty one, and one stored as the literal text "null", any
            // case.
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team",null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team",null))) {
                jObj.put("team_id", mPreferenceManager.getString("team",null));
            }
            if (date!= null) {
                jObj.put("birthdate", TimeFormats.FORMATTERUTC.format(date));
            }
            jObj.put("country", country);
            jObj.put("state", state);
            jObj.put("city_id", city);
            jObj.put("about", sAbout);
            jObj.put("email_text", email);
            // A gender of 0 or below means not given, and the key is left out.
            if (gender>0) {
                jObj.put("gender", gender);
            }
            // Locale.toString gives forms like "en_US".
            jObj.put("interface_lang", Locale.getDefault().toString());
            jObj.put("is_android", true);
            jObj.put("is_ios", false);
            // Always true, even when location is null and stored coordinates are used.
            jObj.put("gps_enabled", true);
            jObj.put("manufacturer", Build.MANUFACTURER);
            jObj.put("os", Build.VERSION.SDK_INT);
            jObj.put("device_model", Build.MODEL);

            float density = mContext.getResources().getDisplayMetrics().density;
            // The cast binds to density before the multiplication, so a density of 2.75 is sent as
            // (int)2.75 * 160 = 320.0, and 1.5 is sent as 160.0.
            jObj.put( "screen_dpi", (int)density * 160f);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Sent as width, capital X, height, for example "1080X1920".
            jObj.put( "screen_resolution", display.getWidth()+"X"+display.getHeight());

            jObj.put("device_id", deviceId);
            // The device id is saved before the request is queued, so it persists even if the
            // login later fails.
            mPreferenceManager.setString("uuid", deviceId);
            // A fresh fix is sent as numeric coordinates. Otherwise the stored values are sent as
            // strings, with "" when none is stored, so the server receives either a number or a
            // string in these fields.
            if (location!=null) {
                jObj.put("latitude", location.getLatitude());
                jObj.put("longitude", location.getLongitude());
            } else {
                jObj.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObj.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "requestPhoneLogin " + jObj);
            // Multipart is used so that the optional profile image can travel with the JSON. The
            // response goes to the shared loginListener instead of an inline handler.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    buildURL(segments),
                    loginListener,
                    errorListener) {

                // Optional profile image sent as a multipart part
                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<>();

                    if (imageFile!=null) {
                        // The part is always labelled image.jpg with type image/jpeg, whatever the
                        // format of the file at the Uri. With no Uri, the request carries only the
                        // "parameters" field.
                        params.put("image", new DataPart("image.jpg", getByteArray(imageFile), "image/jpeg"));
                    }
                    return params;
                }
                // The JSON payload is sent as a single form field
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The whole JSON payload travels as one form field named "parameters". It is
                    // serialized when Volley asks for the params, after this method has returned,
                    // so jObj must not be changed once the request is queued.
                    params.put("parameters", jObj.toString());
                    return params;
                }
            };
            mRestDataManager.addRequestToQueue(multipartRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
     *  Ask the server whether the Facebook user is registered
     * */
    public void requestCheckFacebookStatus(String fbUserId) {
        // The Facebook id is sent under the key fb_userid. The reply reports only whether that
        // user is registered.
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/GetFacebookLoginStatus");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("fb_userid", fbUserId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestCheckFacebookStatus message from server: " + response);
                        try {
                            if (validateServerMessage(response,"requestCheckFacebookStatus",true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    boolean isRegister = jObj2.optBoolean("is_registered",false);
                                    if (isRegister) {
                                        // The Facebook user is registered
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 500));
                                    } else {
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 501));
                                    }
                                } else {
                                    EventBus.getDefault().postSticky(new SystemEvent((short) 501));
                                }

                            }
                        } catch (Exception e) {
                            EventBus.getDefault().postSticky(new SystemEvent((short) 501));
                            e.printStackTrace();
                        }

                    }
                }
            },
                    this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);
        } catch (Exception e) {
            // This path covers a failure while building the request. Unlike the reply paths, it
            // posts a plain event, so a subscriber that registers later will not see it.
            EventBus.getDefault().post(new SystemEvent((short) 501));
            e.printStackTrace();
        }
    }

    /*
     *  Ask the server whether the Google user is registered
     * */
    public void requestCheckGoogleStatus(String googleUserId) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/GetGoogleLoginStatus");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("google_user_id", googleUserId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestCheckGoogleStatus message from server: " + response);
                        try {
                            if (validateServerMessage(response,"requestCheckGoogleStatus",true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    boolean isRegister = jObj2.optBoolean("is_registered",false);
                                    if (isRegister) {
                                        // The Google user is registered
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 502));
                                    } else {
                                        // The Google user is not registered
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 503));
                                    }

                                } else {
                                    EventBus.getDefault().postSticky(new SystemEvent((short) 503));
                                }
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().postSticky(new SystemEvent((short) 503));
                            e.printStackTrace();
                        }

                    }
                }
            },
                    this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            // A failure while building the request posts a non-sticky 503.
            EventBus.getDefault().post(new SystemEvent((short) 503));
            e.printStackTrace();
        }
    }

    /**
     * Send request to server to get a new captcha
     * API/Core/GetCapchaImageURL
     */
    public void requestCaptcha() {
        List<String> segments = new ArrayList<>();
        segments.add("API/Core/GetCapchaImageURL");

        JSONObject jObj = new JSONObject();
        // JSON or package errors are caught here and the request is still sent. An exception from
        // buildURL is not caught in this method.
        try {
            jObj.put("ts", System.currentTimeMillis());
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            jObj.put("mobile_version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }
        final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response!=null) {
                    Log.i(TAG, "Received requestCaptcha message from server: " + response);
                    try {
                        if (validateServerMessage(response,"requestCaptcha",true)) {
                            if (response.has("data") && !response.isNull("data")) {
                                JSONObject jObj2= response.getJSONObject("data");

                                // getString throws if url or secret is missing. That is caught
                                // below, and nothing is posted.
                                String url = jObj2.getString("url");
                                String secret = jObj2.getString("secret");
                                EventBus.getDefault().post(new Captcha(url,secret));
                            }
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short)2));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        },this.errorListener);
        mRestDataManager.addRequestToQueue(volleyCustomRequest, false);
    }
    /*
	 * API/Core/ValidateCaptcha
	 */
    public void requestValidateCaptcha(String captcha,String secret) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/ValidateCaptcha");
            JSONObject jObj = new JSONObject();
            // The secret pairs the typed text with the captcha issued by requestCaptcha.
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("captcha_text", captcha);
            jObj.put("captcha_secret",secret);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestValidateCaptcha message from server: " + response);
                        try {
                            if (validateServerMessage(response,"requestValidateCaptcha",true)) {
                                // 60 means the captcha text was accepted.
                                EventBus.getDefault().post(new SystemEvent((short)60));
                            } else {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    String url = jObj2.getString("url");
                                    String secret = jObj2.getString("secret");
                                    EventBus.getDefault().post(new Captcha(url,secret));
                                }
                                EventBus.getDefault().post(new SystemEvent((short)61));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            },
                this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
	 * API/Core/ForgotPassword
	 */
    public void requestForgotPassword(String sUserName,String captcha,String secret) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/ForgotPassword");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("username", sUserName);
            jObj.put("captcha_text", captcha);
            jObj.put("captcha_secret",secret);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        try {
                            Log.i(TAG, "Received requestForgotPassword message from server: " + response);
                            if (validateServerMessage(response,"requestForgotPassword",true)) {

                                // 13 on success. A null reply posts nothing, while a failure while
                                // building the request posts 14.
                                EventBus.getDefault().post(new SystemEvent((short) 13));
                            } else {
                                // check the error type
                                if (response.has("data") && !response.isNull("data")) {
                                    // A data value of 5 marks a captcha error and reuses event 61,
                                    // the same code as a failed captcha validation. Any other
                                    // value, or a non-numeric one that makes getInt throw, ends in
                                    // 14.
                                    if (response.getInt("data") == 5) { // Captcha error
                                        EventBus.getDefault().post(new SystemEvent((short) 61));
                                    } else {
                                        EventBus.getDefault().post(new SystemEvent((short) 14));
                                    }
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 14));
                                }
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(new SystemEvent((short) 14));
                            e.printStackTrace();
                        }
                    }
                }
            },
                    this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 14));
        }
    }

    public void requestChangePassword(String oldPassword, String newPassword) {
        try {
            final List<String> segments = new ArrayList<>();
            segments.add("API/Core/ChangePassword");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            // The session token and uid identify the user. Empty strings are sent when either is
            // not stored.
            jObj.put("token", mPreferenceManager.getString("session_token", ""));
            jObj.put("userid", mPreferenceManager.getString("uid", ""));
            jObj.put("old_password", oldPassword);
            jObj.put("new_password", newPassword);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);

            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestChangePassword message from server: " + response);
                        if (validateServerMessage(response,"requestChangePassword",true)) {
                            // Password changed
                            EventBus.getDefault().post(new SystemEvent((short) 15));
                        } else {
                            // 16 covers any reply that fails validation. A null reply and a
                            // failure while building the request post nothing.
                            EventBus.getDefault().post(new SystemEvent((short) 16));
                        }
                    }
                }
            },
                    this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
