/*
 * Keeps an in-memory cache of lifestream stream activities and notifications keyed by activity id,
 * fills it from events that arrive through the session's event manager, and republishes every
 * change as a LifestreamManagerEvent for the UI lists. init must run first: it registers four
 * listeners that route event type strings to private handlers, creates the location detector and
 * calls the subclass's setupLists; cleanup undoes this. When the session state changes to online,
 * one round of requests fetches the aggregated stream, notifications, the user's own updates and
 * the user details. The service capability map taken from those user details drives the can/will
 * checks used for commenting, liking, retweeting and cross-posting. Server requests are
 * transaction objects, and many public methods return their request id so that callers can match
 * the results.
 */
package com.garrobex.mobile.models;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.data.lifestream.LifestreamSearchQuery;
import com.garrobex.mobile.data.lifestream.LifestreamServiceCapabilities;
import com.garrobex.mobile.data.lifestream.LifestreamUser;
import com.garrobex.mobile.events.LifestreamActivityEvent;
import com.garrobex.mobile.events.LifestreamEvent;
import com.garrobex.mobile.events.LifestreamManagerEvent;
import com.garrobex.mobile.events.LocationDetectorEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.libwim.transactions.AsyncTransactionRunner;
import com.garrobex.mobile.libwim.transactions.LifestreamGetActivity;
import com.garrobex.mobile.libwim.transactions.Transaction;
import com.garrobex.mobile.transactions.UploadPhotosToLifestream;
import com.garrobex.mobile.transactions.lifestream.LifestreamAddComment;
import com.garrobex.mobile.transactions.lifestream.LifestreamAddLike;
import com.garrobex.mobile.transactions.lifestream.LifestreamAddLocation;
import com.garrobex.mobile.transactions.lifestream.LifestreamDeleteActivity;
import com.garrobex.mobile.transactions.lifestream.LifestreamDeleteComment;
import com.garrobex.mobile.transactions.lifestream.LifestreamDeleteLike;
import com.garrobex.mobile.transactions.lifestream.LifestreamFindLocations;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetAggregated;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetLocation;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetLocationLifestream;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetLocationsFollowing;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetLocationsVisited;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetMyInfo;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetNotifications;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetServices;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetSingleLifestream;
import com.garrobex.mobile.transactions.lifestream.LifestreamGetUserDetails;
import com.garrobex.mobile.transactions.lifestream.LifestreamRetweetActivity;
import com.garrobex.mobile.transactions.lifestream.LifestreamSearch;
import com.garrobex.mobile.transactions.lifestream.LifestreamSetUserPreference;
import com.garrobex.mobile.transactions.lifestream.LifestreamUpdateLocation;
import com.garrobex.mobile.ui.LifestreamListBase;
import com.garrobex.mobile.utils.CSVList;
import com.garrobex.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract base that holds the cache and the event routing; subclasses create the three list views
 * through setupLists and setupMyUpdatesList.
 */
public abstract class LifestreamManagerBase
{
    /**
     * Milliseconds to wait after a like or comment change before fetching the activity again, if
     * no activityUpdated event arrives for it first.
     */
    private static final int EXPECTED_UPDATED_TIMEOUT = 5 * 1000;
    /**
     * Page size of the request for the signed-in user's own updates.
     */
    public static final int ACTIVITIES_PAGE_SIZE = 10;
    protected Session mSession;
    private EventListener<LifestreamEvent> mLifestreamEventListener;
    private EventListener<LifestreamActivityEvent> mLifestreamActivityEventListener;
    private EventListener<UserEvent> mUserEventListener;
    private EventListener<SessionEvent> mSessionEventListener;
    protected EventManager mEventManager;
    protected IdentityManager mIdentityManager;
    /**
     * Stream cache keyed by activity id. Because it is a HashMap, the activity lists built from it
     * follow hash order, not server order.
     */
    private HashMap<String, LifestreamActivity> mActivitiesById = new HashMap<String, LifestreamActivity>();
    /**
     * Notification list. onGetNotificationsResult replaces it as a whole, while addNotification
     * and deleteNotification change it one entry at a time.
     */
    private List<LifestreamActivity> mNotificationList = new ArrayList<LifestreamActivity>();
    /**
     * Notification lookup by id. New results are added on top of earlier entries, so only
     * clearNotifications empties it.
     */
    private HashMap<String, LifestreamActivity> mNotificationsById = new HashMap<String, LifestreamActivity>();
    /**
     * Set to true when the session disconnects, goes offline or changes user; the next online
     * state change with known user info uses it up and starts one fetch round.
     */
    private boolean mFetchActivitiesOnSignOn = true;
    /**
     * Activities with a scheduled refetch, keyed by id. An entry exists only between
     * addActivityToExpectingUpdates and either the timeout or an activityUpdated event for that
     * id.
     */
    private HashMap<String, LifestreamActivity> mActivitiesAwaitingUpdates = new HashMap<String, LifestreamActivity>();
    /**
     * Aim id of the user whose data is cached. It is compared on reconnect to detect a different
     * user, and it marks the user's own activities in canRetweetActivity and canDeleteActivity.
     */
    private String mOwnerAimId;
    protected Handler mHandler;
    private LocationDetector mLocationDetector;
    /**
     * Set to true by detectLocation and cleared only inside its location callback.
     */
    private boolean mIsDetectingLocation;
    private LifestreamLocation mSelectedStatusLocation;
    /**
     * Set once a notifications result has arrived; getActivities(true) replays the cache only
     * after that.
     */
    private boolean mNotificationsAvailable;
    /**
     * Set once an aggregated result has arrived; getActivities(false) replays the cache only after
     * that.
     */
    private boolean mActivitiesAvailable;
    protected LifestreamActivity mCurrentInvite;
    protected IdentityPreference mCurrentIdentity;
    /**
     * Capabilities keyed by service name. It stays null until the first user details arrive and is
     * reset to null when a different user signs on; every capability check returns false while it
     * is null.
     */
    private HashMap<String, LifestreamServiceCapabilities> mServiceCaps;
    /**
     * Names of the services the user has synced, in response order. Both cross-post service
     * getters filter this list.
     */
    private ArrayList<String> mUserSyncedServices = new ArrayList<String>();
    protected LifestreamListBase mLifestreamActivitiesList;
    protected LifestreamListBase mLifestreamNotificationsList;
    protected LifestreamListBase mMyUpdatesList;
    /**
     * Request id of the latest own-updates fetch. onGetSingleResult compares result ids with it to
     * tag those activities.
     */
    private int mMyUpdatesRequestId;
    private static final String LST_LAUNCH_SETTINGS = "LST:LaunchSettings";

    private boolean mHideFTUX;
    private boolean mFirstTimeUser;

