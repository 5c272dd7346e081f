/*
 * Sits between a User from the data layer and the UI. The data getters forward to the wrapped
 * User, so setUser swaps the data while the unread count, unknown flag and group map stay.
 * getPresenceIconSmall maps the user's state string to a drawable, and isOffline builds on that
 * together with the session's online flag.
 */
package com.garrobex.mobile.aim.ui.data;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.models.Session;

import java.util.HashMap;

/**
 * Wraps a User for the lists and conversations. Besides the wrapped data it keeps the per-buddy UI
 * state: the unread IM count, whether the buddy is an unknown sender, and the buddy-list groups the
 * user belongs to, keyed by group name.
 */
public class UserProxy
{
	/** The data */
	private User mUser;
	/**
	 * Unread IM counter. Besides setUnreadIMs, which takes any value, only increment and reset
	 * change it.
	 */
	private int mUnreadIMs;
	private boolean mUnknown;
	private HashMap<String, Group> mAttachedGroup = new HashMap<String, Group>();

	public UserProxy(User user)
	{
		mUser = user;
	}

	/**
	 * Proxy for a buddy known only by id, such as an unknown sender or a group chat. Its presence
	 * starts as offline until a presence event says otherwise.
	 */
	public UserProxy(String uniqueId)
	{
		mUser = new User(uniqueId, "offline");
	}

	public UserProxy(String uniqueId, String displayId)
	{
		this(uniqueId);
		mUser.setDisplayId(displayId);
	}

	public User getUser()
	{
		return mUser;
	}

	public void setUser(User user)
	{
		// Replaces only the data; the unread count, unknown flag and groups carry over to the new
		// user.
		mUser = user;
	}

	public String getUniqueId()
	{
		return mUser.getUniqueId();
	}

	public String getAimId()
	{
		return mUser.getAimId();
	}

	public String getLabel()
	{
		return mUser.getLabel();
	}

	public String getNickname()
	{
		return mUser.getNickname();
	}

	public String getDisplayId()
	{
		return mUser.getDisplayId();
	}

	public String getImServID()
	{
		return mUser.getImServID();
	}

	public String getStatusMessage()
	{
		return mUser.getStatusMessage();
	}

	public boolean isIMServ()
	{
		return mUser.isIMServ();
	}

	public boolean isSMS()
	{
		return mUser.isSMS();
	}

	public boolean isFacebook()
	{
		return mUser.isFacebook();
	}

	public boolean isGoogle()
	{
		return mUser.isGoogle();
	}

	/**
	 * A buddy of the app's own network, that is with the service "aim".
	 */
	public boolean isAIM()
	{
		// Case is ignored, so "AIM" also counts. A null service gives false.
		return User.AIM.equalsIgnoreCase(mUser.getService());
	}

	/**
	 * Small presence icon for the buddy's state. Blocked buddies show offline unless ignoreBlocked
	 * is set. "away" and "occupied" share the away icon, "idle" shows available, and "invisible",
	 * "offline", a missing state or any other state show offline. BuddyListProxy and Comparatives
	 * rank buddies by the returned id.
	 */
	public int getPresenceIconSmall(boolean ignoreBlocked)
	{
		// Blocking is checked before state, so a blocked buddy who is online still gets the
		// offline icon unless ignoreBlocked is set.
		if (mUser.isBlocked() && !ignoreBlocked)
		{
			return R.drawable.status_offline;
		}

		String state = mUser.getState();
		// State strings are compared with case, so "Online" falls through to the offline icon.
		if ("online".equals(state) || "idle".equals(state))
		{
			return R.drawable.status_available;
		}
		else if ("away".equals(state) || "occupied".equals(state))
		{
			return R.drawable.status_away;
		}
		else if ("mobile".equals(state))
		{
			return R.drawable.status_mobile;
		}
		return R.drawable.status_offline;
	}

	/**
	 * True while our own session is not online, or while the buddy shows the offline icon. IMs sent
	 * then go out as offline IMs.
	 */
	public boolean isOffline(Session session)
	{
		// A buddy with the mobile icon counts as reachable. With a null session the result is true
		// without looking at the buddy.
		return session == null || !session.isOnline() || getPresenceIconSmall(false) == R.drawable.status_offline;
	}

	public boolean isUnknown()
	{
		return mUnknown;
	}

	public void setUnknown(boolean unknown)
	{
		mUnknown = unknown;
	}

	public int getUnreadIMs()
	{
		return mUnreadIMs;
	}

	public void setUnreadIMs(int unreadIMs)
	{
		mUnreadIMs = unreadIMs;
	}

	public void incrementUnreadIMs()
	{
		mUnreadIMs++;
	}

	public void resetUnreadIMs()
	{
		mUnreadIMs = 0;
	}

	/**
	 * The live map of the groups this user is in, keyed by the group's name on the host.
	 */
	public HashMap<String, Group> getAttachedGroup()
	{
		return mAttachedGroup;
	}

	public void attachToGroup(Group group)
	{
		// Keyed by the group's label, so a second group with the same label replaces the first,
		// and attaching one group twice leaves a single entry.
		mAttachedGroup.put(group.getLabel(), group);
	}

	public void clearAttachedGroup()
	{
		mAttachedGroup.clear();
	}
}
