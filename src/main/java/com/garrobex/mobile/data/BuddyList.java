/*
 * Builds a buddy list from a JSON object whose "groups" array holds named groups, each with an
 * optional "buddies" array of user objects. The constructor walks every group and buddy in order,
 * creating Group and User objects. When a buddy has the owner's id, the buddy's nickname is copied
 * onto the owner, so parsing also updates the passed-in owner. Missing "groups" or a group without
 * "name" throws JSONException.
 */
package com.garrobex.mobile.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuddyList {

    public static final String SERVICE = "service";
    public static final String IMSERV = "imserv";
    public static final String GROUPS = "groups";
    public static final String BUDDIES = "buddies";
    public static final String NAME = "name";
    public List<Group> mGroups;
    public User mOwner;

    /**
     * The groups keep the JSON order. A failure partway through throws out of the constructor, so
     * no partial list escapes.
     */
    public BuddyList(User owner, JSONObject data) throws JSONException, IOException {
        mGroups = new ArrayList<Group>();
        mOwner = owner;
        String ownerName = owner.getAimId();
        JSONArray groups = data.getJSONArray(GROUPS);
        for(int g = 0; g < groups.length(); ++g) {
            JSONObject jsonGroup = groups.getJSONObject(g);
            String groupName = jsonGroup.getString(NAME);
            Group group = new Group();
            group.setLabel(groupName);
            // optString with a null default leaves service and imServ null, not empty, when the
            // keys are absent.
            group.setService(jsonGroup.optString(SERVICE, null));
            group.imServ = jsonGroup.optString(IMSERV, null);
            JSONArray buddiesObj = jsonGroup.optJSONArray(BUDDIES);
            List<User> buddies;
            // A group without a "buddies" array still gets an empty, non-null user list.
            if(buddiesObj == null) { // group with no buddies
                buddies = new ArrayList<User>();
            }
            else {
                int infoSize = buddiesObj.length();
                buddies = new ArrayList<User>(infoSize);
                for(int i = 0; i < infoSize; i++) {
                    JSONObject buddyJSON = buddiesObj.getJSONObject(i);
                    User buddy = new User(buddyJSON);
                    
                    // The owner's nickname is overwritten each time the owner appears, so the last
                    // occurrence across all groups wins.
                    if(buddy.getAimId().equals(ownerName)) {
                    	owner.setNickname(buddy.getNickname());
                    }
                    buddies.add(buddy);
                }
            }
            group.setUsers(buddies);
            mGroups.add(group);
        }
    }

    public User getOwner() {
        return mOwner;
    }

    public List<Group> getGroups() {
        return mGroups;
    }
}
