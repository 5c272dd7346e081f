package com.garrobex.mobile.aim.data.lifestream.types;

/**
 * This class contains the different types of services that can be part of Lifestream
 * for e.g. Lifestream can contain activities from Facebook, AIM, etc
 */
public class LifestreamService {
	
	/**
 	 * Lifestream Service - AIM
 	 */
	public static final String AIM = "aim";
	
	/**
	 * Lifestream Service - Twitter
	 */
	public static final String TWITTER = "twitter";
	
	/**
	 * Lifestream Service - Facebook
	 */
	public static final String FACEBOOK = "facebook";
	
	/**
	 * Lifestream Service - 4Square
	 */
	public static final String FOURSQUARE = "foursquare";
	
	/**
	 * Lifestream Service - Youtube
	 */
	public static final String YOUTUBE = "youtube";
	
	/**
	 * Lifestream Service - Flickr
	 */
	public static final String FLICKR = "flickr";
	
	/**
	 * Lifestream Service - Digg
	 */
	public static final String DIGG = "digg";
	
	/**
	 * Lifestream Service - My Space
	 */
	public static final String MYSPACE = "myspace";
	
	/**
	 * Lifestream Service - Delicious
	 */
	public static final String DELICIOUS = "delicious";
	
	/**
	 * Lifestream Service - Thirdparty
	 */
	public static final String THIRDPARTY = "thirdparty";

}
