/*
 * Stores app settings in one private SharedPreferences file through a single shared instance.
 * String, int and boolean values are turned into text, encrypted through SecurityManager on write
 * and decrypted on read, while long values are stored as plain longs. Most keys pass through
 * toKey, which can also encrypt key names when encryptKeys is set. Every write calls commit, so
 * the change is written before the setter returns. The rest of the class is a catalogue of
 * key-name constants that callers pass to these getters and setters.
 */
package com.fentenex.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Callers reach the single instance only through getInstance, since the constructor is private.
 */
public class PreferenceManager {

	private final String TAG = "PreferenceManager";

	/**
	 * Lazily created shared instance; it stays null until the first getInstance call.
	 */
	private static PreferenceManager instance = null;
	/**
	 * Encrypts string values before they are written and decrypts them on read; it is fetched once
	 * from SecurityManager.getInstance in the constructor.
	 */
	private SecurityManager smanager; // secure prefs
	private SharedPreferences sharedPrefs;
	/**
	 * Chooses whether toKey encrypts key names. Nothing in this class assigns it, so it keeps
	 * Java's default of false and toKey returns keys as given.
	 */
	private boolean encryptKeys; // encrypt pref keys?

	private PreferenceManager(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app; PREFS_NAME is a static constant,
		// so it is already set when this constructor runs.
		sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		smanager = SecurityManager.getInstance();
	}

