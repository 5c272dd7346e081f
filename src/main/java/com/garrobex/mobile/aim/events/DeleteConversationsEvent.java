/*
 * Reports whether deleting the conversations with one buddy succeeded. Success comes from the
 * caller rather than from a status code, which stays zero.
 */
package com.garrobex.mobile.aim.events;

public class DeleteConversationsEvent extends BaseEvent
{
	public static final String DELETE_CONVERSATIONS = "deleteConversations";
	private boolean mSucceeded;
	private String mTargetBuddy;
	
	public DeleteConversationsEvent(String type, String targetBuddy, boolean succeeded)
	{
		super(type);
		setSucceeded(succeeded);
		mTargetBuddy = targetBuddy;
	}

	public void setSucceeded(boolean succeeded)
	{
		mSucceeded = succeeded;
	}

	public boolean getSucceeded()
	{
		return mSucceeded;
	}
	
	public String getBuddy()
	{
		return mTargetBuddy;
	}
}
