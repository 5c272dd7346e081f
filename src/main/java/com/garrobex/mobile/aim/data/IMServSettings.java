/*
 * Copies five flat settings fields from one JSON object when the object is built. The setters let
 * callers change those values afterwards without touching the JSON.
 */
package com.garrobex.mobile.aim.data;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class IMServSettings
{

	private String				mFriendly;

	private String				mDescription;

	private int					mArchive;

	private String				mBuddyIcon;

	/**
	 * The icon and its URL come from separate keys, "buddyIcon" and "buddyIconUrl", and the URL
	 * key ends in lowercase "Url".
	 */
	private String				mBuddyIconURL;

	public final static String	FRIENDLY		= "friendly";
	public final static String	DESCRIPTION		= "description";
	public final static String	ARCHIVE			= "archive";
	public final static String	BUDDY_ICON		= "buddyIcon";
	public final static String	BUDDY_ICON_URL	= "buddyIconUrl";
	
	

	public IMServSettings(JSONObject dataNode) throws JSONException, IOException
	{
	
				
					// Each string field is null when its key is absent, because optString is given
					// null as the fallback.
					mFriendly=dataNode.optString(FRIENDLY, null);
					mDescription=dataNode.optString(DESCRIPTION, null);
					// Archive falls back to 0 when the key is absent or not numeric, so a stored 0
					// cannot be told apart from a missing value.
					mArchive=dataNode.optInt(ARCHIVE);
					mBuddyIcon=dataNode.optString(BUDDY_ICON, null);
					mBuddyIconURL=dataNode.optString(BUDDY_ICON_URL, null);

			
	

	}
	public String getFriendly()
	{
		return mFriendly;
	}

	public void setFriendly(String friendly)
	{
		this.mFriendly = friendly;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		this.mDescription = description;
	}

	public int getArchive()
	{
		return mArchive;
	}

	public void setArchive(int archive)
	{
		this.mArchive = archive;
	}

	public String getBuddyIcon()
	{
		return mBuddyIcon;
	}

	public void setBuddyIcon(String buddyIcon)
	{
		this.mBuddyIcon = buddyIcon;
	}

	public String getBuddyIconURL()
	{
		return mBuddyIconURL;
	}

	public void setBuddyIconURL(String buddyIconURL)
	{
		this.mBuddyIconURL = buddyIconURL;
	}

}
