/*
 * Enum of two error categories: sign-on failure and exceeded URL length.
 */
package com.garrobex.mobile.data.types;

public enum ErrorType {
	SIGN_ON_ERROR, URL_LENGTH_EXCEEDED
}
