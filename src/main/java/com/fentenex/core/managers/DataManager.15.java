package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ChatConversations;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.GroupRequest;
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
 * Builds JSON POST bodies carrying the session token and user id from preferences, queues them
 * through mRestDataManager, and reports results on the default EventBus as parsed lists or
 * SystemEvent codes. No public method throws: a failure while building the request is printed and
 * the request is not queued.
 */
public class DataManager {
	/**
	 * LOG tag
	 */
	private static final String TAG;

	private Gson gson;
	/**
	 * Static, so every DataManager instance reads the package version from the same context.
	 */
	private static Context mContext;
	private PreferenceManager mPreferenceManager;
	public RestDataManager mRestDataManager;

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

}
