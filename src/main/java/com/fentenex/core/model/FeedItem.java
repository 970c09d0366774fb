/*
 * Holds one feed post as mapped from JSON by Gson through the @SerializedName keys, plus a few
 * client-side flags that are set only through setters. Several constructors build partial items
 * from a NotificationItem, a Picture or a StreamItem, or build placeholders from just a media
 * type. Text getters decode HTML on every call rather than storing decoded text. The raw listItems
 * array is parsed on demand into featured posts, stories or profiles, and is turned into JSON text
 * during Java serialization. Identity, for equals and hashCode, rests on id alone.
 */
package com.fentenex.core.model;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements Cloneable so getClone can use Object.clone, which copies field references only;
 * lists, maps, arrays and nested items stay shared with the original.
 */
public class FeedItem implements Serializable, Cloneable {

	/**
	 * Java deserialization checks this value, so changing it makes streams written with the old
	 * value fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 4819631135315004733L;

	/**
	 * Nothing in this class reads these filter codes. Their values skip numbers, so a new code
	 * must be checked against every existing one rather than taken as the next number.
	 */
	public static final short FILTER_BYTIME = 1;
	public static final short FILTER_UID = 7;
	public static final short FILTER_TRENDING = 8;
	public static final short FILTER_SELFIE = 13;
	public static final short FILTER_SELFIE_POPULAR = 14;
	public static final short FILTER_MOMENTS = 15;
	public static final short FILTER_MOMENTS_POPULAR = 16;
	public static final short FILTER_COMINGOUT = 17;
	public static final short FILTER_COMINGOUT_POPULAR = 18;

	// idol
	public static final short FILTER_IDOL = 21;
	public static final short FILTER_IDOL_POPULAR = 22;

	public static final short FILTER_WECLEAN = 23;
	public static final short FILTER_WECLEAN_POPULAR = 24;

	public static final short FILTER_XMAS = 25;
	public static final short FILTER_XMAS_POPULAR = 26;

	public static final short FILTER_RELEVANCE = 27;
	public static final short FILTER_HOME = 28;

	/**
	 * mediaType is compared against these codes. They are not declared in numeric order: BIRTHDAY
	 * is 20 before QUIZ 19, and SHARED_WELCOME is 22 before SHARED_BIRTHDAY 21. A new code must
	 * not reuse any value listed here.
	 */
	public static final short MEDIATYPE_TEXT = 1;
	public static final short MEDIATYPE_IMAGE = 2;
	public static final short MEDIATYPE_YOUTUBE_VIDEO = 3;
	public static final short MEDIATYPE_URL = 4;
	public static final short MEDIATYPE_VIDEO = 5;
	public static final short MEDIATYPE_BANNER = 6;
	public static final short MEDIATYPE_APP_BANNER = 7;
	public static final short MEDIATYPE_WELCOME = 8;
	public static final short MEDIATYPE_USER_CHANGED_PROFILE_IMAGE = 9;
	public static final short MEDIATYPE_USER_NEWIMAGE = 10;
    public static final short MEDIATYPE_SHARED_TEXT = 11;
    public static final short MEDIATYPE_SHARED_IMAGE = 12;
    public static final short MEDIATYPE_SHARED_YOUTUBE_VIDEO = 13;
    public static final short MEDIATYPE_SHARED_URL = 14;
    public static final short MEDIATYPE_SHARED_VIDEO = 15;
	public static final short MEDIATYPE_NATIVE_AD = 16;
	public static final short MEDIATYPE_GROUP_INVITE = 17;
	public static final short MEDIATYPE_SHARED_GROUP_INVITE = 18;
	public static final short MEDIATYPE_BIRTHDAY = 20;
	public static final short MEDIATYPE_QUIZ = 19;
	public static final short MEDIATYPE_SHARED_WELCOME = 22;

	public static final short MEDIATYPE_SHARED_BIRTHDAY = 21;

	public static final short MEDIATYPE_RSS = 23;
	public static final short MEDIATYPE_STREAM = 24;
	public static final short MEDIATYPE_INVITE = 25;
	public static final short MEDIATYPE_GAME_SCORE = 26;

