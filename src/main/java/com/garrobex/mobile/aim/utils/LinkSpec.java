/*
 * Mutable holder pairing a url string with start and end int positions.
 */
package com.garrobex.mobile.aim.utils;

class LinkSpec 
{
    String url;
    int start;
    int end;
}
