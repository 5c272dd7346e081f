/*
 * Holds permit/deny privacy settings for a user. These are a mode, lists of names to allow, block
 * or ignore or to remove from each list, and per-list result arrays read from a reply. The JSON
 * constructor reads the "blocks" array into a name-to-1 map and reads the "pdMode" string.
 * setResults fills the mode result and the six result arrays separately, each through getResults.
 * The name lists are set only through setters, and the user name only through the two-argument
 * constructor.
 */
package com.garrobex.mobile.aim.events;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermitDenyEvent extends BaseEvent {

	static final int RESULT_SUCCESS = 0;
	static final int RESULT_DATABASE_ERROR = 1;
	static final int RESULT_NOT_FOUND = 2;
	static final int RESULT_OVER_LIMIT = 12;
	static final int RESULT_INVALID_NICKNAME = 16;

	public static final String GET_PERMIT_DENY_RESULT = "getPermitDenyResult";

	private String mPdMode;
	private String[] mPdAllow;
	private String[] mPdBlock;
	private String[] mPdIgnore;
	private String[] mPdAllowRemove;
	private String[] mPdBlockRemove;
	private String[] mPdIgnoreRemove;
	
	protected String mUser;

	private int mPdModeResult;
	private PDNameResult[] mAllowResults;
	private PDNameResult[] mBlockResults;
	private PDNameResult[] mIgnoreResults;
	private PDNameResult[] mAllowRemoveResults;
	private PDNameResult[] mBlockRemoveResults;
	private PDNameResult[] mIgnoreRemoveResults;

	/**
	 * Starts empty, so getBlocks is non-null before any reply is parsed; setResultsHM replaces it
	 * rather than merging into it.
	 */
	private HashMap<String, Integer> mBlocks = new HashMap<String, Integer>();
	
	public static final String BUDDY_BLOCKED_RESULT = "buddyBlockedResult";
	public static final String BUDDY_UNBLOCKED_RESULT = "buddyUnblockedResult";
	public static final String PRIVACY_UPDATE_RESULT = "privacyUpdateResult";

	/**
	 * sn is stored as the user that getSN returns.
	 */
	public PermitDenyEvent(String eventType, String sn) {
		
		super(eventType);
		mUser = sn;
		
	}
	
	/**
	 * Uses the fixed event type "getblocks" and leaves every setting unset.
	 */
	public PermitDenyEvent() {
		super("getblocks");
	}

	/**
	 * A missing "pdMode" key gives "permitAll". If setResultsHM throws, the exception is printed
	 * and mPdMode stays null.
	 */
	public PermitDenyEvent(String eventType, JSONObject result) {

		super(eventType);

		try {
			setResultsHM("blocks", result);
			mPdMode = result.optString("pdMode", "permitAll");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing pdModeResult gives 0. Each results key that is absent or empty leaves its array
	 * null rather than empty.
	 */
	public void setResults(JSONObject result) throws JSONException {
		mPdModeResult = result.optInt("pdModeResult");
		mAllowResults = getResults("allowResults", result);
		mBlockResults = getResults("blockResults", result);
		mIgnoreResults = getResults("ignoreResults", result);
		mAllowRemoveResults = getResults("allowRemoveResults", result);
		mBlockRemoveResults = getResults("blockRemoveResults", result);
		mIgnoreRemoveResults = getResults("ignoreRemoveResults", result);
	}
	
	/**
	 * Maps every name to 1, so the map acts as a set and duplicates collapse: ["a","b","a"] gives
	 * {a=1, b=1}. The new map replaces mBlocks even when the key is missing, which drops earlier
	 * blocks, and the same map is returned.
	 */
	public HashMap<String,Integer> setResultsHM(String key, JSONObject result) throws JSONException {
		HashMap<String, Integer> pd = new HashMap<String, Integer>();
		
		JSONArray names = result.optJSONArray(key);
		if (names != null) {
			int length = names.length();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					pd.put(names.getString(i), 1);
				}
			}
		}
		mBlocks = pd;
		
		return pd;
	}
	
	

	/**
	 * Returns null rather than an empty array when the key is missing or its array is empty. Each
	 * entry must be an object with an int "statusCode", or getJSONObject or getInt throws
	 * JSONException. Only statusCode is read from each entry.
	 */
	private PDNameResult[] getResults(String key, JSONObject result)
			throws JSONException {

		PDNameResult[] pd = null;

		JSONArray names = result.optJSONArray(key);
		int length = names != null ? names.length() : 0;

		if (length > 0) {
			pd = new PDNameResult[length];

			for (int i = 0; i < length; i++) {
				JSONObject item = names.getJSONObject(i);

				PDNameResult pdNameResult = new PDNameResult();
				pdNameResult.statusCode = item.getInt("statusCode");
				
				pd[i] = pdNameResult;
			}
		}

		return pd;

	}

	public HashMap<String,Integer> getBlocks() {
		return mBlocks;
	}
	
	
	public String getPdMode() {
		return mPdMode;
	}

	public String getSN() {
		return mUser;
	}

	public void setPdMode(String pdMode) {
		mPdMode = pdMode;
	}

	public String[] getPdAllow() {
		return mPdAllow;
	}

	public void setPdAllow(String[] pdAllow) {
		mPdAllow = pdAllow;
	}

	public String[] getPdBlock() {
		return mPdBlock;
	}

	public void setPdBlock(String[] pdBlock) {
		mPdBlock = pdBlock;
	}

	public String[] getPdIgnore() {
		return mPdIgnore;
	}

	public void setPdIgnore(String[] pdIgnore) {
		mPdIgnore = pdIgnore;
	}

	public String[] getPdAllowRemove() {
		return mPdAllowRemove;
	}

	public void setPdAllowRemove(String[] pdAllowRemove) {
		mPdAllowRemove = pdAllowRemove;
	}

	public String[] getPdBlockRemove() {
		return mPdBlockRemove;
	}

	public void setPdBlockRemove(String[] pdBlockRemove) {
		mPdBlockRemove = pdBlockRemove;
	}

	public String[] getPdIgnoreRemove() {
		return mPdIgnoreRemove;
	}

	public void setPdIgnoreRemove(String[] pdIgnoreRemove) {
		mPdIgnoreRemove = pdIgnoreRemove;
	}

	public int getPdModeResult() {
		return mPdModeResult;
	}

	public PDNameResult[] getAllowResults() {
		return mAllowResults;
	}

	public PDNameResult[] getBlockResults() {
		return mBlockResults;
	}

	public PDNameResult[] getIgnoreResults() {
		return mIgnoreResults;
	}

	public PDNameResult[] getAllowRemoveResults() {
		return mAllowRemoveResults;
	}

	public PDNameResult[] getBlockRemoveResults() {
		return mBlockRemoveResults;
	}

	public PDNameResult[] getIgnoreRemoveResults() {
		return mIgnoreRemoveResults;
	}

	/**
	 * A non-static inner class, so each instance holds a reference to its enclosing
	 * PermitDenyEvent.
	 */
	class PDNameResult {
		String aimid;
		int statusCode;
	}
}