	public static final short MEDIATYPE_PREMIUM_VIDEO = 27;
	public static final short MEDIATYPE_MULTI_POST = 28;
	public static final short MEDIATYPE_MULTI_STORY = 29;
	public static final short MEDIATYPE_CUSTOM_RSS = 30;
	public static final short MEDIATYPE_SHARED_CUSTOM_RSS = 31;
	public static final short MEDIATYPE_VIDEO_QUIZ = 32;
	public static final short MEDIATYPE_GROUP_SUGGESTIONS = 33;
	public static final short MEDIATYPE_PROFILE_SUGGESTIONS = 34;
	/**
	 * Unlike every content type above, these two codes are negative.
	 */
	public static final short MEDIATYPE_ALL = -1;
	public static final short MEDIATYPE_INITIAL = -2;


	/**
	 * Neither fetch code is read anywhere in this class.
	 */
	public static final short FETCH_TYPE_NEW = 1;
	public static final short FETCH_TYPE_OLD = 2;

	public static final short DISCOVER_TYPE_THUMBNAIL = 1;
	public static final short DISCOVER_TYPE_FEEDVIEW = 2;

	/**
	 * The only field used by equals and hashCode. Changing it while the item sits in a HashSet or
	 * is a HashMap key puts it in the wrong bucket, and lookups then miss it.
	 */
	@SerializedName("id")
	private String id;

	@SerializedName("user_id")
	private String userId;

	@SerializedName("group_id")
	private String groupId;

	@SerializedName("username")
	private String userName;

	@SerializedName("picture_id")
	private String pictureId;

	@SerializedName("country_code")
	private String countryCode;

	@SerializedName("description")
	private String description;

	@SerializedName("media_url")
	private String mediaUrl;

	@SerializedName("url")
	private String url;

	@SerializedName("media_title")
	private String mediaTitle;

	@SerializedName("media_description")
	private String mediaDescription;

	@SerializedName("media_id")
	private String mediaId;

	@SerializedName("media_type")
	private short mediaType;

	@SerializedName("status")
	private short status;

	@SerializedName("media_width")
	private int mediaWidth;

	@SerializedName("media_height")
	private int mediaHeight;

	/**
	 * The JSON key is "loves", while the list of likers comes from "licks", so the Java names do
	 * not match the keys.
	 */
	@SerializedName("loves")
	private int licksNumber;

	@SerializedName("total_comments")
	private int commentNumber;

	@SerializedName("total_shares")
	private int sharesNumber;

	@SerializedName("total_views")
	private int viewsNumber;

	@SerializedName("score")
	private float score;

	@SerializedName("rel")
	private int relevance;

	/**
	 * time and timeCreated come from different JSON keys ("time" and "date"). Every constructor
	 * here that sets one sets the other to the same value, but setTime changes only time.
	 */
	@SerializedName("time")
	private String time;

	@SerializedName("date")
	private String timeCreated;

	@SerializedName("time_edited")
	private String timeEdited;

	@SerializedName("birthdate")
	private String birthdate;

	@SerializedName("distance")
	private String distance;

	@SerializedName("comments")
	private List<Comment> comments;

	@SerializedName("licks")
	private List<ProfileItem> likes;

	/**
	 * Mapped from "self_loved"; setLiked writes it.
	 */
	@SerializedName("self_loved")
	private boolean isLicked;

	@SerializedName("is_favorite")
	private boolean isFavorite;

	@SerializedName("is_verified")
	private boolean isVerified;

	@SerializedName("is_influencer")
	private boolean isInfluencer;

	@SerializedName("is_tagged")
	private boolean isTagged;

	@SerializedName("is_edited")
	private boolean isEdited;

	@SerializedName("is_pin_post")
	private boolean isPinned;

	@SerializedName("has_chat")
	private boolean isChat;

	@SerializedName("is_premium")
	private boolean isPremium;

	@SerializedName("is_live")
	private boolean isLive;

	@SerializedName("is_adfree")
	private boolean isAdFree;

	@SerializedName("badges")
	private int[] badges;

	/**
	 * A fresh empty map is created only by the two long-list constructors (the 28-argument one
	 * builds its own, the translated one keeps the map it is given), the NotificationItem
	 * constructor and the Picture constructor. The no-argument, type, id/type and StreamItem
	 * constructors leave it null until JSON or setxData supplies one.
	 */
	@SerializedName("extra_data")
	private Map<String, String> xData;

	@SerializedName("quiz_info")
	private QuizXtraData quizXtraData;

	@SerializedName("group_info")
	private GroupItem groupInfo;

	@SerializedName("feed_classification")
	private String classification;

	@SerializedName("user_type")
	private int profileType;

