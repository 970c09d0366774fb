package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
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
 * Each request method posts a JSON body to an "API/..." path through the REST queue and returns
 * nothing. Results reach callers only as EventBus events. Parse failures are printed and
 * swallowed, so a failed parse just means no event.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();
    private Gson gson;
    private static Context mContext;

    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    public void requestHomeFeed(final short sourceController, final String lastPost, final int requestFeedPage, final boolean append, final boolean first, final String pinPostId, Location location) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetFeed");

            final JSONObject object = new JSONObject();
            // Milliseconds since the epoch, taken when the body is built rather than when the
            // request is sent.
            object.put("ts", System.currentTimeMillis());
            String sessionToken = mPreferenceManager.getString("session_token", "");
            // Feed requests send nothing and post no event when there is no session token. The
            // team and player requests below skip this check and send an empty token instead.
            if (TextUtils.isEmpty(sessionToken)) {
                return;
            }
            object.put("token", sessionToken);
            object.put("userid", mPreferenceManager.getString("uid", ""));
            object.put("page_number", requestFeedPage);
            // A null pinPostId removes the key from the body instead of sending a null value.
            object.put("pin_post_id", pinPostId);

            // The "timestamp" key is left out entirely for a null or empty lastPost. It is never
            // sent as an empty value.
            if (!TextUtils.isEmpty(lastPost)) object.put("timestamp", lastPost);
            JSONObject gps_location = new JSONObject();
            // The live location goes in as numbers, but the stored fallback goes in as strings.
            // These are empty strings when nothing was saved, so the server can receive either
            // type for the same keys.
            if(location!=null){
                gps_location.put("latitude",location.getLatitude());
                gps_location.put("longitude",location.getLongitude());
            }else{
                gps_location.put("latitude",mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude",mPreferenceManager.getString("longitude", ""));
            }

            object.put("gps_location",gps_location);

            // A failed version lookup does not stop the request. The body is sent without
            // "mobile_version".
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestHomeFeed message from server after : " + response);

                                // The listener does nothing further unless validateServerMessage
                                // returns true for this reply.
                                if (validateServerMessage(response, "requestHomeFeed", true)) {
                                    try {
                                        // A missing or JSON-null "data" produces no event at all.
                                        // Subscribers waiting for a Feed get nothing.
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data == null) {
                                                List<FeedItem> feedArray = new ArrayList<>();
                                                if(sourceController==2){
                                                    EventBus.getDefault().post(new Feed(feedArray, append, 0, 0, 28L, sourceController == 1, first, 1, null, null));
                                                }
                                                return;
                                            }
                                            // Stored before the feed items are parsed, so it is
                                            // kept even when parsing the items later fails.
                                            if (data.has("trending_key")) {
                                                mPreferenceManager.setString("trending_key", data.getString("trending_key"));
                                            }
                                            // A missing "feeds" key posts no event. A JSON-null
                                            // "feeds" posts a Feed with an empty list, so
                                            // subscribers can still clear or stop paging.
                                            if (data.has("feeds")) {
                                                List<FeedItem> feedArray = new ArrayList<>();
                                                if (!data.isNull("feeds")) {
                                                    JSONArray feedJsonArray = data.getJSONArray("feeds");
                                                    // Arrays.asList returns a fixed-size view. Copying
                                                    // into a LinkedList gives subscribers a list they
                                                    // can add to or remove from.
                                                    List<FeedItem> feeds = new LinkedList<>(Arrays.asList(gson.fromJson(feedJsonArray.toString(), FeedItem[].class)));
                                                    for (final FeedItem item : feeds) {
                                                        // A conversion failure is logged per item and the
                                                        // item is still kept, unconverted, so one bad tag
                                                        // does not drop the page.
                                                        try {
                                                            convertToReadable(item);
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Error converting tag in feedItem - " + item.toString());
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    feedArray = feeds;
                                                }

                                                // getInt throws if "total_pages" or
                                                // "group_suggestions_index" is missing. The catch
                                                // below then drops the whole page, and no Feed is
                                                // posted even though the items parsed. The trending
                                                // key stored above stays saved.
                                                final Feed feed = new Feed(feedArray, append, requestFeedPage, data.getInt("total_pages"), data.getInt("group_suggestions_index"), 28L, sourceController == 1, first, 1, null, null);
                                                // Sticky posts are kept by EventBus per event class.
                                                // Home, premium and featured feeds all post Feed, so
                                                // each one replaces the cached Feed of the others,
                                                // and a subscriber that registers later gets only
                                                // the latest one.
                                                EventBus.getDefault().postSticky(feed);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any JSON or Gson error ends processing silently. Nothing
                                        // is posted for this response.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            // Queued with false. The request runs asynchronously, and the method returns before
            // any reply arrives.
            mRestDataManager.addRequestToQueue(request, false);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void requestPremiumFeed(final String lastPost, final int requestFeedPage, final boolean append, final boolean first, Location location) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetPremiumFeed");

            final JSONObject object = new JSONObject();
            object.put("ts", System.currentTimeMillis());
            String sessionToken = mPreferenceManager.getString("session_token", "");
            if (TextUtils.isEmpty(sessionToken)) {
                return;
            }
            object.put("token", sessionToken);
            object.put("userid", mPreferenceManager.getString("uid", ""));
            object.put("page_number", requestFeedPage);
            if (!TextUtils.isEmpty(lastPost)) object.put("timestamp", lastPost);
            JSONObject gps_location = new JSONObject();
            if(location!=null){
                gps_location.put("latitude",location.getLatitude());
                gps_location.put("longitude",location.getLongitude());
            }else{
                gps_location.put("latitude",mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude",mPreferenceManager.getString("longitude", ""));
            }

            object.put("gps_location",gps_location);
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestPremiumFeed message from server after : " + response);

                                if (validateServerMessage(response, "requestPremiumFeed", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            // Same parsing as the home feed, but there is no
                                            // "trending_key" handling and no special case for
                                            // empty data. A missing "feeds" key posts nothing.
                                            if (data != null && data.has("feeds")) {
                                                List<FeedItem> feedArray = new ArrayList<>();
                                                if (!data.isNull("feeds")) {
                                                    JSONArray feedJsonArray = data.getJSONArray("feeds");
                                                    List<FeedItem> feeds = new LinkedList<>(Arrays.asList(gson.fromJson(feedJsonArray.toString(), FeedItem[].class)));

                                                    for (final FeedItem item : feeds) {
                                                        try {
                                                            convertToReadable(item);
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Error converting tag in feedItem - " + item.toString());
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    feedArray = feeds;
                                                }

                                                // Passes the caller's append and first, but fixed
                                                // values where the home feed passes sourceController
                                                // == 1 and 1.
                                                final Feed feed = new Feed(feedArray, append, requestFeedPage, data.getInt("total_pages"), data.getInt("group_suggestions_index"), 28L, true, first, 6, null, null);
                                                EventBus.getDefault().postSticky(feed);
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
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the page number: no lastPost, location or pin id. The caller chooses neither
     * append nor first.
     */
    public void requestFeaturedFeed(final int requestFeedPage) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetFeaturedFeed");

            final JSONObject object = new JSONObject();
            object.put("ts", System.currentTimeMillis());
            String sessionToken = mPreferenceManager.getString("session_token", "");
            if (TextUtils.isEmpty(sessionToken)) {
                return;
            }
            object.put("token", sessionToken);
            object.put("userid", mPreferenceManager.getString("uid", ""));
            object.put("page_number", requestFeedPage);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestFeaturedFeed message from server after : " + response);

                                if (validateServerMessage(response, "requestFeaturedFeed", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data != null && data.has("feeds")) {
                                                List<FeedItem> feedArray = new ArrayList<>();
                                                if (!data.isNull("feeds")) {
                                                    JSONArray feedJsonArray = data.getJSONArray("feeds");
                                                    List<FeedItem> feeds = new LinkedList<>(Arrays.asList(gson.fromJson(feedJsonArray.toString(), FeedItem[].class)));

                                                    for (final FeedItem item : feeds) {
                                                        try {
                                                            convertToReadable(item);
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Error converting tag in feedItem - " + item.toString());
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    feedArray = feeds;
                                                }

                                                // Always passes true and false where the other feeds
                                                // pass the caller's append and first, so every page
                                                // is built the same way.
                                                final Feed feed = new Feed(feedArray, true, requestFeedPage, data.getInt("total_pages"), data.getInt("group_suggestions_index"), 28L, true, false, 7, null, null);
                                                EventBus.getDefault().postSticky(feed);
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
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Null team id: TextUtils.isEmpty(null) is true, so "team_id" is left out of the body.
	 */
	public void requestPlayers() {
        requestPlayers(null);
    }

    public void requestPlayers(String teamId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Team/GetTeamMembers");

            final JSONObject object = new JSONObject();
            object.put("ts", System.currentTimeMillis());
            // No session check here. An empty token is still sent, and the server's reply decides
            // the outcome.
            object.put("token", mPreferenceManager.getString("session_token", ""));
            object.put("userid", mPreferenceManager.getString("uid", ""));
            // An empty teamId is treated like null and leaves the key out.
            if (!TextUtils.isEmpty(teamId)) {
                object.put("team_id", teamId);
            }

            Log.w(TAG, "Sending requestPlayers message to server");

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestPlayers message from server: " + response);

                                if (validateServerMessage(response, "requestPlayers", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject r = response.getJSONObject("data");


                                            // Check that "members" is present and not null
                                            if (r.has("members") && !r.isNull("members")) {
                                                JSONArray players = r.getJSONArray("members");


                                                ArrayList<ProfileExtended> profileExtendedArrayList = new ArrayList<ProfileExtended>();
                                                // Copying the fixed-size array view into an
                                                // ArrayList gives the posted list a mutable backing
                                                // list.
                                                profileExtendedArrayList.addAll(Arrays.asList(gson.fromJson(players.toString(), ProfileExtended[].class)));
                                                final ProfileExtendedList typeList = new ProfileExtendedList(profileExtendedArrayList, false,false,0,0,(short) 17);
                                                EventBus.getDefault().post(typeList);
                                            } else {
                                                // Missing or null "members" still posts an empty
                                                // list, with true in place of the false used for a
                                                // filled list. A missing "data" posts nothing.
                                                final ProfileExtendedList typeList = new ProfileExtendedList(new ArrayList<ProfileExtended>(),true,false,0,0,(short) 17);
                                                EventBus.getDefault().post(typeList);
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
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void requestTeams() {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Team/GetTeams");

            final JSONObject object = new JSONObject();
            object.put("ts", System.currentTimeMillis());
            object.put("token", mPreferenceManager.getString("session_token", ""));
            object.put("userid", mPreferenceManager.getString("uid", ""));

            Log.w(TAG, "Sending GetTeams message to server");

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received GetTeams message from server: " + response);

                                if (validateServerMessage(response, "GetTeams", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject r = response.getJSONObject("data");
                                            // Overwritten on every valid response. optString gives
                                            // an empty string when the key is absent, which
                                            // replaces any earlier stored URL.
                                            mPreferenceManager.setString("s3_asset_url", r.optString("itech_assets_url"));

                                            // Check that "teams" is present and not null
                                            if (r.has("teams") && !r.isNull("teams")) {
                                                JSONArray teams = r.getJSONArray("teams");
                                                ArrayList<ProfileExtended> profileExtendedArrayList = new ArrayList<>();
                                                profileExtendedArrayList.addAll(Arrays.asList(gson.fromJson(teams.toString(), ProfileExtended[].class)));
                                                final ProfileExtendedList typeList = new ProfileExtendedList(profileExtendedArrayList, false, false, 0, 0, (short) 19);
                                                EventBus.getDefault().post(typeList);

                                                // Returns so the empty-list event below is not
                                                // posted as well.
                                                return;
                                            }
                                        }
                                        // Reached when "data" or "teams" is missing or null.
                                        // Unlike requestPlayers, a missing "data" still posts an
                                        // empty list here.
                                        final ProfileExtendedList typeList = new ProfileExtendedList(new ArrayList<ProfileExtended>(), true, false, 0, 0, (short) 19);
                                        EventBus.getDefault().post(typeList);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(request, false);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void requestTeamFollow(String teamId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Team/GetTeamFollow");

            final JSONObject object = new JSONObject();
            object.put("ts", System.currentTimeMillis());
            object.put("token", mPreferenceManager.getString("session_token", ""));
            object.put("userid", mPreferenceManager.getString("uid", ""));
            // A null teamId removes "team_id" from the body rather than sending null.
            object.put("team_id", teamId);

            Log.w(TAG, "Sending requestTeamFollow message to server");

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestTeamFollow message from server: " + response);

                                if (validateServerMessage(response, "requestTeamFollow", true)) {
                                    try {
                                        // Posted for any validated reply without reading its data.
                                        // Follow and follow-all post the same event code, so
                                        // subscribers cannot tell a single follow from a
                                        // follow-all.
                                        EventBus.getDefault().post(new SystemEvent((short) 30));
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(request, false);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void requestTeamUnFollow(String teamId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Team/GetTeamFollow");

            final JSONObject object = new JSONObject();
            object.put("ts", System.currentTimeMillis());
            object.put("token", mPreferenceManager.getString("session_token", ""));
            object.put("userid", mPreferenceManager.getString("uid", ""));
            object.put("team_id", teamId);

            Log.w(TAG, "Sending requestTeamFollow message to server");

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestTeamFollow message from server: " + response);

                                if (validateServerMessage(response, "requestTeamFollow", true)) {
                                    try {
                                        // Same event code as requestTeamUnFollowAll, so the two
                                        // cannot be told apart by subscribers.
                                        EventBus.getDefault().post(new SystemEvent((short) 32));
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(request, false);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Team Follow ALL APIs
     * */
    public void requestTeamFollowAll(String teamId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Team/TeamFollowAll");

            final JSONObject object = new JSONObject();
            object.put("ts", System.currentTimeMillis());
            object.put("token", mPreferenceManager.getString("session_token", ""));
            object.put("userid", mPreferenceManager.getString("uid", ""));
            // A null teamId removes the key, as in the single follow request.
            object.put("team_id", teamId);

            Log.w(TAG, "Sending requestTeamFollowAll message to server");

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestTeamFollowAll message from server: " + response);

                                if (validateServerMessage(response, "requestTeamFollowAll", true)) {
                                    try {
                                        // Same code as requestTeamFollow. Only the path differs
                                        // between the two.
                                        EventBus.getDefault().post(new SystemEvent((short) 30));
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(request, false);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void requestTeamUnFollowAll(String teamId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Team/TeamUnFollowAll");

            final JSONObject object = new JSONObject();
            object.put("ts", System.currentTimeMillis());
            object.put("token", mPreferenceManager.getString("session_token", ""));
            object.put("userid", mPreferenceManager.getString("uid", ""));
            object.put("team_id", teamId);

            Log.w(TAG, "Sending requestTeamUnFollowAll message to server");

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                object.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(paths), object,
                    new Response.Listener<JSONObject>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestTeamUnFollowAll message from server: " + response);

                                if (validateServerMessage(response, "requestTeamUnFollowAll", true)) {
                                    try {
                                        // Same code as requestTeamUnFollow, posted without reading
                                        // the reply's data.
                                        EventBus.getDefault().post(new SystemEvent((short) 32));
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(request, false);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
