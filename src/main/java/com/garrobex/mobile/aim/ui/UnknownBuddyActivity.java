/*
 * Shows the most recent message from a sender who is not on the buddy list, with its date and
 * time, and offers buttons to open the conversation, block or unblock, and report abuse or spam.
 * onCreate binds the views, registers network and permit-deny listeners on the session
 * EventManager, then calls init, which finds the sender by the unique id in the intent extras and
 * wires the buttons. Block and report clicks only open dialogs; a block result arrives later as a
 * permit-deny event, which shows a toast, closes the sender's conversation and finishes the
 * activity. Network events enable or disable all four buttons, and both listeners are removed in
 * onDestroy.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.types.SPIMType;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.ConversationBubble;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.TimestampManager;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.List;

/**
 * Activity class for displaying an unknown buddy's last message and actions
 * 
 */
public class UnknownBuddyActivity extends MetricsActionBarActivity
{

    public static final String extrasStatePackage = "aol.client.aim.conversation.unknownbuddy";
    /**
     * Extras key under which callers pass the sender's unique id; init finishes the activity when
     * no conversation matches it.
     */
    public static final String UNKNOWN_BUDDY_ACTIVITY_UNIQUE_ID  = "unknownBuddyActivityUniqueId";

    private TextView mBuddyName;
    private TextView mBuddyText;
    private TextView mTime;
    private TextView mDate;
    private Button mViewMessagesButton;
    private Button mReportAbuseButton;
    private Button mReportSpamButton;
    private Button mBlockUserButton;

    /**
     * Whether the block button currently shows the unblock form; refreshAddRemoveBlockButtonUI
     * redraws only when asked for a different state, and the block button's click handler picks
     * the unblock or block dialog from it.
     */
    private boolean mBlockedState;

    /**
     * The sender shown here, taken from the matching conversation in init; stays null when nothing
     * matches.
     */
    private UserProxy mBuddy;

    private EventManager mEventManager;

    Conversation mConversation;

    private TabHostActivity mMainActivity;
    private BuddyListManager mBuddyListManager;

    /**
     * Context handed to the Dialogs factory methods from inside anonymous listeners, where this
     * would mean the listener.
     */
    private Activity mActivity = this;  

    /**
     * Acts only on block or unblock results for the sender shown here, matched by comparing the
     * event's screen name with mBuddy's unique id; other event types and other users are ignored.
     * On a match it toasts the outcome, updates the block button, closes the sender's conversation
     * and finishes, so the screen does not stay open after a block or unblock.
     */
    EventListener<PermitDenyEvent> mPermitDenyEventListener =
            new EventListener<PermitDenyEvent>()
            {
        public boolean onEvent(PermitDenyEvent event)
        {
            if (event != null)
            {
                String eventName = event.getType();

                if (eventName.equals("buddyBlockedResult") || eventName.equals("buddyUnblockedResult"))
                {
                    if (event.getSN() != null
                            && event.getSN().equals(mBuddy.getUniqueId()))
                    {
                        boolean setBlocked = eventName.equals("buddyBlockedResult");
                        if (setBlocked)
                        {
                            resultTxtDialog(mBuddy.getLabel() + " Blocked");
                        } else
                        {
                            resultTxtDialog(mBuddy.getLabel() + " Unblocked");
                        }
                        refreshAddRemoveBlockButtonUI(setBlocked);
                        Globals.getSession().getConversationManager().closeConversation(mBuddy != null ? mBuddy.getUniqueId(): null, true);
                        finish();
                    }
                }
            }
            return false;
        }
            };

