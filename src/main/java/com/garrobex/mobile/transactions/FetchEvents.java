/*
 * Long-polls a server fetch URL for a batch of events and turns each event in the JSON reply into
 * a typed event dispatched on the UI thread. run calls fetchEvents, which sends the current fetch
 * URL with a JSON format and a 180000 ms timeout parameter appended; processResponse then works on
 * the reply the superclass has parsed into mResponseObject. A 460 status marks the session
 * disconnected; otherwise the reply may replace the fetch URL and the delay before the next fetch,
 * and its events go to handleAIMEvent. Service events are parsed at once but queued by kind, and
 * handleQueuedServiceEvents dispatches and empties those queues only after the whole batch has
 * been handled.
 */
package com.garrobex.mobile.transactions;

import android.util.Log;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.BuddyList;
import com.garrobex.mobile.data.DataIM;
import com.garrobex.mobile.data.IM;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamUser;
import com.garrobex.mobile.events.AddedToBuddyListEvent;
import com.garrobex.mobile.events.BaseEvent;
import com.garrobex.mobile.events.BuddyListEvent;
import com.garrobex.mobile.events.DataIMEvent;
import com.garrobex.mobile.events.IMEvent;
import com.garrobex.mobile.events.LifestreamActivityEvent;
import com.garrobex.mobile.events.LifestreamEvent;
import com.garrobex.mobile.events.ServiceEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.events.TypingEvent;
import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.utils.HttpRequest;
import com.garrobex.mobile.utils.StringUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchEvents extends Transaction {
	public static final String ACTIVITY = "activity";
	public static final String AIM_ID = "aimId";
	public static final String AUTH_REQUESTED = "authRequested";
	public static final String BEBO = "beboProfile";
	public static final String BUDDIES = "buddies";
	public static final String BUDDYLIST = "buddylist";
	public static final String BUDDYNICKNAME = "friendly";
	public static final String BUDDYICON = "buddyIcon";
	public static final String BUDDIESTITLE = "Buddies";
	public static final String DELETE = "delete";
	public static final String DEST = "dest";
	public static final String DISPLAY_ID = "displayId";
	public static final String DISPLAY_NAME = "displayAIMid";
	public static final String EVENTDATA = "eventData";
	public static final String FETCH_BASE_URL = "fetchBaseURL";
	/**
	 * In milliseconds: 180000 ms is 3 minutes. It is sent to the server as the timeout parameter,
	 * and fetchEvents passes 5000 more, 185000, as the second argument of the request.
	 */
	public static final int FETCH_EVENTS_TIMEOUT = 180000;
	public static final String GROUPS = "groups";
	public static final String IM = "im";
	public static final String LIFESTREAM = "lifestream";
	public static final String MESSAGE = "message";
	public static final String MSG = "msg";
	public static final String MEMBER_SINCE = "memberSince";
	public static final String MYINFO = "myInfo";
	public static final String NAME = "name";
	public static final String OFFLINE = "offline";
	public static final String ONLINE_TIME = "onlineTime";
	public static final String PRESENCE = "presence";
	public static final String PROFILE = "profileMsg";
	public static final String RECENTBUDDY = "Recent Buddies";
	public static final String REQUESTER = "requester";
	public static final String ROUTING = "routing";
	public static final String SERVICE = "service";
	private static final String SERVICE_CONFIGS = "serviceConfigs";
	private static final String SERVICE_PROMO = "servicePromo";
	private static final String SERVICE_URLS = "serviceURLs";
	public static final String SOURCE = "source";
	public static final String STATE = "state";
	public static final String STATUS = "status";
	public static final String STATUSMSG = "statusMsg";
	public static final String TIME_TO_NEXT_FETCH = "timeToNextFetch";
	public static final String TYPE = "type";
	public static final String TYPING_STATUS = "typingStatus";
	public static final String UPDATE = "update";
	public static final String UPDATE_TYPE = "updateType";
	public static final String USERTYPE = "userType";

	/**
	 * Replaced by fetchBaseURL from each reply, so every poll uses the URL the previous reply
	 * supplied; while it is null, fetchEvents sends nothing and returns null.
	 */
	private String mFetchURL;
	/**
	 * The three queues are state shared by the two halves of processResponse: handleAIMEvent adds
	 * service event data to them and handleQueuedServiceEvents drains and clears them.
	 */
	protected List<JSONObject> mServiceURLsQueue;
	protected List<JSONObject> mServiceConfigsQueue;
	protected List<JSONObject> mServicePromoQueue;

	public FetchEvents(String fetchUrl) {
		mFetchURL = fetchUrl;
		
		mServiceURLsQueue = new ArrayList<JSONObject>();
		mServiceConfigsQueue = new ArrayList<JSONObject>();
		mServicePromoQueue = new ArrayList<JSONObject>();

	}

	@Override
	public StringBuffer run() {
		StringBuffer result = null;
		try {
			result = fetchEvents();
		} catch(Exception e) {
			long tid = Thread.currentThread().getId();
			Log.e("libLifestream", "(" + tid + ")" + "FetchEvents.run caught an exception: " + e.getMessage() );
			e.printStackTrace();
		}

		return result;
	}

	public StringBuffer fetchEvents() throws ClientProtocolException, IOException, JSONException {

		StringBuffer result = null;

		if(mFetchURL != null) {
			// The parameters start with "&", so the stored URL must already carry a query string.
			result = HttpRequest.sendGetRequest(mFetchURL + "&f=json&timeout=" + FETCH_EVENTS_TIMEOUT, FETCH_EVENTS_TIMEOUT + 5000);
		}
		return result;
	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException, JSONException,
			NoSuchAlgorithmException {

		super.processResponse(response);

		// A non-200 status is only logged here; apart from 460, processing goes on and still reads
		// "data" if the reply has it.
		if(mStatusCode != 200) {
			long tid = Thread.currentThread().getId();
			Log.e("libLifestream", "(" + tid + ")" + "Fetch events error: " + response);
		}

		// On 460 the events are skipped, and the fetch URL and next-fetch delay stay as they were.
		if(mStatusCode == 460) {
			mSession.setSessionState("disconnected");
		} else {
			if(mResponseObject.has("data")) {
				JSONObject dataObject = mResponseObject.getJSONObject("data");
				if(dataObject.has(FETCH_BASE_URL)) {
					mFetchURL = dataObject.getString(FETCH_BASE_URL);
				}
				if(dataObject.has(TIME_TO_NEXT_FETCH)) {
					mSession.setFetchEventsDelayMillis(dataObject.getInt(TIME_TO_NEXT_FETCH));
				}
				// getJSONArray throws when "events" is missing, which leaves processResponse
				// before any queued service events are dispatched.
				JSONArray events = dataObject.getJSONArray("events");
				// Order matters: handleAIMEvent fills the service queues, and only then are they
				// dispatched, so service events follow every other event of the same batch.
				handleAIMEvent(events);
				handleQueuedServiceEvents();
			}

		}
	}

	/**
	 * Any exception is logged and ends this call, so queues after the failing one are not handled
	 * this time.
	 */
	protected void handleQueuedServiceEvents() {
		
		try {
			handleServiceEvent(mServiceURLsQueue, SERVICE_URLS, "serviceUrlsUpdated");
			handleServiceEvent(mServiceConfigsQueue, SERVICE_CONFIGS, "serviceConfigsUpdated");
			handleServicePromoEvent(mServicePromoQueue, "servicePromoUpdated");

		} catch(Exception e) {
			Log.e("libLifestream", "handleQueuedServiceEvents caught an exception: " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Each queued object holds an array under key, and one ServiceEvent is dispatched per array
	 * element, named by its "name" value or the empty string from optString. For example, one
	 * queued object whose serviceURLs array has 3 entries yields 3 "serviceUrlsUpdated" events.
	 * The queue is cleared once all have been dispatched.
	 */
	private void handleServiceEvent(List<JSONObject> data, String key, String serviceEventType) throws JSONException {
		
		for(JSONObject serviceConfigurationsData: data) {
			JSONArray serviceConfigs = serviceConfigurationsData.getJSONArray(key);
			for(int i=0; i<serviceConfigs.length(); i++) {
				JSONObject perServiceData = serviceConfigs.getJSONObject(i);
				ServiceEvent serviceUrlsEvent = new ServiceEvent(serviceEventType, perServiceData);
				serviceUrlsEvent.setServiceName(perServiceData.optString(NAME));

				// Debug logging is switched on by the lowest bit of Globals.sTrace.
				if((Globals.sTrace & 1) != 0) {
					Log.d("libLifestream", "Sent event: " + serviceEventType);

				}
				mEventManager.dispatchEventOnUiThread(serviceUrlsEvent);

			}
		}
		data.clear();
	}

	/**
	 * Unlike the other queues, each queued object holds a single object under servicePromo, so one
	 * event is dispatched per queued object.
	 */
	private void handleServicePromoEvent(List<JSONObject> data, String serviceEventType) throws JSONException {
		for(JSONObject serviceConfigurationsData: data) {
			JSONObject perServiceData = serviceConfigurationsData.getJSONObject(SERVICE_PROMO);
			ServiceEvent serviceUrlsEvent = new ServiceEvent(serviceEventType, perServiceData);
			serviceUrlsEvent.setServiceName(perServiceData.optString(NAME));

			if((Globals.sTrace & 1) != 0) {
				Log.d("libLifestream", "Sent event: " + serviceEventType);

			}
			mEventManager.dispatchEventOnUiThread(serviceUrlsEvent);

		}
		data.clear();
	}

	/**
	 * This method handles the fetched events, which could be any of the
	 * following: service myInfo presence buddylist typing im sentIM dataIM
	 * sessionEnded offlineIM userAddedToBuddyList lifestream
	 * 
	 * @param events
	 * @throws JSONException
	 * @throws IOException 
	 */
	protected void handleAIMEvent(JSONArray events) throws JSONException, IOException {
		// A null or empty array dispatches nothing, not even the combined lifestream event.
		if(events != null && events.length() > 0) {

			// Activities that are not notifications are gathered across the whole batch and sent
			// as one event after the loop. These two locals hold that list and its routing.
			JSONArray newLifestreamActivitiesRouting = null;
			List<LifestreamActivity> newLifestreamActivities = null;
			int len = events.length();
			if((Globals.sTrace & 1) != 0) {
				Log.d("libLifestream", "Got: " + len + " events");
			}
			JSONObject event = null;
			for(int i = 0; i < len; i++) {
				event = events.getJSONObject(i);
				if((Globals.sTrace & 1) != 0) {
					Log.d("libLifestream", "Event [" + i + "]: " + event.toString());
				}
				// getString and getJSONObject throw when type or eventData is missing, and that
				// aborts the rest of the batch.
				String type = event.getString(TYPE);
				JSONObject eventData = event.getJSONObject(EVENTDATA);

				if(type.equalsIgnoreCase(SERVICE)) {
					if((Globals.sTrace & 1) != 0) {
						Log.d("libLifestream", "Service event: " + eventData.toString());
					}
					// The data is parsed into the session's service first, then queued by the
					// first key it holds, checked as configs, promo, URLs. An event with both
					// configs and URLs is queued only as configs, and one with none of the three
					// is parsed but not queued.
					mSession.getServiceManager().getService().parse(eventData);
					if(eventData.has(SERVICE_CONFIGS)) {
						mServiceConfigsQueue.add(eventData);
					} else if(eventData.has(SERVICE_PROMO)) {
						mServicePromoQueue.add(eventData);
					} else if(eventData.has(SERVICE_URLS)) {
						mServiceURLsQueue.add(eventData);
					}


				} else if(type.equalsIgnoreCase(MYINFO)) {
					// myInfo only updates the session and dispatches nothing. Later events in the
					// same batch that read getMyInfo see the new value.
					User myNewInfo = new User(eventData);
					mSession.setMyInfo(myNewInfo);
				} else if(type.equalsIgnoreCase(PRESENCE)) {
					User buddy = new User(eventData);
					// Every event built in this loop carries the status code, text and detail code
					// of the whole fetch response.
					BaseEvent newEvent = new UserEvent("buddyPresenceUpdated", buddy, mStatusCode, mStatusText,
							mStatusDetailCode);
					mEventManager.dispatchEventOnUiThread(newEvent);
				} else if(type.equalsIgnoreCase(BUDDYLIST)) {
					BuddyList buddyList = new BuddyList(mSession.getMyInfo(), eventData);
					BaseEvent newEvent = new BuddyListEvent("buddyListReceived", null, null, buddyList,
							mStatusCode, mStatusText, mStatusDetailCode);
					mEventManager.dispatchEventOnUiThread(newEvent);
				} else if(type.equalsIgnoreCase("typing")) {
					String typeStatus = eventData.optString(TYPING_STATUS);
					String user = eventData.optString(AIM_ID);
					BaseEvent newEvent = new TypingEvent("typingStatusReceived", typeStatus, user, mStatusCode,
							mStatusText, mStatusDetailCode);
					mEventManager.dispatchEventOnUiThread(newEvent);
				} else if(type.equalsIgnoreCase("im")) {
					// offlineIM below differs from this case only in the third constructor
					// argument, and both dispatch "imReceived".
					IM im = new IM(eventData, mSession.getMyInfo(), false, true);
					BaseEvent newEvent = new IMEvent("imReceived", im, mStatusCode, mStatusText, mStatusDetailCode);
					mEventManager.dispatchEventOnUiThread(newEvent);
				} else if(type.equalsIgnoreCase("sentIM")) {
					JSONObject dest = eventData.getJSONObject(DEST);
					// For a sent IM the user is the recipient from dest, and the sender is then
					// set to the session's own info.
					IM sentIM = new IM(eventData, new User(dest), false, false);
					sentIM.setSender(mSession.getMyInfo());
					BaseEvent newEvent = new IMEvent("imSent", sentIM, mStatusCode, mStatusText, mStatusDetailCode);
					mEventManager.dispatchEventOnUiThread(newEvent);
				} else if(type.equalsIgnoreCase("dataIM")) {
					DataIM dataIM = new DataIM(eventData, null);
					BaseEvent newEvent = new DataIMEvent("dataImReceived", dataIM, mStatusCode, mStatusText,
							mStatusDetailCode);
					mEventManager.dispatchEventOnUiThread(newEvent);
				} else if(type.equalsIgnoreCase("sessionEnded")) {
					BaseEvent newEvent = new SessionEvent("sessionEnding", mStatusCode, mStatusText,
							mStatusDetailCode);
					mEventManager.dispatchEventOnUiThread(newEvent);
				} else if(type.equalsIgnoreCase("offlineIM")) {
					IM offIM = new IM(eventData, mSession.getMyInfo(), true, true);
					BaseEvent newEvent = new IMEvent("imReceived", offIM, mStatusCode, mStatusText, mStatusDetailCode);
					mEventManager.dispatchEventOnUiThread(newEvent);
				} else if(type.equalsIgnoreCase("userAddedToBuddyList")) {
					String aimId = eventData.optString(REQUESTER);
					String message = eventData.optString(MSG);
					String serviceString = eventData.optString(SERVICE);
					String displayAIMId = eventData.optString(DISPLAY_NAME);
					// optString gives "" and optBoolean gives false for missing keys, so only the
					// requester check below can drop the event.
					Boolean authReqRequired = eventData.optBoolean(AUTH_REQUESTED);
					if(!StringUtils.isNullOrEmpty(aimId)) {
						AddedToBuddyListEvent addedToListEvent = new AddedToBuddyListEvent("addedToList", aimId, message, authReqRequired, mStatusCode, mStatusText, mStatusDetailCode);
						addedToListEvent.setService(serviceString);
						addedToListEvent.setDisplayName(displayAIMId);
						mEventManager.dispatchEventOnUiThread(addedToListEvent);
					}
				} else if(type.equalsIgnoreCase(LIFESTREAM)) {
					if(eventData.has(ACTIVITY)) {
						// The activity arrives as a JSON string inside eventData and is parsed a
						// second time here.
						String activityString = eventData.getString(ACTIVITY);
						JSONObject activityJSON = new JSONObject(activityString);
						LifestreamActivity activity = new LifestreamActivity(activityJSON);
						JSONArray routingArr = eventData.optJSONArray(ROUTING);
						// The activity counts as a notification only when routing is exactly
						// ["me"]; ["me","friends"] or a missing routing does not qualify.
						if(routingArr != null && routingArr.length() == 1 && "me".equals(routingArr.getString(0))) {
							activity.setNotification(true);
						}

						if(activity.isNotification()) {
							// Notifications are dispatched one by one right away instead of
							// joining the batched list.
							LifestreamEvent lsNotificationEvent = new LifestreamEvent("activityReceived", activity);
							lsNotificationEvent.setRouting(routingArr);
							mEventManager.dispatchEventOnUiThread(lsNotificationEvent);
						} else {
							if(newLifestreamActivities == null) {
								newLifestreamActivities = new ArrayList<LifestreamActivity>();
							}
							// Inserting at index 0 reverses the order: activities A, B, C in the
							// batch become the list C, B, A.
							newLifestreamActivities.add(0, activity);
							// Overwritten each time, so the combined event carries the routing of
							// the last batched activity only.
							newLifestreamActivitiesRouting = routingArr;
						}
					} else if(eventData.has(UPDATE_TYPE) && eventData.has(UPDATE)) {
						String updatedActivityString = eventData.getString(UPDATE);
						JSONObject updatedActivityJSON = new JSONObject(updatedActivityString);
						LifestreamActivity updatedActivity = new LifestreamActivity(updatedActivityJSON);
						LifestreamActivityEvent lsUpdateEvent = new LifestreamActivityEvent("activityUpdated", updatedActivity);
						lsUpdateEvent.setUpdateType(eventData.getString(UPDATE_TYPE));
						// getString throws when source is missing, which aborts the rest of the
						// batch.
						lsUpdateEvent.setSource(eventData.getString(SOURCE));
						JSONArray routing = eventData.optJSONArray(ROUTING);
						lsUpdateEvent.setRouting(routing);
						mEventManager.dispatchEventOnUiThread(lsUpdateEvent);
					} else if(eventData.getInt(DELETE) == 1) {
						String delID = eventData.getString("activityId");
						long delTimeStamp = eventData.getLong("timestamp");
						LifestreamUser delUser = new LifestreamUser(eventData.getString(SOURCE));
						// The deleted activity is rebuilt from only its id, timestamp and source
						// user.
						LifestreamActivity act = new LifestreamActivity(delID, delTimeStamp, delUser);
						JSONArray routingArr = eventData.optJSONArray(ROUTING);
						LifestreamEvent lsDeleteEvent = new LifestreamEvent("activityDeleted", act);
						lsDeleteEvent.setRouting(routingArr);
						mEventManager.dispatchEventOnUiThread(lsDeleteEvent);
					}

				} else {
					// Unknown types are logged and skipped; the loop goes on to the next event.
					Log.e("libLifestream", "Received an unknown type of event, type is: " + type);
				}
			}

			// If we had 1 or more activities we need to create and send the
			// lifestream event
			if(newLifestreamActivities != null && newLifestreamActivities.size() > 0) {
				LifestreamEvent lifestreamEvent = new LifestreamEvent("activityReceived", newLifestreamActivities);
				lifestreamEvent.setRouting(newLifestreamActivitiesRouting);
				mEventManager.dispatchEventOnUiThread(lifestreamEvent);
			}
		}
	}
}
