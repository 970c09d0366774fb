package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fentenex.core.R;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.BallByBall;
import com.fentenex.core.model.Captcha;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ChatConversations;
import com.fentenex.core.model.City;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.Event;
import com.fentenex.core.model.Events;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.Game;
import com.fentenex.core.model.Games;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.GroupRequest;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.GroupSuggestions;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.HashtagLists;
import com.fentenex.core.model.Matches;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.MomentOwnerItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.NotificationItem;
import com.fentenex.core.model.Notifications;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.Scoreboard;
import com.fentenex.core.model.SearchResults;
import com.fentenex.core.model.Standings;
import com.fentenex.core.model.Stories;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.Subscriptions;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.TeamStats;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UpdateItem;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.model.UrlMetaDataWrapper;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.core.utility.Volley.VolleyMultipartRequest;
import com.fentenex.core.utility.Volley.VolleyMultipartRequest.DataPart;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;

import io.branch.referral.Branch;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataManager - Manages the REST calls
 * Handles validation of requests and data
 */
/**
 * Sends the login-parameters request and copies the server's reply into preferences and EventBus
 * events.
 */
/**
 * Builds the JSON bodies for the account, login and device endpoints and queues them on
 * mRestDataManager; results reach the UI only as SystemEvent posts on the default EventBus.
 * Authenticated calls read "session_token" and "uid" from preferences when the body is built, so a
 * call made right after logout sends empty strings.
 */
// Request methods that build JSON payloads, send them through the REST layer and post the outcome as events.
/**
 * Each request method posts a JSON body to an "API/..." path through the REST queue and returns
 * nothing. Results reach callers only as EventBus events. Parse failures are printed and
 * swallowed, so a failed parse just means no event.
 */
/**
 * Builds JSON POST requests, queues them on mRestDataManager and publishes parsed replies on the
 * default EventBus instead of returning them. Each body carries "ts" in epoch milliseconds,
 * "userid" and, when the app version can be read, "mobile_version". A reply is parsed only after
 * validateServerMessage accepts it, and a parse exception is printed and dropped without posting
 * any event.
 */
/**
 * Builds JSON POST bodies carrying ts, userid, token and mobile_version, queues them through
 * mRestDataManager, and publishes parsed replies on the default EventBus. Methods return nothing.
 * Build and parse errors are printed and swallowed, so a failed call shows up only as a missing
 * event.
 */
/**
 * Sends the app's REST calls as JSON POST requests and hands results to subscribers through the
 * default EventBus instead of returning them. Every request body carries "ts", "userid", "token"
 * and, when the package info can be read, "mobile_version".
 */
/**
 * Builds and queues JSON POST calls to the backend and reports their outcomes through the default
 * EventBus, either as SystemEvent codes or as the parsed model objects. All network work is handed
 * to mRestDataManager; nothing here blocks or returns a result to the caller.
 */
/**
 * Wraps each feed and profile API call. Each method builds a JSON POST body with ts, the saved
 * session token and uid, and the app version, then queues it on mRestDataManager. The outcome is
 * posted to the default EventBus, so no method returns a result and callers subscribe for the
 * posted events or objects.
 */
/**
 * Handles requests and responses to the data services.
 */
/**
 * Sends profile requests over Volley. Each method builds a JSON body with ts, the session token,
 * the uid and the app version, queues it through mRestDataManager, and reports results by posting
 * on the default EventBus. Transport errors go to errorListener, not to these success listeners.
 */
/**
 * Sends account, profile, subscription and support requests to the server. Each request is a JSON
 * POST body carrying "ts", the stored session token and uid, and the app version. It is queued
 * through mRestDataManager, and the outcome reaches the UI as EventBus posts rather than return
 * values.
 */
/**
 * Builds JSON POST bodies carrying the session token and user id from preferences, queues them
 * through mRestDataManager, and reports results on the default EventBus as parsed lists or
 * SystemEvent codes. No public method throws: a failure while building the request is printed and
 * the request is not queued.
 */
/**
 * Builds JSON POST bodies for the server endpoints and reports every result through EventBus
 * posts; no method returns data to its caller. Every body carries ts, token and userid, plus
 * mobile_version when the package lookup succeeds.
 */
/**
 * Each request method builds a JSON body with ts, token, userid and, when available,
 * mobile_version, then queues a POST. Results reach callers only as EventBus events; no method
 * returns a value. Which event is posted, if any, on failure differs per method and is noted at
 * each listener.
 */
/**
 * Builds token-authenticated JSON POST requests, hands them to mRestDataManager, and republishes
 * parsed replies on the default EventBus. Every body carries "ts" (milliseconds since the epoch
 * from System.currentTimeMillis), "token" and "userid". A missing stored token or uid is sent as
 * an empty string, so the request still goes out.
 */
/**
 * Builds JSON request payloads, sends them through the REST queue and posts the parsed
 * replies on the event bus.
 */
/**
 * Issues server requests through mRestDataManager and reports each outcome on the default
 * EventBus. It also copies server-sent notification settings into mPreferenceManager. Every
 * request body carries ts, token and userid, and also mobile_version when the package info can be
 * read.
 */
/**
 * Turns raw text with embedded user mentions into display text, and records each mention as a
 * UserLink on the model object that owns the text.
 */
/**
 * Holds the shared API constants. Its login listener copies the handshake payload into
 * PreferenceManager and announces the outcome over EventBus.
 */
public class DataManager {

    /**
     * For debug purposes only
     */
	/**
	 * LOG tag
	 */
    private static final String TAG = DataManager.class.getSimpleName();
	private static DataManager mInstance;
    /**
     * Used for the package manager, display metrics and the window service when building payloads.
     */
	// context
    /**
     * Static, so every instance reads the package version through the same context.
     */
    /**
     * Static, so it is shared by every instance. The shown code uses it only for package manager
     * lookups.
     */
	/**
	 * Static, so every DataManager instance reads the package version from the same context.
	 */
    /**
     * Static, so every instance shares it. Each request reads the package version through it. If
     * it is null, the NullPointerException skips the inner catch and lands in the method's outer
     * catch, and that request is never queued.
     */
    /**
     * Static, so it is shared by every instance; the request methods use it only to look up this
     * app's own package name and version.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static Context mContext;
	public RestDataManager mRestDataManager;
	// get preferences manager
    // Data Managers
	private PreferenceManager mPreferenceManager;
    /**
     * Used only inside response listeners. If it is null, the NullPointerException is caught there
     * and nothing is posted.
     */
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

    //Keep track of changes to profile without actually reloading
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


    /**
     * Singleton access point
     */
    public static DataManager getInstance(Context context) {
        // Only the first call builds the instance. Later calls just replace the static context, so
        // the managers fetched in initManager keep the first context they were given.
        if (mInstance == null) mInstance = new DataManager(context);
        else mContext = context;

        return mInstance;
    }
    private DataManager(Context context) {
        mContext = context;
        initManager();
    }

    private void initManager() {

        mPreferenceManager = PreferenceManager.getInstance(mContext);
        mRestDataManager = RestDataManager.getInstance(mContext);
        gson = new Gson();


        // A Handler needs a Looper on the calling thread. On a thread without one mHandler stays
        // null, which is why killManager checks it.
        if (Looper.myLooper() != null) {
            mHandler = new Handler();
        }
    }


    public void killManager()
    {
        Log.w(TAG, "killManager on DataManager called");
        if (mRestDataManager != null)
            mRestDataManager.killManager();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }


        if (mContext != null)
        {
            mContext = null;
        }

