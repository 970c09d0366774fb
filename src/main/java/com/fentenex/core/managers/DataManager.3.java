package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Subscriptions;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Sends the login-parameters request and copies the server's reply into preferences and EventBus
 * events.
 */
public class DataManager
{
    private static final String TAG;
    private Gson gson;
    private PreferenceManager mPreferenceManager;
    private Handler mHandler;
    private static Context mContext;
    public RestDataManager mRestDataManager;

    /**
     * Posts the device and session details to API/Core/GetUpdatedLoginParameters. On an accepted
     * reply it overwrites the stored user and config values and posts SystemEvents. It posts event
     * 1 (sticky), or event 111 when an upgrade is forced, or event 2 with a status when the server
     * rejects the message.
     */
    public void requestUpdateLogin(boolean isLogin, final String uuid, Location userLocation)
    {
        final String reqName = "requestUpdateLogin";
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Core/GetUpdatedLoginParameters");

            JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            // With no stored session, token and userid go out as empty strings.
            data.put("token",  mPreferenceManager.getString("session_token", ""));
            data.put("userid", mPreferenceManager.getString("uid", ""));
            data.put("device_id", uuid);
            // The device id is persisted before the request is queued, so it is kept even if the
            // request later fails.
            mPreferenceManager.setString("uuid", uuid);
            data.put("is_login", isLogin);
            data.put("is_android", true);
            data.put("is_ios", false);
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("os", Build.VERSION.SDK_INT);

            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // The cast applies to density before the multiply, so fractional densities are
            // truncated: a density of 2.625 becomes 2 and screen_dpi is sent as 320.0, while 0.75
            // becomes 0 and gives 0.0.
            float dpi = (int)metrics.density * 160.0F;
            data.put("screen_dpi", dpi);
            data.put("device_model", Build.MODEL);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The value is sent as width, "X", height, for example "1080X1920".
            data.put("screen_resolution", display.getWidth() + "X" + display.getHeight());

            // The location types differ between branches. A live fix sends doubles, and the
            // fallback sends whatever strings were last stored, or "" when none are stored.
            if (userLocation != null) {
                data.put("latitude", userLocation.getLatitude());
                data.put("longitude", userLocation.getLongitude());
            }
            else {
                data.put("latitude", mPreferenceManager.getString("latitude", ""));
                data.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            // A failed version lookup leaves mobile_version out of the payload, but the request is
            // still sent.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                data.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Locale.toString gives the language_COUNTRY form, for example "en_US".
            data.put("lang", Locale.getDefault().toString());


            Log.i(TAG, "Sending " + reqName + " message to server:  " + data);

            JsonObjectRequest JsonObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(params), data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A null response is dropped without logging or posting an event.
                            if (response != null) {
                                Log.i(TAG, "Received " + reqName + " message from server: " + response);

                                try {
                                    if (validateServerMessage(response, reqName, true)) {
                                        // An accepted reply without "data" stores nothing and
                                        // posts no event.
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject object = response.getJSONObject("data");
                                            // This is set on any accepted reply that carries
                                            // "data", before the rest of the parsing. It stays
                                            // true even if a later step throws.
                                            mPreferenceManager.setBoolean("first_handshake", true);
                                            mPreferenceManager.setBoolean("is_guest" , object.optBoolean("is_guest", false));
                                            Log.e(TAG , "received mGeneralManager.isGuest = "+mPreferenceManager.getBoolean("is_guest" , false));
                                            // Each field is overwritten on every valid reply. A
                                            // key the server leaves out is stored as optString's
                                            // "" or optInt/optBoolean's 0/false, unless a default
                                            // is passed. Only the nested blocks below keep their
                                            // old values when they are absent.
                                            mPreferenceManager.setString("uid", object.optString("userid"));
                                            mPreferenceManager.setString("email", object.optString("email"));
                                            mPreferenceManager.setString("session_token", object.optString("token"));
                                            mPreferenceManager.setString("user_nickname", object.optString("nickname"));
                                            mPreferenceManager.setString("country_code", object.optString("country"));
                                            mPreferenceManager.setString("city_code", object.optString("city"));
                                            String favoriteTeamId = optString(object, "favorite_team_id");
                                            mPreferenceManager.setString("team", favoriteTeamId);
                                            mPreferenceManager.setString("team_color", object.optString("favorite_team_color","#000000"));

                                            mPreferenceManager.setString("s3_user_url", object.optString("user_assets_url"));
                                            mPreferenceManager.setString("s3_asset_url", object.optString("itech_assets_url"));
                                            mPreferenceManager.setString("xmpp_live_stats", object.optString("live_stats_room"));
                                            mPreferenceManager.setString("picture_id", object.optString("picture_id"));
                                            // If age is missing, 25 is stored.
                                            mPreferenceManager.setInt("my_age", object.optInt("age", 25));
                                            mPreferenceManager.setInt("login_count", object.optInt("login_count"));
                                            mPreferenceManager.setBoolean("email_verified", object.optBoolean("was_email_verified"));
                                            mPreferenceManager.setInt("max_unverified_email_logins", object.optInt("max_unverified_email_logins"));
                                            mPreferenceManager.setString("environment", object.optString("env"));
                                            mPreferenceManager.setBoolean("invite_enabled", object.optBoolean("invite_enabled"));
                                            mPreferenceManager.setString("facebook_token", object.optString("fb_token"));
                                            // This is true only when fb_token is non-empty and is
                                            // not the text "null". A JSON null read through
                                            // optString comes back as "null", so it counts as
                                            // signed out.
                                            mPreferenceManager.setBoolean("facebook_signedin", !TextUtils.isEmpty(object.optString("fb_token")) && !object.optString("fb_token").equalsIgnoreCase("null"));
                                            mPreferenceManager.setInt("my_gender", object.optInt("gender",0));
                                            mPreferenceManager.setInt("following_count", object.optInt("followings_count"));
                                            mPreferenceManager.setBoolean("verified", object.optBoolean("is_verified",false));
                                            mPreferenceManager.setBoolean("influencer", object.optBoolean("is_influencer", false));
                                            mPreferenceManager.setString("registration_date", object.optString("register_date"));
                                            mPreferenceManager.setInt("autosuggestions_delay", object.optInt("suggestiongs_delay_ms"));
                                            // The server sends the number of chars before
                                            // suggestions start. One is added so the stored value
                                            // is the minimum key length: 2 becomes 3, and a
                                            // missing key becomes 0 + 1 = 1.
                                            mPreferenceManager.setInt("autosuggestions_user_min_key", object.optInt("usertag_suggestiongs_start_chars_count") + 1);
                                            mPreferenceManager.setInt("autosuggestions_hashtag_min_key", object.optInt("hashtag_suggestiongs_start_chars_count") + 1);
                                            mPreferenceManager.setInt("badge_friend_count", object.optInt("invite_friends_amount"));
                                            mPreferenceManager.setInt("max_file_size" , object.optInt("max_upload_file_size_MB"));
                                            mPreferenceManager.setInt("file_cache_time_days", object.optInt("local_cache_time_days"));
                                            mPreferenceManager.setInt("multigame_scroll_sec", object.optInt("multigame_scroll_sec", 5));
                                            mPreferenceManager.setString("profile_permissions", object.optString("profile_permissions"));
                                            mPreferenceManager.setBoolean("stream_use_proxy", object.optBoolean("stream_use_proxy", false));

                                            // Notification settings are applied only when
                                            // profile_settings2 is present and not null. Otherwise
                                            // the current values are kept.
                                            if (object.has("profile_settings2") && !object.isNull("profile_settings2"))
                                            {
                                                JSONObject settings = object.getJSONObject("profile_settings2");
                                                handleNotifSettings(settings);

                                            }

                                            if (object.has("features") && !object.isNull("features"))
                                            {
                                                JSONObject features = object.getJSONObject("features");
                                                mPreferenceManager.setBoolean("posts_editable", features.optBoolean("editPost"));
                                                mPreferenceManager.setBoolean("posts_autoplay_video", features.optBoolean("autoPlay"));
                                                mPreferenceManager.setBoolean("posts_mopub_enabled", features.optBoolean("mopubEnabled", true));
                                                mPreferenceManager.setBoolean("welcome_video_enabled", features.optBoolean("welcomeVideoEnabled", true));
                                                mPreferenceManager.setBoolean("streamable", features.optBoolean("streamable", true));
                                                mPreferenceManager.setBoolean("gamehub_enabled", features.optBoolean("gamehub_enabled", true));
                                                mPreferenceManager.setBoolean("subscription_enabled", features.optBoolean("subscription_enabled", true));
                                                mPreferenceManager.setBoolean("subscription_content_headers_enabled", features.optBoolean("subscription_content_headers_enabled", true));
                                                // If groupMaxUsers is missing, the group size limit
                                                // defaults to 50.
                                                mPreferenceManager.setInt("group_max_size", features.optInt("groupMaxUsers", 50));

                                            }

                                            if (object.has("ads_parameters") && !object.isNull("ads_parameters"))
                                            {
                                                JSONObject ads = object.getJSONObject("ads_parameters");
                                                mPreferenceManager.setBoolean("interstitial_enabled", ads.optBoolean("interstitial_enabled", true));
                                                mPreferenceManager.setBoolean("open_ad_enabled", ads.optBoolean("open_ad_enabled", true));
                                                mPreferenceManager.setBoolean("banner_enabled",      ads.optBoolean("banner_enabled", true));
                                                mPreferenceManager.setBoolean("native_enabled",      ads.optBoolean("native_enabled", true));
                                                // The ad network values are stored as booleans, true
                                                // only when the name equals "admob" ignoring case. A
                                                // missing key defaults to "admob" and therefore to
                                                // true. Any other network name becomes false.
                                                mPreferenceManager.setBoolean("ad_network",      "admob".equalsIgnoreCase(ads.optString("ad_network",      "admob")));
                                                mPreferenceManager.setBoolean("ad_network_banner",      "admob".equalsIgnoreCase(ads.optString("ad_network_banner",      "admob")));
                                                mPreferenceManager.setBoolean("ad_network_interstitial",      "admob".equalsIgnoreCase(ads.optString("ad_network_interstitial",      "admob")));
                                                mPreferenceManager.setString("vast_url", ads.optString("vast_server_url"));
                                                // If these keys are missing, the first ad goes at
                                                // position 3 and later ads come every 5 posts.
                                                mPreferenceManager.setInt("posts_first_ad_position", ads.optInt("first_ad_position", 3));
                                                mPreferenceManager.setInt("posts_ad_interval", ads.optInt("ads_interval", 5));
                                                mPreferenceManager.setInt("posts_ad_refresh_rate", ads.optInt("facebook_ad_refresh_rate"));

                                                mPreferenceManager.setInt("show_adsfree_per_interstitial", ads.optInt("show_adsfree_per_interstitial", 0));
                                                mPreferenceManager.setInt("show_adsfree_per_native", ads.optInt("show_adsfree_per_native", 0));
                                                // If this value is missing, 7200 is stored.
                                                mPreferenceManager.setInt("min_time_between_popups_minutes", ads.optInt("min_time_between_popups_minutes", 7200));

                                                if (ads.has("interstitial_enabled_map") && !ads.isNull("interstitial_enabled_map"))
                                                {
                                                    JSONObject interstitialAds = ads.getJSONObject("interstitial_enabled_map");
                                                    mPreferenceManager.setBoolean("interstitial_home_enabled",         interstitialAds.optBoolean("interstitial_home_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_discover_enabled",     interstitialAds.optBoolean("interstitial_discover_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_premium_enabled",      interstitialAds.optBoolean("interstitial_premium_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_fixtures_enabled",     interstitialAds.optBoolean("interstitial_fixtures_enabled" , true));
                                                    mPreferenceManager.setBoolean("interstitial_people_enabled",     interstitialAds.optBoolean("interstitial_people_enabled" , true));
                                                    mPreferenceManager.setBoolean("interstitial_story_enabled",        interstitialAds.optBoolean("interstitial_story_enabled" , true));
                                                    mPreferenceManager.setBoolean("interstitial_stream_enabled",       interstitialAds.optBoolean("interstitial_stream_enabled" , true));
                                                    mPreferenceManager.setBoolean("interstitial_video_enabled",        interstitialAds.optBoolean("interstitial_video_enabled" , true));
                                                    mPreferenceManager.setBoolean("interstitial_video_chat_enabled",   interstitialAds.optBoolean("interstitial_video_chat_enabled" , true));
                                                }
                                            }
                                            // The raw subscriptions JSON is stored as a string
                                            // before it is parsed. If the value is not a JSON
                                            // object, optJSONObject returns null and the toString
                                            // call throws. The catch below then skips every later
                                            // block, including the SystemEvent posts.
                                            if(object.has("subscriptions") && !object.isNull("subscriptions"))
                                            {
                                                mPreferenceManager.setString("subscriptions", object.optString("subscriptions"));
                                                Subscriptions subscriptions = gson.fromJson(object.optJSONObject("subscriptions").toString(), Subscriptions.class);
                                                EventBus.getDefault().post(subscriptions);
                                            }

                                            if (object.has("static_contents") && !object.isNull("static_contents"))
                                            {
                                                JSONObject staticUrls = object.getJSONObject("static_contents");
                                                mPreferenceManager.setString("static_guide_url", staticUrls.optString("guide_url"));
                                                mPreferenceManager.setString("static_welcome_url", staticUrls.optString("welcome_video_url"));
                                                mPreferenceManager.setString("static_shop_url", staticUrls.optString("shop_url"));
                                                mPreferenceManager.setString("radio_url", staticUrls.optString("radio_url"));
                                                mPreferenceManager.setString("radio_channel_name", staticUrls.optString("radio_channel_name"));
                                                mPreferenceManager.setString("fixtures_url_2", staticUrls.optString("fixtures_url_2"));
                                                mPreferenceManager.setString("mini_scorecard_url", staticUrls.optString("mini_scorecard_url"));
                                            }

                                            if (object.has("chat_parameters") && !object.isNull("chat_parameters"))
                                            {
                                                JSONObject chatParams = object.getJSONObject("chat_parameters");
                                                mPreferenceManager.setString("chat_server", chatParams.optString("chat_server"));
                                                mPreferenceManager.setString("chat_server_servicename", chatParams.optString("service_name"));
                                                mPreferenceManager.setString("chat_resource", chatParams.optString("resource"));
                                                mPreferenceManager.setInt("chat_server_port", chatParams.optInt("chat_server_port"));
                                                mPreferenceManager.setInt("chat_connect_retries", chatParams.optInt("connect_retries"));
                                                mPreferenceManager.setInt("chat_connect_timeout_ms", chatParams.optInt("connect_timeout_ms"));
                                                mPreferenceManager.setInt("chat_typing_delay_ms", chatParams.optInt("typing_delay_ms"));
                                            }

                                            if (object.has("stream_provider") && !object.isNull("stream_provider"))
                                            {
                                                JSONObject streamParams = object.getJSONObject("stream_provider");
                                                mPreferenceManager.setString("provider_name", streamParams.optString("provider_name"));
                                                mPreferenceManager.setString("app_id", streamParams.optString("app_id"));
                                                mPreferenceManager.setString("app_token", streamParams.optString("app_token"));
                                            }

                                            if (object.has("update_version_params") && !object.isNull("update_version_params"))
                                            {
                                                JSONObject versionParams = object.getJSONObject("update_version_params");
                                                mPreferenceManager.setString("update_title", versionParams.optString("update_title"));
                                                mPreferenceManager.setString("update_text", versionParams.optString("update_text"));
                                                mPreferenceManager.setString("update_button", versionParams.optString("update_button"));
                                            }

                                            // A must_upgrade reply posts only event 111. The
                                            // sticky event 1 and every follow-up event in the else
                                            // branch are skipped, although all preferences above
                                            // have already been written.
                                            if(object.optBoolean("must_upgrade", false))
                                            {
                                                EventBus.getDefault().post(new SystemEvent((short) 111));
                                            }
                                            else
                                            {
                                                // This is posted sticky, so a subscriber that
                                                // registers after the response arrives still
                                                // receives event 1. The events below are plain posts
                                                // and reach only subscribers that are registered at
                                                // that moment.
                                                EventBus.getDefault().postSticky(new SystemEvent((short) 1));
                                                if(object.optBoolean("has_new_version", false))
                                                {
                                                    EventBus.getDefault().post(new SystemEvent((short) 110));
                                                }
                                                // This runs only when mHandler is set. Otherwise the
                                                // flag is ignored without notice. Event 112 and
                                                // event 113 below are each delayed by 2000 ms after
                                                // the response.
                                                if(object.optBoolean("link_account", false) && mHandler != null)
                                                {
                                                    mHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            EventBus.getDefault().post(new SystemEvent((short) 112));
                                                        }
                                                    }, 2000);
                                                }
                                                if(object.optBoolean("must_link_account", false) && mHandler != null)
                                                {
                                                    mHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            EventBus.getDefault().post(new SystemEvent((short) 113));
                                                        }
                                                    }, 2000);
                                                }

                                                if (object.optBoolean("show_adsfree", false))
                                                {
                                                    EventBus.getDefault().post(new SystemEvent((short) 603));
                                                }
                                                if(object.optBoolean("clear_cache", false))
                                                {
                                                    EventBus.getDefault().post(new SystemEvent((short) 604));
                                                }
                                                if(object.optBoolean("refresh_push_token", false))
                                                {
                                                    EventBus.getDefault().post(new SystemEvent((short) 605));
                                                }
                                            }

                                        }
                                    } else {
                                        // This is the only path that reports a rejected message. A
                                        // missing or null "data" gives status -1. If "data" exists
                                        // but has no "status", getInt throws, and the catch below
                                        // swallows it, so no event is posted.
                                        int error_status = response.has("data") && !response.isNull("data") ? response.getJSONObject("data").getInt("status") : -1;
                                        EventBus.getDefault().post(new SystemEvent((short) 2, error_status));
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(JsonObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