    /**
     * Only captures the session collaborators and the handler used for delayed timeouts; no
     * listener is active until init is called.
     */
    public LifestreamManagerBase(Handler handler)
    {
        mSession = Globals.getSession();
        mEventManager = mSession.getEventManager();
        mIdentityManager = mSession.getIdentityManager();
        mHandler = handler;
    }

    /**
     * Registers the listeners before calling setupLists, so lists that the subclass creates there
     * can rely on the routing already being in place.
     */
    public void init()
    {
        mLifestreamEventListener = new EventListener<LifestreamEvent>()
        {
            @Override
            public boolean onEvent(LifestreamEvent evt)
            {
                // Each event type is compared against fixed strings; a type that matches none of
                // them is ignored.
                String type = evt.getType();

                if (type.equals("getAggregatedResult")) {
                    onGetAggregateResult(evt);
                }
                else if (type.equals("getSingleLifestreamResult")) {
                    onGetSingleResult(evt);
                }
                else if (type.equals("activityReceived")) {
                    onActivityReceived(evt);
                }
                else if (type.equals("activityDeleted")) {
                    onActivityDeleted(evt);
                }
                else if (type.equals("myInfoReceived")) {
                   onMyInfoReceived(evt);
                }
                else if (type.equals("notificationsReceived")) {
                    onGetNotificationsResult(evt);
                }
                else if (type.equals("userDetailReceived")) {
                    onUserDetailGet(evt);
                }

                return false;
            }
        };
        mEventManager.addEventListener(mLifestreamEventListener);

        mLifestreamActivityEventListener = new EventListener<LifestreamActivityEvent>()
        {
            @Override
            public boolean onEvent(LifestreamActivityEvent evt)
            {
                String evtType = evt.getType();
                if (evtType.equals("activityUpdated")) {
                    onActivityUpdated(evt);
                }
                else if (evtType.equals("getActivityResult")) {
                    onGetActivityResult(evt);
                }
                else if (evtType.equals("deleteActivityResult")) {
                    onDeleteActivityResult(evt);
                }
                else if (evtType.equals("addLikeResult")) {
                    // Both like results go to one handler, which tells add from delete by the
                    // event type.
                    onActivityLikedModified(evt);
                }
                else if (evtType.equals("deleteLikeResult")) {
                    onActivityLikedModified(evt);
                }
                else if (evtType.equals("likeAdding")) {
                    // A like or comment change in progress schedules a timed refetch of the cached
                    // activity, so the cache catches up even if the server never sends an update
                    // event.
                    onActivityLikeModifying(evt);
                }
                else if (evtType.equals("likeDeleting")) {
                    onActivityLikeModifying(evt);
                }
                else if (evtType.equals("commentAdding")) {
                    onActivityCommentsModifying(evt);
                }
                else if (evtType.equals("commentDeleting")) {
                    onActivityCommentsModifying(evt);
                }

                return false;
            }
        };
        mEventManager.addEventListener(mLifestreamActivityEventListener);


        // The detector exists only after init, so cleanup, detectLocation and
        // cancelLocationDetection all depend on init having run.
        mLocationDetector = new LocationDetector(Globals.sContext);

        mSessionEventListener = new EventListener<SessionEvent>()
        {
            @Override
            public boolean onEvent(SessionEvent evt)
            {
                if (evt.getType().equals("stateChanged")) {
                    onSessionStateChanged(evt);
                }
                return false;
            }
        };
        mEventManager.addEventListener(mSessionEventListener);

        mUserEventListener = new EventListener<UserEvent>()
        {
            @Override
            public boolean onEvent(UserEvent evt)
            {
                if (evt.getType().equals("myInfoUpdateResult")) {
                    // After the user's own info changes, the user details are fetched again only
                    // while online, which refreshes the service capabilities and the synced
                    // service list.
                    if ("online".equals(mSession.getSessionState())) {
                        getUserDetails(null);
                    }
                }
                return false;
            }
        };
        mEventManager.addEventListener(mUserEventListener);

        // setupLists is called last, after every listener has been added.
        setupLists();
    }

    /**
     * Removes the listeners in the reverse order of init, destroys and nulls each list that
     * exists, and stops location detection. Refetch runnables already posted to the handler are
     * not removed, so they can still fire after cleanup.
     */
    public void cleanup()
    {
        mEventManager.removeEventListener(mUserEventListener);
        mEventManager.removeEventListener(mSessionEventListener);
        mEventManager.removeEventListener(mLifestreamEventListener);
        mEventManager.removeEventListener(mLifestreamActivityEventListener);

        // Each list is null-checked because the subclass decides which lists it creates. Nulling
        // them makes the getters return null afterwards.
        if (mLifestreamActivitiesList != null) {
            mLifestreamActivitiesList.onDestroy();
            mLifestreamActivitiesList = null;
        }

        if (mLifestreamNotificationsList != null) {
            mLifestreamNotificationsList.onDestroy();
            mLifestreamNotificationsList = null;
        }

        if (mMyUpdatesList != null) {
            mMyUpdatesList.onDestroy();
            mMyUpdatesList = null;
        }

        mLocationDetector.stopLocationDetection();
    }

    /**
     * Returns an empty string while the session has no user info yet.
     */
    public String getSessionAimId()
    {
        User mine = mSession.getMyInfo();
        return ((mine != null) ? mine.getAimId() : "");
    }

    /**
     *
     * @param pageSize
     * @param pageNum
     * @return transactionId
     */
    public int getAggregatedLifestream(int pageSize, int pageNum)
    {
        // Convenience overload that uses a query with no search term and no service filter.
        LifestreamSearchQuery lifestreamSearchQuery = new LifestreamSearchQuery(null, null, true, false);
        return getAggregatedLifestream(lifestreamSearchQuery, pageSize, pageNum);
    }

    /**
     * Replays the cached activities or notifications as a fresh event, but only after a first
     * result has arrived. Before that nothing is dispatched, and the caller gets the dispatch made
     * by the result handler instead.
     */
    public void getActivities(boolean notifications)
    {
        if(notifications){
            if(mNotificationsAvailable){
                dispatchNotificationsAvailable();
            }
        } else {
            if (mActivitiesAvailable) {
                dispatchActivitiesAvailable();
            }
        }
    }

    /**
     * Copies the values into a new list and clones the map, so listeners get containers that later
     * cache changes do not alter. HashMap.clone is shallow, so the activity objects themselves are
     * still shared.
     */
    private void dispatchActivitiesAvailable()
    {
        Collection<LifestreamActivity> collection = mActivitiesById.values();
        List<LifestreamActivity> activitiesList = new ArrayList<LifestreamActivity>(collection.size());
        activitiesList.addAll(collection);

        LifestreamManagerEvent event = new LifestreamManagerEvent(
                "activitiesAvailable", activitiesList);
        // The cast is unchecked because clone is declared to return Object.
        event.setActivitiesById((HashMap<String, LifestreamActivity>) mActivitiesById.clone());
        mEventManager.dispatchEvent(event);
    }

