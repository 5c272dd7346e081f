/*
 * Configuration of one service, filled by Service.parse from "serviceConfigs" entries.
 * Service.getServiceState combines its flags, in a fixed precedence, into one state string.
 */
package com.garrobex.mobile.data;

public class ServiceConfigs {
	private String mName;
	private String mFriendlyName;
	private boolean mAssociated;
	private boolean mAutoLogin;
	private boolean mOnline;
	private String mSignupUrl;
	/**
	 * These three flags are public, so they can be written directly as well as through the
	 * setters.
	 */
	public boolean mRoster;
	public boolean mUnableToConnect;
	public boolean mNotAuthorized;
	
	
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.mFriendlyName = friendlyName;
	}

	public boolean isAssociated() {
		return mAssociated;
	}

	public void setAssociated(boolean associated) {
		this.mAssociated = associated;
	}

	public boolean isAutoLogin() {
		return mAutoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.mAutoLogin = autoLogin;
	}

	public boolean isOnline() {
		return mOnline;
	}

	public void setOnline(boolean online) {
		this.mOnline = online;
	}

	public String getSignupUrl() {
		return mSignupUrl;
	}

	public void setSignupUrl(String url) {
		this.mSignupUrl = url;
	}
	
	/**
	 * Read by getServiceState only when the service is online, where it decides between "online"
	 * and "signingIn".
	 */
	public boolean isRoster() {
		return mRoster;
	}

	public void setRoster(boolean roster) {
		this.mRoster = roster;
	}

	public boolean isUnableToConnect() {
		return mUnableToConnect;
	}

	public void setUnableToConnect(boolean unableToConnect) {
		this.mUnableToConnect = unableToConnect;
	}

	public boolean isNotAuthorized() {
		return mNotAuthorized;
	}

	public void setNotAuthorized(boolean notAuthorized) {
		this.mNotAuthorized = notAuthorized;
	}

}
