package com.garrobex.mobile.aim.data.types;

/**
 * The UserType class lists different types of users that can login to AIM.
 * It specifies AOL interop support for other X services 
 */
public class UserType {
	/**
	 * AIM users
	 */
	public static final String AIM = "aim";
	
	/**
	 * SMS users
	 */
	public static final String SMS = "sms";
	
	/**
	 * ICQ users
	 */
	public static final String ICQ = "icq";
	
	/**
	 * IMServ users
	 */
	public static final String IMSERV = "imserv";
	
	/**
	 * AOL Interop users
	 */
	public static final String INTEROP = "interop";

}
