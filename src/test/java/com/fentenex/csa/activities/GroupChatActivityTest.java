package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.utility.xmpp.ChatEmojiExtension;
import com.fentenex.core.utility.xmpp.ChatLocationExtension;
import com.fentenex.core.utility.xmpp.UserInfoExtension;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ChatSteps;
import com.fentenex.csa.ChatSteps.Session;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.ChatConnectionManager;

import com.rtchagas.pingplacepicker.PingPlacePicker;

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

    private ConversationsActivity inbox() {
        return AppTest.launch(ConversationsActivity.class, new Intent(app, ConversationsActivity.class));
    }

    /** The member's inbox, and the group's chat opened from its row there. */
    private GroupChatActivity openFromInbox() {
        ConversationsActivity inbox = inbox();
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

    @Test
    @Config(qualifiers = "h640dp")
    public void scrollingBackTwiceBringsTwoOlderPages() throws InterruptedException {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        String groupId = ultras(alice, bob);
        ChatConnectionManager aliceChat = ChatSteps.connect(alice);
        assertTrue(aliceChat.createGroupChat(groupId, m -> { }, (from, message, chat) -> { }, null));
        ChatSteps.sendInThreeBursts(i -> aliceChat.sendGroupChatMessage(new ConversationMessage("p" + i, "Message " + i, "groupchat", null, true, false)));
        aliceChat.disconnectXMPP(true);
        ChatSteps.use(bob);

        RecyclerView list = openFromInbox().findViewById(R.id.chat_recycler);
        AppTest.waitFor("the latest page", () -> AppTest.visibleTexts(list).contains("Message 64"));
        ChatSteps.scrollBackUntil(list, "the first message", () -> AppTest.visibleTexts(list).contains("Message 0"));
    }

    /** Alice's open group "Ultras" with Bob in it; the app's session is Bob's. */
    private String ultras(Session alice, Session bob) {
        String groupId = ChatSteps.group(alice, "Ultras", 0);
        ChatSteps.use(bob);
        ChatSteps.call(() -> data.requestGroupJoin(groupId), GroupJoinAnswer.class);
        return groupId;
    }

    @Test
    public void aMutedGroupShowsMutedInTheInbox() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ultras(alice, bob);
        GroupChatActivity chat = openFromInbox();
        shadowOf(chat).clickMenuItem(R.id.menu_mute);
        ChatSteps.settle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);

        RecyclerView rows = inbox().findViewById(R.id.conversations_recycler);
        AppTest.waitFor("the group's row", () -> rows.findViewById(R.id.conversationgroupitem_muted) != null);
        assertEquals(View.VISIBLE, rows.findViewById(R.id.conversationgroupitem_muted).getVisibility());
    }

    @Test
    public void aMemberLeavesAndTheAdminClosesTheGroup() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ultras(alice, bob);
        GroupChatActivity chat = openFromInbox();
        shadowOf(chat).clickMenuItem(R.id.menu_leave_group);
        ChatSteps.confirm();
        AppTest.waitFor("Bob out of the group", chat::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        ConversationsActivity bobs = inbox();
        AppTest.waitFor("Bob's empty inbox", () -> bobs.findViewById(R.id.conversations_empty_lo).getVisibility() == View.VISIBLE);

        ChatSteps.use(alice);
        GroupChatActivity admin = openFromInbox();
        shadowOf(admin).clickMenuItem(R.id.menu_leave_group);
        ChatSteps.confirm();
        AppTest.waitFor("the group closed", admin::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(admin);
        ConversationsActivity alices = inbox();
        AppTest.waitFor("Alice's empty inbox", () -> alices.findViewById(R.id.conversations_empty_lo).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theGroupInfoInvitesMoreFollowers() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        Session carol = ChatSteps.signIn("carol");
        ChatSteps.follow(carol, alice);
        ultras(alice, bob);
        ChatSteps.use(alice);
        GroupChatActivity chat = openFromInbox();

        chat.findViewById(R.id.toolbar_title).performClick();
        GroupInfoActivity info = AppTest.follow(chat, GroupInfoActivity.class);
        RecyclerView members = info.findViewById(R.id.groupinfo_members);
        AppTest.waitFor("the members", () -> AppTest.visibleTexts(members).containsAll(List.of("alice", "bob")));
        info.findViewById(R.id.groupinfo_invite).performClick();
        GroupCreateInviteActivity invite = AppTest.follow(info, GroupCreateInviteActivity.class);
        RecyclerView followers = invite.findViewById(R.id.groupcreateinvite_userlist);
        AppTest.waitFor("Alice's followers", () -> AppTest.visibleTexts(followers).contains("carol"));
        ChatSteps.row(followers, "carol").findViewById(R.id.item_userlist_lo).performClick();
        invite.findViewById(R.id.toolbar_action).performClick();
        AppTest.waitFor("the invitation sent", invite::isFinishing);

        ChatSteps.use(carol);
        RecyclerView invitations = AppTest.launch(GroupInviteRequestsActivity.class, new Intent(app, GroupInviteRequestsActivity.class))
                .findViewById(R.id.conversationrequests_recycler);
        AppTest.waitFor("Carol's invitation", () -> AppTest.visibleTexts(invitations).contains("alice"));
    }

    @Test
    public void theAdminRenamesTheGroupAndRemovesAMember() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ultras(alice, bob);
        ChatSteps.use(alice);
        ConversationsActivity inbox = inbox();
        RecyclerView rows = inbox.findViewById(R.id.conversations_recycler);
        AppTest.waitFor("the group's row", () -> rows.findViewById(R.id.conversationgroupitem_info) != null);
        rows.findViewById(R.id.conversationgroupitem_info).performClick();
        GroupInfoActivity info = AppTest.follow(inbox, GroupInfoActivity.class);
        RecyclerView members = info.findViewById(R.id.groupinfo_members);
        AppTest.waitFor("the members", () -> AppTest.visibleTexts(members).contains("bob"));

        ((EditText) info.findViewById(R.id.groupinfo_name)).setText("Ultras North");
        info.findViewById(R.id.toolbar_action).performClick();
        ChatSteps.row(members, "bob").findViewById(R.id.item_userlist_action).performClick();
        ChatSteps.confirm();
        ChatSteps.settle();

        GroupInfoActivity again = AppTest.launch(GroupInfoActivity.class, info.getIntent());
        RecyclerView now = again.findViewById(R.id.groupinfo_members);
        AppTest.waitFor("the members", () -> AppTest.visibleTexts(now).contains("alice"));
        AppTest.waitFor("the new name", () -> "Ultras North".equals(((EditText) again.findViewById(R.id.groupinfo_name)).getText().toString()));
        assertFalse(AppTest.visibleTexts(now).contains("bob"));
    }

    @Test
    public void aPlaceAndAnEmojiFromTheGroupScreenReachTheRoom() {
        Session alice = ChatSteps.signIn("alice");
        String groupId = ChatSteps.group(alice, "Ultras", 0);
        ChatConnectionManager aliceChat = ChatSteps.connect(alice);
        ChatSteps.Inbox room = new ChatSteps.Inbox();
        assertTrue(aliceChat.createGroupChat(groupId, room::add, (from, message, chat) -> { }, null));
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.call(() -> data.requestGroupJoin(groupId), GroupJoinAnswer.class);
        GroupChatActivity chat = openFromInbox();
        AppTest.waitFor("the room", () -> chat.findViewById(R.id.chat_send_button).isEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        chat.findViewById(R.id.chat_location_button).performClick();
        // The picker is Google's map screen, which is not part of this build: it hands back the place
        chat.onActivityResult(59, Activity.RESULT_OK, new Intent().putExtra(PingPlacePicker.EXTRA_NAME, "North Stand").putExtra(PingPlacePicker.EXTRA_ADDRESS, "1 Stadium Road")
                .putExtra(PingPlacePicker.EXTRA_LATITUDE, 51.55).putExtra(PingPlacePicker.EXTRA_LONGITUDE, -0.108));
        Message place = room.waitFor("the place", m -> m.hasExtension(ChatLocationExtension.NAMESPACE));
        assertEquals("North Stand\n1 Stadium Road", ((ChatLocationExtension) place.getExtension(ChatLocationExtension.NAMESPACE)).getAddress());
        assertEquals(bob.uid, ((UserInfoExtension) place.getExtension(UserInfoExtension.NAMESPACE)).getUserId());

        chat.findViewById(R.id.chat_emoticon_button).performClick();
        RecyclerView emoji = chat.findViewById(R.id.chat_emoji_grid);
        AppTest.waitFor("the emoji grid", () -> emoji.getChildCount() > 0);
        emoji.getChildAt(0).findViewById(R.id.emoji_item).performClick();
        Message face = room.waitFor("the emoji", m -> m.hasExtension(ChatEmojiExtension.NAMESPACE));
        assertEquals("emoji_happy", ((ChatEmojiExtension) face.getExtension(ChatEmojiExtension.NAMESPACE)).getCode());
        aliceChat.disconnectXMPP(true);
    }
}
