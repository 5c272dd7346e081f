/*
 * String constants for interop service states, from signing in, online, associated or
 * unassociated, through not authorized and unable to connect, to unknown.
 */
package com.garrobex.mobile.data.types;

public class InteropServiceState {
	
	public static final String SIGNING_IN = "signingIn";
	public static final String ONLINE = "online";
	public static final String UNASSOCIATED = "unassociated";
	public static final String ASSOCIATED = "associated";
	public static final String NOT_AUTHORIZED = "notAuthorized";
	public static final String UNABLE_TO_CONNECT = "unableToConnect";
	public static final String UNKNOWN = "unknown";

}
