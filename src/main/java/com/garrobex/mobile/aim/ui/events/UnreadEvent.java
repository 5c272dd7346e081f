/*
 * Event class with no fields of its own; its type string is passed straight to BaseEvent.
 */
package com.garrobex.mobile.aim.ui.events;

import com.garrobex.mobile.aim.events.BaseEvent;

/**
 * Sent whenever the total number of unread IMs changes. The type is "unreadIMsChange"; listeners
 * read the new total from ConversationManager.
 */
public class UnreadEvent extends BaseEvent
{
	public UnreadEvent(String type, int totalUnreadCount)
	{
		super(type);
	}
}
