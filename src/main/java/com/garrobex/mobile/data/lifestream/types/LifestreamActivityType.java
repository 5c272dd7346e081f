/*
 * String constants naming lifestream activity kinds, with no behaviour; PHOTO and PHOTOS are
 * distinct values, so a singular and a plural photo activity never compare equal.
 */
package com.garrobex.mobile.data.lifestream.types;

public class LifestreamActivityType {
	public static final String PHOTO = "photo";
	public static final String PHOTOS = "photos";
	public static final String BOOKMARK = "bookmark";
	public static final String BLOG = "blog";
	public static final String SHARE = "share";
	public static final String FILE = "file";
	public static final String VIDEO = "video";
	public static final String GOOGLE_INVITE = "gtalk_invite";
	public static final String NOTE = "note";
	public static final String ARTICLE = "article";
}
