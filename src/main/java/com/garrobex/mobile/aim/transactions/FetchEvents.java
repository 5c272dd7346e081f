/*
 * Polls the server for a batch of session events with one long-held GET request, then turns the
 * JSON reply into typed events dispatched on the UI thread. run() calls fetchEvents(), which reads
 * the next URL from the FetchEventsManager. processResponse() validates the reply, stores the next
 * fetch URL and delay back into that manager, and passes the event array to handleAIMEvent().
 * Service events are parsed at once but only queued, and they are dispatched after the whole
 * batch. A missing or invalid reply either pauses the thread or restarts the signed session. At
 * the end, received and sent messages gathered in instance lists decide whether one delayed sound
 * plays.
 */
package com.garrobex.mobile.aim.transactions;

import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.BuddyList;
import com.garrobex.mobile.aim.data.DataIM;
import com.garrobex.mobile.aim.data.IM;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.AddedToBuddyListEvent;
import com.garrobex.mobile.aim.events.BaseEvent;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.ConversationEvent;
import com.garrobex.mobile.aim.events.DataIMEvent;
import com.garrobex.mobile.aim.events.FtuxEvent;
import com.garrobex.mobile.aim.events.IMEvent;
import com.garrobex.mobile.aim.events.PreferenceEvent;
import com.garrobex.mobile.aim.events.ServiceEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.events.TypingEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.AIMPreferenceManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.FetchEventsManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps state across its calls: the message lists and flags feed
 * onResponseProcessingComplete, and the service queues are emptied only after their events are
 * dispatched.
 */
public class FetchEvents extends Transaction
{
    /**
     * String constants naming keys and values in the fetch reply JSON. processResponse and
     * handleAIMEvent match some of them, and they compare others as inline literals.
     */
    public final static String               ONLINE_TIME                     = "onlineTime";
    public final static String               SOURCE                          = "source";
    public final static String               OFFLINE                         = "offline";
    public final static String               TIME_TO_NEXT_FETCH              = "timeToNextFetch";
    public final static String               FTUX_ALREADY_SEEN_BY_OTHER_CLIENT = "tutorialSeenByOtherClient";
    public final static String               DELETE                          = "delete";

    public static final String MEMBER_SINCE = "memberSince";
    public static final String BEBO = "beboProfile";
    public static final String MYINFO = "myInfo";
    public static final String AIM_ID = "aimId";
    public static final String DISPLAY_ID = "displayId";
    public static final String STATE = "state";
    public static final String PROFILE = "profileMsg";
    public static final String ACTIVITY = "activity";
    public static final String USERTYPE = "userType";
    public static final String BUDDYICON = "buddyIcon";
    public static final String STATUSMSG = "statusMsg";
    public static final String IM = "im";
    public static final String BUDDYLIST = "buddylist";
    public static final String BUDDIES = "buddies";
    public static final String RECENTBUDDY = "Recent Buddies";
    public static final String BUDDIESTITLE = "Buddies";
    public static final String BUDDYNICKNAME = "friendly";
    public static final String GROUPS = "groups";
    public static final String NAME = "name";
    public static final String PRESENCE = "presence";
    public static final String STATUS = "status";
    public static final String DEST = "dest";
    public static final String DISPLAY_NAME = "displayAIMid";

    /**
     * 1000 * 3600 = 3,600,000 ms. It is sent to the server as the hold time, and 5,000 ms is added
     * to it for the client's own request timeout.
     */
    public static final int     FETCH_EVENTS_TIMEOUT            = 1000 * 3600;             /**
                                                                                             * 60 min default timeout
                                                                                             */

    public static final String MESSAGE                         = "message";
    public static final String UPDATE						   = "update";
    public static final String UPDATE_TYPE					    = "updateType";
    public static final String TYPE							= "type";
    public static final String MSG                             = "msg";

    public static final String LIFESTREAM                      = "lifestream";

    public static final String EVENTDATA                        = "eventData";
    public static final String FETCH_BASE_URL                  = "fetchBaseURL";
    public static final String ROUTING = "routing";
    public static final String SERVICE = "service";
    public static final String SERVICE_CONFIGS = "serviceConfigs";
    public static final String SERVICE_PROMO = "servicePromo";
    public static final String SERVICE_URLS = "serviceURLs";
    public static final String REQUESTER = "requester";
    public static final String AUTH_REQUESTED = "authRequested";
    public static final String TYPING_STATUS = "typingStatus";

