/*
 * Builds one IMServMember per element of the "members" array in a response data node, keeping
 * array order. getIMServs returns the backing list itself, so changes made through it show up in
 * this object.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.core.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMServMembersList
{

	public List<IMServMember>	mIMServMembers	= new ArrayList<IMServMember>();
	public static final String	MEMBERS					= "members";
	public static final String	MEMBER					= "member";
	public static final String	MEMBERTYPE				= "memberType";
	public static final String	INVITER					= "inviter";

	public static final String	OWNERTRANSFERINVITED	= "ownerTransferInvited";

	// "response":{"statusCode":200,"statusText":"OK","data":{"members":[{"member":"sample_member_one","memberType":"ADMIN","ownerTransferInvited":false},{"member":"sample_member_two","memberType":"ADMIN","ownerTransferInvited":false}]}}}

	public IMServMembersList(JSONObject dataNode) throws JSONException, IOException
	{

		// Unlike IMServList, this constructor does not tolerate a missing "members" key:
		// getJSONArray throws JSONException out of the constructor.
		JSONArray groups = dataNode.getJSONArray(MEMBERS);
		int length = groups.length();
		for (int i = 0; i < length; i++)
		{
			// A failure on one element is logged and that element is dropped, so later members
			// still load.
			try
			{
				JSONObject groupObj = groups.getJSONObject(i);
				IMServMember imservMember = new IMServMember();
				imservMember.setMember(groupObj.optString(MEMBER, null));
				imservMember.setMemberType(groupObj.optString(MEMBERTYPE, null));
				imservMember.setInviter(groupObj.optString(INVITER, null));
				// optBoolean yields false when the key is absent or is not a boolean, so the
				// parser never leaves this Boolean null.
				imservMember.setOwnerTransferInvited(groupObj.optBoolean(OWNERTRANSFERINVITED));

				mIMServMembers.add(imservMember);
			}
			catch (Exception e)
			{
				Logger.e("aim", e.toString());
			}
		}

	}

	public List<IMServMember> getIMServs()
	{
		return mIMServMembers;
	}

}
