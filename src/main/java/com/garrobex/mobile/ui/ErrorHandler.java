/*
 * Generic error codes: zero marks a recoverable error and minus one a fatal one.
 */
package com.garrobex.mobile.ui;

public class ErrorHandler
{
	/**
	 * Generic Error codes
	 */
	public static final int RECOVERABLE			= 0;	// regular errors implying a temporary issue or server error
	public static final int FATAL				= -1;	// an error implying a terminal problem
}