    /**
     * Messages from "im", "imserv" and "offlineIM" events. It is read later to decide whether to
     * play the receive sound, and it is cleared only when a sound decision consumes it.
     */
    private List <IM>               mRecievedImsArray;
    private List <IM>               mSentImsArray;
    /**
     * These flags mark that a received or sent message has been seen and not yet consumed by the
     * sound logic. Either one being set is what lets onResponseProcessingComplete do any work.
     */
    private boolean                 mImReceived;
    private boolean                 mImSent;

    /**
     * These queues hold service eventData objects from the current batch so that each kind is
     * dispatched together after all events are parsed. The dispatch methods clear each list after
     * a successful pass.
     */
    protected List<JSONObject> mServiceURLsQueue;
    protected List<JSONObject> mServiceConfigsQueue;
    protected List<JSONObject> mServicePromoQueue;

    private ConversationManager        mConversationManager;
    private IdentityManager            mIdentityManager;
    private LifestreamManager          mLifestreamManager;

    /**
     * This manager supplies the URL for each poll and receives the next URL and delay from each
     * valid reply.
     */
    private FetchEventsManager mFEManager;

    public FetchEvents (FetchEventsManager FEMan)
    {
        super();

        mRecievedImsArray = new ArrayList <IM>();
        mSentImsArray = new ArrayList <IM>();

        mFEManager = FEMan;

        mServiceURLsQueue = new ArrayList<JSONObject>();
        mServiceConfigsQueue = new ArrayList<JSONObject>();
        mServicePromoQueue = new ArrayList<JSONObject>();

        // These reads use mSession as it stands right after super() returns, and the managers are
        // cached for the life of this transaction.
        mConversationManager = mSession.getConversationManager();
        mIdentityManager = mSession.getIdentityManager();
        mLifestreamManager = mSession.getLifestreamManager();
    }

    /**
     * Run the transaction
     * 
     * @return the response of the fetch, or null on failure. Once the fetch is complete, the status is available via getStatusCode()/
     *         getStatusText().
     */
    @Override
    public String run()
    {
        // Any exception from the request is logged and turned into a null return, so the caller
        // sees the same result as when no fetch URL is set.
        String statusText = null;
        try
        {
            statusText = fetchEvents();
        }
        catch (Exception e)
        {
            Log.e( "aim", "(tid:" + Thread.currentThread().getId() +") " + "FetchEvents.run() caught an exception: " + e.getMessage(), e);
        }
        return statusText;
    }

    public String fetchEvents () throws ClientProtocolException, IOException, JSONException
    {
        String statusText = null;

        String url = mFEManager.getFetchUrl();
        // With no fetch URL, no request is made and null is returned.
        if (url != null)
        {
            // long poll: the server holds the request open for up to the timeout value (in milliseconds)
            statusText = executeGetRequest(url + "&f=json&timeout=" + FETCH_EVENTS_TIMEOUT, FETCH_EVENTS_TIMEOUT + 5000, true );
        }

        return statusText;
    }

    public void cancelRequest()
    {
        // This aborts the GET request that fetchEvents started, through the base class.
        cancelGetRequest();
    }

