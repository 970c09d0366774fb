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
import com.fentenex.core.model.Event;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.Stories;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's REST calls as JSON POST requests and hands results to subscribers through the
 * default EventBus instead of returning them. Every request body carries "ts", "userid", "token"
 * and, when the package info can be read, "mobile_version".
 */
public class DataManager {

    private static final String TAG;

    private static Context mContext;
    private PreferenceManager mPreferenceManager;

    public RestDataManager mRestDataManager;

    private Gson gson;

    /**
     * Posts the parsed Event on success. Nothing is posted when the response is null, fails
     * validation, has no non-null "data" or cannot be parsed.
     */
    public void requestEvent(final String eventId, Location location) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Events/GetEvent");

            final JSONObject requestMessage = new JSONObject();
            // Wall-clock time in milliseconds, taken when the body is built rather than when the
            // request is sent.
            requestMessage.put("ts", System.currentTimeMillis());
            // A missing session token is sent as an empty string rather than stopping the request.
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("event_id", eventId);

            JSONObject gpsLocation = new JSONObject();
            // Without a fix, the coordinates stored in preferences are sent as strings, or as
            // empty strings when none are stored, so "gps_location" is always present in this
            // request.
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestMessage.put("gps_location", gpsLocation);

            // Kept in its own try so that a failure to read the version only drops
            // "mobile_version" and the request is still sent.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestEvent message from server after : " + response);
                                // Only a response that passes validateServerMessage is parsed.
                                if (validateServerMessage(response, "requestEvent", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Event event = gson.fromJson(data.toString(), Event.class);
                                            EventBus.getDefault().post(event);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            // An exception while building the body ends here, so no request is queued and no event
            // is posted.
            e.printStackTrace();
        }
    }

