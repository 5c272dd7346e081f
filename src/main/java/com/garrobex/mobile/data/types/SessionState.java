/*
 * String constants for session states: online, offline, starting, reconnecting, disconnected, the
 * authentication steps and rate limited. ONLINE and OFFLINE share their text with PresenceState,
 * so a bare string does not tell which kind of state it is.
 */
package com.garrobex.mobile.data.types;

public class SessionState {

	public static final String ONLINE = "online";
	public static final String OFFLINE = "offline";
	public static final String STARTING = "starting";
	public static final String RECONNECTING = "reconnecting";
	public static final String DISCONNECTED = "disconnected";
	public static final String UNAUTHENTICATED = "unauthenticated";
	public static final String AUTHENTICATION_FAILED = "authenticationFailed";
	public static final String AUTHENTICATING = "authenticating";
	public static final String AUTHENTICATION_CHALLENGED = "authenticationChallenged";
	public static final String RATE_LIMITED = "rateLimited";
}
