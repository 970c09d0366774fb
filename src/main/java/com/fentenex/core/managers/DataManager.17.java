package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.GroupMedia;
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
 * Each request method builds a JSON body with ts, token, userid and, when available,
 * mobile_version, then queues a POST. Results reach callers only as EventBus events; no method
 * returns a value. Which event is posted, if any, on failure differs per method and is noted at
 * each listener.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();
    public RestDataManager mRestDataManager;
    private static Context     mContext;
    private PreferenceManager mPreferenceManager;
    private Gson gson;

    //region Groups
    public void requestGroupCreate(String groupName, String groupDescription, HashSet<String> users, String postDescription, int creationType)
    {
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/CreateGroup");

            JSONObject messageObject = new JSONObject();
            // ts is the sending time in milliseconds since the epoch, taken anew for each request.
            messageObject.put("ts", System.currentTimeMillis());
            // The session token and user id are read from preferences on every call. If they are
            // absent, they are sent as empty strings rather than left out.
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("name", groupName);
            messageObject.put("description", groupDescription);
            // The array order follows the HashSet's iteration order, which is not fixed.
            // Duplicates cannot occur.
            messageObject.put("users", new JSONArray(users));

            // The key is added only when a post description is given; otherwise it is absent from
            // the body.
            if(postDescription != null)
                messageObject.put("post_description",postDescription);

            messageObject.put("creation_type", creationType);

            // This has its own try so that a missing package or a failed put only drops
            // mobile_version and the request is still sent. Without it, the outer catch would skip
            // the queueing below.
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupCreate message to server");
            // This call returns before any reply arrives. Results are posted from the listener,
            // never returned from this method.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A null response is logged nowhere and posts no event.
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupCreate message from server: " + response);
                                if (validateServerMessage(response, "requestGroupCreate", true)) {
                                    try {
                                        //data
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonData = response.getJSONObject("data");
                                            if (jsonData.has("group") && !jsonData.isNull("group")) {
                                                JSONObject jsonObject = jsonData.getJSONObject("group");
                                                // The group object is posted as the event itself, so
                                                // subscribers receive it by the GroupItem type.
                                                GroupItem groupItem = gson.fromJson(jsonObject.toString(), GroupItem.class);
                                                EventBus.getDefault().post(groupItem);
                                            } else
                                                EventBus.getDefault().post(new SystemEvent((short) 131));
                                        }
                                    } catch (Exception ex) {
                                        // A parse error is only printed, and no event follows.
                                        // Subscribers waiting for 131 or a GroupItem then get
                                        // nothing.
                                        ex.printStackTrace();
                                    }
                                }
                                else
                                    EventBus.getDefault().post(new SystemEvent((short) 131));
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            // If building the body throws, nothing is queued and no event is posted, so callers
            // waiting on the EventBus get no answer.
            ex.printStackTrace();
        }
    }

    public void requestGroupEdit(String groupName, String description, String groupId, String mediaId)
    {
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/EditGroup");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("name", groupName);
            messageObject.put("description", description);
            messageObject.put("group_id", groupId);
            messageObject.put("media_id",mediaId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupEdit message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupEdit message from server: " + response);
                                if (validateServerMessage(response, "requestGroupEdit", true)) {
                                    try {
                                        //data
                                        boolean result = response.optBoolean("data",false);
                                        if(result)
                                            EventBus.getDefault().post(new SystemEvent((short) 134));
                                        else
                                            EventBus.getDefault().post(new SystemEvent((short) 135));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                else
                                    EventBus.getDefault().post(new SystemEvent((short) 135));
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestSetGroupImage(String groupId, String mediaId)
    {
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/SetGroupImage");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);
            messageObject.put("media_id",mediaId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSetGroupImage message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestSetGroupImage message from server: " + response);
                                // Only success is reported. A reply that fails validation posts no
                                // event.
                                if (validateServerMessage(response, "requestSetGroupImage", true))
                                    EventBus.getDefault().post(new SystemEvent((short) 147));
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestGroupDeleteMedia(String groupId, String mediaId)
    {
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/DeleteGroupMedia");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);
            messageObject.put("media_id",mediaId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupDeleteMedia message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupDeleteMedia message from server: " + response);
                                // The validation result is not used and no event is posted either
                                // way; the reply is only logged and checked.
                                validateServerMessage(response, "requestGroupDeleteMedia", true);
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestAddGroupMembers(String groupId,HashSet<String> users){
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/AddUsersToGroup");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);
            messageObject.put("users", new JSONArray(users));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestAddGroupMembers message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestAddGroupMembers message from server: " + response);
                                if (validateServerMessage(response, "requestAddGroupMembers", true)) {
                                    try {
                                        //data
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonData = response.getJSONObject("data");
                                            // A missing or non-numeric result reads as 0, which
                                            // posts the failure event 137.
                                            int result = jsonData.optInt("result",0);
                                            // Results 1 and 2 share the success event. Any value
                                            // other than 0, 1 or 2 posts nothing, and so does a
                                            // valid reply with missing or null data.
                                            switch (result)
                                            {
                                                case 0:
                                                    EventBus.getDefault().post(new SystemEvent((short) 137));
                                                    break;
                                                case 1:
                                                case 2:
                                                    // The count is read from the top level of the
                                                    // response, not from data, and defaults to 2.
                                                    // Example: {"data":{"result":1},"count":5} posts
                                                    // event 136 with 5, and the same reply without
                                                    // "count" posts 136 with 2.
                                                    EventBus.getDefault().post(new SystemEvent((short) 136, response.optInt("count",2)));
                                                    break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                else
                                    EventBus.getDefault().post(new SystemEvent((short) 137));
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestGroupPostCreate(String groupId, String description)
    {
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/CreateGroupInvitationPost");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);
            messageObject.put("description", description);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupPostCreate message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupPostCreate message from server: " + response);
                                if (validateServerMessage(response, "requestGroupPostCreate", true)) {
                                    // Success and failure each have their own event. A null
                                    // response posts neither.
                                    EventBus.getDefault().post(new SystemEvent((short) 132));
                                }
                                else
                                    EventBus.getDefault().post(new SystemEvent((short) 133));
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestGroupInfo(String groupId){
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/GetGroupInfo");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupInfo message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupInfo message from server: " + response);
                                if (validateServerMessage(response, "requestGroupInfo", true)) {
                                    try {
                                        //data
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonData = response.getJSONObject("data");
                                            // The whole data object is parsed as the conversation
                                            // item and posted as the event itself.
                                            ChatConversationItem groupItem = gson.fromJson(jsonData.toString(), ChatConversationItem.class);
                                            EventBus.getDefault().post(groupItem);
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // This is reached whenever the item was not posted: failed
                                // validation, missing or null data, or a parse exception. The
                                // return above is what keeps a success from also posting 131.
                                EventBus.getDefault().post(new SystemEvent((short) 131));
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestGroupMembers(String groupId, Location location){
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/GetGroupMembers");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);

            JSONObject jsonLocation = new JSONObject();
            if(location != null)
            {
                jsonLocation.put("latitude", location.getLatitude());
                jsonLocation.put("longitude", location.getLongitude());
            }
            else
            {
                // Without a live fix, the last stored coordinates are sent as strings, or as empty
                // strings if none were stored. A live fix sends numbers instead, so the server can
                // receive either type.
                jsonLocation.put("latitude", mPreferenceManager.getString("latitude",""));
                jsonLocation.put("longitude", mPreferenceManager.getString("longitude",""));
            }
            messageObject.put("gps_location",jsonLocation);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupMembers message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupMembers message from server: " + response);
                                if (validateServerMessage(response, "requestGroupMembers", true)) {
                                    try {
                                        //data
                                        if (response.has("data") && !response.isNull("data")) {
                                            // data must be an array here. An object makes
                                            // getJSONArray throw, the exception is swallowed, and
                                            // no Profiles event is posted.
                                            JSONArray jsonData = response.getJSONArray("data");
                                            List<ProfileItem> items = new ArrayList<>();
                                            ProfileItem[] pArray = gson.fromJson(jsonData.toString(), ProfileItem[].class);
                                            items = Arrays.asList(pArray);
                                            // Arrays.asList returns a fixed-size list backed by
                                            // the array, so a subscriber must copy it before
                                            // adding or removing entries.
                                            EventBus.getDefault().post(new Profiles(items,false,false,1,50, (short) 12));
                                        }
                                        else//data.isNull
                                        {
                                            // An empty reply still posts a Profiles with the same
                                            // tag 12, so a subscriber can clear its list. Only the
                                            // empty list and the boolean and numeric arguments
                                            // differ from the filled case.
                                            EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(),true,false,0,0, (short) 12));
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestGroupParticipants(String groupId, Location location){
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/GetGroupParticipants");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);

            JSONObject jsonLocation = new JSONObject();
            if(location != null)
            {
                jsonLocation.put("latitude", location.getLatitude());
                jsonLocation.put("longitude", location.getLongitude());
            }
            else
            {
                jsonLocation.put("latitude", mPreferenceManager.getString("latitude",""));
                jsonLocation.put("longitude", mPreferenceManager.getString("longitude",""));
            }
            messageObject.put("gps_location",jsonLocation);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupParticipants message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupParticipants message from server: " + response);
                                if (validateServerMessage(response, "requestGroupParticipants", true)) {
                                    try {
                                        //data
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonData = response.getJSONObject("data");

                                            //members
                                            if(jsonData.has("members") && !jsonData.isNull("members")) {
                                                List<ProfileItem> items = new ArrayList<>();
                                                ProfileItem[] pArray = gson.fromJson(jsonData.getJSONArray("members").toString(), ProfileItem[].class);
                                                items = Arrays.asList(pArray);
                                                EventBus.getDefault().post(new Profiles(items,false,false,1,50,(short) 13));
                                            }

                                            //pendings
                                            if(jsonData.has("pendings") && !jsonData.isNull("pendings")) {
                                                List<ProfileItem> items = new ArrayList<>();
                                                ProfileItem[] pArray = gson.fromJson(jsonData.getJSONArray("pendings").toString(), ProfileItem[].class);
                                                items = Arrays.asList(pArray);
                                                EventBus.getDefault().post(new Profiles(items,false,false,1,50,(short) 14));
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestGroupMedias(String groupId, String timeStamp){
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/GetGroupMedias");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);
            // The timestamp is passed through as the caller's string and is not checked or
            // converted here.
            messageObject.put("timestamp", timeStamp);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupMedias message to server");
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupMedias message from server: " + response);
                                if (validateServerMessage(response, "requestGroupMedias", true)) {
                                    try {
                                        //data
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonData = response.getJSONObject("data");
                                            if(jsonData.has("group_medias") && !jsonData.isNull("group_medias")) {
                                                JSONArray jsonArray = jsonData.getJSONArray("group_medias");
                                                GroupMedia[] pArray = gson.fromJson(jsonArray.toString(), GroupMedia[].class);
                                                List<GroupMedia> items = Arrays.asList(pArray);
                                                // The list is posted bare rather than wrapped in a
                                                // dedicated event type, so subscribers are matched
                                                // on the list type. A missing or null group_medias
                                                // array posts nothing.
                                                EventBus.getDefault().post(items);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * groupId is final because the listener captures it to tag every GroupJoinAnswer, including
     * the fallback ones.
     */
    public void requestGroupJoin(final String groupId){
        try
        {
            List<String> pathSegments = new ArrayList<>();
            pathSegments.add("api/GroupConversations/JoinGroup");

            JSONObject messageObject = new JSONObject();
            messageObject.put("ts", System.currentTimeMillis());
            messageObject.put("token", mPreferenceManager.getString("session_token",""));
            messageObject.put("userid", mPreferenceManager.getString("uid",""));
            messageObject.put("group_id", groupId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                messageObject.put("mobile_version",versionName);
            } catch ( PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This request has no "Sending" log line, and its log and validation use the label
            // requestGroupJoinAction rather than the method name.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(pathSegments), messageObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                Log.i(TAG, "Received requestGroupJoinAction message from server: " + response);
                                // Without braces this if governs only the nested block. A failed
                                // validation or a missing data field falls through to the 0 answer
                                // below. optInt also yields 0 for non-numeric data, so 0 covers
                                // every failure as well as a server that literally answered 0.
                                if (validateServerMessage(response, "requestGroupJoinAction", true))
                                    if(response.has("data") && !response.isNull("data"))
                                    {
                                        EventBus.getDefault().post(new GroupJoinAnswer(groupId,response.optInt("data",0)));
                                        return;
                                    }
                                EventBus.getDefault().post(new GroupJoinAnswer(groupId,0));
                            }
                        }
                    },errorListener),false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Unlike the other requests, a failure while building or queueing the join still
            // answers subscribers with a result of 0, so whoever waits for a GroupJoinAnswer
            // always gets one.
            EventBus.getDefault().post(new GroupJoinAnswer(groupId,0));
        }
    }

}
