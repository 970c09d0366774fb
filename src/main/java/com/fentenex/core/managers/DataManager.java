package com.fentenex.core.managers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.fentenex.core.model.Subscriptions;
import com.fentenex.core.model.SystemEvent;

import io.branch.referral.Branch;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds the shared API constants. Its login listener copies the handshake payload into
 * PreferenceManager and announces the outcome over EventBus.
 */
public class DataManager {

	private static final String TAG;
	private static DataManager mInstance;
	private static Context mContext;
	public RestDataManager mRestDataManager;
	private PreferenceManager mPreferenceManager;
	private Gson gson;
	private Handler mHandler;

	//API result codes
	public static final short SERVER_RESULT_CODE_OK = 0; // No problem
	public static final short SERVER_RESULT_CODE_INVALID_TOKEN = 1; // TOKEN not OK
	public static final short SERVER_RESULT_CODE_NOT_ALLOWED = 2;
	public static final short SERVER_RESULT_CODE_UNEXPECTED_ERROR = 3; // Db error or unexpected error
	public static final short SERVER_RESULT_CODE_INVALID_REQUEST = 4; // Missing fields , processing errors
	public static final short SERVER_RESULT_CODE_VELOCITY_BLOCKED = 5; // Velocity violation
	public static final short SERVER_RESULT_CODE_MOBILE_APP_VERSION_EXCEPTION = 6; // Client app version doesn't match
	public static final short SERVER_RESULT_CODE_USER_IS_GUEST = 9;
	public static final short SERVER_RESULT_CODE_REGISTER_USER_EXISTS = 10;
	/**
	 * Result codes are compared with the server's integer codes. The numbering has gaps, so new
	 * codes must match the server exactly.
	 */
	public static final short SERVER_RESULT_CODE_ERROR_WITH_POPUP = 11;

	public static final short CONTENT_TYPE_POST = 1;
	public static final short CONTENT_TYPE_PROFILE_IMAGE = 2;
	public static final short CONTENT_TYPE_GALLERY_IMAGE = 3;
	public static final short CONTENT_TYPE_POST_GALLERY_IMAGE = 4;
	public static final short CONTENT_TYPE_POST_GALLERY_VIDEO = 5;
	public static final short CONTENT_TYPE_PROFILE = 6;
	public static final short CONTENT_TYPE_CHAT_MESSAGE_REQUEST = 7;
	public static final short CONTENT_TYPE_CHAT_CONVERSATION = 8;
	public static final short CONTENT_TYPE_POST_COMMENT = 9;
	public static final short CONTENT_TYPE_STORY = 10;

	public static final String REL_COMMENT = "comment";
	public static final String REL_POST = "post";
	public static final String REL_PROFILE_IMAGE = "profile-image";
	public static final String REL_PROFILE_GALLERY = "profile-gallery";
	public static final String REL_CHAT = "chat";
	public static final String REL_GROUP_CHAT = "group-chat";
	public static final String REL_GROUP_IMAGE = "group-image";

	public static final int GENDER_NONE = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	public static final int GENDER_NONBINARY = 3;

	/**
	 * Filter values are sent to the server as they are, and the numbering is not contiguous.
	 */
	public static final short FILTER_USERS_NAME = 0;
	public static final short FILTER_USERS_BESTMATCH = 2;
	public static final short FILTER_USERS_AROUNDME = 3;
	public static final short FILTER_USERS_FOLLOWERS = 7;
	public static final short FILTER_USERS_FOLLOWING = 8;
	public static final short FILTER_USERS_I_BLOCKED = 9;
	public static final short FILTER_USERS_BYRELEVANCE = 10;
	public static final short FILTER_USERS_SUGGESTED_FOLLOW = 11;
	public static final short FILTER_USERS_GROUPCREATE = 12;
	public static final short FILTER_MEMBERS = 13;
	public static final short FILTER_PENDING = 14;
	public static final short FILTER_VIEWERS = 15;
	public static final short FILTER_STORY_VIEWERS = 16;
	public static final short FILTER_PLAYERS = 17;
	public static final short FILTER_LIKE_LIST = 18;
	public static final short FILTER_TEAMS = 19;

