/*
 * Fetches image search results eight at a time and collects them until nToGet results have been
 * requested or a short page arrives. Each response adds its results to mList and advances mStart.
 * onResponseComplete then either runs this same transaction again for the next offset or hands the
 * whole list to the listener. Cancellation stops the paging without calling the listener.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.GsearchResultData;
import com.garrobex.mobile.aim.utils.AIMUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImageSearch extends AsyncTransaction {

	private static final String	GOOGLE_IMAGE_SEARCH_URL	= "https://ajax.googleapis.com/ajax/services/search/images?v=1.0";
	private String				mQuery;
	/**
	 * Offset of the next page. It advances by RESULTS_PER_CALL on every response, failed ones
	 * included, and is forced to nToGet when a page comes back short.
	 */
	private int					mStart					= 0;
	private List<GsearchResultData> mList;
	private Listener			mListener;
	/**
	 * Limit on paging: at 8 results per call, 32 allows at most four requests, at starts 0, 8, 16
	 * and 24.
	 */
	int nToGet = 32;
	
	private static final String	GOOGLE_IMAGE_SEARCH_METHOD	= "ajax/services/search/images?v=1.0";	
	private static final int 	RESULTS_PER_CALL = 8;
	
	public interface Listener
	{
		public void onCompleted(List<GsearchResultData> list);
	}

	public GoogleImageSearch(String query, Listener listener)
	{
		mList = new ArrayList<GsearchResultData>();
		mQuery = query;
		mListener = listener;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		String start = "&start=" + mStart;
		String q = "&q=" + URLEncoder.encode(mQuery, "UTF-8");

		return executeGetRequest(GOOGLE_IMAGE_SEARCH_URL + "&rsz=" + RESULTS_PER_CALL + start + q);

	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		// Advanced before the error check, so a failed page still moves paging forward instead of
		// being requested again.
		mStart += RESULTS_PER_CALL;
		if (mError != null) {
			return;
		}
		
		JSONObject data = AIMUtils.convertJSONObject(new JSONObject(response));
		if (data != null) {
			// The status comes from the JSON body's responseStatus field, and results are read
			// only when it is 200.
			this.mStatusCode = data.optInt("responseStatus");
			this.mStatusText = data.optString("responseDetails");
			
			if (this.mStatusCode == 200) {
				JSONObject resData = AIMUtils.convertJSONObject(data.getJSONObject("responseData"));
				JSONArray results = AIMUtils.convertJSONArray(resData.optJSONArray("results"));
				
				int len = results.length();
				// Fewer results than requested means there are no more pages
				if(len < RESULTS_PER_CALL)
					mStart = nToGet;
				for (int i = 0; i < len; i++) {
					JSONObject o = results.getJSONObject(i);
					if (o != null) {
						GsearchResultData data2 = new GsearchResultData(o);
						mList.add(data2);
					}
				}
			}
		}
	}

	@Override
	public void onResponseComplete(boolean cancelled)
	{
		super.onResponseComplete(cancelled);
		if(!cancelled) {
			// Example: a full page at start 0 sets mStart to 8, and a full page at 8 sets it to
			// 16, so execute runs again each time. If the page at 16 returns 5 results, mStart
			// becomes 32 and the listener receives all 21 results.
			if(nToGet <= mStart) {
				if(mListener != null)
					mListener.onCompleted(mList);
			}
			else {
				this.execute();
			}
		}
	}
}
