/*
 * Deletes a Lifestream activity by ID through a single GET request. Only run is overridden, so
 * reply parsing and completion are left to AsyncTransaction, and this class sends no event or
 * listener call.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

public class LifestreamDeleteActivity extends AsyncTransaction
{
	private static final String LIFESTREAM_DELETE_ACTIVITY_METHOD = "deleteActivity";
	private static final String LIFESTREAM_DELETE_ACTIVITY_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_DELETE_ACTIVITY_METHOD;
	private String mActivityID;
			
	public LifestreamDeleteActivity(String activityID)
	{
		mActivityID = activityID;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
	{
		StringBuilder requestURL = new StringBuilder();
		// The chained appends build the whole URL in one builder, with the activity ID appended
		// unencoded.
		requestURL.append(LIFESTREAM_DELETE_ACTIVITY_URL)
			.append("?")
			.append("f=json")
			.append("&r=1")
			.append("&aimsid=").append(mSession.getSessionId())
			.append("&activityId=").append(mActivityID);
		
		return executeGetRequest(requestURL.toString());
	}
}
