/*
 * Holds the two string constants used as lifestream routing values.
 */
package com.garrobex.mobile.data.lifestream.types;

public class LifestreamRoutingType {
	public static final String ME = "me";
	public static final String LIFESTREAM = "lifestream";
}
