/*
 * Holds two integer codes that tell a recoverable error (0) from a fatal one (-1).
 */
package com.garrobex.mobile.aim.ui;

public class ErrorHandler
{
	public static final int RECOVERABLE = 0;
	public static final int FATAL = -1;
}
