/*
 * IM subtype for data messages that adds a capability UUID, invite message, data type and base64
 * flag. One constructor takes explicit values. Two build from JSON through IM's parser, and the
 * two-argument one then overrides sender and message from the source and dataIM keys.
 */
package com.garrobex.mobile.aim.data;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataIM extends IM {

    public static final String DATA_CAPABILITY = "dataCapability";
    public static final String DATA_IM = "dataIM";
    public static final String INVITE_MSG = "inviteMsg";
    public static final String SOURCE = "source";
    public static final String DATA_TYPE = "dataType";

    private String mCapabilityUUID;
    private String mInviteMessage;
    private String mDataType;
    private Boolean mBase64Encoded;

    public DataIM(String message, String dataType, Date date, User sender, User receiver,
            String capabilityUUID,  String inviteMessage, Boolean base64Encoded) {

        // All four boolean flags of IM are passed as false here.
        super(message, date, sender, receiver, false, false, false, false);
        mBase64Encoded = base64Encoded;
        mCapabilityUUID = capabilityUUID;
        mDataType = dataType;
        mInviteMessage = inviteMessage;
    }

    public DataIM(JSONObject data, User receiver, Boolean getOfflineIMs, Boolean addTimeSinceSent)
            throws JSONException, IOException {
        // Only delegates, so the data-specific fields stay null.
        super(data, receiver, getOfflineIMs, addTimeSinceSent);

    }

    public DataIM(JSONObject data,  User receiver) throws JSONException, IOException
     {
        super(data, receiver, false, true);

        // When source is present, the sender and message set by IM are replaced. optString turns
        // absent keys into empty strings, so capability, invite message and data type become ""
        // rather than null. mBase64Encoded is not read from JSON and stays null.
        if (null != data && data.has(SOURCE)) {
            JSONObject source = data.getJSONObject(SOURCE);
            User sender = new User(source);
            String content = data.optString(DATA_IM);
            String capid = data.optString(DATA_CAPABILITY);
            String invitemsg = data.optString(INVITE_MSG);
            String datatype = data.optString(DATA_TYPE);

            super.mSender = sender;
            super.mMessage = content;
            mCapabilityUUID = capid;
            mInviteMessage = invitemsg;
            mDataType =  datatype;
        }
    }

    @Override
    public String toString() {
        // Null fields print as the word null, e.g. base64Encoded='null' for instances built from
        // JSON.
        return "[IM = [" + super.toString() + "], dataType='" + mDataType
                + "', capabilityUUID=" + mCapabilityUUID + ", inviteMessage=" + mInviteMessage
                + ", base64Encoded='" + mBase64Encoded + "']";

    }

}
