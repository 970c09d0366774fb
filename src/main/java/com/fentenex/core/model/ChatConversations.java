package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The conversations list with the counters shown above it, parsed by Gson from
 * api/Conversations/GetChatConversations (one page) and kept by the conversations screen, which
 * merges each page into its own instance.
 */
public class ChatConversations implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("conversations")
    private List<ChatConversationItem> chatConversationList;

    @SerializedName("unread_conversations")
    private int unreadConversations;

    @SerializedName("unread_group_conversations")
    private int unreadGroupConversations;

    @SerializedName("message_requests_counter")
    private int messageRequestNum;

    @SerializedName("group_invitations_counter")
    private int groupInvitationRequestNum;

    @SerializedName("group_join_requests_counter")
    private int groupJoinRequestNum;

    /**
     * The page this list was asked for; set by DataManager, not sent by the server.
     */
    private int page;

    public ChatConversations(List<ChatConversationItem> chatConversationList) {
        this.chatConversationList = chatConversationList;
    }

    /**
     * Merges a page into the list and returns how many of its conversations were not in it yet.
     * Conversations are matched by conversation id (group id for a group without one). The first
     * page replaces the head of the list: its conversations come first in the server's order,
     * followed by the other known conversations, and header rows are dropped (the screen puts its
     * header back at the top). Later pages update known conversations in place and append the
     * new ones.
     */
    public int addChatConversations(List<ChatConversationItem> items, boolean isFirstPage) {
        if (chatConversationList == null) {
            chatConversationList = new LinkedList<>();
        }
        if (items == null) {
            return 0;
        }
        int added = 0;
        if (isFirstPage) {
            List<ChatConversationItem> merged = new LinkedList<>();
            for (ChatConversationItem item : items) {
                if (item == null || item.getType() == ChatConversationItem.TYPE_HEADER) {
                    continue;
                }
                if (indexOf(conversationId(item)) < 0) {
                    added++;
                }
                merged.add(item);
            }
            for (ChatConversationItem known : chatConversationList) {
                if (known == null || known.getType() == ChatConversationItem.TYPE_HEADER) {
                    continue;
                }
                if (indexOf(merged, conversationId(known)) < 0) {
                    merged.add(known);
                }
            }
            chatConversationList.clear();
            chatConversationList.addAll(merged);
        } else {
            for (ChatConversationItem item : items) {
                if (item == null || item.getType() == ChatConversationItem.TYPE_HEADER) {
                    continue;
                }
                int index = indexOf(conversationId(item));
                if (index >= 0) {
                    chatConversationList.set(index, item);
                } else {
                    chatConversationList.add(item);
                    added++;
                }
            }
        }
        return added;
    }

    /**
     * Removes the conversation with this conversation id or group id and returns the index it
     * had, or -1 when it is not in the list.
     */
    public int removeConversation(String conversationId) {
        int index = indexOf(conversationId);
        if (index >= 0) {
            chatConversationList.remove(index);
        }
        return index;
    }

    public int removeConversation(ConversationItem conversationItem) {
        return conversationItem != null ? removeConversation(conversationItem.getId()) : -1;
    }

    private int indexOf(String conversationId) {
        return chatConversationList != null ? indexOf(chatConversationList, conversationId) : -1;
    }

    /**
     * A row matches an id that is its conversation id or, for a group row, its group id.
     */
    private static int indexOf(List<ChatConversationItem> list, String id) {
        if (id == null) {
            return -1;
        }
        int index = 0;
        for (ChatConversationItem item : list) {
            if (item != null && ((item.getConversationItem() != null && id.equals(item.getConversationItem().getId()))
                    || (item.getGroupItem() != null && id.equals(item.getGroupItem().getGroupId())))) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private static String conversationId(ChatConversationItem item) {
        if (item.getConversationItem() != null && item.getConversationItem().getId() != null) {
            return item.getConversationItem().getId();
        }
        return item.getGroupItem() != null ? item.getGroupItem().getGroupId() : null;
    }

    public List<ChatConversationItem> getChatConversationList() {
        return chatConversationList;
    }

    public int getUnreadConversations() {
        return unreadConversations;
    }

    public void setUnreadConversations(int unreadConversations) {
        this.unreadConversations = unreadConversations;
    }

    public int getUnreadGroupConversations() {
        return unreadGroupConversations;
    }

    public void setUnreadGroupConversations(int unreadGroupConversations) {
        this.unreadGroupConversations = unreadGroupConversations;
    }

    public int getMessageRequestNum() {
        return messageRequestNum;
    }

    public void setMessageRequestNum(int messageRequestNum) {
        this.messageRequestNum = messageRequestNum;
    }

    public int getGroupInvitationRequestNum() {
        return groupInvitationRequestNum;
    }

    public void setGroupInvitationRequestNum(int groupInvitationRequestNum) {
        this.groupInvitationRequestNum = groupInvitationRequestNum;
    }

    public int getGroupJoinRequestNum() {
        return groupJoinRequestNum;
    }

    public void setGroupJoinRequestNum(int groupJoinRequestNum) {
        this.groupJoinRequestNum = groupJoinRequestNum;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public String toString() {
        return "ChatConversations{conversations=" + (chatConversationList != null ? chatConversationList.size() : 0)
                + ", page=" + page + '}';
    }
}
