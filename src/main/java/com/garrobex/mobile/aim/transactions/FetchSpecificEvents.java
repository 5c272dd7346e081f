package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.FetchEventsManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Fetches specific event types asynchronously
 */
public class FetchSpecificEvents extends AsyncTransaction
{
    private FetchEventsManager mFetchEventsManager;
    private String             mEventType;

    /**
     * Constructor
     * 
     * @param eventType
     *            event types to fetch, appended to the fetch URL
     */
    public FetchSpecificEvents (final String eventType)
    {
        super();

        // With no session at construction time, run does nothing and returns null.
        if (Globals.getSession() != null)
        {
            mFetchEventsManager = Globals.getSession().getFetchEventsManager();
        }

        mEventType = eventType;
    }

    @Override
    public String run () throws IOException, NoSuchAlgorithmException
    {
        if (mFetchEventsManager != null)
        {
            // Interrupt any current Fetch Events requests
            // so that FetchSpecific events can take it on
             mFetchEventsManager.interrupt();

            String url = mFetchEventsManager.getFetchUrl();
            // The event type is appended as given, without encoding; a null type becomes the text
            // "null".
            url += "&events=" + mEventType;
            mFetchEventsManager.fetchEvents(url, null);
        }

        return null;
    }
}
