package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.ChatSteps;
import com.fentenex.csa.LiveSteps;
import com.fentenex.csa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chatting about a match through the chat server: from the match ticker's live chat screen and
 * from a match's page in the fixtures tab. The match rooms are shared by every run, so each test
 * looks for its own message.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchChatTest {

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppTest.start();
        ChatSteps.chatServer();
        LiveSteps.signIn("+15550201", "Fanny");
        mMain = LiveSteps.open(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    @After
    public void tearDown() {
        LiveSteps.closeAll();
    }

    @Test
    public void tickerOpensTheLiveMatchWithItsChat() {
        AppTest.waitFor("the live match in the ticker", () -> {
            View live = mMain.findViewById(R.id.ticker_inner_live_lo);
            return live != null && live.isShown();
        });
        mMain.findViewById(R.id.ticker_inner_live_lo).performClick();
        LiveGameChatActivity chat = LiveSteps.follow(mMain, LiveGameChatActivity.class).get();

        WebView score = chat.findViewById(R.id.livechat_webview);
        assertEquals(AppTest.server().baseUrl() + "/pages/scorecard?key=m4", shadowOf(score).getLastLoadedUrl());
        String text = "What a chase " + System.nanoTime();
        LiveSteps.send(chat, R.id.livechat_edittext, text, R.id.livechat_send_button);
        RecyclerView messages = chat.findViewById(R.id.livechat_recycler);
        AppTest.waitFor("the message in the chat", () -> LiveSteps.find(messages, text) != null);
    }

    @Test
    public void matchPageInTheFixturesOpensItsChat() {
        mMain.findViewById(R.id.main_bottom_tabbar_icon3).performClick();
        AppTest.waitFor("the fixtures page", () -> mMain.findViewById(R.id.fixtures_webview) != null);
        WebView page = mMain.findViewById(R.id.fixtures_webview);
        String fixtures = AppTest.server().baseUrl() + "/pages/fixtures";
        assertEquals(fixtures, shadowOf(page).getLastLoadedUrl());
        finishLoading(page, fixtures);

        // The user taps the match's link on the page, which carries its chat switch.
        finishLoading(page, fixtures + "?guid=m4&chat_active=true");
        String text = "Come on Titans " + System.nanoTime();
        LiveSteps.send(mMain, R.id.fixtures_edittext, text, R.id.fixtures_send_button);
        RecyclerView messages = mMain.findViewById(R.id.fixtures_recycler);
        AppTest.waitFor("the message in the chat", () -> LiveSteps.find(messages, text) != null);
    }

    /** What the web view's engine does with a page: loads it and reports it finished. */
    private static void finishLoading(WebView page, String url) {
        page.loadUrl(url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        AppTest.waitFor("the page handled", () -> true);
    }
}
