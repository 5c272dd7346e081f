/*
 * String constants for the permit/deny modes: permit all, deny all, permit some, deny some and
 * permit on list.
 */
package com.garrobex.mobile.data.types;

public class PermitDenyMode 
{
	public static final String PERMIT_ALL = "permitAll";
	public static final String DENY_ALL = "denyAll";
	public static final String PERMIT_SOME = "permitSome";
	public static final String DENY_SOME = "denySome";
	public static final String PERMIT_ON_LIST = "permitOnList";
}
