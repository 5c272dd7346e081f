/*
 * Keeps the signed-in user's buddy list in memory and keeps it in step with server events and a
 * local content provider cache. The constructor registers three listeners on the session's event
 * manager. Buddy-list events rebuild the list in a BuddyListBuilderTask, user events feed presence
 * into onPresence and cache raw user data, and permit/deny events maintain the blocked map that
 * onPresence and the block helpers read. Most public methods build one transaction object and call
 * execute on it. cleanup undoes the constructor: it unregisters the listeners, removes temp
 * buddies and deletes this login's cached rows.
 */
package com.garrobex.mobile.aim.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.provider.BuddyListContract;
import com.garrobex.mobile.aim.transactions.AddBuddy;
import com.garrobex.mobile.aim.transactions.AddGroup;
import com.garrobex.mobile.aim.transactions.AddTempBuddy;
import com.garrobex.mobile.aim.transactions.CompleteFtux;
import com.garrobex.mobile.aim.transactions.DeleteConversations;
import com.garrobex.mobile.aim.transactions.GetMemberDir;
import com.garrobex.mobile.aim.transactions.GetPermitDeny;
import com.garrobex.mobile.aim.transactions.GetPresence;
import com.garrobex.mobile.aim.transactions.RemoveBuddy;
import com.garrobex.mobile.aim.transactions.RemoveGroup;
import com.garrobex.mobile.aim.transactions.RemoveTempBuddy;
import com.garrobex.mobile.aim.transactions.RenameBuddy;
import com.garrobex.mobile.aim.transactions.RenameGroup;
import com.garrobex.mobile.aim.transactions.ReportSPIM;
import com.garrobex.mobile.aim.transactions.SetIMServSettings;
import com.garrobex.mobile.aim.transactions.SetMemberDir;
import com.garrobex.mobile.aim.transactions.SetOffTheRecord;
import com.garrobex.mobile.aim.transactions.SetPermitDeny;
import com.garrobex.mobile.aim.transactions.SetState;
import com.garrobex.mobile.aim.transactions.SetStatus;
import com.garrobex.mobile.aim.transactions.UploadExpression;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the callback target of its own NotifyingAsyncQueryHandler; the handler here is only used
 * for inserts and deletes, and onQueryComplete does nothing.
 */
