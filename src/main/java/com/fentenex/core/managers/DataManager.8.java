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
import com.fentenex.core.model.Event;
import com.fentenex.core.model.Events;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.Translation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST bodies carrying ts, userid, token and mobile_version, queues them through
 * mRestDataManager, and publishes parsed replies on the default EventBus. Methods return nothing.
 * Build and parse errors are printed and swallowed, so a failed call shows up only as a missing
 * event.
 */
public class DataManager {
    private final static String TAG;

    private Gson gson;

    private static Context mContext;

    private PreferenceManager mPreferenceManager;

    public RestDataManager mRestDataManager;

    /**
     * Requests a page of the discover feed and posts the result as a sticky Feed. fetchType is
     * sent as is and also reduced to the boolean fetchType == 1 in the posted Feed.
     */
    public void requestDiscoverFeed(final short fetchType,final long discoverType,final String lastTimeStamp, final int page, final boolean isFromPaging, final boolean isPulled, String mainRequestId) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/feed/GetDiscover");

            JSONObject innerData = new JSONObject();
            // ts is taken when the body is built, not when the queue sends the request.
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("userid", uid);
            // An empty token returns before anything is queued, so no Feed is posted and the
            // caller gets no signal. ts and userid are already in the body by then, but that body
            // is discarded. The around-me, item and translation requests below send an empty token
            // instead of stopping.
            if (TextUtils.isEmpty(tokenSession)) {
                return;
            }
            innerData.put("token", tokenSession);
            innerData.put("fetch",fetchType);
            innerData.put("discover_type",discoverType);
            innerData.put("page_number", page);
            // timestamp is omitted for both null and empty strings.
            if(!TextUtils.isEmpty(lastTimeStamp)){
                innerData.put("timestamp", lastTimeStamp);
            }
            // A separate try lets the request go out without mobile_version when the package
            // lookup fails, instead of aborting the whole call.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null && validateServerMessage(response, "requestDiscover", true)) {
                        Log.i(TAG, "Received requestDiscoverFeed message from server after : " + response);
                        try {
                            if (response.has("data") && !response.isNull("data")) {
                                JSONObject data = response.getJSONObject("data");
                                if (data.has("feeds") && !data.isNull("feeds")) {
                                    List<FeedItem> feedItems = new ArrayList<>();
                                    JSONArray feeds = data.getJSONArray("feeds");
                                    // Arrays.asList is fixed-size, so the items are copied into a
                                    // LinkedList that can grow or shrink after posting.
                                    feedItems = new LinkedList<FeedItem>(Arrays.asList(gson.fromJson(feeds.toString(), FeedItem[].class)));
                                    // A failed conversion is logged and the item stays in the list
                                    // in its unconverted form.
                                    for (FeedItem feedItem : feedItems) {
                                        try {
                                            convertToReadable(feedItem);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                            e.printStackTrace();
                                        }
                                    }
                                    // total_pages and group_suggestions_index are required. getInt
                                    // throws if either is missing, the catch below absorbs it, and
                                    // no Feed is posted even though the items were parsed.
                                    // postSticky keeps this Feed for subscribers that register
                                    // later, until another sticky Feed replaces it.
                                    EventBus.getDefault().postSticky(new Feed(feedItems, isFromPaging, page, data.getInt("total_pages"),data.getInt("group_suggestions_index"),discoverType, fetchType == 1, isPulled, 2, null, null));
                                } else {
                                    // A missing or null feeds array still posts an empty Feed
                                    // here. requestUserFeed and requestAroundMeFeed post nothing
                                    // in that case.
                                    EventBus.getDefault().postSticky(new Feed(new ArrayList<FeedItem>(), isFromPaging, page, data.getInt("total_pages"),data.getInt("group_suggestions_index"),discoverType, fetchType == 1, isPulled, 2, null, null));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one page of another user's feed. isFromPaging is passed through from the caller,
     * whereas requestAroundMeFeed derives it from page.
     */
    public void requestUserFeed(final String otherUserId, final int page, final boolean isFromPaging) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/Feed/GetUserFeed");

            JSONObject innerData = new JSONObject();
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("userid", uid);
            if (TextUtils.isEmpty(tokenSession)) {
                return;
            }
            innerData.put("token", tokenSession);

            innerData.put("other_user_id", otherUserId);
            innerData.put("page_number", page);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUserFeed message from server after : " + response);
                        if (validateServerMessage(response, "requestUserFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    if (data.has("feeds") && !data.isNull("feeds")) {
                                        List<FeedItem> feedItems = new ArrayList<>();
                                        JSONArray feeds = data.getJSONArray("feeds");
                                        feedItems = new LinkedList<FeedItem>(Arrays.asList(gson.fromJson(feeds.toString(), FeedItem[].class)));
                                        for (FeedItem feedItem : feedItems) {
                                            if(feedItem.getMediaType() == 19){
                                                Log.d(TAG, "quiz");
                                            }
                                            try{
                                                convertToReadable(feedItem);
                                            }catch(Exception e){
                                                Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                        EventBus.getDefault().postSticky(new Feed(feedItems, isFromPaging, page, data.getInt("total_pages"),data.getInt("group_suggestions_index"),0L, false, false, 5, null, null));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestAroundMeFeed(final int page) {
        // Passing null makes the request use the last stored latitude and longitude.
        requestAroundMeFeed(page,null);
    }

    public void requestAroundMeFeed(final int page, Location location) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/Feed/GetAroundMeFeed");

            JSONObject innerData = new JSONObject();
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("userid", uid);
            // There is no token check here, so an empty token is sent as is.
            innerData.put("token", tokenSession);
            JSONObject gps_location = new JSONObject();
            if (location != null) {
                // put throws JSONException for a NaN or infinite coordinate. The outer catch
                // absorbs it and nothing is queued.
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            }else{
                // Stored coordinates are sent as strings, and as empty strings when none were
                // saved, while a live Location sends doubles. gps_location is always included
                // here.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            innerData.put("gps_location", gps_location);
            innerData.put("page_number", page);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAroundMeFeed message from server after : " + response);
                        if (validateServerMessage(response, "requestAroundMeFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    if (data.has("feeds") && !data.isNull("feeds")) {
                                        List<FeedItem> feedItems = new ArrayList<>();
                                        JSONArray feeds = data.getJSONArray("feeds");
                                        feedItems = new LinkedList<FeedItem>(Arrays.asList(gson.fromJson(feeds.toString(), FeedItem[].class)));
                                        for (FeedItem feedItem : feedItems) {
                                            try{
                                                convertToReadable(feedItem);
                                            }catch(Exception e){
                                                Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                        // isFromPaging is derived from the page: 0 is posted as a
                                        // first page and any higher number as paging.
                                        EventBus.getDefault().postSticky(new Feed(feedItems,page > 0, page, data.getInt("total_pages"),data.getInt("group_suggestions_index"),0L,false, false, 4, null, null));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFeedItem(final String feedItemId) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/feed/GetFeedItem");

            JSONObject innerData = new JSONObject();
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("token", tokenSession);
            innerData.put("userid", uid);
            innerData.put("id", feedItemId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItem message from server: " + response);
                        try {
                            if (validateServerMessage(response, "requestFeedItem", true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    FeedItem feedItem = gson.fromJson(data.toString(), FeedItem.class);
                                    // Comments are flattened before conversion. The item is sent
                                    // with post, not postSticky, so only subscribers registered at
                                    // this moment receive it. A parse or conversion error skips
                                    // the post.
                                    feedItem.flattenComments();
                                    convertToReadable(feedItem);
                                    EventBus.getDefault().post(feedItem);
                                }
                            }else{
                                // getString turns a numeric value into its text, so both "2" and 2
                                // in data match here. Any other failed response posts nothing.
                                if (response.has("data") && !response.isNull("data") && response.getString("data").equals("2")) {
                                    EventBus.getDefault().post(new SystemEvent((short) 72));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestMediaMetaData(final FeedItem feedItem) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/feed/GetMediaMetaData");

            JSONObject innerData = new JSONObject();
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("token", tokenSession);
            innerData.put("userid", uid);
            // A null feedItem throws here. The outer catch swallows it and no request is queued.
            innerData.put("feeditem_id", feedItem.getId());
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItemIsLiked message from server: " + response);
                        try {
                            if (validateServerMessage(response, "requestFeedItemIsLiked", true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    // The item passed in is updated in place and the same instance
                                    // is posted. Fields are set in order, so a missing
                                    // likes_counter leaves is_liked already applied while the
                                    // exception skips the post.
                                    feedItem.setLiked(data.getBoolean("is_liked"));
                                    feedItem.setLicksNumber(data.getInt("likes_counter"));
                                    feedItem.setCommentNumber(data.getInt("comments_counter"));
                                    EventBus.getDefault().post(feedItem);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestTranslation(final String textToTranslate) {
        requestFeedTranslation(textToTranslate, null);
    }

    public void requestFeedTranslation(final String textToTranslate, String feedItemId) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/feed/Translate");

            JSONObject innerData = new JSONObject();
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("token", tokenSession);
            innerData.put("userid", uid);
            innerData.put("txt", textToTranslate);
            // When feedItemId is null, as it is from requestTranslation, put removes the key, so
            // the body has no feeditem_id at all. A null textToTranslate drops txt in the same
            // way.
            innerData.put("feeditem_id", feedItemId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedTranslation message from server: " + response);
                        if (validateServerMessage(response, "requestFeedTranslation", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    Translation translation = gson.fromJson(data.toString(), Translation.class);
                                    EventBus.getDefault().post(translation);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFeedItemDelete(final String feedId) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/Feed/RemoveFeedItem");

            JSONObject innerData = new JSONObject();
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("token", tokenSession);
            innerData.put("userid", uid);
            innerData.put("feed_id", feedId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItemDelete message from server: " + response);
                        if (validateServerMessage(response, "requestFeedItemDelete", true)) {
                            EventBus.getDefault().post(new SystemEvent((short) 58, feedId));
                            return;
                        }
                    }
                    // Reached both for a null response and for a failed validation. The success
                    // branch returns early so that only one of the two events is posted. Network
                    // and HTTP errors go to errorListener and never reach this listener.
                    EventBus.getDefault().post(new SystemEvent((short) 59));
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFeedItemCommentDelete(final String feedId, String commentId) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/feed/DeleteComment");

            JSONObject innerData = new JSONObject();
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("token", tokenSession);
            innerData.put("userid", uid);
            innerData.put("feeditem_id", feedId);
            innerData.put("comment_id", commentId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItemCommentDelete message from server: " + response);
                        // The validation result is ignored. No event is posted on success or on
                        // failure.
                        validateServerMessage(response, "requestFeedItemCommentDelete", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a page of nearby events along with the device's hour offset. bPulled is passed to
     * the posted Events unchanged.
     */
    public void requestAroundMeEvents(final int page, Location location, final boolean bPulled) {
        try {
            List<String> URL_PARAMS = new ArrayList<>();
            URL_PARAMS.add("API/Events/GetEventsAroundMe");

            JSONObject innerData = new JSONObject();
            innerData.put("ts", System.currentTimeMillis());
            String tokenSession = mPreferenceManager.getString("session_token", "");
            String uid =  mPreferenceManager.getString("uid","");
            innerData.put("userid", uid);
            innerData.put("token", tokenSession);
            // offset from UTC in whole hours
            TimeZone timeZone = TimeZone.getDefault();
            // getDSTSavings is added whether or not daylight saving is in effect today, so a zone
            // that uses DST reports one hour more all year. The int sum is divided by a long, so
            // the result truncates toward zero: UTC+5:30 gives 19800000 / 3600000 = 5, and
            // UTC-3:30 gives -3.
            innerData.put("time_offset", (timeZone.getRawOffset() + timeZone.getDSTSavings()) / TimeUnit.HOURS.toMillis(1));
            JSONObject gps_location = new JSONObject();
            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            }else{
                // The fallback here is null, not the empty string used by requestAroundMeFeed. put
                // with a null value leaves the key out, and the check below relies on that.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            // has() is checked first, so getString is never called on a missing key. A stored
            // coordinate that defaulted to null was dropped by put, so if either one is absent the
            // whole gps_location object is left out of the request instead of being sent half
            // filled.
            if(gps_location.has("latitude") && gps_location.getString("latitude") != null && gps_location.has("longitude") && gps_location.getString("longitude") != null){
                innerData.put("gps_location", gps_location);
            }
            innerData.put("page_number", page);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                innerData.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(URL_PARAMS), innerData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAroundMeEvents message from server after : " + response);
                        if (validateServerMessage(response, "requestAroundMeEvents", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    // A present but null events key still posts an empty Events.
                                    // An absent key posts nothing.
                                    if (data.has("events")) {
                                        List<Event> events = new ArrayList<>();
                                        if(!data.isNull("events")) {
                                            JSONArray feeds = data.getJSONArray("events");
                                            events = new LinkedList<>(Arrays.asList(gson.fromJson(feeds.toString(), Event[].class)));
                                        }

                                        // Sent with post, not postSticky as the feed methods do,
                                        // so a subscriber that registers after the reply arrives
                                        // misses it.
                                        EventBus.getDefault().post(new Events(events, page > 0, page, 0, page == 0, bPulled));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
