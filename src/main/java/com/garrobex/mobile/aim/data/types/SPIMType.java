package com.garrobex.mobile.aim.data.types;

/**
 * The SPIMType defines the different types of messages that would be marked
 * as SPIM and need to be reported
 */
public class SPIMType {
	
	/**
	 * Type used when a message is reported as SPIM
	 */
	public static String SPIM = "spim";
	
	/**
	 * Type used when a message is reported as abuse
	 */
	public static String ABUSE = "abuse";
}
