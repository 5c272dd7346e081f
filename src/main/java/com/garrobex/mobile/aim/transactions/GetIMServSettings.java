/*
 * Loads the settings of one group chat and stores them on the User it was created for. run sends
 * the group-chat id and the device id. processResponse parses the "data" object into
 * IMServSettings only when there is no error. onResponseComplete copies the parsed settings onto
 * the user unless the request was cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.IMServSettings;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetIMServSettings extends AsyncTransaction {

    public interface Listener {
        void onCompleted(IMServSettings settings);
    }

    private String mImServId;
    private IMServSettings mIMServSettings;
    
    private static final String GET_IMSERV_SETTINGS_METHOD = "imserv/getSettings";
    private static final String GET_IMSERV_SETTINGS_URL = Session.getBaseApiUrl() + GET_IMSERV_SETTINGS_METHOD;
    private User mUser;

    public GetIMServSettings(User user) {
        // The id is read once here, so later changes to the user's group-chat id are not sent.
        mImServId = user.getImServID();
        
        mUser = user;
    }

    public String run() throws IOException, NoSuchAlgorithmException {
        String url = GET_IMSERV_SETTINGS_URL + "?";
        
        String params = "aimsid=" + mSession.getSessionId();
        params += "&f=json";
        
        params += "&imserv=" + mImServId;
        // The device id from Session is sent as the "k" parameter.
        params += "&k=" + Session.getDevID();
        
        url += params;
        
        return executeGetRequest(url);
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
            JSONException {

        super.processResponse(response);
        
        // Returning early leaves mIMServSettings null, and the completion step then leaves the
        // user's settings untouched.
        if(mError != null || mResponseObject == null || !mResponseObject.has("data"))
        {
            return;
        }
        
        JSONObject data = AIMUtils.convertJSONObject(mResponseObject.optJSONObject("data"));
        
        // The converted object is checked for null before use.
        if(data != null)
            mIMServSettings = new IMServSettings(data);

    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);
        
        if (!cancelled) {
            // The user is changed only when settings were parsed and the request was not
            // cancelled; otherwise their previous settings stay.
            if(mIMServSettings != null)
                mUser.setImServSettings(mIMServSettings);
        }
    }
}