        // Clearing the singleton makes the next getInstance build a fresh manager and run
        // initManager again.
        mInstance = null;
    }


    /**
     * Only code 0 returns true. A missing "code", an unlisted code, a null response or any thrown
     * exception all end in false, so callers must treat false as a failure of any kind.
     */
    private boolean validateServerMessage(JSONObject response, String sourceMethod, boolean dropEvent)
    {

        try {

            // The maintenance flag is checked before the code and posts its sticky event whatever
            // the code is, even on a successful response.
            if (response.optBoolean("is_maintenance", false)) {
                EventBus.getDefault().postSticky(new SystemEvent((short) 99));
            }


            if (response.has("code")) {
                switch (response.getInt("code")) {
                    case 0:
                        return true;
                    case 1:
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - SERVER_RESULT_CODE_INVALID_TOKEN");
                        // Clears the stored "first_handshake" flag. The event is sticky so that a
                        // subscriber registering after this call still receives it.
                        mPreferenceManager.setBoolean("first_handshake", false);
                        if (dropEvent)
                            EventBus.getDefault().postSticky(new SystemEvent((short) 95));
                        return false;
                    case 2:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 92));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - NOT_ALLOWED");
                        return false;
                    case 3:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 93));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " -UNEXPECTED_ERROR");
                        return false;
                    case 4:
                        // The event is posted only when "data" is absent or null. The log line and
                        // the false result apply either way.
                        if (!response.has("data") || response.isNull("data"))
                            if (dropEvent)
                                EventBus.getDefault().post(new SystemEvent((short) 90));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - INVALID_REQUEST");
                        return false;
                    case 5:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 94));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - VELOCITY_BLOCKED");
                        return false;
                    case 6:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 91));
                        Log.e(TAG, "validateServerMessage - MOBILE_APP_VERSION_EXCEPTION");
                        return false;
                    case 9:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 96));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - USER_IS_GUEST");
                        return false;
                    case 10:
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 97));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - REGISTER_USER_EXISTS");
                        return false;
                    case 11:
                        // This is the only case that forwards the response's "data" string with
                        // the event.
                        if (dropEvent)
                            EventBus.getDefault().post(new SystemEvent((short) 98, (response != null)?response.optString("data"):null));
                        Log.e(TAG, "validateServerMessage - " + sourceMethod + " - SERVER_RESULT_CODE_ERROR_WITH_POPUP");
                        return false;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Null or empty parts yield BASE_URL alone. Parts are joined without encoding:
     * ["API/Core/GuestLogin"] gives BASE_URL + "/API/Core/GuestLogin".
     */
    private String buildURL(List<String> parts) {

        StringBuilder sb = new StringBuilder();
        sb.append(RestDataManager.BASE_URL);
        if (parts != null && parts.size() > 0) {
            sb.append("/");
            sb.append(TextUtils.join("/", parts));
        }
        return sb.toString();
    }
    public void addProfileChange(String change, int visible)
    {
        if (mProfileChanges == null)
            mProfileChanges = new HashMap<>();

        mProfileChanges.put(change, visible);
    }
    /**
     * Returns -1 when nothing was recorded, so a stored -1 cannot be told apart from an absent
     * entry. A repeated key overwrites the earlier value.
     */
    public int getProfileChange(String change)
    {
        if ((mProfileChanges != null) && mProfileChanges.containsKey(change))
        {
            return mProfileChanges.get(change);
        }
        else
            return -1;
    }
    public void addFeedITemChange(String change, int visible)
    {
        if (mFeedItemChanges == null)
            mFeedItemChanges = new HashMap<>();

        mFeedItemChanges.put(change, visible);
    }
    /**
     * Returns -1 when nothing was recorded, the same rule as getProfileChange.
     */
    public int getFeedItemChange(String change)
    {
        if ((mFeedItemChanges!= null) && mFeedItemChanges.containsKey(change))
        {
            return mFeedItemChanges.get(change);
        }
        else
            return -1;
    }







    public void requestGuestLogin(String deviceId, Location location) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("API/Core/GuestLogin");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("origin", "MobileApplication");
            json.put("device_id", deviceId);
            // The device id is saved before the request is even built, so it is stored even if the
            // request later fails.
            mPreferenceManager.setString("uuid",deviceId);
            Log.e(TAG,"logging in with device_id="+deviceId);


            json.put("is_android", true);
            json.put("is_ios", false);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("os", Build.VERSION.SDK_INT);
            json.put("screen_dpi", ((int)mContext.getResources().getDisplayMetrics().density * 160.0F));
            json.put("device_model",Build.MODEL );
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            json.put("screen_resolution", display.getWidth() + "X" + display.getHeight());

            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            } else {
                // Without a fix, the last stored coordinates are sent as strings, or "" if none
                // were stored, so the server may see a number or a string here.
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;

                json.put("mobile_version",version);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            json.put("lang", Locale.getDefault().toString());

            // The whole JSON body goes as a single form field named "parameters". Any exception
            // before this point means no request is queued at all.
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, buildURL(parts), loginListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("parameters", json.toString());
                    return params;
                }

                @Override
                protected Map<String, DataPart> getByteData() {
                    return new HashMap<>();
                }
            };
            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void requestPhoneLogin(String phone, String deviceId, Location location)
    {
         // Passing gender 0 keeps "gender" out of the body, since only values above 0 are sent.
         // With org.json, putting a null value removes the key, so the null fields are omitted
         // rather than sent as null.
         requestPhoneLogin(phone, null,null, null, null, null, null, null, null, null, 0, null, deviceId, location);
    }

    public void requestPhoneLogin(String phone, String nickname, String firstname, String lastname, Date birthdate, String country, String state, String city, String about, String email, int gender, Uri imageUri, String deviceId, Location location) {
        try {
            List<String> parts = new ArrayList<>();
            parts.add("API/Core/PhoneLogin");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("phone_number", phone);
            json.put("nick_name", nickname);
            json.put("first_name", firstname);
            json.put("last_name", lastname);
            // The stored team is skipped when it is empty, null or the literal text "null" in any
            // case.
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team", null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team", null)) )
            {
                json.put("team_id", mPreferenceManager.getString("team", null));
            }
            if (birthdate != null )
                json.put("birthdate", TimeFormats.FORMATTERUTC.format(birthdate));
            json.put("country", country);
            json.put("state", state);
            json.put("city_id", city);
            json.put("about", about);
            json.put("email_text", email);
            if (gender > 0) {
                json.put("gender", gender);
            }
            json.put("interface_lang", Locale.getDefault().toString());

            json.put("is_android", true);
            json.put("is_ios", false);
            // This is sent as true whether or not a location was given.
            json.put("gps_enabled", true);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("os", Build.VERSION.SDK_INT);
            json.put("device_model", Build.MODEL);
            json.put("screen_dpi",((int)mContext.getResources().getDisplayMetrics().density * 160.0F));
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            json.put("screen_resolution", display.getWidth() + "X" + display.getHeight());
            json.put("device_id", deviceId);
            mPreferenceManager.setString("uuid", deviceId);

            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            } else {
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version", version);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "requestPhoneLogin "+json);

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, buildURL(parts), loginListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("parameters", json.toString());
                    return params;
                }

                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<String, DataPart>();
                    // The image file is read only when getByteData is called, not when the request
                    // is queued.
                    if (imageUri != null)
                        params.put("image", new DataPart("image.jpg", getByteArray(imageUri), "image/jpeg"));
                    return params;
                }
            };

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Reads the file at the image URI into a byte[]
     */
    private byte[] getByteArray(Uri mUri)
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try (FileInputStream fis = new FileInputStream(new File(mUri.getPath())))
        {
            byte[] buf = new byte[1024];
            int n;
            while (-1 != (n = fis.read(buf))) {
                bo.write(buf, 0, n);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return bo.toByteArray();
    }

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
    /**
     * Registers or logs in with a Facebook profile. userProfile must carry "id", "name",
     * "first_name" and "last_name"; if any is missing, getString throws, the outer catch posts
     * SystemEvent 8 and no request is queued. "email" is optional.
     */
    public void requestFacebookRegister(final JSONObject userProfile,final String access_token,final String country  ,final  String state ,final String city,final String about ,final Date birthdate,final  int gender ,final Uri photo_url ,final  String device_id ,final
    Location location) {
        try {

            List<String> path = new ArrayList<>();
            path.add("API/Core/FacebookLogin");
            final JSONObject json = new JSONObject();

            // Every body carries the send time in epoch milliseconds under "ts".
            json.put("ts", System.currentTimeMillis());
            json.put("access_token", access_token);
            json.put("fb_user_id", userProfile.getString("id"));
            json.put("nick_name", userProfile.getString("name"));
            json.put("first_name", userProfile.getString("first_name"));
            json.put("last_name", userProfile.getString("last_name"));
            if (userProfile.has("email"))
                json.put("email_text", userProfile.getString("email"));
            // The stored team can be the literal text "null" as well as empty, so both are skipped
            // to keep a bogus team_id out of the body.
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team",null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team",null)))
                json.put("team_id", mPreferenceManager.getString("team",null));
            if(photo_url != null)  json.put("img_url",photo_url.toString());
            json.put("origin", "MobileApplication");
            // Zero or negative gender leaves the key out rather than sending it.
            if(gender > 0)json.put("gender",gender);
            json.put("interface_lang", Locale.getDefault().toString());
            // Android's JSONObject.put removes the key when the value is null, so a null country,
            // state, city, about or device_id is simply absent from the body.
            json.put("country", country);
            json.put("state", state);
            json.put("city_id", city);
            json.put("about", about);
            if(birthdate != null)json.put("birthdate", TimeFormats.FORMATTERUTC.format(birthdate));
            json.put("device_id", device_id);
            // The device id is stored before the request is queued, so it stays saved even when
            // the login fails.
            mPreferenceManager.setString("uuid",device_id);
            json.put("is_android", true);
            json.put("is_ios", false);
            json.put("manufacturer",android.os.Build.MANUFACTURER);
            json.put("os",android.os.Build.VERSION.SDK_INT);
            json.put("screen_dpi",(int)mContext.getResources().getDisplayMetrics().density * 160.0F);
            json.put("device_model",android.os.Build.MODEL);
            WindowManager windowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Sent as width, capital X, height, e.g. "1080X1920".
            json.put("screen_resolution",display.getWidth() + "X" + display.getHeight());
            // A live fix is sent as numbers; otherwise the last stored coordinates are sent as
            // strings, or "" when none were stored, so the server can get either type.
            if(location != null) {
                json.put("latitude",location.getLatitude());
                json.put("longitude",location.getLongitude());
            }
            else {
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            // A missing package entry only drops mobile_version; the request is still sent.
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "FacebookLogin - sending request");


            // Sent as multipart: the whole JSON travels as one form field named "parameters", next
            // to an optional image part.
            mRestDataManager.addRequestToQueue(new VolleyMultipartRequest(Request.Method.POST, buildURL(path),
                    loginListener,errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("parameters", json.toString());
                    return params;
                }

                @Override
                protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                    Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();

                    // When the photo is not uploaded here, only img_url in the JSON carries it.
                    if(photo_url != null) {
                        // Do not set imageDataPart if image uri is pointing to FB url
                        if(!photo_url.toString().contains("graph.facebook.com")) {
                            params.put("image", new DataPart("image.jpg", getByteArray(photo_url), "image/jpeg"));
                        }
                    }

                    return params;
                }
            },false);
        } catch (Exception e) {
            // Any failure while building or queuing the request ends up here.
            EventBus.getDefault().post(new SystemEvent((short) 8) );
            e.printStackTrace();
        }
    }

    /**
     * Copies the fields out of the signed-in account and delegates; acct must not be null. A null
     * id token or name ends up as a missing key, as described at the put calls below.
     */
    public void requestGoogleRegister(GoogleSignInAccount acct,final String country  ,final  String state ,final String city,final String about ,final Date birthdate,final  int gender ,final Uri photo_url ,final  String device_id ,final
    Location location){
        requestGoogleRegister(acct.getId(),acct.getIdToken(),acct.getDisplayName(),acct.getGivenName(),acct.getFamilyName(),acct.getEmail(),country,
                state,city,about,birthdate,gender,photo_url,device_id,location);
    }

    /**
     * Same body and multipart layout as the Facebook path, keyed by google_user_id and
     * identity_token; email_text is always put, so a null email just leaves the key out.
     */
    public void requestGoogleRegister(final String google_user_id,final  String identity_token ,final String display_name ,final  String firstname ,final String surname,final String email,final String country  ,final  String state ,final String city,final String about ,final Date birthdate,final  int gender ,final Uri photo_url ,final  String device_id ,final
    Location location){
        try {

            List<String> path = new ArrayList<>();
            path.add("API/Core/GoogleLogin");
            final JSONObject json = new JSONObject();

            json.put("ts", System.currentTimeMillis());
            json.put("identity_token",identity_token);
            json.put("google_user_id", google_user_id);
            json.put("nick_name", display_name);
            json.put("first_name", firstname);
            json.put("last_name", surname);
            json.put("email_text", email);
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team",null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team",null)))
                json.put("team_id", mPreferenceManager.getString("team",null));
            if(photo_url != null)  json.put("img_url",photo_url.toString());
            json.put("origin", "MobileApplication");
            if(gender > 0)json.put("gender",gender);
            json.put("interface_lang", Locale.getDefault().toString());
            json.put("country", country);
            json.put("state", state);
            json.put("city_id", city);
            json.put("about", about);
            if(birthdate != null)json.put("birthdate", TimeFormats.FORMATTERUTC.format(birthdate));
            json.put("device_id", device_id);
            mPreferenceManager.setString("uuid",device_id);
            json.put("is_android", true);
            json.put("is_ios", false);
            json.put("manufacturer",android.os.Build.MANUFACTURER);
            json.put("os",android.os.Build.VERSION.SDK_INT);
            json.put("screen_dpi",(int)mContext.getResources().getDisplayMetrics().density * 160.0F);
            json.put("device_model",android.os.Build.MODEL);
            WindowManager windowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            json.put("screen_resolution",display.getWidth() + "X" + display.getHeight());
            if(location != null) {
                json.put("latitude",location.getLatitude());
                json.put("longitude",location.getLongitude());
            }
            else {
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "requestGoogleRegister - sending request");


            // As in the Facebook path, JSON goes in the "parameters" field and the photo is
            // attached only when the URI is not a Google-hosted one.
            mRestDataManager.addRequestToQueue(new VolleyMultipartRequest(Request.Method.POST, buildURL(path),
                    loginListener,errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("parameters", json.toString());
                    return params;
                }

                @Override
                protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                    Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();

                    if(photo_url != null) {
                        // Do not set imageDataPart if image uri is pointing to Google url
                        if(!photo_url.toString().contains("googleusercontent")) {
                            params.put("image", new DataPart("image.jpg", getByteArray(photo_url), "image/jpeg"));
                        }
                    }

                    return params;
                }
            },false);
        } catch (Exception e) {
            // Build or queue failures post SystemEvent 6 here, not 8 as on the Facebook path.
            EventBus.getDefault().post(new SystemEvent((short) 6) );
            e.printStackTrace();
        }
    }

    /*
    * Requests an auth SMS for the phone number.
    */
    public void requestSendAuthSMS(String phoneNumber) {

        // Nothing is posted when building fails here, so listeners get no event in that case.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Auth/SendSMS");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("phone_number", phoneNumber);
            json.put("is_android", true);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "SendSMS - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestSendAuthSMS message from server: " + response);

                        // The third argument matches the other authenticated calls in this class.
                        boolean okStatus = validateServerMessage(response, "requestSendAuthSMS",true);
                        if(okStatus) {
                            try {
                                // Only a true "data" value posts 302. A missing, false or
                                // non-boolean value, or a failed validation, falls through to 303;
                                // getBoolean also accepts the strings "true" and "false".
                                if (response.has("data") && response.getBoolean("data")) {
                                    EventBus.getDefault().post(new SystemEvent((short) 302));
                                    return;
                                }
                            } catch(JSONException jsonEx) {
                                jsonEx.printStackTrace();
                            }
                        }
                        // Reached for every non-null response that did not return above; a null
                        // response posts nothing.
                        EventBus.getDefault().post(new SystemEvent((short) 303));
                    }
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Sends auth SMS verify param.
    */
    public void requestSendVerifySMS(String phoneNumber, String smsVerifyParam) {

        // Unlike the send call, every failure path here posts 307, including a null response and a
        // failed build.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Auth/VerifySMSCode");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("phone_number", phoneNumber);
            json.put("code", smsVerifyParam);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestSendVerifySMS message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestSendVerifySMS",true);
                        if(okStatus) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // Throws when "data" is not an object; the catch then leads to
                                    // 307.
                                    JSONObject data = response.getJSONObject("data");
                                    // Read before the success check so the flag can ride on the
                                    // 306 event; it defaults to false when absent.
                                    boolean isRegistered = data.optBoolean("is_registered", false);
                                    // Only an explicit true verify_succeeded posts 306; a response
                                    // with is_registered alone still posts 307.
                                    if (data.has("verify_succeeded") && data.optBoolean("verify_succeeded")) {
                                        EventBus.getDefault().post(new SystemEvent((short) 306, null, isRegistered));
                                        return;
                                    }
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 307));
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 307));
        }
    }

    /*
   * Adds an email account to current user
   */
    public void requestAddEmailAccount(String email, String code, String deviceId) {

        // Success posts 114; every other outcome of a response posts 115 with an error text. Build
        // failures post nothing.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Core/AddEmailAccount");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("email_text", email);
            json.put("code", code);
            json.put("device_id", deviceId);

            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "requestAddEmailAccount - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String errorMsg = "";
                    if(response != null) {
                        Log.i(TAG, "Received requestAddEmailAccount message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestAddEmailAccount",true);
                        if(okStatus) {
                            EventBus.getDefault().post(new SystemEvent((short) 114));
                            return;
                        } else if (response.has("data") && !response.isNull("data") ){
                            // On a failed validation, the "data" field, converted to text by
                            // optString, becomes the error message; otherwise the message stays
                            // "".
                            errorMsg = response.optString("data","");
                        }
                    }
                    // A null response also reaches this point and posts 115 with an empty message.
                    EventBus.getDefault().post(new SystemEvent((short) 115, errorMsg ));
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
* Adds an google account to current user
*/
    public void requestAddGoogleAccount(final String google_user_id,final  String identity_token  ) {
        // Same 114/115 outcome rules as requestAddEmailAccount.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Core/AddGoogleAccount");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("google_user_id", google_user_id);
            json.put("identity_token", identity_token);
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "requestAddGoogleAccount - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String errorMsg = "";
                    if(response != null) {
                        Log.i(TAG, "Received requestAddGoogleAccount message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestAddGoogleAccount",true);
                        if(okStatus) {
                            EventBus.getDefault().post(new SystemEvent((short) 114));
                            return;
                        } else if (response.has("data") && !response.isNull("data") ){
                            errorMsg = response.optString("data","");
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 115, errorMsg ));
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
* Adds an Facebook account to current user
*/
    public void requestAddFacebookAccount(final String fb_user_id,final  String access_token  ) {
        // Same 114/115 outcome rules as requestAddEmailAccount; this body also sends origin.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Core/AddFacebookAccount");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("fb_user_id", fb_user_id);
            json.put("access_token", access_token);
            json.put("origin", "MobileApplication");
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "requestAddFacebookAccount - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String errorMsg = "";
                    if(response != null) {
                        Log.i(TAG, "Received requestAddFacebookAccount message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestAddFacebookAccount",true);
                        if(okStatus) {
                            EventBus.getDefault().post(new SystemEvent((short) 114));
                            return;
                        } else if (response.has("data") && !response.isNull("data") ){
                            errorMsg = response.optString("data","");
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 115, errorMsg ));
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
    * Sends the logout request.
    */
    public void requestLogout() {

        // Local session data is cleared only after the server confirms; a rejected or null
        // response leaves the user signed in and posts no event.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<String>();
            path.add("API/Core/Logout");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestLogout message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestLogout",true);
                        if(okStatus) {
                            // clear the stored user session before posting the logout event
                            Branch branch = Branch.getInstance();
                            branch.logout();
                            mPreferenceManager.setString("email", "");
                            mPreferenceManager.setString("uid", "");
                            mPreferenceManager.setString("session_token", "");
                            mPreferenceManager.setString("user_nickname", "");
                            mPreferenceManager.setBoolean("first_handshake", false);
                            mPreferenceManager.setBoolean("facebook_signedin", false);
                            mPreferenceManager.setString("preffered_country", "");
                            mPreferenceManager.setString("preffered_country_code", "");
                            mPreferenceManager.setString("preffered_city", "");
                            mPreferenceManager.setString("preffered_city_code", "");
                            mPreferenceManager.setString("preffered_state", "");
                            mPreferenceManager.setInt("following_count", 0);
                            // Reset to false, so the next start is treated as not a guest until
                            // set again.
                            mPreferenceManager.setBoolean("is_guest", false);
                            // Posted last so subscribers already see the cleared preferences.
                            EventBus.getDefault().post(new SystemEvent((short) 3));
                        }
                    }
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /*
 * Sends the facebook connect request to the server with FB user access token.
 */
    public void requestFacebookConnect(String accessToken,String userId) {

        // An accepted response posts SystemEvent 7 with an int status; a rejected one posts 8; a
        // null response posts nothing.
        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<>();
            path.add("API/Profiles/ConnectFacebook");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("fb_token", accessToken);
            json.put("fb_user_id", userId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "requestFacebookConnect - sending request");
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestFacebookConnect message from server: " + response);

                        boolean okStatus = validateServerMessage(response, "requestFacebookConnect",true);
                        if(okStatus) {
                            // Used when "data" is absent, null or not convertible to an int;
                            // getInt also accepts numeric strings such as "2".
                            int status = 3;
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    status = response.getInt("data");
                                }
                            } catch (JSONException jsonEx) {
                                jsonEx.printStackTrace();
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 7,status));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 8));
                        }
                    }
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the push registration id for this device. The response is only logged, so no event
     * tells the caller whether the server accepted it.
     */
    public void requestUpdateGCMKey(final String gcmKey, String deviceId) {

        // Stored before the request is built, so the key is kept locally even if building, sending
        // or the server fails.
        mPreferenceManager.setString("apn_key",gcmKey);

        try {

            // Add portion of the resource to the path
            List<String> path = new ArrayList<>();
            path.add("API/MobileAPI/UpdateDevicePushRegistrationId");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("device_id", deviceId);
            json.put("registration_id", gcmKey);
            try {

                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                json.put("mobile_version",version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "requestUpdateGCMKey - sending request");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        Log.i(TAG, "Received requestUpdateGCMKey message from server: " + response);
                    }
                }
            };

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(path), json,
                    responseListener, errorListener),false);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the stored session identifiers and the app version. The reply is only logged. Missing
     * preferences are sent as empty strings.
     */
    public void requestSendPong() {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/PingBack");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("token", mPreferenceManager.getString("session_token", ""));
            jObj.put("userid", mPreferenceManager.getString("uid", ""));
            jObj.put("fb_user_id", mPreferenceManager.getString("facebook_id", ""));
            jObj.put("email", mPreferenceManager.getString("email", ""));
            // If the package lookup fails, the request is still sent, just without mobile_version.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
                final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                        jObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response!=null) {
                            Log.i(TAG, "Received requestSendPong message from server: " + response);
                        }
                    }
                },
                        this.errorListener
                );
                mRestDataManager.addRequestToQueue(volleyCustomRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
	* API/Core/GetAssetsUrl
	*/
    public void requestAssetsURL() {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/GetAssetsUrl");
            final JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            // Logged before mobile_version is added, so the log line never shows it.
            Log.w(TAG, "Sending requestAssetsURL message to server: " + jObj.toString());
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestAssetsURL message from server: " + response);
                        // Nothing is posted on any path. Callers learn the result only through the
                        // stored preferences.
                        if (validateServerMessage(response,"requestAssetsURL",true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    // optString returns "" for a missing key, so a reply without
                                    // one of these fields overwrites the stored URL with an empty
                                    // string.
                                    mPreferenceManager.setString("s3_asset_url", jObj2.optString("itech_assets_url"));
                                    mPreferenceManager.setString("s3_user_url", jObj2.optString("user_assets_url"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            },this.errorListener);
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
	* API/Auth/SendRegistrationEmail
	*/
    public void requestSendVerificationEmail(String email,String deviceUuid) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Auth/SendRegistrationEmail");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("token", mPreferenceManager.getString("session_token", ""));
            jObj.put("userid", mPreferenceManager.getString("uid", ""));
            jObj.put("email", email);
            jObj.put("device_id", deviceUuid);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestSendVerificationEmail message from server: " + response);
                        if (validateServerMessage(response,"requestSendVerificationEmail",true)) {
                            // 17 on a validated reply, 18 on a rejected or null one. Transport
                            // failures go only to errorListener, and a failure while building the
                            // request posts nothing.
                            EventBus.getDefault().post(new SystemEvent((short)17));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short)18));
                        }
                    } else {
                        EventBus.getDefault().post(new SystemEvent((short)18));
                    }
                }
            },
                this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
	* API/Auth/VerifyEmailCode
	*/
    public void requestValidateEmailCode(String email,String code,String deviceUuid) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Auth/VerifyEmailCode");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("email", email);
            jObj.put("code", code);
            jObj.put("device_id", deviceUuid);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestValidateEmailCode message from server: " + response);
                        if (validateServerMessage(response,"requestValidateEmailCode",true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    boolean isRegister = jObj2.optBoolean("is_registered",false);
                                    // Success needs verify_succeeded to be present and true.
                                    // is_registered travels with event 504 and defaults to false.
                                    if (jObj2.has("verify_succeeded") && jObj2.optBoolean("verify_succeeded")) {
                                        EventBus.getDefault().post(new SystemEvent((short) 504, null, isRegister));
                                    } else {
                                        EventBus.getDefault().post(new SystemEvent((short) 505));
                                    }
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 505));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(new SystemEvent((short) 505));
                            }

                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 505));
                        }

                    } else {
                        EventBus.getDefault().post(new SystemEvent((short) 505));
                    }
                }
            },
                this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            // Every failure in this method, including building the request, ends in 505, so a
            // subscriber always gets either 504 or 505 unless Volley reports a transport error.
            EventBus.getDefault().post(new SystemEvent((short) 505));
            e.printStackTrace();
        }
    }

    public void requestEmailLogin(String email, String deviceUuid, Location location) {
        // Passes null for every profile field and 0 for gender, so only email, device and location
        // data go out and no image part is attached.
        requestEmailLogin(email,null,null,null,null,null,null,null,null,0,null,deviceUuid,location);
    }
    /**
     * Registers or logs in by email together with device, locale, screen and location details.
     * Null profile fields are omitted from the payload.
     */
    public void requestEmailLogin(String email, String userName, String firstName, String lastName, Date date, String country, String state, String city, String sAbout, int gender, Uri imageFile, String deviceId, Location location) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/EmailLogin");
            final JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            // In the Android JSONObject, putting a null value removes the key, so when the short
            // overload passes null, the nick_name, first_name, last_name, country, state, city_id
            // and about fields are left out of the payload rather than sent as null.
            jObj.put("nick_name", userName);
            jObj.put("first_name", firstName);
            jObj.put("last_name",lastName);
            // Skips a missing team, an empty one, and one stored as the literal text "null", any
            // case.
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team",null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team",null))) {
                jObj.put("team_id", mPreferenceManager.getString("team",null));
            }
            if (date!= null) {
                jObj.put("birthdate", TimeFormats.FORMATTERUTC.format(date));
            }
            jObj.put("country", country);
            jObj.put("state", state);
            jObj.put("city_id", city);
            jObj.put("about", sAbout);
            jObj.put("email_text", email);
            // A gender of 0 or below means not given, and the key is left out.
            if (gender>0) {
                jObj.put("gender", gender);
            }
            // Locale.toString gives forms like "en_US".
            jObj.put("interface_lang", Locale.getDefault().toString());
            jObj.put("is_android", true);
            jObj.put("is_ios", false);
            // Always true, even when location is null and stored coordinates are used.
            jObj.put("gps_enabled", true);
            jObj.put("manufacturer", Build.MANUFACTURER);
            jObj.put("os", Build.VERSION.SDK_INT);
            jObj.put("device_model", Build.MODEL);

            float density = mContext.getResources().getDisplayMetrics().density;
            // The cast binds to density before the multiplication, so a density of 2.75 is sent as
            // (int)2.75 * 160 = 320.0, and 1.5 is sent as 160.0.
            jObj.put( "screen_dpi", (int)density * 160f);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Sent as width, capital X, height, for example "1080X1920".
            jObj.put( "screen_resolution", display.getWidth()+"X"+display.getHeight());

            jObj.put("device_id", deviceId);
            // The device id is saved before the request is queued, so it persists even if the
            // login later fails.
            mPreferenceManager.setString("uuid", deviceId);
            // A fresh fix is sent as numeric coordinates. Otherwise the stored values are sent as
            // strings, with "" when none is stored, so the server receives either a number or a
            // string in these fields.
            if (location!=null) {
                jObj.put("latitude", location.getLatitude());
                jObj.put("longitude", location.getLongitude());
            } else {
                jObj.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObj.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "requestPhoneLogin " + jObj);
            // Multipart is used so that the optional profile image can travel with the JSON. The
            // response goes to the shared loginListener instead of an inline handler.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    buildURL(segments),
                    loginListener,
                    errorListener) {

                // Optional profile image sent as a multipart part
                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<>();

                    if (imageFile!=null) {
                        // The part is always labelled image.jpg with type image/jpeg, whatever the
                        // format of the file at the Uri. With no Uri, the request carries only the
                        // "parameters" field.
                        params.put("image", new DataPart("image.jpg", getByteArray(imageFile), "image/jpeg"));
                    }
                    return params;
                }
                // The JSON payload is sent as a single form field
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The whole JSON payload travels as one form field named "parameters". It is
                    // serialized when Volley asks for the params, after this method has returned,
                    // so jObj must not be changed once the request is queued.
                    params.put("parameters", jObj.toString());
                    return params;
                }
            };
            mRestDataManager.addRequestToQueue(multipartRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
     *  Ask the server whether the Facebook user is registered
     * */
    public void requestCheckFacebookStatus(String fbUserId) {
        // The Facebook id is sent under the key fb_userid. The reply reports only whether that
        // user is registered.
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/GetFacebookLoginStatus");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("fb_userid", fbUserId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestCheckFacebookStatus message from server: " + response);
                        try {
                            if (validateServerMessage(response,"requestCheckFacebookStatus",true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    boolean isRegister = jObj2.optBoolean("is_registered",false);
                                    if (isRegister) {
                                        // The Facebook user is registered
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 500));
                                    } else {
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 501));
                                    }
                                } else {
                                    EventBus.getDefault().postSticky(new SystemEvent((short) 501));
                                }

                            }
                        } catch (Exception e) {
                            EventBus.getDefault().postSticky(new SystemEvent((short) 501));
                            e.printStackTrace();
                        }

                    }
                }
            },
                    this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);
        } catch (Exception e) {
            // This path covers a failure while building the request. Unlike the reply paths, it
            // posts a plain event, so a subscriber that registers later will not see it.
            EventBus.getDefault().post(new SystemEvent((short) 501));
            e.printStackTrace();
        }
    }

    /*
     *  Ask the server whether the Google user is registered
     * */
    public void requestCheckGoogleStatus(String googleUserId) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/GetGoogleLoginStatus");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("google_user_id", googleUserId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestCheckGoogleStatus message from server: " + response);
                        try {
                            if (validateServerMessage(response,"requestCheckGoogleStatus",true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    boolean isRegister = jObj2.optBoolean("is_registered",false);
                                    if (isRegister) {
                                        // The Google user is registered
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 502));
                                    } else {
                                        // The Google user is not registered
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 503));
                                    }

                                } else {
                                    EventBus.getDefault().postSticky(new SystemEvent((short) 503));
                                }
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().postSticky(new SystemEvent((short) 503));
                            e.printStackTrace();
                        }

                    }
                }
            },
                    this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            // A failure while building the request posts a non-sticky 503.
            EventBus.getDefault().post(new SystemEvent((short) 503));
            e.printStackTrace();
        }
    }

    /**
     * Send request to server to get a new captcha
     * API/Core/GetCapchaImageURL
     */
    public void requestCaptcha() {
        List<String> segments = new ArrayList<>();
        segments.add("API/Core/GetCapchaImageURL");

        JSONObject jObj = new JSONObject();
        // JSON or package errors are caught here and the request is still sent. An exception from
        // buildURL is not caught in this method.
        try {
            jObj.put("ts", System.currentTimeMillis());
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            jObj.put("mobile_version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }
        final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response!=null) {
                    Log.i(TAG, "Received requestCaptcha message from server: " + response);
                    try {
                        if (validateServerMessage(response,"requestCaptcha",true)) {
                            if (response.has("data") && !response.isNull("data")) {
                                JSONObject jObj2= response.getJSONObject("data");

                                // getString throws if url or secret is missing. That is caught
                                // below, and nothing is posted.
                                String url = jObj2.getString("url");
                                String secret = jObj2.getString("secret");
                                EventBus.getDefault().post(new Captcha(url,secret));
                            }
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short)2));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        },this.errorListener);
        mRestDataManager.addRequestToQueue(volleyCustomRequest, false);
    }
    /*
	 * API/Core/ValidateCaptcha
	 */
    public void requestValidateCaptcha(String captcha,String secret) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/ValidateCaptcha");
            JSONObject jObj = new JSONObject();
            // The secret pairs the typed text with the captcha issued by requestCaptcha.
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("captcha_text", captcha);
            jObj.put("captcha_secret",secret);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestValidateCaptcha message from server: " + response);
                        try {
                            if (validateServerMessage(response,"requestValidateCaptcha",true)) {
                                // 60 means the captcha text was accepted.
                                EventBus.getDefault().post(new SystemEvent((short)60));
                            } else {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject jObj2= response.getJSONObject("data");

                                    String url = jObj2.getString("url");
                                    String secret = jObj2.getString("secret");
                                    EventBus.getDefault().post(new Captcha(url,secret));
                                }
                                EventBus.getDefault().post(new SystemEvent((short)61));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            },
                this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
	 * API/Core/ForgotPassword
	 */
    public void requestForgotPassword(String sUserName,String captcha,String secret) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Core/ForgotPassword");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            jObj.put("username", sUserName);
            jObj.put("captcha_text", captcha);
            jObj.put("captcha_secret",secret);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        try {
                            Log.i(TAG, "Received requestForgotPassword message from server: " + response);
                            if (validateServerMessage(response,"requestForgotPassword",true)) {

                                // 13 on success. A null reply posts nothing, while a failure while
                                // building the request posts 14.
                                EventBus.getDefault().post(new SystemEvent((short) 13));
                            } else {
                                // check the error type
                                if (response.has("data") && !response.isNull("data")) {
                                    // A data value of 5 marks a captcha error and reuses event 61,
                                    // the same code as a failed captcha validation. Any other
                                    // value, or a non-numeric one that makes getInt throw, ends in
                                    // 14.
                                    if (response.getInt("data") == 5) { // Captcha error
                                        EventBus.getDefault().post(new SystemEvent((short) 61));
                                    } else {
                                        EventBus.getDefault().post(new SystemEvent((short) 14));
                                    }
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 14));
                                }
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(new SystemEvent((short) 14));
                            e.printStackTrace();
                        }
                    }
                }
            },
                    this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 14));
        }
    }

    public void requestChangePassword(String oldPassword, String newPassword) {
        try {
            final List<String> segments = new ArrayList<>();
            segments.add("API/Core/ChangePassword");
            JSONObject jObj = new JSONObject();
            jObj.put("ts", System.currentTimeMillis());
            // The session token and uid identify the user. Empty strings are sent when either is
            // not stored.
            jObj.put("token", mPreferenceManager.getString("session_token", ""));
            jObj.put("userid", mPreferenceManager.getString("uid", ""));
            jObj.put("old_password", oldPassword);
            jObj.put("new_password", newPassword);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jObj.put("mobile_version", pInfo.versionName);

            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest volleyCustomRequest = new JsonObjectRequest(Request.Method.POST, buildURL(segments),
                    jObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response!=null) {
                        Log.i(TAG, "Received requestChangePassword message from server: " + response);
                        if (validateServerMessage(response,"requestChangePassword",true)) {
                            // Password changed
                            EventBus.getDefault().post(new SystemEvent((short) 15));
                        } else {
                            // 16 covers any reply that fails validation. A null reply and a
                            // failure while building the request post nothing.
                            EventBus.getDefault().post(new SystemEvent((short) 16));
                        }
                    }
                }
            },
                    this.errorListener
            );
            mRestDataManager.addRequestToQueue(volleyCustomRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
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

	/**
	 * Requests one page of games for the given or stored location and posts the result as a Games
	 * event.
	 */
	public void requestGames(final String lastDate, final int pageNumber, final boolean isJustPulled, final Location location) {
		try {
			// build url endpoint
			List<String> requestPath = new ArrayList<>();
			requestPath.add("API/Games/GetGames");

			JSONObject params = new JSONObject();
			// current time stamp
			params.put("ts", System.currentTimeMillis());
			// set token
			final String tokken = mPreferenceManager.getString("session_token", "");
			// set user id
			params.put("userid", mPreferenceManager.getString("uid", ""));
			
			// Without a stored session token nothing is queued: no request, no event and no error
			// callback, so the caller never hears back.
			if (!TextUtils.isEmpty(tokken)) {
				params.put("token", tokken);

				// set page number
				params.put("page_number", pageNumber);

				// TextUtils.isEmpty also covers null, so a request without a last date goes out
				// with no "timestamp".
				if(!TextUtils.isEmpty(lastDate))
					params.put("timestamp", lastDate);

				JSONObject gpsLocation = new JSONObject();
				// A live fix sends numeric coordinates. The fallback sends the stored preference
				// strings, which are empty when no location was ever saved, so the server receives
				// either type.
				if(location != null) {
					gpsLocation.put("latitude", location.getLatitude());
					gpsLocation.put("longitude", location.getLongitude());
				}
				else {
					// set stored location
					gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
					gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
				}
				params.put("gps_location", gpsLocation );
				// Reading the version has its own try, so a failure only leaves out
				// "mobile_version" instead of abandoning the request.
				try {
					String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
					params.put("mobile_version", version);
				} catch (PackageManager.NameNotFoundException | JSONException e) {
					e.printStackTrace();
				}

				final String url = buildURL(requestPath);

				// Request a json object response from the provided URL.
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
						(Request.Method.POST, url, params,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										if (response != null) {
											Log.i(TAG, "Received requestGames message from server after : " + response );
											if(validateServerMessage(response, "requestGames" ,true)) {
												try {
													if (response.has("data") && !response.isNull("data")) {
														JSONObject jsonObject  = response.getJSONObject("data");
														// post the data
														if (jsonObject != null && jsonObject.has("games")) {
															// A "games" key holding null still posts an empty
															// list, while a reply without the key posts nothing.
															List<Game> gamesListObj = new ArrayList<>();
															// parse data
															JSONArray gamesJsonArray = (!jsonObject.isNull("games")) ? jsonObject.getJSONArray("games") : null;
															if(gamesJsonArray != null) {
																// The array is copied into a LinkedList because
																// Arrays.asList returns a fixed-size list that
																// subscribers could not add to or remove from.
																gamesListObj = new LinkedList<>(Arrays.asList(gson.fromJson(gamesJsonArray.toString(), Game[].class)));
															}
															// pageNumber and isJustPulled are taken from the
															// request, so the subscriber can place the page
															// without keeping its own state.
															EventBus.getDefault().post(new Games(gamesListObj, pageNumber, isJustPulled));

														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}

								}, DataManager.this.errorListener);

				// add the request to queue
				mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * request send new post
	 *
	 * @param feedData feed data
	 * */
	public void requestSendNewPost(final FeedItem feedData) {
		// A null item is ignored: no request is sent and no event is posted.
		if(feedData != null) {
			requestSendNewPost(feedData.getMediaType(), feedData, null);
		}
	}

	/**
	 * request send new post
	 *
	 * @param mediaType  media type
	 * @param photoPosted media meta data object
	 * */
	public void requestSendNewPost(final int mediaType, final MediaMetadata photoPosted) {
		// Sends only the media type and "media_data", with no description, country or url.
		requestSendNewPost(mediaType, null, photoPosted);
	}

	/**
	 * request send new post
	 *
	 * @param feedData  feed item object
	 * @param photoPosted media meta data object
	 * */
	public void requestSendNewPost(final FeedItem feedData, final MediaMetadata photoPosted) {
		// feedData must be non-null here, because its media type is read before any check.
		requestSendNewPost(feedData.getMediaType(), feedData, photoPosted);
	}

	/**
	 * request send new post
	 *
	 * @param mediaType type
	 * @param feedData  feed item object
	 * @param photoPosted media meta data object
	 * */
	public void requestSendNewPost(final int mediaType, final FeedItem feedData, final MediaMetadata photoPosted) {
		try {
			// build url endpoint
			List<String> requestPath = new ArrayList<>();
			requestPath.add("API/Feed/CreateFeedItem");

			JSONObject params = new JSONObject();
			// current time stamp
			params.put("ts", System.currentTimeMillis());
			// set token
			final String tokken = mPreferenceManager.getString("session_token", "");
			// Unlike the feed requests, the token is sent even when empty, so this request is
			// always queued.
			params.put("token", tokken);
			// set user id
			params.put("userid", mPreferenceManager.getString("uid", ""));
			// set new post type
			params.put("media_type", mediaType);
			// Description, country and premium flag are always sent with an item. "video_duration"
			// is added only when positive, and "feed_classification" only for a shared post.
			if(feedData != null) {
				// set description
				params.put("description", feedData.getDescription());
				// set country code
				params.put("country", feedData.getCountryCode());
				params.put("is_premium", feedData.isPremium());
				// add video duration
				if(feedData.getVideoDuration() > 0)
					params.put("video_duration", feedData.getVideoDuration());
				// add shared post parameter
				if(feedData.getSharedFeedItem() != null) {
					// post type
					params.put("feed_classification", feedData.getSharedFeedItem().getClassification());
				}
				// send URL for every media type but 1
				if(mediaType != 1) {
					params.put("url", feedData.getUrl());
				}
			}
			// "media_data" is added only when metadata is given.
			if(photoPosted != null) {
				// create json object
				JSONObject mediaDataObj = new JSONObject();
				// add values
				mediaDataObj.put("id", photoPosted.getId());
				mediaDataObj.put("width", photoPosted.getWidth());
				mediaDataObj.put("height", photoPosted.getHeight());
				mediaDataObj.put("extension", photoPosted.getExtension());
				params.put("media_data", mediaDataObj);
			}
			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				params.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "requestSendNewPost with " + params);

			final String url = buildURL(requestPath);

			// Request a json object response from the provided URL.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
					(Request.Method.POST, url, params,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									if (response != null) {
										Log.i(TAG, "Received requestSendNewPost message from server: " + response);
										if(validateServerMessage(response, "requestSendNewPost" ,true)) {
											try {
												if (response.has("data") && !response.isNull("data")) {
													JSONObject jObj = response.getJSONObject("data");
													// convert to object
													final FeedItem feedItem = gson.fromJson(jObj.toString(), FeedItem.class);
													// send prepare custom system event
													switch (mediaType) {
														// Media types 9 and 10 publish the photoPosted
														// metadata instead of the server's feed item, so
														// callers pass metadata for them. For type 9 its id
														// is also saved as "picture_id", and a null
														// photoPosted throws here and is swallowed by the
														// catch below.
														case 9:
														case 10:
															if(mediaType == 9) {
																mPreferenceManager.setString("picture_id", photoPosted.getId());
															}
															// send event bus - pass the media meta data
															EventBus.getDefault().post(photoPosted);
															break;
														default:
															// This is a sticky post, so the created item also
															// reaches subscribers that register after the reply
															// arrives.
															if(feedItem != null) {
																// send event bus - pass the prepared feed item
																EventBus.getDefault().postSticky(feedItem);
															}
													}

												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}

							}, DataManager.this.errorListener);

			// add the request to queue
			mRestDataManager.addRequestToQueue(jsonObjectRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * request leaderboard media id
	 *
	 * @param gamecode game code
	 * @param leaderboardCode leaderboard code
	 * */
	public void requestLeaderboardMediaId(final String gamecode, final String leaderboardCode) {
		try {
			// build url endpoint
			List<String> requestPath = new ArrayList<>();
			requestPath.add("API/leaderboard/getsharemediaid");

			JSONObject params = new JSONObject();
			// current time stamp
			params.put("ts", System.currentTimeMillis());
			// set token
			final String tokken = mPreferenceManager.getString("session_token", "");
			params.put("token", tokken);
			// set user id
			params.put("userid", mPreferenceManager.getString("uid", ""));
			// set game code
			params.put("game_code", gamecode);
			// set leaderboard Code
			params.put("leaderboardid", leaderboardCode);
			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				params.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "requestLeaderboardMediaId with " + params);

			final String url = buildURL(requestPath);


			// Request a json object response from the provided URL.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
					(Request.Method.POST, url, params,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									if (response != null) {
										Log.i(TAG, "Received requestLeaderboardMediaId message from server: " + response);
										if(validateServerMessage(response, "requestLeaderboardMediaId" ,true)) {
											try {
												if (response.has("data") && !response.isNull("data")) {
													// The "data" value is published as the media id
													// under event code 620.
													String mediaId = response.getString("data");
													// send custom system event
													EventBus.getDefault().post(new SystemEvent((short) 620, mediaId));
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}

							}, DataManager.this.errorListener);

			// add the request to queue
			mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * request leader board share
	 *
	 * @param gamecode 	    game code
	 * @param leaderboardCode
	 * @param mediaId
	 * @param description
	 * */
	public void requestLeaderboaredShare(final String gamecode, final String leaderboardCode, final String mediaId, final String description) {
		try {
			// build url endpoint
			List<String> requestPath = new ArrayList<>();
			requestPath.add("API/leaderboard/share");

			JSONObject params = new JSONObject();
			// current time stamp
			params.put("ts", System.currentTimeMillis());
			// set token
			final String tokken = mPreferenceManager.getString("session_token", "");
			params.put("token", tokken);
			// set user id
			params.put("userid", mPreferenceManager.getString("uid", ""));
			// set game code
			params.put("game_code", gamecode);
			// set leaderboard Code
			params.put("leaderboardid", leaderboardCode);
			// set media Id
			params.put("media_id", mediaId);
			// set description
			params.put("description", description);
			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				params.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "requestLeaderboaredShare with " + params);

			final String url = buildURL(requestPath);

			// Request a json object response from the provided URL.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
					(Request.Method.POST, url, params,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									if (response != null) {
										Log.i(TAG, "Received requestLeaderboaredShare message from server: " + response);
										if(validateServerMessage(response, "requestLeaderboaredShare" ,true)) {
											try {
												if (response.has("data") && !response.isNull("data")) {
													// This uses the same event code as
													// requestLeaderboardMediaId, so a subscriber to that
													// code receives both replies.
													String mediaId = response.getString("data");
													// send custom system event
													EventBus.getDefault().post(new SystemEvent((short) 620, mediaId));
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}

							}, DataManager.this.errorListener);

			// add the request to queue
			mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server to subscribe the current user and reports the outcome with success or
	 * failure system events.
	 */
	public void requestPremiumSubscribe() {
        try {
            // build url endpoint
            List<String> requestPath = new ArrayList<>();
            requestPath.add("API/Profiles/Subscribe");

            JSONObject params = new JSONObject();
            // current time stamp
            params.put("ts", System.currentTimeMillis());
            // set token
            final String tokken = mPreferenceManager.getString("session_token", "");
            params.put("token", tokken);
            // set user id
            params.put("userid", mPreferenceManager.getString("uid", ""));

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				params.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

            final String url = buildURL(requestPath);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestPremiumSubscribe message from server: " + response);
                                // Only a valid reply posts the success event and returns. A null
                                // or rejected reply falls through to the failure event, while
                                // transport errors go to errorListener and never reach this
                                // listener.
                                if(validateServerMessage(response, "requestPremiumSubscribe" ,true)) {
									EventBus.getDefault().post(new SystemEvent((short) 300));
									return;
								}
                            }
							// subscription failed
							EventBus.getDefault().post(new SystemEvent((short) 301));
                        }

                    }, DataManager.this.errorListener);

            // add the request to queue
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * request premium group messages
	 *
	 * @param groupId 	 group id
	 * @param timeStamp  time stamp
	 * @param isPulled is pulled indicator
	 * @param isPaged isPaged indicator
	 * */
	public void requestPremiumGroupMessages(final String groupId, final String timeStamp, final boolean isPulled, final boolean isPaged) {
		// Fetches one batch of premium group messages and posts them as ConversationMessages after
		// marking the user's own messages and screening emoji messages.
		try {
			// build url endpoint
			List<String> requestPath = new ArrayList<>();
			requestPath.add("api/GroupConversations/GetPremiumGroupMessages");

			JSONObject params = new JSONObject();
			// current time stamp
			params.put("ts", System.currentTimeMillis());
			// set token
			final String tokken = mPreferenceManager.getString("session_token", "");
			params.put("token", tokken);
			// set user id
			params.put("userid", mPreferenceManager.getString("uid", ""));
			// set group id
			params.put("group_id", groupId);
			// set the timestamp
			params.put("timestamp", timeStamp);
			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				params.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			final String url = buildURL(requestPath);
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								Log.i(TAG, "Received requestPremiumGroupMessages message from server: " + response);
								if(validateServerMessage(response, "requestPremiumGroupMessages" ,true)) {
									try {
										if (response.has("data") && !response.isNull("data")) {
											JSONObject jObj = response.getJSONObject("data");
											// convert to object
											final ConversationMessages conversationMessages = gson.fromJson(jObj.toString(), ConversationMessages.class);
											// The request's paging flag is stamped on the result
											// so the subscriber knows whether to append or
											// replace.
											conversationMessages.setIsPaged(isPaged);
											// The emoji set is rebuilt from resources for every
											// reply.
											String[] emojiArray = mContext.getResources().getStringArray(R.array.emoji_array);
											HashSet<String> EMOJIS = new HashSet<String>(Arrays.asList(emojiArray));
											String currentUserId = mPreferenceManager.getString("uid", "");
											// parse tagged users if any
											for (ConversationMessage msg : conversationMessages.getGroupMessages()) {
												// convert users
												try {
													// convert text with tags to meaningful data
													convertToReadable(msg);
													// This runs inside the same try as
													// convertToReadable. If conversion throws, or
													// getUserId() returns null, the message keeps its
													// default mine flag.
													msg.setMine(msg.getUserId().equals(currentUserId));
												}catch (Exception e) {
													Log.e(TAG, "Error converting tag in Chat ConversationMessage - " + msg.toString());
													e.printStackTrace();
												}
												// check if emoji message
												if(msg.getType().equals("emoji")) {
													// Intersecting a one-element set with EMOJIS keeps
													// the text only if it equals an entry of emoji_array
													// exactly. Any other text, including an empty one,
													// turns the message into "unknown" with the
													// localized placeholder.
													String[] msgText = new String[] {msg.getText()};
													HashSet<String> text = new HashSet<String>(Arrays.asList(msgText));
													// common set for emojis
													text.retainAll(EMOJIS);
													// set unknown if any unknown emoji received
													if(text.size() <= 0) {
														msg.setType("unknown");
														// set unknown text
														msg.setText(mContext.getString(R.string.chat_unknown_title));
													}
												}
											}
											// send prepare custom system event
											EventBus.getDefault().post(conversationMessages);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}

					}, DataManager.this.errorListener);

			// add the request to queue
			mRestDataManager.addRequestToQueue(jsonObjectRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * request social home feed
	 *
	 * @param fetchNew  fetch new or old
	 * @param lastDate  last date
	 * @param pageNumber page number
	 * @param isPaged isPaged indicator
	 * @param isPulled is pulled indicator
	 * @param pinPostId pin post id
	 * @param location location
	 * */
	public void requestSocialHomeFeed(final short fetchNew, final String lastDate, final int pageNumber, final boolean isPaged, final boolean isPulled, final String pinPostId, final Location location) {
		// Requests one page of the social home feed for the given or stored location and posts it
		// as a sticky Feed.
		try {
			// build url endpoint
			List<String> requestPath = new ArrayList<>();
			requestPath.add("API/feed/GetSocialHomeWithAroundMe");

			JSONObject params = new JSONObject();
			// current time stamp
			params.put("ts", System.currentTimeMillis());
			// set token
			final String tokken = mPreferenceManager.getString("session_token", "");
			// set user id
			params.put("userid", mPreferenceManager.getString("uid", ""));
			// As with games, no token means no request and no event.
			if (!TextUtils.isEmpty(tokken)) {
				params.put("token", tokken);
				// The raw fetch value goes to the server, but Feed only receives whether fetchNew
				// == 1.
				params.put("fetch", fetchNew);

				// set page number
				params.put("page_number", pageNumber);
				// set pin post
				params.put("pin_post_id", pinPostId);

				if(!TextUtils.isEmpty(lastDate))
					params.put("timestamp", lastDate);

				JSONObject gpsLocation = new JSONObject();
				if(location != null) {
					gpsLocation.put("latitude", location.getLatitude());
					gpsLocation.put("longitude", location.getLongitude());
				}
				else {
					// set stored location
					gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
					gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
				}

				params.put("gps_location", gpsLocation );

				// This is logged before "mobile_version" is added, so the logged body lacks that
				// field.
				Log.i(TAG, "requestSocialHomeFeed - " + params.toString());
				try {
					String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
					params.put("mobile_version", version);
				} catch (PackageManager.NameNotFoundException | JSONException e) {
					e.printStackTrace();
				}

				final String url = buildURL(requestPath);

				// Request a json object response from the provided URL.
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
						(Request.Method.POST, url, params,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										if (response != null) {
											Log.i(TAG, "Received requestSocialHomeFeed message from server after : " + response );
											if(validateServerMessage(response, "requestSocialHomeFeed" ,true)) {
												try {
													if (response.has("data") && !response.isNull("data")) {
														// A "trending_key" in the reply is saved to
														// preferences, and a reply without it leaves the
														// stored key unchanged.
														JSONObject jObj = response.getJSONObject("data");
														// check empty list
														if(jObj == null) {
															List<FeedItem> feedItems = new ArrayList<>();
															// send custom system event
															if(fetchNew == 2)
																EventBus.getDefault().post(new Feed(feedItems, isPaged, 0, 0,
																		28L, (fetchNew == 1),
																		isPulled, 1, null, null));
														}
														else {
															// check if has trending key
															if(jObj.has("trending_key"))
																mPreferenceManager.setString("trending_key", jObj.getString("trending_key"));
															// A reply without "feeds" posts nothing, and a null
															// "feeds" posts an empty list. "total_pages" and
															// "group_suggestions_index" are both required: if
															// either is missing, getInt throws, the parsed items
															// are discarded and no Feed is posted. The Feed is
															// posted sticky, so a subscriber that registers
															// later still receives the latest page.
															if (jObj.has("feeds")) {
																List<FeedItem> feedItems = new ArrayList<>();
																// parse data
																JSONArray arrJsonArray = (!jObj.isNull("feeds")) ? jObj.getJSONArray("feeds") : null;
																if(arrJsonArray != null) {
																	feedItems = new LinkedList<>(Arrays.asList(gson.fromJson(arrJsonArray.toString(), FeedItem[].class)));
																	// parse tagged users if any
																	for (FeedItem feedItem : feedItems) {
																		// convert users
																		try {
																			// A failed conversion is logged, and the item stays
																			// in the list as parsed.
																			convertToReadable(feedItem);
																		}catch (Exception e) {
																			Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
																			e.printStackTrace();
																		}
																	}
																}
																// send prepare custom system event
																EventBus.getDefault().postSticky(new Feed(feedItems, isPaged, pageNumber,
																		jObj.getInt("total_pages"), jObj.getInt("group_suggestions_index"),
																		28L, (fetchNew == 1),
																		isPulled, 1, null, null));
															}
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}

								}, DataManager.this.errorListener);

				// add the request to queue
				mRestDataManager.addRequestToQueue(jsonObjectRequest, false);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * request moment feed
	 *
	 * @param fetchNew  	   fetch new or old
	 * @param lastDate  	   last date
	 * @param pageNumber       page number
	 * @param isPaged 	       isPaged indicator
	 * @param isPulled 		   is pulled indicator
	 * @param pinPostId 	   pin post id
	 * @param filter 		   filter
	 * @param searchTag 	   search tag - hashtag
	 * */
	public void requestMomentFeed(final short fetchNew,
								  final String searchTag, final long filter,
								  final String lastDate, final int pageNumber,
								  final boolean isPaged, final boolean isPulled,
								  final String pinPostId) {
		// Requests one page of moments for a hashtag and filter, then posts the Feed and, when
		// present, the moment owner.
		try {
			// build url endpoint
			List<String> requestPath = new ArrayList<>();
			requestPath.add("API/feed/GetMoment");

			JSONObject params = new JSONObject();
			// current time stamp
			params.put("ts", System.currentTimeMillis());
			// set token
			final String tokken = mPreferenceManager.getString("session_token", "");
			// set user id
			params.put("userid", mPreferenceManager.getString("uid", ""));
			// Without a token nothing is queued and no event is posted.
			if (!TextUtils.isEmpty(tokken)) {
				params.put("token", tokken);
				params.put("fetch", fetchNew);
				// The filter is passed into each resulting Feed, so subscribers can match a reply
				// to the filter it was requested with.
				params.put("filter", filter);
				// set page number
				params.put("page_number", pageNumber);
				// set pin post
				params.put("pin_post_id", pinPostId);
				// set search tag
				params.put("hashtag", searchTag);

				if(!TextUtils.isEmpty(lastDate))
					params.put("timestamp", lastDate);

				try {
					String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
					params.put("mobile_version", version);
				} catch (PackageManager.NameNotFoundException | JSONException e) {
					e.printStackTrace();
				}

				final String url = buildURL(requestPath);

				// Request a json object response from the provided URL.
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
						(Request.Method.POST, url, params,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										if (response != null) {
											if(validateServerMessage(response, "requestSocialHomeFeed" ,true)) {
												Log.i(TAG, "Received requestMomentFeed : " + response );
												try {
													if (response.has("data") && !response.isNull("data")) {
														JSONObject jObj = response.getJSONObject("data");
														// A missing or null "feeds" still posts a Feed with
														// an empty list, and "total_pages" must be present
														// in both branches. Unlike the social home feed,
														// these Feed events are not sticky.
														List<FeedItem> feedItems = new ArrayList<>();
														// check empty list
														if(jObj == null || !jObj.has("feeds") || jObj.isNull("feeds")) {
															// send custom system event with the requested filter
															EventBus.getDefault().post(new Feed(feedItems, isPaged, pageNumber,
																	jObj.getInt("total_pages"), filter, (fetchNew == 1),
																	isPulled, 3, null, null));
														}
														else {
															// parse data
															JSONArray arrJsonArray = (!jObj.isNull("feeds")) ? jObj.getJSONArray("feeds") : null;
															if(arrJsonArray != null) {
																feedItems = new LinkedList<>(Arrays.asList(gson.fromJson(arrJsonArray.toString(), FeedItem[].class)));
																// parse tagged users if any
																for (FeedItem feedItem : feedItems) {
																	// convert users
																	try {
																		convertToReadable(feedItem);
																	}catch (Exception e) {
																		Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
																		e.printStackTrace();
																	}
																}
															}
															// send prepare custom system event with the requested filter
															EventBus.getDefault().post(new Feed(feedItems, isPaged, pageNumber,
																	jObj.getInt("total_pages"), filter, (fetchNew == 1),
																	isPulled, 3, null, null));
														}

														// The owner is posted after the Feed event, so
														// subscribers see the page first. If building the
														// Feed throws, for example on a missing
														// "total_pages", the owner is not posted either.
														if(jObj.has("owner") && !jObj.isNull("owner")) {
															// create moment owner object and post
															MomentOwnerItem momentOwnerItem = gson.fromJson(jObj.getJSONObject("owner").toString(), MomentOwnerItem.class);
															EventBus.getDefault().post(momentOwnerItem);
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}

								}, DataManager.this.errorListener);

				// add the request to queue
				mRestDataManager.addRequestToQueue(jsonObjectRequest, false);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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

    /**
     * Posts the parsed Event on success. Nothing is posted when the response is null, fails
     * validation, has no non-null "data" or cannot be parsed.
     */
    public void requestEvent(final String eventId, Location location) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Events/GetEvent");

            final JSONObject requestMessage = new JSONObject();
            // Wall-clock time in milliseconds, taken when the body is built rather than when the
            // request is sent.
            requestMessage.put("ts", System.currentTimeMillis());
            // A missing session token is sent as an empty string rather than stopping the request.
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("event_id", eventId);

            JSONObject gpsLocation = new JSONObject();
            // Without a fix, the coordinates stored in preferences are sent as strings, or as
            // empty strings when none are stored, so "gps_location" is always present in this
            // request.
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestMessage.put("gps_location", gpsLocation);

            // Kept in its own try so that a failure to read the version only drops
            // "mobile_version" and the request is still sent.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestEvent message from server after : " + response);
                                // Only a response that passes validateServerMessage is parsed.
                                if (validateServerMessage(response, "requestEvent", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Event event = gson.fromJson(data.toString(), Event.class);
                                            EventBus.getDefault().post(event);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            // An exception while building the body ends here, so no request is queued and no event
            // is posted.
            e.printStackTrace();
        }
    }

    /**
     * Posts the Profiles parsed from "data". Nothing is posted when the response is null, fails
     * validation or cannot be parsed.
     */
    public void requestEventViewers(final String eventId, final String timestamp) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Events/GetEventViewers");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            // org.json drops a key whose value is null, so a null timestamp leaves "timestamp" out
            // of the body.
            requestMessage.put("timestamp", timestamp);
            requestMessage.put("event_id", eventId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestEventViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestEventViewers", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Profiles profiles = gson.fromJson(data.toString(), Profiles.class);
                                            EventBus.getDefault().post(profiles);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts exactly one SystemEvent per response: 170 carrying the integer "data" on success,
     * otherwise 171.
     */
    public void requestJoinEventGroup(final String eventID) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Events/JoinEventGroupchat");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("group_id", eventID);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Starts false so that every path which doesn't reach the post below
                            // falls through to 171. This covers a null response, failed
                            // validation, a missing "data" and a non-integer "data".
                            boolean success = false;
                            if (response != null) {
                                Log.i(TAG, "Received requestJoinEventGroup message from server after : " + response);
                                if (validateServerMessage(response, "requestJoinEventGroup", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getInt throws when "data" is not a number, and
                                            // success then stays false.
                                            EventBus.getDefault().post(new SystemEvent((short) 170, response.getInt("data")));
                                            success = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!success) {
                                EventBus.getDefault().post(new SystemEvent((short) 171));
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before queuing still reports 171, so subscribers get an answer even when
            // no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 171));
        }
    }

    /**
     * Posts SystemEvent 174 when "data" is present and non-null, otherwise 175. The value of
     * "data" itself is never read.
     */
    public void requestAddEventSuggestion(final String link, final String name, final String location, final String date) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Events/AddEventSuggestion");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("link", link);
            requestMessage.put("name", name);
            requestMessage.put("location", location);
            requestMessage.put("date", date);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            boolean success = false;
                            if (response != null) {
                                Log.i(TAG, "Received requestAddEventSuggestion message from server after : " + response);
                                if (validateServerMessage(response, "requestAddEventSuggestion", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent((short) 174));
                                            success = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!success) {
                                EventBus.getDefault().post(new SystemEvent((short) 175));
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before queuing still reports 175, so subscribers get an answer even when
            // no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 175));
        }
    }

    /**
     * Reports SystemEvent 186 with storyId when the server returns true, and 187 otherwise. Only
     * an event built from the server's answer carries storyId.
     */
    public void requestCreateStory(Story story, final int storyId, Location location) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/CreateStory");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("file_id", story.getMediaId());
            requestMessage.put("type", story.getMediaType());
            requestMessage.put("save_to_profile", story.isSaved());
            requestMessage.put("media_height", story.getHeight());
            requestMessage.put("media_width", story.getWidth());
            // A duration of zero or less leaves the key out, so "duration" is sent only for
            // positive values.
            if (story.getDuration() > 0) {
                requestMessage.put("duration", story.getDuration());
            }

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestMessage.put("gps_location", gpsLocation);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            boolean success = false;
                            if (response != null) {
                                Log.i(TAG, "Received requestCreateStory message from server after : " + response);
                                if (validateServerMessage(response, "requestCreateStory", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getBoolean also accepts the strings "true" and
                                            // "false". Any other value throws and ends in the 187
                                            // below.
                                            success = response.getBoolean("data");
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 186 : (short) 187, storyId));
                                            // Returning here keeps the fallback below from posting
                                            // a second event for the same response.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached on a null response, failed validation, a missing "data" or a
                            // parse error. This event has no storyId.
                            EventBus.getDefault().post(new SystemEvent((short) 187));
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
            // Reports 187 without a storyId when the request could not be built.
            EventBus.getDefault().post(new SystemEvent((short) 187));
        }
    }

    /**
     * Posts a sticky Stories, so a subscriber that registers later still receives the last result
     * until it is replaced or removed.
     */
    public void requestStories(final String timestamp, Location location, final boolean pulled) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/GetStories");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("timestamp", timestamp);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // With null defaults, org.json removes the key instead of storing null, so a
                // coordinate that was never stored leaves its key out.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            // Sends "gps_location" only when both coordinates are present. With either one
            // missing, the whole field is omitted.
            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null &&
                    gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {

                requestMessage.put("gps_location", gpsLocation);
            }

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStories message from server after : " + response);
                                if (validateServerMessage(response, "requestStories", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            // Without a "stories" key nothing is posted, while a
                                            // null "stories" posts an empty list.
                                            if (data.has("stories")) {
                                                List<Story> storyList = new ArrayList<>();
                                                if (!data.isNull("stories")) {
                                                    JSONArray array = data.getJSONArray("stories");
                                                    // Arrays.asList is fixed-size, so copying it into a
                                                    // LinkedList gives subscribers a list they can add
                                                    // to and remove from.
                                                    storyList = new LinkedList<>(Arrays.asList(gson.fromJson(array.toString(), Story[].class)));
                                                }

                                                // The second argument is true whenever a timestamp
                                                // was passed, even an empty one, and false only for
                                                // null.
                                                Stories stories = new Stories(storyList, timestamp != null, pulled, false, null);
                                                EventBus.getDefault().postSticky(stories);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as requestStories, but it also sends "user_id" and "only_recent" and passes mine
     * and the timestamp into the sticky Stories.
     */
    public void requestUserStories(final String userId, final String timestamp, Location location, final boolean pulled, final boolean mine, final boolean onlyRecent) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/GetUserStories");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("user_id", userId);
            requestMessage.put("timestamp", timestamp);
            requestMessage.put("only_recent", onlyRecent);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // With null defaults, org.json removes the key instead of storing null, so a
                // coordinate that was never stored leaves its key out.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null &&
                    gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {

                requestMessage.put("gps_location", gpsLocation);
            }

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The request carries the session token, so it is not logged in full
            Log.i(TAG, "Send requestUserStories message");

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUserStories message from server after : " + response);
                                if (validateServerMessage(response, "requestUserStories", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data.has("stories")) {
                                                List<Story> storyList = new ArrayList<>();
                                                if (!data.isNull("stories")) {
                                                    JSONArray array = data.getJSONArray("stories");
                                                    storyList = new LinkedList<>(Arrays.asList(gson.fromJson(array.toString(), Story[].class)));
                                                }

                                                // Unlike requestStories, this passes mine and the
                                                // timestamp itself into Stories.
                                                Stories stories = new Stories(storyList, timestamp != null, pulled, mine, timestamp);
                                                EventBus.getDefault().postSticky(stories);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the parsed Story. SystemEvent 189 is posted instead when the response is null, fails
     * validation, lacks a non-null "story" or cannot be parsed.
     */
    public void requestStory(final String storyId, Location location) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/GetStory");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("story_id", storyId);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // With null defaults, org.json removes the key instead of storing null, so
                // "gps_location" is left out unless both coordinates were stored.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null &&
                    gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {

                requestMessage.put("gps_location", gpsLocation);
            }

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStory message from server after : " + response);
                                if (validateServerMessage(response, "requestStory", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data.has("story") && !data.isNull("story")) {
                                                JSONObject storyJson = data.getJSONObject("story");
                                                Story story = gson.fromJson(storyJson.toString(), Story.class);
                                                EventBus.getDefault().post(story);
                                                // Returning here skips the 189 posted below.
                                                return;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 189));
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one Profiles per valid response. Its list comes from "profiles", or is empty when that
     * key is missing or null.
     */
    public void requestStoryViewers(final String storyId, final int pageNum) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/GetStoryViewers");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("story_id", storyId);
            requestMessage.put("page_number", pageNum);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewers", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            // A missing "timestamp" throws on the next line, so no
                                            // Profiles is posted even if "profiles" is present.
                                            JSONObject data = response.getJSONObject("data");
                                            // Throws when the timestamp is missing, which skips posting
                                            data.getString("timestamp");
                                            if (data.has("profiles") && !data.isNull("profiles")) {
                                                JSONArray array = data.getJSONArray("profiles");

                                                List<ProfileItem> profileList = new ArrayList<>();
                                                profileList = Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class));

                                                // This copies the fixed-size list from Arrays.asList
                                                // into a modifiable one. The second Profiles
                                                // argument is true only for pageNum above 0, while
                                                // the empty-list case below always passes false.
                                                ArrayList<ProfileItem> storyViewers = new ArrayList<>(profileList);
                                                // Profiles items
                                                EventBus.getDefault().post(new Profiles(storyViewers, pageNum > 0, false, pageNum, 0, (short) 16));
                                            } else {
                                                // Empty list in Profiles items
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), false, false, pageNum, 0, (short) 16));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts 180 when the server returns true. It posts 181 when the server returns false, when the
     * response is null, fails validation or cannot be parsed, and when the request cannot be
     * built.
     */
    public void requestDeleteStory(final String storyId) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Stories/DeleteStory");

            final JSONObject requestMessage = new JSONObject();
            requestMessage.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            requestMessage.put("userid", mPreferenceManager.getString("uid", ""));
            requestMessage.put("token", token);
            requestMessage.put("story_id", storyId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestMessage.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(parameters),
                    requestMessage,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestDeleteStory message from server after : " + response);
                                if (validateServerMessage(response, "requestDeleteStory", true)) {
                                    try {
                                        // Handle response
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getBoolean also accepts the strings "true" and
                                            // "false". Any other value throws and ends in the 181
                                            // below.
                                            boolean deleted = response.getBoolean("data");
                                            EventBus.getDefault().post(
                                                    new SystemEvent(deleted ? (short) 180 : (short) 181));
                                            // Returning here keeps the 181 below from following
                                            // the event already posted.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure before queuing still reports 181, so subscribers get an answer even when
            // no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }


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
     * success, COMMENT_UNLIKE_FAILURE on a null or rejected response. Transport failures go to errorListener and post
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
                            EventBus.getDefault().post(new SystemEvent(SystemEvent.COMMENT_UNLIKE_FAILURE));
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

    /**
     * Sends a GetFollowers request for page pageNum of the followers of infoId. After the reply
     * validates, a Profiles event is posted on the default EventBus. The call returns at once, and
     * results arrive only through that event.
     */
    public void requestProfilesFollowers(final int pageNum, String infoId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetFollowers");

            JSONObject requestFollowers = new JSONObject();
            // The session token and uid are read from preferences on every call, so each request
            // carries the values stored at the moment it is built.
            requestFollowers.put("ts", System.currentTimeMillis());
            requestFollowers.put("token", mPreferenceManager.getString("session_token", ""));
            requestFollowers.put("userid", mPreferenceManager.getString("uid", ""));
            requestFollowers.put("page_number", pageNum);
            requestFollowers.put("user_id", infoId);

            Log.w(TAG, "Sending requestProfilesFollowers message to server");

            // A missing package entry or a JSON error here only drops "mobile_version". The
            // request is still built and queued without it.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestFollowers.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params),
                    requestFollowers, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A null response is ignored and nothing is posted.
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesFollowers message from server: " + response);

                        // Validate response
                        if (validateServerMessage(response, "requestProfilesFollowers", true)) {
                            try {
                                // When "data" is absent or null, nothing is posted, so subscribers
                                // waiting on this page get no event for this reply.
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject followers = response.getJSONObject("data");
                                    // total_pages and total_results are read before the "profiles"
                                    // check. If either is missing, getInt throws and the catch
                                    // below swallows it. In that case no Profiles event is posted
                                    // at all, not even the empty one.
                                    int total_pages = followers.getInt("total_pages");
                                    int total_results = followers.getInt("total_results");

                                    if (followers.has("profiles") && !followers.isNull("profiles")) {

                                        JSONArray arrayList = followers.getJSONArray("profiles");

                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        // The second argument is true for every page after page 0:
                                        // pageNum 0 gives false and pageNum 3 gives true. The two
                                        // totals are passed through from the server as read.
                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, total_pages, total_results, (short) 2));

                                    } else {
                                        // An empty or null "profiles" array always posts with the
                                        // second flag true and zero counts, whatever pageNum was.
                                        // The non-empty branch passes pageNum > 0 instead.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetFollowings request for page pageNum of the profiles infoId follows. After the
     * reply validates, a Profiles event is posted on the default EventBus, with the same paging
     * and empty-result rules as the followers request.
     */
    public void requestProfilesFollowings(final int pageNum, String infoId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetFollowings");

            JSONObject requestFollowings = new JSONObject();
            requestFollowings.put("ts", System.currentTimeMillis());
            requestFollowings.put("token", mPreferenceManager.getString("session_token", ""));
            requestFollowings.put("userid", mPreferenceManager.getString("uid", ""));
            requestFollowings.put("page_number", pageNum);
            requestFollowings.put("user_id", infoId);

            Log.w(TAG, "Sending requestProfilesFollowings message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestFollowings.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params),
                    requestFollowings, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesFollowings message from server: " + response);

                        // Validate response
                        if (validateServerMessage(response, "requestProfilesFollowings", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject followings = response.getJSONObject("data");
                                    int total_pages = followings.getInt("total_pages");
                                    int total_results = followings.getInt("total_results");

                                    if (followings.has("profiles") && !followings.isNull("profiles")) {

                                        JSONArray arrayList = followings.getJSONArray("profiles");

                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, total_pages, total_results, (short) 2));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetBlockedProfiles request for page pageNum of the current user's blocked profiles.
     * A validated reply is posted as a Profiles event with the server's totals.
     */
    public void requestProfilesBlocked(final int pageNum) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetBlockedProfiles");

            JSONObject requestBlocked = new JSONObject();
            requestBlocked.put("ts", System.currentTimeMillis());
            requestBlocked.put("token", mPreferenceManager.getString("session_token", ""));
            requestBlocked.put("userid", mPreferenceManager.getString("uid", ""));
            requestBlocked.put("page_number", pageNum);

            Log.w(TAG, "Sending requestProfilesBlocked message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestBlocked.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params),
                    requestBlocked, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesBlocked message from server: " + response);

                        // Validate response
                        if (validateServerMessage(response, "requestProfilesBlocked", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject blocked = response.getJSONObject("data");
                                    int total_pages = blocked.getInt("total_pages");
                                    int total_results = blocked.getInt("total_results");

                                    if (blocked.has("profiles") && !blocked.isNull("profiles")) {

                                        JSONArray arrayList = blocked.getJSONArray("profiles");

                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, total_pages, total_results, (short) 2));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetFirstTimeSuggestions request for page pageNum. A validated reply is posted as a
     * ProfileExtendedList rather than Profiles, so subscribers must listen for that type.
     */
    public void requestProfileListFirstTime(final int pageNum) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetFirstTimeSuggestions");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));
            // This request always asks for include_fb_friends true.
            requestProfiles.put("include_fb_friends", true);
            requestProfiles.put("page_number", pageNum);

            Log.w(TAG, "Sending requestProfileListFirstTime message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfileListFirstTime", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        // Arrays.asList returns a fixed-size list backed by the
                                        // parsed array. Subscribers can replace elements, but add
                                        // or remove throws UnsupportedOperationException. The
                                        // followers and followings paths copy into an ArrayList
                                        // instead.
                                        List<ProfileExtended> data = Arrays.asList(gson.fromJson(arrayList.toString(), ProfileExtended[].class));

                                        // Both counts are always zero here because this reply's
                                        // totals are never read.
                                        EventBus.getDefault().post(new ProfileExtendedList(data, pageNum > 0, false, 0, 0, (short) 11));

                                    } else {
                                        EventBus.getDefault().post(new ProfileExtendedList(new ArrayList<ProfileExtended>(), true, false, 0, 0, (short) 11));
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetProfilesTagSuggestions request for profiles matching prefix within feedId, with
     * explicit page number and size. Each validated reply with "data" posts two events: a Profiles
     * list and a SystemEvent carrying the raw array.
     */
    public void requestProfileTagSuggestions(String feedId, String prefix, final int pageNum, final int pageSize) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetProfilesTagSuggestions");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));
            requestProfiles.put("feed_id", feedId);
            requestProfiles.put("prefix", prefix);
            requestProfiles.put("page_number", pageNum);
            requestProfiles.put("page_size", pageSize);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestProfileTagSuggestions message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileTagSuggestions message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfileTagSuggestions", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        // The parsed array is copied into an ArrayList, so
                                        // subscribers receive a list they can resize.
                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        // pageSize is passed in the fourth position here. The
                                        // SystemEvent that follows carries the same profiles as
                                        // raw JSON text.
                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, pageSize, 0, (short) 11));
                                        // The event carries the unparsed array text, not the
                                        // ProfileItem list, so its listeners do their own parsing.
                                        EventBus.getDefault().post(new SystemEvent((short) 45, arrayList.toString()));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11));
                                        // The empty case still posts "[]", so SystemEvent
                                        // listeners receive one event for every validated reply
                                        // that has "data".
                                        EventBus.getDefault().post(new SystemEvent((short) 45, new JSONArray().toString()));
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetSuggestedProfiles request for page pageNum. A validated reply posts a Profiles
     * event on the default EventBus.
     */
    public void requestProfilesSuggested(final int pageNum) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetSuggestedProfiles");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));
            requestProfiles.put("page_number", pageNum);

            Log.w(TAG, "Sending requestProfilesSuggested message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesSuggested message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfilesSuggested", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        // Fixed-size list from Arrays.asList; adding or removing
                                        // through it throws UnsupportedOperationException.
                                        List<ProfileItem> data = Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class));

                                        // pageNum is passed in the fourth position, where
                                        // followers, followings and blocked pass total_pages.
                                        EventBus.getDefault().post(new Profiles(data, pageNum > 0, false, pageNum, 0, (short) 11));

                                    } else {
                                        // Unlike the other list requests, this empty branch keeps
                                        // pageNum > 0 and pageNum, the same values the non-empty
                                        // branch uses.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), pageNum > 0, false, pageNum, 0, (short) 11));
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetFacebookFriends request. It takes no paging input, so one reply is expected to
     * hold the whole list.
     */
    public void requestProfilesFacebookFriends() {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetFacebookFriends");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));

            Log.w(TAG, "Sending requestProfilesFacebookFriends message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesFacebookFriends message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfilesFacebookFriends", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        // Fixed-size list from Arrays.asList; adding or removing
                                        // through it throws UnsupportedOperationException.
                                        List<ProfileItem> data = Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class));

                                        // A non-empty result posts the second flag false, while
                                        // the empty branch below posts true.
                                        EventBus.getDefault().post(new Profiles(data, false, false, 0, 0, (short) 11));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11));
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GetProfileViewers request. It uses the given location, or the stored coordinates
     * when gpsLocation is null.
     */
    public void requestProfilesViewers(String timestamp, Location gpsLocation) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetProfileViewers");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));
            // timestamp is forwarded unchanged as a string. It is separate from "ts", which is the
            // send time in milliseconds.
            requestProfiles.put("timestamp", timestamp);

            JSONObject gps = new JSONObject();
            // With a live fix, latitude and longitude are sent as JSON numbers. The fallback sends
            // the strings stored in preferences, so the server receives string values in that
            // case.
            if (gpsLocation != null) {
                gps.put("latitude", gpsLocation.getLatitude());
                gps.put("longitude", gpsLocation.getLongitude());

            } else {
                gps.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestProfiles.put("gps_location", gps);

            Log.w(TAG, "Sending requestProfilesViewers message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesViewers message from server: " + response);
                        // Validate response
                        if (validateServerMessage(response, "requestProfilesViewers", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject profiles = response.getJSONObject("data");

                                    if (profiles.has("profiles") && !profiles.isNull("profiles")) {

                                        JSONArray arrayList = profiles.getJSONArray("profiles");

                                        List<ProfileItem> data = new ArrayList<>();
                                        data.addAll(Arrays.asList(gson.fromJson(arrayList.toString(), ProfileItem[].class)));

                                        // Viewer results always post with the second flag true and
                                        // zero counts, because this request carries no page
                                        // number.
                                        EventBus.getDefault().post(new Profiles(data, true, false, 0, 0, (short) 15));

                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 15));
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a ToggleTraceStatus request with friendId and status, and only validates the reply.
     */
    public void requestToggleProfileTrace(String friendId, int status) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/ToggleTraceStatus");

            JSONObject requestProfiles = new JSONObject();
            requestProfiles.put("ts", System.currentTimeMillis());
            requestProfiles.put("token", mPreferenceManager.getString("session_token", ""));
            requestProfiles.put("userid", mPreferenceManager.getString("uid", ""));

            requestProfiles.put("user_id", friendId);
            requestProfiles.put("status", status);

            Log.w(TAG, "Sending requestToggleProfileTrace message to server");

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                requestProfiles.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(params), requestProfiles, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestToggleProfileTrace message from server: " + response);
                        // Validate response
                        validateServerMessage(response, "requestToggleProfileTrace", true);
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestRemoveProfileSuggested(String user_id){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/RemoveSuggestedProfile");

            final JSONObject data = new JSONObject();
            // The timestamp is the device clock in milliseconds since the epoch, taken when the
            // payload is built, not when the queue sends it.
            data.put("ts", System.currentTimeMillis());
            // Token and user id are read from preferences on every call, so a session saved later
            // is picked up. When nothing is stored, the getString default is sent and the request
            // still goes out.
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("user_id", user_id);

            // the payload holds the session token, so only the target user is logged
            Log.w(TAG, "Sending requestRemoveProfileSuggested message to server for user: " + user_id);

            // Reading the version name has its own catch, so a failure only leaves mobile_version
            // out and the request is still sent.
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Only a non-null response is validated. A null one is ignored without any
                    // event.
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestRemoveProfileSuggested message from server: " + response);
                        //check validity
                        validateServerMessage(response,"requestRemoveProfileSuggested", true);
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            // A JSONException or any other failure while building or queueing the payload lands
            // here. The request is then never sent and no event is posted, so callers get no
            // reply.
            e.printStackTrace();
        }
    }

    public void requestProfileAlbum(String user_id, String album){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/profiles/GetAlbumPictures");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("user_id", user_id);
            data.put("album", album);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestProfileAlbum message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestProfileAlbum", true);

                        if(result)
                        {
                            try {
                                if(response.has("data") && !response.isNull("data"))
                                {
                                    JSONObject jDataObject = response.getJSONObject("data");

                                    // Gson parses text, not org.json objects, so the data object
                                    // is serialised back to a string first. A parse failure is
                                    // caught below and posts nothing.
                                    Album album = gson.fromJson(jDataObject.toString(),Album.class);

                                    // Posted only when validation passes and data is present and
                                    // non-null. In every other case subscribers receive no event.
                                    EventBus.getDefault().post(album);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileMini(final String user_id, Location location){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/profiles/GetMiniProfile");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("public_user_id", user_id);
            JSONObject gps_location = new JSONObject();

            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            } else {
                // Without a fix, the last stored coordinates are sent as strings, and as empty
                // strings if none were stored. With a fix they go as numbers, so the type of these
                // fields depends on which branch ran.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            data.put("gps_location", gps_location);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestProfileMini message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestProfileMini", true);

                        if(result)
                        {
                            try {
                                if(response.has("data") && !response.isNull("data"))
                                {
                                    JSONObject jDataObject = response.getJSONObject("data");

                                    // Posted as the same ProfileExtended type as
                                    // requestProfileExtended and a follow with a positive source,
                                    // so subscribers cannot tell which request produced it.
                                    ProfileExtended profile = gson.fromJson(jDataObject.toString(),ProfileExtended.class);

                                    EventBus.getDefault().post(profile);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileExtended(String user_id, final String external_key, Location location){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/profiles/GetFullDetails");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("public_user_id", user_id);
            // A null external_key is left out of the payload, not sent as JSON null.
            data.put("external_key", external_key);
            JSONObject gps_location = new JSONObject();

            if (location != null) {
                gps_location.put("latitude", location.getLatitude());
                gps_location.put("longitude", location.getLongitude());
            } else {
                // Same fallback as in requestProfileMini: stored string values, or empty strings
                // when nothing was saved.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            data.put("gps_location", gps_location);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // the payload holds the session token, so only the requested profile is logged
            Log.e(TAG, "sending requestProfileExtended for user " + user_id);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestProfileExtended message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestProfileExtended", true);

                        if(result)
                        {
                            try {
                                if(response.has("data") && !response.isNull("data"))
                                {
                                    JSONObject jDataObject = response.getJSONObject("data");

                                    ProfileExtended profile = gson.fromJson(jDataObject.toString(),ProfileExtended.class);

                                    EventBus.getDefault().post(profile);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileExtended(ProfileExtended p){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/profiles/UpdateProfile");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("nick_name", p.getNickname());

            if(p.getCountryCode() != null) {
                data.put("country", p.getCountryCode());
            }
            if(p.getState() != null) {
                data.put("state", p.getState());
            }

            // A city id of "-1" is never sent. The key is left out, as it is for a null id.
            if(p.getCityId() != null && !p.getCityId().equals("-1")) {
                data.put("city_id", p.getCityId());
            }

            // Put with a null object drops the key, so any of these fields that is null is absent
            // from the payload rather than sent as null.
            data.put("team_id", p.getTeamId());
            data.put("birthdate", p.getBirthdayDate());
            data.put("about", p.getAbout());
            data.put("email_text", p.getEmail());
            data.put("first_name", p.getFirstName());
            data.put("last_name", p.getLastName());
            data.put("height", p.getHeight());

            // Negative gender values are left out of the payload. 0 and above are sent.
            if (p.getGender() >= 0) {
                data.put("gender", p.getGender());
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestUpdateProfileExtended message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestUpdateProfileExtended", true);

                        if(result)
                        {
                            // 38 is posted only when validation passes. 39 covers both a failed
                            // validation and a null response. Errors delivered to errorListener
                            // post neither.
                            EventBus.getDefault().post(new SystemEvent((short)38));
                        }
                        else
                        {
                            EventBus.getDefault().post(new SystemEvent((short)39));
                        }
                    }
                    else
                    {
                        EventBus.getDefault().post(new SystemEvent((short)39));
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestDeleteProfileImage(){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/DeleteProfileImage");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestDeleteProfileImage message from server: " + response);
                        //check validity
                        validateServerMessage(response,"requestDeleteProfileImage", true);
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileName(final String name){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/UpdateProfileNickname");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("nick_name", name);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestUpdateProfileName message from server: " + response);
                        //check validity
                        validateServerMessage(response,"requestUpdateProfileName", true);
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the notify, sound and vibrate preferences of a notification type and sends
     * them to the server as one combined state value.
     */
    public void requestUpdateProfileSettings(int type){
        // Also the value sent for any type the switch does not list, because the default branch
        // sets all three flags to true.
        int state = 1;
        boolean sound;
        boolean vibrate;
        boolean notify;

        switch (type)
        {
            case 2:
                // Every preference here defaults to true, so a type whose keys were never saved
                // produces state 1.
                notify = mPreferenceManager.getBoolean("notifications_messages", true);
                sound = mPreferenceManager.getBoolean("notifications_messages_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_messages_vibrate", true);
                break;
            case 3:
                notify = mPreferenceManager.getBoolean("notifications_comments", true);
                sound = mPreferenceManager.getBoolean("notifications_comments_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_comments_vibrate", true);
                break;
            case 4:
                notify = mPreferenceManager.getBoolean("notifications_followers", true);
                sound = mPreferenceManager.getBoolean("notifications_followers_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_followers_vibrate", true);
                break;
            case 6:
                notify = mPreferenceManager.getBoolean("notifications_system", true);
                sound = mPreferenceManager.getBoolean("notifications_system_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_system_vibrate", true);
                break;
            case 7:
                notify = mPreferenceManager.getBoolean("notifications_tag", true);
                sound = mPreferenceManager.getBoolean("notifications_tags_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_tags_vibrate", true);
                break;
            case 8:
                notify = mPreferenceManager.getBoolean("notifications_share", true);
                sound = mPreferenceManager.getBoolean("notifications_share_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_share_vibrate", true);
                break;
            case 9:
                notify = mPreferenceManager.getBoolean("notifications_message_requests", true);
                sound = mPreferenceManager.getBoolean("notifications_message_requests_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true);
                break;
            case 11:
                notify = mPreferenceManager.getBoolean("notifications_groups", true);
                sound = mPreferenceManager.getBoolean("notifications_mgroups_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_groups_vibrate", true);
                break;
            case 12:
                notify = mPreferenceManager.getBoolean("notifications_birthday", true);
                sound = mPreferenceManager.getBoolean("notifications_birthday_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_birthday_vibrate", true);
                break;
            case 14:
                notify = mPreferenceManager.getBoolean("notifications_events", true);
                sound = mPreferenceManager.getBoolean("notifications_events_sound", true);
                vibrate = mPreferenceManager.getBoolean("notifications_events_vibrate", true);
                break;
            default:
                notify = true;
                sound = true;
                vibrate = true;
                break;
        }

        // Maps the three flags to a state code: all on is 1, vibrate off is 2, sound off is 3,
        // sound and vibrate off is 4, and notify off is 5 whatever sound and vibrate hold.
        if(notify && sound && vibrate)
        {
            state = 1;
        }
        else if(notify && sound && !vibrate)
        {
            state = 2;
        }
        else if(notify && !sound && vibrate)
        {
            state = 3;
        }
        else if(notify && !sound && !vibrate)
        {
            state = 4;
        }
        else if(!notify)
        {
            state = 5;
        }

        requestUpdateProfileSettings(type, state);
    }

    public void requestUpdateProfileSettings(int type, int val){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/SetProfileSettings");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("type", type);

            // For type 1 the payload carries a boolean instead of the number, true only when val
            // equals 1. For example, val 1 sends true and val 2 to 5 send false. Type 1 falls into
            // the default branch of the one-argument overload, so calling that overload with type
            // 1 always sends true.
            if(type == 1)
            {
                data.put("val", val ==1);
            }
            else
            {
                // Other types send the number as given, which is 1 to 5 when it comes from the
                // one-argument overload.
                data.put("val", val);
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestUpdateProfileSettings message from server: " + response);
                        //check validity
                        validateServerMessage(response,"requestUpdateProfileSettings", true);
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestPrivacySettings(){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/GetPrivacySettings");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestPrivacySettings message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestPrivacySettings", true);

                        if(result)
                        {
                            try {
                                if(response.has("data") && !response.isNull("data"))
                                {
                                    JSONObject jDataObject = response.getJSONObject("data");
                                    // Privacy settings are passed on as raw JSON text inside the
                                    // event, not as a parsed model.
                                    EventBus.getDefault().post(new SystemEvent((short)610, jDataObject.toString()));
                                    // Returning here is what keeps 611 from following 610. 611 is
                                    // posted when validation fails, when data is absent or null,
                                    // or when reading it throws.
                                    return;
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Reached only when no 610 was posted. A null response posts neither
                        // event.
                        EventBus.getDefault().post(new SystemEvent((short)611));
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSetPrivacySettings(int first_name,int last_name,int gender,int dob, int joined){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/SetPrivacySettings");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("first_name_prefs",first_name);
            data.put("last_name_prefs",last_name);
            data.put("gender_prefs",gender);
            data.put("dob_prefs",dob);
            data.put("joined_prefs",joined);



            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestSetPrivacySettings message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestSetPrivacySettings", true);

                        if(result)
                        {
                            // 612 on a validated save, 613 on a rejected one. A null response
                            // posts nothing.
                            EventBus.getDefault().post(new SystemEvent((short)612));
                        }
                        else
                        {
                            EventBus.getDefault().post(new SystemEvent((short)613));
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileFollow(String uid, int source){
        requestProfileFollow(uid, source, null);
    }

    public void requestProfileFollow(final String uid, final int source, String feed_classification){
        try {

            List<String> path = new ArrayList<String>();
            path.add("API/Profiles/AddToFavorites");

            final JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token",""));
            data.put("userid", mPreferenceManager.getString("uid",""));
            data.put("user_id_favorite", uid);
            data.put("source", source);
            // JSONObject.put with a null value removes the key instead of storing JSON null, so
            // the two-argument overload sends no feed_classification field at all.
            data.put("feed_classification", feed_classification);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String appVersionName = packageInfo.versionName;
                data.put("mobile_version", appVersionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // the payload holds the session token, so only the followed user is logged
            Log.i(TAG, "Sending requestProfileFollow message to server for user: " + uid);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(path), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.i(TAG, "Received requestProfileFollow message from server: " + response);
                        //check validity
                        boolean result = validateServerMessage(response,"requestProfileFollow", true);

                        if(result)
                        {
                            // Recorded on every validated success, before any event is posted,
                            // whatever the source.
                            addProfileChange(uid, 1);

                            // A positive source posts the parsed profile, and nothing at all when
                            // data is missing or null. Zero or a negative source posts SystemEvent
                            // 30 carrying the uid instead.
                            if(source > 0)
                            {
                                try {
                                    if(response.has("data") && !response.isNull("data"))
                                    {
                                        JSONObject jDataObject = response.getJSONObject("data");

                                        ProfileExtended profile = gson.fromJson(jDataObject.toString(),ProfileExtended.class);

                                        EventBus.getDefault().post(profile);
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                EventBus.getDefault().post(new SystemEvent((short)30, uid));
                            }

                            // Set on every validated follow, whichever event was posted.
                            mPreferenceManager.setBoolean("first_follow", true);
                        }
                        else
                        {
                            // Posted only for a response that fails validation. A null response
                            // posts nothing here.
                            EventBus.getDefault().post(new SystemEvent((short)31));
                        }
                    }
                }
            }, errorListener  );

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            // Unlike the other request methods, a failure while building or queueing is reported
            // here with the same event 31 as a rejected response. Transport errors still go to
            // errorListener and do not post 31.
            EventBus.getDefault().post(new SystemEvent((short)31));
            e.printStackTrace();
        }
    }

	/**
	 * Removes uid from the current user's favorites. Success posts SystemEvent 32 and failure
	 * posts 33.
	 */
	public void requestProfileUnFollow(final String uid) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/Profiles/RemoveFromFavorites");

			JSONObject jso = new JSONObject();
			jso.put("ts", System.currentTimeMillis());

			// A missing session falls back to empty strings, and the request is still sent. Only
			// requestProfileUpdateLocation checks the token before sending.
			jso.put("token", mPreferenceManager.getString("session_token", ""));
			jso.put("userid", mPreferenceManager.getString("uid", ""));
			jso.put("user_id_favorite", uid);

			// The version lookup has its own catch, so a failure here only drops "mobile_version"
			// and the request still goes out.
			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// A null response body posts nothing, so subscribers get neither the success nor the
			// failure event. Failures delivered to errorListener are handled there, not here.
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestProfileUnFollow message from server: " + data);
						if (validateServerMessage(data, "requestProfileUnFollow", true)) {
							// The change code and both removal flags are stored before event 32 is
							// posted. A subscriber delivered on the posting thread therefore
							// already sees "profile_removed" and its uid.
							addProfileChange(uid, 2);

							mPreferenceManager.setBoolean("profile_removed", true);
							mPreferenceManager.setString("profile_removed_uid", uid);
							EventBus.getDefault().post(new SystemEvent((short) 32));
						} else {
							EventBus.getDefault().post(new SystemEvent((short) 33));
						}
					}
				}
			};

			// Method 1 is Volley's POST, with jso sent as the request body.
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			EventBus.getDefault().post(new SystemEvent((short) 33));
			e.printStackTrace();
		}
	}

	/**
	 * Removes uid from the current user's suggestions. A response is only validated and logged; no
	 * success event is posted.
	 */
	public void requestProfileSuggestRemove(final String uid) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/Profiles/RemoveFromSuggestions");

			JSONObject jso = new JSONObject();
			jso.put("ts", System.currentTimeMillis());

			jso.put("token", mPreferenceManager.getString("session_token", ""));
			jso.put("userid", mPreferenceManager.getString("uid", ""));
			jso.put("user_id_for_removal", uid);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestProfileSuggestRemove message from server: " + data);
						validateServerMessage(data, "requestProfileSuggestRemove", true);
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			EventBus.getDefault().post(new SystemEvent((short) 33));
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////

	public void requestProfileBlock(final String uid) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/profiles/BlockUser");

			JSONObject jso = new JSONObject();
			jso.put("ts", System.currentTimeMillis());

			jso.put("token", mPreferenceManager.getString("session_token", ""));
			jso.put("userid", mPreferenceManager.getString("uid", ""));
			jso.put("public_user_id", uid);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestProfileBlock message from server: " + data);
						// Here event 34 is posted before the removal flags are stored. A
						// subscriber delivered on the posting thread still reads the earlier
						// values of "profile_removed" and "profile_removed_uid".
						if (validateServerMessage(data, "requestProfileBlock", true)) {
							addProfileChange(uid, 3);
							EventBus.getDefault().post(new SystemEvent((short) 34));
							mPreferenceManager.setBoolean("profile_removed", true);
							mPreferenceManager.setString("profile_removed_uid", uid);
						} else {
							EventBus.getDefault().post(new SystemEvent((short) 35));
						}
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			EventBus.getDefault().post(new SystemEvent((short) 35));
			e.printStackTrace();
		}
	}


	public void requestProfileUnBlock(final String uid) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/Profiles/UnBlockUser");

			JSONObject jso = new JSONObject();
			jso.put("ts", System.currentTimeMillis());

			jso.put("token", mPreferenceManager.getString("session_token", ""));
			jso.put("userid", mPreferenceManager.getString("uid", ""));
			jso.put("public_user_id", uid);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestProfileUnBlock message from server: " + data);
						// Unblocking records a change code and posts 36, but it leaves the removal
						// flags untouched.
						if (validateServerMessage(data, "requestProfileUnBlock", true)) {
							addProfileChange(uid, 4);
							EventBus.getDefault().post(new SystemEvent((short) 36));
						} else {
							EventBus.getDefault().post(new SystemEvent((short) 37));
						}
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			EventBus.getDefault().post(new SystemEvent((short) 37));
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////

	public void requestProfileFreeze(String text, int reason) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/Profiles/FreezeProfile");

			JSONObject jso = new JSONObject();

			jso.put("ts", System.currentTimeMillis());

			String token = mPreferenceManager.getString("session_token", "");
			jso.put("token", token);
			jso.put("userid", mPreferenceManager.getString("uid", ""));

			// JSONObject.put with a null value removes the key. The ternary sends a null or empty
			// text as "" so the "text" key is always present.
			jso.put("text", TextUtils.isEmpty(text) ? "" : text);
			jso.put("reason", reason);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestProfileFreeze message from server: " + data);
						if (validateServerMessage(data, "requestProfileFreeze", true)) {
							EventBus.getDefault().post(new SystemEvent((short) 9));
						} else {
							EventBus.getDefault().post(new SystemEvent((short) 10));
						}
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			EventBus.getDefault().post(new SystemEvent((short) 10));
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////

	public void requestProfileDelete(String text, int reason) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/Profiles/DeleteAccount");

			JSONObject jso = new JSONObject();

			jso.put("ts", System.currentTimeMillis());

			String token = mPreferenceManager.getString("session_token", "");
			jso.put("token", token);
			jso.put("userid", mPreferenceManager.getString("uid", ""));

			jso.put("text", TextUtils.isEmpty(text) ? "" : text);
			jso.put("reason", reason);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestProfileDelete message from server: " + data);
						if (validateServerMessage(data, "requestProfileDelete", true)) {
							EventBus.getDefault().post(new SystemEvent((short) 11));
						} else {
							EventBus.getDefault().post(new SystemEvent((short) 12));
						}
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			EventBus.getDefault().post(new SystemEvent((short) 12));
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////

	public void requestProfileUpdateLocation(Location location) {
		try {

			List<String> post = new ArrayList<>();
			post.add("API/MobileAPI/UpdateDeviceLocation2");

			JSONObject jso = new JSONObject();
			jso.put("ts", System.currentTimeMillis());

			String token = mPreferenceManager.getString("session_token", "");

			// "userid" is written before the token check, but an early return discards the whole
			// body, so nothing is sent without a session.
			jso.put("userid", mPreferenceManager.getString("uid", ""));

			// No session yet: nothing to report
			if(TextUtils.isEmpty(token)) {
				return;
			}

			jso.put("token", token);
			jso.put("public_user_id", mPreferenceManager.getString("uid", ""));
			// A null location throws here. The outer catch only logs it, so no request is queued
			// and no event is posted.
			jso.put("location_lat", location.getLatitude());
			jso.put("location_long", location.getLongitude());


			String version = null;
			try {
				version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestProfileUpdateLocation message from server: " + data);
					}
				}
			};

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(jsObjRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a purchase event for sku to the server. On a validated reply it refreshes the
	 * subscription state.
	 */
	public void requestNotifySubscription(String sku, int eventType, boolean isSuccess, String data) {
		try {

			List<String> post = new ArrayList<>();
			post.add("api/subscription/clientnotifyevent");

			JSONObject jso = new JSONObject();

			jso.put("ts", System.currentTimeMillis());
			jso.put("token", mPreferenceManager.getString("session_token", ""));
			jso.put("userid", mPreferenceManager.getString("uid", ""));

			jso.put("sku", sku);
			jso.put("event_type_id", eventType);
			jso.put("is_success", isSuccess);
			jso.put("data", data);

			String version = null;
			try {
				version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "Sending requestNotifySubscription message to server with sku: " + sku + ", event type: " + eventType);

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestNotifySubscription message from server: " + data);
						if(validateServerMessage(data, "requestNotifySubscription", true)) {
							// A successful notify triggers a new subscriptions fetch, so
							// Subscriptions subscribers receive the updated state without asking
							// for it.
							requestSubscriptions();
						}
					}
				}
			};

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(jsObjRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the user's subscriptions and posts them as a Subscriptions object.
	 */
	public void requestSubscriptions() {
		try {

			List<String> post = new ArrayList<>();
			post.add("api/subscription/getSubscriptions");

			JSONObject jso = new JSONObject();

			jso.put("ts", System.currentTimeMillis());
			jso.put("token", mPreferenceManager.getString("session_token", ""));
			jso.put("userid", mPreferenceManager.getString("uid", ""));

			String version = null;
			try {
				version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestSubscriptions message from server: " + data);
						if(validateServerMessage(data, "requestSubscriptions", true)) {
							try {
								// A missing or JSON-null "data" posts nothing, so subscribers get
								// no failure signal in that case.
								if(data.has("data") && !data.isNull("data")) {
									JSONObject jsObj = data.getJSONObject("data");
									Subscriptions subscriptions = new Gson().fromJson(jsObj.toString(), Subscriptions.class);

									// This is posted as the Subscriptions instance itself, so
									// subscribers match on that type rather than on a SystemEvent
									// code.
									EventBus.getDefault().post(subscriptions);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			};

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(jsObjRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for an invite image for the given social network type. On success the result is posted
	 * as SystemEvent 121.
	 */
	public void requestInviteImage(int type) {
		try {
			List<String> post = new ArrayList<>();
			post.add("api/profiles/GetInviteImage");

			JSONObject jso = new JSONObject();
			jso.put("ts", System.currentTimeMillis());

			jso.put("token", mPreferenceManager.getString("session_token", ""));
			jso.put("userid", mPreferenceManager.getString("uid", ""));
			jso.put("social_network", type);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestProfileListFirstTime message from server: " + data);
						if (validateServerMessage(data, "requestProfileListFirstTime", true)) {
							try {
								if(data.has("data") && !data.isNull("data")) {
									// Event 121 carries the requested type next to the returned
									// string, so a subscriber can tell which network a reply
									// belongs to.
									EventBus.getDefault().post(new SystemEvent((short) 121, type, data.getString("data")));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a bug report with reason, frequency and log text. Success posts SystemEvent 62 and
	 * failure posts 63.
	 */
	public void requestReportBug(String text, String email, int type, int frequency, String logData) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/Core/ReportBug");

			JSONObject jso = new JSONObject();

			jso.put("ts", System.currentTimeMillis());

			String token = mPreferenceManager.getString("session_token", "");
			jso.put("token", token);
			jso.put("userid", mPreferenceManager.getString("uid", ""));

			jso.put("txt", TextUtils.isEmpty(text) ? "" : text);
			// Only the text is normalised to "". A null email or logData is passed to put
			// unchanged, which leaves that key out of the body.
			jso.put("email", email);
			jso.put("reason", type);
			jso.put("frequency", frequency);
			jso.put("log_txt", logData);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestReportBug message from server: " + data);
						if (validateServerMessage(data, "requestProfileFreeze", true)) {
							EventBus.getDefault().post(new SystemEvent((short) 62));
						} else {
							EventBus.getDefault().post(new SystemEvent((short) 63));
						}
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			EventBus.getDefault().post(new SystemEvent((short) 63));
			e.printStackTrace();
		}
	}

	/**
	 * Sends a contact message with a type code. Success posts SystemEvent 64 and failure posts 65.
	 */
	public void requestContactUs(String text, String email, int type) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/Core/ContactUs");

			JSONObject jso = new JSONObject();

			jso.put("ts", System.currentTimeMillis());

			String token = mPreferenceManager.getString("session_token", "");
			jso.put("token", token);
			jso.put("userid", mPreferenceManager.getString("uid", ""));

			// Null or empty text goes out as "" so the "message" key stays present.
			jso.put("message", TextUtils.isEmpty(text) ? "" : text);
			jso.put("email", email);
			jso.put("type", type);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestContactUs message from server: " + data);
						if (validateServerMessage(data, "requestContactUs", false)) {
							EventBus.getDefault().post(new SystemEvent((short) 64));
						} else {
							EventBus.getDefault().post(new SystemEvent((short) 65));
						}
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			EventBus.getDefault().post(new SystemEvent((short) 65));
			e.printStackTrace();
		}
	}

	/**
	 * Sends feedback text with a type code. The reply is only logged, and no event is posted on
	 * success or failure.
	 */
	public void requestSendFeedback(String text, int type) {
		try {
			List<String> post = new ArrayList<>();
			post.add("API/Core/SendFeedback");

			JSONObject jso = new JSONObject();

			jso.put("ts", System.currentTimeMillis());

			String token = mPreferenceManager.getString("session_token", "");
			jso.put("token", token);
			jso.put("userid", mPreferenceManager.getString("uid", ""));

			jso.put("message", TextUtils.isEmpty(text) ? "" : text);
			jso.put("type", type);

			try {
				String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestSendFeedback message from server: " + data);
					}
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the registration city list. This request carries no token or userid, and the
	 * seference argument is sent under the key "status".
	 */
	public void requestCities(String countryCode, String state, int seference) {
		try {

			List<String> post = new ArrayList<>();
			post.add("API/core/GetRegistrationCityList");

			JSONObject jso = new JSONObject();

			jso.put("ts", System.currentTimeMillis());

			jso.put("status", seference);
			// A null or empty filter is left out of the body rather than sent as a blank value.
			if(TextUtils.isEmpty(countryCode) == false) {
				jso.put("country_code", countryCode);
			}

			if(TextUtils.isEmpty(state) == false) {
				jso.put("state", state);
			}

			String version = null;
			try {
				version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jso.put("mobile_version", version);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						Log.i(TAG, "Received requestCities message from server: " + data);
						if(validateServerMessage(data, "requestCities", true)) {
							try {
								if(data.has("data") && !data.isNull("data")) {
									JSONArray jsArray = data.getJSONArray("data");
									City[] cityArray = gson.fromJson(jsArray.toString(), City[].class);
									// Arrays.asList returns a fixed-size list. Copying it into a
									// LinkedList lets subscribers add or remove cities from what
									// they receive.
									List<City> cities = new LinkedList<>(Arrays.asList(cityArray));
									EventBus.getDefault().post(cities);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			};

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(post), jso, listener, errorListener);
			mRestDataManager.addRequestToQueue(jsObjRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches one page of chat conversations and posts a ChatConversations stamped with the page
	 * that was asked for. Nothing is posted when the response is null, fails validation, has no
	 * "data", or cannot be parsed.
	 */
	public void requestChatConversations(final int pageNum, Location location) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("api/Conversations/GetChatConversations");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			// Wall-clock milliseconds at the moment the body is built, not when the queue sends
			// it.
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("page_number", pageNum);
			JSONObject gpsObj = new JSONObject();
			// A live fix is sent as numbers. Without one, the stored preference strings are sent,
			// so the server may get a string or a number for the same key. A NaN coordinate makes
			// put throw, which drops the whole request through the outer catch.
			if (location != null) {
				gpsObj.put("latitude", location.getLatitude());
				gpsObj.put("longitude", location.getLongitude());
			} else {
				gpsObj.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsObj.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			requestObj.put("gps_location", gpsObj);
			// Kept in its own try so that a missing package entry only leaves out "mobile_version"
			// and the request is still sent.
			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestChatConversations message from server: " + response);

						if (validateServerMessage(response, "requestChatConversations", true)) {
							/**
							 * Parse message from Server
							 */
							try {
								if (response.has("data") && !response.isNull("data")) {
									JSONObject arrayObj = response.getJSONObject("data");

									ChatConversations chatConversations = new Gson().fromJson(arrayObj.toString(), ChatConversations.class);

									// pageNum is final so this listener can read it later. The
									// page comes from the request, not from the response.
									chatConversations.setPage(pageNum);

									for (ChatConversationItem chatConversationItem : chatConversations.getChatConversationList()) {
										// Each item is converted on its own, so one bad item is
										// logged and left unconverted while the rest of the page
										// is still posted.
										try {
											convertToReadable(chatConversationItem.getConversationItem());
										} catch (Exception exception) {
											Log.e(TAG, "Error converting tag in conversationItems - " + chatConversationItem.toString());
											exception.printStackTrace();
										}
									}

									EventBus.getDefault().post(chatConversations);
								}
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Fetches pending message requests. "timestamp" is sent only when timeStamp is neither null
	 * nor empty.
	 */
	public void requestConversationRequests(String timeStamp, Location location) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("API/Conversations/GetMessageRequests");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("filter", 0);
			JSONObject gpsObj = new JSONObject();
			if (location != null) {
				gpsObj.put("latitude", location.getLatitude());
				gpsObj.put("longitude", location.getLongitude());
			} else {
				gpsObj.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsObj.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			requestObj.put("gps_location", gpsObj);
			if (!TextUtils.isEmpty(timeStamp)){
				requestObj.put("timestamp", timeStamp);
			}
			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestConversationRequests message from server: " + response);

						if (validateServerMessage(response, "requestConversationRequests", true)) {
							/**
							 * Parse message from Server
							 */
							try {
								if (response.has("data") && !response.isNull("data")) {
									JSONArray arrayObj = response.getJSONArray("data");

									// Posted as a LinkedList. Generics are erased at runtime, so
									// EventBus routes this the same way as the group join and
									// invite lists, and a LinkedList subscriber receives all
									// three.
									LinkedList<ConversationItem> conversations = new LinkedList<>(Arrays.asList(gson.fromJson(arrayObj.toString(), ConversationItem[].class)));

									for (ConversationItem conversationItem : conversations) {
										try {
											convertToReadable(conversationItem);
										} catch (Exception exception) {
											Log.e(TAG, "Error converting tag in conversationItems - " + conversationItem.toString());
											exception.printStackTrace();
										}
									}

									EventBus.getDefault().post(conversations);
								}
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Posts the parsed join requests and then the counter as SystemEvent 144. If "data" or its
	 * array is missing, an empty ArrayList is posted instead. Nothing is posted on a null or
	 * invalid response or on a parse error.
	 */
	public void requestGroupJoinRequests(final int page, Location location) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("API/GroupConversations/GetGroupJoinRequests");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("page_number", page);
			JSONObject gpsObj = new JSONObject();
			if (location != null) {
				gpsObj.put("latitude", location.getLatitude());
				gpsObj.put("longitude", location.getLongitude());
			} else {
				gpsObj.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsObj.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			requestObj.put("gps_location", gpsObj);
			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestGroupJoinRequests message from server: " + response);

						if (validateServerMessage(response, "requestGroupJoinRequests", true)) {
							/**
							 * Parse message from Server
							 */
							try {
								if (response.has("data") && !response.isNull("data")) {
									JSONObject dObj = response.getJSONObject("data");

									if (dObj.has("group_join_requests") && !dObj.isNull("group_join_requests")) {
										JSONArray arrayObj = dObj.getJSONArray("group_join_requests");

										LinkedList<GroupRequest> groups = new LinkedList<>(Arrays.asList(gson.fromJson(arrayObj.toString(), GroupRequest[].class)));

										for (GroupRequest gr : groups) {
											if (gr.getGroup() != null) {
												try {
													convertToReadable(gr.getGroup());
												} catch (Exception exception) {
													Log.e(TAG, "Error converting tag in requestGroupJoinRequests - " + gr.toString());
													exception.printStackTrace();
												}
											}
										}

										// The list goes out before the counter, so subscribers see
										// the requests first.
										EventBus.getDefault().post(groups);

										// The counter event is sent only when the server includes
										// a non-null counter. It reuses code 144, the same code
										// the invitation fetch uses.
										if (dObj.has("group_join_requests_counter") && !dObj.isNull("group_join_requests_counter")) {
											int counter = dObj.getInt("group_join_requests_counter");

											EventBus.getDefault().post(new SystemEvent((short) 144, counter));
										}
										// Returning here keeps the empty fallback below from
										// following a real list.
										return;
									}
								}
								// This is an ArrayList, not a LinkedList, so EventBus delivers it
								// only to subscribers of a type the two share, such as List.
								EventBus.getDefault().post(new ArrayList<>());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Same flow as requestGroupJoinRequests, but it reads "group_invitations" and
	 * "group_invitations_counter". The counter event code is also 144.
	 */
	public void requestGroupInviteRequests(final int page, Location location) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("API/GroupConversations/GetGroupInvitations");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("page_number", page);
			JSONObject gpsObj = new JSONObject();
			if (location != null) {
				gpsObj.put("latitude", location.getLatitude());
				gpsObj.put("longitude", location.getLongitude());
			} else {
				gpsObj.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsObj.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			requestObj.put("gps_location", gpsObj);

			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestGroupInviteRequests message from server: " + response);

						if (validateServerMessage(response, "requestGroupInviteRequests", true)) {
							/**
							 * Parse message from Server
							 */
							try {
								if (response.has("data") && !response.isNull("data")) {
									JSONObject dObj = response.getJSONObject("data");

									if (dObj.has("group_invitations") && !dObj.isNull("group_invitations")) {
										JSONArray arrayObj = dObj.getJSONArray("group_invitations");

										LinkedList<GroupRequest> groups = new LinkedList<>(Arrays.asList(gson.fromJson(arrayObj.toString(), GroupRequest[].class)));

										for (GroupRequest gr : groups) {
											if (gr.getGroup() != null) {
												try {
													convertToReadable(gr.getGroup());
												} catch (Exception exception) {
													Log.e(TAG, "Error converting tag in requestGroupInviteRequests - " + gr.toString());
													exception.printStackTrace();
												}
											}
										}

										// The list is posted before the counter, and the return
										// below skips the empty fallback.
										EventBus.getDefault().post(groups);
										if (dObj.has("group_invitations_counter") && !dObj.isNull("group_invitations_counter")) {
											int counter = dObj.getInt("group_invitations_counter");

											EventBus.getDefault().post(new SystemEvent((short) 144, counter));
										}
										return;
									}
								}
								EventBus.getDefault().post(new ArrayList<>());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sends an action on a chat request. The validation result is ignored, and no event is posted
	 * for success or failure.
	 */
	public void requestConversationRequestAction(String toPublic, final int action) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("API/conversations/ChatRequestOperation");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("other_public_user_id", toPublic);
			requestObj.put("action", action);

			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestConversationRequestAction message from server: " + response);

						validateServerMessage(response, "requestConversationRequestAction", true);
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sends an action on a group invitation. A "data" value of 1 posts SystemEvent 142, and any
	 * other integer posts 143.
	 */
	public void requestGroupInviteAction(String groupId, final int action, String toPublic) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("api/GroupConversations/GroupInvitationOperation");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("group_id", groupId);
			requestObj.put("user_to_add", toPublic);
			requestObj.put("action", action);

			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestGroupInviteAction message from server: " + response);

						if (validateServerMessage(response, "requestGroupInviteAction", true)) {
							/**
							 * Parse message from Server
							 */
							try {
								if (response.has("data") && !response.isNull("data")) {
									// A "data" value that is not an integer throws JSONException,
									// which is caught below, so no event is posted.
									int status = response.getInt("data");
									EventBus.getDefault().post(new SystemEvent(status == 1 ? (short) 142 : (short) 143));
								}
							} catch (JSONException exception) {
								exception.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sends an action on a group join request. A "data" value of 1 posts SystemEvent 140, and any
	 * other integer posts 141.
	 */
	public void requestGroupJoinAction(String groupId, final int action, String toPublic) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("api/GroupConversations/GroupRequestOperation");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("group_id", groupId);
			requestObj.put("user_to_add", toPublic);
			requestObj.put("action", action);

			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestGroupJoinAction message from server: " + response);

						if (validateServerMessage(response, "requestGroupJoinAction", true)) {
							/**
							 * Parse message from Server
							 */
							try {
								if (response.has("data") && !response.isNull("data")) {
									// A "data" value that is not an integer throws JSONException,
									// which is caught below, so no event is posted.
									int status = response.getInt("data");
									EventBus.getDefault().post(new SystemEvent(status == 1 ? (short) 140 : (short) 141));
								}
							} catch (JSONException exception) {
								exception.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Removes toPublic from the group. As with the other action calls, the outcome is only
	 * validated and logged, and no event is posted.
	 */
	public void requestGroupMemberRemove(final String groupId, String toPublic) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("api/GroupConversations/RemoveUserFromGroup");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("group_id", groupId);
			requestObj.put("user_to_delete", toPublic);

			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestGroupMemberRemove message from server: " + response);

						validateServerMessage(response, "requestGroupMemberRemove", true);
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Deletes the conversation with uid. "box_type" is sent only when boxType is neither null nor
	 * empty.
	 */
	public void requestConversationDelete(String boxType, final String uid) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("API/conversations/DeleteConversation");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("other_public_user_id", uid);
			if (!TextUtils.isEmpty(boxType)) {
				requestObj.put("box_type", boxType);
			}
			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestConversationDelete message from server: " + response);

						// Success posts SystemEvent 22 carrying the uid, so subscribers know which
						// conversation went. Failed validation posts 23. A null response posts
						// nothing, and transport errors go to errorListener instead.
						if (validateServerMessage(response, "requestConversationDelete", true)) {
							EventBus.getDefault().post(new SystemEvent((short) 22, uid));
						} else {
							EventBus.getDefault().post(new SystemEvent((short) 23));
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sends the last-read time for a group conversation. "time" is passed through as given.
	 */
	public void requestConversationMarkLastRead(String groupId, final String time) {
		try {

			// build request path
			List<String> urlPathSegments = new ArrayList<>();
			urlPathSegments.add("api/GroupConversations/UpdateConversationLastReadTime");

			// build request JSON body
			JSONObject requestObj = new JSONObject();
			requestObj.put("ts", System.currentTimeMillis());
			requestObj.put("token", mPreferenceManager.getString("session_token", ""));
			requestObj.put("userid", mPreferenceManager.getString("uid", ""));
			requestObj.put("group_id", groupId);
			requestObj.put("last_read_time", time);
			try {
				requestObj.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

		/*
		 * Send request
		 */
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlPathSegments), requestObj, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestConversationMarkLastRead message from server: " + response);

						// This is the only call here that passes false to validateServerMessage.
						if (validateServerMessage(response, "requestConversationMarkLastRead", false)) {
							// SystemEvent 24 is posted on success and 25 when validation fails. A
							// null response posts neither.
							EventBus.getDefault().post(new SystemEvent((short) 24));
						} else {
							Log.w(TAG, "requestConversationMarkLastRead failed");
							EventBus.getDefault().post(new SystemEvent((short) 25));
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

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
                                            int responseCode = response.getInt("data");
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
     * JSON null) posts SystemEvent HASHTAG_LOAD_FAILURE in place of a HashtagItem, so subscribers get an event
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
                                            EventBus.getDefault().post(new SystemEvent(SystemEvent.HASHTAG_LOAD_FAILURE));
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

    /**
     * Posts a SearchResults holding only moments and the requested page number. Nothing is posted
     * when the response is null, fails validation, or has a missing or null "data"; parse errors
     * are printed and dropped.
     */
    public void requestSearchHashtags(@NonNull final String search_text, final int pageNum, @Nullable Location loc){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Search/SearchMoments");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            // A missing session token or user id is sent as an empty string rather than left out,
            // so the payload keys are always present.
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            jsonObject.put("search_text", search_text);
            jsonObject.put("page_number", pageNum);

            // With a fix, latitude and longitude go out as JSON numbers. Without one they go out
            // as the stored preference strings, or "" if none were stored, so the server sees
            // different value types.
            final JSONObject gps = new JSONObject();
            if (loc != null) {
                // JSONObject.put rejects NaN and infinite doubles with a JSONException. That
                // exception reaches the outer catch and the request is never queued.
                gps.put("latitude", loc.getLatitude());
                gps.put("longitude", loc.getLongitude());
            }
            else {
                gps.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", gps);

            // Kept in its own try so a failed version lookup only drops "mobile_version" and the
            // request is still sent.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchHashtags message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestSearchHashtags message from server: " + response);

                                if (validateServerMessage(response,"requestSearchHashtags",true)) {
                                    try {
                                        // A "data" key holding JSON null counts as absent, so no
                                        // event is posted.
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONArray data = response.getJSONArray("data");
                                            List<HashtagItem> hashtagList = new ArrayList<>();
                                            // A JSON "[]" gives an empty list, and a SearchResults
                                            // with no moments is still posted. Arrays.asList
                                            // returns a fixed-size list backed by the parsed
                                            // array, so adding to or removing from it throws.
                                            hashtagList = Arrays.asList(gson.fromJson(data.toString(), HashtagItem[].class));
                                            SearchResults searchResults = new SearchResults();
                                            searchResults.addMoments(hashtagList);
                                            // The page number comes from the call's own captured
                                            // argument, not from the response, so subscribers get
                                            // back exactly what they asked for.
                                            searchResults.setPageNum(pageNum);

                                            // This is the same event type that requestSearchGroups
                                            // posts. Here only the moments are filled in.
                                            EventBus.getDefault().post(searchResults);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload and flow as requestSearchHashtags, but against the groups endpoint. The posted
     * SearchResults carries only groups.
     */
    public void requestSearchGroups(@NonNull final String search_text, final int pageNum, @Nullable Location loc){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Search/SearchGroups");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            jsonObject.put("search_text", search_text);
            jsonObject.put("page_number", pageNum);

            final JSONObject gps = new JSONObject();
            if (loc != null) {
                gps.put("latitude", loc.getLatitude());
                gps.put("longitude", loc.getLongitude());
            }
            else {
                gps.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", gps);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchGroups message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestSearchGroups message from server: " + response);

                                if (validateServerMessage(response,"requestSearchGroups",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONArray data = response.getJSONArray("data");
                                            List<GroupSuggestion> groupList = new ArrayList<>();
                                            // A JSON "[]" yields an empty list, and the event is
                                            // still posted.
                                            groupList = Arrays.asList(gson.fromJson(data.toString(), GroupSuggestion[].class));
                                            SearchResults searchResults = new SearchResults();
                                            searchResults.addGroups(groupList);
                                            searchResults.setPageNum(pageNum);

                                            EventBus.getDefault().post(searchResults);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
            ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the common fields: timestamp, token, user id and app version. No search text or
     * location goes out.
     */
    public void requestStandings(){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetStandings");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStandings message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestStandings message from server: " + response);

                                if (validateServerMessage(response,"requestSearchGroups",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            // If "data" is an array or a scalar, getJSONObject
                                            // throws, the catch prints it, and no Standings is
                                            // posted.
                                            JSONObject data = response.getJSONObject("data");
                                            Standings standings = gson.fromJson(data.toString(), Standings.class);

                                            EventBus.getDefault().post(standings);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the common fields. Nothing in the payload picks a particular match.
     */
    public void requestBallByBall(){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetMatchBallByBall");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestBallByBall message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestBallByBall message from server: " + response);

                                if (validateServerMessage(response,"requestBallByBall",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            // The whole "data" object is mapped into one
                                            // BallByBall instance.
                                            BallByBall ballByBalls = gson.fromJson(data.toString(), BallByBall.class);


                                            EventBus.getDefault().post(ballByBalls);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is sent as given. No check for an empty key is made before the request is queued.
     */
    public void requestScoreboard(@NonNull final String key){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetMatchScoreBoard");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            jsonObject.put("key", key);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestScoreboard message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestScoreboard message from server: " + response);

                                if (validateServerMessage(response,"requestSchedule",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            // A "data" value that is not an object throws here and
                                            // nothing is posted.
                                            Scoreboard scoreboard = gson.fromJson(data.toString(), Scoreboard.class);

                                            EventBus.getDefault().post(scoreboard);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the common fields. The reply's "data" object becomes a single Matches event.
     */
    public void requestSchedule(){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetSeasonSchedule");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSchedule message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.i(TAG, "Received requestSchedule message from server: " + response);

                                if (validateServerMessage(response,"requestSchedule",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            Matches match = gson.fromJson(data.toString(), Matches.class);

                                            EventBus.getDefault().post(match);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the common fields. The reply's "data" object becomes a single TeamStats event.
     */
    public void requestTeamStats(){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Matches/GetTeamStats");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestTeamStats message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestTeamStats message from server: " + response);

                                if (validateServerMessage(response,"requestTeamStats",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            TeamStats teamStats = gson.fromJson(data.toString(), TeamStats.class);

                                            EventBus.getDefault().post(teamStats);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success this posts the parsed StreamItem. Every other outcome that reaches onResponse
     * posts SystemEvent 401 instead, so subscribers get exactly one of the two.
     */
    public void requestStreamStart(@NonNull String description,
                                   final int user_stream_id,
                                   final boolean isPremium,
                                   final boolean isPaid,
                                   final boolean isCohostEnabled,
                                   @NonNull List<String> hosts){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Live/StartStream");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            jsonObject.put("description", description);
            jsonObject.put("is_premium", isPremium);
            jsonObject.put("is_paid", isPaid);
            jsonObject.put("is_cohost_enabled", isCohostEnabled);
            // The hosts go out as a JSON array, whether or not cohosting is enabled. An empty list
            // still produces the key.
            jsonObject.put("cohost_id_list", new JSONArray(hosts));
            // The same stream id goes out under "user_agora_id" here but under "user_stream_id" in
            // requestStreamJoin. Server-side names must match each endpoint separately.
            jsonObject.put("user_agora_id", getUnsignedInt(user_stream_id));

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamStart message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestStreamStart message from server: " + response);

                                if (validateServerMessage(response,"requestStreamStart",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            StreamItem stream = gson.fromJson(data.toString(), StreamItem.class);

                                            EventBus.getDefault().post(stream);

                                            // Returning here is what keeps the failure event below
                                            // from also being posted after a success.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Reached on a null response, a failed validation, a missing or null
                            // "data", or any parse exception. Network errors go to errorListener
                            // instead and never get here.
                            EventBus.getDefault().post(new SystemEvent((short) 401));
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Either id may be absent. The request is still sent with neither one, and the server decides
     * the outcome.
     */
    public void requestStreamView(@Nullable String channel_id, @Nullable String feed_id){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Live/ViewStream");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            // TextUtils.isEmpty covers null first, so equalsIgnoreCase never runs on null. An id
            // that is the literal text "null" in any case, such as "NULL", is left out just like
            // an empty one.
            if (!TextUtils.isEmpty(channel_id) && !channel_id.equalsIgnoreCase("null"))
                jsonObject.put("channel_id", channel_id);
            if (!TextUtils.isEmpty(feed_id) && !feed_id.equalsIgnoreCase("null"))
                jsonObject.put("feed_id", feed_id);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamView message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestStreamView message from server: " + response);

                                if (validateServerMessage(response,"requestStreamView",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject data = response.getJSONObject("data");
                                            // Success posts the StreamItem. Any other onResponse
                                            // outcome posts SystemEvent 405.
                                            StreamItem stream = gson.fromJson(data.toString(), StreamItem.class);

                                            EventBus.getDefault().post(stream);

                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Posted for the same cases as in requestStreamStart: a null response,
                            // failed validation, missing or null "data", or a parse exception.
                            EventBus.getDefault().post(new SystemEvent((short) 405));
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply's content is not kept. Only whether "data" is a JSON object decides between
     * SystemEvent 402 and 403.
     */
    public void requestStreamJoin(@Nullable String channel_id, @Nullable String feed_id, final int user_stream_id){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Live/JoinStream");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            // The id goes out under "user_stream_id", unlike the "user_agora_id" key in
            // requestStreamStart.
            jsonObject.put("user_stream_id", getUnsignedInt(user_stream_id));
            // Same filtering as in requestStreamView: null, empty or literal "null" ids are
            // omitted.
            if (!TextUtils.isEmpty(channel_id) && !channel_id.equalsIgnoreCase("null"))
                jsonObject.put("channel_id", channel_id);
            if (!TextUtils.isEmpty(feed_id) && !feed_id.equalsIgnoreCase("null"))
                jsonObject.put("feed_id", feed_id);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamJoin message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestStreamJoin message from server: " + response);

                                if (validateServerMessage(response,"requestStreamJoin",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            // throws if "data" is not an object, which leads to the failure event
                                            response.getJSONObject("data");

                                            // Posted only when "data" is present, non-null and an
                                            // object.
                                            EventBus.getDefault().post(new SystemEvent((short) 402));

                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Also reached when the response is null or validation fails.
                            // Transport errors go to errorListener and post neither 402 nor 403.
                            EventBus.getDefault().post(new SystemEvent((short) 403));
                        }
                    }
                    ,errorListener
            );
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As with requestStreamJoin, the outcome is reduced to one of two events: 406 when "data" is
     * an object, 407 otherwise.
     */
    public void requestStreamEnd(@Nullable String channel_id, @Nullable String feed_id, boolean force_close){
        try {
            List<String> params = new ArrayList<>();
            params.add("api/Live/EndStream");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token",""));
            jsonObject.put("userid", mPreferenceManager.getString("uid",""));
            // Always sent, including when it is false, so the server never has to default it.
            jsonObject.put("force_close", force_close);
            if (!TextUtils.isEmpty(channel_id) && !channel_id.equalsIgnoreCase("null"))
                jsonObject.put("channel_id", channel_id);
            if (!TextUtils.isEmpty(feed_id) && !feed_id.equalsIgnoreCase("null"))
                jsonObject.put("feed_id", feed_id);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamEnd message to server");

            JsonObjectRequest jSONObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    buildURL(params),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if (response != null) {
                                Log.i(TAG, "Received requestStreamEnd message from server: " + response);

                                if (validateServerMessage(response,"requestStreamEnd",true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {

                                            // throws if "data" is not an object, which leads to the failure event
                                            response.getJSONObject("data");

                                            // Only a present, non-null object "data" counts as
                                            // success.
                                            EventBus.getDefault().post(new SystemEvent((short) 406));

                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Reached on a null response, failed validation, missing, null or
                            // non-object "data", or any exception thrown inside the try.
                            EventBus.getDefault().post(new SystemEvent((short) 407));
                        }
                    }
                    ,errorListener
            );
            // If queueing throws, the outer catch swallows it and neither 406 nor 407 is posted.
            mRestDataManager.addRequestToQueue(jSONObjectRequest, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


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

    /**
     * Converts the item's description, then each comment, the shared item's description, and any
     * related comments and shares. The description must not be null, because Pattern.matcher does
     * not accept null input.
     */
    public void convertToReadable(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        String content = feedItem.getDescription();
        // A mention sits between an opening and a closing marker character. The reluctant group
        // stops at the first closing marker, so two adjacent mentions stay separate matches.
        String patternString = "\u2037(.*?)\u2034";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(content);

        UserLink link;
        List<UserLink> linkList = new ArrayList<>();
        while (matcher.find()) {
            // The mention body is split on a separator character, and UserLink builds itself from
            // those parts.
            String[] vars = matcher.group(1).split("\u2063");
            // Start and end are offsets in the raw text and include both markers. They are not
            // adjusted after the replacement below, so stored links point into the unconverted
            // string, not the readable one.
            link = new UserLink(vars, matcher.start(), matcher.end());
            linkList.add(link);
        }

        // A second call on text that is already converted finds no markers and replaces the stored
        // links with an empty list.
        feedItem.setUserLinks(linkList);
        StringBuffer stringBuffer = new StringBuffer(content);
        // sum tracks how far later indexes shift after each marker is replaced by its nickname
        int beginIndex, endIndex, sum = 0;
        String with;
        // find() returns matches left to right and never overlapping. The shift arithmetic depends
        // on that order, so the list must not be reordered before this loop.
        for (UserLink tempLink : linkList) {
            with = tempLink.getNickname();
            beginIndex = tempLink.getStartIndex() + sum;
            endIndex = tempLink.getEndIndex() + sum;
            stringBuffer.replace(beginIndex, endIndex, with);
            // A 15-character marker at 10..25 replaced by a 5-character nickname gives sum -10. A
            // later marker found at 30..40 is then replaced at 20..30.
            sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
        }
        feedItem.setDescription(stringBuffer.toString());

        // FOR FEED ITEM COMMENTS
        if (feedItem.getComments() != null && feedItem.getComments().size() > 0) {
            for (Comment comment : feedItem.getComments()) {
                content = comment.getDescription();
                matcher = pattern.matcher(content);

                linkList = new ArrayList<>();
                while (matcher.find()) {
                    String[] vars = matcher.group(1).split("\u2063");
                    link = new UserLink(vars, matcher.start(), matcher.end());
                    linkList.add(link);
                }
                comment.setUserLinks(linkList);

                stringBuffer = new StringBuffer(content);
                // Offsets belong to each comment's own text, so the shift starts again from zero.
                sum = 0;
                for (UserLink tempLink : linkList) {
                    with = tempLink.getNickname();
                    beginIndex = tempLink.getStartIndex() + sum;
                    endIndex = tempLink.getEndIndex() + sum;
                    stringBuffer.replace(beginIndex, endIndex, with);
                    sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
                }
                comment.setDescription(stringBuffer.toString());
            }
        }

        // FOR FEED ITEM COMMENTS END

        // FOR FEED ITEM SHARES
        if (feedItem.getSharedFeedItem() != null) {
            FeedItem sharedFeedItem = feedItem.getSharedFeedItem();
            content = sharedFeedItem.getDescription();
            matcher = pattern.matcher(content);

            linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }
            feedItem.getSharedFeedItem().setUserLinks(linkList);

            stringBuffer = new StringBuffer(content);
            sum = 0;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            feedItem.getSharedFeedItem().setDescription(stringBuffer.toString());
        }

        // FOR FEED ITEM SHARES END

        // FOR FEED ITEM RELATED DATA
        if (feedItem.getRelatedData() != null) {
            if (feedItem.getRelatedData().getRelatedComments() != null && feedItem.getRelatedData().getRelatedComments().size() > 0) {
                for (Comment comment : feedItem.getRelatedData().getRelatedComments()) {
                    // Related comments and shares go through the same overloads. A related share
                    // therefore has its own comments, shared item and related data converted
                    // recursively.
                    convertToReadable(comment);
                }
            }

            if (feedItem.getRelatedData().getRelatedShares() != null && feedItem.getRelatedData().getRelatedShares().size() > 0) {
                for (FeedItem sharedItem : feedItem.getRelatedData().getRelatedShares()) {
                    convertToReadable(sharedItem);
                }
            }
        }
        // FOR FEED ITEM RELATED DATA END
    }

    public void convertToReadable(Comment comment)
    {
        if (comment != null) {
            String content = comment.getDescription();
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            comment.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            comment.setDescription(stringBuffer.toString());
        }
    }

    public void convertToReadable(ConversationMessage message)
    {
        if (message != null) {
            String content = message.getText();

            // A location message's text is "latitude|longitude" with an optional third address
            // part. The pipe is escaped because split takes a regular expression.
            if (message.getType().equals("location")) {
                try {
                    String[] coordinates = content.split("\\|");
                    message.setLatitude(Double.parseDouble(coordinates[0]));
                    message.setLongitude(Double.parseDouble(coordinates[1]));
                    // Without an address part, the address is set to an empty string rather than
                    // left unchanged.
                    message.setAddress(coordinates.length >= 3 ? coordinates[2] : "");
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }

            // Mention conversion runs for every message type, including the raw location text.
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            message.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            message.setText(stringBuffer.toString());
        }
    }

    public void convertToReadable(ConversationItem item)
    {
        if (item != null) {
            String content = item.getLastMessage();
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            item.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            item.setLastMessage(stringBuffer.toString());
        }
    }

    public void convertToReadable(GroupItem item) {
        // A null or empty last message leaves the item untouched, including any links it already
        // holds.
        if (item != null && !TextUtils.isEmpty(item.getLastMessage())) {
            String content = item.getLastMessage();
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            item.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            item.setLastMessage(stringBuffer.toString());
        }
    }

    public void convertToReadable(NotificationItem item) {
        // A null or empty content leaves the item and its existing links untouched.
        if (item != null && !TextUtils.isEmpty(item.getContent())) {
            String content = item.getContent();
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            item.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            item.setContent(stringBuffer.toString());
        }
    }

    /**
     * Returns only the converted text and keeps no links. Null input, or any exception during
     * conversion, yields an empty string.
     */
    public String convertToReadable(String content) {
        String data = "";

        if (content != null) {
            try {
                String patternString = "\u2037(.*?)\u2034";
                Pattern pattern = Pattern.compile(patternString);
                Matcher matcher = pattern.matcher(content);

                UserLink link;
                List<UserLink> linkList = new ArrayList<>();
                while (matcher.find()) {
                    String[] vars = matcher.group(1).split("\u2063");
                    link = new UserLink(vars, matcher.start(), matcher.end());
                    linkList.add(link);
                }

                StringBuffer stringBuffer = new StringBuffer(content);
                int beginIndex, endIndex, sum = 0;
                String with;
                for (UserLink tempLink : linkList) {
                    with = tempLink.getNickname();
                    beginIndex = tempLink.getStartIndex() + sum;
                    endIndex = tempLink.getEndIndex() + sum;
                    stringBuffer.replace(beginIndex, endIndex, with);
                    sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
                }
                data = stringBuffer.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    private String optString(JSONObject json, String key) {
        // isNull is true both for an absent key and for a JSON null value, so either case gives
        // Java null instead of a string.
        return json.isNull(key) ? null : json.optString(key);
    }

    public long getUnsignedInt(int x) {
        // Reinterprets the int's 32 bits as an unsigned value. For example, -1 becomes 4294967295,
        // while non-negative values pass through unchanged.
        return x & 0x00000000ffffffffL;
    }


}