	/**
	 * Nested post of the same type, so serialization, clone and toString all recurse through it.
	 */
	@SerializedName("shared_feed")
	private FeedItem sharedFeedItem;

	@SerializedName("related_data")
	private RelatedData relatedData;

	@SerializedName("tagged_profiles")
	private List<ProfileItem> taggedProfiles;

	/**
	 * Kept as raw JSON so the same array can be read as FeedItem, Story or ProfileItem elements by
	 * the three list getters. JsonArray is not Serializable, so writeObject and readObject carry
	 * it as text.
	 */
	@SerializedName("list_items")
	private JsonArray listItems;

	@SerializedName("rss_source")
	private String rssSource;

	@SerializedName("rss_image")
	private String rssImage;

	@SerializedName("rss_logo")
	private String rssLogo;

	@SerializedName("rss_title")
	private String rssTitle;

	@SerializedName("preview_title")
	private String previewTitle;

	@SerializedName("team_id")
	private String teamId;

	@SerializedName("channel_id")
	private String channelId;

	@SerializedName("stream_state")
	private int streamState;

	@SerializedName("is_cohost")
	private boolean isCohost;

	@SerializedName("is_paid_content")
	private boolean isPaidContent;

	/**
	 * Gson runs the no-argument constructor, so this stays -1 when the JSON lacks the key, which
	 * tells a missing duration apart from a zero one.
	 */
	@SerializedName("video_duration")
	private int videoDuration = -1;

	@SerializedName("video_headers")
	private Map<String, String> videoHeaders;

	private List<UserLink> userLinks;
	private String translatedDescription;
	private boolean isTranslated = false;
	private boolean isVisible = false;
	private boolean open = false;

	/**
	 * Gson uses this constructor, and so does getClone when cloning fails. All fields start at
	 * their Java defaults, and xData stays null.
	 */
	public FeedItem() {
	}// default constructor

	/**
	 * The single timeCreated argument fills both time and timeCreated. sharesNumber is not a
	 * parameter and stays 0. noComments fills commentNumber and uniqueViews fills viewsNumber.
	 */
	public FeedItem(String id, String userId, String userName,
	                String pictureId, String countryCode, String description, String mediaUrl,
	                String url, String mediaTitle, String mediaDescription, String mediaId,
	                short mediaType, short status, int mediaWidth, int mediaHeight,
	                int licksNumber, int noComments, int uniqueViews, float score, int relevance, String timeCreated,
	                List<Comment> comments, List<ProfileItem> likes,
	                boolean isLicked, boolean isFavorite,
	                boolean isVerified, boolean isInfluencer, int[] badges) {

		this.id = id;
		this.userId = userId;
		this.userName = userName;
		this.pictureId = pictureId;
		this.countryCode = countryCode;
		this.description = description;
		this.mediaUrl = mediaUrl;
		this.url = url;
		this.mediaTitle = mediaTitle;
		this.mediaDescription = mediaDescription;
		this.mediaId = mediaId;
		this.mediaType = mediaType;
		this.status = status;
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;
		this.licksNumber = licksNumber;
		this.commentNumber = noComments;
		this.viewsNumber = uniqueViews;
		this.score = score;
		this.relevance = relevance;
		this.time = timeCreated;
		this.timeCreated = timeCreated;
		this.comments = comments;
		this.likes = likes;
		this.isLicked = isLicked;
		this.isFavorite = isFavorite;
		this.isVerified = isVerified;
		this.isInfluencer = isInfluencer;
		this.badges = badges;
		this.xData = new HashMap<>();
	}

	public FeedItem(NotificationItem item, String currentUserId) {
		this.userId = currentUserId;
		this.id = item.getContentId();
		this.isPaidContent = item.isPaidContent();
		this.time = item.getTime();
		this.timeCreated = time;

		// The actor comes first, then each aggregated user in index order, so licksNumber is the
		// actor plus the aggregated count. For example, an actor with 2 aggregated users gives 3.
		// The name, picture and country lists are read at the same indexes as the id list, so each
		// must be at least as long as it or get throws IndexOutOfBoundsException.
		List<ProfileItem> aggUsers = new ArrayList<>();
		aggUsers.add(new ProfileItem(item.getUserName(), item.getUserId(), item.getPictureId(), item.getCountryCode(), null));
		if (item.isAggregated()) {
			for (int ix = 0; ix < item.getAggregatedUserIds().size(); ix++) {
				aggUsers.add(new ProfileItem(item.getAggregatedUserNames().get(ix), item.getAggregatedUserIds().get(ix),
						item.getAggregatePictureIds().get(ix), item.getAggregateCountryCodes().get(ix), null));
			}
		}
		this.likes = aggUsers;
		this.licksNumber = aggUsers.size();
		this.xData = new HashMap<>();
	}

