package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.GroupSuggestions;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UrlMetaDataWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and queues JSON POST calls to the backend and reports their outcomes through the default
 * EventBus, either as SystemEvent codes or as the parsed model objects. All network work is handed
 * to mRestDataManager; nothing here blocks or returns a result to the caller.
 */
public class DataManager {
    private static final String TAG;

    private static Context mContext;
    private PreferenceManager mPreferenceManager;
    public RestDataManager mRestDataManager;


    private Gson gson;


    /**
     * Reports the outcome with a pair of codes. It posts 180 only when the reply validates and
     * "data" is boolean true. It posts 181 on false, a missing or null "data", an unparsable
     * reply, or an exception while building the request. Exactly one of them is posted per reply
     * that arrives.
     */
    public void requestSaveStory(String storyId) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Stories/SaveStory");

            final JSONObject jsonBody = new JSONObject();
            // Wall-clock milliseconds at build time, not at send time, so a request that waits in
            // the queue carries the earlier value.
            jsonBody.put("ts", System.currentTimeMillis());

            // If nothing is stored yet, the empty string is sent under "token" and "userid" rather
            // than leaving the keys out.
            String sessionToken = mPreferenceManager.getString("session_token", "");
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
            jsonBody.put("token", sessionToken);
            jsonBody.put("story_id", storyId);

