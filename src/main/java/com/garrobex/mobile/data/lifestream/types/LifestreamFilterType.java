/*
 * String constants for lifestream filter values, as static fields only. Several entries share
 * their text with constants in LifestreamService and LifestreamActivityType, for example "photo"
 * and "video", so comparing by value can match across these classes.
 */
package com.garrobex.mobile.data.lifestream.types;

public class LifestreamFilterType {
	public static final String YOUTUBE = "youtube";
	public static final String MYSPACE = "myspace";
	public static final String FLICKR = "flickr";
	public static final String TWITTER = "twitter";
	public static final String DELICIOUS = "delicious";
	public static final String AIM = "aim";
	public static final String FOURSQUARE = "foursquare";
	public static final String FACEBOOK = "facebook";
	public static final String DIGG = "digg";
	public static final String LOCATION = "location";
	public static final String PHOTO = "photo";
	public static final String STATUS = "status";
	public static final String TOP_BUDDIES = "top_buddies";
	public static final String VIDEO = "video";
}
