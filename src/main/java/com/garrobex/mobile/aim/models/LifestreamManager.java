/*
 * Keeps the client-side lifestream state: three activity lists (hey notifications, aggregated
 * stream, my updates), one map from activity id to activity covering the activities those lists
 * hold, and a per-service map of the signed-in user's own accounts. Request methods start
 * transactions, and their results come back as events that init() subscribes to. The result
 * handlers then replace or append to the matching list and update the map. Page counters and
 * has-more flags control paging: a result for page 1 replaces a list, and later pages append to
 * it. Incremental JSON changes to likes and comments update map entries in place and notify
 * registered ActivitiesUpdatedListeners. init() must run before any result is handled, and
 * cleanup() detaches both event listeners and drops the update listeners.
 */
package com.garrobex.mobile.aim.models;

import android.content.Context;
import android.os.Handler;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.aim.data.lifestream.LifestreamComment;
import com.garrobex.mobile.aim.data.lifestream.LifestreamUser;
import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.events.LifestreamUserDetailsEvent;
import com.garrobex.mobile.aim.transactions.lifestream.HeyGetNotifications;
import com.garrobex.mobile.aim.transactions.lifestream.HeyMarkNotifications;
import com.garrobex.mobile.aim.transactions.lifestream.LifestreamGetAggregated;
import com.garrobex.mobile.aim.transactions.lifestream.LifestreamGetSingle;
import com.garrobex.mobile.aim.transactions.lifestream.LifestreamGetUserDetails;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamManager {
    /**
     * Taken from Globals in the constructor; every transaction result reaches this class through
     * this session's event manager.
     */
    protected Session mSession;
    protected EventManager mEventManager;
    
    private EventListener<LifestreamEvent> mLifestreamEventListener;
    private EventListener<LifestreamUserDetailsEvent> mLifestreamUserDetailsEventListener;
    
    /**
     * Next aggregated page to request; starts at 1, goes up by one on each aggregated result, and
     * goes back to 1 only through resetAggregatePage().
     */
    private int currentAggregatePage = 1;
    /**
     * Set from the server's isMore flag after each aggregated result; while false, both
     * lifestreamGetAggregate() overloads send nothing.
     */
    private boolean aggregateHasMore = true;
    
    /**
     * Next my-updates page to request; it follows the same rules as currentAggregatePage but is
     * driven by the single-lifestream results.
     */
    private int currentUpdatesPage = 1;
    /**
     * Set from isMore after each my-updates result; while false, both lifestreamGetMyUpdates()
     * overloads send nothing.
     */
    private boolean updatesHasMore = true;
    
    /**
     * Service key strings; the map behind getMyInfoForServiceKey() is keyed by the
     * LifestreamUser.getService() values.
     */
    public static final String SERVICE_KEY_FACEBOOK = "facebook";
    public static final String SERVICE_KEY_AIM = "aim";
    public static final String SERVICE_KEY_AOLMAIL = "aolmail";
    public static final String SERVICE_KEY_FOURSQUARE = "foursquare";
    public static final String SERVICE_KEY_GMAIL = "gmail";
    public static final String SERVICE_KEY_INSTAGRAM = "instagram";
    public static final String SERVICE_KEY_TWITTER = "twitter";
    public static final String SERVICE_KEY_YOUTUBE = "youtube";
    
    /**
     * Replaced as a whole on each hey result, never appended; these are the activities
     * heyMarkNotifications() works on.
     */
    private ArrayList<LifestreamActivity> mHeyNotificationsList = new ArrayList<LifestreamActivity>();
    /**
     * Filled page by page from aggregated results; a page-1 result empties it first.
     */
    private ArrayList<LifestreamActivity> mAggregateNotificationList  = new ArrayList<LifestreamActivity>();
    private ArrayList<LifestreamActivity> mMyUpdatesNotificationList  = new ArrayList<LifestreamActivity>();
    /**
     * Indexes activities by id. Each replace or clear path first removes the ids of the list it
     * empties. If two lists hold the same id, they share one map slot and the later put wins, so
     * clearing either list removes that slot.
     */
    private HashMap<String, LifestreamActivity> mNotificationMap = new HashMap<String, LifestreamActivity>();
    
    
    //events
    public static final String LIKES_ADDED = "likesAdded";
    /**
     * JSON keys read by updateLifestreamActivityWithJSONObject(); a change kind applies only when
     * both its array key and its count key are present.
     */
    public static final String LIKES_ADDED_COUNT = "likesAddedCount";
    public static final String COMMENTS_ADDED = "commentsAdded";
    public static final String COMMENTS_ADDED_COUNT = "commentsAddedCount";
    public static final String LIKES_REMOVED = "likesRemoved";
    public static final String LIKES_REMOVED_COUNT = "likesRemovedCount";
    public static final String COMMENTS_REMOVED = "commentsRemoved";
    public static final String COMMENTS_REMOVED_COUNT = "commentsRemovedCount";
 
    // aggregated lifestream / stream updates listener
    public interface ActivitiesUpdatedListener {
        /**
         * Called after a like or comment change is applied in place; the argument is the same
         * object held in the map and lists.
         */
        public void onActivityUpdated(LifestreamActivity activity);
    }
    /**
     * Holds at most one entry per listener as judged by equals; cleanup() empties it.
     */
    private ArrayList<ActivitiesUpdatedListener> mUpdateListeners = new ArrayList<ActivitiesUpdatedListener>();
    
    /**
     * The user's own service accounts keyed by service; rebuilt from each user-details result and
     * read by isLifestreamUserSelf() and getMyInfoForServiceKey().
     */
    private HashMap<String, LifestreamUser> mMyInfoMap = new HashMap<String, LifestreamUser>(); 

    /**
     * Binds to the global session and its event manager; no event listener is registered until
     * init() runs.
     */
    public LifestreamManager(Handler uiHandler) {
        mSession = Globals.getSession();
        mEventManager = mSession.getEventManager();
    }
    /**
     * Registers the two event listeners; the result handlers below are reached only through them,
     * so results that arrive before init() or after cleanup() are not handled here.
     */
    public void init(){
        mLifestreamEventListener = new EventListener<LifestreamEvent>() {
            public boolean onEvent(LifestreamEvent event) {
                String eventType = event.getType();
                // Dispatches on the event type string; empty or unrecognised types fall through
                // and change nothing.
                if (!StringUtil.isNullOrEmpty(eventType)) {
                    if (eventType.equals("heyGetNotificationsResult") ) {
                        onHeyGetNotificationsResult(event);
                    }else if(eventType.equals("getAggregatedResult")){
                        onGetAggregateNotificationsResult(event);   
                    } else if (eventType.equals("getSingleLifestreamResult")) {
                        onGetSingleNotificationsResult(event);
                    } else if (eventType.equals("getActivityResult")) {
                        
                        // A getActivityResult carries a refreshed copy of one activity. Only its
                        // first element is used, and it is merged into the instance already in the
                        // map, so every list holding that instance sees the change. An id not in
                        // the map is dropped.
                        if ((event.getActivities() != null) && (!event.getActivities().isEmpty())) {
                            LifestreamActivity updatedActivity = event.getActivities().get(0);
                            
                            if ((updatedActivity != null) && (mNotificationMap != null)) {
                                LifestreamActivity existingActivity = mNotificationMap.get(updatedActivity.getId());
                                if (existingActivity != null) {
                                    existingActivity.updateActivityWithAnotherActivity(updatedActivity);
                                }
                            }
                        }
                    }
                }
                return false;
            }
        };
        mEventManager.addEventListener(mLifestreamEventListener);
        mLifestreamUserDetailsEventListener = new EventListener<LifestreamUserDetailsEvent>() {

            public boolean onEvent(LifestreamUserDetailsEvent event) {
               // The map is cleared only once a services array is present, so a result without
               // userDetails or services keeps the previous accounts.
               if(event.getResultData() != null ){
                   JSONObject userDetails = event.getResultData().optJSONObject("userDetails");
                   if(userDetails != null){
                       JSONArray userArray = userDetails.optJSONArray("services");
                       if(userArray != null ){
                           mMyInfoMap.clear();
                           for (int i = 0; i < userArray.length(); i++) {
                               try {
                                   // An entry that fails to parse is skipped without stopping the
                                   // loop; a later entry with the same service replaces an earlier
                                   // one in the map.
                                   JSONObject currentObject = (JSONObject) userArray.getJSONObject(i);
                                   if(currentObject != null){
                                       LifestreamUser myInfo = new LifestreamUser(currentObject);
                                       mMyInfoMap.put(myInfo.getService(), myInfo);
                                   }
                               } catch (JSONException e) {
                                   e.printStackTrace();
                                   
                               } 
                           }
                       }
                   }
               }
                return false;
            }
            
        };
        mEventManager.addEventListener(mLifestreamUserDetailsEventListener);
    }
    
    /**
     * Returns null for a null or empty key, or for a service with no entry, which includes every
     * key before the first user-details result.
     */
    public LifestreamUser getMyInfoForServiceKey(String serviceKey){
        if(StringUtil.isNullOrEmpty(serviceKey)){
            return null;
        }
        return mMyInfoMap.get(serviceKey);
    }
           
    
    /**
     * Must pair with init(); it removes the same listener instances that init() stored in the
     * fields.
     */
    public void cleanup() {

        mEventManager.removeEventListener(mLifestreamEventListener);
        mEventManager.removeEventListener(mLifestreamUserDetailsEventListener);
        
        // We want to free up any listeners that might still exist
        removeAllActivityUpdateListeners();
    }
    
    /**
     * Removes the aggregated ids from the shared map before emptying the list, so lookups stop
     * finding them. The page counter and has-more flag are left unchanged.
     */
    public void clearAggregateList(){
        for (LifestreamActivity currentActivity : mAggregateNotificationList) {
            mNotificationMap.remove(currentActivity.getId());
        }
        
        mAggregateNotificationList.clear();
    }
    
    public void clearUpdatesList(){
        for (LifestreamActivity currentActivity : mMyUpdatesNotificationList) {
            mNotificationMap.remove(currentActivity.getId());
        }
        mMyUpdatesNotificationList.clear();
    }
    
    /**
     * Empties the map and the aggregated and my-updates lists; the hey list, page counters and
     * has-more flags are not touched.
     */
    public void clearAllData() {
        mNotificationMap.clear();
        mMyUpdatesNotificationList.clear();
        mAggregateNotificationList.clear();
    }

    /**
     * Starts the user-details request for the session's AIM id, and its result rebuilds mMyInfoMap
     * through the listener set up in init(). Does nothing while the session, its info or the id is
     * missing.
     */
    public void fetchLifestreamMyInfo() {
        if(mSession != null && mSession.getMyInfo() != null && mSession.getMyInfo().getAimId() != null){
            LifestreamGetUserDetails fetchMyInfo = new LifestreamGetUserDetails(mSession.getMyInfo().getAimId());
            fetchMyInfo.execute();
        }
    }

    /**
     * Returns null for an id that no list currently holds.
     */
    public LifestreamActivity getActivityWithActivityId(String activityId) {
        return mNotificationMap.get(activityId);
    }
    
    /**
     * Applies one incremental change to a known activity. The object's id selects the activity
     * from the map, and only the first matching change kind is applied, checked in this order:
     * likes added, likes removed, comments added, comments removed. An unknown id or a null object
     * changes nothing and notifies no one.
     */
    public void updateLifestreamActivityWithJSONObject(JSONObject object) {
        
        if (object != null) {
            String activityID = object.optString("id");
            
            LifestreamActivity updatedActivity = mNotificationMap.get(activityID);
            if (updatedActivity != null) {
                // Update data of known activity

                if ((object.has(LIKES_ADDED)) && (object.has(LIKES_ADDED_COUNT))) {
                    // userArray is only indexed when the bounded count is above zero, so a missing
                    // array never gets dereferenced in the loop.
                    int likeCount = boundedCount(object.optInt(LIKES_ADDED_COUNT), object.optJSONArray(LIKES_ADDED));
                    ArrayList<LifestreamUser> userList = new ArrayList<LifestreamUser>(likeCount);
                    
                    JSONArray userArray = object.optJSONArray(LIKES_ADDED);
                    
                    // Entries that are not objects, or that fail to parse, are skipped, so
                    // userList can end up with fewer than likeCount users.
                    for (int i=0;i<likeCount;i++) {
                        JSONObject currentUser = userArray.optJSONObject(i);
                        if (currentUser != null) {
                            LifestreamUser likeUser = null;
                            
                            try {
                                likeUser = new LifestreamUser(currentUser);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            if (likeUser != null) {
                                userList.add(likeUser);
                                    
                                // A like from any of the user's own service accounts sets the
                                // activity's liked flag.
                                if (isLifestreamUserSelf(likeUser)) {
                                    updatedActivity.setUserLiked(true);
                                }
                            }
                        }
                    }
                    
                    updatedActivity.localAddLike(userList);
                    
                    // Tell listeners we have an updated lifestream activity
                    for (ActivitiesUpdatedListener listener : mUpdateListeners) {
                        listener.onActivityUpdated(updatedActivity);
                    }
                } else if ((object.has(LIKES_REMOVED)) && (object.has(LIKES_REMOVED_COUNT))) {
                    int likeCount = boundedCount(object.optInt(LIKES_REMOVED_COUNT), object.optJSONArray(LIKES_REMOVED));
                    ArrayList<LifestreamUser> userList = new ArrayList<LifestreamUser>(likeCount);
                    
                    JSONArray userArray = object.optJSONArray(LIKES_REMOVED);
                    
                    for (int i=0;i<likeCount;i++) {
                        JSONObject currentUser = userArray.optJSONObject(i);
                        if (currentUser != null) {
                            LifestreamUser likeUser = null;
                            
                            try {
                                likeUser = new LifestreamUser(currentUser);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            // Only users already in the activity's like list are passed on,
                            // matched through List.contains and so through LifestreamUser
                            // equality; unknown users are dropped.
                            if (likeUser != null && updatedActivity.getLikeUsers().contains(likeUser)) {
                                userList.add(likeUser);
                                if (isLifestreamUserSelf(likeUser)) {
                                    // Removing a like made by one of the user's own accounts
                                    // clears the liked flag.
                                    updatedActivity.setUserLiked(false);
                                }
                            }
                        }
                    }
                    
                    updatedActivity.localRemoveLike(userList);
                    
                    // Tell listeners we have an updated lifestream activity
                    for (ActivitiesUpdatedListener listener : mUpdateListeners) {
                        listener.onActivityUpdated(updatedActivity);
                    }
                } else if ((object.has(COMMENTS_ADDED)) && (object.has(COMMENTS_ADDED_COUNT))) {
                    
                    
                    int commentCount = boundedCount(object.optInt(COMMENTS_ADDED_COUNT), object.optJSONArray(COMMENTS_ADDED));
                    ArrayList<LifestreamComment> commentList = new ArrayList<LifestreamComment>(commentCount);
                    
                    JSONArray commentArray = object.optJSONArray(COMMENTS_ADDED);
                    
                    for (int i=0;i<commentCount;i++) {
                        JSONObject currentComment = commentArray.optJSONObject(i);
                        if (currentComment != null) {
                            LifestreamComment comment = null;
                            
                            try {
                                // Each comment is built with the owning activity's id attached.
                                comment = new LifestreamComment(currentComment, updatedActivity.getId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            if (comment != null) {
                                commentList.add(comment);
                            }
                        }
                    }
                    
                    updatedActivity.localAddComment(commentList);

                    // Tell listeners we have an updated lifestream activity
                    for (ActivitiesUpdatedListener listener : mUpdateListeners) {
                        listener.onActivityUpdated(updatedActivity);
                    }
                } else if ((object.has(COMMENTS_REMOVED)) && (object.has(COMMENTS_REMOVED_COUNT))) {
                    int commentCount = boundedCount(object.optInt(COMMENTS_REMOVED_COUNT), object.optJSONArray(COMMENTS_REMOVED));
                    ArrayList<LifestreamComment> commentList = new ArrayList<LifestreamComment>(commentCount);
                    
                    JSONArray commentArray = object.optJSONArray(COMMENTS_REMOVED);
                    
                    for (int i=0;i<commentCount;i++) {
                        JSONObject currentComment = commentArray.optJSONObject(i);
                        if (currentComment != null) {
                            LifestreamComment comment = null;
                            
                            try {
                                comment = new LifestreamComment(currentComment, updatedActivity.getId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            // As with likes, only comments the activity already holds (by equals)
                            // are passed on for removal.
                            if (comment != null && updatedActivity.getComments().contains(comment)) {
                                commentList.add(comment);
                            }
                        }
                    }
                    
                    updatedActivity.localRemoveComment(commentList);

                    // Tell listeners we have an updated lifestream activity
                    for (ActivitiesUpdatedListener listener : mUpdateListeners) {
                        listener.onActivityUpdated(updatedActivity);
                    }
                }
            }
        }
    }
    
    /**
     * Clamps a server-sent count to between 0 and the array length: a null array or a negative
     * count gives 0. For example, a count of 7 with a 4-element array gives 4, and a count of 2
     * with a 4-element array gives 2.
     */
    private static int boundedCount(int count, JSONArray array) {
        if (array == null || count < 0) {
            return 0;
        }
        return Math.min(count, array.length());
    }
    
    /**
     * Call this before fetching to reload from the start; the next result, for page 1, then
     * replaces the aggregated list instead of appending to it.
     */
    public void resetAggregatePage(){
        currentAggregatePage = 1;
        aggregateHasMore = true;
    }
    
    public void resetUpdatesPage(){
        currentUpdatesPage = 1;
        updatesHasMore = true;
    }
    
    public boolean aggregateHasMore(){
        return aggregateHasMore;
    }
    
    public boolean updatesHasMore(){
        return updatesHasMore;
    }
    
    /**
     * Asks for the current updates page for the session user. The page number advances only when
     * the result arrives, so a second call before then requests the same page again.
     */
    public void lifestreamGetMyUpdates(){
        if(updatesHasMore){
            LifestreamGetSingle getSingle = new LifestreamGetSingle(mSession.getUser().getAimId());
            getSingle.setPage(currentUpdatesPage);
            getSingle.execute();
        }
    }
    
    public void lifestreamGetAggregate(){
        if(aggregateHasMore){
            LifestreamGetAggregated getAggregated = new LifestreamGetAggregated();
            getAggregated.setPage(currentAggregatePage);
            getAggregated.execute();
        }
    }
    
    /**
     * Same as the no-filter overload, but with the filter passed to the request; it also skips the
     * request while the session or user is missing.
     */
    public void lifestreamGetMyUpdates(String filterString){
        if(updatesHasMore){
           if( mSession != null && mSession.getUser() != null){
               LifestreamGetSingle getSingle = new LifestreamGetSingle(mSession.getUser().getAimId(), filterString);
               getSingle.setPage(currentUpdatesPage);
               getSingle.execute();
           }
        }
    }
    
    /**
     * Filtered version of lifestreamGetAggregate(); it follows the same has-more and page rules.
     */
    public void lifestreamGetAggregate(String filterString){
        if(aggregateHasMore){
            LifestreamGetAggregated getAggregated = new LifestreamGetAggregated(filterString);
            getAggregated.setPage(currentAggregatePage);
            getAggregated.execute();
        }
    }

    /** Opens the lifestream settings page in the browser. */
    public void openLifestreamSettingsPage(Context context) {
        Utils.openBrowser(context, Session.getBaseLifestreamSettingsUrl());
        Globals.getSession().reportAction("LST:LaunchSettings");
    }

    /**
     * The hey list is fetched in one request, with no page or has-more state; the result replaces
     * the list in onHeyGetNotificationsResult().
     */
    public void heyGetNotifications() {
        HeyGetNotifications heyGetNotifications = new HeyGetNotifications();
        heyGetNotifications.execute();
    }
    
    public void heyGetNotifications(String filter) {
        HeyGetNotifications heyGetNotifications = new HeyGetNotifications(filter);
        heyGetNotifications.execute();
    }


    /**
     * Replaces the hey list: the old hey ids leave the map and the new activities are added to
     * both. A null activities list keeps the previous state, and an empty one leaves the list
     * empty.
     */
    public void onHeyGetNotificationsResult(LifestreamEvent event) {
        
        if ((event != null) && (event.getActivities() != null) && (mHeyNotificationsList != null)) {
            for (LifestreamActivity activity : mHeyNotificationsList) {
                mNotificationMap.remove(activity.getId());
            }
            mHeyNotificationsList.clear();
            
            for (LifestreamActivity lsActivity : event.getActivities()) {
                mNotificationMap.put(lsActivity.getId(), lsActivity);
                mHeyNotificationsList.add(lsActivity);
            }
        }
        
    }
    
    /**
     * A page-1 result replaces the my-updates list and its map entries, and later pages append.
     * After each result the counter advances and the flag takes isMore. For example, after a
     * reset, the first result fills the list and sets the page to 2; the next fetch asks for page
     * 2 and appends.
     */
    public void onGetSingleNotificationsResult(LifestreamEvent event) {
        if ((event != null) && (event.getActivities() != null) && (mMyUpdatesNotificationList != null)) {
            
            if(currentUpdatesPage == 1){
                for (LifestreamActivity activity : mMyUpdatesNotificationList) {
                    mNotificationMap.remove(activity.getId());
                }
                
                mMyUpdatesNotificationList.clear();
            }
            
            List<LifestreamActivity> activityArray = event.getActivities();
            
            for (LifestreamActivity currentActivity : activityArray) {
                mNotificationMap.put(currentActivity.getId(), currentActivity);
                mMyUpdatesNotificationList.add(currentActivity);
            }
            
            currentUpdatesPage++;
            updatesHasMore = event.isMore();
        }
    }
    
    /**
     * Uses the same paging rule as onGetSingleNotificationsResult(), applied to the aggregated
     * list, its counter and its has-more flag.
     */
    public void onGetAggregateNotificationsResult(LifestreamEvent event) {
        if ((event != null) && (event.getActivities() != null) && (mAggregateNotificationList != null)) {
            
            if(currentAggregatePage == 1){
                for (LifestreamActivity activity : mAggregateNotificationList) {
                    mNotificationMap.remove(activity.getId());
                }
                
                mAggregateNotificationList.clear();
            }
            
            List<LifestreamActivity> activityArray = event.getActivities();

            for (LifestreamActivity currentActivity : activityArray) {
                mNotificationMap.put(currentActivity.getId(), currentActivity);
                mAggregateNotificationList.add(currentActivity);
            }
            currentAggregatePage++;
            aggregateHasMore = event.isMore();
        }
    }

    /**
     * Returns the list object itself, which later hey results clear and refill in place.
     */
    public ArrayList<LifestreamActivity> getHeyNotificationsList() {
        return mHeyNotificationsList;
    }
    
    public ArrayList<LifestreamActivity> getAggregateNotificationsList() {
        return mAggregateNotificationList;
    }
    
    public ArrayList<LifestreamActivity> getMyUpdatesNotificationsList() {
        return mMyUpdatesNotificationList;
    }
    
    /**
     * Sends one mark request for each distinct service among the markable hey activities. It then
     * sets those same activities to read locally straight away, without waiting for the requests.
     */
    public void heyMarkNotifications() {
        
        ArrayList<String> heyServices = getHeyServicesList();
        for (String service : heyServices) {
            HeyMarkNotifications heyMarkNotifications = new HeyMarkNotifications(service, new HeyMarkNotifications.Listener() {

                @Override
                public void onCompleted() {
                }
                
            });
            heyMarkNotifications.execute();
        }
        for (LifestreamActivity lsa : getHeyNotificationsList()) {
            if (filterHeyNotifications(lsa)) {
                lsa.setRead(true);
            }
        }
    }
    
    // Activities whose id starts with "M:" are not marked as read
    public boolean filterHeyNotifications(LifestreamActivity lsa) {
        // A null activity is never markable; a non-null activity must have a non-null id.
        return ((lsa != null) && (!lsa.getId().startsWith("M:")));
    }
    
    /**
     * Collects each distinct service in first-seen order from markable hey activities whose user
     * has a non-empty service; activities from services a, b and a give [a, b].
     */
    public ArrayList<String> getHeyServicesList() {
        ArrayList<String> heyServices = new ArrayList<String>();
        for (LifestreamActivity lsa : getHeyNotificationsList()) {
            if (filterHeyNotifications(lsa) &&
                (lsa.getUser() != null) && 
                (!StringUtil.isNullOrEmpty(lsa.getUser().getService()))) {
                String service = lsa.getUser().getService();
                if (!heyServices.contains(service)) {
                    heyServices.add(service);
                }
            }
        }
        return heyServices;
    }
    
    /**
     * A listener equal to one already registered is ignored, so each update reaches it only once.
     */
    public void addActivityUpdateListener(ActivitiesUpdatedListener listener) {
        if (!mUpdateListeners.contains(listener)) {
            mUpdateListeners.add(listener);
        }
    }
    
    public void removeActivityUpdateListener(ActivitiesUpdatedListener listener) {
        if (mUpdateListeners.contains(listener)) {
            mUpdateListeners.remove(listener);
        }
    }
    
    private void removeAllActivityUpdateListeners() {
        mUpdateListeners.clear();
    }
    
    /**
     * Returns whether the given LifestreamUser is one of the current user's own service accounts
     */
    public boolean isLifestreamUserSelf(LifestreamUser aUser) {
        // Checks the argument against every stored account by equals, so the result depends on
        // LifestreamUser equality and is false until user details have loaded.
        return mMyInfoMap.containsValue(aUser); 
    }

}
