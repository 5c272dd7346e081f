/*
 * POSTs raw image bytes to expressions/upload with f=json, the session id and type=buddyIcon, and
 * processResponse throws when the parsed status is not 200. There is no listener, so results reach
 * callers only through the inherited error and completion handling.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class UploadExpression extends AsyncTransaction
{
    /**
     * Relative path, joined to Session.getBaseApiUrl() on each run rather than at class load.
     */
    private static final String EXPRESSION_UPLOAD_URL = "expressions/upload";

    private byte[] mImage;

    public UploadExpression(byte[] image)
    {
        this.mImage = image;

        this.mSession = Globals.getSession();
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
    {
        StringBuffer paramString = new StringBuffer();

        paramString.append("&f=json");
        paramString.append("&aimsid=" + mSession.getSessionId());
        paramString.append("&type=buddyIcon");
        return executePostRequest(Session.getBaseApiUrl()+
                EXPRESSION_UPLOAD_URL + "?" + paramString.toString(), null, mImage);
    }

    @Override
    public void processResponse(String string) throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException
    {
        super.processResponse(string);

        throwOnError();
    }
}
