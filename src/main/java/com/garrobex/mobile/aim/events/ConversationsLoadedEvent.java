/*
 * Carries no data: its type stays null and every status field stays zero.
 */
package com.garrobex.mobile.aim.events;

public class ConversationsLoadedEvent extends BaseEvent{
	
	public ConversationsLoadedEvent() {
	    
		
	}

}
