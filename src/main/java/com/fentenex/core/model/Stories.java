package com.fentenex.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of stories as a screen pages through it: one page as posted by DataManager (with its
 * paging flags and the time to page back from), or the list the story screens keep and pass to
 * each other as a Serializable extra.
 */
public class Stories implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private List<Story> stories;
    private boolean isPaged;
    private boolean isPulled;
    private boolean isMine;

    /**
     * The time of the last (oldest) story, which the next page is asked for from.
     */
    private String lastDate;

    public Stories() {
        this.stories = new ArrayList<>();
    }

    public Stories(List<Story> stories, boolean isPaged, boolean isPulled, boolean isMine, String lastDate) {
        this.stories = stories;
        this.isPaged = isPaged;
        this.isPulled = isPulled;
        this.isMine = isMine;
        this.lastDate = lastDate;
    }

    /**
     * Adds one story at the top (the carousel's create tile, a reward story) or at the end (the
     * create page after a profile's stories), unless its id is listed already, so the create-story
     * placeholder stays single. A story of the user's own makes the list the user's own, as in
     * addStories.
     */
    public void addStory(Story story, boolean atTop, boolean mine) {
        if (indexOf(story.getId()) >= 0) {
            return;
        }
        if (atTop) {
            stories.add(0, story);
        } else {
            stories.add(story);
        }
        isMine = isMine || mine;
    }

    /**
     * Appends a page, leaving out stories already in the list. A page of the user's own stories
     * makes the whole list the user's own.
     */
    public void addStories(List<Story> page, boolean mine) {
        if (page != null) {
            for (Story story : page) {
                if (story != null && indexOf(story.getId()) < 0) {
                    stories.add(story);
                }
            }
        }
        isMine = isMine || mine;
    }

    /**
     * Takes back the stories a story screen returns: each story of this list is replaced by the
     * returned story with the same id (its counters may have changed), and stories whose ids are
     * in deletedIds (null for none) are removed. Returned stories that are not in this list are
     * not added.
     */
    public void updateStories(List<Story> updated, List<String> deletedIds) {
        for (int i = stories.size() - 1; i >= 0; i--) {
            Story story = stories.get(i);
            if (story == null) {
                continue;
            }
            if (deletedIds != null && deletedIds.contains(story.getId())) {
                stories.remove(i);
                continue;
            }
            if (updated != null) {
                for (Story returned : updated) {
                    if (returned != null && returned.getId() != null && returned.getId().equals(story.getId())) {
                        stories.set(i, returned);
                        break;
                    }
                }
            }
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < stories.size(); i++) {
            Story story = stories.get(i);
            if (story != null && story.getId() != null && story.getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public List<Story> getStories() {
        return stories;
    }

    public void setStories(List<Story> stories) {
        this.stories = stories;
    }

    public boolean isPaged() {
        return isPaged;
    }

    public boolean isPulled() {
        return isPulled;
    }

    public boolean isMine() {
        return isMine;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    /**
     * A copy with its own list of the same stories, so stories can be added to it without
     * changing this one.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Stories copy = (Stories) super.clone();
        copy.stories = stories != null ? new ArrayList<>(stories) : null;
        return copy;
    }
}
