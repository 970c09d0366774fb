package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.MediaMetadata;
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
 * Wraps each feed and profile API call. Each method builds a JSON POST body with ts, the saved
 * session token and uid, and the app version, then queues it on mRestDataManager. The outcome is
 * posted to the default EventBus, so no method returns a result and callers subscribe for the
 * posted events or objects.
 */
public class DataManager {
    private static final String TAG;

    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    /**
     * Static, so every instance reads the package version through the same context.
     */
    private static Context mContext;
    private Gson gson;

    /**
     * Posts SystemEvent 73 with the comment's public id on success, and 74 on a null or rejected
     * response. Transport failures go to errorListener instead and post neither code. If building
     * the body throws, for example on a null ev, the exception is only printed and nothing is
     * queued or posted.
     */
    public void requestLike(final Comment ev, final String correlationId, final String feedClassification) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/feed/LoveComment");

            JSONObject jsonObject = new JSONObject();
            // Wall-clock milliseconds taken when the body is built, not when it is sent.
            jsonObject.put("ts", System.currentTimeMillis());
            // An unsaved token or uid is sent as an empty string rather than left out.
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("comment_id", ev.getPublicId());
            jsonObject.put("feed_classification", feedClassification);
            jsonObject.put("parent_comment_id", correlationId);

