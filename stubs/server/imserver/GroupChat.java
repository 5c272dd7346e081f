/*
 * Part of the stand-in server for local runs and tests (see ImServer), not part of the app: one group
 * chat (imserv) held in memory.
 */
package imserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** A group chat: its name, icon and members (owner, member, or pending until an invite is answered). */
final class GroupChat
{
	/** The buddy-list group in which each member finds the group chats joined. */
	static final String GROUP_CHATS = "Group Chats";

	final String mId;
	final long mCreated = ImServer.now();
	String mFriendly;
	String mDescription;
	String mIcon = "";
	/** aimId to owner, member or pending, in joining order. */
	final Map<String, String> mMembers = new LinkedHashMap<>();
	/** aimId to the member who invited it. */
	final Map<String, String> mInviters = new HashMap<>();

	GroupChat(String id, String friendly, String description)
	{
		mId = id;
		mFriendly = friendly;
		mDescription = description;
	}

	boolean isMember(String aimId)
	{
		String type = mMembers.get(aimId);
		return type != null && !type.equals("pending");
	}

	/** Members who have joined (not the pending ones). */
	List<String> joined()
	{
		List<String> ids = new ArrayList<>();
		for (Map.Entry<String, String> m : mMembers.entrySet())
			if (!m.getValue().equals("pending"))
				ids.add(m.getKey());
		return ids;
	}

	/** The group chat as a User: a buddy whose imserv is the group id. */
	JSONObject user()
	{
		return ImServer.obj("aimId", mId, "imserv", mId, "displayId", mFriendly, "friendly", mFriendly, "state", "online",
			"userType", "imserv", "buddyIcon", mIcon.isEmpty() ? null : mIcon);
	}

	/** An imserv event: one activity (memberJoin, memberLeft, friendlyChange, iconChange) of this group. */
	JSONObject activity(String action, String member1, String member2, String oldValue, String newValue)
	{
		JSONObject act = ImServer.obj("timestamp", ImServer.now(), "action", action, "member1", member1, "member2", member2,
			"oldValue", oldValue, "newValue", newValue);
		return ImServer.obj("recentActivities", ImServer.arr(List.of(ImServer.obj("imserv", mId, "friendly", mFriendly,
			"activities", ImServer.arr(List.of(act))))));
	}
}