    private void dispatchNotificationsAvailable() {
        Collection<LifestreamActivity> collection = mNotificationsById.values();
        List<LifestreamActivity> activitiesList = new ArrayList<LifestreamActivity>(collection.size());
        activitiesList.addAll(collection);

        LifestreamManagerEvent event = new LifestreamManagerEvent(
                "notificationsAvailable", activitiesList);
        event.setActivitiesById((HashMap<String, LifestreamActivity>) mNotificationsById.clone());
        mEventManager.dispatchEvent(event);
    }

    /**
     * Updates the local flag at once, so showFTUX reflects it immediately, and sends the
     * preference to the server. The next aggregated result overwrites the flag again.
     */
    public void setHideFTUX(boolean mHideFTUX) {
        this.mHideFTUX = mHideFTUX;
        LifestreamEvent event = new LifestreamEvent();
        event.setHideFTUX(mHideFTUX);
        LifestreamSetUserPreference transaction = new LifestreamSetUserPreference(event);
        transaction.execute();
    }

    /**
     * True only for a first-time user who has not hidden the first-time experience; both values
     * come from the latest aggregated result or from setHideFTUX.
     */
    public boolean showFTUX() {
       return !mHideFTUX && mFirstTimeUser;
    }

    /**
     * The ignore list is saved through the identity manager even when there is no current identity
     * to set it on.
     */
    public void setStatusCrossPostPreference(CSVList saveServices)
    {
       if(mCurrentIdentity != null){
           mCurrentIdentity.setCrossPostServiceIgnoreList(saveServices);
       }
        mIdentityManager.saveCrossPostServiceIgnoreList();
    }

    /**
     * The handler reads the state from the session rather than from the event.
     */
    private void onSessionStateChanged(SessionEvent evt)
    {
        String sessionState = mSession.getSessionState();
        // A disconnect keeps the cached data and only arms a refetch for the next time the session
        // is online.
        if (sessionState.equals("disconnected")) {
            mFetchActivitiesOnSignOn = true;
        }
        else if (sessionState.equals("offline")) {
            // Going offline empties both caches and sends the matching cleared events before
            // arming the refetch.
            clearActivities(true);
            clearNotifications(true);
            mFetchActivitiesOnSignOn = true;
        }
        else if (sessionState.equals("online")) {
            // if the last signed in user was different, then clear the activities
            if (mOwnerAimId != null && mSession.getMyInfo() != null
                    && !mOwnerAimId.equals(mSession.getMyInfo().getAimId())) {
                // For a different user, the capabilities are dropped so that no check uses the
                // previous user's services before new details arrive.
                mServiceCaps = null;
                clearActivities(true);
                clearNotifications(true);
                mFetchActivitiesOnSignOn = true;
            }
            // If user info is still missing, the flag stays true, and a later online state change
            // retries the fetch.
            if (mFetchActivitiesOnSignOn && mSession.getMyInfo() != null) {
                mFetchActivitiesOnSignOn = false;
                // The identity and owner id are taken here, before any of the requests below, so
                // their result handlers see the new user.
                mCurrentIdentity = mIdentityManager.getCurrentIdentity();
                mOwnerAimId = mSession.getMyInfo().getAimId();
                // First page of ten aggregated activities.
                getAggregatedLifestream(10, 1);
                getLifestreamNotifications();
                // setupMyUpdatesList must come before retrieveMyUpdates, which stores its request
                // id on mMyUpdatesList.
                setupMyUpdatesList();
                retrieveMyUpdates();
                getUserDetails(null);
            }
        }
    }

    /**
     * The routing strings decide where received activities go: "lifestream" sends them to the
     * stream cache and "me" to the notifications, and one event can carry both routes.
     */
    private void onActivityReceived(LifestreamEvent evt)
    {
        List<LifestreamActivity> received = evt.getActivities();
        if (received != null) {

            boolean addActivity = false;
            boolean addNotification = false;
            String[] routing = evt.getRouting();
            for(String route : routing){
                if (route.equals("lifestream")) {
                    addActivity = true;
                } else if (route.equals("me")) {
                    addNotification = true;
                }
            }

            List<LifestreamActivity> toPost = new ArrayList<LifestreamActivity>();
            List<LifestreamActivity> toNotify = new ArrayList<LifestreamActivity>();
            for(LifestreamActivity activity : received) {
                if (addActivity) {
                    // An activity that is already cached is replaced through updateActivity with
                    // partial info, so it keeps the old feedback flag and an activityUpdated event
                    // is sent instead. The continue also skips the notification branch for that
                    // activity.
                    LifestreamActivity activityInList = mActivitiesById.get(activity.getId());
                    if (activityInList != null) { // allow overwriting incoming activity
                        updateActivity(activity, false);
                        continue;
                    }
                    // A new activity is stored and queued for the batch activitiesAdded event
                    // below.
                    addActivityToMap(activity, true, false);
                    toPost.add(activity);
                } if(addNotification){
                  addNotification(activity);
                  toNotify.add(activity);
                }
            }
            // The whole batch is tagged with the user id of the first received activity, even if
            // that activity was an update that is not in the batch.
            if(addActivity && toPost.size()>0){
                mEventManager.dispatchEvent(new LifestreamManagerEvent("activitiesAdded", toPost,
                            getActivityUserId(received.get(0))));
            }
            if(addNotification && toNotify.size()>0){
                // The notification batch is tagged with the signed-in user's aim id.
                mEventManager.dispatchEvent(new LifestreamManagerEvent("notificationsAdded", toNotify,
                        mSession.getMyInfo().getAimId()));
            }
        }
    }


    /**
     * The same event is dispatched again, this time for other listeners, but only when it carries
     * user details.
     */
    private void onMyInfoReceived(LifestreamEvent evt) {
        if(evt.getUserDetails()!=null){
            mEventManager.dispatchEvent(evt);
        }
    }

    /**
     * An update event from the server drops the pending timeout entry and fetches the full
     * activity at once. The timeout still fires later, finds no entry and does nothing.
     */
    private void onActivityUpdated(LifestreamActivityEvent evt)
    {
        if (evt.getActivity() != null && evt.getActivity().getId() != null) {
            removeActivityFromExpectingUpdates(evt.getActivity().getId());
            getLifestreamActivity(evt.getActivity());
        }
    }

    private void onActivityDeleted(LifestreamEvent evt)
    {
        // Only the id of the first activity in the event is used.
        if (evt.getActivities().size() > 0) {
            String id = evt.getActivities().get(0).getId();
            boolean deleteActivity = false;
            boolean deleteNotification = false;
            String[] routing = evt.getRouting();
            for(String route : routing){
                if (route.equals("lifestream")) {
                    deleteActivity = true;
                } else if (route.equals("me")) {
                    deleteNotification = true;
                }
            }

            if (deleteActivity) {
            LifestreamActivity activityToDelete;
                activityToDelete = getActivityById(id);
                if (activityToDelete != null) {
                    deleteActivity(activityToDelete);
                }
            }

            if (deleteNotification) {
                LifestreamActivity notificationToDelete = getNotificationById(id);
                if (notificationToDelete != null) {
                    deleteNotification(notificationToDelete);
                }
            }
        }
    }

