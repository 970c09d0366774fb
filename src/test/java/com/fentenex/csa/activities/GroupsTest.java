package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ChatSteps;
import com.fentenex.csa.ChatSteps.Session;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Groups: creating one, invitations, suggestions and joining, join requests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GroupsTest {

    private Application app;

    @Before
    public void setUp() {
        app = ChatSteps.start();
    }

    private <T extends android.app.Activity> T launch(Class<T> type) {
        return AppTest.launch(type, new Intent(app, type));
    }

    /** Waits for the member's inbox to list the group (the app's session is the member's). */
    private void inboxShows(String groupName) {
        RecyclerView rows = launch(ConversationsActivity.class).findViewById(R.id.conversations_recycler);
        AppTest.waitFor(groupName + " in the inbox", () -> AppTest.visibleTexts(rows).contains(groupName));
    }

    @Test
    public void aGroupIsCreatedWithAFollowerInvitedAndShared() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.follow(bob, alice);
        ChatSteps.use(alice);

        ConversationsActivity inbox = launch(ConversationsActivity.class);
        shadowOf(inbox).clickMenuItem(R.id.action_create_group);
        GroupCreateMainActivity main = AppTest.follow(inbox, GroupCreateMainActivity.class);
        ((EditText) main.findViewById(R.id.groupcreate_name)).setText("Ultras");
        main.findViewById(R.id.toolbar_action).performClick();
        GroupCreateInviteActivity invite = AppTest.follow(main, GroupCreateInviteActivity.class);
        RecyclerView followers = invite.findViewById(R.id.groupcreateinvite_userlist);
        AppTest.waitFor("Alice's followers", () -> AppTest.visibleTexts(followers).contains("bob"));
        ChatSteps.row(followers, "bob").findViewById(R.id.item_userlist_lo).performClick();
        invite.findViewById(R.id.toolbar_action).performClick();
        AppTest.waitFor("the new group", invite::isFinishing);

        GroupCreateShareActivity share = AppTest.follow(invite, GroupCreateShareActivity.class);
        ((EditText) share.findViewById(R.id.groupcreatepost_et)).setText("Join the Ultras #matchday");
        share.findViewById(R.id.toolbar_action).performClick();
        AppTest.waitFor("the invitation post", share::isFinishing);
        Intent chat = shadowOf(share).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        ChatConversationItem group = (ChatConversationItem) chat.getSerializableExtra("GroupConversation");
        assertEquals("Ultras", group.getGroupItem().getGroupName());

        ChatSteps.use(bob);
        RecyclerView invitations = launch(GroupInviteRequestsActivity.class).findViewById(R.id.conversationrequests_recycler);
        AppTest.waitFor("Bob's invitation", () -> AppTest.visibleTexts(invitations).contains("alice"));
    }

    @Test
    public void anInvitationIsAcceptedFromTheNotifications() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.group(alice, "Ultras", 0, bob.uid);
        ChatSteps.use(bob);

        NotificationsActivity notes = launch(NotificationsActivity.class);
        RecyclerView list = notes.findViewById(R.id.notification_recycler);
        AppTest.waitFor("the invitation", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        GroupInviteRequestsActivity invitations = AppTest.follow(notes, GroupInviteRequestsActivity.class);
        RecyclerView rows = invitations.findViewById(R.id.conversationrequests_recycler);
        AppTest.waitFor("the invitation", () -> AppTest.visibleTexts(rows).contains("alice"));
        ChatSteps.row(rows, "alice").findViewById(R.id.conversationrequestitem_accept).performClick();
        ChatSteps.settle();
        inboxShows("Ultras");
    }

    @Test
    public void aJoinRequestIsReviewedAndAccepted() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        String groupId = ChatSteps.group(alice, "Inner circle", 1);
        ChatSteps.use(bob);
        ChatSteps.call(() -> com.fentenex.core.managers.DataManager.getInstance(app).requestGroupJoin(groupId), com.fentenex.core.model.GroupJoinAnswer.class);
        ChatSteps.use(alice);

        NotificationsActivity notes = launch(NotificationsActivity.class);
        RecyclerView list = notes.findViewById(R.id.notification_recycler);
        AppTest.waitFor("the join request", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        GroupJoinRequestsActivity requests = AppTest.follow(notes, GroupJoinRequestsActivity.class);
        RecyclerView rows = requests.findViewById(R.id.conversationrequests_recycler);
        AppTest.waitFor("Bob's request", () -> AppTest.visibleTexts(rows).contains("bob"));
        // Another screen's late answer, Alice's message requests: an empty list.
        com.fentenex.core.managers.DataManager.getInstance(app).requestConversationRequests(null, null);
        ChatSteps.settle();
        assertTrue(AppTest.visibleTexts(rows).contains("bob"));
        ChatSteps.row(rows, "bob").findViewById(R.id.conversationrequestitem_front_lo).performClick();
        GroupJoinRequestExtendedActivity request = AppTest.follow(requests, GroupJoinRequestExtendedActivity.class);
        TextView follow = request.findViewById(R.id.extendedrequest_user_follow);
        follow.performClick();
        assertEquals(app.getString(R.string.following), follow.getText().toString());
        request.findViewById(R.id.extendedrequest_accept).performClick();
        assertTrue(request.isFinishing());
        shadowOf(requests).receiveResult(request.getIntent(), shadowOf(request).getResultCode(), shadowOf(request).getResultIntent());
        AppTest.waitFor("the handled request to go", () -> !AppTest.visibleTexts(rows).contains("bob"));
        ChatSteps.settle();

        ChatSteps.use(bob);
        inboxShows("Inner circle");
    }

    @Test
    public void aSuggestedGroupIsJoinedAndOpened() {
        Session alice = ChatSteps.signIn("alice");
        ChatSteps.group(alice, "Ultras", 0);
        ChatSteps.signIn("bob");

        GroupSuggestionActivity suggestions = launch(GroupSuggestionActivity.class);
        RecyclerView grid = suggestions.findViewById(R.id.groupsuggestion_recyclerview);
        AppTest.waitFor("the suggestion", () -> AppTest.visibleTexts(grid).contains("Ultras"));
        ChatSteps.row(grid, "Ultras").performClick();
        GroupJoinActivity join = AppTest.follow(suggestions, GroupJoinActivity.class);
        join.findViewById(R.id.groupjoin_join).performClick();
        AppTest.waitFor("the membership", () -> AppTest.visibleTexts(join.getWindow().getDecorView()).contains(app.getString(R.string.open_group_chat)));
        join.findViewById(R.id.groupjoin_join).performClick();
        GroupChatActivity chat = AppTest.follow(join, GroupChatActivity.class);
        assertTrue(AppTest.visibleTexts(chat.getWindow().getDecorView()).contains("Ultras"));
    }

    @Test
    public void aGuestIsAskedToJoinInsteadOfInvitingToAGroup() {
        ChatSteps.signInAsGuest();
        GroupCreateMainActivity main = launch(GroupCreateMainActivity.class);
        ((EditText) main.findViewById(R.id.groupcreate_name)).setText("Ultras");
        main.findViewById(R.id.toolbar_action).performClick();
        GroupCreateInviteActivity invite = AppTest.follow(main, GroupCreateInviteActivity.class);
        AppTest.waitFor("the guest dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppTest.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.feature_unavailable)));
    }
}
