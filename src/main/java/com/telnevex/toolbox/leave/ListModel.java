package com.telnevex.toolbox.leave;

import java.io.Serializable;

/**
 * A liked page or a joined group. time is the fetch order, used for sorting.
 */
public class ListModel implements Serializable {
    String dpUrl;
    String name;
    String id;
    int time;

    public ListModel(String dpUrl, String name, String id, int time) {
        this.dpUrl = dpUrl;
        this.name = name;
        this.id = id;
        this.time = time;
    }

    public String getDpUrl() {
        return dpUrl;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getTime() {
        return time;
    }
}
