package com.fentenex.core.model;

/**
 * Result of removing the user's own tag from a post or comment. type is the content type that was
 * sent (1 post, 2 comment), position the list position the screen passed in, and text the
 * server's new text of that content.
 */
public class TagRemove {

    private int type;
    private int position;
    private String text;

    public TagRemove(int type, int position, String text) {
        this.type = type;
        this.position = position;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }
}
