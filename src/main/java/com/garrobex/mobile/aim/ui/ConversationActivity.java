/*
 * Runs a chat screen. It resolves a buddy from saved state or launch extras and loads it into one
 * of two ConversationView children of a flipper. A horizontal fling loads the neighbouring open
 * conversation into the hidden child and flips to it. The static sCurrentBuddy holds the buddy
 * being shown: onCreate, flings and onSelectBuddy set it, and the menu, dialogs, shortcut
 * creation, incoming-IM routing and the static getters read it. Listeners added to the session's
 * event manager in onCreate refresh the visible view on IM, presence, service, preference, invite
 * and network events, and onDestroy removes them. Picked images, shortcuts and group settings are
 * passed to the visible view or to a new activity.
 */
package com.garrobex.mobile.aim.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.IM;
import com.garrobex.mobile.aim.data.IMServ;
import com.garrobex.mobile.aim.data.IMServList;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.IMEvent;
import com.garrobex.mobile.aim.events.IMServInviteEvent;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.PreferenceEvent;
import com.garrobex.mobile.aim.events.ServiceEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.GetMyIMServs;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

public class ConversationActivity extends MetricsActionBarActivity implements OnHorizontalFlingListener
{
    /**
     * Extras read by onCreate. This unique-id key is also the only value onSaveInstanceState
     * writes, so a restored instance finds its buddy under the same key as a fresh launch.
     */
    public static final String EXTRA_CONVERSATION_UNIQUE_ID = "com.garrobex.mobile.aim.intent.extra.UniqueId";
    /**
     * Sent as true to GroupChatInviteActivity when an invite arrives from the buddy whose
     * conversation is on screen.
     */
    public static final String EXTRA_CONVERSATION_REMOVE_LAST_MSG = "com.garrobex.mobile.aim.intent.extra.RemoveLastMsg";
    public static final String EXTRA_CONVERSATION_FRIENDLY_NAME = "com.garrobex.mobile.aim.intent.extra.FriendlyName";

    /**
     * Text that onCreate sends at once through the visible view, unlike the initial-text extra
     * below, which is only placed in the input box.
     */
    public static final String EXTRA_CONVERSATION_MESSAGE = "com.garrobex.mobile.aim.intent.extra.Message";
    public static final String EXTRA_CONVERSATION_MESSAGE_INITIAL_TEXT = "com.garrobex.mobile.aim.intent.extra.MessageInitialText";
    public static final String EXTRA_CONVERSATION_INITIAL_ATTACHMENT_URI = "com.garrobex.mobile.aim.intent.extra.InitialAttachmentUri";
    /**
     * Copied onto the buddy's user only when that user has no ImServID yet.
     */
    public static final String EXTRA_CONVERSATION_IM_SERV_ID = "com.garrobex.mobile.aim.intent.extra.ImServId";
    /**
     * Only the exact string value "1" marks a new group chat; a missing, empty or different value
     * leaves the flag false.
     */
    public static final String EXTRA_NEW_GROUP_CHAT_CONVERSATION =
        "com.garrobex.mobile.aim.intent.extra.newgroupchatconversation";
    /**
     * Written into chat shortcuts by createChatShortcut and compared in onCreate with the
     * logged-in user's id, so a shortcut made under a different account shows a toast and closes
     * the screen.
     */
    public static final String EXTRA_LOGGED_IN_AIM_ID = "com.garrobex.mobile.aim.intent.extra.AimId";
    /**
     * Temp-state key holding the camera output path; the IMAGE_CAMERA branch of onActivityResult
     * reads it once and then removes it.
     */
    public static final String KEY_STATE_IMAGE_FILENAME = "aol.client.metabstatusview.filename";

    /**
     * Request codes matched in onActivityResult, which acts only on results that come back with
     * RESULT_OK.
     */
    public static final int IMAGE_GALLERY = 0;
    public static final int IMAGE_CAMERA = 1;
    public static final int IMAGE_GOOGLE_SEARCH = 2;
    public static final int IMAGE_CAMERA_SMALL = 99;

    /**
     * Static, so other classes can read it through getCurrentBuddy without a reference to this
     * activity; it keeps its value after the activity is destroyed until the next onCreate, fling
     * or onSelectBuddy replaces it.
     */
    private static UserProxy sCurrentBuddy;
    /**
     * True between onResume and onPause; onIncomingIM refreshes the visible view in place only
     * while this is set and shows a toast otherwise.
     */
    private static boolean mConvActivityRunning;

    private BuddyListManager mBuddyListManager;

    private ConversationManager mConversationManager;
    private Session mSession;
    private MyViewFlipper mFlipper;
    private Animation mSlideLeftIn;
    private Animation mSlideLeftOut;
    private Animation mSlideRightIn;
    private Animation mSlideRightOut;
    /**
     * The flipper's two children. A fling loads the target buddy into whichever one is hidden and
     * flips to it, so these two views are reused for every conversation.
     */
    private ConversationView mConversationView1;
    private ConversationView mConversationView2;
    private EventManager mEventManager;
    private EventListener<NetworkEvent> mNetworkEventListener;
    /**
     * Ids for the two items added by code after the menu resource is inflated;
     * onOptionsItemSelected handles them next to the resource ids.
     */
    private static final int MENU_ITEM_GROUP_OR_BUDDY_OPTIONS = 5000;
    private static final int MENU_ITEM_SHORTCUT_OPTIONS = 6000;
    /**
     * Unique id from the launch extras. createChatShortcut uses this id, not sCurrentBuddy, so a
     * shortcut points at the conversation the screen was opened for even after flings changed the
     * visible buddy.
     */
    String talkingTo;
    User mLoggedInUser;

    /**
     * Filled from resources on every onCreate.
     */
    public static String OFFLINE_TEXT;

    /**
     * True only while onConfigurationChanged runs its own pause/resume cycle, so the view's pause
     * receives true for a configuration change and false for an ordinary pause.
     */
    private boolean mConfigChanged = false;

    /**
     * Finishes the activity when the session reports "sessionEnding"; all other session event
     * types are ignored.
     */
    EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>()
    {
        @Override
        public boolean onEvent(SessionEvent event)
        {
            if (event.getType().equals("sessionEnding"))
                finish();

            return false;
        }
    };

