/*
 * Wraps an optional Group for display, with a label that can override the group's own and a set of
 * UserProxy entries held in both an ordered list and a map keyed by AIM ID. addUser and removeUser
 * change both structures together, so each ID appears at most once. getUsers exposes the list, and
 * sort orders it in place using settings read from the global session.
 */
package com.garrobex.mobile.aim.ui.data;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.utils.Comparatives;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GroupProxy 
{
	
	 /** The data */
    private Group mGroup;
    /**
     * When sorting by name, true picks the label-only comparator instead of the default user
     * comparator.
     */
    private boolean mSortByPresenceGroup;
    private boolean mIsPseudoGroup;

    /** Fast access to buddy data */
    private List<UserProxy>			mUserList = new ArrayList<UserProxy>();
	/**
	 * Mirrors mUserList, keyed by AIM ID, for lookup and duplicate checks.
	 */
	private HashMap<String, UserProxy> mUserMap = new HashMap<String, UserProxy>();
    
    /** Override the label, otherwise group name is used */
    private String mLabel;

    public GroupProxy() {

	}

    /**
     * Proxy for the specified group
     * 
     * @param group
     *            Group to proxy
     */
    public GroupProxy(Group group)
    {
        mGroup = group;
        if(mGroup != null)
        {
            mLabel = group.getLabel();
            
        }
    }
    
    
    /**
     * Copies only the label and the wrapped group; the new proxy starts with no users and both
     * flags false.
     */
    public GroupProxy(GroupProxy group)
    {
        if(group != null)
        {
            mLabel = group.getLabel();
            mGroup = group.mGroup;
           
        }
    }

    public GroupProxy(boolean isPseudoGroup, String label, boolean sortByPresenceGroup)
    {
    	this();
    	mIsPseudoGroup = isPseudoGroup;
    	mLabel = label;
    	mSortByPresenceGroup = sortByPresenceGroup;
    }
    
    /**
     * Get the group's label
     * 
     * @return Group label
     */
    public String getLabel() 
    {
        // An explicit label wins; otherwise the wrapped group's label is used, and null is
        // returned when neither exists.
        return mLabel != null ? mLabel : ((mGroup != null) ? mGroup.getLabel() : null);
    }

    /**
     * Uses only the explicit label, never the group's. "Recent Contacts" in any letter case maps
     * to "Recent Buddies", and a null or empty label returns null.
     */
    public String getHostLabel() 
    {
        if(!StringUtil.isNullOrEmpty(mLabel))
        {
            if(StringUtil.equalsIgnoreCase(mLabel, "Recent Contacts"))
                return "Recent Buddies";
            
            return mLabel;
        }
        
        return null;
    }
    
    public void setLabel(String label) 
    {
        mLabel = label;
    }
    
    /**
     * Get the group's buddy list
     * 
     * @return List of all buddies in the group
     */
    public List<UserProxy> getUsers() 
    {
        return mUserList;
    }

    /**
     * Get number of users in group
     * 
     * @return User count
     */
    public int getUserCount() 
    {
        return (mUserList != null) ? mUserList.size() : 0;
       
    }

    public boolean isFacebook()
    {
    	return mGroup != null ? mGroup.isFacebook() : false;
    }
    
    public boolean isGoogle()
    {
        return mGroup != null ? mGroup.isGoogle() : false;
    }
    
    public void setIsPseudoGroup(boolean isPseudoGroup)
    { 
    	mIsPseudoGroup = isPseudoGroup;
    }
    
    public boolean isPseudoGroup()
    {
    	return mIsPseudoGroup;
    }
    
    public UserProxy getUserAt(int index) 
    {
        
        return (mUserList != null && (index >= 0 && index < mUserList.size())) ? mUserList.get(index) : null;
    }

    public boolean hasUser(String userAimId)
    {
        return (mUserMap != null) ? mUserMap.containsKey(userAimId) : false;
    }
    
    /**
     * Users with a null or empty AIM ID are ignored. Adding an ID that is already present drops
     * the old entry from both structures and appends the new one, so a re-added user moves to the
     * end of the list.
     */
    public void addUser(UserProxy user ) 
    {
    	if(mUserList == null || mUserMap == null)
    		return;
    	if(user != null)
    	{
    		String aimId = user.getAimId();
    		if(!StringUtil.isNullOrEmpty(aimId))
    		{
    			Object previousUser = mUserMap.get(aimId);
    			if(previousUser != null)
    			{
    				mUserMap.remove(aimId);
    				mUserList.remove(previousUser);
    			}
    			
    			mUserMap.put(aimId, user);
    			mUserList.add(user);
    		}
    	}
    }

    public void removeUser(UserProxy user ) 
    {
        if(user != null)
        {
            String aimId = user.getAimId();
            if(!StringUtil.isNullOrEmpty(aimId))
            {
                removeUser(aimId);
            }
        }
    }

    /**
     * Removes the entry from both the map and the list; an unknown or empty ID changes nothing.
     */
    public void removeUser(String aimId ) 
    {
        if(mUserList == null || mUserMap == null || StringUtil.isNullOrEmpty(aimId))
        	return;
		Object previousUser = mUserMap.get(aimId);
		if(previousUser != null)
		{
			mUserMap.remove(aimId);
			mUserList.remove(previousUser);
		}
    }

    
    public void clear()
    {
    	if(mUserList != null)
    		mUserList.clear();
    	if(mUserMap != null)
    		mUserMap.clear();
    	
    }
    /**
     * Sorts by name by default. Only when the "showGroups" preference equals 1 and a buddy list
     * manager exists does the manager's sort-by-name setting decide; if that is off, the
     * presence-name comparator is used instead.
     */
    public void sort() 
    {
        if(mUserList != null)
        {
            boolean sortByName = true;
            
            if(Globals.getSession() != null && Globals.getSession().getPreferenceManager() != null
                    && 1 == Globals.getSession().getPreferenceManager().getPreference("showGroups")
                    && Globals.getSession().getBuddyListManager() != null)
            {
                sortByName = Globals.getSession().getBuddyListManager().isFriendsListSortContactsByName();
            }
            
            if(sortByName)
            {
                if(!mSortByPresenceGroup )
                    Collections.sort(mUserList, new Comparatives.UserProxyComparable());
                else
                    Collections.sort(mUserList, new Comparatives.UserProxyLabelOnlyComparable());
            }
            else
            {
                Collections.sort(mUserList, new Comparatives.UserProxyPresenceNameComparable());
            }
        }
    }
}
