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
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.HashtagLists;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.NotificationItem;
import com.fentenex.core.model.Notifications;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SearchResults;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.UpdateItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds token-authenticated JSON POST requests, hands them to mRestDataManager, and republishes
 * parsed replies on the default EventBus. Every body carries "ts" (milliseconds since the epoch
 * from System.currentTimeMillis), "token" and "userid". A missing stored token or uid is sent as
 * an empty string, so the request still goes out.
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();
    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    private Gson gson;
    /**
     * Static, so every instance shares it. Each request reads the package version through it. If
     * it is null, the NullPointerException skips the inner catch and lands in the method's outer
     * catch, and that request is never queued.
     */
    private static Context mContext;

    /**
     * Toggles mute for one group, with sendPush sent as "send_push_notification". Only
     * validateServerMessage runs on the reply; nothing is posted to the EventBus, whether the
     * reply is accepted or not.
     */
    public void requestGroupMuteToggle(String group_id, boolean sendPush) {
        try {
            List<String> params = new ArrayList<>();
            params.add("api/GroupConversations/ToggleMuteGroupNotifications");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("group_id", group_id);
            body.put("send_push_notification", sendPush);

            // This catch is nested on purpose. A failed package lookup only leaves
            // "mobile_version" out of the body and the request is still sent. Merged into the
            // outer catch, the same failure would drop the whole request.
            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupMuteToggle message to server");

            // Transport failures go to the shared errorListener. This listener only sees replies
            // and ignores a null one.
            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupMuteToggle message from server: " + response);
                                validateServerMessage(response, "requestGroupMuteToggle", true);
                            }
                        }
                    }, errorListener);

            // Nothing reaches the network before this call. Any exception thrown above ends in the
            // outer catch with only a stack trace, so neither listener ever fires for that call.
            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a group. SystemEvent 78 is posted only when validateServerMessage accepts the reply.
     * A rejected reply or a transport error leaves subscribers without any event.
     */
    public void requestGroupClose(String group_id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("api/GroupConversations/CloseGroup");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("group_id", group_id);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupClose message to server");

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupClose message from server: " + response);
                                boolean validMessage = validateServerMessage(response, "requestGroupClose", true);
                                if (validMessage)
                                    EventBus.getDefault().post(new SystemEvent((short) 78));
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Leaves a group. It mirrors requestGroupClose but signals success with SystemEvent 76, again
     * only for an accepted reply.
     */
    public void requestGroupLeave(String group_id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("api/GroupConversations/LeaveGroup");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("group_id", group_id);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupLeave message to server");

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupLeave message from server: " + response);
                                boolean validMessage = validateServerMessage(response, "requestGroupLeave", true);
                                if (validMessage)
                                    EventBus.getDefault().post(new SystemEvent((short) 76));
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Pulls pending updates and posts the "data" object as a single UpdateItem. If "data" is
     * absent or JSON null, nothing is posted. A Gson failure is caught inside the listener, so it
     * never reaches errorListener.
     */
    public void requestUpdates() {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Core/PullUpdates");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUpdates message from server: " + response);
                                boolean validMessage = validateServerMessage(response, "requestUpdates", true);
                                if (validMessage) {

                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            UpdateItem updateItem = gson.fromJson(data.toString(), UpdateItem.class);
                                            EventBus.getDefault().post(updateItem);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches notifications, and profile viewers too when isPaged is false. A null or empty
     * timestamp leaves the "timestamp" field out entirely, because TextUtils.isEmpty is true for
     * both. isPaged is never sent to the server; it only shapes what gets posted locally.
     */
    public void requestNotifications(String timestamp, boolean isPaged) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Notifications/GetNotifications");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));

            if (!TextUtils.isEmpty(timestamp))
                body.put("timestamp", timestamp);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestNotifications message from server: " + response);
                                boolean validMessage = validateServerMessage(response, "requestNotifications", true);
                                if (validMessage) {
                                    try {
                                        JSONObject data;
                                        if (response.has("data") && !response.isNull("data")) {

                                            data = response.getJSONObject("data");
                                            if (data.has("notifications") && !data.isNull("notifications")) {
                                                JSONArray notifications_array = data.getJSONArray("notifications");
                                                List<NotificationItem> notificationsList = new LinkedList<>();

                                                // The LinkedList copy gives subscribers a modifiable
                                                // list. The list from Arrays.asList alone is
                                                // fixed-size, and add or remove on it throws
                                                // UnsupportedOperationException.
                                                notificationsList = new LinkedList<>(Arrays.asList(gson.fromJson(notifications_array.toString(), NotificationItem[].class)));

                                                // Each item is converted on its own. If
                                                // convertToReadable throws, the item is logged and
                                                // stays in the list in whatever state it was left,
                                                // instead of the whole batch being dropped.
                                                for (NotificationItem item : notificationsList) {
                                                    try {
                                                        convertToReadable(item);
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Error converting notification item - " + item.toString());
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Notifications are posted before the profile-viewer
                                                // block runs. A failure there, such as a missing
                                                // "total_profile_views", therefore cannot suppress
                                                // this event.
                                                Notifications notifications = new Notifications(notificationsList);
                                                notifications.setIsPaged(isPaged);
                                                EventBus.getDefault().post(notifications);
                                            }

                                            // Viewers are read only for a non-paged request, so
                                            // loading later pages never reposts Profiles.
                                            // data.getInt throws if "total_profile_views" is
                                            // absent or not numeric. In that case the catch below
                                            // swallows it and no Profiles event is posted.
                                            if (!isPaged && data.has("profile_viewers") && !data.isNull("profile_viewers")) {
                                                JSONArray array = data.getJSONArray("profile_viewers");
                                                List<ProfileItem> list = new LinkedList<>();

                                                list = new LinkedList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

                                                Profiles profiles = new Profiles(list, false, false, 0, data.getInt("total_profile_views"), (short) 15);
                                                EventBus.getDefault().post(profiles);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestMarkNotificationsRead(String date) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Notifications/MarkNotificationAsRead");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            // JSONObject.put with a null value removes the key, so a null date leaves the "date"
            // field out of the body. The same holds for every other nullable argument put into a
            // body in this class.
            body.put("date", date);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestMarkNotificationsRead message from server: " + response);
                                validateServerMessage(response, "requestMarkNotificationsRead", true);
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reports an ad impression for ad_id. Only validateServerMessage runs on the reply; no event
     * is posted.
     */
    public void requestAdserverImpression(String ad_id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/AdServer/Imp");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("ad_id", ad_id);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestAdserverImpression message from server: " + response);
                                validateServerMessage(response, "requestAdserverImpression", true);
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports an ad click for ad_id. It is handled exactly like requestAdserverImpression, with no
     * event posted.
     */
    public void requestAdserverClick(String ad_id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/AdServer/Clk");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("ad_id", ad_id);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestAdserverClick message from server: " + response);
                                validateServerMessage(response, "requestAdserverClick", true);
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Searches hashtags by prefix, one page at a time. Here "data" must be a JSON array. If the
     * server sends an object instead, getJSONArray throws, the catch swallows it, and no Moments
     * event is posted.
     */
    public void requestHashtagSearch(String prefix, int page_number, int page_size) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Hashtag/SearchHashtags");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("prefix", prefix);
            body.put("page_number", page_number);
            body.put("page_size", page_size);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestHashtagSearch message from server: " + response);
                                boolean validMessage = validateServerMessage(response, "requestHashtagSearch", true);
                                if (validMessage) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONArray array = response.getJSONArray("data");
                                            // An empty "data" array still posts a Moments with an
                                            // empty list. Only an absent or JSON-null "data" posts
                                            // nothing.
                                            Moments moments = new Moments(new LinkedList<HashtagItem>(Arrays.asList(gson.fromJson(array.toString(), HashtagItem[].class))));

                                            EventBus.getDefault().post(moments);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches hashtag lists and parses the "data" object into one HashtagLists. The log line and
     * the validateServerMessage label for this reply both read "requestHashtagSearch", so its log
     * entries appear under that name.
     */
    public void requestHashtagList() {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Hashtag/GetHashtagsList");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestHashtagSearch message from server: " + response);
                                boolean validMessage = validateServerMessage(response, "requestHashtagSearch", true);
                                if (validMessage) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            HashtagLists hashtagLists = gson.fromJson(data.toString(), HashtagLists.class);
                                            EventBus.getDefault().post(hashtagLists);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches details for one hashtag. A reply that passes validation without "data" (absent or
     * JSON null) posts SystemEvent 75 in place of a HashtagItem, so subscribers get an event
     * either way. A rejected reply posts nothing.
     */
    public void requestHashtagDetails(String hashtag) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Hashtag/GetHashtagDetails");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("hashtag", hashtag);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestHashtagDetails message from server: " + response);
                                boolean validMessage = validateServerMessage(response, "requestHashtagDetails", true);
                                if (validMessage) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            HashtagItem hashtagItem = null;
                                            hashtagItem = gson.fromJson(data.toString(), HashtagItem.class);
                                            EventBus.getDefault().post(hashtagItem);
                                        } else {
                                            EventBus.getDefault().post(new SystemEvent((short) 75));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the current user's tag from one piece of content. position is never sent to the
     * server. It is only carried into the TagRemove event, together with content_type and the
     * reply's "data". Replies are logged and validated under the "requestHashtagDetails" label.
     */
    public void requestRemoveMyTag(String content_id, int position, int content_type) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Core/RemoveUserTag");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("content_id", content_id);
            body.put("content_type", content_type);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestHashtagDetails message from server: " + response);
                                boolean validMessage = validateServerMessage(response, "requestHashtagDetails", true);
                                if (validMessage) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getString returns a non-string "data" value, such as
                                            // a number, in its string form. Only an absent or
                                            // JSON-null "data" skips the event.
                                            EventBus.getDefault().post(new TagRemove(content_type, position, response.getString("data")));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches profiles by text and location. With a Location, latitude and longitude go out as
     * JSON numbers. Without one, the stored "latitude" and "longitude" preferences are sent as
     * strings, or as empty strings if none were stored. The server can therefore receive either
     * type in gps_location.
     */
    public void requestSearchProfiles(String search_text, int page_number, Location location) {
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Search/SearchProfiles");

            JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token", ""));
            body.put("userid", mPreferenceManager.getString("uid", ""));
            body.put("search_text", search_text);
            body.put("page_number", page_number);

            // gps_location is always included, even when no coordinates are known. It then holds
            // the empty-string fallbacks rather than being omitted.
            JSONObject gps_location = new JSONObject();
            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            } else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            body.put("gps_location", gps_location);

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                body.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchProfiles message to server");

            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestSearchProfiles message from server: " + response);
                                final boolean validMessage = validateServerMessage(response, "requestSearchProfiles", true);
                                if (validMessage) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONArray array = response.getJSONArray("data");
                                            List<ProfileItem> profiles = new ArrayList<>();
                                            // If "data" is an empty array, this yields an empty
                                            // list and an empty SearchResults is still posted for
                                            // that page.
                                            profiles = Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class));

                                            SearchResults searchResults = new SearchResults();
                                            searchResults.addProfiles(profiles);
                                            // page_number comes from the call, not from the reply.
                                            // Each SearchResults is labelled with the page that
                                            // was requested, even if replies arrive out of order.
                                            searchResults.setPageNum(page_number);

                                            EventBus.getDefault().post(searchResults);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(mRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
