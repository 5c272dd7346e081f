/*
 * Represents one buddy-list group: a label, member users, a service name, a recent flag, a smart
 * int and a public imServ string.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Group {

	private String mLabel;
	/**
	 * Starts empty. setUsers and the two-argument constructor store the caller's list reference as
	 * given.
	 */
	private List<User> mUsers = new ArrayList<User>();
	private Boolean mRecent;
	private String mService;
	private int mSmart;
	
	public String imServ;

	public Group() {
		mRecent = false;
	}

	public Group(String label, List<User> users) {
		mLabel = label;
		mUsers = users;
		mRecent = false;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public List<User> getUsers() {
		return mUsers;
	}

	public void setUsers(List<User> users) {
		mUsers = users;
	}

	public Boolean getRecent() {
		return mRecent;
	}

	public void setRecent(Boolean recent) {
		mRecent = recent;
	}

	public int getSmart() {
		return mSmart;
	}

	public void setSmart(int smart) {
		mSmart = smart;
	}


	public String getService() {
		return mService;
	}

	public void setService(String service) {
		this.mService = service;
	}

	/**
	 * Matches the service string ignoring case, so "Facebook" or "FACEBOOK" give true and null or
	 * empty give false. isGoogle works the same way.
	 */
	public boolean isFacebook() {
		return !StringUtil.isNullOrEmpty(mService)&&mService.equalsIgnoreCase("facebook");
	}

	public boolean isGoogle() {
		return !StringUtil.isNullOrEmpty(mService)&&mService.equalsIgnoreCase("google");
	}
	
	/**
	 * Returns true as soon as one member is an IM-serv user; an empty list gives false.
	 */
	public boolean isImservGroup() {
		for(User user:mUsers){
			if(user.isIMServ())
				return true;
		}
		return false;
	}
}
