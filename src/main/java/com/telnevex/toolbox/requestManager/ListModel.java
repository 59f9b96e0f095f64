package com.telnevex.toolbox.requestManager;

import java.io.Serializable;

/**
 * A person in the incoming or outgoing friend requests. gender is "MALE", "FEMALE" or "" and time
 * orders the list.
 */
public class ListModel implements Serializable {
    String name;
    String id;
    String dpUrl;
    String gender;
    int mutualCount;
    int time;

    public ListModel(String name, String id, String dpUrl, String gender, int mutualCount, int time) {
        this.name = name;
        this.id = id;
        this.dpUrl = dpUrl;
        this.gender = gender;
        this.mutualCount = mutualCount;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getDpUrl() {
        return dpUrl;
    }

    public String getGender() {
        return gender;
    }

    public int getMutualCount() {
        return mutualCount;
    }

    public int getTime() {
        return time;
    }
}
