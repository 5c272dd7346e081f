/*
 * String codes for an interop service's states: association, sign-in, online, unknown, and two
 * failures (not authorized, unable to connect).
 */
package com.garrobex.mobile.aim.data.types;

public class InteropServiceState {
	public static final String ASSOCIATED = "associated";
	public static final String UNASSOCIATED = "unassociated";
	public static final String SIGNING_IN = "signingIn";
	public static final String ONLINE = "online";
	public static final String UNKNOWN = "unknown";
	public static final String NOT_AUTHORIZED = "notAuthorized";
	public static final String UNABLE_TO_CONNECT = "unableToConnect";
}
