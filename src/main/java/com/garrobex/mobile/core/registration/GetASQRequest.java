/*
 * Sends no parameters. In onData it turns the reply's questions array into AOLSecurityQuestion
 * objects, which getASQList returns.
 */
package com.garrobex.mobile.core.registration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the security questions a new account can choose from (registration base + "getASQ"),
 * each {"id", "label"} in the reply's "questions" array.
 */
public class GetASQRequest extends RegistrationWebRequest<GetASQRequest.Listener>
{
	public interface Listener
	{
		void onCompleted(GetASQRequest request);
	}

	private ArrayList<AOLSecurityQuestion> mASQList = new ArrayList<AOLSecurityQuestion>();

	public ArrayList<AOLSecurityQuestion> getASQList()
	{
		return mASQList;
	}

	@Override
	String getMethod()
	{
		return "getASQ";
	}

	@Override
	String getParameters()
	{
		return "";
	}

	@Override
	void onData(JSONObject data) throws JSONException
	{
		// The list is built locally and swapped in only when every entry has parsed. A missing
		// "questions", "id" or "label" throws JSONException and leaves the previous list, empty at
		// first, in place.
		ArrayList<AOLSecurityQuestion> list = new ArrayList<AOLSecurityQuestion>();
		JSONArray questions = data.getJSONArray("questions");
		for (int i = 0; i < questions.length(); i++)
		{
			JSONObject q = questions.getJSONObject(i);
			list.add(new AOLSecurityQuestion(q.getString("id"), q.getString("label")));
		}
		mASQList = list;
	}

	@Override
	void callListener(Listener listener)
	{
		listener.onCompleted(this);
	}
}
