package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of the conversations list: type 0 is the list header, 2 a group chat, any other value
 * a one-to-one chat. A group row has its group and its conversation (id, unread count, push
 * setting); both kinds may carry their last message. Parsed by Gson from
 * GetChatConversations and GetGroupInfo, and passed to the group chat screen as a Serializable
 * extra.
 */
public class ChatConversationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_GROUP = 2;

    @SerializedName("type")
    private int type;

    @SerializedName("group")
    private GroupItem groupItem;

    @SerializedName("conversation")
    private ConversationItem conversationItem;

    @SerializedName("last_message")
    private ConversationMessage lastMessage;

    public ChatConversationItem(int type, GroupItem groupItem, ConversationItem conversationItem,
                                ConversationMessage lastMessage) {
        this.type = type;
        this.groupItem = groupItem;
        this.conversationItem = conversationItem;
        this.lastMessage = lastMessage;
    }

    /**
     * The group chat of a suggested group; its conversation is keyed by the group id.
     */
    public ChatConversationItem(GroupSuggestion suggestion) {
        this(TYPE_GROUP, suggestion.getGroup(), new ConversationItem(
                suggestion.getGroup() != null ? suggestion.getGroup().getGroupId() : null,
                null, null, null, null, null, null, 0, false, null, null), null);
    }

    public int getType() {
        return type;
    }

    public GroupItem getGroupItem() {
        return groupItem;
    }

    public ConversationItem getConversationItem() {
        return conversationItem;
    }

    public ConversationMessage getLastMessage() {
        return lastMessage;
    }
}
