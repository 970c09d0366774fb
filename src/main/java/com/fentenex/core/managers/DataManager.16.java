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
import com.fentenex.core.R;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST bodies for the server endpoints and reports every result through EventBus
 * posts; no method returns data to its caller. Every body carries ts, token and userid, plus
 * mobile_version when the package lookup succeeds.
 */
public class DataManager {
    private static final String TAG;

    private static Context mContext;

    private Gson gson;

    // Data Managers
    private PreferenceManager mPreferenceManager;
    public RestDataManager mRestDataManager;

    /**
     * Asks the server for the channel id matching channel_id and type. The answer arrives as event
     * 148 with the id, or as event 149.
     */
    public void requestChannelId(final String channel_id, final int type) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("api/GroupConversations/GetChannelId");

            JSONObject postData = new JSONObject();
            // ts is the build time in milliseconds since the epoch.
            postData.put("ts", System.currentTimeMillis());
            // Token and user id come from preferences and default to empty strings, so a request
            // without a stored session still goes out with "" values.
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("channel_id", channel_id);
            postData.put("type", type);
            // Looked up in its own try, so a missing package or a JSON error only leaves out
            // mobile_version and the request is still sent.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A null response posts nothing; transport errors go to errorListener
                            // rather than this listener.
                            if (response != null) {
                                Log.i(TAG, "Received requestChannelId message from server: " + response);
                                if (validateServerMessage(response, "requestChannelId", false)) {
                                    if (response.has("data") && !response.isNull("data")) {
                                        try {
                                            JSONObject jsonData = response.getJSONObject("data");

                                            // optString returns "" when channel_id is absent, so
                                            // event 148 can carry an empty id. A missing or null
                                            // data block posts 149 instead, the same as a rejected
                                            // response.
                                            EventBus.getDefault().post(new SystemEvent((short) 148, jsonData.optString("channel_id")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Log.w(TAG, "requestChannelId failed");
                                        EventBus.getDefault().post(new SystemEvent((short) 149));
                                    }
                                } else {
                                    Log.w(TAG, "requestChannelId failed");
                                    EventBus.getDefault().post(new SystemEvent((short) 149));
                                }
                            }
                        }
                    }
                    , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            // A failure while building the body is only printed: no request is queued and no event
            // is posted, so subscribers hear nothing.
            e.printStackTrace();
        }
    }

    /**
     * Sends is_heart for the conversation with the given public user id; the outcome arrives as
     * event 26, 27 or 28.
     */
    public void requestConversationLike(final String public_user_id, final boolean is_heart) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("API/Conversations/HeartConversation");

            JSONObject postData = new JSONObject();
            postData.put("ts", System.currentTimeMillis());
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("other_public_user_id", public_user_id);
            postData.put("is_heart", is_heart);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationLike message from server: " + response);
                                if (validateServerMessage(response, "requestConversationLike", false)) {
                                    if (response.has("data") && !response.isNull("data")) {
                                        try {
                                            JSONObject jsonData = response.getJSONObject("data");
                                            // With data present, the event id follows is_heart (26
                                            // for true, 27 for false) and carries the data object
                                            // as a JSON string. A rejected response posts 28.
                                            EventBus.getDefault().post(new SystemEvent(is_heart ? (short) 26 : (short) 27, jsonData.toString()));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        EventBus.getDefault().post(new SystemEvent((short) 26));
                                    }
                                } else {
                                    Log.w(TAG, "requestConversationLike failed");
                                    EventBus.getDefault().post(new SystemEvent((short) 28));
                                }
                            }
                        }
                    }
                    , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests messages of a conversation. The parsed ConversationMessages is posted to EventBus
     * after emoji texts outside emoji_array are replaced.
     */
    public void requestConversationMessages(final String public_user_id, final String box_type, String paging_timestamp, boolean is_from_start, final boolean is_paged, Location location) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("API/Conversations/GetConversationMessagesWithPaging");

            JSONObject postData = new JSONObject();
            postData.put("ts", System.currentTimeMillis());
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("box_type", box_type);
            postData.put("other_public_user_id", public_user_id);
            JSONObject gps_location = new JSONObject();
            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            }
            else {
                // The stored fallback is a string, so gps_location carries numbers when a location
                // is passed and strings otherwise. With nothing stored, both fields go out as "".
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            postData.put("gps_location", gps_location);
            // A null or empty paging_timestamp leaves out both timestamp and is_from_start, so
            // is_from_start only takes effect together with a timestamp.
            if(!TextUtils.isEmpty(paging_timestamp)) {
                postData.put("timestamp", paging_timestamp);
                postData.put("is_from_start", is_from_start);
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationMessages message from server: " + response);
                                if (validateServerMessage(response, "requestConversationMessages", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonData = response.getJSONObject("data");
                                            ConversationMessages messages = gson.fromJson(jsonData.toString(), ConversationMessages.class);
                                            // is_paged is never sent to the server; it is only
                                            // stamped on the parsed result for subscribers.
                                            messages.setIsPaged(is_paged);

                                            // emoji messages whose text is not a known emoji are shown as unknown
                                            String[] emojisArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                            // Built anew for every response from the emoji_array
                                            // resource and held in a HashSet, so each membership
                                            // check is a hash lookup.
                                            HashSet<String> emojisList = new HashSet<>(Arrays.asList(emojisArray));

                                            for (ConversationMessage message :
                                                    messages.getMessages()) {
                                                // Conversion errors are caught per message, so one
                                                // bad message does not drop the whole page. The
                                                // emoji check below still runs on that message.
                                                try {
                                                    convertToReadable(message);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in Chat ConversationMessage - " + message.toString());
                                                    e.printStackTrace();
                                                }
                                                // getType() must be non-null here. A null type
                                                // throws outside the per-message try; the outer
                                                // catch takes it, and no message list is posted at
                                                // all.
                                                if (message.getType().equals("emoji")) {
                                                    // The whole text becomes one set element, so
                                                    // retainAll keeps it only when the text equals an
                                                    // entry of emoji_array exactly. A text holding two
                                                    // emojis back to back matches no entry, and the
                                                    // message is turned into "unknown".
                                                    HashSet<String> emojiList = new HashSet<>(Arrays.asList(message.getText()));
                                                    emojiList.retainAll(emojisList);

                                                    if (emojiList.size() <= 0) {
                                                        message.setType("unknown");
                                                        message.setText(mContext.getString(R.string.chat_unknown_title));
                                                    }
                                                }
                                            }

                                            EventBus.getDefault().post(messages);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests group messages the same way as requestConversationMessages, and also marks each
     * message as mine when its user id equals the stored uid.
     */
    public void requestGroupMessages(final String group_id, String paging_timestamp, boolean is_from_start, final boolean is_paged) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("api/GroupConversations/GetGroupMessages");

            JSONObject postData = new JSONObject();
            postData.put("ts", System.currentTimeMillis());
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("group_id", group_id);
            // Put unconditionally, unlike the conversation call. org.json drops the key when
            // paging_timestamp is null, and an empty string is sent as "". is_from_start is never
            // sent for groups.
            postData.put("timestamp", paging_timestamp);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupMessages message from server: " + response);
                                if (validateServerMessage(response, "requestGroupMessages", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonData = response.getJSONObject("data");
                                            ConversationMessages messages = gson.fromJson(jsonData.toString(), ConversationMessages.class);
                                            messages.setIsPaged(is_paged);

                                            // emoji messages whose text is not a known emoji are shown as unknown
                                            String[] emojisArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                            HashSet<String> emojisList = new HashSet<>(Arrays.asList(emojisArray));

                                            // Read once per response; every message in the batch
                                            // is compared against this same uid.
                                            String uid = mPreferenceManager.getString("uid", "");
                                            for (ConversationMessage message :
                                                    messages.getGroupMessages()) {
                                                try {
                                                    convertToReadable(message);
                                                    // Shares the try with convertToReadable, so mine is
                                                    // set only when conversion succeeded. A null user id
                                                    // also throws here and leaves mine at its default.
                                                    message.setMine(message.getUserId().equals(uid));
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in Chat ConversationMessage - " + message.toString());
                                                    e.printStackTrace();
                                                }
                                                if (message.getType().equals("emoji")) {
                                                    HashSet<String> emojiList = new HashSet<>(Arrays.asList(message.getText()));
                                                    emojiList.retainAll(emojisList);

                                                    if (emojiList.size() <= 0) {
                                                        message.setType("unknown");
                                                        message.setText(mContext.getString(R.string.chat_unknown_title));
                                                    }
                                                }
                                            }

                                            EventBus.getDefault().post(messages);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a chat message. The outcome is reported as event 20 with the new message id, or as
     * event 21, possibly with a server code.
     */
    public void requestSendMessage(final String public_user_id, final String message) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("API/conversations/SendMessage");

            JSONObject postData = new JSONObject();
            postData.put("ts", System.currentTimeMillis());
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("to_public_user_id", public_user_id);
            postData.put("text", message);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response != null) {
                                    Log.i(TAG, "Received requestSendMessage message from server: " + response);
                                    if (validateServerMessage(response, "requestSendMessage", true)) {
                                        // getJSONObject and getString throw when data or
                                        // message_id is missing. The catch below turns that into
                                        // event 21, so a validated response without a message id
                                        // still reports failure to the sender.
                                        JSONObject jsonData = response.getJSONObject("data");
                                        EventBus.getDefault().post(new SystemEvent((short) 20, jsonData.getString("message_id")));
                                    } else {
                                        // isNull is also true for an absent key. A rejected
                                        // response with an integer data field forwards that code
                                        // with event 21; anything else gives event 21 without a
                                        // code.
                                        if (response.isNull("data") == false && response.get("data") instanceof Integer) {
                                            int responseCode = (int) response.getInt("data");
                                            EventBus.getDefault().post(new SystemEvent((short) 21, responseCode));
                                        } else {
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(new SystemEvent((short) 21));
                            }
                        }
                    }
                    , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            // Unlike the other requests, a failure while building this one still posts event 21.
            // The caller always hears back, even when nothing was queued.
            EventBus.getDefault().post(new SystemEvent((short) 21));
            e.printStackTrace();
        }
    }

    /**
     * Posts event 20 on a validated response and event 21 in every other case, including build and
     * parse failures.
     */
    public void requestSendFastMessage(final String public_user_id, final String message) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("API/Conversations/FastReply");

            JSONObject postData = new JSONObject();
            postData.put("ts", System.currentTimeMillis());
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("to_public_user_id", public_user_id);
            postData.put("text", message);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response != null) {
                                    Log.i(TAG, "Received requestSendFastMessage message from server: " + response);
                                    if (validateServerMessage(response, "requestSendFastMessage", true)) {
                                        // Success posts event 20 without a message id, unlike
                                        // requestSendMessage.
                                        EventBus.getDefault().post(new SystemEvent((short) 20));
                                    } else {
                                        if (response.isNull("data") == false && response.get("data") instanceof Integer) {
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        } else {
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while reading the response is reported as event
                                // 21, the same as a rejected send.
                                e.printStackTrace();
                                EventBus.getDefault().post(new SystemEvent((short) 21));
                            }
                        }
                    }
                    , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 21));
            e.printStackTrace();
        }
    }



    /**
     * Searches the followers list for a group invitation by prefix and page number; results are
     * posted as Profiles with the caller's is_paged.
     */
    public void requestGroupCreateFollowList(String prefix, String group_id, int page_number, final boolean is_paged) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("api/GroupConversations/SearchInInvitationsFollowersList");

            JSONObject postData = new JSONObject();
            postData.put("ts", System.currentTimeMillis());
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("prefix", prefix);
            postData.put("group_id", group_id);
            postData.put("page_number", page_number);
            Log.w(TAG, "Sending requestGroupCreateFollowList message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupCreateFollowList message from server: " + response);
                                if (validateServerMessage(response, "requestGroupCreateFollowList", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonData = response.getJSONObject("data");

                                            if (jsonData.has("profiles") && !jsonData.isNull("profiles")) {
                                                JSONArray profilesJson = jsonData.getJSONArray("profiles");
                                                ProfileItem[] profileArray = gson.fromJson(profilesJson.toString(), ProfileItem[].class);
                                                // Arrays.asList gives a fixed-size list backed by
                                                // the array, so subscribers that add to or remove
                                                // from the posted items get
                                                // UnsupportedOperationException.
                                                List<ProfileItem> profileItems = Arrays.asList(profileArray);
                                                Profiles profiles = new Profiles(profileItems, is_paged, false, 0, 0, (short) 12);

                                                // A missing available_counter is reported as 0.
                                                profiles.setAvailableCounter(jsonData.optInt("available_counter", 0));

                                                EventBus.getDefault().post(profiles);
                                            } else {
                                                // A data block without profiles still posts an empty
                                                // list carrying the caller's is_paged.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), is_paged, false, 0, 0, (short) 12));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestGroupMemberListForInvite(String group_id, Location location) {
        try {
            List<String> parts = new ArrayList<>();
            // Same endpoint as requestGroupCreateFollowList, but sent without prefix or
            // page_number and with a location.
            parts.add("api/GroupConversations/SearchInInvitationsFollowersList");

            JSONObject postData = new JSONObject();
            postData.put("ts", System.currentTimeMillis());
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("group_id", group_id);
            JSONObject gps_location = new JSONObject();
            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            }
            else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            postData.put("gps_location", gps_location);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "Sending requestGroupMemberListForInvite message to server");
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Log.i(TAG, "Received requestGroupMemberListForInvite message from server: " + response);
                            if (validateServerMessage(response, "requestGroupMemberListForInvite", true)) {
                                try {
                                    if (response.has("data") && !response.isNull("data")) {
                                        JSONObject jsonData = response.getJSONObject("data");
                                        // getInt throws when total_pages or total_results is
                                        // missing. The catch then posts nothing, even if profiles
                                        // were returned.
                                        int total_pages = jsonData.getInt("total_pages");
                                        int total_results = jsonData.getInt("total_results");

                                        if (jsonData.has("profiles") && !jsonData.isNull("profiles")) {
                                            JSONArray profilesJson = jsonData.getJSONArray("profiles");
                                            ProfileItem[] profiles = gson.fromJson(profilesJson.toString(), ProfileItem[].class);
                                            List<ProfileItem> profileItems = Arrays.asList(profiles);

                                            EventBus.getDefault().post(new Profiles(profileItems, false, false, total_pages, total_results, (short) 12));
                                        } else {
                                            EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 12));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a group's members and posts them as a single page of Profiles.
     */
    public void requestGroupMemberList(String group_id, Location location) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("api/GroupConversations/GetGroupMembers");

            JSONObject postData = new JSONObject();
            postData.put("ts", System.currentTimeMillis());
            postData.put("token", mPreferenceManager.getString("session_token", ""));
            postData.put("userid", mPreferenceManager.getString("uid", ""));
            postData.put("group_id", group_id);
            JSONObject gps_location = new JSONObject();
            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            }
            else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            postData.put("gps_location", gps_location);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                postData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "Sending requestGroupMemberList message to server");
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, buildURL(parts), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupMemberList message from server: " + response);
                                if (validateServerMessage(response, "requestGroupMemberList", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // Here data is read as an array rather than an object,
                                            // and an object in data makes getJSONArray throw with
                                            // nothing posted. The whole list counts as one page:
                                            // for example, 7 members give total pages 1 and total
                                            // results 7.
                                            JSONArray profilesJson = response.getJSONArray("data");
                                            ProfileItem[] profiles = gson.fromJson(profilesJson.toString(), ProfileItem[].class);
                                            List<ProfileItem> profileItems = Arrays.asList(profiles);

                                            // total_pages is fixed at 1 because the endpoint
                                            // returns the full member list in one array.
                                            EventBus.getDefault().post(new Profiles(profileItems, false, false, 1, profileItems.size(), (short) 12));
                                        } else {
                                            EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 12));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);
            mRestDataManager.addRequestToQueue(jsonObjReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