public class BuddyListManager implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Holds the views of one buddy row; loadBuddyIcon reads mBuddy and mIconUrl from it and draws
     * into mIcon.
     */
    public static class BuddyViewHolder {
        public Context mContext;
        public TextView mName;
        public TextView mStatus;
        public ImageView mIcon;
        /**
         * Overwritten by loadBuddyIcon from the buddy's user whenever mBuddy and its user are set;
         * otherwise the value the caller stored is used as is.
         */
        public String mIconUrl;
        public ImageView mState;
        public ViewGroup mRow;
        public UserProxy mBuddy;
        public TextView mServiceName;
    }

    private Session mSession;
    /**
     * Null until the first buddyListReceived event has been built; it is only assigned in the
     * builder callback, so most methods check it for null first.
     */
    private BuddyListProxy mBuddyList;
    /**
     * Zero means not yet computed; loadBuddyIcon fills it once on first use.
     */
    private int mBuddyIconSize = 0;
    private NotifyingAsyncQueryHandler mNotifyingAsyncQueryHandler;

    /**
     * The listener fields declared further down are field initializers, which Java runs before
     * this constructor body, so they are already non-null when registered here.
     */
    public BuddyListManager(Handler uiThreadHandler) {
        mSession = Globals.getSession();

        mEventManager = mSession.getEventManager();
        mEventManager.addEventListener(mUserEventListener);
        mEventManager.addEventListener(mBuddyListEventListener);
        mEventManager.addEventListener(mPermitDenyEventListener);

        mConversationManager = mSession.getConversationManager();

        mNotifyingAsyncQueryHandler = new NotifyingAsyncQueryHandler(Globals.sContext.getContentResolver(), this);
    }

    private EventManager mEventManager;
    /**
     * Screen name to block count; a missing entry or a value of 0 or less counts as unblocked in
     * onPresence. The block helpers write 1 or 0, and a getPermitDenyResult event replaces the
     * whole map.
     */
    private HashMap<String, Integer> mBlockedBuddies = new HashMap<String, Integer>();
    private ConversationManager mConversationManager;

    /**
     * Listeners are removed first so that no late event rebuilds the list or inserts cache rows
     * while the rest of the teardown runs.
     */
    public void cleanup() {
        mEventManager.removeEventListener(mBuddyListEventListener);
        mEventManager.removeEventListener(mUserEventListener);
        mEventManager.removeEventListener(mPermitDenyEventListener);

        if (mBuddyList != null) {
            removeAllTempBuddies(mBuddyList.getTempBuddies());
        }

        String loginAimId = getLoginAimIdHelper();
        // Both cached tables are cleared for the normalized login id; with no signed-in id there
        // is no key to delete by, so nothing is removed.
        if (mNotifyingAsyncQueryHandler != null && !StringUtil.isNullOrEmpty(loginAimId)) {
            String[] values = { loginAimId };
            mNotifyingAsyncQueryHandler.startDelete(-1, null, BuddyListContract.BuddyLists.CONTENT_URI,
                    "login_aim_id=?", values);
            mNotifyingAsyncQueryHandler.startDelete(-1, null, BuddyListContract.Users.CONTENT_URI,
                    "login_aim_id=?", values);
        }
    }

    /**
     * Finds the stored proxy for the incoming user, first among regular buddies and then among
     * temp buddies matched by case-insensitive unique id. Users found in neither are ignored. For
     * a temp-buddy match, findNewIcon is false, so updateBuddyList is not called.
     */
    public void onPresence(User u) {
        if (u != null) {
            boolean findNewIcon = true;
            String presence = u.getState();
            UserProxy up = getUser(u.getUniqueId());

            if (up == null) {
                if (mBuddyList != null) {
                    for (UserProxy tempup : mBuddyList.getTempBuddies()) {
                        if (tempup.getUser().getUniqueId().equalsIgnoreCase(u.getUniqueId())) {
                            up = tempup;
                            findNewIcon = false;
                            break;
                        }
                    }
                }
            }

            if (up == null)
                return;

            // A stored state of "blocked" is kept, so presence updates cannot overwrite it.
            if (!up.getUser().getState().equalsIgnoreCase("blocked"))
                up.getUser().setState(presence);

            // Group membership is adjusted by comparing the incoming state with the stored user's
            // state, which by now already holds the new presence unless the stored state is
            // blocked.
            if (u.getState().equalsIgnoreCase("offline")) {
                if (!up.getUser().getState().equalsIgnoreCase("offline")) {
                    // Remove it
                    mBuddyList.removeUserFromAttachedGroups(up);
                }
            } else if (!u.getState().equalsIgnoreCase("offline") && up.getUser().getState().equalsIgnoreCase("offline")) {
                // Add it
                mBuddyList.addUserToAttachedGroups(up);
            }
            // The incoming User replaces the stored one only if its aim id has no entry in the
            // blocked map, has a count of 0 or less, or the update says offline. Example: with
            // {"bob":1} and bob going online, nothing is replaced and the block list is requested
            // again.
            if (mBlockedBuddies != null
                    && (mBlockedBuddies.get(u.getAimId()) == null || mBlockedBuddies.get(u.getAimId()) <= 0 || u
                            .getState().equalsIgnoreCase("offline"))) {
                // Copies the stored most-popular flag onto the incoming object before it is
                // swapped in, so the flag survives the swap.
                u.setMostPopular(up.getUser().isMostPopular());
                up.setUser(u);

                if (u.getLifestreamStatus() != null)
                    up.getUser().setStatusMessage(u.getStatusMessage());

                if (findNewIcon)
                    updateBuddyList(up);

                // Re-applies the whole block map to the list whenever this user has any entry in
                // it, including an unblocked one with value 0.
                if (mBlockedBuddies != null && mBlockedBuddies.get(u.getAimId()) != null)
                    mBuddyList.updateblock(mBlockedBuddies);
            } else {
                getBlock();
            }
        }
    }

    /**
     * Creates a proxy for the id, puts it in the user map when a list exists, and registers it as
     * a temp buddy. The proxy is returned even when no list is loaded, in which case it is neither
     * stored nor sent.
     */
    public UserProxy addUnknownBuddy(String id) {
        UserProxy user = new UserProxy(id);
        if (mBuddyList != null && mBuddyList.getUserMap() != null)
            mBuddyList.getUserMap().put(id, user);
        if (user != null)
            AddTempBuddy(user);
        return user;
    }

    /**
     * Only registers the proxy locally under its unique id; no temp-buddy transaction is sent.
     */
    public void addUnknownBuddy(UserProxy up) {

        if (mBuddyList != null && mBuddyList.getUserMap() != null)
            mBuddyList.getUserMap().put(up.getUser().getUniqueId(), up);

    }

    // temp buddies
    public void AddTempBuddy(final UserProxy user) {
        // Adds the buddy to the local temp list at once, then asks the server. If the
        // transaction's callback reports a null user, the entry with the returned id is removed
        // again, which undoes the early add.
        if (user == null)
            return;
        if (mBuddyList == null)
            return;

        mBuddyList.AddTempBuddyToList(user);

        // Set Transaction
        AddTempBuddy atb = new AddTempBuddy(user.getAimId(), new AddTempBuddy.Listener() {

            @Override
            public void onCompleted(UserProxy atb_user, String atb_aim_id) {
                // Looks the entry up again by the id the callback returns, since the list may have
                // changed while the request was in flight.
                if (atb_user == null) {
                    ArrayList<UserProxy> rtb_user = new ArrayList<UserProxy>();
                    UserProxy ut = mBuddyList.getTempBuddyWithID(atb_aim_id);
                    if (ut != null) {
                        rtb_user.add(ut);
                        mBuddyList.removeTempBuddyFromList(rtb_user);
                    }
                }
            }

        });

        atb.execute();
    }

    /**
     * Same add-then-undo flow as the UserProxy overload, using a new proxy built from the id. This
     * overload does not check mBuddyList for null.
     */
    public void AddTempBuddy(String userId) {
        if (userId != null) {
            UserProxy temporaryTempBuddy = new UserProxy(userId);
            mBuddyList.AddTempBuddyToList(temporaryTempBuddy);

            AddTempBuddy atb = new AddTempBuddy(userId, new AddTempBuddy.Listener() {

                @Override
                public void onCompleted(UserProxy atb_user, String atb_aim_id) {
                    if (atb_user == null) {
                        ArrayList<UserProxy> rtb_user = new ArrayList<UserProxy>();
                        UserProxy ut = mBuddyList.getTempBuddyWithID(atb_aim_id);
                        if (ut != null) {
                            rtb_user.add(ut);
                            mBuddyList.removeTempBuddyFromList(rtb_user);
                        }
                    }
                }
            });

            atb.execute();
        }
    }

    public void removeTempBuddy(UserProxy user) {

    }

    /**
     * Null or empty input sends nothing. Unlike adding, the local temp list is only pruned in the
     * completion callback, after the transaction reports which users were removed.
     */
    public void removeAllTempBuddies(List<UserProxy> users) {
        if (users == null)
            return;
        if (users.size() < 1)
            return;

        RemoveTempBuddy atb = new RemoveTempBuddy(users, new RemoveTempBuddy.Listener() {

            @Override
            public void onCompleted(List<UserProxy> users) {

                mBuddyList.removeTempBuddyFromList(users);
            }

        });

        atb.execute();

    }

    /**
     * Requests presence with the profile message option
     * 
     * @param aimid
     */

    public void getPresense(String aimid) {
        // Always asks for the "profileMsg" option; use the two-argument overload for other
        // options.
        GetPresence gp = new GetPresence(aimid, "profileMsg");
        gp.execute();
    }

    /**
     * Requests presence with the given option
     * 
     * @param aimid
     */
    public void getPresense(String aimid, String req) {
        GetPresence gp = new GetPresence(aimid, req);
        gp.execute();
    }

    /**
     * SetState
     * 
     * @param myPresence my presence state
     */

    public void setMyPresence(String myPresence) {
        // Sends the requested state wrapped in a new User for the current aim id; nothing is sent
        // when there is no current id.
        String aimId = Globals.getCurrentUserAimId();
        if (!StringUtil.isNullOrEmpty(aimId)) {
            UserEvent userEvent = new UserEvent();
            User user = new User(aimId, myPresence);
            userEvent.setUser(user);
            SetState setstate = new SetState(userEvent);
            setstate.execute();
        }
    }

    public void clearHistory(String aimId) {
        if (!StringUtil.isNullOrEmpty(aimId)) {
            DeleteConversations deleteConvos = new DeleteConversations(aimId);
            deleteConvos.execute();
        }
    }

    /**
     * Requests the permit/deny (block) list
     */

    public void getBlock() {
        // The answer comes back as a getPermitDenyResult event, which mPermitDenyEventListener
        // uses to replace mBlockedBuddies.
        GetPermitDeny getPD = new GetPermitDeny();
        getPD.execute();
    }

    /**
     * Records a count of 1 even if the screen name is not in the list. A buddy that is in the list
     * is flagged blocked, and if it is not unknown it is also taken out of its attached groups. If
     * the list or the map is null, nothing at all is recorded.
     */
    public void blockBuddyHelper(String screenName) {
        if (mBuddyList != null && mBlockedBuddies != null) {
            mBlockedBuddies.put(screenName, 1);
            UserProxy user = mBuddyList.getUser(screenName);
            if (user != null) {
                user.getUser().setBlocked(true);
                if (!user.isUnknown()) {
                    if (mBuddyList != null) {
                        UserProxy up = mBuddyList.getUser(screenName);
                        mBuddyList.removeUserFromAttachedGroups(up);
                    }
                }
            }
        }
    }

    public void unblockBuddyHelper(String screenName) {
        // Writing 0 rather than removing the key still lets onPresence accept updates, because its
        // check treats a count of 0 or less as unblocked.
        mBlockedBuddies.put(screenName, 0);
        if (mBuddyList != null && !StringUtil.isNullOrEmpty(screenName)) {
            UserProxy buddy = mBuddyList.getUser(screenName);
            if (buddy != null) {
                User user = buddy.getUser();
                if (user != null) {
                    user.setBlocked(false);
                    // Only known buddies that are not offline go back into their groups; offline
                    // ones are added later when onPresence sees them come online.
                    if (!buddy.isUnknown() && !user.getState().equalsIgnoreCase("offline")) {
                        mBuddyList.addUserToAttachedGroups(buddy);
                    }
                }
            }
        }
    }

    /**
     * Get Member Dir
     * 
     * @param aimId
     */

    public void getMemberDir(String aimId) {
        if (!StringUtil.isNullOrEmpty(aimId)) {
            GetMemberDir memDir = new GetMemberDir(aimId);
            memDir.execute();
        }
    }

    /**
     * Update Member Dir
     * 
     * @param String
     *            firstName
     * @param String
     *            lastName
     */

    public void updateMemberDir(String firstName, String lastName) {
        Session session = Globals.getSession();
        // Skipped when there is no session or it is not signed on.
        if ((session != null) && session.isSignedOn()) {
            SetMemberDir setMemDir = new SetMemberDir(firstName, lastName);
            setMemDir.execute();
        }
    }

    /**
     * Add a Buddy to Buddylist
     * 
     * @param String
     *            screenName
     * @param String
     *            group
     */

    public int addBuddy(String screenname, String groupname) {
        AddBuddy ab = new AddBuddy(screenname, groupname);
        // The request id is read before execute so that callers can match later results to this
        // request.
        int requestId = ab.getRequestId();
        ab.execute();
        return requestId;
    }

    public int addBuddy(String screenname, String groupName, boolean isLocationGroup) {
        AddBuddy ab = new AddBuddy(screenname, groupName, isLocationGroup);
        int requestId = ab.getRequestId();
        ab.execute();
        return requestId;
    }

    public int addBuddy(String screenname, String groupname, AddBuddy.Listener listener) {
        AddBuddy ab = new AddBuddy(screenname, groupname, listener);
        int requestId = ab.getRequestId();
        ab.execute();
        return requestId;
    }

    /**
     * Remove a Buddy from Buddylist
     * 
     * @param String
     *            screenName
     * @param String
     *            group
     */

    public int removeBuddy(String screenname, String groupname) {
        String group = groupname;
        // "Recent Contacts" is sent as "Recent Buddies"
        if (!StringUtil.isNullOrEmpty(groupname) && StringUtil.equalsIgnoreCase(group, "Recent Contacts"))
            group = "Recent Buddies";
            
        RemoveBuddy rb = new RemoveBuddy(screenname, group);
        int requestId = rb.getRequestId();
        rb.execute();
        return requestId;
    }

    /**
     * Rename a Buddy [ Set nickname ]
     * 
     * @param String
     *            screenName
     * @param String
     *            newScreenName
     */
    public int renameBuddy(String screenname, String newscreenname) {
        RenameBuddy rb = new RenameBuddy(screenname, newscreenname);
        int requestId = rb.getRequestId();
        rb.execute();
        return requestId;
    }

    /**
     * Sets my status message
     */

    public void setMyStatusReq(String locStatus, List<String> imageIds, String geoTagData, String locationData) {

        // Media ids go on the event, while the status text goes on a new User built from the
        // session's user.
        UserEvent user = new UserEvent();
        user.setStatusMediaIds(imageIds);
        User myUser = new User(mSession.getUser());
        myUser.setStatusMessage(locStatus);
        user.setUser(myUser);

        SetStatus setStatus = new SetStatus(user, geoTagData, locationData);
        setStatus.execute();
    }

    /**
     * Add a Group to Buddylist
     * 
     * @param String
     *            group
     */
    public void addGroup(String group) {
        AddGroup ag = new AddGroup(group);
        ag.execute();
    }

    /**
     * Remove a Group from the Buddylist
     * 
     * @param String
     *            group
     */
    public void removeGroup(String group) {
        RemoveGroup rg = new RemoveGroup(group);
        rg.execute();
    }

    /**
     * Rename a Group
     * 
     * @param String
     *            group
     * @param String
     *            newGroupName
     */

    public void renameGroup(String group, String newGroupName) {
        RenameGroup rg = new RenameGroup(group, newGroupName);
        rg.execute();
    }

    /**
     * Block a Buddy
     * 
     * @param String
     *            screenName
     */
    public void blockBuddy(String screenname) {

        // The event type is the one mPermitDenyEventListener sends to blockBuddyHelper. The
        // request carries a single-entry block array in "denySome" mode.
        PermitDenyEvent permitDenyEvent = new PermitDenyEvent("buddyBlockedResult",
                screenname);
        String[] pdblock = new String[1];
        pdblock[0] = screenname;
        permitDenyEvent.setPdBlock(pdblock);
        permitDenyEvent.setPdMode("denySome");

        SetPermitDeny pd = new SetPermitDeny(permitDenyEvent, screenname);
        pd.execute();

    }

    /**
     * UnBlock a Buddy
     * 
     * @param String
     *            screenName
     */
    public void unblockBuddy(String screenname) {

        // Uses the block-remove array and sets no mode; its type routes to unblockBuddyHelper in
        // mPermitDenyEventListener.
        PermitDenyEvent permitDenyEvent = new PermitDenyEvent("buddyUnblockedResult",
                screenname);

        String[] pdunblock = new String[1];
        pdunblock[0] = screenname;
        permitDenyEvent.setPdBlockRemove(pdunblock);

        SetPermitDeny pd = new SetPermitDeny(permitDenyEvent, screenname);
        pd.execute();

    }

    public void reportSPIM(String screenname, String reason) {
        ReportSPIM rs = new ReportSPIM(screenname, reason, null);
        rs.execute();
    }

    /**
     * Applies presence for every event type except myInfoUpdateResult. The first half passes the
     * user to onPresence when the payload's statusCode is 200, or else when the event's own status
     * code is 200, or when there is no payload. Separately, for any event type, a payload is
     * cached in the Users table.
     */
    private EventListener<UserEvent> mUserEventListener = new EventListener<UserEvent>() {
        @Override
        public boolean onEvent(UserEvent event) {
            User user = event.getUser();
            String type = event.getType();

            if (!type.equalsIgnoreCase("myInfoUpdateResult")) {
                JSONObject data = event.getEventData();
                if (data != null) {
                    // optInt returns 0 when the key is missing, so such payloads fall through to
                    // the event's own status code.
                    int statusCode = data.optInt("statusCode");
                    if (statusCode == 200) {
                        onPresence(user);
                    } else {
                        if (event.getStatusCode() == 200) {
                            onPresence(user);
                        }
                    }
                } else {
                    onPresence(user);
                }
            }

            if (mNotifyingAsyncQueryHandler != null) {
                JSONObject data = event.getEventData();
                if (data != null) {
                    String loginAimId = getLoginAimIdHelper();
                    if (!StringUtil.isNullOrEmpty(loginAimId)) {
                        // The user id is trimmed and lowercased like the login id, so cached rows
                        // use the same normalization; a missing id is stored as null.
                        String userAimId = user != null && user.getAimId() != null ? user.getAimId().trim()
                                .toLowerCase() : null;

                        ContentValues cv = new ContentValues();
                        cv.put("login_aim_id", loginAimId);
                        cv.put("user_aim_id", userAimId);
                        cv.put("user_data", data.toString());
                        mNotifyingAsyncQueryHandler.startInsert(BuddyListContract.Users.CONTENT_URI, cv);
                    }
                }
            }

            return false;
        }
    };

    /**
     * On buddyListReceived, this asks again for the block list and builds a new proxy from the
     * received data and the current list. On buddyEditResult, it asks for the edited buddy's
     * presence with the "friendly" option.
     */
    private EventListener<BuddyListEvent> mBuddyListEventListener = new EventListener<BuddyListEvent>() {
        @Override
        public boolean onEvent(final BuddyListEvent event) {
            String type = event.getType();
            if (type != null && type.equalsIgnoreCase("buddyListReceived") && event.getBuddyList() != null) {
                getBlock();
                BuddyListBuilderTask blbt = new BuddyListBuilderTask(event.getBuddyList(), mBuddyList,
                        new BuddyListBuilderTask.Listener() {
                            @Override
                            public void onCompleted(BuddyListProxy newBuddyList) {
                                if (newBuddyList != null) {
                                    // The new list is swapped in before caching. If the login id
                                    // is empty, the method returns early and buddylistDataReady is
                                    // never dispatched, although the list has already been
                                    // replaced.
                                    mBuddyList = newBuddyList;
                                    // Built off the UI thread: the host's group preferences may
                                    // have arrived meanwhile, with no listener to re-sort it yet.
                                    mBuddyList.updateSortByPseudoGroups();
                                    
                                    if (mNotifyingAsyncQueryHandler != null) {
                                        String loginAimId = getLoginAimIdHelper();
                                        if (StringUtil.isNullOrEmpty(loginAimId)) {
                                            return;
                                        }
                                        
                                        JSONObject data = event.getEventData();
                                        if (data != null) {
                                            ContentValues values = new ContentValues();
                                            values.put("login_aim_id", loginAimId);
                                            values.put("buddy_list_data", data.toString());
                    
                                            // Stores the raw buddy-list JSON under the login id,
                                            // then deletes that login's cached user rows.
                                            mNotifyingAsyncQueryHandler.startInsert(
                                                    BuddyListContract.BuddyLists.CONTENT_URI, values);
                                        }
                    
                                        String[] selectionArgs = { loginAimId };
                                        mNotifyingAsyncQueryHandler.startDelete(-1, null,
                                                BuddyListContract.Users.CONTENT_URI,
                                                "login_aim_id=?", selectionArgs);
                                    }
                                    
                                    mEventManager.dispatchEvent(new BuddyListEvent("buddylistDataReady"));
                                }
                            }
                        });

                blbt.execute();
            } else if (type != null && type.equalsIgnoreCase("buddyEditResult") && event.getBuddy() != null) {
                String buddy = event.getBuddy().getAimId();
                getPresense(buddy, "friendly");
            }

            return false;
        }
    };

    /**
     * Routes the three permit/deny result types. A block or unblock result updates one screen
     * name; a getPermitDenyResult replaces the whole map and re-applies it to the list if the list
     * has been built.
     */
    private EventListener<PermitDenyEvent> mPermitDenyEventListener = new EventListener<PermitDenyEvent>() {
        @Override
        public boolean onEvent(PermitDenyEvent event) {
            if (event != null && event.getType().equalsIgnoreCase("buddyBlockedResult")) {
                blockBuddyHelper(event.getSN());
            } else if (event != null
                    && event.getType().equalsIgnoreCase("buddyUnblockedResult")) {
                unblockBuddyHelper(event.getSN());
            } else if (event != null
                    && event.getType().equalsIgnoreCase("getPermitDenyResult")) {
                PermitDenyEvent pe = event;
                if (pe != null) {
                    mBlockedBuddies = pe.getBlocks();
                }
                if (mBuddyList != null) {
                    mBuddyList.updateblock(mBlockedBuddies);
                }
            }
            return false;

        }
    };

    public void completeFtux() {
        CompleteFtux completeFtux = new CompleteFtux();
        completeFtux.execute();
    }

    /**
     * The URL of the latest setMyBuddyIcon(String, ...) call; loader results for any other URL are
     * reported as failures. The Uri overload clears it.
     */
    private String mSetMyBuddyIconUrl;

    public interface SetMyBuddyIconListener {
        public void onComplete(Bitmap image);

        public void onFailed();
    }

    public void setOffTheRecord(UserProxy user, boolean isOff, SetOffTheRecord.Listener listener) {
        SetOffTheRecord transaction = new SetOffTheRecord(user.getUniqueId(), isOff, listener);
        transaction.execute();
    }

    /**
     * Decodes the image at size 64, fixes its rotation, crops it to a square and uploads it as a
     * JPEG at quality 90. Returns true once a bitmap was decoded, whatever the upload does later.
     * Clearing the pending URL makes any load still in flight from the other overload report
     * onFailed.
     */
    public boolean setMyBuddyIcon(Uri imageUri, Activity activity) {
        boolean result = false;
        Bitmap bm = AIMUtils.getBitmap(activity, imageUri, 64);
        if (bm != null) {
            // Fix rotation issues if there are any
            bm = AIMUtils.getFixedRotatedBitmap(imageUri, bm, activity);

            // Crop bitmap to a square
            bm = AIMUtils.getSquareBitmap(bm);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] fileByteArry = bos.toByteArray();
            UploadExpression ue = new UploadExpression(fileByteArry);
            ue.execute();

            result = true;
        }

        mSetMyBuddyIconUrl = null;

        return result;
    }

    /**
     * Returns true when a load was started. Only the result for the most recent URL reaches
     * onComplete. Example: calls with A and then B, and A's image arrives; A differs from the
     * stored B, so that listener gets onFailed.
     */
    public boolean setMyBuddyIcon(String buddyIconUrl, final SetMyBuddyIconListener listener) {
        boolean result = false;
        if (!StringUtil.isNullOrEmpty(buddyIconUrl)) {
            String url = AIMUtils.getDIMSUrl(buddyIconUrl, 64, 64);
            if (!StringUtil.isNullOrEmpty(url)) {
                mSetMyBuddyIconUrl = url;

                ImageLoader.load(url, new ImageLoader.Listener() {

                    @Override
                    public void onResult(String url, Bitmap image) {
                        if (listener != null && image != null && !StringUtil.isNullOrEmpty(url)
                                && url.equals(mSetMyBuddyIconUrl)) {
                            listener.onComplete(image);
                        } else if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });

                result = true;
            }
        }

        return result;
    }

    public BuddyListProxy getBuddyList() {
        return mBuddyList;
    }

    /**
     * Does nothing before the first list has been built.
     */
    public void updateBuddyList(UserProxy user) {
        if (mBuddyList != null) {
            mBuddyList.updateBuddy(user);
        }
    }

    public UserProxy getUser(String aimId) {
        if (mBuddyList != null) {
            return mBuddyList.getUser(aimId);
        } else {
            return null;
        }
    }

    private void setImServSettings(List<User> users) {
        if (users != null) {
            // The conversation manager is fetched again from the session if the one from the
            // constructor was null; each user then gets one settings request.
            if (mConversationManager == null)
                mConversationManager = mSession.getConversationManager();

            for (User user : users) {
                mConversationManager.getImServSettings(user);
            }
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

    }

    /**
     * Returns null if the session, its user or the aim id is missing; otherwise the id is trimmed
     * and lowercased so it matches the login_aim_id key used in every cache insert and delete.
     */
    private String getLoginAimIdHelper() {
        if (mSession == null || mSession.getUser() == null || mSession.getUser().getAimId() == null) {
            return null;
        }
        return mSession.getUser().getAimId().trim().toLowerCase();
    }

    public void renamePicnic(String name, String newName) {
        SetIMServSettings transaction = new SetIMServSettings(name, newName);
        transaction.execute();
    }

    /**
     * Returns the live map rather than a copy, so callers see later changes and would also see it
     * replaced by a new getPermitDenyResult.
     */
    public HashMap<String, Integer> getBlockedBuddiesList() {
        return mBlockedBuddies;
    }

    public boolean isReadyToShowBuddyList() {
        return (mBuddyList != null);
    }

    /**
     * Sorting by name is the default when there is no identity manager or current identity.
     */
    public boolean isFriendsListSortContactsByName() {
        IdentityManager identityManager = mSession.getIdentityManager();
        if (identityManager != null) {
            IdentityPreference ip = identityManager.getCurrentIdentity();
            if (ip != null) {
                return ip.isSortByName();
            }
        }

        return true;
    }

    /**
     * Picks a placeholder by buddy type (group, SMS or regular) and loads the icon through the
     * DIMS-resized URL, falling back to the raw URL if none is produced. Without any URL, the
     * matching default bitmap is set directly.
     */
    public void loadBuddyIcon(BuddyViewHolder holder, int size) {
        if (holder.mBuddy != null && holder.mBuddy.getUser() != null) {
            holder.mIconUrl = holder.mBuddy.getUser().getBuddyIconURL();
        }

        // Computed once as the absolute value of the avatar size minus 6; for example, an avatar
        // size of 48 gives 42, which is then used for both width and height.
        if (mBuddyIconSize == 0)
            mBuddyIconSize = Math.abs(AIMUtils.getAvatarBitmapSize() - 6);

        String url = holder.mIconUrl;
        if (!StringUtil.isNullOrEmpty(url)) {
            int resource = R.drawable.placeholderbuddy;

            if (holder.mBuddy.isIMServ()) {
                resource = R.drawable.group_regular;
            } else if (holder.mBuddy.isSMS()) {
                resource = R.drawable.sms_regular;
            }

            String dimsUrl = AIMUtils.getDIMSUrl(url, mBuddyIconSize, mBuddyIconSize);
            url = !StringUtil.isNullOrEmpty(dimsUrl) ? dimsUrl : url;
            AIMUtils.loadUrlIntoImageViewWithPlaceholder(url, holder.mIcon, resource);
        } else {
            if (holder.mBuddy.isIMServ()) {
                holder.mIcon.setImageBitmap(Globals.sDefaultGroupIcon);
            } else if (holder.mBuddy.isSMS()) {
                holder.mIcon.setImageBitmap(Globals.sDefaultSmsIcon);
            } else {
                holder.mIcon.setImageBitmap(Globals.sDefaultBuddyIcon);
            }
        }
    }
}