    public void openLifestreamActivityPage(Context context, String activityId)
    {
        // The activity id is appended to the URL as given, with no encoding.
        String URL = Session.getBaseLifestreamUrl();
        URL += "activity?activityKey=" + activityId;
        Utils.openBrowser(context, URL);
    }

    public void openLifestreamActivityPage(Context context, User owner)
    {
        String url = Session.getBaseLifestreamUserUrl();
        // Opens the owner's public lifestream page, built from the base user URL followed by the
        // aim id.
        url += owner.getAimId();
        Utils.openBrowser(context, url);
    }

    public void openLifestreamSettingsPage(Context context)
    {
        Utils.openBrowser(context, Session.getBaseLifestreamSettingsUrl());
        // Only the general settings page reports a usage action; the syncing variant below does
        // not.
        Globals.getSession().reportAction(LST_LAUNCH_SETTINGS);
    }

    public void openLifestreamSettingsPageForSyncing(Context context, String service)
    {
        String url = Session.getBaseLifestreamSettingsUrl();
        // The query asks the settings page to add the given service, for example "?action=add:x"
        // for the service x.
        url += "?action=add:" + service;

        Utils.openBrowser(context, url);
    }

    /**
     * Empties only the stream map. The notify flag controls whether listeners hear about it.
     */
    private void clearActivities(boolean notify)
    {
        mActivitiesById.clear();

        if (notify) {
            mEventManager.dispatchEvent(new LifestreamManagerEvent("allActivitiesCleared"));
        }
    }

    private void clearNotifications(boolean notify)
    {
        // The list and the map are cleared together so that id lookups and the list stay in step.
        mNotificationList.clear();
        mNotificationsById.clear();

        if (notify) {
            mEventManager.dispatchEvent(new LifestreamManagerEvent("allNotificationsCleared"));
        }
    }

    /**
     * The list accepts duplicates, while the map keeps only the last activity for each id.
     */
    private void addNotification(LifestreamActivity activity) {
        mNotificationList.add(activity);
        mNotificationsById.put(activity.getId(), activity);
    }

    public LifestreamActivity getActivityById(String id)
    {
        // A null id returns null rather than reaching the map.
        return (id == null ? null : mActivitiesById.get(id));
    }

    public LifestreamActivity getNotificationById(String id)
    {
        return (id == null ? null : mNotificationsById.get(id));
    }

    /**
     * Prefers the aim id, falls back to the service user name, and returns null when the activity
     * has no user.
     */
    private String getActivityUserId(LifestreamActivity lsAct)
    {
        String user = null;
        LifestreamUser lsUser = lsAct.getUser();
        if (lsUser != null) {
            String aimId = lsUser.getAimId();
            if (aimId != null) {
                user = aimId;
            }
            else {
                user = lsUser.getServiceUser();
            }
        }
        return user;
    }

    /**
     * Adds each activity in list order with the same flags.
     */
    private void addActivitiesToMap(List<LifestreamActivity> activities, boolean sendEvent, boolean isNotification)
    {
        int i, n = activities.size();
        for (i = 0; i < n; ++i) {
            addActivityToMap(activities.get(i), sendEvent, isNotification);
        }
    }

    /**
     * Picks one of three paths: a stream activity that is already cached and sent with events
     * becomes a full update; a notification only goes into the notification map, with no event and
     * no list change; anything else is stored and, if sendEvent is set, announced on its own.
     */
    private void addActivityToMap(LifestreamActivity lifestreamActivity, boolean sendEvent,
                                  boolean isNotification)
    {
        String id = lifestreamActivity.getId();
        if(!isNotification && sendEvent && mActivitiesById.get(id) != null) {
            updateActivity(lifestreamActivity, true);
        } else if (isNotification) {
          mNotificationsById.put(id, lifestreamActivity);
        } else {
            mActivitiesById.put(id, lifestreamActivity);
            if (sendEvent) {
                mEventManager.dispatchEvent(new LifestreamManagerEvent("activitiesAdded",
                        lifestreamActivity, getActivityUserId(lifestreamActivity)));
            }
        }
    }

    /**
     * A local placeholder is marked viewed and stored without any event, replacing any cached
     * activity with the same id.
     */
    public void addTempActivity(LifestreamActivity activity) {
        activity.setViewed(true);
        mActivitiesById.put(activity.getId(), activity);
    }

    /**
     * Removes the placeholder quietly. A null activity or an unknown id does nothing.
     */
    public void removeTempActivity(LifestreamActivity activity) {
        if(activity != null){
        String id = activity.getId();
        if (getActivityById(id) != null) {
            mActivitiesById.remove(id);
        }
    }
    }

    /**
     * Does nothing for an activity that is not cached. Otherwise it normalises the incoming
     * activity, stores it in place of the old one and always dispatches activityUpdated.
     */
    private void updateActivity(LifestreamActivity updatedActivity, boolean isFullActivityInfo)
    {
        LifestreamActivity oldActivity = getActivityById(updatedActivity.getId());
        if(oldActivity != null) {

        // Every updated activity is reset to retrievdBy 0.
        updatedActivity.setRetrievdBy(0);

            // Partial info, as in a pushed activity, does not carry a reliable feedback flag, so
            // the cached value is kept.
            if(!isFullActivityInfo){
            updatedActivity.setIsFeedbackEnabled(oldActivity.isFeedbackEnabled());
        }

        // Derives a missing count from the loaded comments: a count of 0 with three comments
        // becomes 3.
        if (updatedActivity.getCommentCount() == 0 && updatedActivity.getComments().size() > 0) {
            updatedActivity.setCommentCount(updatedActivity.getComments().size());
        }

        // The map changes only when a different object arrives, and then the viewed flag is
        // carried over. When the same object was changed in place, as the like handler does, only
        // the event is sent.
        if (oldActivity != updatedActivity) {
            updatedActivity.setViewed(oldActivity.isViewed());
            mActivitiesById.remove(oldActivity.getId());
            mActivitiesById.put(updatedActivity.getId(), updatedActivity);
        }

            LifestreamManagerEvent event = new LifestreamManagerEvent("activityUpdated",
                    updatedActivity, getActivityUserId(updatedActivity));
            mEventManager.dispatchEvent(event);
        }
    }

    /**
     * Removes by id and tells listeners, tagging the event with the activity's user.
     */
    private void deleteActivity(LifestreamActivity activityToDelete)
    {
        mActivitiesById.remove(activityToDelete.getId());
        LifestreamManagerEvent event = new LifestreamManagerEvent("activityRemoved",
                activityToDelete, getActivityUserId(activityToDelete));
        mEventManager.dispatchEvent(event);
    }

