/*
 * Asks the presence/get endpoint about a list of buddies, with optional detail flags, and turns
 * the reply into events. run builds the query from mBuddies and mOptions. processResponse reads
 * the response's data object into one UserEvent per entry in users, plus a BuddyListEvent when
 * groups is present. onResponseComplete dispatches the stored events only when there is no error
 * and the request was not cancelled. The user events go out first, then the buddy list event.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.BuddyList;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPresence extends AsyncTransaction {

	private static final String	GET_PRESENCE_METHOD	= "presence/get";
	private List<String>		mBuddies;
	/**
	 * Maps an option name to its flag. A null map means no option parameters are added. Each
	 * present key must map to a non-null Boolean, because the value is unboxed when it is checked.
	 */
	private HashMap<String, Boolean>	mOptions;
	/**
	 * Set by processResponse only when the response data contains groups. It stays null otherwise
	 * and is then skipped at dispatch.
	 */
	private BuddyListEvent		mEvent;
	/**
	 * Holds one event per entry of the response's users array, in array order. It stays null when
	 * data has no users array, and that also keeps mEvent from being dispatched.
	 */
	private List<UserEvent>		mBuddyEvents;
	private Session				mSession;
	private static final String	GROUPS	= "groups";
	private static final String	USERS	= "users";

	public GetPresence(List<String> buddies, HashMap<String, Boolean> options)
	{
		super();
		mSession = Globals.getSession();
		mBuddies = buddies;
		mOptions = options;
	}

	/**
	 * Single-buddy form. A null option leaves mOptions null, so run appends no option parameters
	 * at all.
	 */
	public GetPresence(String buddy, String option)
	{
		super();
		mSession = Globals.getSession();
		mBuddies = new ArrayList<String>();
		mBuddies.add(buddy);
		if (option != null)
		{
			mOptions = new HashMap<String, Boolean>();
			mOptions.put(option, true);
		}
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");

		if (mBuddies != null && mBuddies.size() > 0)
		{
			for (String buddy : mBuddies)
			{
				requestURLParams.append("&t=" + URLEncoder.encode(buddy));
			}
		}

		// Only these nine names are consulted, in this fixed order, and any other key is ignored.
		// For {awayMsg:true, location:false, bl:false} the suffix is "&awayMsg=1&location=0". bl
		// is left out because appendYesOption skips false values, and location is the one option
		// that is sent only when false.
		if (mOptions != null)
		{
			appendYesOption(requestURLParams, "emailLookup");
			appendYesOption(requestURLParams, "awayMsg");
			appendYesOption(requestURLParams, "profileMsg");
			appendNoOption(requestURLParams, "location");
			appendYesOption(requestURLParams, "capabilities");
			appendYesOption(requestURLParams, "memberSince");
			appendYesOption(requestURLParams, "statusMsg");
			appendYesOption(requestURLParams, "friendly");
			appendYesOption(requestURLParams, "bl");
		}

		return executeGetRequest(Session.getBaseApiUrl()+GET_PRESENCE_METHOD+"?" + requestURLParams.toString());
	}

	/**
	 * For a given parameter that has been explicitly set to "yes", append it to the request URL parameter string.
	 * 
	 * @param requestURLParams The request URL parameter string.
	 * @param option The name of the option.
	 */
	private void appendYesOption(StringBuilder requestURLParams, String option)
	{
		if(mOptions.containsKey(option) && mOptions.get(option)) {
			requestURLParams.append("&");
			requestURLParams.append(option);
			requestURLParams.append("=1");
		}
	}
	
	/**
	 * For a given parameter that has been explicitly set to "no", append it to the request URL parameter string.
	 * 
	 * @param requestURLParams The request URL parameter string.
	 * @param option The name of the option.
	 */	
	private void appendNoOption(StringBuilder requestURLParams, String option)
	{
		if(mOptions.containsKey(option) && !mOptions.get(option)) {
			requestURLParams.append("&");
			requestURLParams.append(option);
			requestURLParams.append("=0");
		}
	}	

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		super.processResponse(response);
		throwOnError();
		// Without a data object nothing is built, so onResponseComplete has nothing to dispatch.
		if (mResponseObject != null && mResponseObject.has("data"))
		{
			JSONObject data = mResponseObject.getJSONObject("data");

			if (data.has(USERS))
			{
				JSONArray buddies = data.getJSONArray(USERS);

				int len = buddies.length();

				mBuddyEvents = new ArrayList<UserEvent>();

				for (int i = 0; i < len; i++)
				{
					JSONObject b = buddies.getJSONObject(i);
					JSONObject u = null;
					if (b != null)
					{
						// A missing myInfo gives null here, and the User and the event are then
						// built from null.
						u = b.optJSONObject("myInfo");
					}
					User buddy = new User(u);
					UserEvent userEvent = new UserEvent("buddyPresenceResult", buddy, mStatusCode, mStatusText,
							mStatusDetailCode, u);
					mBuddyEvents.add(userEvent);
				}
			}

			if (data.has(GROUPS))
			{
				// The buddy list is built from the whole data object together with the session's
				// own info.
				BuddyList buddyList = new BuddyList(mSession.getMyInfo(), data);

				mEvent = new BuddyListEvent("buddyListReceived", null, null, buddyList, mStatusCode, mStatusText,
						mStatusDetailCode, data);
			}

		}
	}

	
	@Override
	public void onResponseComplete(boolean cancelled)
	{
		super.onResponseComplete(cancelled);
		// mEvent is dispatched inside this block, so a response with groups but no users array
		// dispatches nothing.
		if (mError == null && mBuddyEvents != null && !cancelled)
		{
			for (UserEvent userEvent : mBuddyEvents)
				mEventManager.dispatchEvent(userEvent);
			
			if (mEvent != null)
				mEventManager.dispatchEvent(mEvent);
		}
	}
}
