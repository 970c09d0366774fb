package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends profile requests over Volley. Each method builds a JSON body with ts, the session token,
 * the uid and the app version, queues it through mRestDataManager, and reports results by posting
 * on the default EventBus. Transport errors go to errorListener, not to these success listeners.
 */
public class DataManager {

    private static final String TAG;

    /**
     * Static, so it is shared by every instance. The shown code uses it only for package manager
     * lookups.
     */
    private static Context mContext;

    private PreferenceManager mPreferenceManager;

    public RestDataManager mRestDataManager;
    /**
     * Used only inside response listeners. If it is null, the NullPointerException is caught there
     * and nothing is posted.
     */
    private Gson gson;

    public void requestRemoveProfileSuggested(String user_id){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/RemoveSuggestedProfile");

            final JSONObject data = new JSONObject();
            // The timestamp is the device clock in milliseconds since the epoch, taken when the
            // payload is built, not when the queue sends it.
            data.put("ts", System.currentTimeMillis());
            // Token and user id are read from preferences on every call, so a session saved later
            // is picked up. When nothing is stored, the getString default is sent and the request
            // still goes out.
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("user_id", user_id);

            // the payload holds the session token, so only the target user is logged
            Log.w(TAG, "Sending requestRemoveProfileSuggested message to server for user: " + user_id);

            // Reading the version name has its own catch, so a failure only leaves mobile_version
            // out and the request is still sent.
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Only a non-null response is validated. A null one is ignored without any
                    // event.
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestRemoveProfileSuggested message from server: " + response);
                        //check validity
                        validateServerMessage(response,"requestRemoveProfileSuggested", true);
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            // A JSONException or any other failure while building or queueing the payload lands
            // here. The request is then never sent and no event is posted, so callers get no
            // reply.
            e.printStackTrace();
        }
    }

    public void requestProfileAlbum(String user_id, String album){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/profiles/GetAlbumPictures");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("user_id", user_id);
            data.put("album", album);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestProfileAlbum message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestProfileAlbum", true);

                        if(result)
                        {
                            try {
                                if(response.has("data") && !response.isNull("data"))
                                {
                                    JSONObject jDataObject = response.getJSONObject("data");

                                    // Gson parses text, not org.json objects, so the data object
                                    // is serialised back to a string first. A parse failure is
                                    // caught below and posts nothing.
                                    Album album = gson.fromJson(jDataObject.toString(),Album.class);

                                    // Posted only when validation passes and data is present and
                                    // non-null. In every other case subscribers receive no event.
                                    EventBus.getDefault().post(album);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileMini(final String user_id, Location location){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/profiles/GetMiniProfile");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("public_user_id", user_id);
            JSONObject gps_location = new JSONObject();

            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            } else {
                // Without a fix, the last stored coordinates are sent as strings, and as empty
                // strings if none were stored. With a fix they go as numbers, so the type of these
                // fields depends on which branch ran.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            data.put("gps_location", gps_location);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestProfileMini message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestProfileMini", true);

                        if(result)
                        {
                            try {
                                if(response.has("data") && !response.isNull("data"))
                                {
                                    JSONObject jDataObject = response.getJSONObject("data");

                                    // Posted as the same ProfileExtended type as
                                    // requestProfileExtended and a follow with a positive source,
                                    // so subscribers cannot tell which request produced it.
                                    ProfileExtended profile = gson.fromJson(jDataObject.toString(),ProfileExtended.class);

                                    EventBus.getDefault().post(profile);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileExtended(String user_id, final String external_key, Location location){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/profiles/GetFullDetails");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("public_user_id", user_id);
            // A null external_key is left out of the payload, not sent as JSON null.
            data.put("external_key", external_key);
            JSONObject gps_location = new JSONObject();

            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            } else {
                // Same fallback as in requestProfileMini: stored string values, or empty strings
                // when nothing was saved.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            data.put("gps_location", gps_location);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // the payload holds the session token, so only the requested profile is logged
            Log.e(TAG, "sending requestProfileExtended for user " + user_id);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestProfileExtended message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestProfileExtended", true);

                        if(result)
                        {
                            try {
                                if(response.has("data") && !response.isNull("data"))
                                {
                                    JSONObject jDataObject = response.getJSONObject("data");

                                    ProfileExtended profile = gson.fromJson(jDataObject.toString(),ProfileExtended.class);

                                    EventBus.getDefault().post(profile);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileExtended(ProfileExtended p){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/profiles/UpdateProfile");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("nick_name", p.getNickname());

            if(p.getCountryCode() != null) {
                data.put("country", p.getCountryCode());
            }
            if(p.getState() != null) {
                data.put("state", p.getState());
            }

            // A city id of "-1" is never sent. The key is left out, as it is for a null id.
            if(p.getCityId() != null && !p.getCityId().equals("-1")) {
                data.put("city_id", p.getCityId());
            }

            // Put with a null object drops the key, so any of these fields that is null is absent
            // from the payload rather than sent as null.
            data.put("team_id", p.getTeamId());
            data.put("birthdate", p.getBirthdayDate());
            data.put("about", p.getAbout());
            data.put("email_text", p.getEmail());
            data.put("first_name", p.getFirstName());
            data.put("last_name", p.getLastName());
            data.put("height", p.getHeight());

            // Negative gender values are left out of the payload. 0 and above are sent.
            if (p.getGender() >= 0) {
                data.put("gender", p.getGender());
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestUpdateProfileExtended message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestUpdateProfileExtended", true);

                        if(result)
                        {
                            // 38 is posted only when validation passes. 39 covers both a failed
                            // validation and a null response. Errors delivered to errorListener
                            // post neither.
                            EventBus.getDefault().post(new SystemEvent((short)38));
                        }
                        else
                        {
                            EventBus.getDefault().post(new SystemEvent((short)39));
                        }
                    }
                    else
                    {
                        EventBus.getDefault().post(new SystemEvent((short)39));
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestDeleteProfileImage(){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/DeleteProfileImage");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestDeleteProfileImage message from server: " + response);
                        //check validity
                        validateServerMessage(response,"requestDeleteProfileImage", true);
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileName(final String name){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/UpdateProfileNickname");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("nick_name", name);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestUpdateProfileName message from server: " + response);
                        //check validity
                        validateServerMessage(response,"requestUpdateProfileName", true);
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the notify, sound and vibrate preferences of a notification type and sends
     * them to the server as one combined state value.
     */
    public void requestUpdateProfileSettings(int type){
        // Also the value sent for any type the switch does not list, because the default branch
        // sets all three flags to true.
        int state = 1;
        boolean sound;
        boolean vibrate;
        boolean notify;

        switch (type)
        {
            case 2:
                // Every preference here defaults to true, so a type whose keys were never saved
                // produces state 1.
                notify = mPreferenceManager.getBoolean("notifications_messages", true);
                sound = mPreferenceManager.getBoolean("notifications_messages_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_messages_vibrate", true);
                break;
            case 3:
                notify = mPreferenceManager.getBoolean("notifications_comments", true);
                sound = mPreferenceManager.getBoolean("notifications_comments_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_comments_vibrate", true);
                break;
            case 4:
                notify = mPreferenceManager.getBoolean("notifications_followers", true);
                sound = mPreferenceManager.getBoolean("notifications_followers_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_followers_vibrate", true);
                break;
            case 6:
                notify = mPreferenceManager.getBoolean("notifications_system", true);
                sound = mPreferenceManager.getBoolean("notifications_system_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_system_vibrate", true);
                break;
            case 7:
                notify = mPreferenceManager.getBoolean("notifications_tag", true);
                sound = mPreferenceManager.getBoolean("notifications_tags_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_tags_vibrate", true);
                break;
            case 8:
                notify = mPreferenceManager.getBoolean("notifications_share", true);
                sound = mPreferenceManager.getBoolean("notifications_share_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_share_vibrate", true);
                break;
            case 9:
                notify = mPreferenceManager.getBoolean("notifications_message_requests", true);
                sound = mPreferenceManager.getBoolean("notifications_message_requests_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true);
                break;
            case 11:
                notify = mPreferenceManager.getBoolean("notifications_groups", true);
                sound = mPreferenceManager.getBoolean("notifications_mgroups_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_groups_vibrate", true);
                break;
            case 12:
                notify = mPreferenceManager.getBoolean("notifications_birthday", true);
                sound = mPreferenceManager.getBoolean("notifications_birthday_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_birthday_vibrate", true);
                break;
            case 14:
                notify = mPreferenceManager.getBoolean("notifications_events", true);
                sound = mPreferenceManager.getBoolean("notifications_events_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_events_vibrate", true);
                break;
            default:
                notify = true;
                sound = true;
                vibrate = true;
                break;
        }

        // Maps the three flags to a state code: all on is 1, vibrate off is 2, sound off is 3,
        // sound and vibrate off is 4, everything off is 5. Notify off with sound or vibrate still
        // on matches no branch, so state keeps its initial 1. For example, notify false, sound
        // true and vibrate false sends 1, the same code as all on.
        if(notify && sound && vibrate)
        {
            state = 1;
        }
        else if(notify && sound && !vibrate)
        {
            state = 2;
        }
        else if(notify && !sound && vibrate)
        {
            state = 3;
        }
        else if(notify && !sound && !vibrate)
        {
            state = 4;
        }
        else if(!notify && !sound && !vibrate)
        {
            state = 5;
        }

        requestUpdateProfileSettings(type, state);
    }

    public void requestUpdateProfileSettings(int type, int val){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/SetProfileSettings");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("type", type);

            // For type 1 the payload carries a boolean instead of the number, true only when val
            // equals 1. For example, val 1 sends true and val 2 to 5 send false. Type 1 falls into
            // the default branch of the one-argument overload, so calling that overload with type
            // 1 always sends true.
            if(type == 1)
            {
                data.put("val", val ==1);
            }
            else
            {
                // Other types send the number as given, which is 1 to 5 when it comes from the
                // one-argument overload.
                data.put("val", val);
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestUpdateProfileSettings message from server: " + response);
                        //check validity
                        validateServerMessage(response,"requestUpdateProfileSettings", true);
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestPrivacySettings(){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/GetPrivacySettings");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestPrivacySettings message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestPrivacySettings", true);

                        if(result)
                        {
                            try {
                                if(response.has("data") && !response.isNull("data"))
                                {
                                    JSONObject jDataObject = response.getJSONObject("data");
                                    // Privacy settings are passed on as raw JSON text inside the
                                    // event, not as a parsed model.
                                    EventBus.getDefault().post(new SystemEvent((short)610, jDataObject.toString()));
                                    // Returning here is what keeps 611 from following 610. 611 is
                                    // posted when validation fails, when data is absent or null,
                                    // or when reading it throws.
                                    return;
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Reached only when no 610 was posted. A null response posts neither
                        // event.
                        EventBus.getDefault().post(new SystemEvent((short)611));
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSetPrivacySettings(int first_name,int last_name,int gender,int dob, int joined){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/SetPrivacySettings");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("first_name_prefs",first_name);
            data.put("last_name_prefs",last_name);
            data.put("gender_prefs",gender);
            data.put("dob_prefs",dob);
            data.put("joined_prefs",joined);



            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestSetPrivacySettings message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestSetPrivacySettings", true);

                        if(result)
                        {
                            // 612 on a validated save, 613 on a rejected one. A null response
                            // posts nothing.
                            EventBus.getDefault().post(new SystemEvent((short)612));
                        }
                        else
                        {
                            EventBus.getDefault().post(new SystemEvent((short)613));
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileFollow(String uid, int source){
        requestProfileFollow(uid, source, null);
    }

    public void requestProfileFollow(final String uid, final int source, String feed_classification){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/AddToFavorites");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("user_id_favorite", uid);
            data.put("source", source);
            // JSONObject.put with a null value removes the key instead of storing JSON null, so
            // the two-argument overload sends no feed_classification field at all.
            data.put("feed_classification", feed_classification);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // the payload holds the session token, so only the followed user is logged
            Log.i(TAG, "Sending requestProfileFollow message to server for user: " + uid);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestProfileFollow message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestProfileFollow", true);

                        if(result)
                        {
                            // Recorded on every validated success, before any event is posted,
                            // whatever the source.
                            addProfileChange(uid, 1);

                            // A positive source posts the parsed profile, and nothing at all when
                            // data is missing or null. Zero or a negative source posts SystemEvent
                            // 30 carrying the uid instead.
                            if(source > 0)
                            {
                                try {
                                    if(response.has("data") && !response.isNull("data"))
                                    {
                                        JSONObject jDataObject = response.getJSONObject("data");

                                        ProfileExtended profile = gson.fromJson(jDataObject.toString(),ProfileExtended.class);

                                        EventBus.getDefault().post(profile);
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                EventBus.getDefault().post(new SystemEvent((short)30, uid));
                            }

                            // Set on every validated follow, whichever event was posted.
                            mPreferenceManager.setBoolean("first_follow", true);
                        }
                        else
                        {
                            // Posted only for a response that fails validation. A null response
                            // posts nothing here.
                            EventBus.getDefault().post(new SystemEvent((short)31));
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            // Unlike the other request methods, a failure while building or queueing is reported
            // here with the same event 31 as a rejected response. Transport errors still go to
            // errorListener and do not post 31.
            EventBus.getDefault().post(new SystemEvent((short)31));
            e.printStackTrace();
        }
    }
}
