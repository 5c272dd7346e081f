package com.garrobex.mobile.aim.ui.events;

import com.garrobex.mobile.aim.events.BaseEvent;

/**
 * Sent whenever the total number of unread IMs changes. The type is "unreadIMsChange".
 */
public class UnreadEvent extends BaseEvent
{
	private int mTotalUnreadCount;

	public UnreadEvent(String type, int totalUnreadCount)
	{
		super(type);
		mTotalUnreadCount = totalUnreadCount;
	}
}
