package com.fentenex.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Hashtags and app links in a text view, linked the way the chat, profile and fixture screens link them. */
@RunWith(RobolectricTestRunner.class)
public class LinkifyHashTest {

    /** What a screen does when it binds a message. */
    private static void bind(TextView view, List<String> tapped) {
        LinkifyHash.addLinks(view, GeneralManager.mTagMatcher, null);
        LinkifyHash.addLinks(view, AppRegex.SCHEME_PATTEN, "csa://");
        LinkifyHash.setListener(tapped::add);
    }

    @Test
    public void hashtagsReportTheirTextAndAppLinksOpenTheScheme() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Derby day #Lions_v_Titans and #Ólè-2024! Table: CSA://standings?season=7");
        List<String> tapped = new ArrayList<>();
        bind(view, tapped);
        bind(view, tapped);   // the view is bound again on every scroll

        Spanned text = (Spanned) view.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        URLSpan[] urls = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals("two hashtags and one app link, each once", 3, links.length);
        assertEquals(1, urls.length);
        assertEquals("csa://standings?season=7", urls[0].getURL());
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);

        for (ClickableSpan span : links) if (!(span instanceof URLSpan)) span.onClick(view);
        tapped.sort(null);
        assertEquals(List.of("#Lions_v_Titans", "#Ólè-2024"), tapped);
    }

    @Test
    public void textWithoutTagsIsLeftAsItIs() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("No tags here, just 100% effort");
        bind(view, new ArrayList<>());
        assertTrue(!(view.getText() instanceof Spanned) || ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class).length == 0);
        assertTrue(!(view.getMovementMethod() instanceof LinkMovementMethod));
    }
}