    @Override
    public void processResponse(String statusText) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException
    {
        // The base call runs first, because the checks below read mStatusCode and mResponseObject,
        // which this class never assigns.
        super.processResponse(statusText);

        JSONObject data;

        if ((mStatusCode != 200) && Globals.tracing())
        {
            Log.e( "aim", "FetchEvents#processResponse(tid:" + Thread.currentThread().getId() +") " + "error: statusCode="
                            + mStatusCode + " response=" + statusText);
        }

        // A status of 0 or an empty body blocks this thread for 15,000 ms before returning. An
        // interrupt ends the wait early and is ignored. No reconnect is tried on this path.
        if ((mStatusCode == 0) || StringUtil.isNullOrEmpty(statusText))
        {
            // hold off trying again for a bit
            Log.w("aim", "FetchEvents#processResponse:  HTTP error: code = " + mStatusCode + ", response = " + statusText);
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
            }
        }
        else
        {
            boolean responseIsValid = false;

            // A reply counts as valid only when three things hold: the status is 200, the body has
            // "data", and data has "fetchBaseURL".
            if ((mStatusCode == 200) && (mResponseObject != null) && mResponseObject.has("data") )
            {
                data = AIMUtils.convertJSONObject(mResponseObject.getJSONObject("data"));
                if (data.has("fetchBaseURL"))
                {
                    responseIsValid = true;
                    mFEManager.setFetchUrl(data.getString("fetchBaseURL"));
                    // When the server omits timeToNextFetch, the next poll is delayed by 500 ms.
                    mFEManager.setFetchEventsDelayMS(data.optInt(TIME_TO_NEXT_FETCH, 500));

                    // The URL and delay are already stored before this line. If "events" is
                    // missing, getJSONArray throws, and processResponse ends without reaching
                    // onResponseProcessingComplete.
                    JSONArray eventsArray = AIMUtils.convertJSONArray(data.getJSONArray("events"));
                    if ( (eventsArray != null) && (eventsArray.length() > 0) )
                    {
                        if (Globals.tracing())
                            Log.i("aim", "FetchEvents#processResponse(tid:" + Thread.currentThread().getId() +") " + "events.length() > 0 Calling handleAIMEvent()...");

                        handleAIMEvent(eventsArray);
                        // Service queues are filled only inside handleAIMEvent, so flushing them
                        // only after a non-empty batch loses nothing.
                        handleQueuedServiceEvents();
                    }
                    else
                    {
                        Log.e("aim", "FetchEvents#processResponse(tid:" + Thread.currentThread().getId() +") " + "events.length() == 0 !!!!!!!!!!!!!! NOT CALLING handleAIMEvent!");
                    }
                }
            }

            // An invalid reply while offline does nothing more here. While online, it clears the
            // stored session details, marks the session offline and starts a new signed session.
            if (!responseIsValid && mSession.isOnline())
            {
                // we are online, but need a new session key, so retry the entire session creation
                // sequence
                Log.i("aim", "FetchEvents: invalid response and we are online, so start new session");

                if (mIdentityManager != null)
                {
                    mIdentityManager.setCurrentIdentitySessionInfoOtherThanUser( null, null, null);
                }

                // The session state is set to the string "offline", the OFFLINE constant.
                mSession.setSessionState(OFFLINE);

                // reconnect
                IdentityPreference currentIdentity = mIdentityManager.getCurrentIdentity();

                if (currentIdentity != null)
                {
                	// The auth token, session key and invisibility flag are read from the current
                	// identity after the clearing call above.
                	Globals.getSession().getAuthenticationManager().startSignedSession(currentIdentity.getAuthToken(), currentIdentity.getSessionKey(), currentIdentity.isInvisible());
                } 
            }
        }

