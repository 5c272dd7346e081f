/*
 * Builds one text value that describes one or more actions and sends it to a reporting endpoint
 * along with the session id and developer id. The constructors fill mActionStrings once, through
 * buildActionString, before run puts it after "&action=".
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.ActionInfo;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

public class ReportAction extends AsyncTransaction {
	
	private final static String REPORT_ACTION_METHOD = "aim/reportAction";
	private static final String REPORT_ACTION_URL = Session.getBaseApiUrl() + REPORT_ACTION_METHOD;
	
	private String mActionStrings;
	
	public ReportAction(ActionInfo actionInfo) {
		ActionInfo actions[] = new ActionInfo[]{actionInfo};
		buildActionString(actions);
	}
	
	public ReportAction(ActionInfo actions[]) {
		buildActionString(actions);
	}
	
	/**
	 * Each action adds "type=T,id=I", then ",count=N" only when the count is positive and
	 * ",additional=A" only when that value is non-null. For example, type 3, id "a b" and count 2
	 * give "type=3,id=a+b,count=2". Each call resets the string, and an empty array leaves it
	 * empty.
	 */
	public void buildActionString(ActionInfo actions[]) {
		
		mActionStrings = "";
		
		for (int i = 0; i < actions.length; i++) {
			
			mActionStrings += "type=" + actions[i].getType() + ",id=" + URLEncoder.encode(actions[i].getId());
			
			int count = actions[i].getCount();
			if (count > 0) {
				mActionStrings += ",count=" + count;
			}
			
			String additional = actions[i].getAdditional();
			if (additional != null) {
				mActionStrings += ",additional=" + URLEncoder.encode(additional);
			}
			
		}
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		String url = REPORT_ACTION_URL;

		String params = "aimsid=" + mSession.getSessionId();
		// Only the id and the additional parts were URL-encoded. The commas and equals signs
		// inside the action text go out as they are.
		params += "&action=" + mActionStrings;
		params += "&f=json";
		params += "&k=" + Session.getDevID();
		
		url = url + "?" + params;

		return executeGetRequest(url);

	}
}
