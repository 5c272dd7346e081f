/*
 * Mutable buddy group: a label, a user list, a recent flag, an integer smart value, a service name
 * and a public imServ string. BuddyList fills it through the setters and the public field.
 */
package com.garrobex.mobile.data;

import java.util.ArrayList;
import java.util.List;

public class Group {
    private String mLabel;
    private List<User> mUsers;
    private Boolean mRecent;
    private int mSmart;
    private String mService;

    /**
     * Public and written directly by BuddyList; there is no accessor for it.
     */
    public String imServ;

    /**
     * Starts with an empty user list and recent set to false, leaving the label, service and
     * imServ null and smart at 0.
     */
    public Group() {
        mUsers = new ArrayList<User>();
        mRecent = false;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up in the group.
     */
    public Group(String name, List<User> users) {
        mLabel = name;
        mUsers = users;
        mRecent = false;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public List<User> getUsers() {
        return mUsers;
    }

    public void setUsers(List<User> users) {
        this.mUsers = users;
    }

    public Boolean getRecent() {
        return mRecent;
    }

    public void setRecent(Boolean recent) {
        this.mRecent = recent;
    }

    public int getSmart() {
        return mSmart;
    }

    public void setSmart(int smart) {
        this.mSmart = smart;
    }

    public String getService() {
        return mService;
    }

    public void setService(String service) {
        this.mService = service;
    }
}