        onResponseProcessingComplete();
    }

    protected void handleQueuedServiceEvents()
    {
        // dispatch services added from fetch events because they may require multiple lookups/dispatch
        // for the the same service
        try
        {
            // The three queues are flushed in fixed order: URLs, then configs, then promos. One
            // exception stops the rest for this batch, and the failing list keeps its entries
            // because its clear() is never reached.
            handleServiceEvent(mServiceURLsQueue, SERVICE_URLS, "serviceUrlsUpdated");
            handleServiceEvent(mServiceConfigsQueue, SERVICE_CONFIGS, "serviceConfigsUpdated");
            handleServicePromoEvent(mServicePromoQueue, "servicePromoUpdated");
        }
        catch (Exception e)
        {
            Log.e( "aim", "FetchEvents#handleQueuedServiceEvents(tid:" + Thread.currentThread().getId() +") " + "exception: " + e.getMessage(), e);
        }
    }

    /**
     * Each queued object holds an array under tag. Every element becomes its own ServiceEvent, so
     * one queued object with three services dispatches three events. The service name comes from
     * the element's "name" and is empty when absent.
     */
    public void handleServiceEvent (List<JSONObject> list, String tag, String event) throws JSONException
    {
        ServiceEvent serviceEvent;
        JSONArray services;
        JSONObject obj;

        for (JSONObject data : list)
        {
            // If a queued object lacks tag, getJSONArray throws a JSONException. The exception
            // propagates to handleQueuedServiceEvents, and the list is not cleared.
            services = AIMUtils.convertJSONArray(data.getJSONArray(tag));
            for ( int i = 0 ; i < services.length(); i++)
            {
                obj = AIMUtils.convertJSONObject(services.getJSONObject(i));
                serviceEvent = new ServiceEvent(event, obj);
                serviceEvent.setServiceName( obj.optString("name"));
                if (Globals.tracing(1))
                    Log.d( "aim", "FetchEvents#handleServiceEvent(tid:" + Thread.currentThread().getId() +") " + "Sent event: " + event);

                mEventManager.dispatchEventOnUiThread(serviceEvent);
            }
        }
        // Clearing after dispatch stops the same services from being sent again after a later
        // batch.
        list.clear();    
    }


    /**
     * Unlike handleServiceEvent, this makes exactly one event per queued object, from its single
     * servicePromo object.
     */
    public void handleServicePromoEvent (List<JSONObject> list, String event) throws JSONException
    {
        ServiceEvent serviceEvent;
        JSONObject obj;

        for (JSONObject data : list)
        {
            obj = AIMUtils.convertJSONObject(data.getJSONObject(SERVICE_PROMO));
            serviceEvent = new ServiceEvent(event, obj);
            serviceEvent.setServiceName( obj.optString("name"));
            if (Globals.tracing(1))
                Log.d( "aim", "FetchEvents#handleServicePromoEvent(tid:" + Thread.currentThread().getId() +") " + "Sent event: " + event);

            mEventManager.dispatchEventOnUiThread(serviceEvent);
        }
        list.clear();
    }

    /*
     * Each element of the array is an object with a "type" and an "eventData" object.
     */
    protected void handleAIMEvent (JSONArray eventArray) throws JSONException, IOException
    {
        BaseEvent newEvent = null;
        JSONObject eventData;

        final int len = eventArray.length();

        if (Globals.tracing(1))
            Log.i("aim", "FetchEvents#handleAIMEvent(tid:" + Thread.currentThread().getId() +") " + "Got: " + len + " events");

        for (int i = 0; i < len; i++)
        {
            JSONObject event = eventArray.getJSONObject(i);
            // A missing "type" becomes "", which matches no branch and is logged as unknown. Type
            // matching ignores case.
            final String type = event.optString("type", "");
            // An event without eventData throws here. That aborts the rest of the batch and
            // propagates out of processResponse.
            eventData = AIMUtils.convertJSONObject(event.getJSONObject(EVENTDATA));

            if (Globals.tracing(1))
                Log.i("aim", "FetchEvents#handleAIMEvent(tid:" + Thread.currentThread().getId() +") " + "Event " + (i+1) + " type=" + type);

            if (type.equalsIgnoreCase(SERVICE))
            {
                // catch serviceConfigs and service url since FetchEvents can contain a serviceconfig / serviceURL sync event
                // so we don't lose those events
                mSession.getServiceManager().getService().parse(eventData);

                // Each event goes into at most one queue: the first key found, checked in the
                // order configs, promo, URLs. An event with none of the three keys is parsed but
                // never dispatched.
                if (eventData.has(SERVICE_CONFIGS))
                {
                    mServiceConfigsQueue.add(eventData); //queue it for later
                }
                else if (eventData.has(SERVICE_PROMO))
                {
                    mServicePromoQueue.add(eventData); //queue it for later
                }
                else if (eventData.has(SERVICE_URLS))
                {
                    mServiceURLsQueue.add(eventData); //queue it for later
                }
            }
            else if (type.equalsIgnoreCase(MYINFO))
            {
                User myNewInfo = new User(eventData);

                mSession.setMyInfo(myNewInfo, eventData);
            }
            else if (type.equalsIgnoreCase(PRESENCE))
            {
                final User buddy = new User(eventData);
                newEvent = new UserEvent("buddyPresenceUpdated",
                        buddy, mStatusCode, mStatusText, mStatusDetailCode, eventData);

                // if it's my object then store at the an IdentityPreference level
                if (mSession.getUser().getAimId().equals(buddy.getAimId()))
                {
                    mSession.setMyInfo(buddy, eventData);
                }
                mEventManager.dispatchEventOnUiThread(newEvent);
            }
            else if (type.equalsIgnoreCase(BUDDYLIST))
            {
                final BuddyList bl = new BuddyList(mSession.getMyInfo(), eventData);

                newEvent = new BuddyListEvent("buddyListReceived", null, null, bl, mStatusCode, mStatusText,
                        mStatusDetailCode, eventData);

                mEventManager.dispatchEventOnUiThread(newEvent);

            }
            else if (type.equalsIgnoreCase("typing"))
            {
                final String status = eventData.optString("typingStatus");
                final String fromUser = eventData.optString("aimId");
                newEvent = new TypingEvent("typingStatusReceived",
                        status, fromUser, mStatusCode, mStatusText, mStatusDetailCode);

                mEventManager.dispatchEventOnUiThread(newEvent);
            }
            else if (type.equalsIgnoreCase(IM))
            {
                final IM im = new IM(eventData, mSession.getMyInfo(), false, true);
                newEvent = new IMEvent("imReceived", im, mStatusCode, mStatusText, mStatusDetailCode);
                mImReceived = true;
                // Besides dispatching, each received message is recorded for the sound decision
                // made after the batch.
                mRecievedImsArray.add(im);

                mEventManager.dispatchEventOnUiThread(newEvent);
            }
            else if (type.equalsIgnoreCase("imserv"))
            {
                final IM im = new IM(eventData, mSession.getMyInfo(), false, true,true);
                newEvent = new IMEvent("imserv", im, mStatusCode, mStatusText, mStatusDetailCode);
                mImReceived = true;
                mRecievedImsArray.add(im);

                mEventManager.dispatchEventOnUiThread(newEvent);
            }
            else if (type.equalsIgnoreCase("sentIM"))
            {
            	JSONObject destJSON = eventData.getJSONObject("dest");
                // For a sent message the IM is built around the destination user, and the sender
                // is then set to the local user's info.
                final IM im = new IM(eventData, new User(destJSON), false, false);
                
                // We are the sender of a sent IM
                im.setSender(mSession.getMyInfo());
                mImSent = true;
                mSentImsArray.add(im);

                newEvent = new IMEvent("imSent", im, mStatusCode, mStatusText, mStatusDetailCode);
                mEventManager.dispatchEventOnUiThread(newEvent);
            }
            else if (type.equalsIgnoreCase("dataIM"))
            {
                final DataIM dataIM = new DataIM(eventData, null);
                newEvent = new DataIMEvent("dataImReceived", dataIM, mStatusCode, mStatusText, mStatusDetailCode);
                mEventManager.dispatchEventOnUiThread(newEvent);
            }
            else if (type.equalsIgnoreCase("sessionEnded"))
            {
                newEvent = new SessionEvent("sessionEnding", mStatusCode, mStatusText, mStatusDetailCode);
                mEventManager.dispatchEventOnUiThread(newEvent);
            }
            else if (type.equalsIgnoreCase("offlineIM"))
            {
                final IM offIM = new IM(eventData, mSession.getMyInfo(), true, true);
                newEvent = new IMEvent("imReceived", offIM, mStatusCode, mStatusText, mStatusDetailCode);
                mImReceived = true;
                mRecievedImsArray.add(offIM);
                mEventManager.dispatchEventOnUiThread(newEvent);
            }
            else if (type.equalsIgnoreCase("userAddedToBuddyList"))
            {
                    String aimId = eventData.optString(REQUESTER);
                    String message = eventData.optString(MSG);
                    String service = eventData.optString(SERVICE);
                    String dname = eventData.optString(DISPLAY_NAME);
                    Boolean authRequested = eventData.optBoolean(AUTH_REQUESTED);

                    // The event is dropped without notice when the requester id is empty or
                    // missing.
                    if (!StringUtil.isNullOrEmpty(aimId))
                    {
                        AddedToBuddyListEvent addedToBuddyListEvent = new AddedToBuddyListEvent( "addedToList", aimId, message, authRequested, mStatusCode, mStatusText, mStatusDetailCode);
                        addedToBuddyListEvent.setService(service);
                        addedToBuddyListEvent.setDisplayName(dname);
                        mEventManager.dispatchEventOnUiThread(addedToBuddyListEvent);
                    }
            }
            else if (type.equalsIgnoreCase("conversation"))
            {
                if (Globals.tracing(1))
                    Log.i("aim", "FetchEvents#handleAIMEvent(tid:" + Thread.currentThread().getId() +") " + "Calling dispatchEventOnUiThread(ConversationEvent)");

                ConversationEvent conversationEvent = new ConversationEvent(eventData);
                mEventManager.dispatchEventOnUiThread(conversationEvent);
            }
            else if (type.equalsIgnoreCase("ftux") && eventData.has(FTUX_ALREADY_SEEN_BY_OTHER_CLIENT)
                    && eventData.getInt(FTUX_ALREADY_SEEN_BY_OTHER_CLIENT) == 0)
            {
                FtuxEvent ftuxEvent = new FtuxEvent("ftuxInfoAvailable", false);
                mEventManager.dispatchEventOnUiThread(ftuxEvent);
            }
            else if (type.equalsIgnoreCase("preference"))
            {
                    PreferenceEvent preferenceEvent = new PreferenceEvent("preferencesReceivedFromHost", eventData);
                        mEventManager.dispatchEventOnUiThread(preferenceEvent);

            }
            else if (type.equalsIgnoreCase("notification"))
            {
                // A notification dispatches no event here. It only asks the lifestream manager to
                // fetch again.
                mSession.getLifestreamManager().fetchLifestreamMyInfo();
            }
            else
            {
                // Unknown types are logged and skipped, and the loop goes on with the next event.
                Log.e( "aim", "FetchEvents#handleAIMEvent(tid:" + Thread.currentThread().getId() +") " + "Received an unknown type of event, type is: " + type);
            }
        }                   // end of for loop on events
    }

    public void onResponseProcessingComplete()
    {
          // The `|` binds tighter than `&&`, so this reads as (received or sent) and all of the
          // checks that follow. The block runs only while the session is online.
          if(mImReceived | mImSent && (mRecievedImsArray!=null) && (mSentImsArray!=null) && (mConversationManager!=null) && mSession.isOnline())
          {
              boolean playDelayedSound = false;
              // The receive sound is off unless the stored preference, or its default when unset,
              // is true.
              boolean play = Globals.getSession().getPreferenceManager().getSharedPreferences().getBoolean("notifications_receiving_im", AIMPreferenceManager.SOUNDS_RECEIVING_IM_DEF);
              if(play && mImReceived)
              {
                  if (mRecievedImsArray.size() > 0)
                  {
                      for(IM im: mRecievedImsArray)
                      {
                          // The scan stops at the first message whose conversation is missing or
                          // not muted. Say the first IM is in a muted conversation and the second
                          // is in an unmuted one and carries an action: the list is cleared and
                          // the flag reset at the second, and no sound is requested. If every
                          // conversation is muted, the list and flag stay as they are and carry
                          // into the next call.
                          Conversation conv = mConversationManager.getConversation( im.getSender().getUniqueId());
                          if(conv == null || !(conv.isMuteSounds()))
                          {
                              mRecievedImsArray.clear();
                              mImReceived = false;
                              // Only play the sound if the IM has no action
                              if(!im.hasAction())
                              {
                                   playDelayedSound = true;
                              }
                              break;
                          }
                      }
                  }
              }
              boolean sentsound = Globals.getSession().getPreferenceManager().getSharedPreferences().getBoolean("notifications_sending_im", AIMPreferenceManager.SOUNDS_SENDING_IM_DEF);
              if(sentsound && mImSent)
              {
                  if(mSentImsArray.size()>0)
                  {
                      for(IM im: mSentImsArray)
                      {
                          // The lookup uses the sender's unique id, and handleAIMEvent set that
                          // sender to the local user's info.
                          Conversation conv = mConversationManager.getConversation( im.getSender().getUniqueId());
                          if(conv == null || !(conv.isMuteSounds()))
                          {
                              mSentImsArray.clear();
                              mImSent = false;
                              // Any sent message in an unmuted or missing conversation requests
                              // the sound. Nothing here checks for an action, unlike the receive
                              // case.
                              playDelayedSound = true;
                              break;
                          }
                      }
                  }
              }

              // At most one delayed sound plays per response, even when both the received and the
              // sent checks qualify.
              if(playDelayedSound)
              {
                  mSession.playDelayedSound();
              }

          } //if

    } //onResponseProcessingComplete

}