    /**
     * Sets the block button's label and colour for the given state, doing nothing when
     * mBlockedState already equals it. The name falls back from nickname to unique id to "User",
     * so a sender with no nickname and unique id "abc" gets the block string followed by " abc". A
     * red background marks the block action and a blue one the unblock action.
     */
    private void refreshAddRemoveBlockButtonUI(boolean blocked)
    {
        if (mBlockedState != blocked)
        {
            mBlockedState = blocked;
            String buddyName = "User";
            if (mBuddy != null)
            {
                buddyName = mBuddy.getNickname();
                if (StringUtil.isNullOrEmpty(buddyName))
                {
                    buddyName = mBuddy.getUniqueId();
                    if (StringUtil.isNullOrEmpty(buddyName))
                    {
                        buddyName = "User";
                    }
                }
            }         
            if (!blocked)
            {
                // Enabled Label and Color
                String btnText = getResources().getText(R.string.block) + " " + buddyName;
                mBlockUserButton.setText("");
                mBlockUserButton.setText(btnText);
                mBlockUserButton.setBackgroundResource(R.drawable.aim_red_button);
            } else
            {
                String btnText = getResources().getText(R.string.menu_unblock) + " " + buddyName;
                mBlockUserButton.setText("");
                mBlockUserButton.setText(btnText);
                mBlockUserButton.setBackgroundResource(R.drawable.aim_blue_button);
            }
        }
    }

    /**
     * Any network event re-reads the session's connection state and enables or disables the
     * buttons to match; the event itself is not inspected.
     */
    EventListener<NetworkEvent> mNetworkEventListener =
            new EventListener<NetworkEvent>()
            {
        public boolean onEvent(NetworkEvent e)
        {
            checkNetworkStatus();
            return false;
        }
            };

            /**
             * Views are bound before init because init writes the name, message and timestamps
             * into them and attaches the click handlers. Both listeners are registered on the
             * shared EventManager here and removed only in onDestroy.
             */
            @Override
            protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                AIMUtils.styleAIMActionBarTitleWithHomeAsUp(this, getString(R.string.unknown_buddy_header_label));
                setContentView(R.layout.unknown_buddy_view);
                mBuddyListManager = Globals.getSession().getBuddyListManager();
                mMainActivity = TabHostActivity.get();
                mEventManager = Globals.getSession().getEventManager();
                mEventManager.addEventListener(mNetworkEventListener);
                mEventManager.addEventListener(mPermitDenyEventListener);

                mBuddyName = (TextView) findViewById(R.id.buddy_name);
                mBuddyText = (TextView) findViewById(R.id.buddy_text);
                mDate = (TextView) findViewById(R.id.conv_date);
                mTime = (TextView) findViewById(R.id.conv_timestamp);

                mViewMessagesButton = (Button)findViewById(R.id.view_messages);
                mViewMessagesButton.setTypeface(Globals.sAdelleSans_SemiBold);

                mBlockUserButton = (Button)findViewById(R.id.block_user_button);
                mBlockUserButton.setTypeface(Globals.sAdelleSans_SemiBold);

                mReportAbuseButton = (Button)findViewById(R.id.report_user_abusive_button);
                mReportAbuseButton.setTypeface(Globals.sAdelleSans_SemiBold);

                mReportSpamButton = (Button)findViewById(R.id.report_user_spam_button);
                mReportSpamButton.setTypeface(Globals.sAdelleSans_SemiBold);

