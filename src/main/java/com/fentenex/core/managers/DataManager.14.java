package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.City;
import com.fentenex.core.model.Subscriptions;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends account, profile, subscription and support requests to the server. Each request is a JSON
 * POST body carrying "ts", the stored session token and uid, and the app version. It is queued
 * through mRestDataManager, and the outcome reaches the UI as EventBus posts rather than return
 * values.
 */
public class DataManager {

	private static final String TAG;
	private static Context mContext;
	private Gson gson;
	private PreferenceManager mPreferenceManager;
	public RestDataManager mRestDataManager;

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

}
