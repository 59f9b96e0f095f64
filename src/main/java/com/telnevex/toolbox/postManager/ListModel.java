/*
 * Holds the eight strings that describe one post, set once by the constructor and read through
 * getters. Implementing Serializable lets a list of posts be put into an Intent extra or a Bundle.
 */
package com.telnevex.toolbox.postManager;

import java.io.Serializable;

/**
 * One feed post. link is the post's basic-site address, time its "YYYY-MM-DD HH:MM:SS" text and
 * privacy the feed's description ("Public", "Your friends", "Only me").
 */
public class ListModel implements Serializable {
    String message;
    String link;
    String picture;
    String status_type;
    String type;
    String time;
    String privacy;
    String name;

    /**
     * Arguments come in the same order as the fields. Nothing is checked here, so any of them may
     * be null.
     */
    public ListModel(String message, String link, String picture, String status_type, String type, String time, String privacy, String name) {
        this.message = message;
        this.link = link;
        this.picture = picture;
        this.status_type = status_type;
        this.type = type;
        this.time = time;
        this.privacy = privacy;
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getPicture() {
        return picture;
    }

    public String getStatus_type() {
        return status_type;
    }

    public String getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public String getPrivacy() {
        return privacy;
    }

    public String getName() {
        return name;
    }
}
