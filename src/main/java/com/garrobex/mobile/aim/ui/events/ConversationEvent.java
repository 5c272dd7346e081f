/*
 * Conversation event whose constructor passes its type string to the base event. The constants
 * below name the change types it can carry.
 */
package com.garrobex.mobile.aim.ui.events;

import com.garrobex.mobile.aim.events.BaseEvent;

public class ConversationEvent extends BaseEvent {
	public ConversationEvent(String pType) {
		super(pType);
	}
	/**
	 * Type strings to pass to the constructor, such as a typing or unread change.
	 */
	public static final String SMS_INFO_UPDATE = "smsInfoUpdate";
	public static final String TOUSER_CHANGE = "toUserChange";
	public static final String TYPING_CHANGE = "typingChange";
	public static final String UNREAD_CHANGE = "unreadChange";
	public static final String AUTHORIZATION_REQUEST_CHANGE = "authorizationRequestChange";
	public static final String MOBILE_NUMBER_CHANGE = "mobileNumberChange";
	public static final String IM_HISTORY_REFRESH = "imHistoryRefresh";
	public static final String CONVERSATION_STATE_CHANGE = "conversationStateChange";
	public static final String MODEL_REMOVED = "modelRemoved";
}
