package com.fentenex.core.model;

/**
 * The group chat behind a live stream or a match chat: a group row that the live screens build
 * for their chat.
 */
public class GroupConversationItem extends ChatConversationItem {

    private static final long serialVersionUID = 1L;

    public GroupConversationItem(GroupItem groupItem, ConversationItem conversationItem,
                                 ConversationMessage lastMessage) {
        super(TYPE_GROUP, groupItem, conversationItem, lastMessage);
    }
}
