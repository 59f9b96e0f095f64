package com.telnevex.toolbox.Scheduler;

/**
 * One friend of the account, as the search dialog lists it.
 */
public class FriendModel {
    public String name;
    public String id;

    public FriendModel(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
