/*
 * An empty type: it has no fields or methods, only the default constructor.
 */
package com.garrobex.mobile.aim.data;

public class SMSSegment
{

}
