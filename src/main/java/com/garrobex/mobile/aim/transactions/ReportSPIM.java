/*
 * Reports a screen name as spam or abuse by sending the session id, a report type, the target and
 * an optional comment as a GET query. Any error in the parsed response is then turned into a
 * failure.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.types.SPIMType;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class ReportSPIM extends AsyncTransaction {

	/**
	 * This session comes from Globals.getSession() when the object is built, and run sends its id.
	 */
	private Session mSession = Globals.getSession();

	private final static String REPORT_SPIM_METHOD = "im/reportSPIM";

	private String mType;
	private String mComment;
	private String mScreenName;

	public ReportSPIM(String screenname, String reporttype, String comment) {

		mScreenName = screenname;
		mType = reporttype;
		mComment = comment;

	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException,
			ParserConfigurationException {

		StringBuffer paramString = new StringBuffer();

		paramString.append("aimsid=" + mSession.getSessionId());

		paramString.append("&f=json");
		paramString.append("&spimEvent=user");

		// The match is case-insensitive. Every other type value is sent as "abuse", and mType must
		// not be null here.
		if (mType.equalsIgnoreCase(SPIMType.SPIM)) {
			paramString.append("&spimType=spim");
		} else {
			paramString.append("&spimType=abuse");
		}

		// The screen name and the comment are both URL-encoded.
		paramString.append("&t=" + URLEncoder.encode(mScreenName));
		
		// A null or empty comment leaves the comment parameter out of the query.
		if (!StringUtil.isNullOrEmpty(mComment)) {
			
			paramString.append("&comment=" + URLEncoder.encode(mComment));
			
		}

		// The endpoint URL is built each time run is called, not kept in a constant.
		String url = Session.getBaseApiUrl() + REPORT_SPIM_METHOD;

		return executeGetRequest(url + "?" + paramString);

	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {

		super.processResponse(response);
		throwOnError();

	}

}
