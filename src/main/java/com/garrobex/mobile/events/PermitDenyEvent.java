package com.garrobex.mobile.events;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Permit/Deny event
 *
 */
public class PermitDenyEvent extends BaseEvent {

	public static final String PRIVACY_UPDATE_RESULT = "privacyUpdateResult";
	public static final String BUDDY_BLOCKED_RESULT = "buddyBlockedResult";
	public static final String BUDDY_UNBLOCKED_RESULT = "buddyUnblockedResult";
	
	/*
	 * Statuses
	 */
	static final int RESULT_SUCCESS = 0; 
	/**
	 * The codes are not contiguous (0, 1, 2, 12, 16), so they cannot serve as array indexes or
	 * loop bounds.
	 */
	static final int RESULT_DATABASE_ERROR = 1; 
	static final int RESULT_NOT_FOUND = 2;
	static final int RESULT_OVER_LIMIT = 12;
	static final int RESULT_INVALID_NICKNAME = 16;
	
	protected String mUser; 
	private HashMap<String, Integer> mBlocks = new HashMap<>();
	private String mPdMode;
	private String[] mPdAllow;
	private String[] mPdBlock;
	private String[] mPdIgnore;
	private String[] mPdAllowRemove;
	private String[] mPdBlockRemove;
	private String[] mPdIgnoreRemove;	

	// results

	private int mPdModeResult;
	private PDNameResult[] mAllowResults;
	private PDNameResult[] mBlockResults;
	private PDNameResult[] mIgnoreResults;
	private PDNameResult[] mAllowRemoveResults;
	private PDNameResult[] mBlockRemoveResults;
	private PDNameResult[] mIgnoreRemoveResults;	
	
	/**
	 * Per-name outcome read from one of the results arrays.
	 */
	class PDNameResult {
		String aimid;
		int statusCode;
	}

    /**
     * Instantiates a new event.
     */
    public PermitDenyEvent() {
        super("getblocks");
    }

	/**
	 * Instantiates a new permit deny event
	 * @param type
	 */
	public PermitDenyEvent(String type, String sn) {
		// The type is passed through as the event type, and sn is kept as the user that getSN
		// returns.
		super(type); 
		mUser = sn;
	}
	
	/**
	 * Builds a "getblocks" event from a payload. The "blocks" array fills the block map, and a
	 * missing "pdMode" reads as "permitAll".
	 */
	public PermitDenyEvent(JSONObject dataObject) {
		super("getblocks");
		try {
			
			setResultsHM("blocks", dataObject);
			mPdMode = dataObject.optString("pdMode", "permitAll");
			
		} catch (JSONException e) {
			// If the blocks fail to parse, the mode line is skipped and mPdMode stays null.
			e.printStackTrace();
		}
		
	}		

	/**
	 * Loads data from JSON
	 * @param results
	 * @throws JSONException
	 */
	public void setResults(JSONObject results) throws JSONException {
		
		// A missing "pdModeResult" reads as 0, the same value as RESULT_SUCCESS.
		mPdModeResult = results.optInt("pdModeResult");
		
		// Each list below is null when its key is absent or its array is empty, so callers must
		// check before iterating.
		mAllowResults = getResults("allowResults", results);
		mBlockResults = getResults("blockResults", results);
		mIgnoreResults = getResults("ignoreResults", results);
		mAllowRemoveResults = getResults("allowRemoveResults", results);
		mBlockRemoveResults = getResults("blockRemoveResults", results);
		mIgnoreRemoveResults = getResults("ignoreRemoveResults", results);
		
	}
	
	/**
	 * Replaces the block map with one entry per string in the array under key, each mapped to 1. A
	 * missing key or an empty array leaves an empty map, and duplicates collapse, so ["a","b","a"]
	 * gives {a=1, b=1}.
	 */
	public HashMap<String, Integer> setResultsHM(String key, JSONObject results) throws JSONException{
		HashMap<String, Integer> blocks = new HashMap<>();
		JSONArray array = results.optJSONArray(key); 
		
		if( array != null )
		{
			int len = array.length();
	
			// Parse response 

			if( len > 0) { 
				for( int i = 0; i < len; i++ ){
	
					blocks.put(array.getString(i),1);
				}
			}
		}
		mBlocks = blocks;
		return blocks;
	}
	
