package com.garrobex.mobile.aim.data.types;

/**
 * The PresenceState basically specifies the possible state of a user
 * like online, offline, busy, etc
 */
public class PresenceState {
	/**
	 * Specifies that the user is Available and Online
	 */
	public static final String AVAILABLE = "online";
	
	/**
	 * Sets the invisible state where the user is available online, but users are
	 * made to believe that the person is offline 
	 */
	public static final String INVISIBLE = "invisible";
	
	/**
	 * Sets the state to busy where a user can specify that he is online but is busy
	 */
	public static final String BUSY = "busy";
	
	/**
	 * Sets the state to Away
	 */
	public static final String AWAY = "away";
	
	/**
	 * Sets the state to indicate that the person is not available for chats
	 */
	public static final String NOT_AVAILABLE = "na";
	
	/**
	 * Sets the state to indicate that the user is blocked
	 */
	public static final String BLOCKED =  "blocked";
	
	/**
	 * Sets the state to indicate that the user was not found
	 */
	public static final String NOT_FOUND = "notFound";
	
	/**
	 * Sets the state to indicate that the user is idle
	 */
	public static final String IDLE = "idle";
	
	/**
	 * Sets the state to indicate that the user is occupied
	 */
	public static final String OCCUPIED = "occupied";
	
	/**
	 * Sets the state to indicate that the user is offline
	 */
	public static final String OFFLINE = "offline";
	
	/**
	 * Sets the state to indicate that the user is unknown in a particular session
	 */
	public static final String UNKNOWN = "unknown";
	
	/**
	 * Sets the state to indicate that the user is logged in from a mobile device
	 */
	public static final String MOBILE = "mobile";
	

}