            // A failed version lookup is swallowed here, so the request still goes out, just
            // without mobile_version.
            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Both a null body and a failed validation fall through to the failure
                            // event below.
                            if (response != null) {
                                Log.i(TAG, "Received requestLike message from server: " + response);
                                boolean success = validateServerMessage(response, "requestLickComment", true);
                                if (success) {
                                    // Returning here keeps the failure event from also being
                                    // posted.
                                    EventBus.getDefault().post(new SystemEvent((short) 73, ev.getPublicId()));
                                    return;
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 74));
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same body as requestLike. Only the outcome codes differ: 75 with the public id on
     * success, 76 on a null or rejected response. Transport failures go to errorListener and post
     * neither.
     */
    public void requestUnLike(final Comment ev, final String correlationId, final String feedClassification) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/feed/LoveComment");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("comment_id", ev.getPublicId());
            jsonObject.put("feed_classification", feedClassification);
            jsonObject.put("parent_comment_id", correlationId);

            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUnLike message from server: " + response.toString());
                                boolean success = validateServerMessage(response, "requestLickComment", true);
                                if (success) {
                                    EventBus.getDefault().post(new SystemEvent((short) 75, ev.getPublicId()));
                                    return;
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 76));
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a new comment or reply. On success the server-assigned id is written into the caller's
     * comment object, and that same object is posted, so subscribers receive the instance that was
     * passed in. Nothing is posted on a null or rejected response, a missing data field or a JSON
     * error.
     */
    public void requestComment(final FeedItem feedItem, final Comment comment, MediaMetadata mediaData) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/feed/CreateComment");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            // Sent as a boolean; parent_comment_id below is sent whether this is true or false.
            jsonObject.put("is_reply", comment.isCoComment());
            jsonObject.put("feeditem_id", feedItem.getId());
            jsonObject.put("description", comment.getDescription());
            jsonObject.put("feed_classification", feedItem.getClassification());
            jsonObject.put("parent_comment_id", comment.getParentId());
            jsonObject.put("type", comment.getType());

            // With no attachment, media_data is left out entirely rather than sent as null.
            if (mediaData != null) {
                JSONObject obj = new JSONObject();
                obj.put("id", mediaData.getId());
                obj.put("width", mediaData.getWidth());
                obj.put("height", mediaData.getHeight());
                obj.put("extension", mediaData.getExtension());
                jsonObject.put("media_data", obj);
            }

            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Logged before mobile_version is added, so this line never shows it.
            Log.i(TAG, "Sending requestComment message to server: " + jsonObject.toString());

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestComment message from server: " + response.toString());
                                boolean success = validateServerMessage(response, "requestComment", true);
                                if (success) {
                                    try {
                                        // A success without data posts nothing and leaves the
                                        // comment without a public id.
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject dataObj = response.getJSONObject("data");
                                            // getString throws if data has no id; the catch below
                                            // absorbs it before anything is posted.
                                            comment.setPublicId(dataObj.getString("id"));
                                            EventBus.getDefault().post(comment);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of profiles that liked a feed item and posts them as Profiles with code 18.
     * pageNum and pageSize are passed through unchecked.
     */
    public void requestLicksList(String id, final int pageNum, int pageSize) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Feed/GetFeedItemLikes");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("id", id);
            jsonObject.put("page_number", pageNum);
            jsonObject.put("page_size", pageSize);

            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "sending requestLicksList");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestLicksList message from server: " + response.toString());
                                boolean success = validateServerMessage(response, "requestLicksList", true);
                                if (success) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray dataArray = response.getJSONArray("data");
                                            List<ProfileItem> likeList = new ArrayList<>();
                                            // An empty data array gives an empty list, which is
                                            // still posted.
                                            ProfileItem[] profiles = gson.fromJson(dataArray.toString(), ProfileItem[].class);
                                            likeList.addAll(Arrays.asList(profiles));

                                            // pageNum > 0 fills the slot that requestProfileList
                                            // gives its add flag. Page 0 posts as a fresh list,
                                            // and page 1 onward as an addition. Both totals are
                                            // always 0 because this reply is read as a bare array.
                                            EventBus.getDefault().post(new Profiles(likeList, pageNum > 0, false, 0, 0, (short) 18));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow and code 18 as requestLicksList, against the comment-likes endpoint, so id here is
     * a comment id.
     */
    public void requestCommentLicksList(String id, final int pageNum, int pageSize) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Feed/GetCommentLikes");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("id", id);
            jsonObject.put("page_number", pageNum);
            jsonObject.put("page_size", pageSize);

            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestLicksList message from server: " + response.toString());
                                boolean success = validateServerMessage(response, "requestLicksList", true);
                                if (success) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray dataArray = response.getJSONArray("data");
                                            List<ProfileItem> likeList = new ArrayList<>();
                                            ProfileItem[] profiles = gson.fromJson(dataArray.toString(), ProfileItem[].class);
                                            likeList.addAll(Arrays.asList(profiles));

                                            EventBus.getDefault().post(new Profiles(likeList, pageNum > 0, false, 0, 0, (short) 18));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as requestLicksList against the shares endpoint, and also posted with code 18.
     */
    public void requestRepostList(String id, final int pageNum, int pageSize) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Feed/GetFeedItemShares");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("id", id);
            jsonObject.put("page_number", pageNum);
            jsonObject.put("page_size", pageSize);

            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestRepostList message from server: " + response.toString());
                                boolean success = validateServerMessage(response, "requestRepostList", true);
                                if (success) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray dataArray = response.getJSONArray("data");
                                            List<ProfileItem> repostList = new ArrayList<>();
                                            ProfileItem[] profiles = gson.fromJson(dataArray.toString(), ProfileItem[].class);
                                            repostList.addAll(Arrays.asList(profiles));

                                            EventBus.getDefault().post(new Profiles(repostList, pageNum > 0, false, 0, 0, (short) 18));
                                            Log.e(TAG, "Received requestRepostList with size=" + repostList.size() + " pageFwd=" + pageNum);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a filtered page of profiles. The posted Profiles carries the caller's add flag,
     * whether filterValue was non-empty, the server totals, and filter as its code.
     */
    public void requestProfileList(final short pageSize, final short pageNumber, final short filter, final boolean add, final String filterValue, String userGuid, Location currentLocation) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetProfileList3");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            // page_size and page_number are shorts widened to JSON integers.
            jsonObject.put("page_size", pageSize);
            jsonObject.put("page_number", pageNumber);
            jsonObject.put("filter", filter);
            // A live fix goes as numbers under location_latitude and location_longitude. Without
            // one, the saved values go as strings under latitude and longitude, empty when none
            // were saved, so the server sees different keys in the two cases.
            if (currentLocation != null) {
                jsonObject.put("location_latitude", currentLocation.getLatitude());
                jsonObject.put("location_longitude", currentLocation.getLongitude());
            } else {
                jsonObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            // 0: search by name, 2: saved age/location preferences, 7 and 8: by user id
            switch (filter) {
                // Filters other than 0, 2, 7 and 8 add nothing beyond the common fields.
                case 0:
                    jsonObject.put("xdata_name", filterValue);
                    break;
                case 2:
                    // Ages fall back to 18 and 80 when no preference is saved.
                    jsonObject.put("xdata_min_age", mPreferenceManager.getInt("min_age", 18));
                    jsonObject.put("xdata_max_age", mPreferenceManager.getInt("max_age", 80));
                    jsonObject.put("country", mPreferenceManager.getString("preffered_country_code", ""));
                    // "-1" means no city chosen, so city_id is left out. With nothing saved, the
                    // default "" is not "-1", and city_id goes as an empty string.
                    if (!mPreferenceManager.getString("preffered_city_code", "").equals("-1")) {
                        jsonObject.put("city_id", mPreferenceManager.getString("preffered_city_code", ""));
                    }
                    break;
                case 7:
                case 8:
                    // userGuid is only read for filters 7 and 8.
                    jsonObject.put("xdata_public_user_id", userGuid);
                    break;
            }

            // Logged before mobile_version is added, so this line never shows it.
            Log.w(TAG, "Sending requestProfileList message to server: " + jsonObject.toString());

            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileList message from server: " + response.toString());
                                boolean success = validateServerMessage(response, "requestProfileList", true);
                                if (success) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject dataObject = response.getJSONObject("data");
                                            // getInt throws if either total is missing or not
                                            // numeric. The catch below then drops the whole reply
                                            // and posts nothing.
                                            int totalPages = dataObject.getInt("total_pages");
                                            int totalResults = dataObject.getInt("total_results");

                                            if (dataObject.has("profiles") && !dataObject.isNull("profiles")) {
                                                JSONArray profilesArray = dataObject.getJSONArray("profiles");

                                                List<ProfileItem> profilesList = new ArrayList<>();
                                                ProfileItem[] profileItems = gson.fromJson(profilesArray.toString(), ProfileItem[].class);
                                                profilesList.addAll(Arrays.asList(profileItems));

                                                EventBus.getDefault().post(new Profiles(profilesList, add, !TextUtils.isEmpty(filterValue), totalPages, totalResults, filter));
                                            } else {
                                                // A missing or null profiles list still posts an
                                                // empty result with zero totals. Its add flag is
                                                // always true, whatever the caller passed, so it is
                                                // reported as an addition rather than a reset.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, !TextUtils.isEmpty(filterValue), 0, 0, filter));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same saved age, country and city preferences as filter 2 of requestProfileList and
     * posts results under code 2, so subscribers receive them as that filter's results. The ages
     * are sent under min_age and max_age rather than the xdata_ keys.
     */
    public void requestProfileBestMatchList(final short pageSize, final short pageNumber, final boolean add) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetBestMatch");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("page_size", pageSize);
            jsonObject.put("page_number", pageNumber);

            // Same defaults and city rule as requestProfileList: ages 18 and 80 when unset, "-1"
            // omits city_id, and an unsaved city sends "".
            jsonObject.put("min_age", mPreferenceManager.getInt("min_age", 18));
            jsonObject.put("max_age", mPreferenceManager.getInt("max_age", 80));
            jsonObject.put("country", mPreferenceManager.getString("preffered_country_code", ""));
            if (!mPreferenceManager.getString("preffered_city_code", "").equals("-1")) {
                jsonObject.put("city_id", mPreferenceManager.getString("preffered_city_code", ""));
            }

            Log.w(TAG, "Sending requestProfileBestMatchList message to server: " + jsonObject.toString());

            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileBestMatchList message from server: " + response.toString());
                                boolean success = validateServerMessage(response, "requestProfileBestMatchList", true);
                                if (success) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject dataObject = response.getJSONObject("data");
                                            int totalPages = dataObject.getInt("total_pages");
                                            int totalResults = dataObject.getInt("total_results");

                                            if (dataObject.has("profiles") && !dataObject.isNull("profiles")) {
                                                JSONArray profilesArray = dataObject.getJSONArray("profiles");

                                                List<ProfileItem> profilesList = new ArrayList<>();
                                                ProfileItem[] profileItems = gson.fromJson(profilesArray.toString(), ProfileItem[].class);
                                                profilesList.addAll(Arrays.asList(profileItems));

                                                EventBus.getDefault().post(new Profiles(profilesList, add, false, totalPages, totalResults, (short) 2));
                                            } else {
                                                // As in requestProfileList, an absent profiles list
                                                // posts an empty result with add forced to true.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No live location is passed, so the saved coordinates are sent as strings.
     */
    public void requestProfilesAroundMe(short pageNumber) {
        requestProfilesAroundMe(pageNumber, null);
    }

    /**
     * Fetches a page of nearby profiles and posts them with code 3. No page_size is sent, so the
     * page length is left to the server.
     */
    public void requestProfilesAroundMe(short pageNumber, Location currentLocation) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetProfilesAroundMe");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));

            // Coordinates are nested under gps_location here, not at the top level as in
            // requestProfileList. A live fix sends numbers, and the saved fallback sends strings,
            // empty when nothing was saved.
            JSONObject tmpSubElement = new JSONObject();
            if (currentLocation != null) {
                tmpSubElement.put("latitude", currentLocation.getLatitude());
                tmpSubElement.put("longitude", currentLocation.getLongitude());
            } else {
                tmpSubElement.put("latitude", mPreferenceManager.getString("latitude", ""));
                tmpSubElement.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", tmpSubElement);

            // The listener reads pageNumber again to set the add flag, so it must not be
            // reassigned in this method.
            jsonObject.put("page_number", pageNumber);

            Log.w(TAG, "Sending requestProfilesAroundMe message to server: " + jsonObject.toString());

            try {
                String version = mContext
                        .getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfilesAroundMe message from server: " + response.toString());
                                boolean success = validateServerMessage(response, "requestProfilesAroundMe", true);
                                if (success) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject dataObject = response.getJSONObject("data");
                                            int totalPages = dataObject.getInt("total_pages");
                                            int totalResults = dataObject.getInt("total_results");

                                            if (dataObject.has("profiles") && !dataObject.isNull("profiles")) {
                                                JSONArray profilesArray = dataObject.getJSONArray("profiles");

                                                List<ProfileItem> profilesList = new ArrayList<>();
                                                ProfileItem[] profileItems = gson.fromJson(profilesArray.toString(), ProfileItem[].class);
                                                profilesList.addAll(Arrays.asList(profileItems));

                                                // Page 0 posts as a fresh list and later pages as
                                                // additions, as in the like and repost lists.
                                                EventBus.getDefault().post(new Profiles(profilesList, pageNumber > 0, false, totalPages, totalResults, (short) 3));
                                            } else {
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 3));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
