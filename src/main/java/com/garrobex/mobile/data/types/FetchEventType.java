/*
 * String constants for fetch event type names, covering session end, presence, buddy list and
 * added-to-list, data IM, lifestream, service, IM, sent IM, my info, offline IM and typing.
 */
package com.garrobex.mobile.data.types;

/**
 * Values are case-sensitive as written: BUDDY_LIST is all lowercase while ADDED_TO_LIST and
 * DATA_IM are camel-case.
 */
public class FetchEventType {
	
	/** sessionEnded **/
	public static final String END_SESSION = "sessionEnded";
	
	/** presence **/
	public static final String PRESENCE = "presence";
	
	/** buddylist **/
	public static final String BUDDY_LIST = "buddylist";
	
	/** userAddedToBuddyList **/
	public static final String ADDED_TO_LIST = "userAddedToBuddyList";

	/** dataIM **/
	public static final String DATA_IM = "dataIM";

    /** lifestream **/
    public static final String LIFESTREAM = "lifestream";

    /** service **/
    public static final String SERVICE  = "service";
    
	/** im **/
	public static final String IM = "im";

	/** sentIM **/
	public static final String SENT_IM = "sentIM";

	/** myInfo **/
	public static final String MY_INFO = "myInfo";
	
	/** offlineIM **/
	public static final String OFFLINE_IM = "offlineIM";

    /** typing **/
    public static final String TYPING = "typing";
}
