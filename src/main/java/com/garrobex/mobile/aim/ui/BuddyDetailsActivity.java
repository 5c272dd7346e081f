/*
 * Shows one buddy's profile, picked by a unique id passed in the intent extras, and offers chat,
 * add or remove from contacts, block or unblock, a Facebook profile link and an abuse report.
 * onCreate registers four listeners on the session's EventManager, looks up the views, and then
 * init() finds the buddy, fills the screen and wires the buttons. The add/remove and block buttons
 * change no state directly: they send a request or open a dialog and show a progress bar. The
 * result events then hide the bar and redraw the buttons. onDestroy removes the listeners added in
 * onCreate.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.data.types.SPIMType;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class BuddyDetailsActivity extends MetricsActionBarActivity
{
	/**
	 * Intent extra key for the buddy's unique id; init() looks the buddy up by this value.
	 */
	public static final String BUDDY_DETAILS_ACTIVITY_UNIQUE_ID = "buddyDetailsActivityUniqueId";
	/**
	 * Intent extra key naming the screen that opened this one; init() compares it with
	 * CONVERSATION_VIEW.
	 */
	public static final String BUDDY_DETAILS_CALLING_ACTIVITY = "buddyDetailsActivityCallingActivity";
	public static final String GROUP_CHAT_CONVERSATION_VIEW = "groupchat_conversationview.class";
	public static final String CHAT_TAB = "chattab.class";
	public static final String FRIENDS_TAB = "friendstab.class";
	public static final String CONVERSATION_VIEW = "conversationview.class";
	public static final String GUESTACTIVITY_VIEW = "guestactivity.class";
	public static final String CHATSETUPACTIVITY_VIEW = "guestactivity.class";

	private BuddyListManager mBuddyListManager;
	private EventManager mEventManager;

	/**
	 * The buddy on screen; null until init() resolves it. The buddylistDataReady handler may
	 * replace it with a new proxy, and updateUser swaps the User inside it.
	 */
	private UserProxy mBuddy;
	private ImageView mBuddyIcon;
	private TextView mBuddyName;
	private ImageView mBuddyPresenceIcon;
	private TextView mBuddyAimId;
	private TextView mBuddyStatusText;
	private Button mChatWithUserButton;

	private String mBuddyIconUrl;
	private String mCaller;

	private TabHostActivity mMainApplication;

	private Button mViewFacebookProfile;
	private Button mReportAbuseButton;
	private ProgressBar mReportAbuseProgressBar;
	private Button mAddRemoveUserButton;
	private ProgressBar mAddRemoveUserProgressBar;
	private Button mBlockUserButton;
	private ProgressBar mBlockUserProgressBar;
	/**
	 * Context for dialogs built inside anonymous click listeners, where this would refer to the
	 * listener.
	 */
	private Activity mActivity = this;

	/**
	 * Whether the buddy counts as blocked as far as the block button shows; the click handler uses
	 * it to choose the unblock or block dialog.
	 */
	private boolean mBlockedState;

	EventListener<PermitDenyEvent> mPermitDenyEventListener = new EventListener<PermitDenyEvent>()
	{
		@Override
		public boolean onEvent(PermitDenyEvent event)
		{
			// Only block and unblock results for the buddy on screen are handled; other event
			// types and other screen names are ignored.
			if (event != null)
			{
				String type = event.getType();
				if (type.equals("buddyBlockedResult") || type.equals("buddyUnblockedResult"))
				{
					if (event.getSN() != null && event.getSN().equals(mBuddy.getUniqueId()))
					{
						boolean blocked;
						if (type.equals("buddyBlockedResult"))
							blocked = true;
						else
							blocked = false;

						if (blocked)
						{
							resultTxtDialog(mBuddy.getLabel() + " Blocked");
						}
						else
						{
							resultTxtDialog(mBuddy.getLabel() + " Unblocked");
						}
						// Hides the bar shown by the block click. Membership is read again from
						// the buddy list rather than from the add/remove button label.
						mBlockUserProgressBar.setVisibility(View.GONE);
						refreshAddRemoveUserButtonUI(mBuddyListManager.getBuddyList().isUserMemberOfBuddyList(mBuddy.getUser()));
						refreshAddRemoveBlockButtonUI(blocked);
					}
				}
			}

			return false;
		}
	};

	private EventListener<UserEvent> mUserEventListener = new EventListener<UserEvent>()
	{
		@Override
		public boolean onEvent(UserEvent event)
		{
			// Only presence updates are handled; updateUser ignores users other than mBuddy.
			if (event.getType().equals("buddyPresenceUpdated"))
			{
				updateUser(event.getUser());
			}

			return false;
		}
	};

	EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>()
	{
		@Override
		public boolean onEvent(NetworkEvent event)
		{
			// Any network event, whatever its type, reapplies the current connection state to the
			// buttons.
			checkNetworkStatus();
			return false;
		}
	};

	private EventListener<BuddyListEvent> mBuddyListEventListener = new EventListener<BuddyListEvent>()
	{
		@Override
		public boolean onEvent(BuddyListEvent event)
		{
			if (event == null || StringUtil.isNullOrEmpty(event.getType()))
			{
				return false;
			}

			if (event.getType().equals("buddyAddResult") || event.getType().equals("buddyRemoved"))
			{
				// BuddyEvent: make sure this is the correct user.
				User eventUser = event.getBuddy();
				// An event with a null buddy is not filtered out here and still redraws the
				// buttons.
				if (eventUser != null && !eventUser.getUniqueId().equals(mBuddy.getUniqueId()))
				{
					return false;
				}

				// The button label is set from the event type without asking the buddy list; the
				// add/remove click handler later reads this label to pick its direction.
				if (event.getType().equals("buddyRemoved"))
				{
					refreshUI();
					refreshAddRemoveUserButtonUI(false);
				}
				else if (event.getType().equals("buddyAddResult"))
				{
					refreshUI();
					refreshAddRemoveUserButtonUI(true);
				}
			}

			// Checked on its own, not as an else of the block above.
			if (event.getType().equals("buddylistDataReady"))
			{
				if (mBuddyListManager != null && mBuddy != null)
				{
					BuddyListProxy buddyList = mBuddyListManager.getBuddyList();

					UserProxy proxy = null;
					if (buddyList != null)
					{
						// Looks the buddy up again by id so the screen uses the instance from the
						// reloaded list; if it is not found, the old proxy is kept.
						proxy = buddyList.getUser(mBuddy.getUniqueId());
					}
					// update the proxy only if we really found some new
					// instance in the buddylist
					if (proxy != null)
					{
						mBuddy = proxy;
					}

					refreshUI();
				}
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AIMUtils.styleAIMActionBarTitleWithHomeAsUp(this, getString(R.string.menu_buddy_options));

		setContentView(R.layout.buddy_profile_view);

		mMainApplication = TabHostActivity.get();

		mEventManager = Globals.getSession().getEventManager();
		mBuddyListManager = Globals.getSession().getBuddyListManager();

		// Each listener added here is removed again in onDestroy.
		mEventManager.addEventListener(mUserEventListener);
		mEventManager.addEventListener(mNetworkEventListener);
		mEventManager.addEventListener(mPermitDenyEventListener);
		mEventManager.addEventListener(mBuddyListEventListener);

		// Look up all views before init() populates them
		mBuddyIcon = (ImageView) findViewById(R.id.buddy_icon);
		mBuddyName = (TextView) findViewById(R.id.buddy_name);
		mBuddyPresenceIcon = (ImageView) findViewById(R.id.buddy_info_presence_icon);
		mBuddyAimId = (TextView) findViewById(R.id.buddy_aimid);
		mBuddyStatusText = (TextView) findViewById(R.id.buddy_status);
		mChatWithUserButton = (Button) findViewById(R.id.chat_with_user_button);
		mChatWithUserButton.setTypeface(Globals.sAdelleSans_SemiBold);
		mAddRemoveUserButton = (Button) findViewById(R.id.add_remove_user_button);
		mAddRemoveUserButton.setTypeface(Globals.sAdelleSans_SemiBold);
		mBlockUserButton = (Button) findViewById(R.id.block_user_button);
		mBlockUserButton.setTypeface(Globals.sAdelleSans_SemiBold);
		mAddRemoveUserProgressBar = (ProgressBar) findViewById(R.id.add_remove_user_button_progress_bar);
		mBlockUserProgressBar = (ProgressBar) findViewById(R.id.block_user_progress_bar);
		mViewFacebookProfile = (Button) findViewById(R.id.view_facebook_profile);
		mViewFacebookProfile.setTypeface(Globals.sAdelleSans_SemiBold);
		mReportAbuseButton = (Button) findViewById(R.id.report_abuse_button);
		mReportAbuseButton.setTypeface(Globals.sAdelleSans_SemiBold);
		mReportAbuseProgressBar = (ProgressBar) findViewById(R.id.report_abuse_progress_bar);

		// init() needs the managers and all view fields assigned above.
		init();

		// init() may call finish() and leave mBuddy null; finish() does not end onCreate, so this
		// check is needed.
		if (mBuddy != null)
		{
			// A null current-user buddy list counts as not a member.
			refreshAddRemoveUserButtonUI(Globals.getCurrentUserBuddyListProxy() != null
											&& Globals.getCurrentUserBuddyListProxy().isUserMemberOfBuddyList(mBuddy.getUser()));

			String service = mBuddy.getUser().getService();
			// For facebook and google buddies the add/remove button is hidden and the id field
			// shows the label instead of the unique id that refreshUI wrote.
			if (!StringUtil.isNullOrEmpty(service)
					&& (service.equals("facebook") || service.equals("google")))
			{
				mAddRemoveUserButton.setVisibility(View.GONE);
				mBuddyAimId.setText(mBuddy.getUser().getLabel());
			}
		}

		// capture the pageview
		MetricsApplication.pageview("User Details View (PV)");
	}

	/**
	 * Refreshes the facebook profile button based on buddy's service.
	 * 
	 * @param service the buddy's service name
	 */
	public void refreshFacebookProfileButton(String service)
	{
		// Only ever makes the button visible and hides the block button; for other services
		// nothing changes.
		if (service.equals("facebook"))
		{
			mViewFacebookProfile.setVisibility(View.VISIBLE);
			mBlockUserButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Populates the all the fields with buddy information
	 */
	private void init()
	{
		// try to fetch the buddy from buddylist, otherwise from local
		// conversations
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			String buddyUniqueId = (String) extras.get(BUDDY_DETAILS_ACTIVITY_UNIQUE_ID);
			// Lookup order: the buddy list manager first, then the buddies of past conversations.
			if (!StringUtil.isNullOrEmpty(buddyUniqueId))
			{
				mBuddy = mBuddyListManager.getUser(buddyUniqueId);
			}

			// seek in the conversation list
			if (mBuddy == null)
			{
				List<Conversation> conversationList = Globals.getSession().getConversationManager().getConversationList();
				// The loop does not stop at the first match, so the last matching conversation
				// wins.
				for (Conversation conv : conversationList)
				{
					UserProxy user = conv.getBuddy();
					if (user != null && user.getUniqueId().equals(buddyUniqueId))
					{
						mBuddy = user;
					}
				}

				// couldn't find neither in buddylist nor our past conversations
				if (mBuddy == null)
					finish();
			}

			if (mBuddy == null)
				return;

			// Icon choice: the URL, loaded with a placeholder; otherwise the SMS drawable for SMS
			// buddies; otherwise the placeholder. The drawables are given rounded corners.
			mBuddyIconUrl = mBuddy.getUser().getBuddyIconURL();
			if (!StringUtil.isNullOrEmpty(mBuddyIconUrl))
			{
				AIMUtils.loadUrlIntoImageViewWithPlaceholder(mBuddyIconUrl, mBuddyIcon, R.drawable.placeholderbuddy);
			}
			else if (mBuddy.isSMS())
				mBuddyIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(BitmapFactory.decodeResource(Globals.sRes,
						R.drawable.sms_regular), true));
			else
			{
				mBuddyIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(BitmapFactory.decodeResource(Globals.sRes,
						R.drawable.placeholderbuddy), true));
			}

			mCaller = (String) extras.get(BUDDY_DETAILS_CALLING_ACTIVITY);
			// When opened from the conversation view, the chat button is hidden. Either way one
			// entry-point metrics event is logged.
			if (!StringUtil.isNullOrEmpty(mCaller) && mCaller.equals(CONVERSATION_VIEW))
			{
				mChatWithUserButton.setVisibility(View.GONE);
				MetricsApplication.event("User Details - Enter From: Conversation History Buddy Icon");
			}
			else
			{
				MetricsApplication.event("User Details - Enter From: Tab View Buddy Icon");
			}
		}

		// With no extras, mBuddy stays null; refreshUI then shows the error toast and the activity
		// finishes below.
		refreshUI();

		if (mBuddy == null)
		{
			finish();
			return;
		}

		if (mChatWithUserButton != null)
		{
			mChatWithUserButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MetricsApplication.event("Conversation History - Enter From : User Details");
					if (mBuddy != null && mBuddy.getUser() != null && !StringUtil.isNullOrEmpty(mBuddy.getUser().getUniqueId()))
					{
						String uniqueId = mBuddy.getUser().getUniqueId();

						Intent conversationIntent = new Intent(BuddyDetailsActivity.this, ConversationActivity.class);

						// ConversationActivity gets the buddy's unique id under this extra key.
						conversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", uniqueId);

						// capture the pageview
						MetricsApplication.pageview("Conversation History View (PV)");

						startActivity(conversationIntent);
					}
				}
			});
		}

		if (mAddRemoveUserButton != null)
		{
			mAddRemoveUserButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (mBuddy != null)
					{
						boolean isBuddyListMemeber;

						// Direction comes from the button label. An empty label asks the buddy
						// list. The remove_buddy text means remove, and any other text means add.
						// After a buddyRemoved event the label is add_to_contacts, so the next
						// click adds.
						if (StringUtil.isNullOrEmpty(mAddRemoveUserButton.getText()))
						{
							isBuddyListMemeber = mBuddyListManager.getBuddyList().isUserMemberOfBuddyList(mBuddy.getUser());
						}
						else if (mAddRemoveUserButton.getText().equals(getResources().getString(R.string.remove_buddy)))
						{
							isBuddyListMemeber = true;
						}
						else
						{
							isBuddyListMemeber = false;
						}

						if (isBuddyListMemeber)
						{
							MetricsApplication.event("User Details - Remove from Contacts");
							// remove from buddylist
							HashMap<String, Group> attachedGroupsHashMap = mBuddy.getAttachedGroup();
							Collection<Group> attachedGroups = attachedGroupsHashMap.values();
							for (Group group : attachedGroups)
							{
								if (!StringUtil.isNullOrEmpty(group.getLabel()))
								{
									mBuddy.setUnknown(true);
									mBuddyListManager.removeBuddy(mBuddy.getUser().getAimId(), group.getLabel());
								}
							}

							// contact is not from any buddylist, remove from
							// default group
							if (attachedGroups.size() == 0)
							{
								mBuddy.setUnknown(true);
								mBuddyListManager.removeBuddy(mBuddy.getUser().getAimId(), "Buddies");
							}

							// The bar stays visible until refreshAddRemoveUserButtonUI hides it
							// when a result event arrives.
							mAddRemoveUserProgressBar.setVisibility(View.VISIBLE);
						}
						else
						{
							MetricsApplication.event("User Details - Add to Contacts");
							mBuddyListManager.addBuddy(mBuddy.getAimId(), "Buddies");
							mAddRemoveUserProgressBar.setVisibility(View.VISIBLE);
						}
					}
				}

			});
		}

		if (mBlockUserButton != null)
		{
			mBlockUserButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Shows the dialog matching mBlockedState. The progress bar appears at once
					// and is hidden by the PermitDeny result or by cancelBlockBuddy.
					if (mBlockedState)
					{
						Dialogs.showAndStyleAlertDialog(Dialogs.createUnblockBuddyDialog(mActivity, mBuddy.getUser()));
					}
					else
					{
						Dialogs.showAndStyleAlertDialog(Dialogs.createBlockBuddyDetailsDialog(mActivity, mBuddy.getUser()));
					}
					mBlockUserProgressBar.setVisibility(View.VISIBLE);
				}

			});

			// The blocked-buddies map holds an Integer per unique id: 1 means blocked; 0 or no
			// entry means not blocked.
			Integer val = (Integer) mBuddyListManager.getBlockedBuddiesList().get(mBuddy.getUser().getUniqueId());
			mBlockedState = false;
			if (val != null)
			{
				if (val.intValue() == 1)
					mBlockedState = true;
				else if (val.intValue() == 0)
					mBlockedState = false;
			}
			boolean tempBlock = mBlockedState;
			mBlockedState = !mBlockedState;
			// refreshAddRemoveBlockButtonUI writes tempBlock back into mBlockedState, so the field
			// ends equal to the stored state.
			refreshAddRemoveBlockButtonUI(tempBlock);
		}

		if (mViewFacebookProfile != null)
		{
			mViewFacebookProfile.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AIMUtils.openFacebookProfile(BuddyDetailsActivity.this, mBuddy, Globals.getSession());
				}
			});

			// Uses the service of the buddy resolved above; mBuddy is non-null here because of the
			// earlier return.
			refreshFacebookProfileButton(mBuddy.getUser().getService());
		}

		if (mReportAbuseButton != null)
		{
			mReportAbuseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Dialogs.showAndStyleAlertDialog(Dialogs.createReportUnknownUserDialog(mActivity, mBuddy.getUser(), SPIMType.ABUSE));
				}
			});
		}
	}

	private void refreshUI()
	{
		// A null buddy only shows an error toast; the views are left untouched.
		if (mBuddy == null)
		{
			Toast.makeText(this, getResources().getString(R.string.buddy_details_activity_error_msg), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Name fallback is nickname, then display id, then AIM id. With nickname and display
			// id empty and AIM id "bob", the name view is hidden and the chat button reads "Chat
			// with bob".
			String friendlyName = mBuddy.getNickname();
			if (StringUtil.isNullOrEmpty(friendlyName)) // if no nickname, use the display id
				friendlyName = mBuddy.getDisplayId();

			if (StringUtil.isNullOrEmpty(friendlyName)) // if display id is empty too
			{
				mBuddyName.setVisibility(View.GONE);
				friendlyName = mBuddy.getAimId();
			}
			else
			{
				mBuddyName.setText(friendlyName);
				mBuddyName.setVisibility(View.VISIBLE);
			}

			mBuddyAimId.setText(mBuddy.getUser().getUniqueId());

			// The status view is written only when a status message exists.
			if (!StringUtil.isNullOrEmpty(mBuddy.getUser().getStatusMessage()))
			{
				mBuddyStatusText.setText(AIMUtils.convertToPlainText(mBuddy.getUser().getStatusMessage()));
			}

			if (!StringUtil.isNullOrEmpty(friendlyName))
			{
				mChatWithUserButton.setText(getResources().getText(R.string.chat_with) + " " + friendlyName);
			}
			else
			{
				// Reached only when nickname, display id and AIM id are all empty.
				mChatWithUserButton.setText(getResources().getText(R.string.chat_with) + " User");
			}

			mBuddyPresenceIcon.setImageResource(mBuddy.getPresenceIconSmall(false));
		}
	}

	// Check network status and update UI accordingly.
	private void checkNetworkStatus()
	{
		if (Globals.getSession() != null)
		{
			// Chat, add/remove and block are enabled or disabled together; the report and Facebook
			// buttons are left as they are.
			boolean connected = Globals.getSession().isConnected();
			mChatWithUserButton.setEnabled(connected);
			mChatWithUserButton.setFocusable(connected);
			mChatWithUserButton.setFocusableInTouchMode(connected);
			mAddRemoveUserButton.setEnabled(connected);
			mAddRemoveUserButton.setFocusable(connected);
			mAddRemoveUserButton.setFocusableInTouchMode(connected);
			mBlockUserButton.setEnabled(connected);
			mBlockUserButton.setFocusable(connected);
			mBlockUserButton.setFocusableInTouchMode(connected);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mEventManager != null)
		{
			// Removes the four listeners added in onCreate so the manager stops calling into this
			// activity after it is destroyed.
			mEventManager.removeEventListener(mUserEventListener);
			mEventManager.removeEventListener(mNetworkEventListener);
			mEventManager.removeEventListener(mPermitDenyEventListener);
			mEventManager.removeEventListener(mBuddyListEventListener);
		}

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home item is consumed, and it closes the screen; any other item returns false.
		boolean retVal = true;

		switch (item.getItemId())
		{

		case android.R.id.home:
			finish();
			break;

		default:
			retVal = false;
			break;

		}
		return retVal;
	}

	private void updateUser(User user)
	{
		// Acts only when the update is for the buddy on screen.
		if (mBuddy != null && user != null && mBuddy.getUniqueId().equals(user.getUniqueId()))
		{
			UserProxy newBuddyInfo = Globals.getSession().getBuddyListManager().getUser(user.getUniqueId());
			if (newBuddyInfo != null)
			{
				// Puts the fresh User into the existing proxy instead of replacing mBuddy.
				mBuddy.setUser(newBuddyInfo.getUser());
				refreshUI();
			}
		}
	}

	public void refreshAddRemoveUserButtonUI(boolean isBuddyListMember)
	{
		// Hides the add/remove bar and sets the label and colour. The click handler compares this
		// label with R.string.remove_buddy, so the two must stay the same text.
		mAddRemoveUserProgressBar.setVisibility(View.GONE);
		if (isBuddyListMember)
		{
			mAddRemoveUserButton.setText(getResources().getString(R.string.remove_buddy));
			mAddRemoveUserButton.setBackgroundResource(R.drawable.aim_red_button);
		}
		else
		{
			mAddRemoveUserButton.setText(getResources().getString(R.string.add_to_contacts));
			mAddRemoveUserButton.setBackgroundResource(R.drawable.aim_blue_button);
		}
	}

	public void refreshAddRemoveBlockButtonUI(boolean blocked)
	{
		String friendlyName = mBuddy.getNickname();
		// Keeps mBlockedState in step with what the button shows, so the next click opens the
		// matching dialog.
		mBlockedState = blocked; // so we can ignore current button presence
									// state when button is pressed
		if (StringUtil.isNullOrEmpty(friendlyName)) // if no nickname, use the unique id
			friendlyName = mBuddy.getUniqueId();
		if (StringUtil.isNullOrEmpty(friendlyName))
			friendlyName = "User";
		if (blocked)
		{
			mBlockUserButton.setBackgroundResource(R.drawable.aim_blue_button);
		}
		else
		{
			mBlockUserButton.setBackgroundResource(R.drawable.aim_red_button);
		}
		mBlockUserButton.setText(getResources().getText(blocked ? R.string.menu_unblock : R.string.block).toString() + " " + friendlyName);
	}

	public void cancelBlockBuddy()
	{
		// Hides the block progress bar without changing mBlockedState or the button.
		mBlockUserProgressBar.setVisibility(View.GONE);
	}

	public void resultTxtDialog(String msg)
	{
		// Long toast used for the block and unblock results.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
