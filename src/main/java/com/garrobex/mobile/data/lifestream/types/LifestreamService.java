/*
 * String constants naming lifestream services. Except THIRDPARTY, each value equals the same-named
 * constant in LifestreamFilterType, so a service name and a filter string compare equal.
 */
package com.garrobex.mobile.data.lifestream.types;

public class LifestreamService {

	public static final String AIM = "aim";
	public static final String FACEBOOK = "facebook";
	public static final String TWITTER = "twitter";
	public static final String FLICKR = "flickr";
	public static final String YOUTUBE ="youtube";
	public static final String MYSPACE = "myspace";
	public static final String DIGG = "digg";
	public static final String DELICIOUS = "delicious";
	public static final String FOURSQUARE = "foursquare";
	public static final String THIRDPARTY = "thirdparty";
}
