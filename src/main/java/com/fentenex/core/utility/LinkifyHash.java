package com.fentenex.core.utility;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the matches of a pattern clickable, like android.text.util.Linkify does for URLs. Without
 * a scheme each match is a hashtag: a tap hands its text to the listener set with setListener.
 * With a scheme each match becomes a link to that scheme, which a tap opens as an ACTION_VIEW
 * intent. Spans added by an earlier call of the same kind are removed first, so the calls can be
 * repeated on an edited text.
 */
public class LinkifyHash {

    private static ILinkifyHashListener sListener;

    /**
     * Sets the one listener that every hashtag tap goes to, replacing the one set before.
     */
    public static void setListener(ILinkifyHashListener listener) {
        sListener = listener;
    }

    /**
     * Links the matches in the view's text and gives the view a link movement method, so that the
     * links react to taps.
     */
    public static void addLinks(TextView text, Pattern pattern, String scheme) {
        SpannableString spannable = SpannableString.valueOf(text.getText());
        if (addLinks((Spannable) spannable, pattern, scheme)) {
            text.setText(spannable);
            MovementMethod movementMethod = text.getMovementMethod();
            if (!(movementMethod instanceof LinkMovementMethod) && text.getLinksClickable()) {
                text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Links the matches in the text in place.
     *
     * @return true when at least one match was linked
     */
    public static boolean addLinks(Spannable text, Pattern pattern, String scheme) {
        if (scheme == null) {
            for (HashSpan span : text.getSpans(0, text.length(), HashSpan.class)) {
                text.removeSpan(span);
            }
        } else {
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                if (span.getURL().regionMatches(true, 0, scheme, 0, scheme.length())) {
                    text.removeSpan(span);
                }
            }
        }

        boolean linked = false;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String match = matcher.group();
            Object span;
            if (scheme == null) {
                span = new HashSpan(match);
            } else {
                // A match written in another case, such as "CSA://x", gets the scheme as given.
                String url = match.regionMatches(true, 0, scheme, 0, scheme.length())
                        ? scheme + match.substring(scheme.length()) : scheme + match;
                span = new URLSpan(url);
            }
            text.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linked = true;
        }
        return linked;
    }

    /**
     * A tappable hashtag.
     */
    private static class HashSpan extends ClickableSpan {
        private final String mHashTag;

        HashSpan(String hashTag) {
            mHashTag = hashTag;
        }

        @Override
        public void onClick(View widget) {
            if (sListener != null) {
                sListener.onHashClicked(mHashTag);
            }
        }
    }
}
