package com.fentenex.core.model;

import com.fentenex.core.utility.TimeFormats;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The rows of one chat screen with the state of the conversation, parsed by Gson from the
 * messages APIs and kept by the screens while they run. messages belong to a one-to-one chat,
 * groupMessages to a group or live chat; each list is created empty when first asked for. Both
 * are ordered newest first: index 0 is the newest row, shown at the bottom.
 */
public class ConversationMessages implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Type of the day divider rows that addChatTimeDividers puts in.
     */
    public static final String TYPE_TIME_DIVIDER = "timeDistance";

    @SerializedName("messages")
    private List<ConversationMessage> messages;

    @SerializedName("group_messages")
    private List<ConversationMessage> groupMessages;

    @SerializedName("conversation_state")
    private int conversationState;

    @SerializedName("heart_type")
    private int heartType;

    @SerializedName("online_status")
    private int onlineStatus;

    @SerializedName("mobile_status")
    private int mobileStatus;

    @SerializedName("other_profile")
    private ProfileExtended otherProfile;

    @SerializedName("other_user_last_read_time")
    private String otherUserLastReadTime;

    @SerializedName("other_user_nickname")
    private String otherUserNickName;

    @SerializedName("other_user_picture_id")
    private String otherUserPictureId;

    @SerializedName("is_other_favorite")
    private boolean isOtherFavorite;

    private boolean isPaged;

    /**
     * Time to page back from while no message carries a time.
     */
    private String mOldestItemTime;

    /**
     * newestItemTime is not kept: nothing reads it.
     */
    public ConversationMessages(List<ConversationMessage> messages, List<ConversationMessage> groupMessages,
                                boolean isPaged, int conversationState, String oldestItemTime,
                                String newestItemTime) {
        this.messages = messages;
        this.groupMessages = groupMessages;
        this.isPaged = isPaged;
        this.conversationState = conversationState;
        this.mOldestItemTime = oldestItemTime;
    }

    //region One-to-one messages

    public List<ConversationMessage> getMessages() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    /**
     * See add().
     */
    public void addMessage(ConversationMessage message, boolean unique, boolean byTime) {
        add(getMessages(), message, unique, byTime);
    }

    public void addMessages(List<ConversationMessage> newMessages, boolean unique, boolean byTime) {
        addAll(getMessages(), newMessages, unique, byTime);
    }

    /**
     * The newest row, or null when there is none.
     */
    public ConversationMessage getFirstMessage() {
        return messages != null && !messages.isEmpty() ? messages.get(0) : null;
    }

    public void removeFirstMessage() {
        if (messages != null && !messages.isEmpty()) {
            messages.remove(0);
        }
    }

    /**
     * Removes every row with this id (a message deleted by its sender).
     */
    public void removeMessage(String id) {
        if (messages == null || id == null) {
            return;
        }
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i) != null && id.equals(messages.get(i).getId())) {
                messages.remove(i);
            }
        }
    }

    public void addChatTimeDividers() {
        messages = withTimeDividers(messages);
    }

    //endregion

    //region Group messages

    public List<ConversationMessage> getGroupMessages() {
        if (groupMessages == null) {
            groupMessages = new ArrayList<>();
        }
        return groupMessages;
    }

    public void setGroupMessages(List<ConversationMessage> groupMessages) {
        this.groupMessages = groupMessages;
    }

    /**
     * See add().
     */
    public void addGroupMessage(ConversationMessage message, boolean unique, boolean byTime) {
        add(getGroupMessages(), message, unique, byTime);
    }

    public void addGroupMessages(List<ConversationMessage> newMessages, boolean unique, boolean byTime) {
        addAll(getGroupMessages(), newMessages, unique, byTime);
    }

    public ConversationMessage getFirstGroupMessage() {
        return groupMessages != null && !groupMessages.isEmpty() ? groupMessages.get(0) : null;
    }

    public void removeFirstGroupMessage() {
        if (groupMessages != null && !groupMessages.isEmpty()) {
            groupMessages.remove(0);
        }
    }

    public void addGroupChatTimeDividers() {
        groupMessages = withTimeDividers(groupMessages);
    }

    //endregion

    //region Rules

    /**
     * Adds one row. With unique, a row whose id is already in the list is not added again (the
     * same message can arrive over XMPP and by push, and own messages come back from the
     * server). With byTime the row goes before the first row that is not newer than it, so
     * rows merged from another page keep the newest-first order; without it, and for rows
     * without a time, it goes to index 0.
     */
    private static void add(List<ConversationMessage> list, ConversationMessage message, boolean unique, boolean byTime) {
        if (message == null) {
            return;
        }
        if (unique && indexOf(list, message.getId()) >= 0) {
            return;
        }
        int index = 0;
        long time = millis(message);
        if (byTime && time != Long.MIN_VALUE) {
            while (index < list.size() && millis(list.get(index)) > time) {
                index++;
            }
        }
        list.add(index, message);
    }

    /**
     * Adds the rows of another list one by one as add() does. Day dividers are left out; they
     * are put in again by the time divider methods.
     */
    private static void addAll(List<ConversationMessage> list, List<ConversationMessage> newMessages,
                               boolean unique, boolean byTime) {
        if (newMessages == null) {
            return;
        }
        List<ConversationMessage> copy = new ArrayList<>(newMessages);
        for (int i = copy.size() - 1; i >= 0; i--) {
            ConversationMessage message = copy.get(i);
            if (message != null && !TYPE_TIME_DIVIDER.equals(message.getType())) {
                add(list, message, unique, byTime);
            }
        }
    }

    private static int indexOf(List<ConversationMessage> list, String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && id.equals(list.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row's time in epoch milliseconds, or Long.MIN_VALUE when it has none or it cannot be
     * read, so such rows count as the oldest.
     */
    private static long millis(ConversationMessage message) {
        if (message == null || message.getCreated() == null || message.getCreated().isEmpty()) {
            return Long.MIN_VALUE;
        }
        try {
            return TimeFormats.FORMATTERXUTC.parseMillis(message.getCreated());
        } catch (IllegalArgumentException e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Rebuilds the day dividers: old dividers are dropped, and a divider row carrying the time of
     * the oldest message of each local calendar day is put above that day's messages, that is
     * right after them in the newest-first list. Rows without a time get no divider.
     */
    private static List<ConversationMessage> withTimeDividers(List<ConversationMessage> list) {
        if (list == null) {
            return null;
        }
        List<ConversationMessage> result = new ArrayList<>();
        for (ConversationMessage message : list) {
            if (message != null && TYPE_TIME_DIVIDER.equals(message.getType())) {
                continue;
            }
            result.add(message);
        }
        Calendar day = Calendar.getInstance();
        Calendar nextDay = Calendar.getInstance();
        for (int i = result.size() - 1; i >= 0; i--) {
            long time = millis(result.get(i));
            if (time == Long.MIN_VALUE) {
                continue;
            }
            // The oldest row of its day: the next older dated row falls on another day, or there is none.
            long olderTime = Long.MIN_VALUE;
            for (int j = i + 1; j < result.size() && olderTime == Long.MIN_VALUE; j++) {
                olderTime = millis(result.get(j));
            }
            day.setTimeInMillis(time);
            boolean firstOfDay = olderTime == Long.MIN_VALUE;
            if (!firstOfDay) {
                nextDay.setTimeInMillis(olderTime);
                firstOfDay = day.get(Calendar.YEAR) != nextDay.get(Calendar.YEAR)
                        || day.get(Calendar.DAY_OF_YEAR) != nextDay.get(Calendar.DAY_OF_YEAR);
            }
            if (firstOfDay) {
                ConversationMessage message = result.get(i);
                result.add(i + 1, new ConversationMessage(TYPE_TIME_DIVIDER + message.getCreated(), null,
                        TYPE_TIME_DIVIDER, message.getCreated(), false, false));
            }
        }
        return result;
    }

    //endregion

    public boolean isPaged() {
        return isPaged;
    }

    public void setIsPaged(boolean isPaged) {
        this.isPaged = isPaged;
    }

    /**
     * The time of the oldest dated message, which the next page is asked for from; while no
     * message has a time, the time given at construction.
     */
    public String getmOldestItemTime() {
        List<ConversationMessage> list = groupMessages != null && !groupMessages.isEmpty() ? groupMessages : messages;
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                ConversationMessage message = list.get(i);
                if (message != null && !TYPE_TIME_DIVIDER.equals(message.getType()) && millis(message) != Long.MIN_VALUE) {
                    return message.getCreated();
                }
            }
        }
        return mOldestItemTime;
    }

    public int getConversationState() {
        return conversationState;
    }

    public int getHeartType() {
        return heartType;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public int getMobileStatus() {
        return mobileStatus;
    }

    public ProfileExtended getOtherProfile() {
        return otherProfile;
    }

    public String getOtherUserLastReadTime() {
        return otherUserLastReadTime;
    }

    public String getOtherUserNickName() {
        return otherUserNickName;
    }

    public String getOtherUserPictureId() {
        return otherUserPictureId;
    }

    public boolean isIsOtherFavorite() {
        return isOtherFavorite;
    }
}