    /**
     * Acts only on "imServAccept" events with status detail code 0x54: it shows a non-cancelable
     * error dialog, and its single button finishes the activity. Other codes pass through
     * untouched.
     */
    EventListener<IMServInviteEvent> mIMServInviteEventListener = new EventListener<IMServInviteEvent>()
    {
        @Override
        public boolean onEvent(IMServInviteEvent event)
        {
            if (event.getType().equals("imServAccept"))
            {
                int statusDetailCode = event.getStatusDetailCode();

                if (statusDetailCode == 0x54)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConversationActivity.this);

                    alertDialogBuilder.setTitle(getResources().getString(R.string.group_chat_invite_accept_error_title));

                    alertDialogBuilder
                        .setMessage(getResources().getString(R.string.group_chat_invite_accept_error))
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                            }
                        });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                }
            }

            return false;
        }
    };

    /**
     * Both "imReceived" and "imserv" events are routed through onIncomingIM; other IM event types
     * are ignored.
     */
    private EventListener<IMEvent> mImEventListener = new EventListener<IMEvent>()
    {
        @Override
        public boolean onEvent(IMEvent event)
        {
            String eventType = event.getType();
            IMEvent imEvent = event;

            if (eventType.equals("imReceived") || eventType.equals("imserv"))
            {
                onIncomingIM(imEvent.getIM());
            }

            return false;
        }
    };

    private EventListener<ServiceEvent> mServiceEventListener = new EventListener<ServiceEvent>()
    {
        @Override
        public boolean onEvent(ServiceEvent event)
        {
            ((ConversationView) mFlipper.getCurrentView()).updateBuddyInfoHeader();
            // Every service event, whatever its type, refreshes the buddy header of the visible
            // view before returning.
            return false;
        }
    };

    private EventListener<UserEvent> mUserEventListener = new EventListener<UserEvent>()
    {
        @Override
        public boolean onEvent(UserEvent event)
        {
            // Presence updates refresh the header. Every user event, whatever its type, also
            // invalidates the options menu so onPrepareOptionsMenu rebuilds it with the buddy's
            // current block and membership state.
            if (event.getType().equals("buddyPresenceUpdated"))
            {
                ((ConversationView) mFlipper.getCurrentView()).updateBuddyInfoHeader();
            }
            supportInvalidateOptionsMenu();

            return false;
        }
    };

    private EventListener<PreferenceEvent> mPreferenceEventListener = new EventListener<PreferenceEvent>()
    {
        @Override
        public boolean onEvent(PreferenceEvent event)
        {
            if (event.getType().equals("preferencesUpdated"))
            {
                HashMap<String, Integer> updatedPreferences = event.getUpdatedPreferences();

                if (updatedPreferences != null)
                {
                    // Only an update whose map contains the globalOTR key refreshes the visible
                    // view's off-the-record state; a null map is skipped.
                    if (updatedPreferences.containsKey("globalOTR"))
                    {
                        ((ConversationView) mFlipper.getCurrentView()).updateOffTheRecord();
                    }
                }
            }

            return false;
        }
    };

    /**
     * Nothing happens for a null IM, a null sender or a sender the buddy list cannot resolve. When
     * this screen is running and the sender's id matches sCurrentBuddy ignoring case, an invite
     * opens GroupChatInviteActivity and any other IM refreshes the visible view. Otherwise a toast
     * names the sender.
     */
    private void onIncomingIM(IM im)
    {
        if (im != null && im.getSender() != null)
        {
            UserProxy from = mBuddyListManager.getUser(im.getSender().getUniqueId());
            if (from != null)
            {
                if (mConvActivityRunning && sCurrentBuddy != null
                    && StringUtil.equalsIgnoreCase(from.getAimId(), sCurrentBuddy.getAimId()))
                {
                    // The invite screen receives the sender's unique id together with the
                    // remove-last-message flag.
                    if (im.isGroupChatInvite())
                    {
                        Intent intent = new Intent(this, GroupChatInviteActivity.class);

                        Bundle extras = new Bundle();
                        extras.putString(EXTRA_CONVERSATION_UNIQUE_ID, im.getSender().getUniqueId());
                        extras.putBoolean(EXTRA_CONVERSATION_REMOVE_LAST_MSG, true);
                        intent.putExtras(extras);

                        startActivity(intent);
                    }
                    else
                    {
                        ((ConversationView) mFlipper.getCurrentView()).updateConversation();
                    }

                }
                else
                {
                    Toast.makeText(
                        this,
                        MessageFormat.format(getResources().getString(R.string.incoming_im_from), from.getLabel()),
                        Toast.LENGTH_SHORT).show();
                }

                // Runs after either branch above, so a group rename carried by an IM updates the
                // visible view's header even when only a toast was shown.
                if (im.getGroupNewName() != null)
                {
                    ((ConversationView) mFlipper.getCurrentView()).updateHeader(im.getGroupNewName());
                }

            }
        }
    }

    /**
     * Works in this order: resolve the extras; check the session and the shortcut owner; build the
     * header and layout; resolve the buddy and load it into the first view; register the
     * listeners; then apply any message, text or attachment extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String action;
        // Saved state takes precedence over the launch intent. It holds only the unique id, so a
        // restored instance does not replay the message, text or attachment extras.
        Bundle extras = savedInstanceState;
        if (extras == null)
        {
            if (getIntent() != null)
            {
                extras = getIntent().getExtras();
            }
        }

        // With no extras from either source there is no buddy to show, so AimActivity is started
        // in place of this screen.
        if (extras == null)
        {
            Intent i = new Intent(this, AimActivity.class);
            startActivity(i);
            finish();
            return;
        }

        // Without a session there are no managers to read, so the activity finishes before
        // anything below runs.
        mSession = Globals.getSession();
        if (mSession == null)
        {
            finish();
            return;
        }

        mLoggedInUser = mSession.getMyInfo();
        // Intents without the creator extra skip this check. A NullPointerException raised while
        // comparing, for example when getMyInfo returns null, is only logged and the launch
        // continues.
        try
        {
            String strShortcutCreatedBy = this.getIntent().getStringExtra(EXTRA_LOGGED_IN_AIM_ID);
            if (strShortcutCreatedBy != null && !strShortcutCreatedBy.equals(mLoggedInUser.getAimId()))
            {

                Toast.makeText(this, getResources().getString(R.string.short_cut_msg), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        catch (NullPointerException e)
        {
            Log.e("AIM", "ConversationActivity#onCreate() Error while checking shortcut creator user"
                    + e.getLocalizedMessage(), e);
        }

        if (Globals.tracing())
            Log.i("aim", "ConversationActivity#onCreate()");

        // The home and up affordances are hidden and replaced by the inflated conversation header
        // as a custom view.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        View mLogoView = LayoutInflater.from(this).inflate(R.layout.conversation_header, null);
        ab.setCustomView(mLogoView);
        ab.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.conversation);
        TextView tvNotConnected = (TextView) findViewById(R.id.tv_not_connected);
        tvNotConnected.setTypeface(Globals.sAdelleSans_Light);
        // The not-connected banner text depends on the Wi-Fi status reported by the global
        // context.
        if (Globals.sContext.getWifiStatus())
            ((TextView) findViewById(R.id.tv_not_connected)).setText(getResources()
                    .getString(R.string.aim_not_connected_wifi));
        else
            ((TextView) findViewById(R.id.tv_not_connected)).setText(getResources()
                    .getString(R.string.aim_not_connected));

        RelativeLayout convHeader = (RelativeLayout) findViewById(R.id.convHeader);
        // Tapping the header behaves like Back, which navigates up through onBackPressed.
        convHeader.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                ConversationActivity.this.onBackPressed();

            }
        });

        action = getIntent().getAction();
        // If the session is not established, a launch with ACTION_VIEW (the action chat shortcuts
        // use) first starts AimActivity, and every such launch calls finish(). finish() does not
        // return, so the setup below still executes.
        if (mSession == null)
        {
            finish();
        }
        else if (!mSession.isEstablished())
        {
            if (Intent.ACTION_VIEW.equals(action))
            {
                Intent i = new Intent(this, AimActivity.class);
                startActivity(i);
            }
            finish();
        }

        OFFLINE_TEXT = Globals.sRes.getString(R.string.im_tab_conv_fb_offline_msg);

        mEventManager = mSession.getEventManager();
        mBuddyListManager = Globals.getSession().getBuddyListManager();
        mConversationManager = Globals.getSession().getConversationManager();
        // Gives the conversation manager a reference to this activity; onDestroy sets it back to
        // null.
        mConversationManager.setConversationActivityContext(this);

        talkingTo = extras.getString(EXTRA_CONVERSATION_UNIQUE_ID);
        String talkingToFriendlyName = extras.getString(EXTRA_CONVERSATION_FRIENDLY_NAME);
        String imServId = extras.getString(EXTRA_CONVERSATION_IM_SERV_ID);
        String newGroupChat = extras.getString(EXTRA_NEW_GROUP_CHAT_CONVERSATION);
        boolean newGroupChatConveration = false;
        if (!StringUtil.isNullOrEmpty(newGroupChat))
            newGroupChatConveration = newGroupChat.equals("1") ? true : false;

        // Get the existing conversation for this buddy
        Conversation existingConversation = mConversationManager.getConversation(talkingTo);

        // Look up the buddy in the buddy list
        if (existingConversation != null)
        {
            // The buddy is looked up in order: an open conversation, then the buddy list, then a
            // new stub created by addUnknownBuddy.
            sCurrentBuddy = existingConversation.getBuddy();
        }
        else
            sCurrentBuddy = mBuddyListManager.getUser(talkingTo);

        // Add 'stub' to buddy list if we don't have them in our list
        if (sCurrentBuddy == null)
            sCurrentBuddy = mBuddyListManager.addUnknownBuddy(talkingTo);

        // The extras only fill blanks: a display id or ImServID already present on the user is
        // kept.
        if (StringUtil.isNullOrEmpty(sCurrentBuddy.getUser().getDisplayId())
            && !StringUtil.isNullOrEmpty(talkingToFriendlyName))
            sCurrentBuddy.getUser().setDisplayId(talkingToFriendlyName);

        if (StringUtil.isNullOrEmpty(sCurrentBuddy.getUser().getImServID()) && !StringUtil.isNullOrEmpty(imServId))
            sCurrentBuddy.getUser().setImServID(imServId);

        // Reset the unread IM count for this buddy
        mConversationManager.resetUnreadIMs(sCurrentBuddy);

        // The slide-left pair animates flings to the next conversation and the slide-right pair
        // flings to the previous one; the first load below uses no animation.
        mFlipper = (MyViewFlipper) findViewById(R.id.flipper);
        mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        mSlideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        mConversationView1 = (ConversationView) findViewById(R.id.convView1);
        mConversationView2 = (ConversationView) findViewById(R.id.convView2);

        // Do not animate initial conversation view
        ((ConversationView) mFlipper.getCurrentView()).load(sCurrentBuddy, null, newGroupChatConveration);

        // The fling view reports gestures to onHorizontalFling through this listener registration.
        HorizontalFlingView hfv = (HorizontalFlingView) findViewById(R.id.fling);
        hfv.addHorizontalFlingListener(this); // register for a fling listening
                                              // event

        // Listen for UFS events
        mEventManager.addEventListener(mUserEventListener);
        // Each listener added here is removed in onDestroy.
        mEventManager.addEventListener(mImEventListener);
        mEventManager.addEventListener(mServiceEventListener);
        mEventManager.addEventListener(mSessionEventListener);
        mEventManager.addEventListener(mPreferenceEventListener);
        mEventManager.addEventListener(mIMServInviteEventListener);

        // The indicator starts from the current connection state. The listener below keeps it in
        // step by reading the global session again on every network event and skipping the update
        // when that session is null.
        final LinearLayout noNetworkIndicator = (LinearLayout) findViewById(R.id.no_network_indicator);
        noNetworkIndicator.setVisibility(Globals.getSession().isConnected() ? View.GONE : View.VISIBLE);

        mNetworkEventListener = new EventListener<NetworkEvent>()
        {
            @Override
            public boolean onEvent(NetworkEvent event)
            {
                Session mSession = Globals.getSession();
                if (mSession != null)
                {
                    boolean connected = mSession.isConnected();
                    noNetworkIndicator.setVisibility(connected ? View.GONE : View.VISIBLE);
                }
                return false;
            }
        };
        mEventManager.addEventListener(mNetworkEventListener);

        // Default the focus to the IM entry
        mConversationView1.mIMConversationInputText.requestFocus();

        // This key is the same one talkingTo was read from. The message, text and attachment
        // extras are applied to the visible view only when a unique id was supplied.
        String sendToAimID = extras.getString(EXTRA_CONVERSATION_UNIQUE_ID);
        String sendMessage = extras.getString(EXTRA_CONVERSATION_MESSAGE);
        String initialMessageText = extras.getString(EXTRA_CONVERSATION_MESSAGE_INITIAL_TEXT);
        Uri initialAttachmentUri = (Uri) extras.get(EXTRA_CONVERSATION_INITIAL_ATTACHMENT_URI);
        if (sendToAimID != null)
        {
            if (sendMessage != null)
                ((ConversationView) mFlipper.getCurrentView()).sendIM(sendMessage);

            if (!StringUtil.isNullOrEmpty(initialMessageText))
                ((ConversationView) mFlipper.getCurrentView()).setConversationInputText(initialMessageText);

            if (initialAttachmentUri != null)
                ((ConversationView) mFlipper.getCurrentView()).setAttachmentUri(initialAttachmentUri);
        }
    }

    /**
     * A conversation with zero bubbles and no message being sent is closed, and TabHostActivity,
     * if an instance exists, is told its chat tab data changed. A NullPointerException here is
     * only logged, so listener removal still runs.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            Conversation conversation = mConversationManager.getConversation(sCurrentBuddy.getUniqueId());

            if (conversation != null && conversation.getBubbleCount() == 0 && !conversation.isSendingMessage())
            {
                Session session = Globals.getSession();
                ConversationManager convMan = session.getConversationManager();
                convMan.closeConversation(sCurrentBuddy != null ? sCurrentBuddy.getUniqueId() : null, true);
                TabHostActivity tabHostActivity = TabHostActivity.get();
                if (tabHostActivity != null)
                    tabHostActivity.notifyChatTabDataSetChanged();
            }
        }
        catch (NullPointerException e)
        {
            Log.e("AIM", "ConversationActivity#onDestroy() Error" + e.getLocalizedMessage(), e);
        }
        super.onDestroy();

        // mEventManager is null when onCreate returned before reaching the listener registration,
        // and then there is nothing to remove.
        if (mEventManager != null)
        {
            mEventManager.removeEventListener(mPreferenceEventListener);
            mEventManager.removeEventListener(mImEventListener);
            mEventManager.removeEventListener(mUserEventListener);
            mEventManager.removeEventListener(mServiceEventListener);
            mEventManager.removeEventListener(mSessionEventListener);
            mEventManager.removeEventListener(mNetworkEventListener);
            mEventManager.removeEventListener(mIMServInviteEventListener);
        }

        if (mConversationManager != null)
        {
            // Clears the activity reference that onCreate handed to the manager.
            mConversationManager.setConversationActivityContext(null);
        }

        mConversationManager = null;
    }

    /**
     * Rebuilds the menu from scratch on every call. The first matching case picks the resource:
     * isFacebook, isGoogle, isIMServ, a blocked user, a buddy-list member (the on-the-record
     * variant when the conversation is off the record), and otherwise the unknown-buddy menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get the correct menu from the inflater
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        if (sCurrentBuddy.isFacebook())
        {
            inflater.inflate(R.menu.conversationboxmenu_facebook, menu);
        }
        else if (sCurrentBuddy.isGoogle())
        {
            inflater.inflate(R.menu.conversationboxmenu_google, menu);
        }
        else if (sCurrentBuddy.isIMServ())
        {
            inflater.inflate(R.menu.conversationboxmenu_imserv, menu);
        }
        else if (sCurrentBuddy.getUser().isBlocked())
        {
            inflater.inflate(R.menu.conversationboxmenu_blocked, menu);
        }
        else if (currentBuddyIsInBuddyList() && mConversationManager != null)
        {
            if (mConversationManager.isConversationOffTheRecord(sCurrentBuddy))
            {
                inflater.inflate(R.menu.conversationboxmenu_ontherecord, menu);
            }
            else
            {
                inflater.inflate(R.menu.conversationboxmenu, menu);
            }
        }
        else
        {
            inflater.inflate(R.menu.conversationboxmenu_unknown, menu);
        }

        // Update the Mute/Unmute menu option.
        MenuItem item = menu.findItem(R.id.mute_sounds);
        // Only resources that contain a mute item are touched. The title names the action a tap
        // would take, so a muted conversation shows the unmute text, and a missing conversation
        // shows the mute text.
        if (mConversationManager != null && sCurrentBuddy != null && item != null)
        {
            Conversation conversation = mConversationManager.getConversation(sCurrentBuddy.getUniqueId());
            if (conversation != null && conversation.isMuteSounds())
            {
                item.setTitle(R.string.menu_unmute_sounds);
            }
            else
            {
                item.setTitle(R.string.menu_mute_sounds);
            }
        }

        // Append the buddy/group options and shortcut items
        menu.add(0, MENU_ITEM_GROUP_OR_BUDDY_OPTIONS, 0, sCurrentBuddy.isIMServ() ? R.string.menu_group_settings
                : R.string.menu_buddy_options);
        // The shortcut item goes in group 1, after the group-or-buddy options item in group 0, and
        // both are appended to whichever resource was inflated.
        menu.add(1, MENU_ITEM_SHORTCUT_OPTIONS, 0, "Add shortcut");

        return true;
    }

    /**
     * Returns false when the manager, its buddy list or the current buddy is missing, which sends
     * onPrepareOptionsMenu to the unknown-buddy menu.
     */
    private boolean currentBuddyIsInBuddyList()
    {
        return mBuddyListManager != null && mBuddyListManager.getBuddyList() != null && sCurrentBuddy != null
                && mBuddyListManager.getBuddyList().isUserMemberOfBuddyList(sCurrentBuddy.getUser());
    }

    /**
     * Back navigates up through NavUtils to the parent activity instead of simply finishing this
     * one.
     */
    @Override
    public void onBackPressed()
    {
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        UserProxy mBuddyUserProxy;
        switch (item.getItemId())
        {
            // Group chats open group settings; every other buddy opens the buddy details screen.
            case MENU_ITEM_GROUP_OR_BUDDY_OPTIONS:
                mBuddyUserProxy = getCurrentBuddy();
                if (mBuddyUserProxy.isIMServ())
                {
                    goGroupSettings(mBuddyUserProxy);
                }
                else
                {
                    goBuddyOptions(mBuddyUserProxy);
                }
                return true;
            case MENU_ITEM_SHORTCUT_OPTIONS:
                mBuddyUserProxy = ConversationActivity.getCurrentBuddy();
                // With an icon URL and a live connection, the icon is loaded asynchronously and
                // ChatShortCutIcon creates the shortcut when it arrives. Otherwise the shortcut is
                // made at once with the placeholder drawable.
                String buddyIconUrl = mBuddyUserProxy.getUser().getBuddyIconURL();

                if (!StringUtil.isNullOrEmpty(buddyIconUrl) && mSession.isConnected())
                {
                    ChatShortCutIcon listener = new ChatShortCutIcon(mBuddyUserProxy.getLabel());
                    ImageLoader.load(buddyIconUrl, listener);
                }
                else
                {
                    createChatShortcut(mBuddyUserProxy.getLabel(),
                        BitmapFactory.decodeResource(getResources(), R.drawable.placeholderbuddy));

                }
                return true;
            case R.id.mute_sounds:

                MetricsApplication.event("Conversation History - Mute Sounds Menu Option");

                // Set the muted state so that we don't play incoming/outgoing
                // sounds
                if (mConversationManager != null && sCurrentBuddy != null && item != null)
                {
                    // When the manager has no conversation for the buddy, the visible view's own
                    // conversation is toggled instead. If both are null, nothing changes.
                    Conversation conversation = mConversationManager.getConversation(sCurrentBuddy.getUniqueId());
                    if (conversation == null)
                    {
                        conversation = ((ConversationView) mFlipper.getCurrentView()).getConversation();
                    }

                    // Set the conversations mute sounds so we don't play sounds
                    // for that conversation.
                    if (conversation != null && conversation.isMuteSounds())
                    {
                        conversation.setMuteSounds(false);
                        item.setTitle(R.string.menu_mute_sounds);
                    }
                    else if (conversation != null)
                    {
                        conversation.setMuteSounds(true);
                        item.setTitle(R.string.menu_unmute_sounds);
                    }
                }
                return true;
            case R.id.conv_close:

                MetricsApplication.event("Conversation History - Close Menu Option");

                Dialogs.showAndStyleAlertDialog(Dialogs.createEndConversationDialog(this, sCurrentBuddy.getUser()));
                return true;
            case R.id.conv_clear:

                MetricsApplication.event("Conversation History - Clear History Menu Option");

                Dialogs.showAndStyleAlertDialog(Dialogs.createClearConversationDialog(this, sCurrentBuddy.getUser()));
                return true;
            // This case has no break, so after logging its metrics event it runs the same code as
            // the on-the-record item.
            case R.id.conv_set_off_the_record:

                MetricsApplication.event("Conversation History - Off the Record Menu Option");
            case R.id.conv_set_on_the_record:

                // Set on the record dialog
                int globalOTR = mSession.getPreferenceManager().getPreference("globalOTR");

                // Warn the user that they can't turn on the "Off The Record"
                // state if they just turned it on.
                if (sCurrentBuddy.getUser().isGlobalOffTheRecord())
                {
                    // The user-level flag is checked before the account preference. Its dialog
                    // only informs, and its button just closes the dialog.
                    AlertDialog a = new AlertDialog.Builder(this)
                        .setTitle(R.string.buddy_globalotr_on_dialog_title)
                        .setMessage(
                            MessageFormat.format(getString(R.string.buddy_globalotr_on_dialog_message), sCurrentBuddy
                                .getUser().getLabel()))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        }).create();
                    Dialogs.showAndStyleAlertDialog(a);
                }
                // Warn the user that they can't turn off "Off The Record" mode
                // when all conversations are already set to off the record.
                else if (globalOTR == 1)
                {
                    // Accepting sets the account-wide globalOTR host preference to 0. The view's
                    // setOffTheRecord is then called when the user is off the record; otherwise
                    // the view only refreshes through updateOffTheRecord. Cancel just dismisses.
                    AlertDialog a = new AlertDialog.Builder(this)
                        .setTitle(R.string.current_account_globalotr_on_dialog_title)
                        .setMessage(R.string.current_account_globalotr_on_dialog_message)
                        .setPositiveButton(R.string.current_account_globalotr_on_dialog_ok,
                            new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Turn off the account-wide off the record preference
                                    mSession.getPreferenceManager().setHostPreference("globalOTR", 0);

                                    if (sCurrentBuddy.getUser().isOffTheRecord())
                                        ((ConversationView) mFlipper.getCurrentView()).setOffTheRecord();
                                    else
                                        ((ConversationView) mFlipper.getCurrentView()).updateOffTheRecord();
                                }
                            })
                        .setNegativeButton(R.string.current_account_globalotr_on_dialog_cancel,
                            new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }).create();
                    Dialogs.showAndStyleAlertDialog(a);
                }
                else
                {
                    ((ConversationView) mFlipper.getCurrentView()).setOffTheRecord();
                }
                // The third branch, where neither the user-level flag nor the account-level
                // preference is set, calls setOffTheRecord on the visible view directly without
                // showing a dialog.
                return true;
            case R.id.conv_unblock:
                Dialogs.showAndStyleAlertDialog(Dialogs.createUnblockBuddyDialog(this, sCurrentBuddy.getUser()));
                return true;
            // Opens the buddy's service profile through AIMUtils.openFacebookProfile with the
            // current session.
            case R.id.conv_service_profile:
                AIMUtils.openFacebookProfile(this, sCurrentBuddy, mSession);
                return true;
            case R.id.add_to_contacts:
                Dialogs.showAndStyleAlertDialog(Dialogs.createAddBuddyDialog(this, sCurrentBuddy, null));
                return true;
        }

        // Unhandled ids, including the home item, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void createChatShortcut(String label, Bitmap icon)
    {
        // creating the chat shortcut
        Intent shortcutIntent = new Intent(getApplicationContext(), ConversationActivity.class);
        // ACTION_VIEW lets onCreate send a shortcut launch to AimActivity when the session is not
        // established. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of
        // this screen in the task.
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        shortcutIntent.putExtra(EXTRA_CONVERSATION_UNIQUE_ID, talkingTo);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        MetricsApplication.event("Chat shortcut created");
        // linking shortcut to its creator AIM ID.
        shortcutIntent.putExtra(EXTRA_LOGGED_IN_AIM_ID, mLoggedInUser.getAimId());

        // The install request is broadcast with the launcher's INSTALL_SHORTCUT action, carrying
        // the target intent, the label and a rounded copy of the icon with corner radii 5.0f in
        // both directions.
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, AIMUtils.getRoundedCornerBitmap(icon, 5.0f, 5.0f));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * Returns without navigating when the proxy or its unique id is missing. Otherwise it starts
     * BuddyDetailsActivity with the id and a caller tag.
     */
    private void goBuddyOptions(UserProxy mBuddyUserProxy)
    {
        MetricsApplication.event("Conversation History - User Details Button");

        if (mBuddyUserProxy == null || StringUtil.isNullOrEmpty(mBuddyUserProxy.getUniqueId()))
        {
            // Missing UniqueID or UserProxy
            return;
        }

        Intent buddyDetailsIntent = new Intent(this, BuddyDetailsActivity.class);
        buddyDetailsIntent.putExtra("buddyDetailsActivityUniqueId", mBuddyUserProxy.getUniqueId());
        buddyDetailsIntent.putExtra("buddyDetailsActivityCallingActivity", "conversationview.class");
        startActivity(buddyDetailsIntent);
    }

    /**
     * Opens GuestActivity for a group chat. When the proxy has no ImServID, the user's group chats
     * are fetched and the one named by the user's ImServID is opened from the callback with a
     * plain startActivity. Otherwise GuestActivity starts at once for request code 100.
     */
    private void goGroupSettings(UserProxy mBuddyUserProxy)
    {
        MetricsApplication.event("Group Settings - Enter From: Conversation History");
        if (mBuddyUserProxy.getImServID() == null)
        {
            GetMyIMServs.Listener listener = new GetMyIMServs.Listener()
            {
                @Override
                public void onCompleted(IMServList result)
                {
                    if (result != null)
                    {
                        // The buddy is read again when the result arrives, so the lookup uses
                        // sCurrentBuddy as it is then, not as it was when the request was made.
                        UserProxy mBuddyUserProxy = getCurrentBuddy();
                        IMServ imserv = result.getIMServByIMServName(mBuddyUserProxy.getUser().getImServID());

                        if (imserv != null)
                        {
                            // The guest name defaults to empty and the icon URL to null when no
                            // user is attached; the direct branch below uses the same defaults.
                            String guestName = "";
                            String guestIconUrl = null;
                            if (mBuddyUserProxy != null)
                            {
                                User user = mBuddyUserProxy.getUser();
                                if (user != null)
                                {
                                    guestName = user.getLabel();
                                    guestIconUrl = user.getBuddyIconURL();
                                }
                            }

                            Intent guestIntent = new Intent(Globals.sContext, GuestActivity.class);
                            guestIntent.putExtra("aol.client.aim.conversation.buddys", imserv.getImservName());
                            guestIntent.putExtra("com.garrobex.mobile.aim.extra.GUEST_NAME", guestName);
                            guestIntent.putExtra("com.garrobex.mobile.aim.extra.GUEST_ICON_URL", guestIconUrl);

                            MetricsApplication.event("Group Settings - Enter From: Group Chat Icon");
                            MetricsApplication.pageview("Group Settings View (PV)");
                            startActivity(guestIntent);
                        }
                    }
                }
            };

            mConversationManager.getMyIMServs(listener);
        }
        else
        {
            String guestName = "";
            String guestIconUrl = null;

            User user = mBuddyUserProxy.getUser();
            if (user != null)
            {
                guestName = user.getLabel();
                guestIconUrl = user.getBuddyIconURL();
            }

            String mImServID = mBuddyUserProxy.getImServID();
            Intent guestIntent = new Intent(Globals.sContext, GuestActivity.class);
            guestIntent.putExtra("aol.client.aim.conversation.buddys", mImServID);
            guestIntent.putExtra("com.garrobex.mobile.aim.extra.GUEST_NAME", guestName);
            guestIntent.putExtra("com.garrobex.mobile.aim.extra.GUEST_ICON_URL", guestIconUrl);

            MetricsApplication.event("Group Settings - Enter From: Group Chat Icon");
            MetricsApplication.pageview("Group Settings View (PV)");
            // Request code 100 makes onActivityResult finish this screen with RESULT_OK when group
            // settings returns OK.
            startActivityForResult(guestIntent, 100);
        }
    }

    /**
     * Only the visible flipper child is told; the hidden view is not cleared here.
     */
    public void onConversationCleared(String aimId)
    {
        ConversationView currentConversationView = ((ConversationView) mFlipper.getCurrentView());
        if (currentConversationView != null)
            currentConversationView.clearConversationView(aimId);
    }

    /**
     * Inserts the emoticon at the end of the current selection and moves the cursor past it.
     */
    public void onSelectEmoticon(String emoticon)
    {
        EditText iMConversationInputText = ((ConversationView) mFlipper.getCurrentView()).mIMConversationInputText;

        int index = iMConversationInputText.getSelectionEnd();
        String s = iMConversationInputText.getText().toString();

        // At the end of the text the emoticon is padded with a space on each side; in the middle
        // it is inserted bare. Example: with "hi" and the cursor at 2, ":)" becomes " :) ", the
        // text becomes "hi :) ", and the cursor moves to 2 + 4 = 6.
        if (index == s.length())
            emoticon = " " + emoticon + " ";

        iMConversationInputText.setText(s.substring(0, index) + emoticon + s.substring(index));

        // Place the cursor after the inserted emoticon
        iMConversationInputText.setSelection(index + emoticon.length());
    }

    /**
     * Replaces the visible view's buddy without animation and resets that buddy's unread count.
     * load receives null for the second argument, where flings pass the outgoing view.
     */
    public void onSelectBuddy(UserProxy selectedBuddy, boolean requestFocus)
    {
        sCurrentBuddy = selectedBuddy;

        ConversationView currentConversation = (ConversationView) mFlipper.getCurrentView();
        currentConversation.load(selectedBuddy, null, false);
        mConversationManager.resetUnreadIMs(selectedBuddy);

        if (requestFocus)
            currentConversation.mIMConversationInputText.requestFocus();
    }

    /**
     * Marks the screen as running for onIncomingIM and registers this activity for send-IM
     * callbacks until onPause. It then sizes inline images for the current display and refreshes
     * the list adapter; a failing refresh is only logged.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (Globals.tracing())
            Log.i("aim", "ConversationActivity#onResume()");

        ConversationView currentConversation = (ConversationView) mFlipper.getCurrentView();
        currentConversation.mIMConversationInputText.requestFocus();
        currentConversation.resume();

        mConvActivityRunning = true;

        if (mConversationManager != null)
        {
            mConversationManager.registerSendIMListener(this);
        }

        updateImageWidthHeight(currentConversation);

        try
        {
            currentConversation.getConversationListAdapter().notifyDataSetChanged();

        }
        catch (Exception e)
        {
            Log.e("AIM", "ConversationActivity#onResume() Error calling .notifyDataSetChanged(): "
                    + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The flag is cleared before the view pauses, so incoming IMs after this point produce toasts.
     * The view receives mConfigChanged, which is true only when called from
     * onConfigurationChanged.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mConvActivityRunning = false;

        ConversationView currentConversation = (ConversationView) mFlipper.getCurrentView();
        currentConversation.pause(mConfigChanged);

        if (mConversationManager != null)
        {
            mConversationManager.unregisterSendIMListener(this);
        }
    }

    /**
     * Restores the bubble backgrounds on the visible view once a context menu closes.
     */
    @Override
    public void onContextMenuClosed(Menu menu)
    {
        ConversationView currentConversation = (ConversationView) mFlipper.getCurrentView();
        currentConversation.restoreConversationBubbleContainerBackgrounds();
        super.onContextMenuClosed(menu);
    }

    /**
     * Only the unique id is saved, under the same key onCreate reads, so a restore rebuilds the
     * buddy through the normal lookup.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString(EXTRA_CONVERSATION_UNIQUE_ID, sCurrentBuddy.getUser().getUniqueId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the managed dialogs whose ids are declared in AimActivity, each for the current
     * buddy; unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case AimActivity.REPORT_USER_DIALOG:
                dialog = Dialogs.createReportUserDialog(this, sCurrentBuddy.getUser());
                break;
            case AimActivity.BLOCK_BUDDY_DIALOG:
                dialog = Dialogs.createBlockBuddyDialog(this, sCurrentBuddy.getUser());
                break;
            case AimActivity.DELETE_BUDDY_DIALOG:
                dialog = Dialogs.createDeleteBuddyDialog(this, sCurrentBuddy, false);
                break;
            case AimActivity.SEND_TEXT_DIALOG:
                dialog = Dialogs.createSendTextDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * A null URI, such as a gallery result without data, is ignored.
     */
    private void onImagePickedHelper(Uri imageUri)
    {
        if (imageUri != null)
        {
            ConversationView currentConversationView = (ConversationView) mFlipper.getCurrentView();

            currentConversationView.onImagePicked(imageUri);
        }
    }

    /**
     * The visible view receives the pick only when both the thumbnail URL and the full URL are
     * non-empty.
     */
    private void onImagePickedHelper(String tbUrl, String url)
    {
        if (!StringUtil.isNullOrEmpty(tbUrl) && !StringUtil.isNullOrEmpty(url))
        {
            ConversationView currentConversationView = (ConversationView) mFlipper.getCurrentView();

            currentConversationView.onImagePicked(tbUrl, url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            Uri uri;

            switch (requestCode)
            {
                case IMAGE_GALLERY:
                    uri = data.getData();
                    onImagePickedHelper(uri);
                    break;
                case IMAGE_CAMERA:
                    // The path is removed right after reading, so a later result cannot reuse it.
                    // A missing file falls back to the newest file in the camera directory, and
                    // nothing is picked if none is found.
                    String filename = Globals.getTempState(KEY_STATE_IMAGE_FILENAME);
                    Globals.removeTempState(KEY_STATE_IMAGE_FILENAME);

                    if (filename != null)
                    {
                        File file = new File(filename);
                        if (!file.exists())
                        {
                            // Fall back to the newest file in the camera directory
                            file = AIMUtils.findNewestFile(new File(AIMUtils.getBaseCameraDir()));
                        }

                        if (file != null)
                        {
                            uri = Uri.fromFile(file);

                            onImagePickedHelper(uri);
                        }
                    }
                    break;

                case IMAGE_CAMERA_SMALL:

                    // This result carries only a bitmap in the "data" extra, so it is inserted
                    // into the media store to obtain a URI; an empty return from insertImage skips
                    // the pick.
                    Bitmap bm = (Bitmap) data.getExtras().get("data");
                    // Store the returned bitmap in the media store
                    String strUri =
                        MediaStore.Images.Media.insertImage(getContentResolver(), bm,
                            null, null);

                    if (!StringUtil.isNullOrEmpty(strUri))
                    {
                        uri = Uri.parse(strUri);
                        onImagePickedHelper(uri);
                    }
                    break;

                // Matches the request code goGroupSettings uses for GuestActivity; an OK result
                // closes this screen and passes RESULT_OK up.
                case 100:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onHorizontalFling(boolean flingLeft)
    {
        // check if we have more than one Conversation open
        List<Conversation> conversations = mConversationManager.getConversationList();

        // Flings do nothing with fewer than two open conversations. A left fling goes to the next
        // list entry using the slide-left animations and showNext; a right fling goes to the
        // previous entry using the slide-right animations and showPrevious. At either end of the
        // list the neighbour is null, and the fling is ignored.
        if (conversations.size() >= 2)
        {
            if (flingLeft)
            {
                UserProxy nextBuddyInfo = getNextBuddy();

                if (nextBuddyInfo != null)
                {
                    ConversationView currentConversation = (ConversationView) mFlipper.getCurrentView();
                    ConversationView newConversation;
                    // The two views alternate: whichever one is not shown becomes the target and
                    // is loaded with the outgoing view before the flip.
                    if (currentConversation == mConversationView1)
                        newConversation = mConversationView2;
                    else
                        newConversation = mConversationView1;

                    sCurrentBuddy = nextBuddyInfo;
                    newConversation.load(nextBuddyInfo, currentConversation, false);
                    mFlipper.setInAnimation(mSlideLeftIn);
                    mFlipper.setOutAnimation(mSlideLeftOut);
                    mFlipper.showNext();
                    newConversation.mIMConversationInputText.requestFocus();
                    // The unread count is reset for the buddy just flipped to, and the new view's
                    // input box takes focus.
                    mConversationManager.resetUnreadIMs(sCurrentBuddy);
                }
            }
            else
            {
                UserProxy previousBuddyInfo = getPreviousBuddy();

                if (previousBuddyInfo != null)
                {
                    ConversationView currentConversation = (ConversationView) mFlipper.getCurrentView();
                    ConversationView newConversation;
                    if (currentConversation == mConversationView1)
                        newConversation = mConversationView2;
                    else
                        newConversation = mConversationView1;

                    newConversation.load(previousBuddyInfo, currentConversation, false);
                    sCurrentBuddy = previousBuddyInfo;
                    mFlipper.setInAnimation(mSlideRightIn);
                    mFlipper.setOutAnimation(mSlideRightOut);
                    mFlipper.showPrevious();
                    newConversation.mIMConversationInputText.requestFocus();
                    mConversationManager.resetUnreadIMs(sCurrentBuddy);
                }
            }
        }
    }

    /**
     * Linear search comparing ids without regard to case. It returns -1 when the current buddy has
     * no open conversation, and both neighbour lookups then return null.
     */
    private int getCurrentBuddyLocation()
    {
        List<Conversation> conversations = mConversationManager.getConversationList();
        for (int i = 0; i < conversations.size(); i++)
        {
            if (conversations.get(i).getBuddy().getUser().getAimId()
                .equalsIgnoreCase(sCurrentBuddy.getUser().getAimId()))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Example: with conversations [A, B, C] and B current (index 1), the result is A at index 0;
     * with A current, index 0, it is null.
     */
    private UserProxy getPreviousBuddy()
    {
        List<Conversation> conversations = mConversationManager.getConversationList();

        int currentBuddyLocation = getCurrentBuddyLocation();
        UserProxy result = null;

        if (currentBuddyLocation != -1 && currentBuddyLocation != 0)
            result = conversations.get(currentBuddyLocation - 1).getBuddy();

        return result;
    }

    /**
     * Example: with [A, B, C] and B current, the result is C; with C current, index 2 equals size
     * - 1, so it is null.
     */
    private UserProxy getNextBuddy()
    {
        List<Conversation> conversations = mConversationManager.getConversationList();

        int currentBuddyLocation = getCurrentBuddyLocation();
        UserProxy result = null;

        if (currentBuddyLocation != -1 && currentBuddyLocation != conversations.size() - 1)
            result = conversations.get(currentBuddyLocation + 1).getBuddy();

        return result;
    }

    /**
     * Static access for other screens; it returns whatever buddy was set last, even after this
     * activity is gone.
     */
    public static UserProxy getCurrentBuddy()
    {
        return sCurrentBuddy;
    }

    /**
     * True only between onResume and onPause of an instance of this activity.
     */
    public static boolean isConvActivityRunning()
    {
        return mConvActivityRunning;
    }

    /**
     * Context menus are filled by the visible view after the superclass adds its entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        ConversationView currentConversationView = (ConversationView) mFlipper.getCurrentView();
        if (currentConversationView != null)
            currentConversationView.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Returns true when the visible view handled the item; otherwise the superclass decides.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        ConversationView currentConversationView = (ConversationView) mFlipper.getCurrentView();
        if (currentConversationView != null)
        {
            if (currentConversationView.onContextItemSelected(item))
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Both views are checked, the hidden one included, so whichever holds the target conversation
     * refreshes.
     */
    public void updateConversationView(String toUniqueId)
    {
        updateConversationViewHelper(toUniqueId, mConversationView1);
        updateConversationViewHelper(toUniqueId, mConversationView2);
    }

    /**
     * Null or empty ids and null views are skipped. A view matches when its buddy's ImServID
     * equals the id exactly, or when its id equals the id ignoring case. Example: "abc" refreshes
     * a view whose buddy id is "ABC", but an ImServID must match case for case.
     */
    private void updateConversationViewHelper(String toUniqueId, ConversationView conversationView)
    {
        if (!StringUtil.isNullOrEmpty(toUniqueId) && conversationView != null)
        {
            String conversationBuddyImServID = null;
            String conversationBuddyAimId = null;

            UserProxy conversationBuddy = conversationView.getBuddy();

            if (conversationBuddy != null)
                conversationBuddyImServID = conversationBuddy.getImServID();

            if (conversationBuddy != null)
                conversationBuddyAimId = conversationBuddy.getAimId();

            if ((!StringUtil.isNullOrEmpty(conversationBuddyImServID) && StringUtil.equals(
                conversationBuddyImServID, toUniqueId))
                || StringUtil.equalsIgnoreCase(conversationBuddyAimId, toUniqueId))
            {
                conversationView.updateConversation();
            }
        }
    }

    /**
     * Handles the change without recreating the activity. It runs a pause and resume with
     * mConfigChanged set, which also recomputes image sizes for the new width, then passes the
     * configuration to the visible view, closes its emoji popup and clears the flag.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        mConfigChanged = true;
        onPause();
        onResume();
        ((ConversationView) mFlipper.getCurrentView()).onConfigurationChanged(newConfig);
        ((ConversationView) mFlipper.getCurrentView()).closeEmojiPopup();

        super.onConfigurationChanged(newConfig);
        mConfigChanged = false;
    }

    /**
     * Image width is 75% of the screen width and height is 150 dp in pixels, each capped at 1000.
     * Example: 1080 px wide gives 810, 1440 px gives 1080, capped to 1000; 150 dp at density 3
     * gives 450. Nothing is set unless both values are positive.
     */
    public void updateImageWidthHeight(ConversationView currentConversation)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        float width = displaymetrics.widthPixels;
        width = width * 0.75f;

        int height = AIMUtils.dipsToPixels(this, 150);

        if (width > 0 && height > 0)
        {
            if (width > 1000f)
            {
                width = 1000f;
            }

            if (height > 1000)
            {
                height = 1000;
            }

            currentConversation.updateConversationViewImageWidthHeight(((int) width), height);
        }
    }

    /**
     * ImageLoader callback that holds the shortcut label until the icon arrives, then creates the
     * shortcut with the loaded bitmap.
     */
    private class ChatShortCutIcon implements ImageLoader.Listener
    {
        String label;

        ChatShortCutIcon(String label)
        {
            this.label = label;
        }

        @Override
        public void onResult(String url, Bitmap bitmap)
        {
            createChatShortcut(label, bitmap);
        }
    }

    /**
     * False before the flipper is found; otherwise it reports whether the visible child is shown
     * on screen.
     */
    public boolean isShown()
    {
        return mFlipper != null && mFlipper.getCurrentView().isShown();
    }
}