	/**
	 * Only the first call's context is used to open the file; later calls return the same object
	 * and ignore their argument.
	 */
	public static PreferenceManager getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceManager(context);
		}
		return instance;
	}

	/**
	 * Encrypts the text before storing, so the raw stored string is ciphertext and must be read
	 * back through getString, which decrypts it. commit writes synchronously and its boolean
	 * result is dropped.
	 */
	private void putValue(String key, String value) {
		String secret_val = smanager.encrypt(value);
		sharedPrefs.edit().putString(key, secret_val).commit();
	}

	/**
	 * Stores the long as-is, without encryption. The value must be non-null because putLong takes
	 * a primitive and unboxing null throws NullPointerException; setLong calls this only after its
	 * own null check.
	 */
	private void putValue(String key, Long value) {
		sharedPrefs.edit().putLong(key, value).commit();
	}

	/**
	 * A null or empty key is ignored, since TextUtils.isEmpty covers both. A null value deletes
	 * the entry instead of storing it, so setLong(k, null) followed by getLong(k, 5) yields 5.
	 */
	public void setLong(String key, Long value) {
		if (!TextUtils.isEmpty(key)) {
			if (value == null) {
				sharedPrefs.edit().remove(toKey(key)).commit();
			} else {
				putValue(toKey(key), value);
			}
		}
	}

	/**
	 * Returns default_val when no entry exists, otherwise the stored long, with no decryption step
	 * because longs are stored unencrypted. If the key was last written with setString, the stored
	 * entry is a String and SharedPreferences.getLong throws ClassCastException.
	 */
	public Long getLong(String key, long default_val) {
		if (sharedPrefs.contains(toKey(key))) {
			return sharedPrefs.getLong(key, default_val);
		}
		return default_val;
	}

	/**
	 * Same key and null rules as setLong; non-null values are encrypted by putValue before
	 * storage.
	 */
	public void setString(String key, String value) {
		if (!TextUtils.isEmpty(key)) {
			if (value == null) {
				sharedPrefs.edit().remove(toKey(key)).commit();
			} else {
				putValue(toKey(key), value);
			}
		}
	}

	/**
	 * Reads the ciphertext and decrypts it. Any exception, for example from decrypt, is printed
	 * and swallowed, so a missing entry and an unreadable one both return default_val.
	 */
	public String getString(String key, String default_val) {
		try {
			if (sharedPrefs.contains(toKey(key))) {
				String secret_val = sharedPrefs.getString(toKey(key), "");
				String value = smanager.decrypt(secret_val);
				return value;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return default_val;
	}

	/**
	 * Stores the number as decimal text through the encrypting putValue, so 42 is saved as the
	 * encryption of "42". Returns false without writing when the key is null or empty. The key is
	 * passed to putValue as given, without going through toKey.
	 */
	public boolean setInt(String key, int value) {
		if (!TextUtils.isEmpty(key)) {
			putValue(key, Integer.toString(value));
			return true;
		}
		return false;
	}

	/**
	 * Passes null as getString's default, so null means either no entry or a failed decrypt, and
	 * then default_val is returned. Otherwise the text is parsed: "42" gives 42, while non-numeric
	 * text makes Integer.parseInt throw NumberFormatException, which is not caught here.
	 */
	public int getInt(String key, int default_val) {
		String val = getString(key, null);
		if (val == null) {
			return default_val;
		} else {
			return Integer.parseInt(val);
		}
	}

	/**
	 * Stores "true" or "false" as encrypted text, with the same empty-key rule and return value as
	 * setInt.
	 */
	public boolean setBoolean(String key, boolean value) {
		if (!TextUtils.isEmpty(key)) {
			putValue(key, Boolean.toString(value));
			return true;
		}
		return false;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other decrypted text
	 * gives false, not default_val.
	 */
	public boolean getBoolean(String key, boolean default_val) {
		String val = getString(key, null);
		if (val == null) {
			return default_val;
		} else {
			return Boolean.parseBoolean(val);
		}
	}

	/**
	 * Checks presence only and does not test whether the entry decrypts, so containsKey can be
	 * true while getString still returns its default.
	 */
	public boolean containsKey(String key) {
		return sharedPrefs.contains(toKey(key));
	}

	/**
	 * Deletes the entry whatever type it holds; removing an absent key changes nothing.
	 */
	public void removeValue(String key) {
		sharedPrefs.edit().remove(toKey(key)).commit();
	}

	/**
	 * Wipes every entry in the file, including values not named by the constants below, and
	 * commits at once.
	 */
	public void clear() {
		sharedPrefs.edit().clear().commit();
	}

	/**
	 * When encryptKeys is true, key names go through the same encryptor as values, so lookups
	 * match only entries written under the same setting.
	 */
	private String toKey(String key) {
		return (encryptKeys ? smanager.encrypt(key) : key);
	}

	/**
	 * Declared as a boxed Boolean, so it is not a compile-time constant and conditions on it unbox
	 * at run time.
	 */
	public static final Boolean CONST_DEVELOPER_MODE = false;

	////////////////////////////////////////////////////////////////
	// CONSTANTS ///////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////

	private static final String PREFS_NAME = "FentenexPrefs";

	/**
	 * Each constant below is the string stored in the preferences file. Renaming the Java constant
	 * keeps existing data reachable, but changing its string leaves previously saved values under
	 * the old key.
	 */
	public static final String PREF_UID = "uid";

	public static final String PREF_USER_NICKNAME = "user_nickname", PREF_REGISTRATION_DATE = "registration_date";

	public static final String PREF_SESSION_TOKEN = "session_token", PREF_SESSION_COUNT = "session_count",
			PREF_LOGIN_COUNT = "login_count", PREF_MAX_UNVERIFIED_EMAIL_LOGINS = "max_unverified_email_logins",
			PREF_VERIFIED = "verified", PREF_EMAIL_VERIFIED = "email_verified", PREF_INFLUENCER = "influencer",
			PREF_TEAM = "team", PREF_TEAM_COLOR = "team_color",

	PREF_IS_GUEST_MODE = "is_guest", PREF_UUID = "uuid", PREF_ENVIRONMENT = "environment",

	PREF_POSTS_FIRST_AD_POSITION = "posts_first_ad_position", PREF_POSTS_AD_INTERVAL = "posts_ad_interval",
			PREF_POSTS_AD_REFRESH_RATE = "posts_ad_refresh_rate", PREF_MAX_FILE_SIZE = "max_file_size",
			PREF_PROPERTY_PROFILE_IDX = "agora_property_uid",
			PREF_AGE_MY = "my_age",
			PREF_GENDER_MY = "my_gender";

	public static final String PREF_LASTSEEN = "lastseen", PREF_LAST_HASHTAGS = "moments_last",
			PREF_SEARCH_LAST_JSONSTRING = "search_last", PREF_SUGGESTED_TYPE_PROFILE = "suggested_type_profile",
			PREF_PREFFERED_STATE = "preffered_state", PREF_PREFFERED_CITY = "preffered_city",
			PREF_PREFFERED_CITY_CODE = "preffered_city_code",
			PREF_PREFFERED_COUNTRY = "preffered_country", PREF_PREFFERED_COUNTRY_CODE = "preffered_country_code";

	// /update button
	public static final String PREF_UPDATE_TITLE = "update_title", PREF_UPDATE_TEXT = "update_text",
			PREF_UPDATE_BUTTON = "update_button", PREF_APP_VERSION = "app_version";

	/**
	 * The constant's name speaks of an active session, but the stored key is "first_handshake", so
	 * refer to it only through this constant.
	 */
	public static final String PREF_SESSION_ACTIVE = "first_handshake";

	// launcher badge
	public static final String PREF_NOTIFICATIONS_LAUNCHER_BADGE_NUM = "LAUNCHER_BADGE_NUM";

	// local pushes
	public static final String PREF_NOTIFICATIONS_TAGS = "notifications_tag",
			PREF_NOTIFICATIONS_LICKS = "notifications_licks", PREF_NOTIFICATIONS_MESSAGES = "notifications_messages",
			PREF_NOTIFICATIONS_BIRTHDAY = "notifications_birthday",
			PREF_NOTIFICATIONS_FOLLOWERS = "notifications_followers",
			PREF_NOTIFICATIONS_COMMENTS = "notifications_comments",
			PREF_NOTIFICATIONS_MESSAGEREQUESTS = "notifications_message_requests",
			PREF_NOTIFICATIONS_EVENTS = "notifications_events",
			PREF_NOTIFICATIONS_GROUPS = "notifications_groups",
			PREF_NOTIFICATIONS_SYSTEM = "notifications_system", PREF_NOTIFICATIONS_LIVE = "notifications_live",
			PREF_NOTIFICATIONS_SHARE = "notifications_share";

	/**
	 * There is one sound key per notification category listed above. The groups entry is stored as
	 * "notifications_mgroups_sound", so building these strings from a category name would not
	 * match it.
	 */
	public static final String PREF_NOTIFICATIONS_TAGS_SOUND = "notifications_tags_sound",
			PREF_NOTIFICATIONS_LICKS_SOUND = "notifications_licks_sound",
			PREF_NOTIFICATIONS_MESSAGES_SOUND = "notifications_messages_sound",
			PREF_NOTIFICATIONS_BIRTHDAY_SOUND = "notifications_birthday_sound",
			PREF_NOTIFICATIONS_FOLLOWERS_SOUND = "notifications_followers_sound",
			PREF_NOTIFICATIONS_COMMENTS_SOUND = "notifications_comments_sound",
			PREF_NOTIFICATIONS_MESSAGEREQUESTS_SOUND = "notifications_message_requests_sound",
			PREF_NOTIFICATIONS_EVENTS_SOUND = "notifications_events_sound",
			PREF_NOTIFICATIONS_GROUPS_SOUND = "notifications_mgroups_sound",
			PREF_NOTIFICATIONS_SYSTEM_SOUND = "notifications_system_sound",
			PREF_NOTIFICATIONS_LIVE_SOUND = "notifications_live_sound",
			PREF_NOTIFICATIONS_SHARE_SOUND = "notifications_share_sound";

	/**
	 * Vibrate keys are split across this declaration and the next; together they cover the same
	 * twelve categories as the sound keys.
	 */
	public static final String PREF_NOTIFICATIONS_BIRTHDAY_VIBRATE = "notifications_birthday_vibrate",
			PREF_NOTIFICATIONS_FOLLOWERS_VIBRATE = "notifications_followers_vibrate",
			PREF_NOTIFICATIONS_COMMENTS_VIBRATE = "notifications_comments_vibrate",
			PREF_NOTIFICATIONS_MESSAGEREQUESTS_VIBRATE = "notifications_message_requests_vibrate",
			PREF_NOTIFICATIONS_EVENTS_VIBRATE = "notifications_events_vibrate",
			PREF_NOTIFICATIONS_GROUPS_VIBRATE = "notifications_groups_vibrate",
			PREF_NOTIFICATIONS_SYSTEM_VIBRATE = "notifications_system_vibrate",
			PREF_NOTIFICATIONS_SHARE_VIBRATE = "notifications_share_vibrate",
			PREF_NOTIFICATIONS_LIVE_VIBRATE = "notifications_live_vibrate";

	public static final String PREF_NOTIFICATIONS_MESSAGES_VIBRATE = "notifications_messages_vibrate",
			PREF_NOTIFICATIONS_LICKS_VIBRATE = "notifications_licks_vibrate",
			PREF_NOTIFICATIONS_TAGS_VIBRATE = "notifications_tags_vibrate";

	public static final String PREF_AUTOSUGGESTIONS_DELAY = "autosuggestions_delay",
			PREF_AUTOSUGGESTIONS_USER_MIN_KEYS = "autosuggestions_user_min_key",
			PREF_AUTOSUGGESTIONS_HASHTAG_MIN_KEYS = "autosuggestions_hashtag_min_key", PREF_FEED_REFRESH_INTERVAL = "feed_refresh_interval",

	PREF_COUNTRY_CODE = "country_code", PREF_CITY_CODE = "city_code",
			PREF_MIN_AGE = "min_age", PREF_MAX_AGE = "max_age";

	/**
	 * PREF_AGORA_PROPERTY_UID has the same string as PREF_PROPERTY_PROFILE_IDX, so writing through
	 * either name replaces the value read through the other.
	 */
	public static final String PREF_APP_IN_FOREGROUND = "app_foreground",
			PREF_AGORA_PROPERTY_UID = "agora_property_uid";

	public static final String PREF_POSTS_MOPUB_ENABLED = "posts_mopub_enabled",
			PREF_POSTS_SETTINGS_AUTOPLAY_VIDEO = "posts_settings_autoplay_video";

	public static final String PREF_CAMPAIGN_YOUTUBE_ID = "campaign_youtube_id",
			PREF_ADFREE_PER_NATIVE = "show_adsfree_per_native";

	public static final String PREF_ADFREE_PER_INTERSTITIAL = "show_adsfree_per_interstitial";

	public static final String PREF_SHOW_CAMPAIGN_TAB = "show_campaign_tab",
			PREF_NOTIFY_MESSAGES = "notify_messages";

	public static final String PREF_CHAT_TYPING_DELAY_MS = "chat_typing_delay_ms",
			PREF_CHAT_CONNECT_TIMEOUT_MS = "chat_connect_timeout_ms", PREF_CHAT_CONNECT_RETRIES = "chat_connect_retries";

	public static final String PREF_PROFILE_REMOVED = "profile_removed", PREF_PROFILE_REMOVED_UID = "profile_removed_uid",
			PREF_PICTURE_ID = "picture_id", PREF_BADGE_FRIEND_COUNT = "badge_friend_count";

	public static final String PREF_FOLLOWING_COUNT = "following_count";

	public static final String PREF_XMPP_LIVE_STATS = "xmpp_live_stats", PREF_RADIO_IS_ON = "radio_is_on";

	public static final String PREF_CAMPAIGN_MAIL = "campaign_mail", PREF_WEEKLY_MAIL = "weekly_mail",
			PREF_SETTINGS_PROFILE_TRACK_ENABLED = "profile_track_enabled";

	public static final String PREF_ENABLE_SOUND = "enable_sound";

	public static final String PREF_CLEAR_CACHE = "clear_cache";

	public static final String PREF_CHAT_SERVER = "chat_server", PREF_CHAT_SERVER_PORT = "chat_server_port",
			PREF_CHAT_SERVER_SERVICENAME = "chat_server_servicename", PREF_CHAT_RESOURCE = "chat_resource",

	PREF_LAST_SHOWN_SUBSCRIPTION_POPUP = "last_shown_popup",

			PREF_SUBSCRIPTION_DONT_SHOW_ADSFREE = "subscription_sdont_show_adsfree",
			PREF_SUBSCRIPTION_ENABLED = "subscription_enabled",
			PREF_SUBSCRIPTION_CONTENT_LOCK_ENABLED = "subscription_content_headers_enabled";

	public static final String PREF_INTERSTITIAL_ENABLED = "interstitial_enabled", PREF_BANNER_ENABLED = "banner_enabled",
			PREF_INTERSTITIAL_FIXTURES_ENABLED = "interstitial_fixtures_enabled",
			PREF_INTERSTITIAL_DISCOVER_ENABLED = "interstitial_discover_enabled",
			PREF_INTERSTITIAL_PEOPLE_ENABLED = "interstitial_people_enabled",
			PREF_INTERSTITIAL_PREMIUM_ENABLED = "interstitial_premium_enabled",
			PREF_INTERSTITIAL_STREAM_ENABLED = "interstitial_stream_enabled",
			PREF_INTERSTITIAL_HOME_ENABLED = "interstitial_home_enabled",
			PREF_INTERSTITIAL_STORY_ENABLED = "interstitial_story_enabled",
			PREF_INTERSTITIAL_VIDEO_ENABLED = "interstitial_video_enabled",
			PREF_INTERSTITIAL_VIDEO_CHAT_ENABLED = "interstitial_video_chat_enabled";

	public static final String PREF_STREAM_ENABLED = "streamable", PREF_STREAM_APP_ID = "app_id",
			PREF_STREAM_APP_TOKEN = "app_token", PREF_STREAM_PROVIDER_NAME = "provider_name";

	// google keys
	public static final String PREF_GCM_KEY = "apn_key", PREF_REFRESH_GCM_TOKEN = "refresh_push_token",
			YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

	// open ad
	public static final String PREF_OPEN_AD_ENABLED = "open_ad_enabled";

	// adsfree
	public static final String PREF_IS_ADSFREE = "is_adsfree",
			// banner
			PREF_USE_BANNER_ADMOB = "ad_network_banner",
			// interstitial
			PREF_USE_INTERSTITIAL_ADMOB = "ad_network_interstitial", PREF_NATIVE_ENABLED = "native_enabled",
			// native
			PREF_USE_NATIVE_ADMOB = "ad_network";

	/**
	 * PREF_STATIC_RADIO_URL holds "radio_url", the same string as PREF_RADIO_URL below, so both
	 * names refer to one entry.
	 */
	public static final String PREF_S3_ASSET_URL = "s3_asset_url", PREF_S3_USER_URL = "s3_user_url",

	PREF_SHOW_ADSFREE = "show_adsfree",
			PREF_STATIC_RADIO_URL = "radio_url", PREF_STATIC_GUIDE_URL = "static_guide_url",
			PREF_STATIC_WELCOME_URL = "static_welcome_url",
			PREF_STATIC_SHOP_URL = "static_shop_url", PREF_STATIC_RADIO_TITLE = "radio_channel_name";

	public static final String PREF_IS_SUBSCRIBED = "is_subscribed",
			PREF_SHOW_RANK_US_ST1 = "show_rankus_st1", PREF_SHOW_RANK_US_ST2 = "show_rankus_st2",
			PREF_IS_CONTENTFREE = "is_contentfree", PREF_FIRST_TIME_PROFILE_TRACK_DIALOG = "first_time_profile_track_dialog";

	public static final String PREF_POSTS_AUTOPLAY_VIDEO = "posts_autoplay_video", PREF_POSTS_EDITABLE = "posts_editable";

	// social
	public static final String PREF_FACEBOOK_FEED_POST = "facebook_feed_post", PREF_FACEBOOK_ID = "facebook_id",
			// fixtures
			PREF_FIXTURES_URL = "fixtures_url_2",
			PREF_MINI_SCORECARD_URL = "mini_scorecard_url";

	/**
	 * These are ordinary entries: a value written with setString is encrypted, while one written
	 * with setLong is stored as a plain long.
	 */
	public static final String PREF_ADD_INSETION_INTERVAL = "add_insertion_interval",
			PREF_FACEBOOK_EXPIRATION_TIME = "facebook_expiration_time",
			PREF_FACEBOOK_ACCESS_TOKEN = "facebook_access_token", PREF_FACEBOOK_SIGNEDIN = "facebook_signedin",
			PREF_EMAIL = "email",
			PREF_FACEBOOK_LAST_TIME = "facebook_last_time", PREF_MAX_NOTIFICATIONS = "max_notifications";

	public static final String PREF_FACEBOOK_TOKEN = "facebook_token",
			PREF_GROUP_MAX_SIZE = "group_max_size",
			// feed
			PREF_FEED_FIRST = "feed_first";

	public static final String PREF_TRENDING_KEY = "trending_key",
			// user
			PREF_USER_LANGUAGE = "user_language", PREF_USER_LANGUAGE_CODE = "user_language_code",
			PREF_USER_LANGUAGE_COUNTRY_CODE = "user_language_country_code", PREF_PROFILE_PERMISSIONS = "profile_permissions";

	// proxy
	public static final String PREF_STREAM_USE_PROXY = "stream_use_proxy";

	public static final String PREF_FILE_CACHE_TIME_DAYS = "file_cache_time_days", PREF_MULTIGAME_SCROLLTIME_SEC = "multigame_scroll_sec";

	public static final String PREF_STRINGA = "YOUR_LICENSE_KEY_PART_A", PREF_STRINGZ = "YOUR_LICENSE_KEY_PART_Z";

	// EVENTS
	public static final String EVENT_FIRST_PROFILE_EDIT = "first_profile_edit";

	/**
	 * EVENT_FIRST_PROFILE_VIEW holds "first_profile_edit", the same string as
	 * EVENT_FIRST_PROFILE_EDIT above, so a flag set under one reads back under the other.
	 */
	public static final String EVENT_FIRST_PROFILE_VIEW = "first_profile_edit", EVENT_FIRST_FOLLOW = "first_follow",
			EVENT_FIRST_INVITE = "first_invite", EVENT_FIRST_POST = "first_post", EVENT_FIRST_VIDEO_POST = "first_video_post",
			EVENT_FIRST_FEED_HOME = "first_home", EVENT_FIRST_FEED_EXPLORE = "first_explore",
			EVENT_FIRST_CONVERSATION_INBOX = "first_inbox", EVENT_FIRST_CONVERSATION_OTHER = "first_others",
			EVENT_CONVERSATIONS_VISIT_NUM = "conversations_visits", EVENT_FIRST_LOGIN = "first_login",
			EVENT_CHAT_HEART_COUNTER = "chat_heart_counter", EVENT_FIRST_FB_SHARE = "first_fb_share",
			EVENT_SHOW_PROFILE_IMAGE_UPLOAD_FLOW = "show_image_upload_flow";

	/**
	 * The coordinate keys have no PREF_ prefix but live in the same file, and clear removes them
	 * like any other entry.
	 */
	public static final String LATITUDE = "latitude", LONGITUDE = "longitude";

	public static final String EVENT_USER_POST_COUNTER = "post_counter", PREF_RADIO_URL = "radio_url";

	public static final String PREF_MIN_TIME_BETWEEN_POPUPS_MINUTES = "min_time_between_popups_minutes",
			EVENT_POSTS_WHILE_IN_DISCOVER = "posts_while_in_dicover", PREF_APP_BACKGROUND_TIME = "app_background_time",
			PREF_APP_WAS_BACKGROUND = "app_was_background";

	public static final String EVENT_FIRST_USERLIST_SUGGESTIONS = "first_suggestions",
			EVENT_FIRST_USERLIST_AROUNDME = "first_aroundme", EVENT_FIRST_USERLIST_FILTER = "first_filter";

	public static final String EVENT_INVITE_DONT_BOTHER = "invite_dont_bother";

	/**
	 * As with every key here, each value must be read with the getter that matches how it was
	 * written. A key stored with setString and read with getLong would hit the stored String and
	 * fail.
	 */
	public static final String PREF_GAMEHUB_ENABLED = "gamehub_enabled",
			PREF_SOUNDFX_ENABLED = "soundfx_enabled",

	PREF_SUBSCRIPTIONS = "subscriptions", PREF_VAST_URL = "vast_url", PREF_INVITE_ENABLED = "invite_enabled",
			PREF_WELCOME_VIDEO_ENABLED = "welcome_video_enabled";

}
