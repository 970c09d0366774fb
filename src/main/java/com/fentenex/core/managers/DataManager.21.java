package com.fentenex.core.managers;

import android.text.TextUtils;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.NotificationItem;
import com.fentenex.core.model.UserLink;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Turns raw text with embedded user mentions into display text, and records each mention as a
 * UserLink on the model object that owns the text.
 */
public class DataManager {

    /**
     * Converts the item's description, then each comment, the shared item's description, and any
     * related comments and shares. The description must not be null, because Pattern.matcher does
     * not accept null input.
     */
    public void convertToReadable(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        String content = feedItem.getDescription();
        // A mention sits between an opening and a closing marker character. The reluctant group
        // stops at the first closing marker, so two adjacent mentions stay separate matches.
        String patternString = "\u2037(.*?)\u2034";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(content);

        UserLink link;
        List<UserLink> linkList = new ArrayList<>();
        while (matcher.find()) {
            // The mention body is split on a separator character, and UserLink builds itself from
            // those parts.
            String[] vars = matcher.group(1).split("\u2063");
            // Start and end are offsets in the raw text and include both markers. They are not
            // adjusted after the replacement below, so stored links point into the unconverted
            // string, not the readable one.
            link = new UserLink(vars, matcher.start(), matcher.end());
            linkList.add(link);
        }

        // A second call on text that is already converted finds no markers and replaces the stored
        // links with an empty list.
        feedItem.setUserLinks(linkList);
        StringBuffer stringBuffer = new StringBuffer(content);
        // sum tracks how far later indexes shift after each marker is replaced by its nickname
        int beginIndex, endIndex, sum = 0;
        String with;
        // find() returns matches left to right and never overlapping. The shift arithmetic depends
        // on that order, so the list must not be reordered before this loop.
        for (UserLink tempLink : linkList) {
            with = tempLink.getNickname();
            beginIndex = tempLink.getStartIndex() + sum;
            endIndex = tempLink.getEndIndex() + sum;
            stringBuffer.replace(beginIndex, endIndex, with);
            // A 15-character marker at 10..25 replaced by a 5-character nickname gives sum -10. A
            // later marker found at 30..40 is then replaced at 20..30.
            sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
        }
        feedItem.setDescription(stringBuffer.toString());

        // FOR FEED ITEM COMMENTS
        if (feedItem.getComments() != null && feedItem.getComments().size() > 0) {
            for (Comment comment : feedItem.getComments()) {
                content = comment.getDescription();
                matcher = pattern.matcher(content);

                linkList = new ArrayList<>();
                while (matcher.find()) {
                    String[] vars = matcher.group(1).split("\u2063");
                    link = new UserLink(vars, matcher.start(), matcher.end());
                    linkList.add(link);
                }
                comment.setUserLinks(linkList);

                stringBuffer = new StringBuffer(content);
                // Offsets belong to each comment's own text, so the shift starts again from zero.
                sum = 0;
                for (UserLink tempLink : linkList) {
                    with = tempLink.getNickname();
                    beginIndex = tempLink.getStartIndex() + sum;
                    endIndex = tempLink.getEndIndex() + sum;
                    stringBuffer.replace(beginIndex, endIndex, with);
                    sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
                }
                comment.setDescription(stringBuffer.toString());
            }
        }

        // FOR FEED ITEM COMMENTS END

        // FOR FEED ITEM SHARES
        if (feedItem.getSharedFeedItem() != null) {
            FeedItem sharedFeedItem = feedItem.getSharedFeedItem();
            content = sharedFeedItem.getDescription();
            matcher = pattern.matcher(content);

            linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }
            feedItem.getSharedFeedItem().setUserLinks(linkList);

            stringBuffer = new StringBuffer(content);
            sum = 0;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            feedItem.getSharedFeedItem().setDescription(stringBuffer.toString());
        }

        // FOR FEED ITEM SHARES END

