package com.garrobex.mobile.aim.data.types;

/**
 * The SessionState keeps track of the different states during the start, login and
 * authentication of the user's session
 */
public class SessionState {
	
	/**
	 * This sets the unauthenticated that occurs before attempting to sign on
	 */
	public static final String UNAUTHENTICATED = "unauthenticated";
	
	/**
	 * Session state set to "Starting" during the start of a session
	 */
	public static final String STARTING = "starting";
	
	/**
	 * The session state set to indicate that authentication failed
	 * for e.g. when username/password combination is wrong
	 */
	public static final String AUTHENTICATION_FAILED = "authenticationFailed";
	
	/**
	 * The session state set when the user is challenged or any other intermediate 
	 * step that needs to be completed before authenticating the user
	 */
	public static final String AUTHENTICATION_CHALLENGED = "authenticationChallenged";
	
	/**
	 * Set when the authentication is in process
	 */
	public static final String AUTHENTICATING = "authenticating";
	
	/**
	 * The state is set to online when the users have completed their authentication 
	 * procedures and are now online
	 */
	public static final String ONLINE = "online";
	
	/**
	 * Set to indicate the state a reconnect attempt after a session has gone offline
	 */
	public static final String RECONNECTING =  "reconnecting";
	
	/**
	 * The offline state indicates when the user is completely offline and needs to completely restart logins
	 */
	public static final String OFFLINE =  "offline";
	
	/**
	 * The disconnected state occurs after initial authentication has succeeded, but the system is unexpectedly disconnected
	 */
	public static final String DISCONNECTED =  "disconnected";
	
	/**
	 * This sets the session state to indicate the rate limited state where no more
	 * logins can be attempted to the server after a number of attempts
	 */
	public static final String RATE_LIMITED = "rateLimited";

}