    /**
     * Removes from both the notification list and the map so the two stay consistent.
     */
    private void deleteNotification(LifestreamActivity notificationToDelete) {
        mNotificationList.remove(notificationToDelete);
        mNotificationsById.remove(notificationToDelete.getId());

        LifestreamManagerEvent event = new LifestreamManagerEvent("notificationRemoved",
                notificationToDelete, getActivityUserId(notificationToDelete));
        mEventManager.dispatchEvent(event);
    }

    /**
     * Schedules one refetch per activity id. A second like or comment while the first timer is
     * pending does not start another timer.
     */
    private void addActivityToExpectingUpdates(final LifestreamActivity lifestreamActivity)
    {
        if (lifestreamActivity == null) {
            return;
        }

        if (!mActivitiesAwaitingUpdates.containsKey(lifestreamActivity.getId())) {

            mActivitiesAwaitingUpdates.put(lifestreamActivity.getId(), lifestreamActivity);
            // The runnable captures the activity and reports only its id. The refetch happens only
            // if the entry is still waiting when the runnable fires.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onTimeoutExpectingUpdates(lifestreamActivity.getId());
                }
            }, EXPECTED_UPDATED_TIMEOUT);
        }
    }

    /**
     * When the timer fires and no update event has removed the entry, the activity is fetched from
     * the server.
     */
    private void onTimeoutExpectingUpdates(String activityId)
    {
        if (activityId == null) {
            return;
        }
        LifestreamActivity activityNeedingUpdate = removeActivityFromExpectingUpdates(activityId);
        if (activityNeedingUpdate != null) {
            getLifestreamActivity(activityNeedingUpdate);
        }
    }

    /**
     * Removes the entry and returns it, or returns null when nothing was waiting for that id. The
     * caller uses the result to decide whether to fetch.
     */
    private LifestreamActivity removeActivityFromExpectingUpdates(String activityId)
    {
        if (activityId == null) {
            return null;
        }
        LifestreamActivity activityNeedingUpdate = mActivitiesAwaitingUpdates.get(activityId);
        if (activityNeedingUpdate != null) {
            mActivitiesAwaitingUpdates.remove(activityId);
        }
        return activityNeedingUpdate;
    }

    /**
     * Feedback enabled on the activity wins outright. Otherwise, once capabilities are loaded, the
     * owner's service is checked and then each combined activity's service, so an owner service
     * without comment push still passes if any combined service has it. Without capabilities the
     * result is the feedback flag, which is false at that point.
     */
    public boolean canCommentOnActivity(LifestreamActivity activity)
    {
        if (activity == null || activity.getUser() == null || activity.getUser().getService() == null) {
            return false;
        }

        if (activity.isFeedbackEnabled()) {
            return activity.isFeedbackEnabled();
        }

        if (mServiceCaps != null) {
            LifestreamServiceCapabilities lsc = mServiceCaps.get(activity.getUser().getService());
            boolean canPushComment = (lsc == null ? false : lsc.isCanPushComment());

            if (!canPushComment) {
                // go through combined activities
                List<LifestreamActivity> combinedActivities = activity.getCombinedActivities();
                for (LifestreamActivity combinedLSAct : combinedActivities) {
                    LifestreamServiceCapabilities combinedLSC = mServiceCaps.get(combinedLSAct.getUser().getService());
                    if (combinedLSC != null) {
                        // The assignment inside the condition is deliberate: it stores the
                        // capability and leaves the loop on the first service that allows
                        // comments.
                        if (canPushComment = combinedLSC.isCanPushComment()) {
                            break;
                        }
                    }
                }
            }
            return canPushComment;
        }
        return activity.isFeedbackEnabled();
    }

    /**
     * Same order as canCommentOnActivity, but only the owner's service is checked; combined
     * activities are not considered.
     */
    public boolean canLikeActivity(LifestreamActivity activity)
    {
        if (activity == null || activity.getUser() == null || activity.getUser().getService() == null) {
            return false;
        }

        if (activity.isFeedbackEnabled()) {
            return activity.isFeedbackEnabled();
        }

        if (mServiceCaps != null) {
            LifestreamServiceCapabilities lsc = mServiceCaps.get(activity.getUser().getService());
            return (lsc == null ? false : lsc.isCanPushLike());
        }
        return activity.isFeedbackEnabled();
    }

    /**
     * Allowed only for another user's activity, only when twitter is among the cross-post
     * services, and only when the owner or any combined activity came from twitter.
     */
    public boolean canRetweetActivity(LifestreamActivity activity)
    {

        if (activity == null || activity.getUser() == null || activity.getUser().getService() == null) {
            return false;
        }

        // the current user's own activities can't be retweeted
        if (!(mOwnerAimId != null && mOwnerAimId.equals(activity.getUser().getAimId()))) {
          // check if we have twitter setting to add retweet
            if (getUserCrossPostServices().contains("twitter")) {
                // check if original poster is twitter
                if(activity.getUser().getService().equals("twitter")) {
                    return true;
                }
                // check combined list
                else if (!activity.getCombinedActivities().isEmpty()) {
                    for (LifestreamActivity lsAct : activity.getCombinedActivities()) {
                        if (lsAct.getUser().getService().equals("twitter")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the signed-in user's own activities qualify, and then only if feedback is enabled on
     * them.
     */
    public boolean canDeleteActivity(LifestreamActivity activity)
    {
        if (activity == null || activity.getUser() == null) {
            return false;
        }

        // see if activity was posted by current user
        if (mOwnerAimId != null && mOwnerAimId.equals(activity.getUser().getAimId())) {
            return activity.isFeedbackEnabled();
        }
        else {
            return false;
        }
    }

    /**
     * aim and null names always return false, as does any service without loaded capabilities.
     * Otherwise the result is the comment push capability.
     */
    public boolean willCrossPostCommentOnService(String serviceName)
    {
        // no cross posting to aim
        if (serviceName == null || serviceName.equals("aim")) {
            return false;
        }

        if (mServiceCaps != null) {
            LifestreamServiceCapabilities lsc = mServiceCaps.get(serviceName);
            return (lsc == null ? false : lsc.isCanPushComment());
        }

        return false;
    }

    /**
     * Same rules as willCrossPostCommentOnService, but the result is the status push capability.
     */
    public boolean canCrossPostStatusOnService(String serviceName)
    {
        // no cross posting to aim
        if (serviceName == null || serviceName.equals("aim")) {
            return false;
        }

        if (mServiceCaps != null) {
            LifestreamServiceCapabilities lsc = mServiceCaps.get(serviceName);
            return (lsc == null ? false : lsc.isCanPushStatus());
        }
        return false;
    }

    /**
     * Same rules again, but the result is isPushStatus instead of the isCanPushStatus capability
     * used above.
     */
    public boolean willCrossPostStatusOnService(String serviceName)
    {
        // no cross posting to aim
        if (serviceName == null || serviceName.equals("aim")) {
           return false;
        }

        if (mServiceCaps != null) {
            LifestreamServiceCapabilities lsc = mServiceCaps.get(serviceName);
            return (lsc == null ? false : lsc.isPushStatus());
        }

        return false;
    }

    /**
     * Returns the owner when the owner's service matches. Otherwise it returns the first combined
     * activity whose user has that service, or null when none does.
     */
    public LifestreamUser getUser(LifestreamActivity actualLsAct, String serviceName)
    {
        LifestreamUser lsUser = null;

        LifestreamUser ownerLsUser = actualLsAct.getUser();
        if (ownerLsUser != null && ownerLsUser.getService().equals(serviceName)) {
           lsUser = ownerLsUser;
        }
        else {
            List<LifestreamActivity> combinedActivities = actualLsAct.getCombinedActivities();
            if (combinedActivities != null) {
                for (LifestreamActivity combineLsAct : combinedActivities) {
                    ownerLsUser = combineLsAct.getUser();
                    if (ownerLsUser.getService().equals(serviceName)) {
                        lsUser = ownerLsUser;
                        break;
                    }
                }
            }
        }
        return lsUser;
    }

    /**
     * Requests the lifestream services for the given language.
     */
    public int getServices(String language)
    {
        // The request id is read before execute so the caller can match the later result event to
        // this request.
        LifestreamGetServices request = new LifestreamGetServices(language);
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    /**
     * Requests the user details.
     */
    public int getUserDetails(String updateTarget)
    {
        // A null target is what the session handler and the user-info listener pass when
        // refreshing the signed-in user's details.
        LifestreamGetUserDetails request = new LifestreamGetUserDetails(updateTarget);
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    /**
     * Requests an aggregated view of the current user's lifestream.
     */
    public int getAggregatedLifestream(LifestreamSearchQuery lifestreamSearchQuery, int pageSize,
                                       int pageNum)
    {
        // All paging is passed straight to the transaction; results return as a
        // getAggregatedResult event.
        LifestreamGetAggregated request = new LifestreamGetAggregated(lifestreamSearchQuery,
                pageSize, pageNum);
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    /**
     * Needs both user info and mMyUpdatesList; onSessionStateChanged calls setupMyUpdatesList just
     * before this. The request id is stored and handed to the list before execute, so the result
     * can be recognised.
     */
    private void retrieveMyUpdates() {
        LifestreamGetSingleLifestream retrieveMyUpdates = new LifestreamGetSingleLifestream(
                mSession.getMyInfo().getAimId(), ACTIVITIES_PAGE_SIZE, 1);
        mMyUpdatesRequestId = retrieveMyUpdates.getRequestId();
        mMyUpdatesList.setRequestId(mMyUpdatesRequestId);
        retrieveMyUpdates.execute();
    }

     /**
     * Searches the lifestream for the given terms, filtered by service names.
     */
    public int searchLifestream(String searchTerm, String[] serviceNames, int pageSize, int pageNum)
    {
        // Unlike the aggregated overload, this query has a search term and a service filter, and
        // its second flag is true.
        LifestreamSearchQuery lifestreamSearchQuery = new LifestreamSearchQuery(searchTerm,
                serviceNames, true, true);
        LifestreamSearch request = new LifestreamSearch(lifestreamSearchQuery, pageSize, pageNum);
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    public int getLocationLifestream(String locationId, String[] serviceNames, int pageSize, int pageNum)
    {
        LifestreamSearchQuery lifestreamSearchQuery = new LifestreamSearchQuery(null, serviceNames,
                                                                                true, true);
        // Location feeds also ask for statistics in the query.
        lifestreamSearchQuery.setIncludeStats(true);
        LifestreamGetLocationLifestream request = new LifestreamGetLocationLifestream(locationId,
                lifestreamSearchQuery, pageSize, pageNum);
        int  requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    public int findLocations(double lat, double lng)
    {
        // Nearby search without a search term.
        return findLocations(null, lat, lng);
    }

    public int findLocations(String searchTerm, double lat, double lng)
    {
      // Offset 0 asks for the first page of results.
      return  findLocations(searchTerm, lat, lng, 0);
    }

    /**
     * Allows searching for location by supplying search terms and paging.
     * @param searchTerm
     * @param lat
     * @param lng
     * @param offset
     */
    public int findLocations(String searchTerm, double lat, double lng, int offset)
    {
        LifestreamFindLocations request = new LifestreamFindLocations(searchTerm, lat, lng, offset);
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    /**
     * A single location
     */
    public int getLocation(String locationId)
    {
        LifestreamGetLocation request = new LifestreamGetLocation(locationId);
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    /**
     * Add a new location.
     */
    public int addLocation(LifestreamLocation lifestreamLocation)
    {
        LifestreamAddLocation request = new LifestreamAddLocation(lifestreamLocation);
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    /**
     * Update an existing location.
     */
    public int updateLocation(LifestreamLocation lifestreamLocation)
    {
        LifestreamUpdateLocation request = new LifestreamUpdateLocation(lifestreamLocation);
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

     public int getLocationsFollowing()
    {
        LifestreamGetLocationsFollowing request = new LifestreamGetLocationsFollowing();
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

     public int getLocationsVisited()
    {
        LifestreamGetLocationsVisited request = new LifestreamGetLocationsVisited();
        int requestId = request.getRequestId();
        request.execute();
        return requestId;
    }

    private void getLifestreamNotifications() {
        // First ten notifications, with null as the second argument.
        LifestreamGetNotifications transaction =
                new LifestreamGetNotifications(10, null);
        transaction.execute();
    }

    /**
     * Fetches one activity asynchronously. On success the result is sent again as
     * getActivityResult, which the listener routes to a full updateActivity; failures are dropped.
     */
    public void getLifestreamActivity(LifestreamActivity lifestreamActivity)
    {
        LifestreamGetActivity transaction = new LifestreamGetActivity(
                mSession.getSessionId(),
                lifestreamActivity.getId(),
                new LifestreamGetActivity.OnResultListener() {
                    @Override
                    public void onResult(LifestreamGetActivity.Result result) {
                        if(result.succeeded()){
                            LifestreamActivityEvent event =
                                    new LifestreamActivityEvent("getActivityResult",
                                            result.getLifestreamActivity());
                            mEventManager.dispatchEvent(event);
                        }
                    }

                });
        com.garrobex.mobile.libwim.transactions.AsyncTransactionRunner.run(transaction);
    }

    /**
     * The caller's listener gets the raw result, and nothing is added to the cache unless that
     * listener does it. The transaction is returned so the caller can keep hold of it.
     */
    public Transaction getLifestreamActivity(String activityId, LifestreamGetActivity.OnResultListener resultListener) {
        Transaction transaction = new LifestreamGetActivity(
                mSession.getSessionId(),
                activityId,
                resultListener);
        com.garrobex.mobile.libwim.transactions.AsyncTransactionRunner.run(transaction);
        return transaction;
    }

    /**
     *
     * @param photoUrisToUpload
     * @param caption
     */
    public void uploadPhotosToLifestream(ArrayList<Uri> photoUrisToUpload, String caption) {
        UploadPhotosToLifestream transaction =
                new UploadPhotosToLifestream(photoUrisToUpload, caption);
        transaction.execute();
    }

    /**
     * gets the user information of the current signed in user
     */
    public void getMyInfo()
    {
        LifestreamGetMyInfo request = new LifestreamGetMyInfo();
        request.execute();
    }

    public void lifestreamAddLike(LifestreamActivityEvent lifestreamActivityEvent)
    {
        LifestreamAddLike transaction = new LifestreamAddLike(lifestreamActivityEvent);
        transaction.execute();
    }

    public void lifestreamDeleteLike(LifestreamActivityEvent lifestreamActivityEvent)
    {
        LifestreamDeleteLike transaction = new LifestreamDeleteLike(lifestreamActivityEvent);
        transaction.execute();
    }

    public void lifestreamAddComment(LifestreamActivityEvent lifestreamActivityEvent, String commentMsg)
    {
        LifestreamAddComment transaction = new LifestreamAddComment(lifestreamActivityEvent, commentMsg);
        transaction.execute();
    }

    public void lifestreamDeleteComment(LifestreamActivityEvent lifestreamActivityEvent)
    {
        LifestreamDeleteComment transaction = new LifestreamDeleteComment(lifestreamActivityEvent);
        transaction.execute();
    }

    public void lifestreamDeleteActivity(LifestreamActivityEvent lifestreamActivityEvent)
    {
        LifestreamDeleteActivity transaction = new LifestreamDeleteActivity(lifestreamActivityEvent);
        transaction.execute();
    }

    public void lifestreamRetweetActivity(LifestreamActivityEvent lifestreamActivityEvent) {
        LifestreamRetweetActivity transaction = new LifestreamRetweetActivity(lifestreamActivityEvent);
        transaction.execute();
    }

    /**
     * Even though we aren't adding to the list of activities when getting notifications -- we will still add to the underlying map
     * @param evt
     */
    private void onGetNotificationsResult(LifestreamEvent evt) {
        // A null activity list is ignored. Otherwise the list field now refers to the event's
        // list, the map receives its entries on top of earlier ones, and a snapshot is dispatched.
        if(evt.getActivities() !=null){
            mNotificationList = evt.getActivities();
            addActivitiesToMap(evt.getActivities(), true, true);
            mNotificationsAvailable = true;
            dispatchNotificationsAvailable();
        }
    }

    private void onGetAggregateResult(LifestreamEvent evt)
    {
        // The first-time flags are taken from every aggregated result, including one with no
        // activities.
        mFirstTimeUser = evt.isFirstTimeUser();
        mHideFTUX = evt.isHideFTUX();
        if (evt.getActivities() != null) {
            // Ids that are already cached become full updates instead of duplicates, so reloading
            // a page refreshes what is shown.
            addActivitiesToMap(evt.getActivities(), true, false);
            mActivitiesAvailable = true;
            dispatchActivitiesAvailable();
        } else {
            Log.e("libLifestream", "the stream was empty, perhaps we crossed it");
        }
    }

    private void onUserDetailGet(LifestreamEvent evt) {
        // The map is created on the first details result, so hasServiceSynched and the can/will
        // checks start working from then on.
        if (mServiceCaps == null) {
            mServiceCaps = new HashMap<String, LifestreamServiceCapabilities>();
        }

        boolean preserveServiceCaps = false;
        List<LifestreamServiceCapabilities> listOfLSCapabilities = evt.getServiceCapabilites();
        if(listOfLSCapabilities != null) {
            for (int i = 0, size = listOfLSCapabilities.size(); i < size; i++) {
                LifestreamServiceCapabilities lsCapabilities = listOfLSCapabilities.get(i);
                // Only capability entries for the signed-in user's aim id count; entries for other
                // users are skipped.
                if (lsCapabilities.getAimId().equals(mSession.getUser().getAimId())) {

                    // The map and the synced list are cleared once, at the first matching entry. A
                    // response with no matching entries leaves the earlier capabilities unchanged;
                    // one with matches for a and b leaves exactly a and b.
                    if (!preserveServiceCaps) {
                        mServiceCaps.clear();
                        mUserSyncedServices.clear();
                        preserveServiceCaps = true;
                    }

                    //Store the current service name
                    String serviceName = lsCapabilities.getName();
                    mUserSyncedServices.add(serviceName);

                    mServiceCaps.put(serviceName, listOfLSCapabilities.get(i));
                }
            }
        }
    }

    private void onGetSingleResult(LifestreamEvent evt)
    {
        // Nothing happens when the result has no activities.
        if (evt.getActivities() == null) {
            return;
        }
        // mark activities retrieved for my updates
        if (evt.getRequestId() == mMyUpdatesRequestId) {
            List<LifestreamActivity> activities = evt.getActivities();
            for(LifestreamActivity activity : activities) {
                activity.setRetrievdBy(1);
            }
        }
        addActivitiesToMap(evt.getActivities(), true, false);
    }


    private void onGetActivityResult(LifestreamActivityEvent evt)
    {
        if (evt.getActivity() != null) {
            LifestreamActivity updatedActivity = evt.getActivity();
            updateActivity(updatedActivity, true);
        }
    }

    private void onDeleteActivityResult(LifestreamActivityEvent evt)
    {
    }

    /**
     * The timer is scheduled only for activities that are in the stream cache; notifications are
     * not tracked.
     */
    private void onActivityLikeModifying(LifestreamActivityEvent evt)
    {
        if (evt.getActivity() != null) {
            LifestreamActivity activity = getActivityById(evt.getActivity().getId());
            if (activity != null) {
                addActivityToExpectingUpdates(activity);
            }
        }

    }


    /**
     * Changes the cached activity in place and sends an update only when the like state actually
     * changes.
     */
    private void onActivityLikedModified(LifestreamActivityEvent evt)
    {
        LifestreamActivity activityReference;
        if (evt.getActivity() != null) {
            boolean needsUpdate = false;
            activityReference = getActivityById(evt.getActivity().getId());
            if (activityReference != null) {
                if (evt.getType().equals("addLikeResult")) {
                    // For an add, the server's count is used whenever the local state is not liked
                    // or the counts differ. For example, liked with 4 locally while the server
                    // reports 5 gives 5.
                    if (!activityReference.isUserLiked() ||
                            (activityReference.getLikeCount() != evt.getRelatedLikeCount())){
                        activityReference.setUserLiked(true);
                        activityReference.setLikeCount(evt.getRelatedLikeCount());
                        needsUpdate = true;
                    }
                } else {
                    // For a delete, the count is lowered locally by one (5 becomes 4) rather than
                    // taken from the server, and only if the activity was marked liked.
                    if (activityReference.isUserLiked()) {
                        activityReference.setUserLiked(false);
                        int likeCount = activityReference.getLikeCount();
                        activityReference.setLikeCount(--likeCount);
                        needsUpdate = true;
                    }
                }
                if(needsUpdate){
                        // The same cached object is passed in, so updateActivity leaves the map
                        // alone and only dispatches activityUpdated.
                        updateActivity(activityReference, true);
                }
            }
        }
    }

    private void onActivityCommentsModifying(LifestreamActivityEvent evt)
    {
        if (evt.getActivity() != null) {
            // A comment change in progress, like a like change, only schedules the timed refetch
            // of the cached activity.
            LifestreamActivity activity = getActivityById(evt.getActivity().getId());
            if (activity != null) {
                boolean needsUpdate = true;
                if (needsUpdate) {
                    addActivityToExpectingUpdates(activity);
                }
            }
        }
    }

    public boolean isFirstTimeUser()
    {
        // Reflects the latest aggregated result; it is false before any result arrives.
        return mFirstTimeUser;
    }

    public boolean isSignedInUsingFacebook() {
        // Reads mCurrentIdentity without a null check, so this is only valid after the first
        // online fetch has set the identity.
        return mCurrentIdentity.isFacebook();
    }

    public long getLifestreamLastRead() {
        // Has the same identity precondition as isSignedInUsingFacebook.
        return mCurrentIdentity.getLifestreamLastRead();
    }

    public void setLifestreamLastRead(long serverTime) {
        // Stores the time on the identity when there is one, and saves through the identity
        // manager in either case.
        if(mCurrentIdentity != null){
            mCurrentIdentity.setLifestreamLastRead(serverTime);
         }
        mIdentityManager.saveLifestreamLastRead();
    }

    public LifestreamListBase getLifestreamActivitiesList() {
        return mLifestreamActivitiesList;
    }

    public LifestreamListBase getLifestreamNotificationsList() {
        return mLifestreamNotificationsList;
    }

    public LifestreamListBase getMyUpdatesList() {
        return mMyUpdatesList;
    }

    public boolean hasServiceSynched(String serviceName)
    {
        // True only when capabilities are loaded and contain the name; the keys are exactly the
        // names recorded in onUserDetailGet.
        return (serviceName == null || mServiceCaps == null ? false : mServiceCaps
                .containsKey(serviceName));
    }

    public boolean isDetectingLocation()
    {
        return mIsDetectingLocation;
    }

    /**
     * The flag is set before the request. The callback sends a LocationDetectorEvent and clears
     * the flag, but only while the event manager is non-null.
     */
    public void detectLocation()
    {
        mIsDetectingLocation = true;
        mLocationDetector.requestCurrentLocation(new LocationDetector.OnLocationDetectedListener()
        {
            @Override
            public void OnLocationDetected(Location location)
            {
                if (mEventManager != null) {
                    LocationDetectorEvent lde = new LocationDetectorEvent(location);
                    mEventManager.dispatchEvent(lde);
                    mIsDetectingLocation = false;
                }
            }
        });
    }

    public void cancelLocationDetection()
    {
        // Stops the detector without touching mIsDetectingLocation.
        mLocationDetector.stopLocationDetection();
    }

    public void setSelectedStatusLocation(LifestreamLocation location)
    {
        mSelectedStatusLocation = location;
    }

    public LifestreamLocation getSelectedStatusLocation()
    {
        return mSelectedStatusLocation;
    }

    /**
     * Returns an normalized list of the services synced by the user
     */
    public ArrayList<String> getUserSynchedServices()
    {
        // Returns the internal list itself, so its contents change whenever new user details
        // arrive.
        return mUserSyncedServices;
    }

    /**
     * Returns an normalized list of services for cross posting to based on settings and synced
     * services
     */
    public ArrayList<String> getUserCrossPostServices()
    {
        // Keeps the synced services that are not on the identity's ignore list. A null ignore list
        // keeps all of them, and a null identity gives an empty list.
        ArrayList<String> userCrossPostServiceList = new ArrayList<String>();
        if(mCurrentIdentity != null) {
        CSVList ignoreCrossPostList = mCurrentIdentity.getCrossPostServiceIgnoreList();

            for (String servName : mUserSyncedServices) {
                boolean addToCrossPostServices = false;
                if (ignoreCrossPostList != null) {
                    if (!ignoreCrossPostList.contains(servName)) {
                        addToCrossPostServices = true;
                    }
                } else {
                    addToCrossPostServices = true;
                }

                if (addToCrossPostServices) {
                    userCrossPostServiceList.add(servName);
                }
            }
        }

        return userCrossPostServiceList;
    }

    /**
     * Returns an normalized string of services for cross posting to based on settings and synced
     * services of the format 'service_name1,service_name2'
     */
    public String getUserCrossPostServicesString()
    {
        // Applies the same filter as getUserCrossPostServices and joins the result with commas.
        // For synced a, b and c with b ignored, the result is "a,c".
        StringBuilder servStringBuilder = new StringBuilder();
        if(mCurrentIdentity != null) {
            CSVList ignoreCrossPostList = mCurrentIdentity.getCrossPostServiceIgnoreList();
            // Despite its name, firstPass becomes true once the first name has been appended, and
            // after that each name is preceded by a comma.
            boolean firstPass = false;
            for (String servName : mUserSyncedServices) {
                boolean addToCrossPostServices = false;
                if (ignoreCrossPostList != null) {
                    if (!ignoreCrossPostList.contains(servName)) {
                        addToCrossPostServices = true;
                    }
                } else {
                    addToCrossPostServices = true;
                }

                if (addToCrossPostServices) {
                    if (firstPass) {
                        servStringBuilder.append(",");
                    } else {
                        firstPass = true;
                    }
                    servStringBuilder.append(servName);
                }
            }
        }
        return servStringBuilder.toString();
    }

    public LifestreamActivity getCurrentInvite()
    {
        // Holds whatever invite was set last; nothing in this class reads or clears it.
        return mCurrentInvite;
    }

    public void setCurrentInvite(LifestreamActivity lifestreamActivity)
    {
        mCurrentInvite = lifestreamActivity;
    }

    /**
     * Hooks: setupLists runs once in init; setupMyUpdatesList runs on each online fetch round and
     * must set mMyUpdatesList before retrieveMyUpdates uses it.
     */
    public abstract void setupLists();
    public abstract void setupMyUpdatesList();

}
