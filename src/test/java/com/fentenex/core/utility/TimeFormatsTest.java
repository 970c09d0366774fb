package com.fentenex.core.utility;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The server's time texts as the chat lists order them: newest first, whatever form the text takes. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatsTest {

    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    private static ConversationMessage at(String id, String created) {
        return new ConversationMessage(id, id, "text", created, false, false);
    }

    @Test
    public void messagesOrderNewestFirstAcrossTheServersTimeForms() {
        // a device west of UTC: the server's UTC texts must not be read as local times
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        String hourAgo = TimeFormats.FORMATTERUTC.format(new Date(System.currentTimeMillis() - 3600_000L));
        ConversationMessages chat = new ConversationMessages(new ArrayList<>(), null, true, 0, null, null);
        chat.addMessage(at("day", "2024-05-01"), true, true);
        chat.addMessage(at("fraction", "2024-05-01T10:00:00.500"), true, true);
        chat.addMessage(at("plain", "2024-05-01T10:00:00"), true, true);
        chat.addMessage(at("hour-ago", hourAgo), true, true);
        chat.addMessage(at("plain", "2024-05-01T10:00:00"), true, true);   // the same message again
        // a group message that just arrived by push is stamped with the time of arrival
        chat.addMessage(new ConversationMessage(new Intent().putExtra("GroupMessageId", "pushed")), true, true);

        List<String> order = new ArrayList<>();
        for (ConversationMessage m : chat.getMessages()) order.add(m.getId());
        assertEquals(List.of("pushed", "hour-ago", "fraction", "plain", "day"), order);
    }
}
