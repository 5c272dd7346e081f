/*
 * Turns the "msgs" array of a data node into IMServIM objects, one per element in array order.
 * Each message is marked as sent or received by comparing its sender with the signed-in user's AIM
 * id.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.aim.Globals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoredIMsList
{

	private List<IMServIM>	mStoredIMs	= new ArrayList<IMServIM>();

	// "msgs":[{"sender":"sample_sender","date":1380246736241,"message":"hi","msgId":"5245F810-FD00-4291-9F0B-1373A517C64D"

	public static final String	SENDER				= "sender";
	public static final String	DATE				= "date";
	public static final String	PARENT_MESSAGE_ID	= "parentMsgId";
	public static final String	META_DATA_TYPE		= "metaDataType";
	public static final String	META_DATA			= "metaData";
	public static final String	URL_INFO			= "urlInfo";
	public static final String	MESSAGE_ID			= "msgId";
	public static final String	MESSAGE				= "message";

	/**
	 * The no-argument form gives an empty list without touching the session.
	 */
	public StoredIMsList()
	{
	}

	public StoredIMsList(JSONObject dataNode) throws JSONException, IOException
	{
		// A missing "msgs" key makes getJSONArray throw JSONException. Unlike IMServList, no
		// element is caught on its own, so one bad element aborts the whole constructor.
		JSONArray messages = dataNode.getJSONArray("msgs");
		// Read once before the loop, so the session must already hold the user's info when this
		// constructor runs.
		final String userAimId=Globals.getSession().getMyInfo().getAimId();
		
		if (messages != null)
		{
			int length = messages.length();
			for (int i = 0; i < length; i++)
			{
				JSONObject messageObj = messages.getJSONObject(i);
				IMServIM im = new IMServIM();
				im.setSender(messageObj.optString(SENDER, null));
				// optInt yields 0 when the date is absent or not numeric.
				im.setDate(messageObj.optInt(DATE));
				im.setMessage(messageObj.optString(MESSAGE, null));
				im.setMsgID(messageObj.optString(MESSAGE_ID, null));
				im.setParentMsgId(messageObj.optString(PARENT_MESSAGE_ID, null));
				im.setMetaDataType(messageObj.optString(META_DATA_TYPE, null));
				// Each optional string is null when its key is absent.
				im.setMetaData(messageObj.optString(META_DATA, null));
				im.setURLInfo(messageObj.optString(URL_INFO, null));
				// 1 = sent by the current user, 2 = received
				im.setSource(im.getSender() != null && im.getSender().equals(userAimId)?(byte) 1:(byte) 2);
				mStoredIMs.add(im);

			}

		}
	}

	public List<IMServIM> getStoredIMs()
	{
		return mStoredIMs;
	}

}
