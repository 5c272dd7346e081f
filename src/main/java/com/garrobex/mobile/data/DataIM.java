/*
 * An IM that carries data alongside its text: a data type, a capability UUID, an invite message
 * and a base64 flag. The first constructor sets these fields directly. The event constructor first
 * lets IM parse the JSON, then reads the data-specific keys and overwrites the inherited sender
 * and message. The remaining constructor only delegates to IM. mBase64Encoded is set only by the
 * first constructor and stays null otherwise, which toString then prints as "null".
 */
package com.garrobex.mobile.data;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataIM extends IM {

    public static final String SOURCE = "source";
    public static final String DATA_IM = "dataIM";
    public static final String DATA_CAPABILITY = "dataCapability";
    public static final String INVITE_MSG = "inviteMsg";
    public static final String DATA_TYPE = "dataType";
    private String mCapabilityUUID;
    private String mInviteMessage;
    private String mDataType;
    private Boolean mBase64Encoded;

    public DataIM(String msg, String dataType, Date timestamp, User sender, User recipient,
            String capabilityUUID, String inviteMsg, Boolean base64Encoded) {
        // All four IM boolean flags are passed as false.
        super(msg, timestamp, sender, recipient, false, false, false, false);
        mBase64Encoded = base64Encoded;
        mCapabilityUUID = capabilityUUID;
        mDataType = dataType;
        mInviteMessage = inviteMsg;
    }

    /**
     * Only IM parsing runs, so the data type, capability UUID and invite message stay null.
     */
    public DataIM(JSONObject data, User recipient, Boolean isOffline, Boolean incoming)
            throws JSONException, IOException {
        super(data, recipient, isOffline, incoming);
    }

    /**
     * Treated as incoming and not offline.
     */
    public DataIM(JSONObject eventData, User recipient) throws JSONException, IOException {
        super(eventData, recipient, false, true);
        // Without a "source" object, the fields stay as IM parsed them and the data-specific
        // fields stay null.
        if(eventData == null || !eventData.has(SOURCE)) {
            return;
        }

        JSONObject source = eventData.getJSONObject(SOURCE);
        User sender = new User(source);
        // optString gives "" for absent keys, so after this point the message, UUID, invite and
        // type are never null.
        String msg = eventData.optString(DATA_IM);

        String capabilityUUID = eventData.optString(DATA_CAPABILITY);

        String inviteMsg = eventData.optString(INVITE_MSG);
        String dataType = eventData.optString(DATA_TYPE);

        // These assignments replace what the IM constructor set from the same event.
        mSender = sender;
        mMessage = msg;
        mCapabilityUUID = capabilityUUID;
        mInviteMessage = inviteMsg;
        mDataType = dataType;
    }

    /**
     * Produces "[IM = [<IM text>], dataType='…', capabilityUUID=…, inviteMessage=…,
     * base64Encoded='…']", with the IM part from the superclass.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append("IM = [");
        buffer.append(super.toString());
        buffer.append("]");
        buffer.append(", dataType='");
        buffer.append(mDataType);
        buffer.append("'");
        buffer.append(", capabilityUUID=");
        buffer.append(mCapabilityUUID);
        buffer.append(", inviteMessage=");
        buffer.append(mInviteMessage);
        buffer.append(", base64Encoded='");
        buffer.append(mBase64Encoded);
        buffer.append("'");
        buffer.append("]");
        return buffer.toString();
    }
}
