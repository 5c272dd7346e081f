package com.garrobex.mobile.aim.data.types;

/**
 * The ActionType class specifies the different interactions performed by a user
 * against the content (like clicks, buttons, etc.)
 */
public class ActionType {
	/**
	 * Click is the type when the user actually clicks on the content
	 */
	public static final String CLICK = "click";

	/**
	 * Mouse over specifies a user's mouse over the content instead of actually
	 * clicking it
	 */
	public static final String MOUSE_OVER = "mouseOver";

}
