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
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles requests and responses to the data services.
 */
public class DataManager {
    /**
     * For debug purposes only
     */
    private static final String TAG;
    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    @SuppressWarnings("FieldCanBeLocal")
    private static Context mContext;
    private Gson gson;

    /**
     * Sends a GetFollowers request for page pageNum of the followers of infoId. After the reply
     * validates, a Profiles event is posted on the default EventBus. The call returns at once, and
     * results arrive only through that event.
     */
    public void requestProfilesFollowers(final int pageNum, String infoId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetFollowers");

            JSONObject requestFollowers = new JSONObject();
            // The session token and uid are read from preferences on every call, so each request
            // carries the values stored at the moment it is built.
            requestFollowers.put("ts", System.currentTimeMillis());
            requestFollowers.put("token", mPreferenceManager.getString("session_token", ""));
            requestFollowers.put("userid", mPreferenceManager.getString("uid", ""));
            requestFollowers.put("page_number", pageNum);
            requestFollowers.put("user_id", infoId);

            Log.w(TAG, "Sending requestProfilesFollowers message to server");

            // A missing package entry or a JSON error here only drops "mobile_version". The
            // request is still built and queued without it.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestFollowers.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params),
                    requestFollowers, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A null response is ignored and nothing is posted.
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesFollowers message from server: " + response);

                        // Validate response
                        if (validateServerMessage(response, "requestProfilesFollowers", true)) {
                            try {
                                // When "data" is absent or null, nothing is posted, so subscribers
                                // waiting on this page get no event for this reply.
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject followers = response.getJSONObject("data");
                                    // total_pages and total_results are read before the "profiles"
                                    // check. If either is missing, getInt throws and the catch
                                    // below swallows it. In that case no Profiles event is posted
                                    // at all, not even the empty one.
                                    int total_pages = followers.getInt("total_pages");
                                    int total_results = followers.getInt("total_results");

                                    if (followers.has("profiles") && !followers.isNull("profiles")) {

                                        JSONArray arrayList = followers.getJSONArray("profiles");

                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        // The second argument is true for every page after page 0:
                                        // pageNum 0 gives false and pageNum 3 gives true. The two
                                        // totals are passed through from the server as read.
                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, total_pages, total_results, (short) 2));

                                    } else {
                                        // An empty or null "profiles" array always posts with the
                                        // second flag true and zero counts, whatever pageNum was.
                                        // The non-empty branch passes pageNum > 0 instead.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetFollowings request for page pageNum of the profiles infoId follows. After the
     * reply validates, a Profiles event is posted on the default EventBus, with the same paging
     * and empty-result rules as the followers request.
     */
    public void requestProfilesFollowings(final int pageNum, String infoId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetFollowings");

            JSONObject requestFollowings = new JSONObject();
            requestFollowings.put("ts", System.currentTimeMillis());
            requestFollowings.put("token", mPreferenceManager.getString("session_token", ""));
            requestFollowings.put("userid", mPreferenceManager.getString("uid", ""));
            requestFollowings.put("page_number", pageNum);
            requestFollowings.put("user_id", infoId);

            Log.w(TAG, "Sending requestProfilesFollowings message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestFollowings.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params),
                    requestFollowings, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesFollowings message from server: " + response);

                        // Validate response
                        if (validateServerMessage(response, "requestProfilesFollowings", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject followings = response.getJSONObject("data");
                                    int total_pages = followings.getInt("total_pages");
                                    int total_results = followings.getInt("total_results");

                                    if (followings.has("profiles") && !followings.isNull("profiles")) {

                                        JSONArray arrayList = followings.getJSONArray("profiles");

                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, total_pages, total_results, (short) 2));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetBlockedProfiles request for page pageNum of the current user's blocked profiles.
     * A validated reply is posted as a Profiles event with the server's totals.
     */
    public void requestProfilesBlocked(final int pageNum) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetBlockedProfiles");

            JSONObject requestBlocked = new JSONObject();
            requestBlocked.put("ts", System.currentTimeMillis());
            requestBlocked.put("token", mPreferenceManager.getString("session_token", ""));
            requestBlocked.put("userid", mPreferenceManager.getString("uid", ""));
            requestBlocked.put("page_number", pageNum);

            Log.w(TAG, "Sending requestProfilesBlocked message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestBlocked.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params),
                    requestBlocked, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesBlocked message from server: " + response);

                        // Validate response
                        if (validateServerMessage(response, "requestProfilesBlocked", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject blocked = response.getJSONObject("data");
                                    int total_pages = blocked.getInt("total_pages");
                                    int total_results = blocked.getInt("total_results");

                                    if (blocked.has("profiles") && !blocked.isNull("profiles")) {

                                        JSONArray arrayList = blocked.getJSONArray("profiles");

                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, total_pages, total_results, (short) 2));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetFirstTimeSuggestions request for page pageNum. A validated reply is posted as a
     * ProfileExtendedList rather than Profiles, so subscribers must listen for that type.
     */
    public void requestProfileListFirstTime(final int pageNum) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetFirstTimeSuggestions");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));
            // This request always asks for include_fb_friends true.
            requestProfiles.put("include_fb_friends", true);
            requestProfiles.put("page_number", pageNum);

            Log.w(TAG, "Sending requestProfileListFirstTime message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfileListFirstTime", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        // Arrays.asList returns a fixed-size list backed by the
                                        // parsed array. Subscribers can replace elements, but add
                                        // or remove throws UnsupportedOperationException. The
                                        // followers and followings paths copy into an ArrayList
                                        // instead.
                                        List<ProfileExtended> data = Arrays.asList(gson.fromJson(arrayList.toString(), ProfileExtended[].class));

                                        // Both counts are always zero here because this reply's
                                        // totals are never read.
                                        EventBus.getDefault().post(new ProfileExtendedList(data, pageNum > 0, false, 0, 0, (short) 11));

                                    } else {
                                        EventBus.getDefault().post(new ProfileExtendedList(new ArrayList<ProfileExtended>(), true, false, 0, 0, (short) 11));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetProfilesTagSuggestions request for profiles matching prefix within feedId, with
     * explicit page number and size. Each validated reply with "data" posts two events: a Profiles
     * list and a SystemEvent carrying the raw array.
     */
    public void requestProfileTagSuggestions(String feedId, String prefix, final int pageNum, final int pageSize) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetProfilesTagSuggestions");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));
            requestProfiles.put("feed_id", feedId);
            requestProfiles.put("prefix", prefix);
            requestProfiles.put("page_number", pageNum);
            requestProfiles.put("page_size", pageSize);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestProfileTagSuggestions message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileTagSuggestions message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfileTagSuggestions", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        // The parsed array is copied into an ArrayList, so
                                        // subscribers receive a list they can resize.
                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        // pageSize is passed in the fourth position here. The
                                        // SystemEvent that follows carries the same profiles as
                                        // raw JSON text.
                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, pageSize, 0, (short) 11));
                                        // The event carries the unparsed array text, not the
                                        // ProfileItem list, so its listeners do their own parsing.
                                        EventBus.getDefault().post(new SystemEvent((short) 45, arrayList.toString()));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11));
                                        // The empty case still posts "[]", so SystemEvent
                                        // listeners receive one event for every validated reply
                                        // that has "data".
                                        EventBus.getDefault().post(new SystemEvent((short) 45, new JSONArray().toString()));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetSuggestedProfiles request for page pageNum. A validated reply posts a Profiles
     * event on the default EventBus.
     */
    public void requestProfilesSuggested(final int pageNum) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetSuggestedProfiles");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));
            requestProfiles.put("page_number", pageNum);

            Log.w(TAG, "Sending requestProfilesSuggested message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesSuggested message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfilesSuggested", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        // Fixed-size list from Arrays.asList; adding or removing
                                        // through it throws UnsupportedOperationException.
                                        List<ProfileItem> data = Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class));

                                        // pageNum is passed in the fourth position, where
                                        // followers, followings and blocked pass total_pages.
                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, pageNum, 0, (short) 11));

                                    } else {
                                        // Unlike the other list requests, this empty branch keeps
                                        // pageNum > 0 and pageNum, the same values the non-empty
                                        // branch uses.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), pageNum > 0, false, pageNum, 0, (short) 11));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetFacebookFriends request. It takes no paging input, so one reply is expected to
     * hold the whole list.
     */
    public void requestProfilesFacebookFriends() {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetFacebookFriends");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));

            Log.w(TAG, "Sending requestProfilesFacebookFriends message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesFacebookFriends message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfilesFacebookFriends", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        // Fixed-size list from Arrays.asList; adding or removing
                                        // through it throws UnsupportedOperationException.
                                        List<ProfileItem> data = Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class));

                                        // A non-empty result posts the second flag false, while
                                        // the empty branch below posts true.
                                        EventBus.getDefault().post(new Profiles(data, false, false, 0, 0, (short) 11));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetProfileViewers request. It uses the given location, or the stored coordinates
     * when gpsLocation is null.
     */
    public void requestProfilesViewers(String timestamp, Location gpsLocation) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetProfileViewers");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));
            // timestamp is forwarded unchanged as a string. It is separate from "ts", which is the
            // send time in milliseconds.
            requestProfiles.put("timestamp", timestamp);

            JSONObject gps = new JSONObject();
            // With a live fix, latitude and longitude are sent as JSON numbers. The fallback sends
            // the strings stored in preferences, so the server receives string values in that
            // case.
            if (gpsLocation != null) {
                gps.put("latitude", gpsLocation.getLatitude());
                gps.put("longitude", gpsLocation.getLongitude());

            } else {
                gps.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestProfiles.put("gps_location", gps);

            Log.w(TAG, "Sending requestProfilesViewers message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesViewers message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfilesViewers", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        // Viewer results always post with the second flag true and
                                        // zero counts, because this request carries no page
                                        // number.
                                        EventBus.getDefault().post(new Profiles(data, true, false, 0, 0, (short) 15));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 15));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a ToggleTraceStatus request with friendId and status, and only validates the reply.
     */
    public void requestToggleProfileTrace(String friendId, int status) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/ToggleTraceStatus");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));

            requestProfiles.put("user_id", friendId);
            requestProfiles.put("status", status);

            Log.w(TAG, "Sending requestToggleProfileTrace message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestToggleProfileTrace message from server: " + response);
                        // Validate response
                        validateServerMessage(response, "requestToggleProfileTrace", true);
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
