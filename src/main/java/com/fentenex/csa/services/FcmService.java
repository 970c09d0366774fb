/*
 * Receives Firebase Cloud Messaging data messages and turns each into a system notification, an
 * in-app local broadcast, or, for a ping, a reply to the server. onMessageReceived hands every
 * message to createNotification. That method checks the payload and the target device, updates the
 * launcher badge, and then branches on the "type" key. Each branch checks its user switch, may
 * fetch an avatar or content image through Glide and wait for it, fills a notification builder,
 * and packs the payload into an Intent aimed at MainActivity. sendNotificationOrIntent then either
 * broadcasts that Intent to the running app or posts the notification under a per-item id. The
 * PreferenceManager field supplies user switches, storage URLs, the device id, the badge count and
 * stored comment aggregates, and createNotification must set it before the badge and ping helpers
 * run.
 */
package com.fentenex.csa.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.core.model.GCMNotificationItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.activities.GlideApp;
import com.fentenex.csa.activities.MainActivity;
import com.fentenex.csa.activities.ProfileSettingsNotificationActivity;
import com.fentenex.csa.managers.GeneralManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Firebase messaging service whose builder fields are recreated in the branch that uses them
 * before anything is set on them, so no builder state carries from one push to the next; only the
 * preference store keeps data across messages.
 */
public class FcmService extends FirebaseMessagingService {

	private static final String TAG = "FcmService";

	/**
	 * Builder on the default channel, created anew for each message that passes the type and
	 * device checks and shared by all branches except story likes and traces.
	 */
	private NotificationCompat.Builder mBuilder;
	/**
	 * Builder on the silent channel, created only inside the story_likes and traces branches,
	 * which set sound and vibration to null on it.
	 */
	private NotificationCompat.Builder mBuilderSilent;
	/**
	 * Looked up in sendNotificationOrIntent just before posting, so it stays null until the first
	 * notification is actually posted.
	 */
	private NotificationManager mNotificationManager;

	/**
	 * Channel ids passed to the NotificationCompat.Builder constructor; the default one backs
	 * mBuilder and the silent one backs mBuilderSilent.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "Fentenex";
	public static final String NOTIFICATION_CHANNEL_SILENT_ID = "Fentenex_silent";
	public static final String NOTIFICATION_CHANNEL_UPLOAD_ID = "Fentenex_upload";

	/**
	 * Fixed notification ids. Posting again with the same id replaces the notification on screen,
	 * so follow, share, announcement and profile-view pushes each keep only their latest one; the
	 * story and event ids serve as fallbacks when the payload id cannot be parsed as a UUID.
	 */
	public static final int NOTIFICATION_CHAT_ID = 576;
	public static final int NOTIFICATION_COMMENT_ID = 577;
	public static final int NOTIFICATION_FOLLOW_ID = 578;
	public static final int NOTIFICATION_ANNOUNCMENT_ID = 579;
	public static final int NOTIFICATION_SHARE_ID = 580;
	public static final int NOTIFICATION_BIRTHDAY_ID = 581;

	public static final int NOTIFICATION_PROFILE_VIEW_ID = 582;
	public static final int NOTIFICATION_STORY_VIEW_ID = 583;
	public static final int NOTIFICATION_UPCOMMING_EVENT_ID = 584;
	public static final int NOTIFICATION_MEDIA_ID = 585;

	/**
	 * Numeric kinds written into the "Type" extra of the intent for MainActivity;
	 * sendNotificationOrIntent reads that extra back to single out TYPE_SYSTEM_ANNOUNCMENT.
	 */
	public static final int DEFAULT_PROFILE = 1;
	public static final int DEFAULT_POST = 2;

	public static final int TYPE_CHAT_MESSAGE = 1;
	public static final int TYPE_COMMENT = 2;
	public static final int TYPE_FOLLOWING_YOU = 3;
	public static final int TYPE_TAGGED_YOU = 4;
	public static final int TYPE_SYSTEM_ANNOUNCMENT = 5;
	public static final int TYPE_SHARE = 6;
	public static final int TYPE_GROUP_EVENT = 7;
	public static final int TYPE_BIRTHDAY = 8;

	public static final int TYPE_PROFILE_TRACK = 9;
	public static final int TYPE_STORY_LIKES = 10;
	public static final int TYPE_UPLOAD_ERROR = 11;
	public static final int TYPE_UPCOMMING_EVENTS = 12;

	public static final int TYPE_LIVE_STREAM = 13;
	public static final int TYPE_COHOST_INVITATION = 14;

	/**
	 * Markers for user mentions inside push text: convertToReadable finds text between
	 * PATTERN_START and PATTERN_END and splits it on SEPERATOR, and its regex literal uses the
	 * same two end characters.
	 */
	public static final String SEPERATOR = "\u2063";
	public static final String PATTERN_START = "\u2037";
	public static final String PATTERN_END = "\u2034";