	/**
	 * Copies counts, time, like state and classification from a picture. Media fields stay unset,
	 * and the owner is the current user.
	 */
	public FeedItem(Picture picture , String currentUserId) {
		this.userId = currentUserId;
		this.id = picture.getFeedItemId();
		this.commentNumber = picture.getCommentsNum();
		this.licksNumber = picture.getLicksNum();
		this.time = picture.getTimeStamp();
		this.timeCreated = time;
		this.xData = new HashMap<>();
		this.isLicked = picture.isLiked();
		this.classification = picture.getClassification();
	}


	/**
	 * Placeholder whose ids are both "empty". Since equals compares only id, any two placeholders
	 * built this way are equal and collapse to one entry in a set.
	 */
	public FeedItem(short type) {
		this.mediaType = type;
		this.userId = "empty";
		this.id = "empty";
	}

	/**
	 * Only stream fields are copied. When the host is null, userName, pictureId and userId stay
	 * null, although getUserName still returns "".
	 */
	public FeedItem(StreamItem streamItem) {
		this.channelId = streamItem.getChannelId();
		this.id = streamItem.getFeedId();
		this.mediaId = streamItem.getMediaId();
		this.description = streamItem.getDescription();
		this.streamState = streamItem.getStreamState();
		this.isCohost = streamItem.isCohost();
		this.isPaidContent = streamItem.isPaidContent();
		if (streamItem.getHost() != null) {
			this.userName = streamItem.getHost().getNickname();
			this.pictureId = streamItem.getHost().getPictureId();
			this.userId = streamItem.getHost().getUserId();
		}
	}

	/**
	 * Like the type-only placeholder, but with a caller-chosen id, so placeholders can be told
	 * apart by equals.
	 */
	public FeedItem(String id, short type) {
		this.mediaType = type;
		this.userId = "empty";
		this.id = id;
	}

