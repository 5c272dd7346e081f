/*
 * Updates a buddy's stored attributes through buddylist/setBuddyAttribute. run() takes the buddy's
 * id, the friendly name, the phone numbers and the note from the AttributeEvent. It adds a
 * parameter only for each non-null value and sends one GET request. processResponse() parses the
 * reply and calls throwOnError(); no event is dispatched by this class.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.events.AttributeEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Handles the "buddylist/setBuddyAttribute" rtc command.
 */

public class SetBuddyAttribute extends AsyncTransaction {
    private static final String SET_BUDDY_ATTRIBUTE_METHOD = "buddylist/setBuddyAttribute";
    /**
     * Computed once at class load from the base API URL in effect then.
     */
    private static final String SET_BUDDY_ATTRIBUTE_URL = Session.getBaseApiUrl() + SET_BUDDY_ATTRIBUTE_METHOD;
    /**
     * Supplies the target user and the attribute values; its user must be set because run() reads
     * getUser().getAimId().
     */
    private AttributeEvent mAttributeEvent;

    public SetBuddyAttribute(AttributeEvent attributeEvent) {
        mAttributeEvent = attributeEvent;
    }

    @Override
    public StringBuffer run() throws NoSuchAlgorithmException, 
    MalformedURLException, IOException {
        String aimSid = "aimsid=" + mSession.getSessionId();
        String buddy = "&buddy=" + URLEncoder.encode(mAttributeEvent.getUser().getAimId());
        String friendly = buildAttribute("friendly", mAttributeEvent.getFriendly());
        String smsNumber = buildAttribute("smsNumber",mAttributeEvent.getSmsNumber());
        String workNumber = buildAttribute("workNumber",mAttributeEvent.getWorkNumber());
        String otherNumber = buildAttribute("otherNumber",mAttributeEvent.getOtherNumber());
        String phoneNumber = buildAttribute("phoneNumber", mAttributeEvent.getPhoneNumber());
        String note = buildAttribute("note", mAttributeEvent.getNote());

        return HttpRequest.sendGetRequest(SET_BUDDY_ATTRIBUTE_URL + "?" + aimSid + 
                "&f=json" + buddy + friendly + smsNumber + workNumber + otherNumber
                + phoneNumber + note);
    }

    /**
     * Returns an empty string for a null value so that attribute is omitted; an empty string value
     * is still sent as &key=. For example, note with "call back" gives &note=call+back.
     */
    private String buildAttribute(String key, String value) {
        String result = "";
        if (value != null) {
            result += "&" + key + "=" + URLEncoder.encode(value);
        }
        return result;
    }

    @Override
    public void processResponse(StringBuffer response)
            throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException {
        super.processResponse(response);
        throwOnError();
    }
}