            // Only a lookup or put failure is swallowed here, and the request still goes out
            // without "mobile_version". Any other exception, such as a null mContext, skips to the
            // outer catch and the request is never queued.
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        // Volley calls this only for a reply that arrived and parsed as JSON.
                        // Transport and HTTP errors go to errorListener instead, so the fallback
                        // post at the end of this method does not cover them.
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestSaveStory message from server after : " + response);
                                if (validateServerMessage(response, "requestSaveStory", true)) {
                                    try {
                                        // A missing key and an explicit JSON null are both treated
                                        // as failure. getBoolean would throw on null, and the
                                        // catch below would land in the same place.
                                        if ((response.has("data") && !response.isNull("data"))) {
                                            // org.json also accepts the strings "true" and "false"
                                            // here. Any other type throws and falls through to the
                                            // failure post.
                                            boolean isSuccess = response.getBoolean("data");
                                            short evenType = isSuccess ? (short) 180 : (short) 181;
                                            EventBus.getDefault().post(new SystemEvent(evenType));
                                            // Returning here keeps the fallback post below from
                                            // sending a second, contradicting event after a
                                            // success.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached on every path that did not return above, which includes a
                            // failed validation and a caught exception.
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            // Covers failures before the request is queued, so listeners still get the failure
            // code when nothing was sent.
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }


    /**
     * Same shape as requestSaveStory, with the code pair 184 for a true "data" and 185 for every
     * other outcome.
     */
    public void requestStoryViewed(String itemId, boolean isSystemStory) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Stories/ViewStory");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            String sessionToken = mPreferenceManager.getString("session_token", "");
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
            jsonBody.put("token", sessionToken);
            jsonBody.put("story_id", itemId);
            jsonBody.put("is_system_story", isSystemStory);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewed message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewed", true)) {
                                    try {
                                        if ((response.has("data") && !response.isNull("data"))) {
                                            boolean isSuccess = response.getBoolean("data");
                                            // Only a literal true produces 184. Both false and the
                                            // fallback paths below produce 185.
                                            short evenType = isSuccess ? (short) 184 : (short) 185;
                                            EventBus.getDefault().post(new SystemEvent(evenType));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 185));
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 185));
        }
    }

    /**
     * Same shape as requestSaveStory, with the code pair 182 and 183. likes_amount is sent as the
     * caller's total, not as a delta.
     */
    public void requestAddStoryKisses(String itemId, int totalLikeNum, boolean isSystemStory) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Stories/LikeStory");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            String sessionToken = mPreferenceManager.getString("session_token", "");
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
            jsonBody.put("token", sessionToken);
            jsonBody.put("story_id", itemId);
            jsonBody.put("likes_amount", totalLikeNum);
            jsonBody.put("is_system_story", isSystemStory);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestAddStoryKisses message from server after : " + response);
                                if (validateServerMessage(response, "requestAddStoryKisses", true)) {
                                    try {
                                        if ((response.has("data") && !response.isNull("data"))) {
                                            boolean isSuccess = response.getBoolean("data");
                                            short evenType = isSuccess ? (short) 182 : (short) 183;
                                            EventBus.getDefault().post(new SystemEvent(evenType));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 183));
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 183));
        }
    }

    /**
     * Posts a GroupSuggestions wrapper only on a validated reply with a non-null "data" array.
     * Every failure is logged and nothing is posted, so listeners get no signal then.
     */
    public void requestGroupSuggestions(int pageNumber) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/GroupConversations/GetGroupSuggestions");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("page_number", pageNumber);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestGroupSuggestions message from server: " + response);
                                try {
                                    if (validateServerMessage(response, "requestGroupSuggestions", true)) {
                                        if ((response.has("data") && !response.isNull("data"))) {
                                            // Throws if "data" is not an array, for example an
                                            // object. The catch below then swallows it without
                                            // posting.
                                            JSONArray dataJson = response.getJSONArray("data");
                                            List<GroupSuggestion> groupSuggestions = new ArrayList<>();
                                            // Arrays.asList gives a fixed-size list backed by the
                                            // Gson array, so subscribers cannot add to it or
                                            // remove from it. An empty "data" array yields an
                                            // empty list that is still posted.
                                            groupSuggestions = Arrays.asList(gson.fromJson(dataJson.toString(), GroupSuggestion[].class));

                                            EventBus.getDefault().post(new GroupSuggestions(groupSuggestions));
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts SystemEvent 150 carrying the integer state on success. There is no failure event, so a
     * bad or missing reply is silent apart from the log.
     */
    public void requestGroupUserState(String userId, String groupId) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/GroupConversations/GetGroupUserState");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("user_id", userId);
            jsonBody.put("group_id", groupId);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestGroupUserState message from server: " + response);
                                try {
                                    if (validateServerMessage(response, "requestGroupUserState", true)) {
                                        if ((response.has("data") && !response.isNull("data"))) {
                                            // org.json coerces numeric strings and doubles to an
                                            // int, so 2.9 becomes 2. Non-numeric values throw and
                                            // nothing is posted.
                                            int state = response.getInt("data");

                                            EventBus.getDefault().post(new SystemEvent((short) 150, state));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget. The reply is only logged, and nothing is validated or posted.
     */
    public void requestDiscoverThumbnailClick(FeedItem feedItem, int index) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Feed/ClickThumbnail");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("feeditem_id", feedItem.getId());
            jsonBody.put("feed_classification", feedItem.getClassification());
            jsonBody.put("feeditem_index", index);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestDiscoverThumbnailClick message from server: " + response);
                            }

                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success this mutates the caller's feedItem in place and posts that same instance, so
     * every holder of the reference sees the new quiz values.
     */
    public void requestQuizVote(final FeedItem feedItem, int answer) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Quizzes/Vote");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("feeditem_id", feedItem.getId());
            // quiz_id is sent only when quiz data exists. Without it the server gets just
            // feeditem_id and answer.
            if (feedItem.getQuizXtraData() != null) {
                jsonBody.put("quiz_id", feedItem.getQuizXtraData().getQuizId());
            }
            jsonBody.put("answer", answer);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // Validation runs before the log line, so replies that fail validation
                            // are never logged here.
                            if (response != null && validateServerMessage(response, "requestQuizVote", true)) {
                                Log.i(TAG, "Received requestQuizVote message from server: " + response);
                                try {
                                    if (response.has("data") && !response.isNull("data")) {
                                        JSONObject quizData = response.getJSONObject("data");
                                        // Runs on the instance captured when the request was
                                        // built, not on a fresh copy from the reply.
                                        feedItem.getQuizXtraData().updateQuizParams(quizData, true);
                                        // Set before posting so that subscribers receive the item
                                        // already marked visible.
                                        feedItem.setIsVisible(true);
                                        EventBus.getDefault().post(feedItem);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply is validated only for its side effects. Its result is ignored and no event is
     * posted either way.
     */
    public void requestReportAbuse(String userId, String contentId, String description, int contentType, int abuseType) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/core/ReportAbuse");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("reported_user_id", userId);
            jsonBody.put("content_id", contentId);
            jsonBody.put("desc", description);
            jsonBody.put("abuse_type", abuseType);
            jsonBody.put("content_type", contentType);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestFeedReportAbuse message from server: " + response);
                                validateServerMessage(response, "requestReportAbuse", true);
                            }

                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a validated reply, posts the created FeedItem as sticky, then always posts SystemEvent
     * 50. No event is posted if the reply fails validation.
     */
    public void requestSharePost(FeedItem feedItem) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Feed/CreateFeedItem");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("description", feedItem.getOriginalDescription());
            jsonBody.put("country", feedItem.getCountryCode());
            jsonBody.put("media_type", feedItem.getMediaType());
            jsonBody.put("feeditem_id", feedItem.getId());
            jsonBody.put("feed_classification", feedItem.getClassification());

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestSendNewPost message from server: " + response);

                                if (validateServerMessage(response, "requestSendNewPost", true)) {

                                    // Declared outside the try so that the event below can still
                                    // carry the raw data string after a Gson parse failure.
                                    JSONObject data = null;

                                    try {
                                        if ((response.has("data") && !response.isNull("data"))) {
                                            // data is assigned before the Gson parse. If parsing
                                            // then throws, the event below still gets the raw JSON
                                            // text rather than "".
                                            data = response.getJSONObject("data");

                                            // This local shadows the method parameter. The posted
                                            // item is the server's copy, not the one that was
                                            // sent.
                                            FeedItem feedItem = gson.fromJson(data.toString(), FeedItem.class);
                                            // A sticky post keeps this item for subscribers that
                                            // register later and replaces any earlier sticky
                                            // FeedItem.
                                            EventBus.getDefault().postSticky(feedItem);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Carries "" only when "data" was missing or null. Listeners
                                    // must handle an empty payload.
                                    EventBus.getDefault().post(new SystemEvent((short) 50,
                                            data != null ? data.toString() : ""));
                                }
                            }

                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server's edited copy is posted as a sticky FeedItem. The caller's instance is never
     * updated, and failures post nothing.
     */
    public void requestEditPost(final FeedItem feedItem, boolean isImageRemoved) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Feed/EditFeedItem");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("feeditem_id", feedItem.getId());
            jsonBody.put("text", feedItem.getDescription());
            jsonBody.put("remove_media", isImageRemoved);
            jsonBody.put("media_type", feedItem.getMediaType());

            // "url" is omitted for media type 1 and sent for every other type, even when getUrl()
            // returns null.
            if(feedItem.getMediaType() != 1) {
                jsonBody.put("url", feedItem.getUrl());
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestEditPost message from server: " + response);
                                if (validateServerMessage(response, "requestEditPost", true)) {
                                    try {
                                        if ((response.has("data") && !response.isNull("data"))) {
                                            JSONObject data = response.getJSONObject("data");

                                            // This local shadows the final parameter, so the
                                            // sticky post below carries the server's copy.
                                            FeedItem feedItem = gson.fromJson(data.toString(), FeedItem.class);
                                            if (feedItem != null) {
                                                EventBus.getDefault().postSticky(feedItem);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a UrlMetaDataWrapper on success and SystemEvent 161 on every other outcome that
     * reaches this code, including failures before queuing.
     */
    public void requestURLMetaData(String url) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Feed/GetUrlMetaData");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("url", url);
            jsonBody.put("fetch_image_size", false);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestURLMetaData message from server: " + response);
                                // Passes false as the third argument, unlike every other handler
                                // in this class.
                                if (validateServerMessage(response, "requestURLMetaData", false)) {
                                    try {
                                        if ((response.has("data") && !response.isNull("data"))) {
                                            JSONObject data = response.getJSONObject("data");

                                            UrlMetaDataWrapper urlMetaData = gson.fromJson(data.toString(), UrlMetaDataWrapper.class);
                                            EventBus.getDefault().post(urlMetaData);
                                            // Returning here keeps the 161 fallback from following
                                            // a successful post.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached on a failed validation, a missing or null "data", or a
                            // caught parse error.
                            EventBus.getDefault().post(new SystemEvent((short) 161));
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
            // Lets listeners stop waiting even though no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 161));
        }
    }

    /**
     * Fire-and-forget apart from validation. Callers get no success or failure event.
     */
    public void requestLike(FeedItem feedItem) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/feed/LoveFeedItem");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("feeditem_id", feedItem.getId());
            jsonBody.put("feed_classification", feedItem.getClassification());

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestLike message from server: " + response);
                                // The result is discarded, so a rejected like is not reported to
                                // listeners.
                                validateServerMessage(response, "requestLike", true);
                            }

                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors requestLike against the unlike endpoint. No event is posted for either outcome.
     */
    public void requestUnLike(FeedItem feedItem) {
        try {
            List<String> urlParts = new ArrayList<>();
            urlParts.add("API/feed/UnLikeFeedItem");

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("ts", System.currentTimeMillis());

            jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
            jsonBody.put("userid", mPreferenceManager.getString("uid", ""));

            jsonBody.put("feeditem_id", feedItem.getId());
            jsonBody.put("feed_classification", feedItem.getClassification());

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonBody.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a jsonObject response from the provided URL.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, buildURL(urlParts), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestUnLike message from server: " + response);
                                validateServerMessage(response, "requestLike", true);
                            }

                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjReq, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