    /**
     * Posts the Profiles parsed from "data". Nothing is posted when the response is null, fails
     * validation or cannot be parsed.
     */
    public void requestEventViewers(final String eventId, final String timestamp) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Events/GetEventViewers");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            // org.json drops a key whose value is null, so a null timestamp leaves "timestamp" out
            // of the body.
            requestMessage.put("timestamp", timestamp);
            requestMessage.put("event_id", eventId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestEventViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestEventViewers", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Profiles profiles = gson.fromJson(data.toString(), Profiles.class);
                                            EventBus.getDefault().post(profiles);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts exactly one SystemEvent per response: 170 carrying the integer "data" on success,
     * otherwise 171.
     */
    public void requestJoinEventGroup(final String eventID) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Events/JoinEventGroupchat");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("group_id", eventID);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Starts false so that every path which doesn't reach the post below
                            // falls through to 171. This covers a null response, failed
                            // validation, a missing "data" and a non-integer "data".
                            boolean success = false;
                            if (response != null) {
                                Log.i(TAG, "Received requestJoinEventGroup message from server after : " + response);
                                if (validateServerMessage(response, "requestJoinEventGroup", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getInt throws when "data" is not a number, and
                                            // success then stays false.
                                            EventBus.getDefault().post(new SystemEvent((short) 170, response.getInt("data")));
                                            success = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!success) {
                                EventBus.getDefault().post(new SystemEvent((short) 171));
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before queuing still reports 171, so subscribers get an answer even when
            // no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 171));
        }
    }

    /**
     * Posts SystemEvent 174 when "data" is present and non-null, otherwise 175. The value of
     * "data" itself is never read.
     */
    public void requestAddEventSuggestion(final String link, final String name, final String location, final String date) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Events/AddEventSuggestion");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("link", link);
            requestMessage.put("name", name);
            requestMessage.put("location", location);
            requestMessage.put("date", date);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            boolean success = false;
                            if (response != null) {
                                Log.i(TAG, "Received requestAddEventSuggestion message from server after : " + response);
                                if (validateServerMessage(response, "requestAddEventSuggestion", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent((short) 174));
                                            success = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!success) {
                                EventBus.getDefault().post(new SystemEvent((short) 175));
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before queuing still reports 175, so subscribers get an answer even when
            // no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 175));
        }
    }

    /**
     * Reports SystemEvent 186 with storyId when the server returns true, and 187 otherwise. Only
     * an event built from the server's answer carries storyId.
     */
    public void requestCreateStory(Story story, final int storyId, Location location) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/CreateStory");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("file_id", story.getMediaId());
            requestMessage.put("type", story.getMediaType());
            requestMessage.put("save_to_profile", story.isSaved());
            requestMessage.put("media_height", story.getHeight());
            requestMessage.put("media_width", story.getWidth());
            // A duration of zero or less leaves the key out, so "duration" is sent only for
            // positive values.
            if (story.getDuration() > 0) {
                requestMessage.put("duration", story.getDuration());
            }

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestMessage.put("gps_location", gpsLocation);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            boolean success = false;
                            if (response != null) {
                                Log.i(TAG, "Received requestCreateStory message from server after : " + response);
                                if (validateServerMessage(response, "requestCreateStory", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getBoolean also accepts the strings "true" and
                                            // "false". Any other value throws and ends in the 187
                                            // below.
                                            success = response.getBoolean("data");
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 186 : (short) 187, storyId));
                                            // Returning here keeps the fallback below from posting
                                            // a second event for the same response.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached on a null response, failed validation, a missing "data" or a
                            // parse error. This event has no storyId.
                            EventBus.getDefault().post(new SystemEvent((short) 187));
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
            // Reports 187 without a storyId when the request could not be built.
            EventBus.getDefault().post(new SystemEvent((short) 187));
        }
    }

    /**
     * Posts a sticky Stories, so a subscriber that registers later still receives the last result
     * until it is replaced or removed.
     */
    public void requestStories(final String timestamp, Location location, final boolean pulled) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/GetStories");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("timestamp", timestamp);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // With null defaults, org.json removes the key instead of storing null, so a
                // coordinate that was never stored leaves its key out.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            // Sends "gps_location" only when both coordinates are present. With either one
            // missing, the whole field is omitted.
            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null &&
                    gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {

                requestMessage.put("gps_location", gpsLocation);
            }

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStories message from server after : " + response);
                                if (validateServerMessage(response, "requestStories", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            // Without a "stories" key nothing is posted, while a
                                            // null "stories" posts an empty list.
                                            if (data.has("stories")) {
                                                List<Story> storyList = new ArrayList<>();
                                                if (!data.isNull("stories")) {
                                                    JSONArray array = data.getJSONArray("stories");
                                                    // Arrays.asList is fixed-size, so copying it into a
                                                    // LinkedList gives subscribers a list they can add
                                                    // to and remove from.
                                                    storyList = new LinkedList<>(Arrays.asList(gson.fromJson(array.toString(), Story[].class)));
                                                }

                                                // The second argument is true whenever a timestamp
                                                // was passed, even an empty one, and false only for
                                                // null.
                                                Stories stories = new Stories(storyList, timestamp != null, pulled, false, null);
                                                EventBus.getDefault().postSticky(stories);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as requestStories, but it also sends "user_id" and "only_recent" and passes mine
     * and the timestamp into the sticky Stories.
     */
    public void requestUserStories(final String userId, final String timestamp, Location location, final boolean pulled, final boolean mine, final boolean onlyRecent) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/GetUserStories");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("user_id", userId);
            requestMessage.put("timestamp", timestamp);
            requestMessage.put("only_recent", onlyRecent);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // With null defaults, org.json removes the key instead of storing null, so a
                // coordinate that was never stored leaves its key out.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null &&
                    gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {

                requestMessage.put("gps_location", gpsLocation);
            }

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The request carries the session token, so it is not logged in full
            Log.i(TAG, "Send requestUserStories message");

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUserStories message from server after : " + response);
                                if (validateServerMessage(response, "requestUserStories", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data.has("stories")) {
                                                List<Story> storyList = new ArrayList<>();
                                                if (!data.isNull("stories")) {
                                                    JSONArray array = data.getJSONArray("stories");
                                                    storyList = new LinkedList<>(Arrays.asList(gson.fromJson(array.toString(), Story[].class)));
                                                }

                                                // Unlike requestStories, this passes mine and the
                                                // timestamp itself into Stories.
                                                Stories stories = new Stories(storyList, timestamp != null, pulled, mine, timestamp);
                                                EventBus.getDefault().postSticky(stories);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the parsed Story. SystemEvent 189 is posted instead when the response is null, fails
     * validation, lacks a non-null "story" or cannot be parsed.
     */
    public void requestStory(final String storyId, Location location) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/GetStory");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("story_id", storyId);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // With null defaults, org.json removes the key instead of storing null, so
                // "gps_location" is left out unless both coordinates were stored.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null &&
                    gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {

                requestMessage.put("gps_location", gpsLocation);
            }

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStory message from server after : " + response);
                                if (validateServerMessage(response, "requestStory", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data.has("story") && !data.isNull("story")) {
                                                JSONObject storyJson = data.getJSONObject("story");
                                                Story story = gson.fromJson(storyJson.toString(), Story.class);
                                                EventBus.getDefault().post(story);
                                                // Returning here skips the 189 posted below.
                                                return;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 189));
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one Profiles per valid response. Its list comes from "profiles", or is empty when that
     * key is missing or null.
     */
    public void requestStoryViewers(final String storyId, final int pageNum) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/GetStoryViewers");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("story_id", storyId);
            requestMessage.put("page_number", pageNum);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewers", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            // A missing "timestamp" throws on the next line, so no
                                            // Profiles is posted even if "profiles" is present.
                                            JSONObject data = response.getJSONObject("data");
                                            // Throws when the timestamp is missing, which skips posting
                                            data.getString("timestamp");
                                            if (data.has("profiles") && !data.isNull("profiles")) {
                                                JSONArray array = data.getJSONArray("profiles");

                                                List<ProfileItem> profileList = new ArrayList<>();
                                                profileList = Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class));

                                                // This copies the fixed-size list from Arrays.asList
                                                // into a modifiable one. The second Profiles
                                                // argument is true only for pageNum above 0, while
                                                // the empty-list case below always passes false.
                                                ArrayList<ProfileItem> storyViewers = new ArrayList<>(profileList);
                                                // Profiles items
                                                EventBus.getDefault().post(new Profiles(storyViewers, pageNum > 0, false, pageNum, 0, (short) 16));
                                            } else {
                                                // Empty list in Profiles items
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), false, false, pageNum, 0, (short) 16));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts 180 when the server returns true. It posts 181 when the server returns false, when the
     * response is null, fails validation or cannot be parsed, and when the request cannot be
     * built.
     */
    public void requestDeleteStory(final String storyId) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/DeleteStory");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("story_id", storyId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestDeleteStory message from server after : " + response);
                                if (validateServerMessage(response, "requestDeleteStory", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getBoolean also accepts the strings "true" and
                                            // "false". Any other value throws and ends in the 181
                                            // below.
                                            boolean deleted = response.getBoolean("data");
                                            EventBus.getDefault().post(
                                                    new SystemEvent(deleted ? (short) 180 : (short) 181));
                                            // Returning here keeps the 181 below from following
                                            // the event already posted.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure before queuing still reports 181, so subscribers get an answer even when
            // no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

}
