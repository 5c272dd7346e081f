/*
 * Empty class with no fields or methods; instances carry no data.
 */
package com.garrobex.mobile.data;

public class SMSSegment {
}
