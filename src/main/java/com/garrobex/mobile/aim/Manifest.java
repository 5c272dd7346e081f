/*
 * String names of the app's two custom permissions, as constants for code that refers to them.
 */
package com.garrobex.mobile.aim;

public final class Manifest
{
	public static final class permission
	{
		public static final String READ_WRITE_BUDDY_LIST_DATA = "com.garrobex.mobile.aim.permission.READ_WRITE_BUDDY_LIST_DATA";
		public static final String READ_WRITE_CONVERSATION_DATA = "com.garrobex.mobile.aim.permission.READ_WRITE_CONVERSATION_DATA";
	}
}
