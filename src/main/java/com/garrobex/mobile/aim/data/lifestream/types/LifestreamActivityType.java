package com.garrobex.mobile.aim.data.lifestream.types;

/**
 * This class contains the different types of activities that Lifestream can
 * contain for e.g. the activity could be of Notes, Photos, etc
 */
public class LifestreamActivityType {

	/**
	 * Activity Type - Article
	 */
	public static final String ARTICLE = "article";

	/**
	 * Activity Type - Photos
	 */
	public static final String PHOTOS = "photos";

	/**
	 * Activity Type - Notes
	 */
	public static final String NOTE = "note";

	/**
	 * Activity Type - Bookmark
	 */
	public static final String BOOKMARK = "bookmark";

	/**
	 * Activity Type - Video
	 */
	public static final String VIDEO = "video";

	/**
	 * Activity Type - File
	 */
	public static final String FILE = "file";

	/**
	 * Activity Type - Photo
	 */
	public static final String PHOTO = "photo";

	/**
	 * Activity Type - Google Invite
	 */
	public static final String GOOGLE_INVITE = "gtalk_invite";

	/**
	 * Activity Type - Blog
	 */
	public static final String BLOG = "blog";

	/**
	 * Activity Type - Share
	 */
	public static final String SHARE = "share";
}
