package com.garrobex.mobile.aim.data.lifestream.types;

/**
 * This class contains the different types of entities to which a Lifestream activity
 * can be targeted - could be for a specific user or for the Lifestream
 */
public class LifestreamRoutingType {

	/**
	 * Lifestream Routing Type - Lifestream
	 */
	public static final String LIFESTREAM = "lifestream";
	
	/**
	 * Lifestream Routing Type - Me (Specific to a User)
	 */
	public static final String ME = "me";
}
