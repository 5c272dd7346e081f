package com.garrobex.mobile.aim.data.types;

/**
 * Error Type keeps a track of the codes returned by the server for different errors
 *
 */
public enum ErrorType {
	/**
	 * This occurs when username/password combination is wrong
	 */
	SIGN_ON_ERROR,
	
	/**
	 * The error is set when the URL length has exceeded the maximum allowed
	 */
	URL_LENGTH_EXCEEDED
}
