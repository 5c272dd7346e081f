/*
 * Builds a display model over a BuddyList. Each Group is wrapped in a GroupProxy and each User in
 * a UserProxy, and every user is also sorted into fixed pseudo groups: picnics for IMServ users,
 * and available, busy or offline by presence icon, with contacts as the union of the last three.
 * The constructor fills all of these, sorts them, carries over proxies still held by open
 * conversations, and then rebuilds the contacts group and the visible pseudo group list. Presence
 * changes go through moveUserToProperPseudoGroup. The getFiltered methods build a fresh instance
 * that shares the same UserProxy objects and place each match through that same path. The
 * "showGroups" and "showOfflineGrp" preferences decide what mPseudoGroupList exposes.
 */
package com.garrobex.mobile.aim.ui.data;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.BuddyList;
import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuddyListProxy
{
	/**
	 * Custom group proxies in buddy-list order; IMServ and picnic groups are dropped once their
	 * users are processed.
	 */
	private List<GroupProxy> mGroupProxyList = new ArrayList<GroupProxy>();
	/**
	 * Raw groups from the buddy list; updateblock walks these rather than the proxies.
	 */
	private List<Group> mGroupList = new ArrayList<Group>();
	/**
	 * Copy-on-write, so the unlocked iterations in isTempBuddy and getTempBuddyWithID never throw
	 * ConcurrentModificationException while an add or remove runs under the lock.
	 */
	private List<UserProxy> mTempBuddyList = new CopyOnWriteArrayList<UserProxy>();
	/**
	 * Unique ids of non-IMServ users, in first-seen order and without duplicates;
	 * getBuddyListUsers resolves them through mUserMap.
	 */
	private ArrayList<String> mBuddyListBuddyUniqueIdList = new ArrayList<String>();
	/**
	 * Non-IMServ users from non-picnic groups, each unique id at most once; searched linearly by
	 * isUserMemberOfBuddyList.
	 */
	private ArrayList<User> mBuddysOnBuddyList = new ArrayList<User>();
	/**
	 * Output buffer of getBuddyListUsers, cleared on every call, so callers always receive this
	 * same list instance.
	 */
	private ArrayList<User> mBuddyListUsers = new ArrayList<User>();
	/**
	 * One proxy per unique id, shared by every group the user appears in.
	 */
	private HashMap<String, UserProxy> mUserMap = new HashMap<String, UserProxy>();
	private boolean mShowCustom = true;
	private boolean mShowOfflineGroup = false;

	/**
	 * Fixed pseudo groups with resource labels; available, busy and offline are filled by
	 * addUserToSortByPresenceGroups, and contacts is rebuilt from them by updateContactsGroup.
	 */
	private GroupProxy mPicnicsGroup = new GroupProxy(true, Globals.sRes.getString(R.string.picnic_group_label), false);
	private GroupProxy mContactsGroup = new GroupProxy(true, Globals.sRes.getString(R.string.contacts_group_label), false);
	private GroupProxy mAvailableGroup = new GroupProxy(true, Globals.sRes.getString(R.string.available_group_label), true);
	private GroupProxy mBusyGroup = new GroupProxy(true, Globals.sRes.getString(R.string.busy_group_label), true);
	private GroupProxy mOfflineGroup = new GroupProxy(true, Globals.sRes.getString(R.string.offline_group_label), true);
	/**
	 * What the UI reads through getPseudoGroupCount and getPseudoGroupAt; updateSortByPseudoGroups
	 * rebuilds it from scratch.
	 */
	private List<GroupProxy> mPseudoGroupList = new ArrayList<GroupProxy>();

	/**
	 * IMServ users of the buddy list, searched by getUser when a direct map lookup fails.
	 */
	private List<User> mImServList;

	/**
	 * Used for filtered copies: with no groups loaded, this only reads the preferences and sets up
	 * the pseudo group list.
	 */
	public BuddyListProxy()
	{
		updateSortByPseudoGroups();
	}

	/**
	 * oldFacade may be null. When given, its proxies are reused, so objects held elsewhere, such
	 * as a conversation's buddy, stay the ones shown in the new lists.
	 */
	public BuddyListProxy(BuddyList buddyList, BuddyListProxy oldFacade)
	{
		// this() builds the pseudo list before any group exists; the updateSortByPseudoGroups call
		// at the end rebuilds it from the populated groups.
		this();
		mGroupList = buddyList.getGroups();
		mImServList = buddyList.getImServList(); 
		mBuddysOnBuddyList.clear();
		for (Group group : mGroupList)
		{
			if(group == null)
				continue;
			
			boolean isIMServGroup = false;
			// A group with a non-empty imServ field keeps proxies only for IMServ users; its other
			// users are recorded by id but skipped below.
			if(!StringUtil.isNullOrEmpty(group.imServ))
			{
				isIMServGroup = true;
			}
			GroupProxy gProxy = new GroupProxy(group);
			mGroupProxyList.add(gProxy);
			
			String groupName = gProxy.getLabel();
			if(!StringUtil.isNullOrEmpty(groupName))
			{
				if(StringUtil.equalsIgnoreCase(groupName, "Recent Buddies"))
				{
					gProxy.setLabel("Recent Contacts");
				}
				
			}
			List<User> userL = group.getUsers();
			boolean isPicnic = group.isImservGroup();
			for (User user : userL)
			{
				String uniqueId = user.getUniqueId();				
				// IMServ users never enter the id list or the membership list.
				if(!user.isIMServ())
				{
					if (!mBuddyListBuddyUniqueIdList.contains(uniqueId))
					{
						mBuddyListBuddyUniqueIdList.add(uniqueId);
					}
					// isPicnic comes from isImservGroup(), a separate test from the imServ field
					// above; users of picnic groups are kept out of mBuddysOnBuddyList.
					if(!isPicnic && !isUserMemberOfBuddyList(user))
						mBuddysOnBuddyList.add(user);
				}
				if(isIMServGroup && !user.isIMServ())
				{
					continue;
				}
				// A user listed in several groups reuses the proxy made for the first group, so
				// attachToGroup accumulates every group on one proxy.
				UserProxy userProxy = mUserMap.get(uniqueId);
				if (null == userProxy)
				{
					if(oldFacade != null)
					{
						userProxy = oldFacade.mUserMap.get(uniqueId);
					}
					if(userProxy == null)
					{
						userProxy = new UserProxy(user);
					}
					else
					{	
						// A reused proxy drops its old group attachments and takes the fresh
						// nickname and state; IMServ proxies also refresh their AIM and display
						// ids.
						userProxy.clearAttachedGroup();
						userProxy.getUser().setNickname(user.getNickname());
						userProxy.getUser().setState(user.getState());
						if(userProxy.getUser().isIMServ())
						{
							userProxy.getUser().setAimId(user.getAimId());
							userProxy.getUser().setDisplayId(user.getDisplayId());
							
						}
					}
				}
				userProxy.attachToGroup(group);
				addUserToSortByNameGroups(userProxy);
				// Placed with sort false because sort() runs once after the loop instead of once
				// per user.
				addUserToSortByPresenceGroups(userProxy, false);
				// hasUser keeps a user from entering the same custom group twice.
				if (!userProxy.isIMServ() && !gProxy.hasUser(uniqueId))
				{
					boolean addToGroup = false;
					if(mShowOfflineGroup)
					{
						// While the offline group is shown, only online users are put into buddy groups.
						int icon = userProxy.getPresenceIconSmall(false);
						if ((icon == R.drawable.status_available) || (icon == R.drawable.status_away) ||
							(icon == R.drawable.status_mobile))
						{
							addToGroup = true;
						}
					}
					else
					{
						addToGroup = true;
					}
					if(addToGroup)
					{
						gProxy.addUser(userProxy);
					}
				}
				mUserMap.put(uniqueId, userProxy);
			}
			// The group is removed only after its users were placed, so IMServ and picnic users
			// still reach the pseudo groups without the group being listed as custom.
			if(isIMServGroup || isPicnic)
			{
				mGroupProxyList.remove(gProxy);
			}
		}
		sort();
		if (null != oldFacade)
		{
			// The conversation list is copied so the loop iterates a snapshot rather than the
			// manager's live list.
			List<Conversation> oldConversations = Globals.getSession().getConversationManager().getConversationList();
			List<Conversation> conversations = new ArrayList<Conversation>();
			conversations.addAll(oldConversations);
			synchronized (this)
			{
				for (Conversation conversation : conversations)
				{
					UserProxy oldUserProxy = conversation.getBuddy();
					String key = null;
					if (null != oldUserProxy)
					{
						key = oldUserProxy.getUniqueId();
					}
					UserProxy found = mUserMap.get(key);
					// A conversation buddy no longer on the buddy list keeps its old proxy in the
					// map, detached from all groups, so getUser still finds it. A null key, from a
					// conversation with no buddy, finds nothing in either HashMap.
					if(found == null)
					{
						UserProxy oldProxy = oldFacade.mUserMap.get(key);
						if(oldProxy != null)
						{
							oldProxy.clearAttachedGroup();
							mUserMap.put(key, oldProxy);
						}
					}
				}
			}
		}

		// Order matters: contacts is built from the presence groups, and the pseudo list is built
		// last from the final custom groups.
		updateMostPopularList();
		updateContactsGroup();
		updateSortByPseudoGroups();
	}

	private void updateMostPopularList()
	{}

	/**
	 * Rebuilds contacts as available users, then busy, then offline. Clearing first keeps repeated
	 * calls from duplicating users, and the result is never sorted as a whole, so that order is
	 * kept.
	 */
	private void updateContactsGroup()
	{
		if(mContactsGroup != null)
		{
			mContactsGroup.clear();
			if(mAvailableGroup != null)
			{
				for(UserProxy user: mAvailableGroup.getUsers())
				{
					mContactsGroup.addUser(user);
				}
			}
			if(mBusyGroup != null)
			{
				for(UserProxy user: mBusyGroup.getUsers())
				{
					mContactsGroup.addUser(user);
				}
			}			
			if(mOfflineGroup != null)
			{
				for(UserProxy user: mOfflineGroup.getUsers())
				{
					mContactsGroup.addUser(user);
				}
			}
		}
	}


	/**
	 * Sorts every group except contacts, whose order comes from updateContactsGroup.
	 */
	public void sort()
	{
		if (mPicnicsGroup != null)
		{
			mPicnicsGroup.sort();
		}
		if (mAvailableGroup != null)
		{
			mAvailableGroup.sort();
		}
		if (mBusyGroup != null)
		{
			mBusyGroup.sort();
		}
		if (mOfflineGroup != null)
		{
			mOfflineGroup.sort();
		}
		for (GroupProxy group : mGroupProxyList)
		{
			if (group != null)
			{
				group.sort();
			}
		}
	}

	/**
	 * Marks a user blocked and takes them out of their custom groups when blockedBuddies maps
	 * their AIM id to a value above 0. A missing or zero value leaves the flag unchanged.
	 */
	public void updateblock(HashMap<String, Integer> blockedBuddies)
	{
		int mGroupListSize = mGroupList.size();
		for (int GroupCount = 0; GroupCount < mGroupListSize; GroupCount++)
		{
			Group group = mGroupList.get(GroupCount);
			List<User> userList = group.getUsers();
			int userListSize = userList.size();
			for (int UserCount = 0; UserCount < userListSize; UserCount++)
			{
				User user = userList.get(UserCount);
				String uniqueId = user.getUniqueId();
				UserProxy userProxy = mUserMap.get(uniqueId);
				if (null == userProxy)
				{
					// A user absent from the map gets a new proxy here, which is then stored
					// below.
					userProxy = new UserProxy(user);
				}

				if (null != blockedBuddies.get(userProxy.getUser().getAimId()))
				{
					if (blockedBuddies.get(userProxy.getUser().getAimId()) > 0)
					{
						userProxy.getUser().setBlocked(true);
						removeUserFromAttachedGroups(userProxy);
					}
				}
				// The proxy is stored under the lowercased, trimmed id; for an id such as "Bob",
				// the entry "bob" is added and the "Bob" entry stays.
				uniqueId = uniqueId.toLowerCase().trim();
				mUserMap.put(uniqueId, userProxy);
			}
		}
	}

	/**
	 * Registers the user if new, then re-places them: IMServ users go to picnics; others are
	 * re-checked in each custom group whose host label is a key of their attached-group map.
	 * Finally the presence groups and contacts are updated.
	 */
	private void moveUserToProperPseudoGroup(UserProxy userProxy)
	{
		if ((null == userProxy) || (null == mUserMap))
		{
			return;
		}
		String uniqueId = userProxy.getUniqueId();
		if (StringUtil.isNullOrEmpty(uniqueId))
		{
			return;
		}
		if (!mUserMap.containsKey(uniqueId))
		{
			mUserMap.put(uniqueId, userProxy);
		}
		boolean sortBuddyGroups = false;
		
		if (userProxy.isIMServ())
		{
			if (!mPicnicsGroup.hasUser(uniqueId))
			{
				mPicnicsGroup.addUser(userProxy);
				mPicnicsGroup.sort();
			}
		}
		else
		{
			HashMap<String, Group> attachedGroup = userProxy.getAttachedGroup();
			for (GroupProxy group : mGroupProxyList)
			{
				if (group == null)
				{
					continue;
				}
				
				String groupName = group.getHostLabel();
				// Attached groups are keyed by name and matched against the proxy's host label.
				if (attachedGroup.containsKey(groupName))
				{
					if(mShowOfflineGroup)
					{
						// While the offline group is shown, offline users are taken out of buddy groups.
						int icon = userProxy.getPresenceIconSmall(false);
						if ((icon == R.drawable.status_available) || (icon == R.drawable.status_away) ||
							(icon == R.drawable.status_mobile))
						{
							group.addUser(userProxy);
							sortBuddyGroups = true;
						}
						else
						{
							group.removeUser(userProxy);
							sortBuddyGroups = true;
						}
					}
					else
					{
						group.addUser(userProxy);
						sortBuddyGroups = true;
					}
				}
			}
		}
		// Custom groups are resorted at most once per call, however many changed.
		if(sortBuddyGroups)
		{
			for (GroupProxy group : mGroupProxyList)
			{
				if(group != null)
					group.sort();
			}
		}
		addUserToSortByPresenceGroups(userProxy, true);
		updateContactsGroup();
	}

	/**
	 * Re-places the user first, which may add them to custom groups, and then removes them from
	 * every attached custom group. The net effect is presence groups only. For a null proxy both
	 * steps return early.
	 */
	public void removeUserFromAttachedGroups(UserProxy userProxy)
	{
		moveUserToProperPseudoGroup(userProxy);
		
		if (userProxy == null)
		{
			return;
		}

		HashMap<String, Group> attachedGroup = userProxy.getAttachedGroup();
		for (GroupProxy group : mGroupProxyList)
		{
			if(group == null)
				continue;
			
			String groupName = group.getHostLabel();
			if (attachedGroup.containsKey(groupName))
			{
				group.removeUser(userProxy);
			}
		}
	}

	/**
	 * Requires a non-empty AIM id. After re-placement, addUser is called only on attached groups
	 * that already report hasUser for that AIM id, and then every group is resorted.
	 */
	public void addUserToAttachedGroups(UserProxy userProxy)
	{
		moveUserToProperPseudoGroup(userProxy);
		if((userProxy == null) || (StringUtil.isNullOrEmpty(userProxy.getAimId())))
		{
			return;
		}

		String aimId = userProxy.getAimId();
		HashMap<String, Group> attachedGroup = userProxy.getAttachedGroup();
		for (GroupProxy group : mGroupProxyList)
		{
			if(group == null)
				continue;
			
			String groupName = group.getHostLabel();
			if (attachedGroup.containsKey(groupName))
			{
				if (group.hasUser(aimId))
				{
					group.addUser(userProxy);
				}
			}
		}
		sort();
	}

	public int getPseudoGroupCount()
	{
		return (mPseudoGroupList != null) ? mPseudoGroupList.size() : 0;
	}

	/**
	 * Out-of-range indexes return null; with 3 pseudo groups, index 3 or -1 gives null.
	 */
	public GroupProxy getPseudoGroupAt(int index)
	{
		return ((mPseudoGroupList != null) && (index >= 0) && (index < mPseudoGroupList.size())) ? mPseudoGroupList.get(index) : null;
	}

	/**
	 * Returns all custom group proxies.
	 */
	public List<GroupProxy> getGroupList()
	{
		return mGroupProxyList;
	}

	/**
	 * Returns all user proxies keyed by unique id.
	 */
	public HashMap<String, UserProxy> getUserMap()
	{
		return mUserMap;
	}

	public int getUserCount()
	{
		return (mUserMap != null) ? mUserMap.size() : 0;
	}

	public void updateBuddy(UserProxy userProxy)
	{
		moveUserToProperPseudoGroup(userProxy);
	}

	/**
	 * Tries the map first. On a miss, finds the first IMServ user whose AIM id equals uniqueId
	 * ignoring case and returns the proxy stored under that user's IMServ id, which may be null;
	 * later entries are not checked.
	 */
	public UserProxy getUser(String uniqueId)
	{
		UserProxy userProxy = ((mUserMap != null) && (!StringUtil.isNullOrEmpty(uniqueId))) ? mUserMap.get(uniqueId) : null;
		if(userProxy == null && mImServList != null)
		{
			int IMServListSize = mImServList.size();
			
			for(int listSize = 0; listSize < IMServListSize; listSize++)
			{
				User imServUser = mImServList.get(listSize);
				if(imServUser != null)
				{
					String aimId = imServUser.getAimId();
					String imServId = imServUser.getImServID();
					if(StringUtil.equalsIgnoreCase(aimId, uniqueId))
					{
						UserProxy imServUserProxy = (mUserMap != null && !StringUtil.isNullOrEmpty(imServId)) ? mUserMap.get(imServId) : null;
						return imServUserProxy;
					}
				}
			}
		}
		return userProxy;
	}
	
	/**
	 * Returns the number of users on the buddy list with the same service as serviceName
	 */
	public int getUsersCountByService(String serviceName)
	{
		int count = 0;
		for (UserProxy u : mUserMap.values())
		{
			if (u.getUser().getService().equals(serviceName))
			{
				++count;
			}

		}
		return count;
	}
	
	/**
	 * Lowercased, trimmed substring match on the nickname, then on the display id. For example,
	 * "Al" becomes "al" and matches the nickname "Sally". Group chat excludes Facebook, Google and
	 * IMServ users.
	 */
	private boolean isMatch(UserProxy user, String filterStr, boolean forGroupChat)
	{
		
		boolean match = false;
		if (user == null)
			return false;
		
		if (filterStr != null)
		{							
			filterStr = filterStr.trim().toLowerCase();
		}
			
		if(forGroupChat)
		{
			if (user != null && (user.isFacebook() || user.isGoogle() || user.isIMServ()))
			{
				return false;
			}
		}			
			
		if(!StringUtil.isNullOrEmpty(user.getNickname()))
		{
			match = user.getNickname().toLowerCase().contains(filterStr);
		}
		if(!match && !StringUtil.isNullOrEmpty(user.getDisplayId()))
		{
			match = user.getDisplayId().toLowerCase().contains(filterStr);				
		}
		
		return match;
	}
	
	/**
	 * Matches are placed in filteredList through its own moveUserToProperPseudoGroup; the proxies
	 * themselves are shared, not copied.
	 */
	private void filterHelper(GroupProxy group, String filterStr, boolean forGroupChat, BuddyListProxy filteredList)
	{
		if(group == null || filteredList == null)
			return;
		int size = group.getUserCount();
		for (int i = 0; i < size; i++)
		{			
			UserProxy userProxy = group.getUserAt(i);
			if(isMatch(userProxy, filterStr, forGroupChat))
			{
				filteredList.moveUserToProperPseudoGroup(userProxy);
			}
		}
	}
	
	/**
	 * Searches picnics and contacts, so matches land in the copy's picnic, presence and contacts
	 * groups. Empty pseudo groups are removed walking backwards, so each removal shifts only
	 * indexes already visited.
	 */
	public BuddyListProxy getFilteredList(String filterStr, boolean forGroupChat)
	{
		BuddyListProxy filteredList = new BuddyListProxy();			
		filterHelper(mPicnicsGroup, filterStr, forGroupChat, filteredList);
		filterHelper(mContactsGroup, filterStr, forGroupChat, filteredList);		
		
		for(int i = filteredList.mPseudoGroupList.size() - 1; i >= 0; i--)
		{
			GroupProxy group = filteredList.mPseudoGroupList.get(i);
			if(group == null)
				continue;
			if(group.getUserCount() == 0)
			{
				filteredList.mPseudoGroupList.remove(group);
			}			
		}
		return filteredList;
	}
	
	public BuddyListProxy getFilteredContactsList(String filterStr, boolean forGroupChat)
	{
		BuddyListProxy filteredList = new BuddyListProxy();			
		filterHelper(mContactsGroup, filterStr, forGroupChat, filteredList);
		
		for(int i = filteredList.mPseudoGroupList.size() - 1; i >= 0; i--)
		{
			GroupProxy group = filteredList.mPseudoGroupList.get(i);
			if(group == null)
				continue;
			if(group.getUserCount() == 0)
			{
				filteredList.mPseudoGroupList.remove(group);
			}			
		}
		return filteredList;
	}
	
	/**
	 * Copies the group proxies first so placement finds custom groups with matching host labels.
	 * The offline group is searched only while it is shown, and the copy's pseudo list is rebuilt
	 * before empty groups are dropped.
	 */
	public BuddyListProxy getFilteredBuddyGroupsList(String filterStr, boolean forGroupChat)
	{
		BuddyListProxy filteredList = new BuddyListProxy();
		filteredList.initGroupProxyList(mGroupProxyList);

		for(GroupProxy group : mGroupProxyList)
		{
			filterHelper(group, filterStr, forGroupChat, filteredList);
		}
		if(mShowOfflineGroup)
		{
			filterHelper(mOfflineGroup, filterStr, forGroupChat, filteredList);
		}
		filteredList.updateSortByPseudoGroups();
		for(int i = filteredList.mPseudoGroupList.size() - 1; i >= 0; i--)
		{
			GroupProxy group = filteredList.mPseudoGroupList.get(i);
			if(group == null)
				continue;
			if(group.getUserCount() == 0)
			{
				filteredList.mPseudoGroupList.remove(group);
			}			
		}

		return filteredList;
	}
	
	/**
	 * Searches only the picnics group; matches land in the copy's picnics group, reachable through
	 * getPicnicsGroup.
	 */
	public BuddyListProxy getFilteredListWithGroupChats(String filterStr, boolean forGroupChat)
	{
		BuddyListProxy filteredList = new BuddyListProxy();			
		filterHelper(mPicnicsGroup, filterStr, forGroupChat, filteredList);
		
		for(int i = filteredList.mPseudoGroupList.size() - 1; i >= 0; i--)
		{
			GroupProxy group = filteredList.mPseudoGroupList.get(i);
			if(group == null)
				continue;
			if(group.getUserCount() == 0)
			{
				filteredList.mPseudoGroupList.remove(group);
			}			
		}
		return filteredList;
	}
	
	/**
	 * Label of the first Google group, or "" when there is none.
	 */
	public String getGoogleGroupName()
	{
		for (GroupProxy group :mGroupProxyList )
		{
			if(group == null)
				continue;
			if(group.isGoogle())
			{
				return group.getLabel();
			}
		}
		return "";
	}

	/**
	 * Adds and removes share the lock, while reads rely on the copy-on-write list.
	 */
	public void AddTempBuddyToList(UserProxy tempUser)
	{
		synchronized (this)
		{
			mTempBuddyList.add(tempUser);
		}
	}

	public void removeTempBuddyFromList(List<UserProxy> buddy)
	{
		synchronized (this)
		{
			for (UserProxy user : buddy)
			{
				mTempBuddyList.remove(user);
			}
		}
	}

	public List<UserProxy> getTempBuddies()
	{
		return mTempBuddyList;
	}

	public boolean isTempBuddy(String imstr)
	{

		Iterator<UserProxy> buddyListIterator = mTempBuddyList.iterator();

		while (buddyListIterator.hasNext())
		{
			UserProxy tempBuddy = buddyListIterator.next();
			// Case-insensitive AIM id match; the first match wins.
			if (tempBuddy.getAimId().equalsIgnoreCase(imstr))
			{

				return true;
			}
		}
		return false;
	}

	public UserProxy getTempBuddyWithID(String imstr)
	{
		Iterator<UserProxy> buddyListIterator = mTempBuddyList.iterator();

		while (buddyListIterator.hasNext())
		{
			UserProxy tempBuddy = buddyListIterator.next();
			if (tempBuddy.getAimId().equalsIgnoreCase(imstr))
			{
				return tempBuddy;
			}
		}
		return null;
	}

	public UserProxy updateTempBuddy(UserProxy buddy, User user)
	{
		buddy.setUser(user);
		return buddy;
	}

	public List<User> getImServList()
	{
		return mImServList;
	}

	/**
	 * Rebuilt from the id list on every call, skipping ids with no proxy in the map.
	 */
	public ArrayList<User> getBuddyListUsers()
	{
		mBuddyListUsers.clear();
		for (String uniqueId : mBuddyListBuddyUniqueIdList)
		{
			UserProxy userProxy = mUserMap.get(uniqueId);
			if (userProxy != null)
			{
				mBuddyListUsers.add(userProxy.getUser());
			}
		}
		return mBuddyListUsers;
	}
	
	/**
	 * Linear, case-sensitive comparison of unique ids.
	 */
	public boolean isUserMemberOfBuddyList(User user)
	{
		for (User buddy : mBuddysOnBuddyList)
		{
			if(buddy.getUniqueId().equals(user.getUniqueId()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only IMServ users are handled; every other user is left unchanged.
	 */
	private void addUserToSortByNameGroups(UserProxy userProxy)
	{
		if (userProxy.isIMServ())
		{
			if (!mPicnicsGroup.hasUser(userProxy.getUniqueId()))
			{
				mPicnicsGroup.addUser(userProxy);
			}
			return;
		}
		
	}
	
	/**
	 * Available or mobile goes to available, away to busy, and anything else to offline; the user
	 * is removed from the other two. A group is sorted only when sort is true and the user was
	 * newly added to it.
	 */
	private void addUserToSortByPresenceGroups(UserProxy userProxy, boolean sort)
	{
		if(userProxy != null && !userProxy.isIMServ())
		{
			int icon = userProxy.getPresenceIconSmall(false);
			if ((icon == R.drawable.status_available) || (icon == R.drawable.status_mobile))
			{
				if (!mAvailableGroup.hasUser(userProxy.getUniqueId()))
				{
					mAvailableGroup.addUser(userProxy);
					if(sort)
					{
						mAvailableGroup.sort();
					}
				}
				if (mOfflineGroup.hasUser(userProxy.getUniqueId()))
				{
					mOfflineGroup.removeUser(userProxy);
				}
				if(mBusyGroup.hasUser(userProxy.getUniqueId()))
				{
					mBusyGroup.removeUser(userProxy);
				}
								
			}
			else if (icon == R.drawable.status_away)
			{
				if(!mBusyGroup.hasUser(userProxy.getUniqueId()))
				{
					mBusyGroup.addUser(userProxy);
					if(sort)
					{
						mBusyGroup.sort();
					}
				}
				if(mAvailableGroup.hasUser(userProxy.getUniqueId()))
				{
					mAvailableGroup.removeUser(userProxy);
				}	
				if (mOfflineGroup.hasUser(userProxy.getUniqueId()))
				{
					mOfflineGroup.removeUser(userProxy);
				}
				
			}
			else 
			{
				if (!mOfflineGroup.hasUser(userProxy.getUniqueId()))
				{
					mOfflineGroup.addUser(userProxy);
					if(sort)
					{
						mOfflineGroup.sort();
					}
				}
				if(mAvailableGroup.hasUser(userProxy.getUniqueId()))
				{
					mAvailableGroup.removeUser(userProxy);
				}	
				if(mBusyGroup.hasUser(userProxy.getUniqueId()))
				{
					mBusyGroup.removeUser(userProxy);
				}
				
			}
		}
		
	}
	
	public void updateSortByPseudoGroups()
	{			
		Integer showGroups;
		try
		{
			// Without a session the lookup throws NullPointerException and the value falls back to
			// -2; only 1 turns an option on.
			showGroups = Globals.getSession().getPreferenceManager().getPreference("showGroups");
		}
		catch (NullPointerException e)
		{
			showGroups = -2;
		}
		
		mShowCustom = (showGroups == 1);

		Integer showOfflineGrp;
		try
		{
			showOfflineGrp = Globals.getSession().getPreferenceManager().getPreference("showOfflineGrp");
		}
		catch (NullPointerException e)
		{
			showOfflineGrp = -2;
		}
		mShowOfflineGroup = showOfflineGrp == 1;
		
		
		mPseudoGroupList.clear();
		
		// Contacts-only mode shows a single group.
		if(!mShowCustom)		
		{
			mPseudoGroupList.add(mContactsGroup);
			
		}
		else
		{
			
			// Custom groups plus the offline group: offline users are pulled out of the custom
			// groups, so they appear only under offline.
			if(mShowOfflineGroup)
			{
				for (GroupProxy group : mGroupProxyList)
				{
					if(group != null)
					{
						mPseudoGroupList.add(group);
					}
				}
				if(mOfflineGroup != null)
				{
					mPseudoGroupList.add(mOfflineGroup);			
					int size = mOfflineGroup.getUserCount();
					for (int i = 0; i < size; i++)
					{
						UserProxy userProxy = mOfflineGroup.getUserAt(i);			
		
						HashMap<String, Group> attachedGroup = userProxy.getAttachedGroup();
						for (GroupProxy group : mGroupProxyList)
						{
							if (group == null)
							{
								continue;
							}
							
							String groupName = group.getHostLabel();
						
							if (attachedGroup.containsKey(groupName))
							{
								group.removeUser(userProxy);
							}
						}
					}				
				}
				
			}
			else
			{
				// Offline users are put back into every custom group whose label is one of their
				// attached groups.
				for (GroupProxy group : mGroupProxyList)
				{
					if(group != null)
					{
						mPseudoGroupList.add(group);					
					}
				}
				if(mOfflineGroup != null)
				{
					int size = mOfflineGroup.getUserCount();
					for (int i = 0; i < size; i++)
					{
						UserProxy userProxy = mOfflineGroup.getUserAt(i);			
		
						HashMap<String, Group> attachedGroup = userProxy.getAttachedGroup();
						for (GroupProxy group : mGroupProxyList)
						{
							if (group == null)
							{
								continue;
							}
							
							String groupName = group.getLabel();
						
							if (attachedGroup.containsKey(groupName))
							{
								group.addUser(userProxy);
							}
						}
					}				
				}
				
			}
			// Memberships may have changed, so all custom groups are resorted.
			for(GroupProxy group : mGroupProxyList)
			{
				if(group != null)
					group.sort();
			}			
		}		
	}
	
	public boolean getShowCustomGroups()
	{
		return mShowCustom;
	}
	
	public GroupProxy getPicnicsGroup()
	{
		return mPicnicsGroup;
	}
	public GroupProxy getContactsGroup()
	{
		return mContactsGroup;
	}
	public List<GroupProxy> getCustomGroups()
	{
		return mGroupProxyList;
		
	}

	/**
	 * Each proxy is copied through GroupProxy's copy constructor; a null or empty list adds
	 * nothing.
	 */
	public void initGroupProxyList(List<GroupProxy> groupProxyList)
	{
		if(groupProxyList != null && groupProxyList.size() > 0)
		{
			for (GroupProxy gProxy : groupProxyList)
			{
				GroupProxy groupProxy = new GroupProxy(gProxy);
				mGroupProxyList.add(groupProxy);
			}
		}
	}
	
	/**
	 * Adds the given group's users to this offline group without sorting it.
	 */
	public void initOfflineGroup(GroupProxy offlineGroup)
	{
		if(offlineGroup != null && offlineGroup.getUserCount() > 0)
		{
			for (UserProxy user : offlineGroup.getUsers())
			{
				mOfflineGroup.addUser(user);
			}
		}
	}
	
}
