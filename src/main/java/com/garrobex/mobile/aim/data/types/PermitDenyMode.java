package com.garrobex.mobile.aim.data.types;

/**
 * The PermitDenyMode describes different modes that is available with the 
 * permit/deny settings
 */
public class PermitDenyMode {
	
	/**
	 * This gives access to all users
	 */
	public static final String PERMIT_ALL = "permitAll";
	
	/**
	 * This gives access only to few users
	 */
	public static final String PERMIT_SOME = "permitSome";
	
	/**
	 * This block access to all users
	 */
	public static final String DENY_ALL = "denyAll";
	
	/**
	 * This block access to most users
	 */
	public static final String DENY_SOME = "denySome";
	
	/**
	 * This gives access only to buddies in the buddylist
	 */
	public static final String PERMIT_ON_LIST = "permitOnList";

}
