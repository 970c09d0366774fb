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
import com.fentenex.core.R;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.Game;
import com.fentenex.core.model.Games;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.MomentOwnerItem;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST requests, queues them on mRestDataManager and publishes parsed replies on the
 * default EventBus instead of returning them. Each body carries "ts" in epoch milliseconds,
 * "userid" and, when the app version can be read, "mobile_version". A reply is parsed only after
 * validateServerMessage accepts it, and a parse exception is printed and dropped without posting
 * any event.
 */
public class DataManager {
	
	private static final String TAG = DataManager.class.getSimpleName();

	// context
	private static Context mContext;

	public RestDataManager mRestDataManager;

	// get preferences manager
	private PreferenceManager mPreferenceManager;

	private Gson gson;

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
											String currentUsertokken = mPreferenceManager.getString("uid", "");
											// parse tagged users if any
											for (ConversationMessage msg : conversationMessages.getGroupMessages()) {
												// convert users
												try {
													// convert text with tags to meaningful data
													convertToReadable(msg);
													// This runs inside the same try as
													// convertToReadable. If conversion throws, or
													// getUserId() returns null, the message keeps its
													// default mine flag. The comparison uses the stored
													// uid, not the session token.
													msg.setMine(msg.getUserId().equals(currentUsertokken));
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
}
