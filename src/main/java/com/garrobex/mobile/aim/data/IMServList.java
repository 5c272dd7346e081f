/*
 * Turns the "imservs" array of a JSON data node into a list of IMServ entries and answers lookups
 * on it. The constructor fills mIMServs once. isMember and getIMServByIMServName then scan that
 * list in order, compare ignoring case, and stop at the first match.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.core.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMServList
{

	/**
	 * This field is public and mutable, so callers may add to it or replace it, which is why both
	 * lookups check it for null before iterating.
	 */
	public List<IMServ>	mIMServs	= new ArrayList<IMServ>();
	public static final String	IMSERVS			= "imservs";
	public static final String	IMSERV			= "imserv";
	public static final String	FRIENDLY		= "friendly";
	public static final String	DATE			= "date";
	public static final String	MEMBER_TYPE		= "memberType";

	// "imservs":[{"imserv":"Imserv_521FEA29","friendly":"McBaseball
	// Team","date":1380247319,"memberType":"ADMIN"},{"imserv":"Imserv_5210D029","friendly":"McFootball
	// Team","date":1380247319,"memberType":"ADMIN"}]

	public IMServList(JSONObject dataNode) throws JSONException, IOException
	{
		// A node without "imservs" leaves the list empty instead of throwing.
		if (dataNode.has(IMSERVS))
		{
			JSONArray groups = dataNode.getJSONArray(IMSERVS);
			int length = groups.length();
			for (int i = 0; i < length; i++)
			{
				// An element that is not an object, or whose IMServ setter fails, is logged and
				// skipped, so the list can be shorter than the array.
				try
				{
					JSONObject groupObj = groups.getJSONObject(i);
					IMServ imserv = new IMServ();
					// An absent key becomes null through the null fallback given to optString.
					imserv.setImservName(groupObj.optString(IMSERV, null));
					imserv.setFriendlyName(groupObj.optString(FRIENDLY, null));
					imserv.setDate(groupObj.optString(DATE, null));
					imserv.setMemberType(groupObj.optString(MEMBER_TYPE, null));

					mIMServs.add(imserv);
				}
				catch (Exception e)
				{
					Logger.e("aim", e.toString());
				}
			}

		}
	}

	public List<IMServ> getIMServs()
	{
		return mIMServs;
	}

	public boolean isMember(String imserv)
	{
		if (mIMServs != null)
		{
			Iterator<IMServ> itr = mIMServs.iterator();
			while (itr.hasNext())
			{
				IMServ ims = itr.next();
				// Matches on the friendly name, not the imserv id, so "mcbaseball team" matches an
				// entry whose friendly name is "McBaseball Team".
				if (ims.getFriendlyName().equalsIgnoreCase(imserv))
				{
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * 
	 * Get IMServ by IMServ Name
	 * 
	 * @param imserv
	 *            The IMServ name of the IMServ
	 * @return IMServ
	 */
	public IMServ getIMServByIMServName(String imserv)
	{
		if (mIMServs != null)
		{
			Iterator<IMServ> itr = mIMServs.iterator();
			while (itr.hasNext())
			{
				IMServ ims = itr.next();
				// Returns the first entry whose id matches ignoring case, or null once the whole
				// list has been scanned.
				if (ims.getImservName().equalsIgnoreCase(imserv))
				{
					return ims;
				}
			}
		}
		return null;

	}

}