                init();
            }

            /**
             * Scans the session's conversation list for the first conversation whose buddy has the
             * unique id from the extras. Missing extras, an empty id or no match leaves mBuddy
             * null, which finishes the activity; the button handlers are attached afterwards
             * either way.
             */
            private void init()
            {
                Bundle extras = getIntent().getExtras();
                String buddyID = "";
                if (extras != null)
                {
                    buddyID = (String)extras.get(UNKNOWN_BUDDY_ACTIVITY_UNIQUE_ID);
                    if (mBuddy == null && !StringUtil.isNullOrEmpty(buddyID))
                    {
                        List<Conversation> conversations = Globals.getSession().getConversationManager().getConversationList();
                        for (Conversation conversation : conversations)
                        {
                            UserProxy buddy = conversation.getBuddy();
                            if (buddy != null)
                            {
                                if (buddy.getUniqueId().equals(buddyID))
                                {
                                    mBuddy = buddy;
                                    mBuddyName.setText(mBuddy.getLabel());
                                    mConversation = conversation;
                                    ConversationBubble lastBubble = mConversation.getLastBubble();
                                    
                                    // Without a last bubble the message is blank and the date and
                                    // time views are hidden rather than left empty.
                                    if (lastBubble != null)
                                    {
                                        if (!StringUtil.isNullOrEmpty(lastBubble.getMessageString()))
                                        {
                                            String msg = lastBubble.getMessageString();
                                            // Removes div open and close tags before HTML parsing,
                                            // so "<div class=x>hi</div>" reaches Html.fromHtml as
                                            // "hi"; other tags such as <b> are left for it to
                                            // render.
                                            msg = msg.replaceAll("(<div.*?>|</div>)", "").trim();

                                            Spanned text = Html.fromHtml(msg);

                                            SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
                                            Linkify.addLinks(strBuilder, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES | Linkify.EMAIL_ADDRESSES);
                                            mBuddyText.setText(strBuilder.subSequence(0, strBuilder.length()));
                                        }
                                        else
                                        {
                                            mBuddyText.setText("");
                                        }
                                        long messageTimeseconds = lastBubble.getTimestamp();
                                        // The bubble timestamp is scaled from seconds to
                                        // milliseconds before formatting, so 1,500 becomes
                                        // 1,500,000.
                                        long messageTime = messageTimeseconds * 1000L;
                                        String messageDate = TimestampManager.getDatestamp(messageTime, Globals.sContext.getResources().getString(R.string.timestamp_date_format_short_year));

                                        mDate.setText(messageDate);
                                        mTime.setText(TimestampManager.getTimestamp(messageTime));
                                    }
                                    else
                                    {
                                        mBuddyText.setText("");
                                        mDate.setVisibility(View.GONE);
                                        mTime.setVisibility(View.GONE);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if (mBuddy == null)
                {
                    finish();
                }
                if (mViewMessagesButton != null)
                {
                    // Opening the messages promotes the sender: the user's AIM id is added to the
                    // "Recent Buddies" group and the unknown flag is cleared, then
                    // ConversationActivity is started from the main tab activity with the unique
                    // id as an extra. Without a main tab activity the sender is still added and
                    // this screen just closes.
                    mViewMessagesButton.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            String buddyUniqueId = mBuddy.getUser().getUniqueId();

                            BuddyListManager blm = Globals.getSession().getBuddyListManager();
                            blm.addBuddy(mBuddy.getUser().getAimId(), "Recent Buddies");
                            mBuddy.setUnknown(false);
                            if (mMainActivity != null)
                            {
                                Intent convActivity = new Intent(mMainActivity, ConversationActivity.class);
                                convActivity.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", buddyUniqueId);
                                MetricsApplication.pageview("Conversation History View (PV)");
                                mMainActivity.startActivity(convActivity);
                            }

                            finish();
                        }
                    });				
                }

                if (mBlockUserButton != null)
                {
                    mBlockUserButton.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The button's current form picks the dialog: unblock when it reads
                            // unblock, otherwise the block details dialog. Nothing changes here;
                            // the permit-deny listener handles the outcome.
                            if (mBlockedState)
                            {
                                Dialogs.showAndStyleAlertDialog(
                                        Dialogs.createUnblockBuddyDialog(mActivity, mBuddy.getUser()));
                            }
                            else
                            {
                                Dialogs.showAndStyleAlertDialog(
                                        Dialogs.createBlockBuddyDetailsDialog(mActivity, mBuddy.getUser()));
                            }
                        }
                    });

                    // The blocked list maps unique ids to Integers and only a stored 1 counts as
                    // blocked; a missing entry, another value or any null along the way gives
                    // false.
                    boolean checkBlockedState = false;
                    if (mBuddy != null && mBuddy.getUser() != null && mBuddy.getUser().getUniqueId() != null &&
                            mBuddyListManager != null && mBuddyListManager.getBlockedBuddiesList() != null)
                    {
                        Integer blockedVal = (Integer) mBuddyListManager.getBlockedBuddiesList().get(mBuddy.getUser().getUniqueId());
                        checkBlockedState = blockedVal != null && blockedVal.intValue() == 1;
                    }
                    // mBlockedState is first set to the opposite value because
                    // refreshAddRemoveBlockButtonUI skips unchanged states; this forces one draw.
                    // For a blocked sender mBlockedState becomes false, the call sees true differ
                    // from it and draws the blue unblock button.
                    mBlockedState = !checkBlockedState;
                    refreshAddRemoveBlockButtonUI(checkBlockedState);

                }
                // Abuse and spam reports open the same report dialog, differing only in the
                // SPIMType passed: ABUSE here, SPIM for the spam button.
                if (mReportAbuseButton != null)
                	mReportAbuseButton.setOnClickListener(new OnClickListener()
                	{
                        @Override
                        public void onClick(View v)
                        {
                            Dialogs.showAndStyleAlertDialog(
                                    Dialogs.createReportUnknownUserDialog(mActivity, mBuddy.getUser(), SPIMType.ABUSE));
                        }
                	});
                if (mReportSpamButton != null)
                	mReportSpamButton.setOnClickListener(new OnClickListener()
                	{
                        @Override
                        public void onClick(View v)
                        {
                            Dialogs.showAndStyleAlertDialog(
                                    Dialogs.createReportUnknownUserDialog(mActivity, mBuddy.getUser(), SPIMType.SPIM));
                        }
                	});
            }

            /**
             * The action bar home arrow closes this screen; other items go to the superclass,
             * whose result is returned.
             */
            public boolean onOptionsItemSelected(MenuItem item)
            {
                boolean result = true;
                switch(item.getItemId())
                {
                case android.R.id.home:
                    finish();
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                }
                return result;
            }

            /**
             * Disabled buttons are also made unfocusable so focus navigation skips them while
             * offline; nothing happens without a session. This runs only from the network
             * listener, so until the first network event the buttons keep whatever enabled state
             * the layout gives them.
             */
            private void checkNetworkStatus()
            {
                if (Globals.getSession() != null)
                {
                    boolean isConnected = Globals.getSession().isConnected();

                    mViewMessagesButton.setEnabled(isConnected);
                    mViewMessagesButton.setFocusable(isConnected);
                    mViewMessagesButton.setFocusableInTouchMode(isConnected);

                    mReportSpamButton.setEnabled(isConnected);
                    mReportSpamButton.setFocusable(isConnected);
                    mReportSpamButton.setFocusableInTouchMode(isConnected);

                    mBlockUserButton.setEnabled(isConnected);
                    mBlockUserButton.setFocusable(isConnected);
                    mBlockUserButton.setFocusableInTouchMode(isConnected);

                    mReportAbuseButton.setEnabled(isConnected);
                    mReportAbuseButton.setFocusable(isConnected);
                    mReportAbuseButton.setFocusableInTouchMode(isConnected);
                }
            }

            /**
             * Listeners are removed before super.onDestroy so the EventManager stops calling into
             * this finished activity.
             */
            @Override
            protected void onDestroy()
            {
                if (mEventManager != null)
                {
                    mEventManager.removeEventListener(mNetworkEventListener);
                    mEventManager.removeEventListener(mPermitDenyEventListener);
                }

                super.onDestroy();
            }

            @Override
            protected void onResume() 
            {
                super.onResume();
            }

            public void resultTxtDialog(String msg)
            {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();;
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) 
            {
                super.onConfigurationChanged(newConfig);
            }

}
