/*
 * String constants for user account types: aim, sms, icq, imserv and interop.
 */
package com.garrobex.mobile.data.types;

public class UserType {
	public static final String AIM = "aim";
	public static final String SMS = "sms";
	public static final String ICQ = "icq";
	public static final String IMSERV = "imserv";
	public static final String INTEROP = "interop";
}