	/**
	 * Assigned in createNotification once the payload has a "type" key; updateLauncherBadge,
	 * incrementLauncherBadge, sendNotificationOrIntent and requestSendPong all read it and depend
	 * on that assignment having happened first.
	 */
	private PreferenceManager mPreferenceManager;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Every incoming message goes to createNotification, which decides whether anything is
		// shown.
		Log.i(TAG, "Received Push Notification " + message.toString());
		createNotification(message);
	}

	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token");
		// A refreshed registration token is passed to GeneralManager so the server can keep
		// targeting this install.
		GeneralManager.getInstance(this).requestUpdateGCMKey(token);
	}

	@Override
	public void onDeletedMessages() {
		Log.w(TAG, "Push Send deleted: ");
	}

	@Override
	public void onMessageSent(String s) {
		Log.w(TAG, "Push message Sent " + s);
	}

	private void createNotification(RemoteMessage message) {
		// The result of getFrom() is discarded; only the data map is used below.
		message.getFrom();
		Map<String, String> remoteMessageData = message.getData();

		// Payloads without a "type" key stop here, before the preference manager is set and before
		// any badge change.
		if (remoteMessageData == null || !remoteMessageData.containsKey("type")) {
			Log.w(TAG, "Push extras is invalid - not showing notification");
			return;
		} else {
			mPreferenceManager = PreferenceManager.getInstance(this);
			// The device check only runs when the payload names a device. The comparison ignores
			// case, and on a mismatch the message is dropped with nothing shown and no badge
			// update.
			if (remoteMessageData.containsKey("device_id")) {
				String receivedDeviceId = remoteMessageData.get("device_id");
				String myDeviceId = mPreferenceManager.getString("uuid", "");
				if (!receivedDeviceId.equalsIgnoreCase(myDeviceId)) {
					Log.w(TAG, "Received a push for wrong device id, my device_id = " + myDeviceId + " (not showing) received_device_id = " + receivedDeviceId);
					return;
				}
			}
			// A new builder for each accepted message, so icons, styles or timeouts set for an
			// earlier push never leak into this one.
			mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		}

		// Glide futures kept outside the branches so they can be cleared once at the end of the
		// method; a second one is needed because an announcement can load both a big picture and a
		// sender avatar.
		FutureTarget<Bitmap> bitmapFuture = null;
		FutureTarget<Bitmap> bitmapFuture2 = null;

		// This intent carries the payload to MainActivity, either as the notification's tap target
		// or as the local broadcast.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Target of the Settings action button that each shown notification gets.
		Intent settingsIntent = new Intent(this, ProfileSettingsNotificationActivity.class);
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		String popUpType = remoteMessageData.get("type");
		// Boolean.parseBoolean yields true only for "true" in any letter case, so an absent key,
		// which gives null, counts as not silent.
		boolean silent = Boolean.parseBoolean(remoteMessageData.get("silent_push"));

		// An absolute "badge" value wins over "increment_badge" when both are sent. This runs
		// before the type is checked, so the badge changes even for an unknown type or a branch
		// whose user switch is off.
		if (remoteMessageData.containsKey("badge")) {
			updateLauncherBadge(Integer.parseInt(remoteMessageData.get("badge")));
		} else if (remoteMessageData.containsKey("increment_badge")) {
			incrementLauncherBadge(Integer.parseInt(remoteMessageData.get("increment_badge")));
		}

		// Group events. The notification id comes from the group id, so a new event for the same
		// group replaces the previous notification.
		if (popUpType.equals("group_event")) {

			if (!mPreferenceManager.getBoolean("notifications_groups", true)) {
				return;
			}

			// A random request code from 0 to 99998 is used for each PendingIntent, so pending
			// intents built for different pushes are unlikely to share a code and overwrite each
			// other's extras.
			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			// If group_id is missing or is not a UUID string, the exception is swallowed and every
			// such notification shares id 0.
			int mId = 0;
			try {
				mId = ParcelUuid.fromString(remoteMessageData.get("group_id")).hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String sub_type = remoteMessageData.get("sub_type"),
					groupId = remoteMessageData.get("group_id"),
					imageId = remoteMessageData.get("group_image"),
					groupName = remoteMessageData.get("group_name"),
					senderNickname = remoteMessageData.get("sender_nickname"),
					messageBody = remoteMessageData.get("alert"),
					aTitle = remoteMessageData.get("aTitle"),
					messageFromId = remoteMessageData.get("from_id"),
					messageFromImage = remoteMessageData.get("pic"),
					messageId = remoteMessageData.get("msg_id"),
					messageType = remoteMessageData.get("msg_type"),
					messageText = remoteMessageData.get("msg_body"),
					chatBadge = remoteMessageData.get("conv_counter"),
					groupChatBadge = remoteMessageData.get("group_conv_counter");

			// Mention markers in the alert are replaced with plain nicknames before the text is
			// shown or forwarded.
			messageBody = convertToReadable(messageBody);

			// Sender avatar URL is the user storage base, then the sender id, then "/profile/",
			// then the picture id with the suffix "_r120.png". get() blocks until Glide delivers
			// the bitmap; if the load fails the error is logged and the notification goes out
			// without a large icon.
			if (!TextUtils.isEmpty(messageFromId) && !TextUtils.isEmpty(messageFromImage)) {
				String imageUrl = "";
				try {

					String baseURL = mPreferenceManager.getString("s3_user_url", "");
					imageUrl = baseURL + remoteMessageData.get("from_id") + "/profile/" + remoteMessageData.get("pic") + "_r120.png";

					bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture.get();
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				}
			}

			mBuilder.setSmallIcon(R.drawable.ic_push_notify);
			mBuilder.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			// Each sub_type picks the title and body text. Invitations, join requests,
			// acceptances, removals and closures build their text from string resources filled
			// with the nickname and group name, while "msg", "joined" and "added" show the
			// converted alert. Any other sub_type leaves the title and text unset.
			switch (sub_type) {
				case "msg":
					mBuilder.setContentTitle(groupName)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
							.setContentText(messageBody);
					break;
				case "invite":
					mBuilder.setContentTitle(senderNickname)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.sent_you_invitation_to_join), groupName)))
							.setContentText(String.format(getString(R.string.sent_you_invitation_to_join), groupName));
					break;
				case "join":
					mBuilder.setContentTitle(senderNickname)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.username_asked_to_join), senderNickname, groupName)))
							.setContentText(String.format(getString(R.string.username_asked_to_join), senderNickname, groupName));
					break;
				case "accepted":
					mBuilder.setContentTitle(aTitle)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.username_accepted_your_requests_to_join), senderNickname, groupName)))
							.setContentText(String.format(getString(R.string.username_accepted_your_requests_to_join), senderNickname, groupName));
					break;
				case "joined":
				case "added":
					mBuilder.setContentTitle(aTitle)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
							.setContentText(messageBody);
					break;
				case "kicked":
					mBuilder.setContentTitle(aTitle)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.the_admin_removed_you_name), groupName)))
							.setContentText(String.format(getString(R.string.the_admin_removed_you_name), groupName));
					break;
				case "closed":
					mBuilder.setContentTitle(aTitle)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.the_admin_closed_the_name), groupName)))
							.setContentText(String.format(getString(R.string.the_admin_closed_the_name), groupName));
					break;
			}

			// The same pattern repeats in every branch: a per-category switch turns the default
			// notification sound on or off. The vibration pattern {500, 500, 500, 500, 500} means
			// wait 500 ms, vibrate 500 ms, pause, vibrate 500 ms, pause.
			if (mPreferenceManager.getBoolean("notifications_mgroups_sound", true)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}

			if (mPreferenceManager.getBoolean("notifications_groups_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			// Extras for MainActivity or for the chat screens that receive the broadcast. The two
			// counters are parsed as integers here, so conv_counter and group_conv_counter must
			// hold numeric strings for the push to go through.
			notificationIntent.putExtra("Type", TYPE_GROUP_EVENT);
			notificationIntent.putExtra("SubType", sub_type);
			notificationIntent.putExtra("GroupId", groupId);
			notificationIntent.putExtra("GroupImage", imageId);
			notificationIntent.putExtra("GroupName", groupName);
			notificationIntent.putExtra("GroupMessageText", messageBody);
			notificationIntent.putExtra("GroupMessageTitle", aTitle);
			notificationIntent.putExtra("GroupMessageFromId", messageFromId);
			notificationIntent.putExtra("GroupMessageFromImage", messageFromImage);
			notificationIntent.putExtra("GroupMessageFromName", senderNickname);
			notificationIntent.putExtra("GroupMessageId", messageId);
			notificationIntent.putExtra("GroupMessageType", messageType);
			notificationIntent.putExtra("GroupMessageBody", messageText);
			notificationIntent.putExtra("ChatBadgeValue", Integer.parseInt(chatBadge));
			notificationIntent.putExtra("GroupChatBadgeValue", Integer.parseInt(groupChatBadge));

			sendNotificationOrIntent(mBuilder, notificationIntent, mId, silent);

		} else if (popUpType.equals("ms")) {

			if (!mPreferenceManager.getBoolean("notifications_messages", true)) {
				return;
			}

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			int mId = 0;
			try {
				mId = ParcelUuid.fromString(remoteMessageData.get("from_id")).hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The alert is made readable once and used both for display and for the
			// ChatMessageText extra, while the raw msg_body is forwarded unchanged.
			String messageBody = remoteMessageData.get("alert");

			messageBody = convertToReadable(messageBody);

			if (!TextUtils.isEmpty(remoteMessageData.get("from_id")) && !TextUtils.isEmpty(remoteMessageData.get("pic"))) {
				String imageUrl = "";
				try {

					String baseURL = mPreferenceManager.getString("s3_user_url", "");
					imageUrl = baseURL + remoteMessageData.get("from_id") + "/profile/" + remoteMessageData.get("pic") + "_r120.png";

					bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture.get();
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				}
			}

			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.setContentTitle(remoteMessageData.get("aTitle"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
					.setContentText(messageBody)
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			if (mPreferenceManager.getBoolean("notifications_messages_sound", true)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}

			if (mPreferenceManager.getBoolean("notifications_messages_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			// Chat extras, read by MainActivity or, when ChatActivity is on top, delivered through
			// the CHAT broadcast category instead of a notification.
			notificationIntent.putExtra("Type", TYPE_CHAT_MESSAGE);
			notificationIntent.putExtra("ChatFromUid", remoteMessageData.get("from_id"));
			notificationIntent.putExtra("ChatFromPUid", remoteMessageData.get("pic"));
			notificationIntent.putExtra("ChatFromUserName", remoteMessageData.get("sender_nickname"));
			notificationIntent.putExtra("ChatMessageText", messageBody);
			notificationIntent.putExtra("ChatMessageTitle", remoteMessageData.get("aTitle"));
			notificationIntent.putExtra("ChatMessageId", remoteMessageData.get("msg_id"));
			notificationIntent.putExtra("ChatMessageType", remoteMessageData.get("msg_type"));
			notificationIntent.putExtra("ChatMessageBody", remoteMessageData.get("msg_body"));
			notificationIntent.putExtra("ChatBadgeValue", Integer.parseInt(remoteMessageData.get("conv_counter")));
			notificationIntent.putExtra("GroupChatBadgeValue", Integer.parseInt(remoteMessageData.get("group_conv_counter")));

			sendNotificationOrIntent(mBuilder, notificationIntent, mId, silent);

		} else if (popUpType.equals("sys_cmt") || popUpType.equals("sys_co_cmt")) {

			if (!mPreferenceManager.getBoolean("notifications_comments", true)) {
				return;
			}

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(FcmService.this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			// Both the alert and the title may contain mention markers, so both are converted.
			String commentText = remoteMessageData.get("alert"), commentTitle = remoteMessageData.get("aTitle");

			commentText = convertToReadable(commentText);
			commentTitle = convertToReadable(commentTitle);

			Gson gson = new Gson();
			GCMNotificationItem item = new GCMNotificationItem(remoteMessageData.get("content_id"), remoteMessageData.get("comment_id"), TYPE_COMMENT, commentText, commentTitle, remoteMessageData.get("sender_nickname"), System.currentTimeMillis());
			// Stored aggregates are only looked up when the push carries a post id. Without one,
			// savedItem is null and the push is shown on its own.
			String savedItem = !TextUtils.isEmpty(item.getPostId()) ? mPreferenceManager.getString(item.getPostId(), "") : null;

			if (!TextUtils.isEmpty(savedItem)) {
				GCMNotificationItem oldItem = gson.fromJson(savedItem, GCMNotificationItem.class);
				// The window is 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which still fits in an
				// int. A stored item older than that is ignored, and the new item replaces it when
				// it is saved below.
				if (System.currentTimeMillis() - oldItem.getTime() < (1000 * 60 * 60 * 24 * 3)) { //3 days
					// The new comment is folded into the stored item, and display continues from
					// the stored item so earlier senders and texts stay in the list.
					oldItem.aggregate(item);
					item = oldItem;
				}
			}

			int mId = 0;
			try {
				// The id is derived from the post id with a letter appended before parsing. If
				// parsing throws, mId stays 0.
				mId = ParcelUuid.fromString(item.getPostId() + "C").hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String imageUrl = null;
			// Content thumbnail URL: user storage base, owner id, "/", rel, "/", picture id,
			// "_t.", postfix. For example owner "o", rel "r", picture "p" and postfix "jpg" give
			// base + "o/r/p_t.jpg".
			if (!TextUtils.isEmpty(remoteMessageData.get("owner_id")) && !TextUtils.isEmpty(remoteMessageData.get("content_pic_id"))) {
				try {
					String baseURL = mPreferenceManager.getString("s3_user_url", "");
					imageUrl = baseURL + remoteMessageData.get("owner_id") + "/" + remoteMessageData.get("rel") + "/"
							+ remoteMessageData.get("content_pic_id") + "_t."
							+ remoteMessageData.get("postfix");

					bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture.get();
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				}
			}

			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			// Aggregated display: the title stays the latest comment title, the collapsed text is
			// the post text, and the expanded view lists one bold-sender line per comment.
			if (item.isAggregate()) {
				mBuilder.setContentTitle(commentTitle)
						.setContentText(remoteMessageData.get("post_text"));

				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.addLine(makeNotificationLine(item.getSenderName(), item.getCommentText()));
				// The item's own sender and text are added first, then getmAggregateNum() - 1
				// further entries from the aggregate lists; with a count of 3 that means the
				// item's line plus list entries 0 and 1.
				for (int i = 0; i < item.getmAggregateNum() - 1; i++) {
					inboxStyle.addLine(makeNotificationLine(item.getSenderNameAgg().get(i), item.getCommentTextAgg().get(i)));
				}

				mBuilder.setStyle(inboxStyle);
				// The count is also set as the notification number.
				mBuilder.setNumber(item.getmAggregateNum());

			} else {
				mBuilder.setContentTitle(item.getCommentTitle())
						.setStyle(new NotificationCompat.BigTextStyle().bigText(item.getCommentText()))
						.setContentText(item.getCommentText());
			}

			// Comment sound defaults to off when the switch was never stored, while vibration
			// defaults to on.
			if (mPreferenceManager.getBoolean("notifications_comments_sound", false)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}

			if (mPreferenceManager.getBoolean("notifications_comments_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			// The type comes from the item, which may be the stored one after aggregation.
			notificationIntent.putExtra("Type", item.getType());
			notificationIntent.putExtra("PostGuid", item.getPostId());
			notificationIntent.putExtra("CommentGuid", item.getCommentId());
			notificationIntent.putExtra("ImageUrl", imageUrl);
			notificationIntent.putExtra("CommentText", commentText);
			notificationIntent.putExtra("CommentTitle", commentTitle);

			// The item is saved after aggregation so the next comment on this post can merge into
			// it. Pushes without a post id are saved under "sys_comment", a key the lookup above
			// never reads.
			mPreferenceManager.setString(!TextUtils.isEmpty(item.getPostId()) ? item.getPostId() : "sys_comment", gson.toJson(item, GCMNotificationItem.class).toString());

			sendNotificationOrIntent(mBuilder, notificationIntent, mId, silent);

		} else if (popUpType.equals("sys_tag")) {
			if (!mPreferenceManager.getBoolean("notifications_tag", true)) {
				return;
			}
			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			int contentType = Integer.parseInt(remoteMessageData.get("content_type"));

			// The item is built only to carry the ids and converted text. It is neither stored nor
			// aggregated, unlike in the comment branch.
			GCMNotificationItem item = new GCMNotificationItem(remoteMessageData.get("content_id"), remoteMessageData.get("comment_id"), TYPE_TAGGED_YOU, convertToReadable(remoteMessageData.get("alert")), "", remoteMessageData.get("sender_nickname"), System.currentTimeMillis());
			int mId = 0;
			try {
				mId = ParcelUuid.fromString(item.getPostId() + "A").hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String mentionedTitle = String.format(getString(contentType == 2 ? R.string.in_comment : R.string.in_post), item.getSenderName());

			mBuilder.setSmallIcon(R.drawable.ic_push_notify);
			// Mentions always use the bundled tag drawable as the large icon; no image is
			// downloaded.
			mBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_tag)));
			mBuilder.setContentTitle(getString(R.string.you_were_mentioned))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(mentionedTitle))
					.setContentText(mentionedTitle)
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			if (mPreferenceManager.getBoolean("notifications_tags_sound", false)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}
			if (mPreferenceManager.getBoolean("notifications_tags_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			notificationIntent.putExtra("Type", item.getType());
			notificationIntent.putExtra("PostGuid", item.getPostId());
			notificationIntent.putExtra("CommentGuid", item.getCommentId());
			notificationIntent.putExtra("CommentText", item.getCommentText());
			notificationIntent.putExtra("CommentTitle", getString(R.string.you_were_mentioned));

			sendNotificationOrIntent(mBuilder, notificationIntent, mId, silent);

		} else if (popUpType.equals("sys_flw")) {

			if (!mPreferenceManager.getBoolean("notifications_followers", true)) {
				return;
			}

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			// Title and text are shown as sent, without mention conversion.
			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_notifications_followers))
					.setContentTitle(remoteMessageData.get("aTitle"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessageData.get("alert")))
					.setContentText(remoteMessageData.get("alert"))
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			if (mPreferenceManager.getBoolean("notifications_followers_sound", false)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}
			if (mPreferenceManager.getBoolean("notifications_followers_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			notificationIntent.putExtra("Type", TYPE_FOLLOWING_YOU);
			notificationIntent.putExtra("FollowTitle", remoteMessageData.get("aTitle"));
			notificationIntent.putExtra("FollowText", remoteMessageData.get("alert"));

			sendNotificationOrIntent(mBuilder, notificationIntent, NOTIFICATION_FOLLOW_ID, silent);

		} else if (popUpType.equals("sys_ping")) {

			requestSendPong(remoteMessageData.get("analytics_id"));

			Bundle logBundle = new Bundle();
			logBundle.putString("action", remoteMessageData.get("analytics_id"));
			logBundle.putString("label", remoteMessageData.get("from_id"));
			logBundle.putString("type", "sys_ping");
			FirebaseAnalytics.getInstance(this).logEvent("Push_Received", logBundle);

		} else if (popUpType.equals("sys_ancmt")) {

			if (!mPreferenceManager.getBoolean("notifications_system", true)) {
				return;
			}

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.setContentTitle(remoteMessageData.get("aTitle"))
					.setContentText(remoteMessageData.get("alert"))
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			String senderNickname;

			String imageUrl = null;
			// On success the expanded view becomes a big picture with the alert as summary, and
			// the same bitmap becomes the large icon. On failure the builder keeps no style, so
			// the expanded view has no text style.
			if (remoteMessageData.containsKey("image_url") && !TextUtils.isEmpty(remoteMessageData.get("image_url"))) {
				try {
					imageUrl = mPreferenceManager.getString("s3_asset_url", "") + remoteMessageData.get("image_url");
					bitmapFuture2 = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture2.get();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " bitmap size = " + bitmap.getWidth() + "X" + bitmap.getHeight());
					mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(remoteMessageData.get("alert")));
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL ExecutionException: " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL InterruptedException: " + e.getMessage());
				}
			} else {
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessageData.get("alert")));
			}

			// With a sender id, the sender's avatar replaces any big-picture large icon, or the
			// default profile drawable does when no picture id is given. Without a sender id, the
			// app name and launcher icon stand in as sender.
			if (!TextUtils.isEmpty(remoteMessageData.get("from_id"))) {
				senderNickname = remoteMessageData.get("sender_nickname");
				if (!TextUtils.isEmpty(remoteMessageData.get("pic"))) {
					String imageUrl2 = "";
					try {
						imageUrl2 = mPreferenceManager.getString("s3_user_url", "") + remoteMessageData.get("from_id") + "/profile/" + remoteMessageData.get("pic") + "_r120.png";
						bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl2).submit();
						Bitmap bitmap = bitmapFuture.get();
						mBuilder.setLargeIcon(bitmap);
					} catch (final ExecutionException e) {
						e.printStackTrace();
						Log.e(TAG, "Announcement with image url = " + imageUrl2 + " FAIL ExecutionException: " + e.getMessage());
					} catch (final InterruptedException e) {
						e.printStackTrace();
						Log.e(TAG, "Announcement with image url = " + imageUrl2 + " FAIL InterruptedException: " + e.getMessage());
					}
				} else {
					mBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_profileimage_feed)));
				}
			} else {
				senderNickname = getString(R.string.app_name);
				mBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher)));
			}

			if (mPreferenceManager.getBoolean("notifications_system_sound", true)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}

			if (mPreferenceManager.getBoolean("notifications_system_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			notificationIntent.putExtra("Type", TYPE_SYSTEM_ANNOUNCMENT);
			notificationIntent.putExtra("attachment_type", remoteMessageData.get("attachment_type"));
			notificationIntent.putExtra("data", remoteMessageData.get("data"));
			notificationIntent.putExtra("text", remoteMessageData.get("alert"));
			notificationIntent.putExtra("title", remoteMessageData.get("aTitle"));
			notificationIntent.putExtra("link_type", remoteMessageData.get("link_type"));
			notificationIntent.putExtra("link_data", remoteMessageData.get("link_data"));
			notificationIntent.putExtra("from_id", remoteMessageData.get("from_id"));
			notificationIntent.putExtra("pic", remoteMessageData.get("pic"));
			notificationIntent.putExtra("AnalyticsId", remoteMessageData.get("analytics_id"));
			notificationIntent.putExtra("sender_nickname", senderNickname);
			// imageUrl stays null when no image_url was sent, so receivers must accept a missing
			// ImageUrl-style extra here.
			notificationIntent.putExtra("image_url", imageUrl);

			// Announcements never take the foreground broadcast shortcut in
			// sendNotificationOrIntent; they are broadcast to the BASE category and also posted
			// unless silent.
			sendNotificationOrIntent(mBuilder, notificationIntent, NOTIFICATION_ANNOUNCMENT_ID, silent);

			Bundle logBundle = new Bundle();
			logBundle.putString("action", remoteMessageData.get("analytics_id"));
			logBundle.putString("label", remoteMessageData.get("from_id"));
			logBundle.putString("type", "sys_ancmt");
			FirebaseAnalytics.getInstance(this).logEvent("Push_Received", logBundle);

		} else if (popUpType.equals("sys_shr")) {

			if (!mPreferenceManager.getBoolean("notifications_share", true)) {
				return;
			}

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			String imageUrl = null;
			if (!TextUtils.isEmpty(remoteMessageData.get("content_pic_id"))) {
				try {
					String baseURL = mPreferenceManager.getString("s3_user_url", "");
					imageUrl = baseURL + mPreferenceManager.getString("uid", "") + "/" + remoteMessageData.get("rel") + "/"
							+ remoteMessageData.get("content_pic_id") + "_t."
							+ remoteMessageData.get("postfix");

					bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture.get();
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				}
			}

			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			mBuilder.setContentTitle(remoteMessageData.get("aTitle"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessageData.get("alert")))
					.setContentText(remoteMessageData.get("alert"));

			if (mPreferenceManager.getBoolean("notifications_share_sound", true)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}
			if (mPreferenceManager.getBoolean("notifications_share_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			notificationIntent.putExtra("Type", TYPE_SHARE);
			notificationIntent.putExtra("PostGuid", remoteMessageData.get("content_id"));
			notificationIntent.putExtra("ImageUrl", imageUrl);
			notificationIntent.putExtra("CommentTitle", remoteMessageData.get("aTitle"));
			notificationIntent.putExtra("CommentText", remoteMessageData.get("alert"));

			sendNotificationOrIntent(mBuilder, notificationIntent, NOTIFICATION_SHARE_ID, silent);

		} else if (popUpType.equals("live")) {

			if (!mPreferenceManager.getBoolean("notifications_live", true)) {
				return;
			}

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			int mId = 0;
			try {
				mId = ParcelUuid.fromString(remoteMessageData.get("channel_id")).hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String imageUrl = null;
			// Host avatar URL uses the rel segment from the payload, unlike the fixed "/profile/"
			// path in the chat and group branches.
			if (!TextUtils.isEmpty(remoteMessageData.get("host_id")) && !TextUtils.isEmpty(remoteMessageData.get("host_pic_id"))) {
				try {
					String baseURL = mPreferenceManager.getString("s3_user_url", "");
					imageUrl = baseURL + remoteMessageData.get("host_id") + "/" + remoteMessageData.get("rel") + "/"
							+ remoteMessageData.get("host_pic_id") + "_r120.png";

					bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture.get();
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				}
			}

			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			mBuilder.setContentTitle(remoteMessageData.get("host_name") + ": " + remoteMessageData.get("aTitle"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessageData.get("alert")))
					.setContentText(remoteMessageData.get("alert"));

			if (mPreferenceManager.getBoolean("notifications_live_sound", true)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}
			if (mPreferenceManager.getBoolean("notifications_live_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			// The whole live payload is forwarded so MainActivity can open the stream without
			// asking the server first. is_paid_content is passed as the raw string.
			notificationIntent.putExtra("Type", TYPE_LIVE_STREAM);
			notificationIntent.putExtra("ChannelId", remoteMessageData.get("channel_id"));
			notificationIntent.putExtra("FeedItemId", remoteMessageData.get("content_id"));
			notificationIntent.putExtra("AnalyticsId", remoteMessageData.get("analytics_id"));
			notificationIntent.putExtra("LiveTitle", remoteMessageData.get("aTitle"));
			notificationIntent.putExtra("LiveText", remoteMessageData.get("alert"));
			notificationIntent.putExtra("Host_Id", remoteMessageData.get("host_id"));
			notificationIntent.putExtra("Host_Name", remoteMessageData.get("host_name"));
			notificationIntent.putExtra("Host_Pic_Id", remoteMessageData.get("host_pic_id"));
			notificationIntent.putExtra("Host_Team", remoteMessageData.get("host_team"));
			notificationIntent.putExtra("Is_Paid_Content", remoteMessageData.get("is_paid_content"));
			notificationIntent.putExtra("ImageUrl", imageUrl);

			sendNotificationOrIntent(mBuilder, notificationIntent, mId, silent);

			Bundle logBundle = new Bundle();
			logBundle.putString("action", remoteMessageData.get("analytics_id"));
			logBundle.putString("label", remoteMessageData.get("host_id"));
			logBundle.putString("type", "live");
			logBundle.putString("is_paid_content", remoteMessageData.get("is_paid_content"));
			FirebaseAnalytics.getInstance(this).logEvent("Push_Received", logBundle);

		} else if (popUpType.equals("cohost_invitation")) {

			if (!mPreferenceManager.getBoolean("notifications_live", true)) {
				return;
			}

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			int mId = 0;
			try {
				mId = ParcelUuid.fromString(remoteMessageData.get("channel_id")).hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String imageUrl = null;
			if (!TextUtils.isEmpty(remoteMessageData.get("host_id")) && !TextUtils.isEmpty(remoteMessageData.get("host_pic_id"))) {
				try {
					String baseURL = mPreferenceManager.getString("s3_user_url", "");
					imageUrl = baseURL + remoteMessageData.get("host_id") + "/" + remoteMessageData.get("rel") + "/"
							+ remoteMessageData.get("host_pic_id") + "_r120.png";

					bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture.get();
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				}
			}

			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			mBuilder.setContentTitle(remoteMessageData.get("host_name") + ": " + remoteMessageData.get("aTitle"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessageData.get("alert")))
					.setContentText(remoteMessageData.get("alert"));

			if (mPreferenceManager.getBoolean("notifications_live_sound", true)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}
			if (mPreferenceManager.getBoolean("notifications_live_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			notificationIntent.putExtra("Type", TYPE_COHOST_INVITATION);
			notificationIntent.putExtra("ChannelId", remoteMessageData.get("channel_id"));
			notificationIntent.putExtra("FeedItemId", remoteMessageData.get("content_id"));
			notificationIntent.putExtra("AnalyticsId", remoteMessageData.get("analytics_id"));
			notificationIntent.putExtra("LiveTitle", remoteMessageData.get("aTitle"));
			notificationIntent.putExtra("LiveText", remoteMessageData.get("alert"));
			notificationIntent.putExtra("Host_Id", remoteMessageData.get("host_id"));
			notificationIntent.putExtra("Host_Name", remoteMessageData.get("host_name"));
			notificationIntent.putExtra("Host_Pic_Id", remoteMessageData.get("host_pic_id"));
			notificationIntent.putExtra("Host_Team", remoteMessageData.get("host_team"));
			notificationIntent.putExtra("Is_Paid_Content", remoteMessageData.get("is_paid_content"));
			notificationIntent.putExtra("ImageUrl", imageUrl);

			sendNotificationOrIntent(mBuilder, notificationIntent, mId, silent);

			Bundle logBundle = new Bundle();
			logBundle.putString("action", remoteMessageData.get("analytics_id"));
			logBundle.putString("label", remoteMessageData.get("host_id"));
			logBundle.putString("type", "cohost_invitation");
			logBundle.putString("is_paid_content", remoteMessageData.get("is_paid_content"));
			FirebaseAnalytics.getInstance(this).logEvent("Push_Received", logBundle);

		} else if (popUpType.equals("birthday")) {

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			int mId = 0;
			try {
				mId = ParcelUuid.fromString(remoteMessageData.get("post_id") + "B").hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String birthdayTarget = remoteMessageData.get("sub_type"),
					aTitle = remoteMessageData.get("aTitle"),
					alert = remoteMessageData.get("alert");

			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			// The expanded title is set explicitly to aTitle, the same as the collapsed title.
			mBuilder.setContentTitle(aTitle)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(alert).setBigContentTitle(aTitle))
					.setContentText(alert);

			if (!TextUtils.isEmpty(remoteMessageData.get("user_id")) && !TextUtils.isEmpty(remoteMessageData.get("picture_id"))) {
				String imageUrl = "";
				try {

					String baseURL = mPreferenceManager.getString("s3_user_url", "");
					imageUrl = baseURL + remoteMessageData.get("user_id") + "/profile/" + remoteMessageData.get("picture_id") + "_r120.png";

					bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture.get();
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				}
			}

			// sub_type chooses the handling. "friend" obeys the birthday switch and is always
			// soundless. "user" swaps in the bundled birthday icon over any downloaded avatar and
			// uses the default sound. "wished" plays the app's bundled birthday sound.
			switch (birthdayTarget) {
				case "friend":
					if (!mPreferenceManager.getBoolean("notifications_birthday", true)) {
						// This early return skips the clearing at the end of the method, so the
						// future is released here.
						if (bitmapFuture != null)
							Glide.with(this).clear(bitmapFuture);
						return;
					}
					mBuilder.setSound(null);
					if (mPreferenceManager.getBoolean("notifications_birthday_vibrate", true)) {
						mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
					} else {
						mBuilder.setVibrate(null);
					}
					break;
				case "user":
					mBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.ic_shutter_birthday)));
					if (mPreferenceManager.getBoolean("notifications_birthday_sound", true)) {
						mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					} else {
						mBuilder.setSound(null);
					}
					break;
				case "wished":
					if (mPreferenceManager.getBoolean("notifications_birthday_sound", true)) {
						// An android.resource URI built from the package name and raw resource id
						// points the notification at the sound packaged in the app.
						mBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
								"://" + getPackageName() + "/" + R.raw.birthday));
					} else {
						mBuilder.setSound(null);
					}
					break;
			}
			// This applies to every sub_type after the switch and overrides the vibration chosen
			// in the "friend" case with the same setting.
			if (mPreferenceManager.getBoolean("notifications_birthday_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			notificationIntent.putExtra("Type", TYPE_BIRTHDAY);
			notificationIntent.putExtra("SubType", birthdayTarget);
			notificationIntent.putExtra("Title", aTitle);
			notificationIntent.putExtra("Alert", alert);
			notificationIntent.putExtra("PostId", remoteMessageData.get("post_id"));
			notificationIntent.putExtra("UserId", remoteMessageData.get("user_id"));
			notificationIntent.putExtra("PictureId", remoteMessageData.get("picture_id"));

			sendNotificationOrIntent(mBuilder, notificationIntent, mId, silent);

		} else if (popUpType.equals("story_likes")) {

			// Story likes, traces and upcoming events all follow the messages switch rather than a
			// switch of their own.
			if (!mPreferenceManager.getBoolean("notifications_messages", true)) {
				return;
			}

			mBuilderSilent = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SILENT_ID);

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			int mId = NOTIFICATION_STORY_VIEW_ID;
			try {
				mId = ParcelUuid.fromString(remoteMessageData.get("story_id")).hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mBuilderSilent.setSmallIcon(R.drawable.ic_push_notify)
					.setContentTitle(remoteMessageData.get("aTitle"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.tap_to_see)))
					.setContentText(getString(R.string.tap_to_see))
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			mBuilderSilent.setSound(null);
			mBuilderSilent.setVibrate(null);

			notificationIntent.putExtra("Type", TYPE_STORY_LIKES);
			notificationIntent.putExtra("StoryId", remoteMessageData.get("story_id"));
			notificationIntent.putExtra("MediaId", remoteMessageData.get("media_id"));
			notificationIntent.putExtra("MediaType", remoteMessageData.get("media_type"));
			// Raw payload strings are forwarded, including the counter, which is not parsed here.
			notificationIntent.putExtra("Counter", remoteMessageData.get("likes_counter"));
			notificationIntent.putExtra("UserId", remoteMessageData.get("user_id"));
			notificationIntent.putExtra("Text", remoteMessageData.get("alert"));
			notificationIntent.putExtra("Title", remoteMessageData.get("aTitle"));

			sendNotificationOrIntent(mBuilderSilent, notificationIntent, mId, silent);

		} else if (popUpType.equals("traces")) {

			if (!mPreferenceManager.getBoolean("notifications_messages", true)) {
				return;
			}

			mBuilderSilent = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SILENT_ID);

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			String text = remoteMessageData.get("sender_nickname");

			mBuilderSilent.setSmallIcon(R.drawable.ic_push_notify)
					.setContentTitle(remoteMessageData.get("aTitle"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.tap_to_see)))
					.setContentText(getString(R.string.tap_to_see))
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			mBuilderSilent.setSound(null);
			mBuilderSilent.setVibrate(null);

			notificationIntent.putExtra("Type", TYPE_PROFILE_TRACK);
			notificationIntent.putExtra("ViewsCounter", remoteMessageData.get("views_counter"));
			notificationIntent.putExtra("ChatFromUid", remoteMessageData.get("from_id"));
			notificationIntent.putExtra("ChatFromPUid", remoteMessageData.get("pic"));
			notificationIntent.putExtra("ChatFromUserName", text);

			sendNotificationOrIntent(mBuilderSilent, notificationIntent, NOTIFICATION_PROFILE_VIEW_ID, silent);

		} else if (popUpType.equals("upcoming_event")) {

			if (!mPreferenceManager.getBoolean("notifications_messages", true)) {
				return;
			}

			PendingIntent pendingSendMessageIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), settingsIntent,
					PendingIntent.FLAG_IMMUTABLE);

			int mId = NOTIFICATION_UPCOMMING_EVENT_ID;
			try {
				mId = ParcelUuid.fromString(remoteMessageData.get("event_id")).hashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String messageBody = remoteMessageData.get("alert");

			messageBody = convertToReadable(messageBody);

			if (!TextUtils.isEmpty(remoteMessageData.get("image_id"))) {
				String imageUrl = "";
				try {

					String baseURL = mPreferenceManager.getString("s3_asset_url", "");
					imageUrl = baseURL + "events/" + remoteMessageData.get("image_id") + ".png";

					bitmapFuture = Glide.with(FcmService.this).asBitmap().load(imageUrl).submit();
					Bitmap bitmap = bitmapFuture.get();
					mBuilder.setLargeIcon(bitmap);
				} catch (final ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "Announcement with image url = " + imageUrl + " FAIL : " + e.getMessage());
				}
			}

			mBuilder.setSmallIcon(R.drawable.ic_push_notify)
					.setContentTitle(remoteMessageData.get("aTitle"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
					.setContentText(messageBody)
					.addAction(R.drawable.ic_menu, getString(R.string.settings), pendingSendMessageIntent);

			if (mPreferenceManager.getBoolean("notifications_events_sound", true)) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mBuilder.setSound(null);
			}

			if (mPreferenceManager.getBoolean("notifications_events_vibrate", true)) {
				mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
			} else {
				mBuilder.setVibrate(null);
			}

			// When the end date parses, the notification is set to time out after the time left.
			// For example, an end date two hours from now gives 7,200,000 ms. If parsing fails, no
			// timeout is set.
			String endDate = remoteMessageData.get("end_date");
			if (!TextUtils.isEmpty(endDate)) {
				try {
					Date date = TimeFormats.FORMATTER.parse(endDate);
					mBuilder.setTimeoutAfter(date.getTime() - System.currentTimeMillis());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			notificationIntent.putExtra("Type", TYPE_UPCOMMING_EVENTS);
			notificationIntent.putExtra("EventId", remoteMessageData.get("event_id"));
			notificationIntent.putExtra("MediaId", remoteMessageData.get("image_id"));
			// The raw alert is forwarded here even though the displayed text was converted.
			notificationIntent.putExtra("Text", remoteMessageData.get("alert"));
			notificationIntent.putExtra("Title", remoteMessageData.get("aTitle"));

			sendNotificationOrIntent(mBuilder, notificationIntent, mId, silent);

		} else {
			Log.w(TAG, "Push unrecognized type , not showing notification");
		}

		// Releases the Glide requests started in whichever branch ran; branches that return early
		// skip this, except the birthday "friend" path, which clears its own future.
		if (bitmapFuture != null)
			Glide.with(this).clear(bitmapFuture);
		if (bitmapFuture2 != null)
			Glide.with(this).clear(bitmapFuture2);

	}

	/**
	 * Either hands the payload to the running app or posts a system notification. When the
	 * app_foreground preference is true, every type except announcements goes only to the app as a
	 * local broadcast, and nothing is posted whatever the silent flag says. Otherwise
	 * announcements are also broadcast, and the notification is posted unless silent. uniqueId
	 * decides which earlier notification, if any, gets replaced.
	 */
	private void sendNotificationOrIntent(NotificationCompat.Builder builder, Intent notificationIntent, int uniqueId, boolean silent) {

		if (mPreferenceManager.getBoolean("app_foreground", false) && notificationIntent.getIntExtra("Type", -1) != TYPE_SYSTEM_ANNOUNCMENT) {
			try {
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// Only the top task is asked for. If the list comes back empty, nothing is
				// broadcast or posted for this push.
				List<ActivityManager.RunningTaskInfo> alltasks = manager.getRunningTasks(1);
				if (alltasks.size() > 0) {
					String topActivity = alltasks.get(0).topActivity.getClassName().toString();
					// The top activity's class name picks the broadcast category: CHAT for the
					// chat screen, GROUPCHAT for the group chat screen, BASE for anything else.
					if (topActivity.equals("com.fentenex.csa.activities.ChatActivity")) {
						sendServiceActiveBroadcast(notificationIntent, "com.fentenex.csa.CHAT");
						// build() is called here only to log the notification; nothing is posted
						// in this path.
						Log.i(TAG, "send Intent broadcast to running app" + builder.build().toString());
					} else if (topActivity.equals("com.fentenex.csa.activities.GroupChatActivity")) {
						sendServiceActiveBroadcast(notificationIntent, "com.fentenex.csa.GROUPCHAT");
						Log.i(TAG, "send Intent broadcast to running app" + builder.build().toString());
					} else {
						sendServiceActiveBroadcast(notificationIntent, "com.fentenex.csa.BASE");
						Log.i(TAG, "send Intent to running app" + builder.build().toString());
					}
				}

			} catch (SecurityException e) {
				e.printStackTrace();
			}

		} else {

			// Announcements are broadcast even when the app is not marked as foreground. The
			// broadcast adds an action and a category to the same intent object that then becomes
			// the tap target below.
			if (notificationIntent.getIntExtra("Type", -1) == TYPE_SYSTEM_ANNOUNCMENT) {
				sendServiceActiveBroadcast(notificationIntent, "com.fentenex.csa.BASE");
			}

			if (!silent) {
				mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
				// NEW_TASK is needed to start an activity from a service, and SINGLE_TOP lets an
				// existing MainActivity on top receive the intent instead of a new copy.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				// Random request code again, so this tap intent's extras do not overwrite those of
				// another pending notification. Auto-cancel removes the notification once tapped.
				builder.setContentIntent(PendingIntent.getActivity(this, new Random().nextInt(99999), notificationIntent,
						PendingIntent.FLAG_IMMUTABLE));
				builder.setAutoCancel(true);

				Notification notification = builder.build();
				// Any failure while posting is logged and swallowed, so one bad notification does
				// not end the message handling.
				try {
					mNotificationManager.notify(uniqueId, notification);
					Log.i(TAG, "send Notification " + notification.toString() + " id = " + uniqueId);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "send Notification FAIL" + e);
				}
			}
		}
	}

	/**
	 * Changes the intent passed in: it gets the shared service action plus the given category, so
	 * in-app receivers can filter by screen. It is then sent only within the app's process through
	 * LocalBroadcastManager.
	 */
	private void sendServiceActiveBroadcast(Intent notificationIntent, String category) {
		notificationIntent.setAction("com.fentenex.csa.SERVICE_BROADCAST");
		notificationIntent.addCategory(category);
		LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
	}

	/**
	 * Builds one inbox line with the header in bold and two spaces before the text. For example,
	 * header "Ann" and line "hi" give "Ann  hi" with characters 0 to 3 bold. A null or empty
	 * header yields the line unstyled.
	 */
	private SpannableString makeNotificationLine(String header, String line) {
		SpannableString spannableString;
		if (header != null && header.length() > 0) {
			String messageText = String.format("%s  %s", header, line);
			spannableString = new SpannableString(messageText);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spannableString = new SpannableString(line);
		}
		return spannableString;
	}

	/**
	 * Replaces each mention marker, made of PATTERN_START, fields joined by SEPERATOR, and
	 * PATTERN_END, with the nickname UserLink reports. A null input, or any exception while
	 * parsing, returns an empty string rather than the raw text.
	 */
	public String convertToReadable(String messageBody) {
		if (messageBody != null) {
			try {
				// The lazy group stops each match at the first end marker, so two mentions in one
				// text stay separate matches.
				Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
				Matcher matcher = pattern.matcher(messageBody);

				List<UserLink> userLinks = new ArrayList<>();

				while (matcher.find()) {
					String uid_nickname = matcher.group(1);//first group, the (.*?)

					String[] uid_nickname_split = uid_nickname.split(SEPERATOR);

					// Offsets are recorded against the original text; the loop below shifts them
					// as earlier replacements change the length.
					UserLink userLink = new UserLink(uid_nickname_split, matcher.start(), matcher.end());

					userLinks.add(userLink);
				}

				StringBuffer stringBufferMessageBody = new StringBuffer(messageBody);
				int indexAdjustment = 0;

				for (UserLink userLink : userLinks) {
					String nickname = userLink.getNickname();

					// Each replacement shortens the text by the marker length minus the nickname
					// length. For example, an 8-character marker replaced by a 3-character
					// nickname moves every later match 5 positions left, so indexAdjustment
					// becomes -5.
					stringBufferMessageBody.replace(userLink.getStartIndex() + indexAdjustment, userLink.getEndIndex() + indexAdjustment, nickname);

					indexAdjustment -= (userLink.getEndIndex() - userLink.getStartIndex()) - nickname.length();
				}

				messageBody = stringBufferMessageBody.toString();

				return messageBody;

			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Sets the badge to the absolute value sent and stores it so later increments build on it.
	 */
	private void updateLauncherBadge(int badge) {
		Log.i(TAG, "Added badge with value=" + badge);
		mPreferenceManager.setInt("LAUNCHER_BADGE_NUM", badge);
		ShortcutBadger.applyCount(getApplicationContext(), badge);
	}

	/**
	 * Adds to the stored count, starting from 0 when nothing is stored. For example, a stored 4
	 * plus an increment of 2 stores and shows 6. A negative increment lowers the count.
	 */
	private void incrementLauncherBadge(int increment) {
		Log.i(TAG, "Added " + increment + " to badge");
		int prevBadge = mPreferenceManager.getInt("LAUNCHER_BADGE_NUM", 0);
		int newBadge = prevBadge + increment;
		mPreferenceManager.setInt("LAUNCHER_BADGE_NUM", newBadge);
		ShortcutBadger.applyCount(getApplicationContext(), newBadge);
	}

	/**
	 * Replies to a server ping with the session, user identifiers, the analytics id and the app
	 * version name, posted as JSON through the shared REST request queue. Any exception while
	 * building the request is printed, and the reply is then skipped.
	 */
	public void requestSendPong(String analyticsId) {

		try {
			List<String> urls = new ArrayList<>();
			urls.add("API/Core/PingBack");

			JSONObject object = new JSONObject();
			object.put("ts", System.currentTimeMillis());
			object.put("token", mPreferenceManager.getString("session_token", ""));
			object.put("userid", mPreferenceManager.getString("uid", ""));
			object.put("fb_user_id", mPreferenceManager.getString("facebook_id", ""));
			object.put("email", mPreferenceManager.getString("email", ""));
			object.put("analytics_id", analyticsId);

			try {
				// If the package info cannot be found, the body is sent without mobile_version.
				object.put("mobile_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urls), object,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// A successful reply is only logged; nothing in the app state changes.
							if (response != null)
								Log.i(TAG, "Received requestSendPong message from server: " + response);
						}
					}, errorListener);
			RestDataManager.getInstance(this).addRequestToQueue(request, false);

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared error handler for this service's requests: it logs by HTTP status and then posts a
	 * SystemEvent on the default EventBus carrying the status code, or -1 when no response
	 * arrived.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(final VolleyError error) {
			error.printStackTrace();
			int responseCode = -1;
			if (error.networkResponse != null) {
				responseCode = error.networkResponse.statusCode;

				switch (error.networkResponse.statusCode) {
					case 404:
						Log.e(TAG, "Error 404 on message to server: " + error.getMessage());
						break;
					case 403:
						Log.e(TAG, "Error 403 on message to server: " + error.getMessage());
						break;
					case 401:
						Log.e(TAG, "Error 401 on message to server: " + error.getMessage());
						break;
					default:
						Log.e(TAG, "General Error on message to server: " + error.getMessage());
				}
			} else {
				Log.e(TAG, "Connect Error on message to server: " + error.getMessage());
			}
			EventBus.getDefault().post(new SystemEvent((short) 100, responseCode));
		}
	};

	/**
	 * Joins path parts onto RestDataManager.BASE_URL with "/". For example, the single part
	 * "API/Core/PingBack" gives BASE_URL + "/API/Core/PingBack", while a null or empty list
	 * returns BASE_URL unchanged.
	 */
	private String buildURL(List<String> urls) {
		StringBuilder result = new StringBuilder(RestDataManager.BASE_URL);
		if (urls != null && urls.size() > 0) {
			result.append("/");
			result.append(TextUtils.join("/", urls));
		}
		return result.toString();
	}
}
