package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.utility.xmpp.UserInfoExtension;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ChatSteps;
import com.fentenex.csa.ChatSteps.Session;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.ChatConnectionManager;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Group chat (a room on the chat server) between members of a group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GroupChatActivityTest {

    private Application app;
    private DataManager data;

    @Before
    public void setUp() {
        app = ChatSteps.start();
        data = DataManager.getInstance(app);
    }

    private static List<Integer> rowTypes(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) types.add(list.getAdapter().getItemViewType(i));
        return types;
    }

    /** The member's inbox, and the group's chat opened from its row there. */
    private GroupChatActivity openFromInbox() {
        ConversationsActivity inbox = AppTest.launch(ConversationsActivity.class, new Intent(app, ConversationsActivity.class));
        RecyclerView rows = inbox.findViewById(R.id.conversations_recycler);
        AppTest.waitFor("the group's row", () -> rows.findViewById(R.id.conversationgroupitem_lo) != null);
        rows.findViewById(R.id.conversationgroupitem_lo).performClick();
        return AppTest.follow(inbox, GroupChatActivity.class);
    }

    @Test
    public void membersExchangeRoomMessages() {
        Session alice = ChatSteps.signIn("alice");
        String groupId = ChatSteps.call(() -> data.requestGroupCreate("Ultras", "Home end", new HashSet<>(), null, 0), GroupItem.class).getGroupId();
        ChatConnectionManager aliceChat = ChatSteps.connect(alice);
        ChatSteps.Inbox room = new ChatSteps.Inbox();
        assertTrue(aliceChat.createGroupChat(groupId, room::add, (from, message, chat) -> { }, null));
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.call(() -> data.requestGroupJoin(groupId), GroupJoinAnswer.class);

        GroupChatActivity chat = openFromInbox();
        AppTest.waitFor("the room", () -> chat.findViewById(R.id.chat_send_button).isEnabled());
        ((EditText) chat.findViewById(R.id.chat_edittext)).setText("Hello Ultras");
        chat.findViewById(R.id.chat_send_button).performClick();
        Message got = room.waitFor("Bob's room message", m -> "Hello Ultras".equals(m.getBody()));
        UserInfoExtension sender = (UserInfoExtension) got.getExtension(UserInfoExtension.NAMESPACE);
        assertEquals(bob.uid, sender.getUserId());
        assertEquals("bob", sender.getNickname());

        aliceChat.sendGroupChatMessage(new ConversationMessage("g1", "Welcome Bob", "groupchat", null, true, false));
        aliceChat.sendGroupEmojiMessage("emoji_happy", "g2");
        aliceChat.sendGroupLocationMessage("location", "g3", "North Stand", 51.55, -0.1);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        AppTest.waitFor("Alice's room messages", () -> AppTest.visibleTexts(list).containsAll(List.of("Welcome Bob", "North Stand")));
        AppTest.waitFor("Alice's emoji", () -> rowTypes(list).contains(13));
        aliceChat.disconnectXMPP(true);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        GroupChatActivity again = openFromInbox();
        RecyclerView history = again.findViewById(R.id.chat_recycler);
        AppTest.waitFor("the room's history", () -> AppTest.visibleTexts(history).containsAll(List.of("Hello Ultras", "Welcome Bob")));
    }
}
