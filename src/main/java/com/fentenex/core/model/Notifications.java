package com.fentenex.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the notifications screen: one page as posted by DataManager, or the list the
 * screen keeps, into which each page is merged with addAndAggregateNotifications.
 */
public class Notifications {

    private List<NotificationItem> notifications;
    private boolean isPaged;

    public Notifications() {
        this.notifications = new ArrayList<>();
    }

    public Notifications(List<NotificationItem> notifications) {
        this.notifications = notifications;
    }

    /**
     * Merges a page into the list. A row of a foldable type joins the row of the same type on the
     * same content if there is one (see NotificationItem.merge); a row equal to a listed one (same
     * type, user, content and time, as when a refresh returns rows already shown) is dropped. The
     * remaining rows are appended for a paged list, and put on top, in their order, otherwise.
     */
    public void addAndAggregateNotifications(List<NotificationItem> page) {
        if (page == null) {
            return;
        }
        int top = 0;
        for (NotificationItem item : page) {
            if (item == null) {
                continue;
            }
            NotificationItem group = item.isAggregatable() ? find(item, false) : null;
            if (group != null) {
                group.merge(item);
            } else if (find(item, true) == null) {
                notifications.add(isPaged ? notifications.size() : top++, item);
            }
        }
    }

    /**
     * The listed row of the same type on the same content, and with exact also from the same user
     * at the same time.
     */
    private NotificationItem find(NotificationItem item, boolean exact) {
        for (NotificationItem known : notifications) {
            if (known.getType() == item.getType() && same(known.getContentId(), item.getContentId())
                    && (!exact || (same(known.getUserId(), item.getUserId()) && same(known.getTime(), item.getTime())))) {
                return known;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a != null ? a.equals(b) : b == null;
    }

    /**
     * The time of the last (oldest) row, which the next page is asked for from; null when empty.
     */
    public String getOldestNotificationTime() {
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1).getTime();
    }

    public List<NotificationItem> getNotifications() {
        return notifications;
    }

    public boolean isPaged() {
        return isPaged;
    }

    public void setIsPaged(boolean isPaged) {
        this.isPaged = isPaged;
    }
}
