/*
 * Turns a buddy list into display groups of user proxies plus an offline group, keeping one proxy
 * per AIM id in a shared map. The rebuilding constructor reuses proxies from a previous facade, so
 * per-buddy state survives a refresh. Block updates and group moves then edit the same group lists
 * in place, and moves end with a resort. Filtering builds a new facade that holds only the groups
 * left with matches.
 */
package com.garrobex.mobile.aim.ui.data;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.Session2;
import com.garrobex.mobile.data.BuddyList;
import com.garrobex.mobile.data.Group;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BuddyListFacade
{
	private List<GroupProxy>					mGroupProxy	= new ArrayList<GroupProxy>();
	private List<Group>							mGroup		= new ArrayList<Group>();
	/**
	 * One proxy per AIM id, shared by every group the user belongs to.
	 */
	private HashMap<String, UserProxy>			mBuddies	= new HashMap<String, UserProxy>();
	private GroupProxy							mOfflineGroup;
	
	/**
	 * The offline group is created here but not put in mGroupProxy.
	 */
	public BuddyListFacade()
	{
		mOfflineGroup = new GroupProxy();
		mOfflineGroup.setOffline(true);
		mOfflineGroup.setLabel(Globals.sRes.getString(R.string.offline));
	}
	
	public BuddyListFacade(BuddyList buddylst, BuddyListFacade old)
	{
		mOfflineGroup = new GroupProxy();
		mOfflineGroup.setOffline(true);
		mOfflineGroup.setLabel(Globals.sRes.getString(R.string.offline));
		List<UserProxy> offlineFrnd = mOfflineGroup.getUsers();
	
		mGroup = buddylst.getGroups();
		for (int i = 0; i < mGroup.size(); i++)
		{
			Group group = mGroup.get(i);
			GroupProxy proxy = new GroupProxy(group);
			proxy.setOffline(false);
			mGroupProxy.add(proxy);
			List<UserProxy> onlineFrnd = proxy.getUsers();
			List<User> frnd = group.getUsers();
			int size = frnd.size();
			for (int j = 0; j < size; j++)
			{
				User user = frnd.get(j);
				// A user already seen in an earlier group reuses that proxy. Otherwise the old
				// facade's proxy is taken and given the new nickname and state, so anything kept
				// on the proxy outlives the rebuild.
				UserProxy bdyinfo = mBuddies.get(user.getAimId());
				if (bdyinfo == null)
				{
					if (old != null)
					{
						bdyinfo = old.mBuddies.get(user.getAimId());
					}
					if (bdyinfo == null)
					{
						bdyinfo = new UserProxy(user);
					}
					else
					{
						bdyinfo.getUser().setNickname(user.getNickname());
						bdyinfo.getUser().setState(user.getState());						
					}
				}
				bdyinfo.addGroup(group);
				// Google buddies in state unknown go offline. Offline or blocked users go offline
				// only the first time their id is seen, so a user in two groups appears there
				// once. Everyone else is listed in this group.
				if (bdyinfo.isGoogle() && user.getState().equalsIgnoreCase("unknown"))
				{
					offlineFrnd.add(bdyinfo);
				}
				else if (user.getState().equalsIgnoreCase("offline") || user.getBlocked())
				{
					if (!mBuddies.containsKey(user.getAimId()))
					{
						offlineFrnd.add(bdyinfo);
					}
				}
				else
				{
					onlineFrnd.add(bdyinfo);
				}
				mBuddies.put(user.getAimId(), bdyinfo);
			}
		}
		// Appended after every real group, so offline buddies show last.
		mGroupProxy.add(mOfflineGroup);
		sort();
		// A buddy with an open conversation who dropped out of the new list keeps the old proxy in
		// the map, so lookups by id still find them.
		if (old != null)
		{
			List<Conversation> list = ((Session2)Globals.getSession2()).getConversationManager().getConversationList();
			for (Conversation conv : list)
			{
				String key = conv.getBuddy().getUser().getAimId();
				UserProxy user = mBuddies.get(key);
				if (user == null)
				{
					user = old.mBuddies.get(key);
					if (user != null)
					{
						mBuddies.put(key, user);
					}
				}
			}
		}
	}

	public void sort()
	{
		if (mGroupProxy != null)
		{
			int size = mGroupProxy.size();
			for (int i = 0; i < size; i++)
			{
				GroupProxy proxy = mGroupProxy.get(i);
	
				if (proxy != null)
				{
					proxy.sortBuddiesInGroup();
				}
	
			}
		}
	}

	/**
	 * Users whose count in blockList is above zero are marked blocked and moved offline. For
	 * example, {"bob": 2} blocks bob, while {"bob": 0} leaves him alone. Users with no proxy get a
	 * new one, which is stored either way.
	 */
	public void updateblock(HashMap<String, Integer> blockList)
	{
		for (int i = 0; i < mGroup.size(); i++)
		{
			Group group = mGroup.get(i);
			List<User> frnd = group.getUsers();
			int size = frnd.size();
			for (int j = 0; j < size; j++)
			{
				User user = frnd.get(j);
				UserProxy bdyinfo = mBuddies.get(user.getAimId());
				if (bdyinfo == null)
				{
					bdyinfo = new UserProxy(user);

				}

				if (blockList.get(bdyinfo.getUser().getAimId()) != null && blockList.get(bdyinfo.getUser().getAimId()) > 0)
				{
					bdyinfo.getUser().setBlocked(true);
					removeFromGroup(bdyinfo);

				}
				mBuddies.put(user.getAimId(), bdyinfo);
			}
		}
	}

	/**
	 * Adds the buddy once to the offline group and resorts it. Then removes the buddy from each
	 * group whose label is a key in the attachment map.
	 */
	public void removeFromGroup(UserProxy bdyinfo)
	{
		HashMap<String, Group> map = bdyinfo.getAttachedGroup();
		for (int i = 0; i < mGroupProxy.size(); i++)
		{
			String Groupname = mGroupProxy.get(i).getLabel();
			if (mGroupProxy.get(i).isOffline() && !mGroupProxy.get(i).getUsers().contains(bdyinfo))
			{
				mGroupProxy.get(i).getUsers().add(bdyinfo);
				Collections.sort(mGroupProxy.get(i).getUsers());
			}
			if (map.containsKey(Groupname))
			{
				mGroupProxy.get(i).getUsers().remove(bdyinfo);
			}
		}
	}

	/**
	 * Drops the buddy from the offline group and adds them to each attached group they are not
	 * already in, then resorts every group.
	 */
	public void addToGroup(UserProxy bdyinfo)
	{
		HashMap<String, Group> map = bdyinfo.getAttachedGroup();
		for (int i = 0; i < mGroupProxy.size(); i++)
		{
			String Groupname = mGroupProxy.get(i).getLabel();
			if (mGroupProxy.get(i).isOffline())
			{
				mGroupProxy.get(i).getUsers().remove(bdyinfo);
				
			}
			if (map.get(Groupname) != null && !mGroupProxy.get(i).getUsers().contains(bdyinfo))
			{
				
				mGroupProxy.get(i).getUsers().add(bdyinfo);
			}
		}
		sort();
	}
	
	public List<GroupProxy> getGroupProxy()
	{
		return mGroupProxy;
	}
	
	public List<Group> getGroup()
	{
		return mGroup;
	}
	
	public HashMap<String, UserProxy> getBuddies()
	{
		return mBuddies;
	}
	
	public void updateBuddy(UserProxy buddy)
	{
		mBuddies.put(buddy.getUser().getAimId(), buddy);
	}
	
	public UserProxy getBuddy(String id)
	{
		return mBuddies.get(id);
	}
	
	public GroupProxy getOfflineGroup()
	{
		return mOfflineGroup;
	}
	
	public int getUsersCountByService(String name)
	{
		int count = 0;
		Collection<UserProxy> list = mBuddies.values();
		for (UserProxy u : list)
		{
			if (u.getUser().getService().equals(name))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Matches case-insensitive substrings of the nickname, then the display id, so the filter
	 * "Ann" matches "Joanna". Matches from online groups are placed by their attached groups
	 * unless their state is exactly "offline". Matches from the offline group go to the new
	 * offline group.
	 */
	public BuddyListFacade getFilteredList(String filter)
	{
		filter = filter.toLowerCase();
		BuddyListFacade temp = new BuddyListFacade();
		for (GroupProxy group_proxy : mGroupProxy)
		{
			GroupProxy group = new GroupProxy(group_proxy);
			group.setOffline(group_proxy.isOffline());
			temp.mGroupProxy.add(group);
		}

		List<UserProxy> offline = temp.mOfflineGroup.getUsers();
		for (GroupProxy group_proxy : mGroupProxy)
		{

			List<UserProxy> users = group_proxy.getUsers();
			for (int i = 0; i < users.size(); i++)
			{
				boolean bMatch = false;
				User user = users.get(i).getUser();
				if (!StringUtils.isNullOrEmpty(user.getNickname()))
				{
					bMatch = user.getNickname().toLowerCase().contains(filter);
				}

				if (!bMatch && !StringUtils.isNullOrEmpty(user.getDisplayId()))
				{
					bMatch = user.getDisplayId().toLowerCase().contains(filter);
				}

				if (bMatch)
				{
					if (!group_proxy.isOffline())
					{
						if (!user.getState().equals("offline"))
						{
							temp.addToGroup(users.get(i));
						}
					}
					else
					{
						offline.add(users.get(i));
					}
				}
			}

		}

		// Keeps only non-empty groups, with the offline group last.
		BuddyListFacade matched = new BuddyListFacade();
		for (GroupProxy group_proxy : temp.mGroupProxy)
		{
			if (group_proxy.getUsers().size() > 0)
			{
				matched.mGroupProxy.add(group_proxy);
			}
		}

		if (temp.mOfflineGroup.getUsers().size() > 0)
		{
			matched.mGroupProxy.add(temp.mOfflineGroup);
		}
		return matched;
	}
}
