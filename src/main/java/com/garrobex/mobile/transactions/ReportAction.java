/*
 * Reports one or more user actions to aim/reportAction as a single action parameter. The
 * constructors flatten the ActionInfo entries into mActionStrings when the object is created.
 * run() later sends that string with the session id and the developer id from Session.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.data.ActionInfo;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

/**
 * Handles the "aim/reportAction" rtc command.
 */

public class ReportAction extends AsyncTransaction {
    private static final String REPORT_ACTION_METHOD = "aim/reportAction";

    private static final String REPORT_ACTION_URL = Session.getBaseApiUrl()
            + REPORT_ACTION_METHOD;

    private String mActionStrings;

    public ReportAction(ActionInfo action) {
        ActionInfo[] actions = { action };
        buildActionString(actions);
    }

    public ReportAction(ActionInfo[] actions) {
        buildActionString(actions);
    }

    /**
     * Each entry adds type and URL-encoded id, plus count only when above zero and additional only
     * when non-null; e.g. id "a b", count 2 and no additional give type=<type>,id=a+b,count=2. A
     * new call replaces the old string, and an empty array leaves it empty.
     */
    public void buildActionString(ActionInfo[] actions) {
        this.mActionStrings = "";
        for (int i = 0; i < actions.length; i++) {
            mActionStrings += "type=" + actions[i].getType() + ","
                    + "id=" + URLEncoder.encode(actions[i].getId());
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
    public StringBuffer run() throws NoSuchAlgorithmException,
            MalformedURLException, IOException {
        String aimSid = "aimsid=" + mSession.getSessionId();
        // The built string is appended as it is; its commas and = signs are not encoded again.
        String actionStrings = "&action=" + mActionStrings;
        String devID = "&k=" + Session.getDevID();
        return HttpRequest.sendGetRequest(REPORT_ACTION_URL + "?" + aimSid
                + actionStrings + "&f=json" + devID);
    }
}