	/**
	 * Returns one result per array element, in array order, or null rather than an empty array
	 * when the key is missing or the array is empty. Every element must be an object with an
	 * integer "statusCode", or JSONException is thrown.
	 */
	private PDNameResult[] getResults ( String key, JSONObject results) throws JSONException{
		PDNameResult[] pdResults = null;
		
		JSONArray array = results.optJSONArray(key); 

		if( array == null ) {
			return pdResults;
		}

		int len = array.length(); 

		if( len > 0) {

			pdResults = new PDNameResult[len];
			
			for( int i = 0; i < len; i++ ){
				
				JSONObject item = array.getJSONObject(i); 
				
				PDNameResult pdNameResult = new PDNameResult();
				
				pdNameResult.statusCode = item.getInt("statusCode");
				pdResults[i] = pdNameResult;				
			}
		}
		
		
		return pdResults;
		
	}
	/**
	 * Returns the blocks
	 * @return
	 */
	public HashMap<String, Integer> getBlocks(){
		// Returns the stored map itself, so changes made by a caller show up in this event.
		return mBlocks;
	}

	/**
	 * @return the mPdMode
	 */
	public String getPdMode() {
		return mPdMode;
	}

	public String getSN() {
		return mUser;
	}	
	/**
	 * @param pdMode the mPdMode to set
	 */
	public void setPdMode(String pdMode) {
		this.mPdMode = pdMode;
	}

	/**
	 * @return the mPdAllow
	 */
	public String[] getPdAllow() {
		return mPdAllow;
	}

	/**
	 * @param pdAllow the mPdAllow to set
	 */
	public void setPdAllow(String[] pdAllow) {
		this.mPdAllow = pdAllow;
	}

	/**
	 * @return the mPdBlock
	 */
	public String[] getPdBlock() {
		return mPdBlock;
	}

	/**
	 * @param pdBlock the mPdBlock to set
	 */
	public void setPdBlock(String[] pdBlock) {
		this.mPdBlock = pdBlock;
	}

	/**
	 * @return the mPdIgnore
	 */
	public String[] getPdIgnore() {
		return mPdIgnore;
	}

	/**
	 * @param pdIgnore the mPdIgnore to set
	 */
	public void setPdIgnore(String[] pdIgnore) {
		this.mPdIgnore = pdIgnore;
	}

	/**
	 * @return the mPdAllowRemove
	 */
	public String[] getPdAllowRemove() {
		return mPdAllowRemove;
	}

	/**
	 * @param pdAllowRemove the mPdAllowRemove to set
	 */
	public void setPdAllowRemove(String[] pdAllowRemove) {
		this.mPdAllowRemove = pdAllowRemove;
	}

	/**
	 * @return the mPdBlockRemove
	 */
	public String[] getPdBlockRemove() {
		return mPdBlockRemove;
	}

	/**
	 * @param pdBlockRemove the mPdBlockRemove to set
	 */
	public void setPdBlockRemove(String[] pdBlockRemove) {
		this.mPdBlockRemove = pdBlockRemove;
	}

	/**
	 * @return the mPdIgnoreRemove
	 */
	public String[] getPdIgnoreRemove() {
		return mPdIgnoreRemove;
	}

	/**
	 * @param pdIgnoreRemove the mPdIgnoreRemove to set
	 */
	public void setPdIgnoreRemove(String[] pdIgnoreRemove) {
		this.mPdIgnoreRemove = pdIgnoreRemove;
	}

	/**
	 * @return the mPdModeResult
	 */
	public int getPdModeResult() {
		return mPdModeResult;
	}

	/**
	 * @return the mAllowResults
	 */
	public PDNameResult[] getAllowResults() {
		return mAllowResults;
	}

	/**
	 * @return the mBlockResults
	 */
	public PDNameResult[] getBlockResults() {
		return mBlockResults;
	}

	/**
	 * @return the mIgnoreResults
	 */
	public PDNameResult[] getIgnoreResults() {
		return mIgnoreResults;
	}

	/**
	 * @return the mAllowRemoveResults
	 */
	public PDNameResult[] getAllowRemoveResults() {
		return mAllowRemoveResults;
	}

	/**
	 * @return the mBlockRemoveResults
	 */
	public PDNameResult[] getBlockRemoveResults() {
		return mBlockRemoveResults;
	}

	/**
	 * @return the mIgnoreRemoveResults
	 */
	public PDNameResult[] getIgnoreRemoveResults() {
		return mIgnoreRemoveResults;
	}

}
