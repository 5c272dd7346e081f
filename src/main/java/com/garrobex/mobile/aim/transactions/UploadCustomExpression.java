/*
 * Uploads raw image bytes with a POST to imserv/uploadCustomExpression, tagged type=buddyIcon and
 * the given imserv value, and reads data.buddyIconUrl from the reply. A non-200 status throws
 * before that field is read. onResponseComplete hands the URL to the listener only when the
 * request was not cancelled and the URL is non-empty.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCustomExpression extends AsyncTransaction
{
    public interface Listener
    {
        void onComplete(String iconUrl);
    }
    private static final String UPLOAD_CUSTOM_EXPRESSION_METHOD = "imserv/uploadCustomExpression";
    /**
     * Fixed at class load from the base API URL of that moment.
     */
    private static final String UPLOAD_CUSTOM_EXPRESSION_URL = 
       Session.getBaseApiUrl() + UPLOAD_CUSTOM_EXPRESSION_METHOD;
    
    private byte[] mImage;
    private String mIMServ;
    private String mUploadedIconUrl;
    private Listener mListener;

    public UploadCustomExpression(String imServ, byte[] image, Listener listener)
    {
        this(imServ, image);
        this.mListener = listener;
    }

    public UploadCustomExpression(String imServ, byte[] image)
    {
        mIMServ = imServ;
        mImage = image;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
    {
        String session = "&aimsid=" + mSession.getSessionId();
        String imserv = mIMServ;

        return executePostRequest(UPLOAD_CUSTOM_EXPRESSION_URL + 
                "?" + "&f=json" + session + "&type=buddyIcon&imserv=" + imserv,
                null, mImage);
    }

    @Override
    public void processResponse(String string) throws IllegalStateException, IOException,
            JSONException, NoSuchAlgorithmException
    {
        super.processResponse(string);

        // A failed status throws here, leaving mUploadedIconUrl null, so no listener call follows.
        throwOnError();
        
        if (mResponseObject != null && mResponseObject.has(DATA))
        {
            JSONObject data = mResponseObject.getJSONObject(DATA);
            if (data != null)
            {
                // A missing key yields "", which onResponseComplete treats the same as no URL.
                mUploadedIconUrl = data.optString("buddyIconUrl", "");
            }
        }
    }

    @Override
    public void onResponseComplete(boolean isCancelled)
    {
        // The inherited completion runs before the listener is called.
        super.onResponseComplete(isCancelled);

        if(!isCancelled &&
                !StringUtil.isNullOrEmpty(mUploadedIconUrl))
        {
            if(mListener != null)
            {
                mListener.onComplete(mUploadedIconUrl);
            }
        }
    }
}
