/*
 * Represents a mentioned user in text: the user's id, nickname, picture and location, plus the
 * start and end offsets of the mention. It plugs into the spyglass mentions library through
 * Mentionable, supplying display text, delete style and suggestion ids. The nested PersonLoader
 * turns a JSON array into UserLink candidates and filters them by nickname prefix. The static
 * helpers keep a list of links ordered and aligned with text as it is edited, while toPattern and
 * the String[] constructor write and read the delimited form of a mention. Identity for equals and
 * hashCode rests on userId alone.
 */
package com.fentenex.core.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.fentenex.core.R;
import com.fentenex.core.utility.MentionsLoader;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLink implements Mentionable, Serializable {

	private static final long serialVersionUID = -1071256106071284102L;
	/**
	 * Delimiter characters that open and close an encoded mention and separate its fields;
	 * toPattern shows their arrangement.
	 */
	public static final String PATTERN_START = "\u2037";
	public static final String PATTERN_END = "\u2034";
	public static final String SEPERATOR = "\u2063";

	@SuppressWarnings("unused")
	@SerializedName("nick_name")
	private final String nickname;
	@SuppressWarnings("unused")
	@SerializedName("picture_id")
	private final String pictureId;
	@SuppressWarnings("unused")
	@SerializedName("user_id")
	private final String userId;
	@SuppressWarnings("unused")
	@SerializedName("country")
	private String countryCode;
	@SuppressWarnings("unused")
	@SerializedName("city")
	private String city;
	@SuppressWarnings("unused")
	@SerializedName("team_id")
	private String teamId;
	/**
	 * Offsets of the mention in its text; these have no SerializedName key and are not written to
	 * the parcel.
	 */
	private int startIndex;
	private int endIndex;

	public UserLink(String userId, String nickname, String pictureId, String countryCode, String city, int startIndex,
			int endIndex) {
		this.userId = userId;
		this.nickname = nickname;
		this.pictureId = pictureId;
		this.countryCode = countryCode;
		this.city = city;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Lower-cases using the device's default locale; countryCode must be non-null here.
	 */
	public String getCountryCodeLower() {
		return countryCode.toLowerCase(Locale.getDefault());
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * Moves the links at or after an edited range of text by the change in its length, so their
	 * stored offsets stay in step with the text. A null list is left alone.
	 */
	public static void shiftAfterEdit(List<UserLink> links, int start, int before, int count) {
		if (links == null) return;
		for (UserLink link : links) {
			// Only links starting at or after the end of the replaced span (start + before) move.
			// Example: start 5, before 2, count 4 grows the text by 2, so a link spanning 10 to 15
			// becomes 12 to 17, while a link starting at 6 stays put.
			if (link.getStartIndex() >= start + before) {
				link.setStartIndex(link.getStartIndex() + count - before);
				link.setEndIndex(link.getEndIndex() + count - before);
			}
		}
	}

	/**
	 * Orders the links by where they start in the text.
	 */
	public static void sortByStart(List<UserLink> links) {
		// Sorts in place, so the list must be mutable; links with equal starts keep their relative
		// order because Collections.sort is stable.
		Collections.sort(links, new Comparator<UserLink>() {
			@Override
			public int compare(UserLink a, UserLink b) {
				return Integer.compare(a.getStartIndex(), b.getStartIndex());
			}
		});
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPictureId() {
		return pictureId;
	}

	public String getUserId() {
		return userId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	/**
	 * Returns the text shown for this mention in the given MentionDisplayMode.
	 */
	@Override
	public String getTextForDisplayMode(MentionDisplayMode mode) {
		switch (mode) {
		case FULL:
			return "@" + this.getNickname();
		// Keeps only the first word: nickname "Ann Lee" gives "@Ann", but a one-word nickname such
		// as "Ann" splits into a single part and gives "".
		case PARTIAL:
			String[] nameParts = ("@" + this.getNickname()).split(" ");
			return (nameParts.length > 1) ? nameParts[0] : "";
		case NONE:
		default:
			return "";
		}
	}

	@Override public MentionDeleteStyle getDeleteStyle() {
		// Use the default full delete behavior for this span.
		return MentionDeleteStyle.FULL_DELETE;
	}

	@Override
	public int getSuggestibleId() {
		// Links that share a nickname get the same id even when their user ids differ; nickname
		// must be non-null.
		return this.getNickname().hashCode();
	}

	@Override
	public String getSuggestiblePrimaryText() {
		return "@" + this.getNickname();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// We just need to write each field into the
		// parcel. When we read from parcel, they
		// will come back in the same order
		dest.writeString(nickname);
		dest.writeString(pictureId);
		dest.writeString(userId);
		dest.writeString(countryCode);
	}

	public static final Parcelable.Creator<UserLink> CREATOR = new Parcelable.Creator<UserLink>() {
		@Override
		public UserLink createFromParcel(Parcel in) {
			return new UserLink(in);
		}

		@Override
		public UserLink[] newArray(int size) {
			return new UserLink[size];
		}
	};

	/**
	 * Reads the four strings back in the order writeToParcel wrote them; city, teamId and the
	 * offsets keep their defaults of null and 0.
	 */
	public UserLink(Parcel in) {
		nickname = in.readString();
		pictureId = in.readString();
		userId = in.readString();
		countryCode = in.readString();
	}

	/**
	 * Hashes only userId, matching equals, so links for the same user at different offsets are
	 * equal and count as one in a set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserLink other = (UserLink) obj;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "UserLink [nickname=" + nickname + ", pictureId=" + pictureId + ", userId=" + userId + ", countryCode="
				+ countryCode + ", city=" + city + ", startIndex=" + startIndex + ", endIndex=" + endIndex + "]";
	}

	/**
	 * Encodes this link as a mention pattern delimited by PATTERN_START and PATTERN_END.
	 */
	public String toPattern() {
		// Emits, in order, PATTERN_START, "1", SEPERATOR, userId, SEPERATOR, "@" plus nickname,
		// and PATTERN_END; the String[] constructor reads userId and nickname from the same
		// positions.
		return PATTERN_START + "1" + SEPERATOR + userId + SEPERATOR + "@" + nickname + PATTERN_END;
	}

	/**
	 * Supplies mention candidates: the constructors pass either R.raw.people or a JSON array to
	 * the MentionsLoader base class, and getSuggestions filters the inherited mData.
	 */
	public static class PersonLoader extends MentionsLoader<UserLink> {
		private static final String TAG = PersonLoader.class.getSimpleName();

		public PersonLoader() {
		}

		public PersonLoader(Resources res) {
			super(res, R.raw.people);
		}

		public PersonLoader(JSONArray data) {
			super(data);
		}

		@Override
		public UserLink[] loadData(JSONArray data) {
			// The array is sized up front; if any object lacks one of the five keys, getString
			// throws, the error is logged, and that slot and all later ones stay null. Offsets are
			// 0 because loaded people are not yet placed in any text.
			UserLink[] mentions = new UserLink[data.length()];
			try {
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					String nickname = obj.getString("nick_name");
					String pictureId = obj.getString("picture_id");
					String userId = obj.getString("user_id");
					String countryCode = obj.getString("country");
					String city = obj.getString("city");

					mentions[i] = new UserLink(userId, nickname, pictureId, countryCode, city, 0, 0);
				}
			} catch (Exception e) {
				Log.e(TAG, "Unhandled exception while parsing person JSONArray", e);
			}
			return mentions;
		}

		@Override
		public List<UserLink> getSuggestions(QueryToken query) {
			// Case-insensitive prefix match on nickname: query "al" matches "Alex" but not "Sal",
			// and an empty query matches everyone. Null data gives an empty list.
			String lowerCaseQuery = query.getKeywords().toLowerCase();
			List<UserLink> suggestions = new ArrayList<>();

			if (mData != null) {
				for (UserLink person : mData) {
					if (person.getNickname().toLowerCase().startsWith(lowerCaseQuery)) {
						suggestions.add(person);
					}
				}
			}
			return suggestions;
		}
	}

	/**
	 * Reads the user id from element 1 and the nickname from element 2, the positions toPattern
	 * places them in after its leading "1"; with fewer than three elements the nickname is "".
	 * pictureId is null, and countryCode, city and teamId stay null.
	 */
	public UserLink(String[] message, int startIndex, int endIndex) {
		userId = message[1].trim();
		nickname = (message != null && message.length > 2) ? message[2].trim() : "";
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		pictureId = null;
	}
}
