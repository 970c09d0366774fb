package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.BallByBall;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Matches;
import com.fentenex.core.model.Scoreboard;
import com.fentenex.core.model.SearchResults;
import com.fentenex.core.model.Standings;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TeamStats;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON request payloads, sends them through the REST queue and posts the parsed
 * replies on the event bus.
 */
public class DataManager {

    private static final String TAG;
    /**
     * Static, so it is shared by every instance; the request methods use it only to look up this
     * app's own package name and version.
     */
    private static Context mContext;

    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    private Gson gson;

    /**
     * Posts a SearchResults holding only moments and the requested page number. Nothing is posted
     * when the response is null, fails validation, or has a missing or null "data"; parse errors
     * are printed and dropped.
     */
    public void requestSearchHashtags(@NonNull final String search_text, final int pageNum, @Nullable Location loc){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Search/SearchMoments");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            // A missing session token or user id is sent as an empty string rather than left out,
            // so the payload keys are always present.
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            jsonObject.put("search_text", search_text);
            jsonObject.put("page_number", pageNum);

            // With a fix, latitude and longitude go out as JSON numbers. Without one they go out
            // as the stored preference strings, or "" if none were stored, so the server sees
            // different value types.
            final JSONObject gps = new JSONObject();
            if (loc != null) {
                // JSONObject.put rejects NaN and infinite doubles with a JSONException. That
                // exception reaches the outer catch and the request is never queued.
                gps.put("latitude", loc.getLatitude());
                gps.put("longitude", loc.getLongitude());
            }
            else {
                gps.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", gps);

            // Kept in its own try so a failed version lookup only drops "mobile_version" and the
            // request is still sent.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchHashtags message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestSearchHashtags message from server: " + response);

                                if (validateServerMessage(response,"requestSearchHashtags",true)) {
                                    try {
                                        // A "data" key holding JSON null counts as absent, so no
                                        // event is posted.
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONArray data = response.getJSONArray("data");
                                            List<HashtagItem> hashtagList = new ArrayList<>();
                                            // A JSON "[]" gives an empty list, and a SearchResults
                                            // with no moments is still posted. Arrays.asList
                                            // returns a fixed-size list backed by the parsed
                                            // array, so adding to or removing from it throws.
                                            hashtagList = Arrays.asList(gson.fromJson(data.toString(), HashtagItem[].class));
                                            SearchResults searchResults = new SearchResults();
                                            searchResults.addMoments(hashtagList);
                                            // The page number comes from the call's own captured
                                            // argument, not from the response, so subscribers get
                                            // back exactly what they asked for.
                                            searchResults.setPageNum(pageNum);

                                            // This is the same event type that requestSearchGroups
                                            // posts. Here only the moments are filled in.
                                            EventBus.getDefault().post(searchResults);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload and flow as requestSearchHashtags, but against the groups endpoint. The posted
     * SearchResults carries only groups.
     */
    public void requestSearchGroups(@NonNull final String search_text, final int pageNum, @Nullable Location loc){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Search/SearchGroups");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            jsonObject.put("search_text", search_text);
            jsonObject.put("page_number", pageNum);

            final JSONObject gps = new JSONObject();
            if (loc != null) {
                gps.put("latitude", loc.getLatitude());
                gps.put("longitude", loc.getLongitude());
            }
            else {
                gps.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", gps);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchGroups message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestSearchGroups message from server: " + response);

                                if (validateServerMessage(response,"requestSearchGroups",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONArray data = response.getJSONArray("data");
                                            List<GroupSuggestion> groupList = new ArrayList<>();
                                            // A JSON "[]" yields an empty list, and the event is
                                            // still posted.
                                            groupList = Arrays.asList(gson.fromJson(data.toString(), GroupSuggestion[].class));
                                            SearchResults searchResults = new SearchResults();
                                            searchResults.addGroups(groupList);
                                            searchResults.setPageNum(pageNum);

                                            EventBus.getDefault().post(searchResults);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
            ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the common fields: timestamp, token, user id and app version. No search text or
     * location goes out.
     */
    public void requestStandings(){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetStandings");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStandings message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestStandings message from server: " + response);

                                if (validateServerMessage(response,"requestSearchGroups",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            // If "data" is an array or a scalar, getJSONObject
                                            // throws, the catch prints it, and no Standings is
                                            // posted.
                                            JSONObject data = response.getJSONObject("data");
                                            Standings standings = gson.fromJson(data.toString(), Standings.class);

                                            EventBus.getDefault().post(standings);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the common fields. Nothing in the payload picks a particular match.
     */
    public void requestBallByBall(){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetMatchBallByBall");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestBallByBall message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestBallByBall message from server: " + response);

                                if (validateServerMessage(response,"requestBallByBall",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            // The whole "data" object is mapped into one
                                            // BallByBall instance.
                                            BallByBall ballByBalls = gson.fromJson(data.toString(), BallByBall.class);


                                            EventBus.getDefault().post(ballByBalls);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is sent as given. No check for an empty key is made before the request is queued.
     */
    public void requestScoreboard(@NonNull final String key){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetMatchScoreBoard");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            jsonObject.put("key", key);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestScoreboard message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestScoreboard message from server: " + response);

                                if (validateServerMessage(response,"requestSchedule",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            // A "data" value that is not an object throws here and
                                            // nothing is posted.
                                            Scoreboard scoreboard = gson.fromJson(data.toString(), Scoreboard.class);

                                            EventBus.getDefault().post(scoreboard);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the common fields. The reply's "data" object becomes a single Matches event.
     */
    public void requestSchedule(){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetSeasonSchedule");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSchedule message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestSchedule message from server: " + response);

                                if (validateServerMessage(response,"requestSchedule",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            Matches match = gson.fromJson(data.toString(), Matches.class);

                                            EventBus.getDefault().post(match);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the common fields. The reply's "data" object becomes a single TeamStats event.
     */
    public void requestTeamStats(){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetTeamStats");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestTeamStats message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestTeamStats message from server: " + response);

                                if (validateServerMessage(response,"requestTeamStats",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            TeamStats teamStats = gson.fromJson(data.toString(), TeamStats.class);

                                            EventBus.getDefault().post(teamStats);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success this posts the parsed StreamItem. Every other outcome that reaches onResponse
     * posts SystemEvent 401 instead, so subscribers get exactly one of the two.
     */
    public void requestStreamStart(@NonNull String description,
                                   final int user_stream_id,
                                   final boolean isPremium,
                                   final boolean isPaid,
                                   final boolean isCohostEnabled,
                                   @NonNull List<String> hosts){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Live/StartStream");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            jsonObject.put("description", description);
            jsonObject.put("is_premium", isPremium);
            jsonObject.put("is_paid", isPaid);
            jsonObject.put("is_cohost_enabled", isCohostEnabled);
            // The hosts list is put as is, whether or not cohosting is enabled. An empty list
            // still produces the key.
            jsonObject.put("cohost_id_list", hosts);
            // The same stream id goes out under "user_agora_id" here but under "user_stream_id" in
            // requestStreamJoin. Server-side names must match each endpoint separately.
            jsonObject.put("user_agora_id", getUnsignedInt(user_stream_id));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamStart message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestStreamStart message from server: " + response);

                                if (validateServerMessage(response,"requestStreamStart",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            StreamItem stream = gson.fromJson(data.toString(), StreamItem.class);

                                            EventBus.getDefault().post(stream);

                                            // Returning here is what keeps the failure event below
                                            // from also being posted after a success.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Reached on a null response, a failed validation, a missing or null
                            // "data", or any parse exception. Network errors go to errorListener
                            // instead and never get here.
                            EventBus.getDefault().post(new SystemEvent((short) 401));
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Either id may be absent. The request is still sent with neither one, and the server decides
     * the outcome.
     */
    public void requestStreamView(@Nullable String channel_id, @Nullable String feed_id){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Live/ViewStream");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            // TextUtils.isEmpty covers null first, so equalsIgnoreCase never runs on null. An id
            // that is the literal text "null" in any case, such as "NULL", is left out just like
            // an empty one.
            if (!TextUtils.isEmpty(channel_id) && !channel_id.equalsIgnoreCase("null"))
                jsonObject.put("channel_id", channel_id);
            if (!TextUtils.isEmpty(feed_id) && !feed_id.equalsIgnoreCase("null"))
                jsonObject.put("feed_id", feed_id);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamView message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestStreamView message from server: " + response);

                                if (validateServerMessage(response,"requestStreamView",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            // Success posts the StreamItem. Any other onResponse
                                            // outcome posts SystemEvent 405.
                                            StreamItem stream = gson.fromJson(data.toString(), StreamItem.class);

                                            EventBus.getDefault().post(stream);

                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Posted for the same cases as in requestStreamStart: a null response,
                            // failed validation, missing or null "data", or a parse exception.
                            EventBus.getDefault().post(new SystemEvent((short) 405));
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply's content is not kept. Only whether "data" is a JSON object decides between
     * SystemEvent 402 and 403.
     */
    public void requestStreamJoin(@Nullable String channel_id, @Nullable String feed_id, final int user_stream_id){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Live/JoinStream");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            // The id goes out under "user_stream_id", unlike the "user_agora_id" key in
            // requestStreamStart.
            jsonObject.put("user_stream_id", getUnsignedInt(user_stream_id));
            // Same filtering as in requestStreamView: null, empty or literal "null" ids are
            // omitted.
            if (!TextUtils.isEmpty(channel_id) && !channel_id.equalsIgnoreCase("null"))
                jsonObject.put("channel_id", channel_id);
            if (!TextUtils.isEmpty(feed_id) && !feed_id.equalsIgnoreCase("null"))
                jsonObject.put("feed_id", feed_id);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamJoin message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestStreamJoin message from server: " + response);

                                if (validateServerMessage(response,"requestStreamJoin",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            // throws if "data" is not an object, which leads to the failure event
                                            response.getJSONObject("data");

                                            // Posted only when "data" is present, non-null and an
                                            // object.
                                            EventBus.getDefault().post(new SystemEvent((short) 402));

                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Also reached when the response is null or validation fails.
                            // Transport errors go to errorListener and post neither 402 nor 403.
                            EventBus.getDefault().post(new SystemEvent((short) 403));
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As with requestStreamJoin, the outcome is reduced to one of two events: 406 when "data" is
     * an object, 407 otherwise.
     */
    public void requestStreamEnd(@Nullable String channel_id, @Nullable String feed_id, boolean force_close){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Live/EndStream");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            // Always sent, including when it is false, so the server never has to default it.
            jsonObject.put("force_close", force_close);
            if (!TextUtils.isEmpty(channel_id) && !channel_id.equalsIgnoreCase("null"))
                jsonObject.put("channel_id", channel_id);
            if (!TextUtils.isEmpty(feed_id) && !feed_id.equalsIgnoreCase("null"))
                jsonObject.put("feed_id", feed_id);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamEnd message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestStreamEnd message from server: " + response);

                                if (validateServerMessage(response,"requestStreamEnd",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            // throws if "data" is not an object, which leads to the failure event
                                            response.getJSONObject("data");

                                            // Only a present, non-null object "data" counts as
                                            // success.
                                            EventBus.getDefault().post(new SystemEvent((short) 406));

                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Reached on a null response, failed validation, missing, null or
                            // non-object "data", or any exception thrown inside the try.
                            EventBus.getDefault().post(new SystemEvent((short) 407));
                        }
                    }
                    ,errorListener
            );
            // If queueing throws, the outer catch swallows it and neither 406 nor 407 is posted.
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
