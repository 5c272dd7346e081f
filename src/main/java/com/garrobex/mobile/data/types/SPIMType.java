/*
 * Holds two report category strings, one for spim and one for abuse.
 */
package com.garrobex.mobile.data.types;

public class SPIMType {
	public static String SPIM  = "spim";
	public static String ABUSE = "abuse";
}
