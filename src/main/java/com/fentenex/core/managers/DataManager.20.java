package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues server requests through mRestDataManager and reports each outcome on the default
 * EventBus. It also copies server-sent notification settings into mPreferenceManager. Every
 * request body carries ts, token and userid, and also mobile_version when the package info can be
 * read.
 */
public class DataManager {
    private static final String TAG;
    private static Context mContext;
    public RestDataManager mRestDataManager;
    private Gson gson;
    private PreferenceManager mPreferenceManager;


    /**
     * Asks the server for the viewer count of a stream. A usable count is posted as SystemEvent
     * 408 carrying the number. Any other response, including a null response, one that fails
     * validation, or one with missing or null data, posts SystemEvent 407 instead.
     */
    public void requestStreamParticipantCounter(String channelId) {
        try {
            List<String> endpointUrls = new ArrayList<>();
            String url = "api/Live/GetStreamViewers";
            endpointUrls.add(url);

            JSONObject parameters = new JSONObject();
            parameters.put("ts", System.currentTimeMillis());
            parameters.put("token", mPreferenceManager.getString("session_token", ""));
            parameters.put("userid", mPreferenceManager.getString("uid", ""));
            // An empty id or the literal text "null" in any letter case leaves channel_id out of
            // the body entirely, so the server receives the request without a channel rather than
            // with a bogus one.
            if (!TextUtils.isEmpty(channelId)&&!channelId.equalsIgnoreCase("null")){
                parameters.put("channel_id",channelId);
            }

            // This inner try keeps a version lookup failure from cancelling the request. When the
            // lookup fails, the body is sent without mobile_version.
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                parameters.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamParticipantCounter message to server: " + parameters.toString());

            mRestDataManager.addRequestToQueue(
                    new JsonObjectRequest(
                            Request.Method.POST,
                            buildURL(endpointUrls),
                            parameters,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response != null) {
                                        Log.i(TAG, "Received requestStreamParticipantCounter message from server: " + response);
                                        if (validateServerMessage(response, "requestStreamParticipantCounter", true)) {
                                            try {
                                                // has() is also true for a key whose value is JSON
                                                // null, so the isNull check is what keeps a null
                                                // data field on the 407 path.
                                                if (response.has("data") && !response.isNull("data")) {
                                                  // optInt gives 0 when data cannot be read as a
                                                  // number. A non-numeric data field is therefore
                                                  // reported as a count of 0 under 408, not as a
                                                  // failure.
                                                  int result = response.optInt("data", 0);
                                                    EventBus.getDefault().post(new SystemEvent((short) 408, result));

                                                    // Returning here is what keeps the 407 post below
                                                    // from following a successful 408.
                                                    return;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    EventBus.getDefault().post(new SystemEvent((short) 407));
                                }
                            },
                            errorListener
                    ),
                    false
            );


        } catch (Exception e) {
            // A failure while building the body or queueing the request is only logged here.
            // Unlike requestUploadMetadata, this path posts no SystemEvent at all.
            e.printStackTrace();
        }
    }

    /**
     * The short type widens to int. With no group id, types 7 and 8 go out without group_id,
     * because org.json drops a key whose put value is null.
     */
    public void requestUploadMetadata(short type) {
        requestUploadMetadata(type, null);
    }

    /**
     * Asks the server for upload metadata for the given upload type. Success posts the parsed
     * UploadMetadata object itself on the bus rather than a SystemEvent. Failures post SystemEvent
     * 191, including a failure to build or queue the request.
     */
    public void requestUploadMetadata(int type, String groupId) {
        try {
            List<String> endpointUrls = new ArrayList<>();
            String url = "api/Upload/GetUploadMetadata";
            endpointUrls.add(url);

            JSONObject parameters = new JSONObject();
            parameters.put("ts", System.currentTimeMillis());
            parameters.put("token", mPreferenceManager.getString("session_token", ""));
            parameters.put("userid", mPreferenceManager.getString("uid", ""));
            // type is sent as given, and only 7 and 8 change the body. Any other value is passed
            // to the server unchecked.
            parameters.put("type", type);
            // only these upload types belong to a group
            if (type == 8 || type == 7)
                parameters.put("group_id", groupId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                parameters.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestUploadMetadata message to server: " + parameters.toString());

            mRestDataManager.addRequestToQueue(
                    new JsonObjectRequest(
                            Request.Method.POST,
                            buildURL(endpointUrls),
                            parameters,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response != null) {
                                        Log.i(TAG, "Received requestUploadMetadata message from server: " + response);
                                        if (validateServerMessage(response, "requestUploadMetadata", true)) {
                                            try {
                                                if (response.has("data") && !response.isNull("data")) {
                                                    // getJSONObject throws when data is not a JSON
                                                    // object, for example a number or a string, and that
                                                    // lands in the catch below.
                                                    JSONObject dataJson = response.getJSONObject("data");
                                                    UploadMetadata result = gson.fromJson(dataJson.toString(), UploadMetadata.class);
                                                    // The request's own type is written onto the result,
                                                    // overriding anything Gson read from the response.
                                                    // Subscribers can then tell which request this
                                                    // answers.
                                                    result.setType(type);
                                                    EventBus.getDefault().post(result);

                                                    return;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                EventBus.getDefault().post(new SystemEvent((short) 191));
                                            }
                                        }
                                    }
                                    // This is reached for a null response, a failed validation, or
                                    // data that is absent or JSON null.
                                    EventBus.getDefault().post(new SystemEvent((short) 191));
                                }
                            },
                            errorListener
                    ),
                    false
            );


        } catch (Exception e) {
            e.printStackTrace();
            // Posting here too means subscribers waiting on this request hear back even when it
            // never reached the queue.
            EventBus.getDefault().post(new SystemEvent((short) 191));
        }
    }


