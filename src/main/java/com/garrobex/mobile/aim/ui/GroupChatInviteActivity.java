package com.garrobex.mobile.aim.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.IMServMember;
import com.garrobex.mobile.aim.data.IMServMembersList;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.transactions.GetIMServMembers;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.ConversationBubble;
import com.garrobex.mobile.aim.ui.data.Message;
import com.garrobex.mobile.aim.ui.data.MessageElement;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows a pending group chat invite for one conversation with Yes, No and Close buttons. With the
 * RemoveLastMsg extra set, Yes only drops the conversation's last bubble.
 */
public class GroupChatInviteActivity extends MetricsNoActionBarActivity
{
    Button mYes, mNo, mClose;
    UserProxy mBuddy;
    Conversation mConversation;
    private ConversationManager mConversationManager;
    private EventManager mEventManager;
    String mTalkingTo, mIconUrl;
    ImageView mIcon;
    boolean mRemoveLastMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_chat_invite);

        mConversationManager = Globals.getSession().getConversationManager();
        mEventManager = Globals.getSession().getEventManager();
        // Registered before the extras are checked, so it is also registered when the activity
        // finishes early. onDestroy removes it in both cases.
        mEventManager.addEventListener(mNetworkEventListener);

        // A restored state bundle takes precedence. The launching intent's extras are used only
        // when there is none.
        Bundle extras = savedInstanceState;
        if (extras == null && getIntent() != null)
            extras = getIntent().getExtras();
        // With no bundle the activity shows a toast and finishes. The fields set below then stay
        // null.
        if (extras == null)
        {
            Toast.makeText(this, getResources().getString(R.string.group_chat_invite_activity_bundle_null), Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            mTalkingTo = extras.getString("com.garrobex.mobile.aim.intent.extra.UniqueId");

            // A missing key means false.
            if (extras.containsKey("com.garrobex.mobile.aim.intent.extra.RemoveLastMsg"))
                mRemoveLastMsg = extras.getBoolean("com.garrobex.mobile.aim.intent.extra.RemoveLastMsg");
            else
                mRemoveLastMsg = false;

            mConversation = mConversationManager.getConversation(mTalkingTo);
            mYes = (Button) findViewById(R.id.yay_button);
            mNo = (Button) findViewById(R.id.nay_button);
            mClose = (Button) findViewById(R.id.close_button);

            if (mYes != null)
            {
                mYes.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // In RemoveLastMsg mode the last bubble, if any, is removed and the
                        // activity stays open. handleIMServInvite is not called here.
                        if (mRemoveLastMsg)
                        {
                            ConversationBubble bubble = mConversation.getLastBubble();
                            if (bubble != null)
                                mConversation.removeBubble(bubble);
                        }
                        else
                        {
                            // go to conversation
                            Intent conversationIntent = new Intent(GroupChatInviteActivity.this, ConversationActivity.class);
                            conversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", mTalkingTo);

                            MetricsApplication.pageview("Conversation History View (PV)");

                            // The conversation screen starts before the invite is accepted and the
                            // flag is cleared. Then this screen finishes.
                            startActivity(conversationIntent);

                            mConversationManager.handleIMServInvite(mTalkingTo, true);
                            mConversation.setGroupChatInvite(false);

                            finish();
                        }
                    }
                });
            }

            if (mNo != null)
            {
                mNo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Declines with the id from getIMservId(), not with the unique id from the
                        // extras.
                        mConversationManager.handleIMServInvite(getIMservId(), false);
                        mConversation.setGroupChatInvite(false);
                        // The conversation is closed only outside RemoveLastMsg mode.
                        if (!mRemoveLastMsg)
                            mConversationManager.closeConversation(getIMservId(), true);
                        finish();
                    }
                });
            }

            if (mClose != null)
            {
                mClose.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                });
            }
            TextView msg = (TextView) findViewById(R.id.messageContainer);
            msg.setTypeface(Globals.sRoboto_Regular);
            TextView sender = (TextView) findViewById(R.id.convSender);
            mIcon = (ImageView) findViewById(R.id.buddy_icon);

            if (mConversation != null)
            {
                mBuddy = mConversation.getBuddy();

                getImServMemberList(getIMservId());

                // Sender, time and text all come from the conversation's last bubble.
                ConversationBubble chatBubble = mConversation.getLastBubble();

                TextView timeView = (TextView) findViewById(R.id.convTime);
                timeView.setText(chatBubble.getTime());
                sender.setText(chatBubble.getSenderAimID());

                BuddyListManager buddyListManager = Globals.getSession().getBuddyListManager();
                UserProxy up = buddyListManager.getUser(chatBubble.getSenderAimID());
                // Senders missing from the buddy list get a fresh proxy, so the icon URL lookup
                // below still has a user.
                if (up == null)
                    up = new UserProxy(chatBubble.getSenderAimID());

                // Load the icon:
                mIconUrl = up.getUser().getBuddyIconURL();
                if (!StringUtil.isNullOrEmpty(mIconUrl))
                    ImageLoader.load(mIconUrl, mListener);

                ArrayList<Message> messageList = chatBubble.getMessageList();

                // Only the first element of each message is checked. The first message whose first
                // element is text fills the view, and the loop stops there.
                for (Message message : messageList)
                {
                    if (message.getElementList() != null)
                    {
                        MessageElement element = (MessageElement) message.getElementList().get(0);
                        if (element != null)
                        {
                            if (element.isText())
                            {
                                msg.setText(element.getText());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This method will be called when a NetworkEvent is raised.
     * 
     * @param event
     *            A NetworkEvent object.
     */
    EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>()
    {
        // Any network event re-evaluates whether Yes and No are enabled.
        public boolean onEvent(NetworkEvent event)
        {
            // Update Yes/No buttons
            checkNetworkStatus();

            return false;
        }
    };

    ImageLoader.Listener mListener = new ImageLoader.Listener()
    {

        public void onResult(String requestUrl, Bitmap bitmap)
        {
            // Only a result for the current icon URL is applied, compared ignoring case. Results
            // for other URLs are dropped.
            if (!StringUtil.isNullOrEmpty(requestUrl) && requestUrl.equalsIgnoreCase(mIconUrl))
            {
                mIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(bitmap, true));
                mIcon.setBackgroundResource(android.R.color.transparent);
            }
        }
    };

    /**
     * Prefers the user's IMServ id. Otherwise it uses the AIM id with square brackets removed,
     * e.g. "[room]" gives "room". With no buddy it returns "".
     */
    String getIMservId()
    {
        return mBuddy != null ? !StringUtil.isNullOrEmpty(mBuddy.getUser().getImServID()) ? mBuddy.getUser().getImServID() : mBuddy.getUser()
                .getAimId().replace("[", "").replace("]", "") : "";
    }

    /** Requests the group chat member list and shows the first members' names */
    void getImServMemberList(String imServId)
    {
        if (imServId != null)
        {
            GetIMServMembers.Listener listener = new GetIMServMembers.Listener()
            {
                @Override
                public void onCompleted(IMServMembersList imServMemberList)
                {
                    StringBuilder sb = new StringBuilder();

                    // A null list or member set leaves the member label unchanged.
                    if (imServMemberList == null || imServMemberList.getIMServs() == null)
                        return;

                    Iterator<IMServMember> itr = imServMemberList.getIMServs().iterator();
                    BuddyListManager buddyListManager = Globals.getSession().getBuddyListManager();
                    boolean firstTime = true;
                    int memberCount = 0;

                    while (itr.hasNext())
                    {
                        IMServMember imsm = itr.next();
                        String memberType = imsm.getMemberType();

                        // Only entries of type member or owner are listed, ignoring case. A null
                        // type is skipped.
                        if (memberType != null
                                && (memberType.equalsIgnoreCase("member") || memberType
                                        .equalsIgnoreCase("owner")))
                        {
                            UserProxy userProxy = buddyListManager.getUser(imsm.getMember());
                            if (userProxy == null)
                                userProxy = new UserProxy(imsm.getMember());
                            if (userProxy == null)
                                continue;
                            // add it to the list
                            if (!firstTime)
                                sb.append(", ");
                            firstTime = false;
                            sb.append(userProxy.getLabel());
                            memberCount++;
                            // The limit is checked after appending, so at most 7 names appear. For
                            // example, 10 members give 7 comma-separated labels.
                            if (memberCount > 6)
                            {
                                break;
                            }
                        }
                    }
                    TextView tv = (TextView) findViewById(R.id.imserv_member);
                    tv.setText(sb.toString());
                }
            };
            mConversationManager.getImServMembersList(imServId, listener);
        }
    }

    /** Enable the buttons if we have a connection */
    private void checkNetworkStatus()
    {
        // Without a session the buttons keep their current enabled state.
        if (Globals.getSession() != null)
        {
            boolean connected = Globals.getSession().isConnected();
            mYes.setEnabled(connected);
            mNo.setEnabled(connected);
        }
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if (null != mEventManager)
        {
            mEventManager.removeEventListener(mNetworkEventListener);
        }

        super.onDestroy();
    }
}