	/**
	 * The xData map, lists, badges array and shared item are stored as given, not copied. The
	 * timeCreated argument fills both time and timeCreated, and the translated flag sets
	 * isTranslated.
	 */
	public FeedItem(boolean translated, String id, String userId, String userName, String pictureId,
	                String countryCode, String description, String mediaUrl,
	                String url, String mediaTitle, String mediaDescription,
	                String mediaId, short mediaType, short status,
	                int mediaWidth, int mediaHeight, int licksNumber,
	                int commentsNumber, int sharesNumber, int viewsNumber, float score, int relevance, String timeCreated,
	                String timeEdited, List<Comment> comments, List<ProfileItem> likes,
	                boolean isLicked, boolean isFavorite, boolean isVerified, boolean isInfluencer, boolean isTagged,
	                boolean isEdited, int[] badges, Map<String, String> xData,
	                FeedItem sharedFeedItem, List<UserLink> userLinks) {
		super();
		this.isTranslated = translated;
		this.id = id;
		this.userId = userId;
		this.userName = userName;
		this.pictureId = pictureId;
		this.countryCode = countryCode;
		this.description = description;
		this.mediaUrl = mediaUrl;
		this.url = url;
		this.mediaTitle = mediaTitle;
		this.mediaDescription = mediaDescription;
		this.mediaId = mediaId;
		this.mediaType = mediaType;
		this.status = status;
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;
		this.licksNumber = licksNumber;
		this.commentNumber = commentsNumber;
		this.sharesNumber = sharesNumber;
		this.viewsNumber = viewsNumber;
		this.score = score;
		this.relevance = relevance;
		this.time = timeCreated;
		this.timeCreated = timeCreated;
		this.timeEdited = timeEdited;
		this.comments = comments;
		this.likes = likes;
		this.isLicked = isLicked;
		this.isFavorite = isFavorite;
		this.isVerified = isVerified;
		this.isInfluencer = isInfluencer;
		this.isTagged = isTagged;
		this.isEdited = isEdited;
		this.badges = badges;
		this.xData = xData;
		this.sharedFeedItem = sharedFeedItem;
		this.userLinks = userLinks;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Since FeedItem implements Cloneable, Object.clone does not throw here. The catch branch
	 * would return an empty item with every field at its default, not a copy.
	 */
	public FeedItem getClone() {
		FeedItem clone = null;
		try {
			clone = (FeedItem) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			clone = new FeedItem();
		}
		return clone;
	}

	/**
	 * Refreshes stream-related fields in place. Unlike the StreamItem constructor, it leaves
	 * channelId and the host's name, picture and user id unchanged.
	 */
	public void updateFromStream(StreamItem streamItem) {
		this.setId(streamItem.getFeedId());
		this.setMediaId(streamItem.getMediaId());
		this.setDescription(streamItem.getDescription());
		this.setStreamState(streamItem.getStreamState());
		this.setCohost(streamItem.isCohost());
		this.setPaidContent(streamItem.isPaidContent());
	}

	public int getCommentNumber() {
		return commentNumber;
	}

	public List<Comment> getComments() {
		return comments;
	}

	/**
	 * Linear search over comments by public id that returns the first match. An empty or null key,
	 * a null or empty list, or no match each return null. After flattenComments has run,
	 * co-comments are searched too.
	 */
	public Comment getCommentByIds(String thread_key) {
		if (!TextUtils.isEmpty(thread_key) && comments != null && comments.size() > 0) {
			for (Comment comment : comments) {
				if (thread_key.equals(comment.getPublicId())) {
					return comment;
				}
			}

		}
		return null;
	}

	public int getViewsNumber() {
		return viewsNumber;
	}

	public void setViewsNumber(int viewsNumber) {
		this.viewsNumber = viewsNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Locale.ROOT keeps lowercasing the same on every device locale, so "US" becomes "us" even
	 * under a Turkish locale. A null or empty code returns "".
	 */
	public String getCountryCodeLower() {
		return TextUtils.isEmpty(countryCode) ? "" : countryCode.toLowerCase(Locale.ROOT);
	}

	/**
	 * Both the "&#10;" entity and raw newlines become <br/> before Html.fromHtml. Otherwise
	 * fromHtml would treat newlines as whitespace and the line breaks would be lost. For example,
	 * "a\nb" becomes "a<br/>b" and decodes back to a text with a line break. A null description
	 * gives "".
	 */
	public String getDescription() {
		return description != null
				? Html.fromHtml(description.replaceAll("&#10;", "<br/>").replaceAll("\n", "<br/>")).toString() : "";
	}

	/**
	 * Returns the stored text with no HTML decoding, so the result suits sending back or editing.
	 * Null becomes "".
	 */
	public String getOriginalDescription() {
		return description == null ? "" : description;
	}

	public String getId() {
		return id;
	}

	public List<ProfileItem> getLikes() {
		return likes;
	}

	public int getLicksNumber() {
		return licksNumber;
	}

	public int getSharesNumber() {
		return sharesNumber;
	}

	public void setSharesNumber(int sharesNumber) {
		this.sharesNumber = sharesNumber;
	}

	public String getMediaDescription() {
		return mediaDescription;
	}

	public int getMediaHeight() {
		return mediaHeight;
	}

	public String getMediaId() {
		return mediaId;
	}

	/**
	 * Decodes HTML twice, so doubly escaped titles come out plain: "&amp;amp;" becomes "&amp;" and
	 * then "&". A null title gives "".
	 */
	public String getMediaTitle() {
		return mediaTitle != null ? Html.fromHtml(Html.fromHtml(mediaTitle).toString()).toString() : "";
	}

	public short getMediaType() {
		return mediaType;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public int getMediaWidth() {
		return mediaWidth;
	}

	public String getPictureId() {
		return pictureId;
	}

	public int getRelevance() {
		return relevance;
	}

	public float getScore() {
		return score;
	}

	public short getStatus() {
		return status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTimeCreated() {
		return timeCreated;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getUrl() {
		return url;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Both null and empty names come back as "".
	 */
	public String getUserName() {
		return TextUtils.isEmpty(userName) ? "" : userName;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public boolean isLicked() {
		return isLicked;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	public boolean isInfluencer() {
		return isInfluencer;
	}

	public void setInfluencer(boolean isInfluencer) {
		this.isInfluencer = isInfluencer;
	}

	public void setCommentNumber(int commentNumber) {
		this.commentNumber = commentNumber;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLiked(boolean isLicked) {
		this.isLicked = isLicked;
	}

	public void setLikes(List<ProfileItem> likes) {
		this.likes = likes;
	}

	public void setLicksNumber(int licksNumber) {
		this.licksNumber = licksNumber;
	}

	public void setMediaDescription(String mediaDescription) {
		this.mediaDescription = mediaDescription;
	}

	public void setMediaHeight(int mediaHeight) {
		this.mediaHeight = mediaHeight;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public void setMediaTitle(String mediaTitle) {
		this.mediaTitle = mediaTitle;
	}

	public void setMediaType(short mediaType) {
		this.mediaType = mediaType;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public void setMediaWidth(int mediaWidth) {
		this.mediaWidth = mediaWidth;
	}

	public void setPictureId(String pictureId) {
		this.pictureId = pictureId;
	}

	public void setRelevance(int relevance) {
		this.relevance = relevance;
	}

	/**
	 * The parameter is an int, widened into the float field, so a fractional score cannot be set
	 * through this method.
	 */
	public void setScore(int score) {
		this.score = score;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public void setTimeCreated(String timeCreated) {
		this.timeCreated = timeCreated;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isTranslated() {
		return isTranslated;
	}

	public void setTranslated(boolean translated) {
		this.isTranslated = translated;
	}

	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Like isTranslated and open, this flag has no JSON key mapping and is changed only by the
	 * app.
	 */
	public void setIsVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public Map<String, String> getxData() {
		return xData;
	}

	public void setxData(Map<String, String> xData) {
		this.xData = xData;
	}

	public int[] getBadges() {
		return badges;
	}

	public void setBadges(int[] badges) {
		this.badges = badges;
	}

	public List<UserLink> getUserLinks() {
		return userLinks;
	}

	public void setUserLinks(List<UserLink> userLinks) {
		this.userLinks = userLinks;
	}

	public boolean isTagged() {
		return isTagged;
	}

	public void setTagged(boolean isTagged) {
		this.isTagged = isTagged;
	}

	public String getTimeEdited() {
		return timeEdited;
	}

	public void setTimeEdited(String timeEdited) {
		this.timeEdited = timeEdited;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public int getProfileType() {
		return profileType;
	}

	public void setProfileType(int profileType) {
		this.profileType = profileType;
	}

	public boolean isEdited() {
		return isEdited;
	}

	public void setIsEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}

	public boolean isPinned() {
		return isPinned;
	}

	public void setPinned(boolean isPinned) {
		this.isPinned = isPinned;
	}

	public boolean isChat() {
		return isChat;
	}

	public void setChat(boolean isChat) {
		this.isChat = isChat;
	}

	public boolean isPremium() {
		return isPremium;
	}

	public void setPremium(boolean isPremium) {
		this.isPremium = isPremium;
	}

	public boolean isPaidContent() {
		return isPaidContent;
	}

	public void setPaidContent(boolean paidContent) {
		isPaidContent = paidContent;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean live) {
		isLive = live;
	}

	public boolean isAdFree() {
		return isAdFree;
	}

	public void setAdFree(boolean adFree) {
		isAdFree = adFree;
	}

	public FeedItem getSharedFeedItem() {
		return sharedFeedItem;
	}

	public void setSharedFeedItem(FeedItem sharedFeedItem) {
		this.sharedFeedItem = sharedFeedItem;
	}

	/**
	 * Uses the same newline-to-<br/> conversion and HTML decoding as getDescription, and gives ""
	 * when no translation is set.
	 */
	public String getTranslatedDescription() {
		return translatedDescription != null
				? Html.fromHtml(translatedDescription.replaceAll("&#10;", "<br/>").replaceAll("\n", "<br/>")).toString()
				: "";
	}

	public void setTranslatedDescription(String translatedDescription) {
		this.translatedDescription = translatedDescription;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public GroupItem getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupItem groupInfo) {
		this.groupInfo = groupInfo;
	}

	public QuizXtraData getQuizXtraData() {
		return quizXtraData;
	}

	public void setQuizXtraData(QuizXtraData quizXtraData) {
		this.quizXtraData = quizXtraData;
	}

	public RelatedData getRelatedData() {
		return relatedData;
	}

	public void setRelatedData(RelatedData relatedData) {
		this.relatedData = relatedData;
	}

	public void setEdited(boolean edited) {
		isEdited = edited;
	}

	public List<ProfileItem> getTaggedProfiles() {
		return taggedProfiles;
	}

	public void setTaggedProfiles(List<ProfileItem> taggedProfiles) {
		this.taggedProfiles = taggedProfiles;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getRssSource() {
		return rssSource;
	}

	public void setRssSource(String rssSource) {
		this.rssSource = rssSource;
	}

	public String getRssImage() {
		return rssImage;
	}

	public void setRssImage(String rssImage) {
		this.rssImage = rssImage;
	}

	public String getRssLogo() {
		return rssLogo;
	}

	public void setRssLogo(String rssLogo) {
		this.rssLogo = rssLogo;
	}

	public String getRssTitle() {
		return rssTitle;
	}

	public void setRssTitle(String rssTitle) {
		this.rssTitle = rssTitle;
	}

	public String getPreviewTitle() {
		return previewTitle;
	}

	public void setPreviewTitle(String previewTitle) {
		this.previewTitle = previewTitle;
	}

	/**
	 * True for link posts and YouTube posts, whether original or shared. Every other code,
	 * including plain VIDEO, returns false.
	 */
	public boolean isUrlTypePost() {
		return mediaType == MEDIATYPE_URL ||
				mediaType == MEDIATYPE_SHARED_URL ||
				mediaType == MEDIATYPE_YOUTUBE_VIDEO ||
				mediaType == MEDIATYPE_SHARED_YOUTUBE_VIDEO;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public int getStreamState() {
		return streamState;
	}

	public void setStreamState(int streamState) {
		this.streamState = streamState;
	}

	public boolean isCohost() {
		return isCohost;
	}

	public void setCohost(boolean cohost) {
		isCohost = cohost;
	}

	public int getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}

	public Map<String, String> getVideoHeaders() {
		return videoHeaders;
	}

	public void setVideoHeaders(Map<String, String> videoHeaders) {
		this.videoHeaders = videoHeaders;
	}

	public JsonArray getListItems() {
		return listItems;
	}

	/**
	 * Parses listItems again on every call and returns a new list each time. Changes to the result
	 * therefore never reach listItems or later calls. A null array, or a JsonSyntaxException from
	 * the parse, gives an empty ArrayList. Success gives a LinkedList, so callers can add or
	 * remove items either way.
	 */
	public List<FeedItem> getFeatured() {
		if (listItems == null) {
			return new ArrayList<>();
		}

		try {
			Gson gson = new Gson();
			FeedItem list[] = gson.fromJson(listItems.toString(), FeedItem[].class);
			return new LinkedList<>(Arrays.asList(list));
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return new ArrayList<>();
		}

	}

	/**
	 * Same flow as getFeatured, with each array element read as a Story.
	 */
	public List<Story> getStories() {
		if (listItems == null) {
			return new ArrayList<>();
		}

		try {
			Gson gson = new Gson();
			Story list[] = gson.fromJson(listItems.toString(), Story[].class);
			return new LinkedList<>(Arrays.asList(list));
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return new ArrayList<>();
		}

	}

	/**
	 * Same flow as getFeatured, with each array element read as a ProfileItem.
	 */
	public List<ProfileItem> getProfiles() {
		if (listItems == null) {
			return new ArrayList<>();
		}

		try {
			Gson gson = new Gson();
			ProfileItem list[] = gson.fromJson(listItems.toString(), ProfileItem[].class);
			return new LinkedList<>(Arrays.asList(list));
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return new ArrayList<>();
		}

	}

	public void setListItems(JsonArray listItems) {
		this.listItems = listItems;
	}

	/**
	 * JsonArray is not Serializable, so listItems is written after the default fields as its JSON text.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		JsonArray items = listItems;
		// defaultWriteObject would throw NotSerializableException on a JsonArray, so the field is
		// cleared before it runs.
		listItems = null;
		try {
			out.defaultWriteObject();
		} finally {
			// The finally block puts the array back even when the write throws, so serialization
			// never leaves the live object without its items.
			listItems = items;
		}
		// Written right after the default fields. readObject reads it in the same position, so the
		// two methods must keep the same order. A null array is written as null.
		out.writeObject(items == null ? null : items.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			// This read has to come right after defaultReadObject, to match the order used by
			// writeObject.
			String items = (String) in.readObject();
			// A null string restores listItems as null. Otherwise the JSON text is parsed back
			// into a new JsonArray.
			listItems = items == null ? null : new Gson().fromJson(items, JsonArray.class);
		} catch (OptionalDataException e) {
			// Streams written before listItems was stored as text carry no extra data.
		}
	}

	/**
	 * Rewrites comments into display order: each top-level comment is followed at once by its
	 * co-comments, and each co-comment gets its parent set. For example, [A with a1 and a2, B]
	 * becomes [A, a1, a2, B]. Only one level is flattened, so co-comments of co-comments are not
	 * added.
	 */
	public void flattenComments() {
		if (comments != null) {
			List<Comment> flattenList = new ArrayList<>();
			for (Comment comment : comments) {
				// Entries that already have a parent are skipped here, because they are added
				// again right after their parent. A second call therefore gives the same list
				// instead of duplicating co-comments.
				if (comment.getParentComment() == null) { //not a co-comment
					flattenList.add(comment);

					if (comment.getCoComments() != null &&
							comment.getCoComments().size() > 0) {

						for (Comment coCO : comment.getCoComments()) {
							coCO.setParentComment(comment);
							flattenList.add(coCO);
						}
					}

				}
			}

			// The comments field now points to a new list. Any reference a caller held to the old
			// list keeps the unflattened order.
			comments = flattenList;
		}

	}

	/**
	 * Uses only id, which keeps it consistent with equals. A null id hashes to 31, that is 31
	 * times 1 plus 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes exactly means an instance of a subclass never equals a plain FeedItem,
		// even with the same id.
		if (getClass() != obj.getClass())
			return false;
		FeedItem other = (FeedItem) obj;
		// Two items whose ids are both null count as equal.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}


	/**
	 * Prints every field, including the nested sharedFeedItem, the comment and like lists and the
	 * raw listItems JSON, so the output can be long for items with many comments or nested posts.
	 */
	@Override
	public String toString() {
		return "FeedItem{" +
				"id='" + id + '\'' +
				", userId='" + userId + '\'' +
				", groupId='" + groupId + '\'' +
				", userName='" + userName + '\'' +
				", pictureId='" + pictureId + '\'' +
				", countryCode='" + countryCode + '\'' +
				", description='" + description + '\'' +
				", mediaUrl='" + mediaUrl + '\'' +
				", url='" + url + '\'' +
				", mediaTitle='" + mediaTitle + '\'' +
				", mediaDescription='" + mediaDescription + '\'' +
				", mediaId='" + mediaId + '\'' +
				", mediaType=" + mediaType +
				", status=" + status +
				", mediaWidth=" + mediaWidth +
				", mediaHeight=" + mediaHeight +
				", licksNumber=" + licksNumber +
				", commentNumber=" + commentNumber +
				", sharesNumber=" + sharesNumber +
				", viewsNumber=" + viewsNumber +
				", score=" + score +
				", relevance=" + relevance +
				", timeCreated='" + timeCreated + '\'' +
				", timeEdited='" + timeEdited + '\'' +
				", time='" + time + '\'' +
				", birthdate='" + birthdate + '\'' +
				", distance='" + distance + '\'' +
				", classification='" + classification + '\'' +
				", profileType=" + profileType +
				", comments=" + comments +
				", likes=" + likes +
				", isLicked=" + isLicked +
				", isFavorite=" + isFavorite +
				", isVerified=" + isVerified +
				", isInfluencer=" + isInfluencer +
				", isTagged=" + isTagged +
				", isEdited=" + isEdited +
				", isPinned=" + isPinned +
				", isChat=" + isChat +
				", isPremium=" + isPremium +
				", isLive=" + isLive +
				", isAdFree=" + isAdFree +
				", badges=" + Arrays.toString(badges) +
				", xData=" + xData +
				", quizXtraData=" + quizXtraData +
				", groupInfo=" + groupInfo +
				", sharedFeedItem=" + sharedFeedItem +
				", relatedData=" + relatedData +
				", taggedProfiles=" + taggedProfiles +
				", listItems=" + listItems +
				", rssSource='" + rssSource + '\'' +
				", rssImage='" + rssImage + '\'' +
				", rssLogo='" + rssLogo + '\'' +
				", rssTitle='" + rssTitle + '\'' +
				", previewTitle='" + previewTitle + '\'' +
				", teamId='" + teamId + '\'' +
				", channelId='" + channelId + '\'' +
				", streamState=" + streamState +
				", isCohost=" + isCohost +
				", userLinks=" + userLinks +
				", translatedDescription='" + translatedDescription + '\'' +
				", isTranslated=" + isTranslated +
				", isVisible=" + isVisible +
				", open=" + open +
				'}';
	}
}
