/*
 * Parses a buddy-list JSON object into Group objects that hold User entries. While walking each
 * group's buddies, it also collects IM-serv users into a separate list. It copies the passed-in
 * user's nickname from the buddy entry with the same AIM id. Both lists are public, and the
 * getters return them without copying.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuddyList {
    public static final String GROUPS = "groups";
    public static final String NAME = "name";
    public static final String BUDDIES = "buddies";
    public static final String SERVICE = "service";
    public static final String IMSERV = "imserv";

    public List<Group> mGroups = new ArrayList<Group>();
    public List<User> mImServList = new ArrayList<User>();

    public BuddyList(User user, JSONObject data) throws JSONException, IOException {

        // A missing groups key makes getJSONArray throw JSONException, so construction fails
        // instead of producing an empty list.
        JSONArray groups = AIMUtils.convertJSONArray(data.getJSONArray(GROUPS));

        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);

            // Every group needs a name, since getString throws when it is absent. Service and
            // imserv fall back to null when missing.
            String groupName = group.getString(NAME);
            Group aimGroup = new Group();
            aimGroup.setLabel(groupName);

            aimGroup.setService(group.optString(SERVICE, null));

            aimGroup.imServ = group.optString(IMSERV, null);

            JSONArray buddies = group.optJSONArray(BUDDIES);

            List<User> userList = null;

            // A group without a buddies array still gets an empty, non-null user list.
            if (null == buddies) {
                userList = new ArrayList<User>();
            } else {
                int buddiesLen = buddies.length();
                userList = new ArrayList<User>(buddiesLen);
                for (int j = 0; j < buddiesLen; j++) {
                    JSONObject buddy = buddies.getJSONObject(j);
                    User aimBuddy = new User(buddy);

                    // IM-serv buddies also stay in their group, so they appear in both lists. One
                    // listed in two groups is added to mImServList twice.
                    if (aimBuddy.isIMServ()) {
                        mImServList.add(aimBuddy);
                    }

                    // Take the current user's nickname from its own buddy entry
                    final String uniqueId = (user != null) ? user.getAimId() : null;
                    // The user null check guards setNickname. If the user's id occurs in several
                    // groups, the last match sets the nickname.
                    if (StringUtil.equals(aimBuddy.getAimId(), uniqueId) && (null != user)) {
                        user.setNickname(aimBuddy.getNickname());
                    }
                    userList.add(aimBuddy);
                }
            }
            aimGroup.setUsers(userList);
            mGroups.add(aimGroup);
        }

    }

    public List<Group> getGroups() {
        return mGroups;
    }

    public List<User> getImServList() {
        return mImServList;
    }
}