        // FOR FEED ITEM RELATED DATA
        if (feedItem.getRelatedData() != null) {
            if (feedItem.getRelatedData().getRelatedComments() != null && feedItem.getRelatedData().getRelatedComments().size() > 0) {
                for (Comment comment : feedItem.getRelatedData().getRelatedComments()) {
                    // Related comments and shares go through the same overloads. A related share
                    // therefore has its own comments, shared item and related data converted
                    // recursively.
                    convertToReadable(comment);
                }
            }

            if (feedItem.getRelatedData().getRelatedShares() != null && feedItem.getRelatedData().getRelatedShares().size() > 0) {
                for (FeedItem sharedItem : feedItem.getRelatedData().getRelatedShares()) {
                    convertToReadable(sharedItem);
                }
            }
        }
        // FOR FEED ITEM RELATED DATA END
    }

    public void convertToReadable(Comment comment)
    {
        if (comment != null) {
            String content = comment.getDescription();
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            comment.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            comment.setDescription(stringBuffer.toString());
        }
    }

    public void convertToReadable(ConversationMessage message)
    {
        if (message != null) {
            String content = message.getText();

            // A location message's text is "latitude|longitude" with an optional third address
            // part. The pipe is escaped because split takes a regular expression.
            if (message.getType().equals("location")) {
                try {
                    String[] coordinates = content.split("\\|");
                    message.setLatitude(Double.parseDouble(coordinates[0]));
                    message.setLongitude(Double.parseDouble(coordinates[1]));
                    // Without an address part, the address is set to an empty string rather than
                    // left unchanged.
                    message.setAddress(coordinates.length >= 3 ? coordinates[2] : "");
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }

            // Mention conversion runs for every message type, including the raw location text.
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            message.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            message.setText(stringBuffer.toString());
        }
    }

    public void convertToReadable(ConversationItem item)
    {
        if (item != null) {
            String content = item.getLastMessage();
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            item.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            item.setLastMessage(stringBuffer.toString());
        }
    }

    public void convertToReadable(GroupItem item) {
        // A null or empty last message leaves the item untouched, including any links it already
        // holds.
        if (item != null && !TextUtils.isEmpty(item.getLastMessage())) {
            String content = item.getLastMessage();
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            item.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            item.setLastMessage(stringBuffer.toString());
        }
    }

    public void convertToReadable(NotificationItem item) {
        // A null or empty content leaves the item and its existing links untouched.
        if (item != null && !TextUtils.isEmpty(item.getContent())) {
            String content = item.getContent();
            String patternString = "\u2037(.*?)\u2034";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(content);

            UserLink link;
            List<UserLink> linkList = new ArrayList<>();
            while (matcher.find()) {
                String[] vars = matcher.group(1).split("\u2063");
                link = new UserLink(vars, matcher.start(), matcher.end());
                linkList.add(link);
            }

            item.setUserLinks(linkList);
            StringBuffer stringBuffer = new StringBuffer(content);
            int beginIndex, endIndex, sum = 0;
            String with;
            for (UserLink tempLink : linkList) {
                with = tempLink.getNickname();
                beginIndex = tempLink.getStartIndex() + sum;
                endIndex = tempLink.getEndIndex() + sum;
                stringBuffer.replace(beginIndex, endIndex, with);
                sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
            }
            item.setContent(stringBuffer.toString());
        }
    }

    /**
     * Returns only the converted text and keeps no links. Null input, or any exception during
     * conversion, yields an empty string.
     */
    public String convertToReadable(String content) {
        String data = "";

        if (content != null) {
            try {
                String patternString = "\u2037(.*?)\u2034";
                Pattern pattern = Pattern.compile(patternString);
                Matcher matcher = pattern.matcher(content);

                UserLink link;
                List<UserLink> linkList = new ArrayList<>();
                while (matcher.find()) {
                    String[] vars = matcher.group(1).split("\u2063");
                    link = new UserLink(vars, matcher.start(), matcher.end());
                    linkList.add(link);
                }

                StringBuffer stringBuffer = new StringBuffer(content);
                int beginIndex, endIndex, sum = 0;
                String with;
                for (UserLink tempLink : linkList) {
                    with = tempLink.getNickname();
                    beginIndex = tempLink.getStartIndex() + sum;
                    endIndex = tempLink.getEndIndex() + sum;
                    stringBuffer.replace(beginIndex, endIndex, with);
                    sum -= (tempLink.getEndIndex() - tempLink.getStartIndex() - with.length());
                }
                data = stringBuffer.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    private String optString(JSONObject json, String key) {
        // isNull is true both for an absent key and for a JSON null value, so either case gives
        // Java null instead of a string.
        return json.isNull(key) ? null : json.optString(key);
    }

    public long getUnsignedInt(int x) {
        // Reinterprets the int's 32 bits as an unsigned value. For example, -1 becomes 4294967295,
        // while non-negative values pass through unchanged.
        return x & 0x00000000ffffffffL;
    }


}