    /**
     * Maps each server notification code onto three stored flags for one category: enabled, sound
     * and vibrate. Code 1 turns all three on. Code 2 keeps sound and drops vibrate. Code 3 keeps
     * vibrate and drops sound. Code 4 stays enabled with neither sound nor vibrate. Code 5 turns
     * all three off. Any other code matches no case, so that category's stored flags keep their
     * previous values. getInt throws JSONException when a present key holds JSON null or a
     * non-numeric string. That exception propagates out of this method, and categories already
     * handled stay written while later ones are not touched.
     */
    private void handleNotifSettings(JSONObject data) throws JSONException {
        // A missing enable_sound is stored as false, so sound effects end up off unless the server
        // sends true.
        mPreferenceManager.setBoolean("soundfx_enabled", data.optBoolean("enable_sound", false));

        // When a category key is absent, messages, groups, message requests, system, events and
        // birthday default to code 1, all on. Comments, followers, loves, tags and shares default
        // to code 3, enabled with vibrate but no sound.
        int msgs = data.has("notify_messages") ? data.getInt("notify_messages") : 1;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_messages", false);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
        }

        // The server key here is groups without the notify_ prefix, and events and birthday below
        // follow the same pattern. The stored keys are the ones written in each case, so both
        // spellings must stay as they are.
        msgs = data.has("groups") ? data.getInt("groups") : 1;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_groups", false);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
        }

        msgs = data.has("notify_messages_requests") ? data.getInt("notify_messages_requests") : 1;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_message_requests", false);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
        }

        // From here on, an absent key gives code 3 rather than 1.
        msgs = data.has("notify_comments") ? data.getInt("notify_comments") : 3;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_comments", false);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
        }

        msgs = data.has("notify_followers") ? data.getInt("notify_followers") : 3;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_followers", false);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
        }

        // The server sends notify_loves, but the flags are stored under the notifications_licks
        // keys. Readers of these preferences must use the licks names.
        msgs = data.has("notify_loves") ? data.getInt("notify_loves") : 3;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", true);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", true);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_licks", false);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
        }

        msgs = data.has("notify_system") ? data.getInt("notify_system") : 1;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_system", false);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
        }

        msgs = data.has("notify_tag_user") ? data.getInt("notify_tag_user") : 3;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_tag", false);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
        }

        msgs = data.has("notify_share") ? data.getInt("notify_share") : 3;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_share", false);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
        }

        msgs = data.has("events") ? data.getInt("events") : 1;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_events", false);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
        }

        msgs = data.has("birthday") ? data.getInt("birthday") : 1;
        switch (msgs) {
            case 1:
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", true);
                break;
            case 2:
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            case 3:
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", true);
                break;
            case 4:
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            case 5:  // off
                mPreferenceManager.setBoolean("notifications_birthday", false);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
        }

        // load posts settings
        int settingsAutoPlay = data.has("auto_play") ? data.getInt("auto_play") : 0;
        // auto_play is stored as the raw integer with no range check. A missing key stores 0.
        mPreferenceManager.setInt("posts_settings_autoplay_video", settingsAutoPlay);

        // The server key is trace_status and the stored key is profile_track_enabled. A missing
        // key stores 1. The value is kept as an int rather than a boolean.
        int settingsTrackStatus = data.has("trace_status") ? data.getInt("trace_status") : 1;
        mPreferenceManager.setInt("profile_track_enabled", settingsTrackStatus);

    }


}
