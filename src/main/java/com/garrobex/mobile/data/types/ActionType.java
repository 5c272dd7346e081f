/*
 * Two string constants naming interaction actions: click and mouse-over.
 */
package com.garrobex.mobile.data.types;

public class ActionType {
	public static final String CLICK = "click"; 
	public static final String MOUSE_OVER = "mouseOver"; 
}
