package com.telnevex.toolbox.messagedelete;

import java.io.Serializable;

/**
 * A conversation: id is the other person's id, timing the last activity in unix seconds.
 */
public class ListModel implements Serializable {
    String id;
    String name;
    int messageCount;
    int timing;

    public ListModel(String id, String name, int messageCount, int timing) {
        this.id = id;
        this.name = name;
        this.messageCount = messageCount;
        this.timing = timing;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getTiming() {
        return timing;
    }
}