	public static final int ACCEPT = 1;
	public static final int DECLINE = 0;

	/**
	 * Orientation values skip 4, so they cannot be used as a dense array index.
	 */
	public static final short ORIENTATION_GAY = 1;
	public static final short ORIENTATION_BISEXUAL = 2;
	public static final short ORIENTATION_TRANSGENDER = 3;
	public static final short ORIENTATION_STRAIGHT = 5;
	public static final short ORIENTATION_LESBIAN = 6;
	public static final short ORIENTATION_OTHER = 7;
	public static final short ORIENTATION_PANSEXUAL = 8;
	public static final short ORIENTATION_ASEXUAL = 9;

	public static final String MOBILE_ORIGIN = "MobileApplication";

	/**
	 * Used as milliseconds by Handler.postDelayed, so 2000 means two seconds.
	 */
	public static final int EVENT_DELAY = 2000;

	private Map<String, Integer> mProfileChanges;
	private Map<String, Integer> mFeedItemChanges;

	/**
	 * Maps Volley failures to log lines. Statuses 401, 403 and 404 differ only in their message
	 * text.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			int statusCode = -1;
			volleyError.printStackTrace();
			if(volleyError.networkResponse != null)
			{
				statusCode = volleyError.networkResponse.statusCode;
				switch(statusCode) {
					case 401: {
						Log.e(TAG, "Error 401 on message to server: " + volleyError.getMessage() );
						break;
					}
					case 403: {
						Log.e(TAG, "Error 403 on message to server: " + volleyError.getMessage() );
						break;
					}
					case 404: {
						Log.e(TAG, "Error 404 on message to server: " + volleyError.getMessage() );
						break;
					}
					default: {
						Log.e(TAG, "General Error on message to server: " + volleyError.getMessage() );
						break;
					}
				}
			}
			else
			{
				Log.e(TAG, "Connect Error on message to server: " + volleyError.getMessage() );
			}

			// Every error ends in the same event, whichever branch logged it. The status is -1
			// when there was no HTTP response at all, so subscribers can tell a connection failure
			// from a server status.
			EventBus.getDefault().post(new SystemEvent((short) 100, statusCode));
		}
	};

	/**
	 * Handles the raw NetworkResponse of a login request. A null response is ignored without
	 * posting any event.
	 */
	private Response.Listener loginListener = new Response.Listener<NetworkResponse>() {
		@Override
		public void onResponse(final NetworkResponse response) {

			if(response != null)
			{
				Log.i(TAG, "Received Login message from server: " + response );

				try {

					// The body is decoded with the platform default charset before JSON parsing.
					// Any parse or type failure below drops into the catch. Preferences already
					// written by then stay written, and no event is posted.
					JSONObject responseJSON = new JSONObject(new String(response.data));
					if( validateServerMessage(responseJSON, "requestLogin", true) )
					{
						// If validation passes but "data" is missing or null, nothing is stored
						// and no event is posted.
						if( responseJSON.has("data") && !responseJSON.isNull("data") ) {

							JSONObject data = responseJSON.getJSONObject("data");
							mPreferenceManager.setBoolean("is_guest", data.optBoolean("is_guest", false));
							mPreferenceManager.setBoolean("first_handshake", true);
							// Every successful login resets this flag to false.
							mPreferenceManager.setBoolean("facebook_signedin", false);
							// The Branch identity is set from the same userid that is stored as
							// "uid" below.
							Branch.getInstance().setIdentity(data.optString("userid"));

							mPreferenceManager.setString("uid", data.optString("userid"));
							mPreferenceManager.setString("email", data.optString("email"));
							mPreferenceManager.setString("session_token", data.optString("token"));
							mPreferenceManager.setString("user_nickname", data.optString("nickname"));

							mPreferenceManager.setString("country_code", data.optString("country"));
							mPreferenceManager.setString("city_code", data.optString("city"));
							mPreferenceManager.setString("team", optString(data, "favorite_team_id"));
							// Falls back to "#000000" when no color is sent.
							mPreferenceManager.setString("team_color", data.optString("favorite_team_color", "#000000"));
							mPreferenceManager.setString("s3_user_url", data.optString("user_assets_url"));
							mPreferenceManager.setString("s3_asset_url", data.optString("itech_assets_url"));
							mPreferenceManager.setString("xmpp_live_stats", data.optString("live_stats_room"));
							mPreferenceManager.setString("picture_id", data.optString("picture_id"));
							// Falls back to 25 when the server omits age.
							mPreferenceManager.setInt("my_age", data.optInt("age", 25));
							mPreferenceManager.setInt("login_count", data.optInt("login_count"));
							mPreferenceManager.setBoolean("email_verified", data.optBoolean("was_email_verified"));
							mPreferenceManager.setInt("max_unverified_email_logins", data.optInt("max_unverified_email_logins"));
							mPreferenceManager.setString("environment", data.optString("env"));
							mPreferenceManager.setBoolean("invite_enabled", data.optBoolean("invite_enabled"));
							mPreferenceManager.setString("facebook_token", data.optString("fb_token"));
							mPreferenceManager.setInt("my_gender", data.optInt("gender", 0));
							mPreferenceManager.setInt("following_count", data.optInt("followings_count"));
							mPreferenceManager.setBoolean("verified", data.optBoolean("is_verified", false));
							mPreferenceManager.setBoolean("influencer", data.optBoolean("is_influencer", false));
							mPreferenceManager.setString("registration_date", data.optString("register_date"));
							mPreferenceManager.setInt("autosuggestions_delay", data.optInt("suggestiongs_delay_ms"));
							// The server count gets 1 added before it is stored. For example, 2 is
							// stored as 3, and a missing key is stored as 1.
							mPreferenceManager.setInt("autosuggestions_user_min_key", data.optInt("usertag_suggestiongs_start_chars_count") +1);
							// Uses the same +1 rule as the user-tag threshold above.
							mPreferenceManager.setInt("autosuggestions_hashtag_min_key", data.optInt("hashtag_suggestiongs_start_chars_count") +1);
							mPreferenceManager.setInt("badge_friend_count", data.optInt("invite_friends_amount"));
							mPreferenceManager.setInt("max_file_size", data.optInt("max_upload_file_size_MB"));
							mPreferenceManager.setInt("file_cache_time_days", data.optInt("local_cache_time_days"));
							// Defaults to 5 when absent.
							mPreferenceManager.setInt("multigame_scroll_sec", data.optInt("multigame_scroll_sec", 5));
							mPreferenceManager.setString("profile_permissions", data.optString("profile_permissions"));
							mPreferenceManager.setBoolean("stream_use_proxy", data.optBoolean("stream_use_proxy", false));

							// Each optional block is written only when present and non-null.
							// Otherwise the keys it would set keep whatever an earlier login
							// stored.
							if( data.has("profile_settings2") && !data.isNull("profile_settings2")) {

								JSONObject mProfileSettings = data.getJSONObject("profile_settings2");
								handleNotifSettings(mProfileSettings);
							}

							if( data.has("features") && !data.isNull("features")) {

								JSONObject features = data.getJSONObject("features");
								mPreferenceManager.setBoolean("posts_editable", features.optBoolean("editPost"));
								mPreferenceManager.setBoolean("posts_autoplay_video", features.optBoolean("autoPlay"));
								// Unlike editPost and autoPlay, which default to false, these
								// feature flags default to true when absent.
								mPreferenceManager.setBoolean("posts_mopub_enabled", features.optBoolean("mopubEnabled", true));
								mPreferenceManager.setBoolean("welcome_video_enabled", features.optBoolean("welcomeVideoEnabled", true));
								mPreferenceManager.setBoolean("streamable", features.optBoolean("streamable", true));
								mPreferenceManager.setBoolean("gamehub_enabled", features.optBoolean("gamehub_enabled", true));
								mPreferenceManager.setBoolean("subscription_enabled", features.optBoolean("subscription_enabled", true));
								mPreferenceManager.setBoolean("subscription_content_headers_enabled", features.optBoolean("subscription_content_headers_enabled", true));
								// Defaults to 50 when absent.
								mPreferenceManager.setInt("group_max_size", features.optInt("groupMaxUsers", 50));
							}

							if( data.has("ads_parameters") && !data.isNull("ads_parameters")) {

								JSONObject ads = data.getJSONObject("ads_parameters");
								// Ad switches default to true when a key is absent.
								mPreferenceManager.setBoolean("interstitial_enabled", ads.optBoolean("interstitial_enabled", true));
								mPreferenceManager.setBoolean("open_ad_enabled", ads.optBoolean("open_ad_enabled", true));
								mPreferenceManager.setBoolean("banner_enabled", ads.optBoolean("banner_enabled", true));
								mPreferenceManager.setBoolean("native_enabled", ads.optBoolean("native_enabled", true));
								// This is true when the value equals "admob", ignoring case. A
								// missing key falls back to "admob", so it is also true. Any other
								// network name stores false.
								mPreferenceManager.setBoolean("ad_network", "admob".equalsIgnoreCase(ads.optString("ad_network", "admob")));
								mPreferenceManager.setBoolean("ad_network_banner", "admob".equalsIgnoreCase(ads.optString("ad_network_banner", "admob")));
								mPreferenceManager.setBoolean("ad_network_interstitial", "admob".equalsIgnoreCase(ads.optString("ad_network_interstitial", "admob")));
								mPreferenceManager.setString("vast_url", ads.optString("vast_server_url"));
								mPreferenceManager.setInt("posts_first_ad_position", ads.optInt("first_ad_position"));
								mPreferenceManager.setInt("posts_ad_interval", ads.optInt("ads_interval"));
								mPreferenceManager.setInt("posts_ad_refresh_rate", ads.optInt("facebook_ad_refresh_rate"));
								mPreferenceManager.setInt("show_adsfree_per_interstitial", ads.optInt("show_adsfree_per_interstitial", 0));
								mPreferenceManager.setInt("show_adsfree_per_native", ads.optInt("show_adsfree_per_native", 0));
								// Defaults to 7200 when absent.
								mPreferenceManager.setInt("min_time_between_popups_minutes", ads.optInt("min_time_between_popups_minutes", 7200));

								if (ads.has("interstitial_enabled_map") && !ads.isNull("interstitial_enabled_map")) {

									JSONObject mMap = ads.getJSONObject("interstitial_enabled_map");
									// Each per-screen interstitial flag defaults to true when
									// absent.
									mPreferenceManager.setBoolean("interstitial_home_enabled", mMap.optBoolean("interstitial_home_enabled", true));
									mPreferenceManager.setBoolean("interstitial_discover_enabled", mMap.optBoolean("interstitial_discover_enabled", true));
									mPreferenceManager.setBoolean("interstitial_premium_enabled", mMap.optBoolean("interstitial_premium_enabled", true));
									mPreferenceManager.setBoolean("interstitial_fixtures_enabled", mMap.optBoolean("interstitial_fixtures_enabled", true));
									mPreferenceManager.setBoolean("interstitial_people_enabled", mMap.optBoolean("interstitial_people_enabled", true));
									mPreferenceManager.setBoolean("interstitial_story_enabled", mMap.optBoolean("interstitial_story_enabled", true));
									mPreferenceManager.setBoolean("interstitial_stream_enabled", mMap.optBoolean("interstitial_stream_enabled", true));
									mPreferenceManager.setBoolean("interstitial_video_enabled", mMap.optBoolean("interstitial_video_enabled", true));
									mPreferenceManager.setBoolean("interstitial_video_chat_enabled", mMap.optBoolean("interstitial_video_chat_enabled", true));
								}
							}

							if( data.has("subscriptions") && !data.isNull("subscriptions")) {

								// The subscriptions object is kept as raw JSON text in
								// preferences. It is also parsed with Gson into a model that is
								// posted right away.
								mPreferenceManager.setString("subscriptions", data.optString("subscriptions"));

								JSONObject subscriptions = data.optJSONObject("subscriptions");
								Subscriptions mModel = gson.fromJson(subscriptions.toString(), Subscriptions.class);
								EventBus.getDefault().post(mModel);
							}

							if( data.has("static_contents") && !data.isNull("static_contents")) {

								JSONObject stat = data.getJSONObject("static_contents");
								mPreferenceManager.setString("static_guide_url", stat.optString("guide_url"));
								mPreferenceManager.setString("static_welcome_url", stat.optString("welcome_video_url"));
								mPreferenceManager.setString("static_shop_url", stat.optString("shop_url"));
								mPreferenceManager.setString("radio_url", stat.optString("radio_url"));
								mPreferenceManager.setString("radio_channel_name", stat.optString("radio_channel_name"));
								mPreferenceManager.setString("fixtures_url_2", stat.optString("fixtures_url_2"));
								mPreferenceManager.setString("mini_scorecard_url", stat.optString("mini_scorecard_url"));
							}

							if( data.has("chat_parameters") && !data.isNull("chat_parameters")) {

								JSONObject chat = data.getJSONObject("chat_parameters");
								mPreferenceManager.setString("chat_server", chat.optString("chat_server"));
								mPreferenceManager.setString("chat_server_servicename", chat.optString("service_name"));
								mPreferenceManager.setString("chat_resource", chat.optString("resource"));
								mPreferenceManager.setInt("chat_server_port", chat.optInt("chat_server_port"));
								mPreferenceManager.setInt("chat_connect_retries", chat.optInt("connect_retries"));
								mPreferenceManager.setInt("chat_connect_timeout_ms", chat.optInt("connect_timeout_ms"));
								mPreferenceManager.setInt("chat_typing_delay_ms", chat.optInt("typing_delay_ms"));
							}

							if( data.has("stream_provider") && !data.isNull("stream_provider")) {

								JSONObject provider = data.getJSONObject("stream_provider");
								mPreferenceManager.setString("provider_name", provider.optString("provider_name"));
								mPreferenceManager.setString("app_id", provider.optString("app_id"));
								mPreferenceManager.setString("app_token", provider.optString("app_token"));
							}

							if( data.has("update_version_params") && !data.isNull("update_version_params")) {

								JSONObject update = data.getJSONObject("update_version_params");
								mPreferenceManager.setString("update_title", update.optString("update_title"));
								mPreferenceManager.setString("update_text", update.optString("update_text"));
								mPreferenceManager.setString("update_button", update.optString("update_button"));
							}

							// Update Handshake
							if( data.optBoolean("must_upgrade", false) ) {
								// A forced upgrade returns before the login event. None of the
								// follow-up events below are posted in that case.
								EventBus.getDefault().post(new SystemEvent((short) 111));
							}
							else {
								// This is posted sticky, so subscribers that register after login
								// still receive it. The code depends on is_guest.
								EventBus.getDefault().postSticky(new SystemEvent(data.optBoolean("is_guest", false) ? (short) 601 : (short) 1 ) );

								if( data.optBoolean("has_new_version", false) ) {
									EventBus.getDefault().post(new SystemEvent((short) 110));
								}

								// The event is delayed by EVENT_DELAY. When mHandler is null, it
								// is silently skipped.
								if( data.optBoolean("link_account", false) && mHandler != null ) {

									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											EventBus.getDefault().post(new SystemEvent((short) 112));
										}
									}, EVENT_DELAY);

								}

								// Follows the same rule as link_account: delayed, and skipped when
								// mHandler is null.
								if( data.optBoolean("must_link_account", false) && mHandler != null ) {

									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											EventBus.getDefault().post(new SystemEvent((short) 113));
										}
									}, EVENT_DELAY);

								}

								if( data.optBoolean("show_adsfree", false) ) {
									EventBus.getDefault().post(new SystemEvent((short) 603));
								}

								if( data.optBoolean("clear_cache", false) ) {
									EventBus.getDefault().post(new SystemEvent((short) 604));
								}

							}
						}

					} else { // Invalid response

						// Stays -1 when the failed response has no "data". If "data" is present
						// without "status", optInt gives 0.
						int statusCode = -1;
						if( responseJSON.has("data") && !responseJSON.isNull("data") ) {

							JSONObject data = responseJSON.getJSONObject("data");
							statusCode = data.optInt("status");
						}

						// Failed logins are posted non-sticky, unlike the success event.
						EventBus.getDefault().post(new SystemEvent((short) 2, statusCode));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};


}
