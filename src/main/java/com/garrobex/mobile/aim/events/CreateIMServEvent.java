/*
 * Pairs a created IMServ's id and name; the type stays null and the status stays zero.
 */
package com.garrobex.mobile.aim.events;

public class CreateIMServEvent extends BaseEvent
{
	private String mIMServId;
	private String mIMServName;

	public CreateIMServEvent(String id, String name)
	{
		mIMServId = id;
		mIMServName = name;
	}

	public String getIMServId()
	{
		return mIMServId;
	}

	public String getIMServName()
	{
		return mIMServName;
	}
}
