/*
 * Uploads one image to the expressions endpoint as the session's buddy icon, then checks the reply
 * status so that a non-200 status surfaces as an exception.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class UploadExpression extends AsyncTransaction
{

	private Session mSession;

	private byte[] mImage;
	
	private static final String EXPRESSION_UPLOAD_URL = "expressions/upload";

	public UploadExpression(byte[] image) {
		mImage = image;
		mSession = Globals.getSession();
	}

	public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException 
	{
		
		StringBuffer paramString = new StringBuffer();
		
		// The query starts with "&", so the URL reads
		// "...expressions/upload?&f=json&aimsid=<id>&type=buddyIcon".
		paramString.append("&f=json");
		
		paramString.append("&aimsid=" + mSession.getSessionId());

		paramString.append("&type=buddyIcon");
		
		// Sends the raw image bytes as the body with a null content type.
		return HttpRequest.sendPostRequest(Session.getBaseApiUrl() + EXPRESSION_UPLOAD_URL + "?" + paramString.toString(), mImage, null);
	}
	
	public void processResponse(StringBuffer result) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(result);

		// Runs after the fields are parsed, so a non-200 status throws ClientProtocolException.
		throwOnError();
	}
}
