package com.fentenex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.fentenex.core.managers.DataManager;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ServicesSteps;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A post as DataManager hands it to the screens: mentions made readable, replies placed under their comment. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemTest {

    @Test
    public void aPostArrivesWithReadableMentionsAndRepliesUnderTheirComment() {
        Application app = AppTest.start();
        DataManager data = DataManager.getInstance(app);
        ServicesSteps.signInMember("+27820000031", "Sipho", null);

        // what the post composer sends for "Great knock @Lions today", the team's profile picked from the suggestions
        FeedItem draft = new FeedItem();
        draft.setMediaType((short) 1);
        draft.setDescription("Great knock " + new UserLink("LIO", "Lions", null, null, null, 0, 0).toPattern() + " today");
        data.requestSendNewPost(draft);
        AppTest.waitFor("the post", () -> EventBus.getDefault().getStickyEvent(FeedItem.class) != null);
        FeedItem post = EventBus.getDefault().getStickyEvent(FeedItem.class);

        Comment first = comment(data, post, "First!", null);
        comment(data, post, "Agreed", first);
        comment(data, post, "Second", null);

        ServicesSteps.Events events = new ServicesSteps.Events();
        data.requestFeedItem(post.getId());
        AppTest.waitFor("the post's details", () -> events.seen.stream().anyMatch(o -> o instanceof FeedItem));
        FeedItem shown = (FeedItem) events.seen.stream().filter(o -> o instanceof FeedItem).findFirst().get();

        assertEquals("Great knock @Lions today", shown.getDescription());
        assertEquals("LIO", shown.getUserLinks().get(0).getUserId());
        List<String> order = new ArrayList<>();
        for (Comment c : shown.getComments()) order.add(c.getDescription());
        assertEquals(List.of("First!", "Agreed", "Second"), order);
        assertSame(shown.getComments().get(0), shown.getComments().get(1).getParentComment());
        assertNull(shown.getComments().get(2).getParentComment());
    }

    /** A comment as the post screen sends it, waited for until the server has given it its id. */
    private static Comment comment(DataManager data, FeedItem post, String text, Comment parent) {
        Comment c = new Comment(text, "Sipho", null, "", "ZA", "2024-05-01T10:00:00", null, 0, false, new ArrayList<>());
        if (parent != null) {
            c.setIsCoComment(true);
            c.setParentComment(parent);
        }
        data.requestComment(post, c, null);
        AppTest.waitFor("the comment", () -> c.getPublicId() != null);
        return c;
    }
}
