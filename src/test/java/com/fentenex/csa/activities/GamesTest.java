package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.managers.RestDataManager;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.LiveSteps;
import com.fentenex.csa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The HTML5 games: a game opened from a shared link, shared back to the feed, and the games
 * leaderboard with its search and share.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private String mUid;

    @Before
    public void setUp() {
        AppTest.start();
        mUid = LiveSteps.signIn("+15550401", "Gamer");
    }

    @After
    public void tearDown() {
        LiveSteps.closeAll();
    }

    @Test
    public void sharedGameLinkOpensTheGameAndSharesItBack() {
        MainActivity main = openLink("csa://games?url=/pirates");
        GamesActivity games = LiveSteps.follow(main, GamesActivity.class).get();
        WebView game = games.findViewById(R.id.game_webview);
        assertEquals("https://www.gamezop.com/pirates?id=YOUR_GAMEZOP_ID&sub=" + mUid, shadowOf(game).getLastLoadedUrl());

        // The shared post, with the game's link, lands on top of the user's feed.
        games.findViewById(R.id.toolbar_icon_action2).performClick();
        RecyclerView feed = main.findViewById(R.id.feed_recycler);
        String shared = "I am playing this great game, join me by clicking the link: csa://games?url=/pirates";
        AppTest.waitFor("the shared post in the feed", () -> LiveSteps.find(feed, shared) != null);
    }

    @Test
    public void leaderboardSearchesAndSharesAGameBoard() {
        GamesLeaderboardActivity board = openLeaderboard();
        WebView page = board.findViewById(R.id.leaderboard_webview);
        String all = AppTest.server().baseUrl() + "/api/gamezop/leaderboard?public_user_id=" + mUid
                + "&game_filter=&game_code=&leaderboardid=";
        assertEquals(all, shadowOf(page).getLastLoadedUrl());

        // Typing reloads the board filtered, half a second after the last key.
        board.<SearchView>findViewById(R.id.toolbar_search).setQuery("bowl", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("bowl", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("game_filter"));

        // A game's board, opened from the page, can be shared.
        String gameBoard = AppTest.server().baseUrl() + "/api/gamezop/leaderboard?public_user_id=" + mUid
                + "&game_filter=bowl&game_code=g2&leaderboardid=g2-all";
        page.loadUrl(gameBoard);
        shadowOf(page).getWebViewClient().onPageFinished(page, gameBoard);
        View share = board.findViewById(R.id.toolbar_search_icon_action);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = board.getSupportFragmentManager().findFragmentByTag("share_dialog_fragment");
        assertTrue(sheet instanceof ShareFragment);
    }

    @Test
    public void leaderboardFollowsTheServerTheAppIsSwitchedTo() {
        openLeaderboard();
        String moved = AppTest.server().baseUrl().replace("127.0.0.1", "localhost");
        RestDataManager.getInstance(RuntimeEnvironment.getApplication()).changeBaseUrl(moved);
        WebView page = openLeaderboard().findViewById(R.id.leaderboard_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(moved + "/api/gamezop/leaderboard?public_user_id=" + mUid));
    }

    @Test
    public void guestIsAskedToJoinInsteadOfSharing() {
        LiveSteps.signInAsGuest();
        GamesActivity games = LiveSteps.follow(openLink("csa://games?url=/pirates"), GamesActivity.class).get();
        games.findViewById(R.id.toolbar_icon_action2).performClick();
        LiveSteps.clickInDialog(R.id.dialog_general_negative);
        assertEquals(games.getString(R.string.feature_unavailable), ((TextView)
                ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_text)).getText().toString());
        games.findViewById(R.id.toolbar_icon_action1).performClick();
        assertNull(shadowOf(games).getNextStartedActivity());
    }

    /** The leaderboard, from the games screen's toolbar. */
    private static GamesLeaderboardActivity openLeaderboard() {
        GamesActivity games = LiveSteps.follow(openLink("csa://games?url=/pirates"), GamesActivity.class).get();
        games.findViewById(R.id.toolbar_icon_action1).performClick();
        return LiveSteps.follow(games, GamesLeaderboardActivity.class).get();
    }

    /** The app opened by a tapped link. */
    private static MainActivity openLink(String link) {
        return LiveSteps.open(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    }
}
