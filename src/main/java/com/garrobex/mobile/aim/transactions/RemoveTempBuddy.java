/*
 * Removes one or more temporary buddies through aim/removeTempBuddy, sending one t parameter per
 * user. processResponse checks for an error after the base parse. Unless cancelled,
 * onResponseComplete hands the listener the same list that was sent.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.UserProxy;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RemoveTempBuddy extends AsyncTransaction {

	/**
	 * Static, so the base URL is captured once when the class is initialized.
	 */
	private static final String	REMOVE_TEMP_BUDDY_URL = Session.getBaseApiUrl() + "aim/removeTempBuddy";
	private List<UserProxy>	mUserList;
	private Listener mListener;
	
	private static final String	REMOVE_TEMP_BUDDY_METHOD	= "aim/removeTempBuddy";
	
	public interface Listener {
		public void onCompleted(List<UserProxy> userList);
	}
	
	public RemoveTempBuddy(List<UserProxy> userList, Listener listener) {
		mUserList = userList;
		mListener = listener;
	}	
	
	/**
	 * Single-user form that wraps the user in a new one-element list.
	 */
	public RemoveTempBuddy(UserProxy user, Listener listener) {
		mUserList = new ArrayList<UserProxy>();
		mUserList.add(user);
		mListener = listener;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		String aimSIdParam = "aimsid=" + mSession.getSessionId();
		String fJSONParam = "&f=json";

		String usersQueryParam = urlParamBuilderHelper(mUserList);
		return executeGetRequest(REMOVE_TEMP_BUDDY_URL + "?" + aimSIdParam + fJSONParam + usersQueryParam);
	}	
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		super.processResponse(response);
		throwOnError();
	}
	
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{
		super.onResponseComplete(cancelled);
		// mError is not checked here. Unless the request was cancelled, the listener gets the
		// original list back even when the removal failed.
		if (!cancelled) {
			if(mListener != null)
				mListener.onCompleted(mUserList);
		}
	}
	
	/**
	 * Builds one &t= pair per user, in list order, and a null list gives an empty string. For ids
	 * "a b" and "c" the result is "&t=a+b&t=c", because URLEncoder turns spaces into +.
	 */
	private String urlParamBuilderHelper(List<UserProxy> userList) {
		StringBuilder urlBuilder = new StringBuilder();
		
		if(userList != null) {
			int size = userList.size();
			for(int i=0; i<size; i++) {
				UserProxy userProxy = userList.get(i);
				String aimId = userProxy.getAimId();
				urlBuilder.append("&t=").append(aimId != null ? URLEncoder.encode(aimId) : aimId);
			}
		}
		return urlBuilder.toString();
	}
}
