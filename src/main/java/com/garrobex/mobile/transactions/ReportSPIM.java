/*
 * Files a spam or abuse report against one screen name through im/reportSPIM. run() builds the
 * query from the session id, a fixed spimEvent=user, the report type, the target and an optional
 * comment. processResponse() parses the reply and calls throwOnError(); no event is dispatched
 * here.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.types.SPIMType;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;
import com.garrobex.mobile.utils.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

/**
 * Handles the "im/reportSPIM" rtc command.
 */
public class ReportSPIM extends AsyncTransaction {
    private String mScreenName;
    private String mType;
    private String mComment;
    
    /**
     * Session taken from Globals when the object is created.
     */
    private Session mSession = Globals.getSession();

    private static final String REPORT_SPIM_METHOD = "im/reportSPIM";

    public ReportSPIM(String screenname, String reporttype, String comment) {
        this.mScreenName = screenname;
        this.mType = reporttype;
        this.mComment = comment;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException,
            ParserConfigurationException {
        StringBuffer paramString = new StringBuffer();
        paramString.append("aimsid=" + mSession.getSessionId());
        paramString.append("&f=json");
        paramString.append("&spimEvent=user");
        // The type is compared with SPIMType.SPIM regardless of case; any other value is reported
        // as abuse.
        if (mType.equalsIgnoreCase(SPIMType.SPIM)) {
            paramString.append("&spimType=spim");
        } else {
            paramString.append("&spimType=abuse");
        }
        paramString.append("&t=" + URLEncoder.encode(mScreenName));

        // A null or empty comment is left out; otherwise it is URL-encoded, so "sent links"
        // becomes comment=sent+links.
        if (!StringUtils.isNullOrEmpty(mComment)) {
            paramString.append("&comment=" + URLEncoder.encode(mComment));
        }

        return HttpRequest.sendGetRequest(Session.getBaseApiUrl() + REPORT_SPIM_METHOD
                + "?" + paramString);
    }

    @Override
    public void processResponse(StringBuffer response)
            throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException {
        super.processResponse(response);

        throwOnError();
    }
}
