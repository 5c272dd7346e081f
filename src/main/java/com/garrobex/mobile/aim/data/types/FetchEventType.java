package com.garrobex.mobile.aim.data.types;

/**
 * The FetchEvent class keeps a track of all the events that can be received 
 * from the server on a fetch request
 */
public class FetchEventType {
	/**
	 * This event contains the details or changes made to the buddylist
	 */
	public static final String BUDDY_LIST = "buddylist";
	
	/**
	 * This event contains the user's info with respect to presence, service info, display message, etc.
	 */
	public static final String MY_INFO = "myInfo";
	
	/**
	 * This event occurs when users are added to the buddy list
	 */
	public static final String ADDED_TO_LIST = "userAddedToBuddyList";
	
	/**
	 * This event contains the status codes for various serves and messages received from notifications sent by server
	 */
	public static final String NOTIFICATION = "notification";
	
	/**
	 * Offline IM messages received are added here
	 */
	public static final String OFFLINE_IM = "offlineIM";
	
	/**
	 * This event occurs when the last fetch has been returned by the server
	 */
	public static final String END_SESSION = "sessionEnded";
	
	/**
	 * This event is received when new IM conversations occur, or when conversations
	 * already exist the conversation event is received
	 */
	public static final String IM = "im";
	
	/**
	 * This event is received in a regular manner to ensure that the user's online presence is updated
	 */
	public static final String PRESENCE = "presence";
	
	/**
	 * When the user performs any changes to the chat session or sends a message to start 
	 * a new chat with another buddy, this value gets set
	 */
	public static final String CONVERSATION = "conversation";
	
	/**
	 * This event occurs at the start of the user's session to provide config details on preferences 
	 * like buddylist sorting, custom emoticons, etc
	 */
	public static final String FTUX = "ftux";
	
	/**
	 * This sets the events for Lifestream related activities
	 */
	public static final String LIFESTREAM = "lifestream";
	
	/**
	 * Specifies preference changes when a user changes buddylist settings, preferences in preference page, etc
	 */
	public static final String PREFERENCE = "preference";
	
	/**
	 * This event contains the status codes for unreliable connections for IMServ to be used
	 * by the client to open and close connections to optimize communication
	 */
	public static final String IMSERV = "imserv";

	/**
	 * A value to determine if the event is of type service
	 */
	public static final String SERVICE = "service";
	
	/**
	 * A value to determine if the event is of type typing indicator
	 */
	public static final String TYPING = "typing";
	
	/**
	 * A value to determine if the event is of type sent IMs
	 */
	public static final String SENT_IM = "sentIM";
	
	/**
	 * A value to determine if the event is of type data im
	 */
	public static final String DATA_IM = "dataIM";
}
