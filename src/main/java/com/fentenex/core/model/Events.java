package com.fentenex.core.model;

import java.util.List;

/**
 * A page of events as posted by DataManager, with the paging flags of the request.
 */
public class Events {

    private List<Event> events;
    private boolean isPaged;
    private int pageNumber;
    private int pages;
    private boolean isNew;
    private boolean isPulled;

    public Events(List<Event> events, boolean isPaged, int pageNumber, int pages, boolean isNew, boolean isPulled) {
        this.events = events;
        this.isPaged = isPaged;
        this.pageNumber = pageNumber;
        this.pages = pages;
        this.isNew = isNew;
        this.isPulled = isPulled;
    }

    public List<Event> getEvents() {
        return events;
    }
}
