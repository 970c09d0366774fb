package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new member's first screens: who to follow, a team's players, the landing of an invitation. */
@RunWith(RobolectricTestRunner.class)
public class FirstStepsTest {

    @Before
    public void setUp() {
        AppTest.start();
    }

    private static DataManager data() {
        return DataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** How many profiles the server says the signed-in user follows (the handshake's count). */
    private static int followings() {
        AccountSteps.handshake();
        return AccountSteps.prefs().getInt("following_count", -1);
    }

    @Test
    public void suggestionsAreFollowedBeforeGoingOn() {
        AccountSteps.member("+15550006661", "newbie");
        FirstTimeSuggestedActivity screen = AppTest.launch(FirstTimeSuggestedActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.users_recycler);
        AppTest.waitFor("the suggestions", () -> list.findViewById(R.id.item_userlist_follow) != null);
        TextView action = screen.findViewById(R.id.toolbar_action);
        assertEquals(screen.getString(R.string.skip), action.getText().toString());

        list.findViewById(R.id.item_userlist_follow).performClick();
        assertEquals(screen.getString(R.string.next), action.getText().toString());
        AppTest.waitFor("the follow", () -> followings() == 1);
        action.performClick();
        AppTest.follow(screen, MainActivity.class);
    }

    @Test
    public void teamPlayersAreFollowedAllAtOnce() {
        AccountSteps.member("+15550006662", "teamfan");
        ProfileExtended team = AccountSteps.answer(ProfileExtendedList.class, l -> l.getFilter() == 19, data()::requestTeams).getProfiles().get(0);
        int players = AccountSteps.answer(ProfileExtendedList.class, l -> l.getFilter() == 17, () -> data().requestPlayers(team.getTeamId()))
                .getProfiles().size();
        assertTrue(players > 1);

        FirstTimeSuggestedTeamActivity screen = AppTest.launch(FirstTimeSuggestedTeamActivity.class, new Intent().putExtra("Team", team));
        RecyclerView list = screen.findViewById(R.id.users_recycler);
        AppTest.waitFor("the players", () -> list.getAdapter().getItemCount() > 0);
        TextView action = screen.findViewById(R.id.toolbar_action);
        action.performClick();
        assertEquals(screen.getString(R.string.unfollow_all), action.getText().toString());
        AppTest.waitFor("every follow", () -> followings() == players + 1);
    }

    @Test
    public void invitationFollowsTheInviter() {
        String inviter = AccountSteps.member("+15550006663", "inviter");
        AccountSteps.member("+15550006664", "invited");
        FirstTimeInviteActivity screen = AppTest.launch(FirstTimeInviteActivity.class,
                new Intent().putExtra("inviteID", inviter).putExtra("isLogged", true));
        TextView name = screen.findViewById(R.id.fti_name);
        AppTest.waitFor("the inviter", () -> "inviter".equals(name.getText().toString()));
        assertEquals(1, followings());

        screen.findViewById(R.id.fti_message).performClick();
        Intent chat = AccountSteps.started(screen);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(inviter, ((ConversationItem) chat.getSerializableExtra("ConversationItem")).getFromUserId());
    }
}
